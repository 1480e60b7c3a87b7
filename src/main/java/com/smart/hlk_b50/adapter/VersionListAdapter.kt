/*
 * Adapter that shows a flat list of firmware entries in one item layout, where each entry is
 * either a selectable version row (versionType 2) or a section header (any other type).
 * onBindViewHolder picks the branch from versionType and fills the matching part of the item view
 * from firmwareList and the present string. Taps on a version row pass its position back through
 * OnItemClickListener, so the caller changes the list and then calls updateDataInfo to redraw.
 */
package com.smart.hlk_b50.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.hlkradartool.R
import com.example.hlkradartool.http.VersionListInfoCache
import com.example.hlkradartool.util.Utils
import java.util.Locale

/**
 * firmwareList mixes header and version entries, and present is matched against each versionInfo
 * to mark the current version.
 */
class VersionListAdapter(
    var firmwareList: List<VersionListInfoCache>,
    var present: String,
    var mContext: Context,
    var onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<VersionListAdapter.ViewHolder>() {


    /**
     * 更新数据信息
     */
    fun updateDataInfo(juli: Float) {
        // Rebinds every row from the current firmwareList and present, so it must be called after
        // either is changed or after an entry's isSelect is flipped.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(
                mContext
            ).inflate(R.layout.item_version_list, parent, false)
        )
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Both layouts live in every item view, so each branch sets the visibility of rl and
        // rlTitle, because a recycled holder keeps whatever the last bound row set.
        if (firmwareList[position].versionType == 2) {
            holder.rl.visibility = View.VISIBLE
            holder.rlTitle.visibility = View.GONE

            // The icon follows isSelect alone, so a selection only shows after the flag changes
            // and the row is rebound.
            if (firmwareList[position].isSelect) {
                holder.imgSelect.setImageResource(R.drawable.img_xuanzhon)
            } else {
                holder.imgSelect.setImageResource(R.drawable.img_wei_xuanzhon)
            }

            holder.tvVersion.text =
                mContext.getString(R.string.banben2) + firmwareList[position].versionInfo

            holder.tvSize.text =
                mContext.getString(R.string.daxiao2) + firmwareList[position].fileSizeInfo

            /**解析时间戳*/
            holder.tvTime.text = "" + Utils.dateToStamp(firmwareList[position].create_date)

            val locale = Locale.getDefault()
            // Only the language code is compared, so for example en_US and en_GB both use the
            // english text and every other language uses remark; in both cases each "&" is shown
            // as ",".
            if (locale.language.equals("en")) {
                /**英文*/
                holder.tvRemark.text =
                    mContext.getString(R.string.neirong2) + Utils.replaceString(
                        firmwareList[position].english,
                        "&",
                        ","
                    )
            } else {
                /**其他语言*/
                holder.tvRemark.text =
                    mContext.getString(R.string.neirong2) + Utils.replaceString(
                        firmwareList[position].remark,
                        "&",
                        ","
                    )
            }

            /**如果查看的是当前版本*/
            if (firmwareList[position].versionInfo.equals(present)) {
                // Shown only when versionInfo equals present exactly, so for example "V1.02" does
                // not match "v1.02".
                holder.tvPresent.visibility = View.VISIBLE
            } else {
                holder.tvPresent.visibility = View.GONE
            }

            /**设置item点击*/
            holder.llParent.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onItemClickListener.onItemClick(position)
                }
            })

            holder.tvMore.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onItemClickListener.onItemMore(position)
                }
            })
        } else {
            holder.rl.visibility = View.GONE
            holder.rlTitle.visibility = View.VISIBLE

            /**0 显示正式版，其余显示长效版*/
            if (firmwareList[position].versionType == 0) {
                holder.tvTitle.text = mContext.getString(R.string.zhengshi_ban)
            } else {
                holder.tvTitle.text = mContext.getString(R.string.changxiang_ban)
            }
        }

    }

    override fun getItemCount(): Int {
        // The count includes header entries, so positions sent to the listener index straight into
        // firmwareList, headers included.
        return firmwareList.size
    }

    /**
     * Each view is looked up once when the holder is created and then reused on every bind.
     */
    class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var llParent: LinearLayout = itemView.findViewById(R.id.llParent)

        var rl: RelativeLayout = itemView.findViewById(R.id.rl)

        var imgSelect: ImageView = itemView.findViewById(R.id.imgSelect)

        var tvVersion: TextView = itemView.findViewById(R.id.tvVersion)

        var tvPresent: TextView = itemView.findViewById(R.id.tvPresent)

        var tvSize: TextView = itemView.findViewById(R.id.tvSize)

        var tvTime: TextView = itemView.findViewById(R.id.tvTime)

        var tvRemark: TextView = itemView.findViewById(R.id.tvRemark)

        var tvMore: TextView = itemView.findViewById(R.id.tvMore)

        var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)

        var rlTitle: RelativeLayout = itemView.findViewById(R.id.rlTitle)

    }

    /**
     * onItemClick fires for a tap anywhere on the row and onItemMore only for tvMore, and both
     * only come from version rows.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int)

        fun onItemMore(position: Int)
    }
}
