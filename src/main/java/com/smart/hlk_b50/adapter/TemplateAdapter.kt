/*
 * Lists templates in a RecyclerView, showing a name and accepting edit or set taps only on rows
 * whose device type matches the device currently selected in BLEListActivity. Taps are forwarded
 * to the listener as row positions. The row count is cached in iSize, which is set at
 * construction, by upList and by updateDataInfo. Because upList does not notify the adapter,
 * updateDataInfo must follow it for the rows to redraw.
 */
package com.smart.hlk_b50.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.hlkradartool.R
import com.example.hlkradartool.activity.BLEListActivity
import com.example.hlkradartool.dao.Template

class TemplateAdapter(
    var templateList: ArrayList<Template>,
    var mContext: Context,
    var onItemClickListener: OnItemClickListener
) :
    RecyclerView.Adapter<TemplateAdapter.ViewHolder>() {
    /**
     * Count reported to RecyclerView; it can differ from templateList.size until upList or
     * updateDataInfo runs.
     */
    var iSize: Int = 0

    init {
        iSize = templateList.size // 设置数据项的数量
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_template_list, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position at or past templateList.size skips the device-type check and still gets both
        // click listeners.
        if (position < templateList.size) {
            val templateDeviceType: String = templateList.get(position).deviceType
            // Only templates matching the first 11 characters of the selected device name (all of a
            // shorter one) are shown
            val nowSelectDeviceType: String =
                BLEListActivity.getInstance().nowSelectDevice.getDevName().take(11)
            if (templateDeviceType.equals(nowSelectDeviceType)) {
                holder.tvName.setText(templateList.get(position).templateName)
            } else {
                // Rows for other device types show no name and take no clicks, also when the row
                // was bound to another template before.
                holder.tvName.setText("")
                holder.tvEdit.setOnClickListener(null)
                holder.tvSet.setOnClickListener(null)
                return
            }
        }
        // The lambda captures the position passed to this bind, so a tap reports that index rather
        // than the holder's current adapter position.
        holder.tvEdit.setOnClickListener(View.OnClickListener {
                onItemClickListener.onItemEditClick(
                    position
                )
            }
        )
        holder.tvSet.setOnClickListener(View.OnClickListener {
                onItemClickListener.onItemSetClick(
                    position
                )
            }
        )
    }

    /**
     * This only replaces the list and count, with no redraw.
     */
    fun upList(newTemplateList: ArrayList<Template>) {
        templateList = newTemplateList
        iSize = templateList.size
    }

    override fun getItemCount(): Int {
        return iSize
    }

    /**
     * Re-reads the size of the current list, then rebinds every row.
     */
    fun updateDataInfo() {
        iSize = templateList.size
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvName: TextView = itemView.findViewById(R.id.tvName)
        var tvEdit: TextView = itemView.findViewById(R.id.tvEdit)
        var tvSet: TextView = itemView.findViewById(R.id.tvSet)
    }

    interface OnItemClickListener {
        fun onItemEditClick(position: Int)

        fun onItemSetClick(position: Int)
    }
}
