/*
 * Shows one editable row per detection gate of the device whose MAC is passed in, taking current
 * motion and static values from DataAnalysisHelper's device state and stored maxima and averages
 * from BaseActivity's shared preferences. Each bind fills a row, colours a stored maximum red
 * while it is above the entered value, and installs watchers that keep entries at or below 100.
 * The row's button passes the gate index and both entries to OnItemClickListener. After the
 * constructor reads the gate count, updateDataInfo must be called for a new count or distance step
 * to show.
 */
package com.smart.hlk_b50.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.hlkradartool.R
import com.example.hlkradartool.activity.BaseActivity
import com.example.hlkradartool.data.DataAnalysisHelper

class SetDataListAdapter(
    juli: Float,
    strNowDevMac: String,
    var mContext: Context,
    var onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<SetDataListAdapter.ViewHolder>() {




    /**
     * The constructor copies its parameter into this field, so the empty default is never used by
     * a bind.
     */
    var strNowDevMac = ""
    /**
     * Distance step per gate, used only in the row labels; the constructor overwrites the 0.2
     * default.
     */
    var juli =  0.2f
    /**
     * Row count, one more than iSportDoorNum because gate 0 has its own row; for example,
     * iSportDoorNum 8 gives rows 0 to 8.
     */
    var iSize = 0

    /**
     * Keyed by bound position; each bind replaces the entry for its position with the row view
     * that was bound.
     */
    var itemViewMap: HashMap<Int, View> = HashMap()

    init {
        this.strNowDevMac = strNowDevMac
        iSize = DataAnalysisHelper.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).iSportDoorNum+1
        this.juli = juli
    }

    /**
     * Reads the gate count again and rebinds every row, so a changed count or step shows without a
     * new adapter.
     */
    fun updateDataInfo(juli:Float){
        iSize = DataAnalysisHelper.getInstance(mContext).getDeviceStateByMAC(strNowDevMac).iSportDoorNum+1
        this.juli = juli
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_set_data_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The watchers of the row's earlier bind go first, so only this gate's maxima are used.
        holder.edMotion.removeTextChangedListener(holder.motionWatcher)
        holder.edStatic.removeTextChangedListener(holder.staticWatcher)
        // Every colour goes back to black first, so a reused row does not keep the red of the gate
        // it showed before.
        holder.tvDoor.setTextColor(mContext.resources.getColor(R.color.black))
        holder.edMotion.setTextColor(mContext.resources.getColor(R.color.black))
        holder.edStatic.setTextColor(mContext.resources.getColor(R.color.black))
        holder.tvReference.setTextColor(mContext.resources.getColor(R.color.black))
        holder.tvMotionAverage.setTextColor(mContext.resources.getColor(R.color.black))
        holder.tvStaticAverage.setTextColor(mContext.resources.getColor(R.color.black))
        holder.tvMotionMax.setTextColor(mContext.resources.getColor(R.color.black))
        holder.tvStaticMax.setTextColor(mContext.resources.getColor(R.color.black))

        if(position==0){
            // Gate 0 shows only "0" followed by the unit string, not a range.
            holder.tvDoor.text = position.toString() + mContext.getString(R.string.mi)
        }else{
            // Each row covers the range from (position-1)*juli to position*juli. For
            // example, juli 0.75 at position 2 gives "0.75~1.5" followed by the unit string.
            holder.tvDoor.text = ((position-1)* juli).toString()+"~"+(position*juli)+mContext.getString(R.string.mi)
        }
        val deviceState = DataAnalysisHelper.getInstance(mContext).getDeviceStateByMAC(strNowDevMac)
        // Keys are the MAC, then the field name, then the gate index; for gate 3 the key is the
        // MAC followed by "MovementMax3".
        val strSetMovementMaxTh = BaseActivity.getInstance().getStringBySharedPreferences(strNowDevMac+"MovementMax"+position);
        val strSetStaticMaxTh = BaseActivity.getInstance().getStringBySharedPreferences(strNowDevMac+"StaticMax"+position);

        if(deviceState.sportDoorSPLList.size > position) {
            val iSport: Int = deviceState.sportDoorSPLList[position]
            // Values above 100 are shown as 100. These setText calls run before the new watchers
            // are attached, so they start no clamping or callback.
            holder.edMotion.setText(iSport.coerceAtMost(100).toString())
            // Stored maximum shown in red when it is above the current value
            if (strSetMovementMaxTh != "") {
                if (strSetMovementMaxTh.toDouble() > holder.edMotion.getText().toString().toDouble()) {
                    holder.tvMotionMax.setTextColor(mContext.resources.getColor(R.color.red))
                } else {
                    holder.tvMotionMax.setTextColor(mContext.resources.getColor(R.color.black))
                }
            }

            val iStatic: Int = deviceState.staticDoorSPLList[position]
            holder.edStatic.setText(iStatic.coerceAtMost(100).toString())
            if (strSetStaticMaxTh != "") {
                if (strSetStaticMaxTh.toDouble() > holder.edStatic.getText().toString().toDouble()) {
                    holder.tvStaticMax.setTextColor(mContext.resources.getColor(R.color.red))
                } else {
                    holder.tvStaticMax.setTextColor(mContext.resources.getColor(R.color.black))
                }
            }
        }
        // A gate with no stored value shows none, also when the row showed another gate before.
        if(strSetMovementMaxTh != "") {
            // The maximum text is set even when the device state has no values for this gate, in
            // which case its colour stays black.
            holder.tvMotionMax.text = strSetMovementMaxTh
        } else holder.tvMotionMax.text = ""
        val strSetMovementAve = BaseActivity.getInstance().getStringBySharedPreferences(strNowDevMac+"MovementAverage"+position);
        if(strSetMovementAve != "") {
            // Averages are shown in parentheses, for example "(42)".
            holder.tvMotionAverage.text = ("(" + strSetMovementAve + ")")
        } else holder.tvMotionAverage.text = ""
        if(strSetStaticMaxTh != "") {
            holder.tvStaticMax.text = strSetStaticMaxTh
        } else holder.tvStaticMax.text = ""
        val strSetStaticAve = BaseActivity.getInstance().getStringBySharedPreferences(strNowDevMac+"StaticAverage"+position);
        if(strSetStaticAve != "") {
            holder.tvStaticAverage.text = ("(" + strSetStaticAve + ")")
        } else holder.tvStaticAverage.text = ""

        // A new listener on each bind reads the holder's current adapter position at click time,
        // together with whatever the two fields hold then.
        holder.btnSet.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(
                        holder.adapterPosition,
                        holder.edMotion.getText().toString(),
                        holder.edStatic.getText().toString()
                    )
                }
            }
        })
        // Compares each edit with this gate's stored maximum. The watcher is kept on the holder so
        // the next bind can remove it.
        holder.motionWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(sp_movement: Editable?) {
                val strSport = holder.edMotion.getText().toString()
                if (strSport!="") {
                    if (strSetMovementMaxTh != "") {
                        if (strSetMovementMaxTh.toDouble() > strSport.toDouble()) {
                            holder.tvMotionMax.setTextColor(mContext.resources.getColor(R.color.red))
                        } else {
                            holder.tvMotionMax.setTextColor(mContext.resources.getColor(R.color.black))
                        }
                    }
                    // Entries above 100 are replaced by "100". That setText runs this watcher once
                    // more, and since 100 is not above 100, the second run ends there.
                    if (strSport.toInt() > 100) {
                        holder.edMotion.setText("100")
                        holder.edMotion.clearFocus()
                        // The listener is told only when a value was clamped, after the field has
                        // lost focus.
                        onItemClickListener.onEditWatchListener()

                    }
                }
            }
        }
        // Added only after the text above is in place, so this watcher reacts only to later edits.
        holder.edMotion.addTextChangedListener(holder.motionWatcher)

        // Works the same way as the motion watcher, using the static field and the stored static
        // maximum.
        holder.staticWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(sp_static: Editable?) {
                val strStatic = holder.edStatic.getText().toString()
                if (strStatic!="") {
                    if (strSetStaticMaxTh != "") {
                        if (strSetStaticMaxTh.toDouble() > strStatic.toDouble()) {
                            holder.tvStaticMax.setTextColor(mContext.resources.getColor(R.color.red))
                        } else {
                            holder.tvStaticMax.setTextColor(mContext.resources.getColor(R.color.black))
                        }
                    }
                    if (strStatic.toInt() > 100) {
                        holder.edStatic.setText("100")
                        holder.edStatic.clearFocus()
                        onItemClickListener.onEditWatchListener()

                    }
                }
            }
        }
        holder.edStatic.addTextChangedListener(holder.staticWatcher)
        // A field left empty when it loses focus gets "0", so the button never sends an empty
        // entry from a field that has lost focus; writing "0" also runs the watcher above.
        holder.edMotion.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
            if(!hasFocus){
                if (holder.edMotion.text.toString() == ""){
                  holder.edMotion.setText("0")
                }
            }
        })

        holder.edStatic.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
            if(!hasFocus){
                if (holder.edStatic.text.toString() == ""){
                    holder.edStatic.setText("0")
                }
            }
        })
       itemViewMap[position] = holder.itemView

    }

    override fun getItemCount(): Int {
        // Read from iSize, which only the constructor and updateDataInfo set.
        return iSize
    }

    /**
     * Looks up all views once per inflated row; the two watcher fields are null until the first
     * bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvDoor: TextView = itemView.findViewById(R.id.tvDoor)
        var edMotion: EditText = itemView.findViewById(R.id.edMotion)
        var edStatic: EditText = itemView.findViewById(R.id.edStatic)
        var btnSet: Button = itemView.findViewById(R.id.btnSet)
        var tvReference: TextView = itemView.findViewById(R.id.tvReference)
        var tvMotionAverage: TextView = itemView.findViewById(R.id.tvMotionAverage)
        var tvStaticAverage: TextView = itemView.findViewById(R.id.tvStaticAverage)
        var tvMotionMax: TextView = itemView.findViewById(R.id.tvMotionMax)
        var tvStaticMax: TextView = itemView.findViewById(R.id.tvStaticMax)
        var motionWatcher: TextWatcher? = null
        var staticWatcher: TextWatcher? = null
    }

    /**
     * onItemClick gets the gate index and both entries as typed; onEditWatchListener is called
     * after an entry is clamped to 100.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int, strSport: String, strStatic: String)
        fun onEditWatchListener()
    }

    /**
     * Returns the adapter's own map, so it shows later binds, and changes to it change what the
     * adapter holds.
     */
    fun getAllItemViews(): HashMap<Int, View> {
        return itemViewMap
    }
}
