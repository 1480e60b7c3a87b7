/*
 * Displays one row of ground-noise statistics per door for one device, and saves each shown value
 * to shared preferences. The row count comes from the device state that DataAnalysisHelper looks
 * up by MAC: doors 0 through iSportDoorNum. Each row's numbers are read at bind time from the
 * current GroundNoiseActivity instance's min, max and sum arrays and its sumReceive count. Call
 * updateDataInfo after the device's door count changes so the row count is recomputed and all rows
 * are rebound.
 */
package com.smart.hlk_b50.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.hlkradartool.R
import com.example.hlkradartool.activity.BaseActivity
import com.example.hlkradartool.activity.GroundNoiseActivity
import com.example.hlkradartool.data.DataAnalysisHelper

class GroudNoiseAdapter(strNowDevMac: String, var mContext: Context, onItemClickListener: OnItemClickListener) :
    RecyclerView.Adapter<GroudNoiseAdapter.ViewHolder>() {
    var strNowDevMac: String = ""
    /**
     * Row count, always iSportDoorNum + 1 so that door 0 gets a row too; for example,
     * iSportDoorNum 8 gives 9 rows.
     */
    var iSize = 0
    lateinit var onItemClickListener: OnItemClickListener
    /**
     * Reads the device state again by the stored MAC, then rebinds every row, which also rewrites
     * the saved preferences.
     */
    fun updateDataInfo() {
        val deviceState = DataAnalysisHelper.getInstance(mContext)
            .getDeviceStateByMAC(strNowDevMac)
        iSize = deviceState.iSportDoorNum + 1
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, strSport: String, strStatic: String)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvDoor: TextView
        var tvMovementMin: TextView
        var tvMovementMax: TextView
        var tvMovementAverage: TextView
        var tvStaticMin: TextView
        var tvStaticMax: TextView
        var tvStaticAverage: TextView

        init {
            tvDoor = itemView.findViewById(R.id.tvDoor)
            tvMovementMin = itemView.findViewById(R.id.tvMovementMin)
            tvMovementMax = itemView.findViewById(R.id.tvMovementMax)
            tvMovementAverage = itemView.findViewById(R.id.tvMovementAverage)
            tvStaticMin = itemView.findViewById(R.id.tvStaticMin)
            tvStaticMax = itemView.findViewById(R.id.tvStaticMax)
            tvStaticAverage = itemView.findViewById(R.id.tvStaticAverage)
        }
    }

    /**
     * Sets the initial row count from the constructor's MAC the same way updateDataInfo does.
     */
    init {
        this.onItemClickListener = onItemClickListener
        this.strNowDevMac = strNowDevMac
        val deviceState = DataAnalysisHelper.getInstance(mContext)
            .getDeviceStateByMAC(strNowDevMac)
        iSize = deviceState.iSportDoorNum + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(mContext)
            .inflate(R.layout.item_ground_noise_list, parent, false)
        return ViewHolder(view)
    }

    /**
     * The door number shown is simply the adapter position.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvDoor.setText("" + position)
        // Movement cells are filled only when the movement arrays reach this position; otherwise
        // the recycled view keeps whatever text it had before.
        if (position < GroundNoiseActivity.getInstance().movementMin.size) {
            holder.tvMovementMin.setText("" + GroundNoiseActivity.getInstance().movementMin[position])
            holder.tvMovementMax.setText("" + GroundNoiseActivity.getInstance().movementMax[position])
            // Average is sum divided by received frames, rounded half to even, for example 25 / 10
            // = 2.5 gives 2.0. A zero sumReceive gives Infinity, or NaN when the sum is also zero.
            val movementAverage = Math.rint(
                GroundNoiseActivity.getInstance().movementSum[position]
                    .toDouble() / GroundNoiseActivity.getInstance()
                    .sumReceive
            )
            holder.tvMovementAverage.setText("" + movementAverage)
            // Keys are the MAC followed by the label and door index, for example the MAC plus
            // "MovementMin3". Values are stored as text.
            BaseActivity.getInstance().saveValueBySharedPreferences(
                strNowDevMac
                        + "MovementMin" + position, ""
                        + GroundNoiseActivity.getInstance().movementMin[position]
            )
            BaseActivity.getInstance().saveValueBySharedPreferences(
                strNowDevMac
                        + "MovementMax" + position, ""
                        + GroundNoiseActivity.getInstance().movementMax[position]
            )
            BaseActivity.getInstance().saveValueBySharedPreferences(
                strNowDevMac
                        + "MovementAverage" + position, "" + movementAverage
            )
        }
        // Static arrays are checked separately, so a row can show movement data without static
        // data, or the reverse.
        if (position < GroundNoiseActivity.getInstance().staticMin.size) {
            holder.tvStaticMin.setText("" + GroundNoiseActivity.getInstance().staticMin[position])
            holder.tvStaticMax.setText("" + GroundNoiseActivity.getInstance().staticMax[position])
            val staticAverage = Math.rint(
                GroundNoiseActivity.getInstance().staticSum[position]
                    .toDouble() / GroundNoiseActivity.getInstance()
                    .sumReceive
            )
            holder.tvStaticAverage.setText("" + staticAverage)
            BaseActivity.getInstance().saveValueBySharedPreferences(
                strNowDevMac
                        + "StaticMin" + position, ""
                        + GroundNoiseActivity.getInstance().staticMin[position]
            )
            BaseActivity.getInstance().saveValueBySharedPreferences(
                strNowDevMac
                        + "StaticMax" + position, ""
                        + GroundNoiseActivity.getInstance().staticMax[position]
            )
            BaseActivity.getInstance().saveValueBySharedPreferences(
                strNowDevMac
                        + "StaticAverage" + position, "" + staticAverage
            )
        }
    }

    /**
     * Returns the count cached by the init block or updateDataInfo; it does not depend on the
     * statistics array lengths.
     */
    override fun getItemCount(): Int {
        return iSize
    }
}
