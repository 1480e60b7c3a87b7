/*
 * Binds each title string to a row's tvName and passes taps to the listener given at construction
 * as positions. What a position means is up to that listener. The list is held as given, so
 * changes to it only show after the owner notifies the adapter.
 */
package com.example.hlkradartool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.hlkradartool.R;

import java.util.List;

/**
 * Lists the help document titles; a tap reports the row's position.
 */
public class PDFInfoListAdapter extends RecyclerView.Adapter<PDFInfoListAdapter.ViewHolder> {

    private List<String> titleList;
    private Context mContext;
    private OnItemClickListener onItemClickListener;

    public PDFInfoListAdapter(List<String> titleList, Context context, OnItemClickListener onItemClickListener) {
        this.titleList = titleList;
        this.mContext = context;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_pdf_info_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvName.setText(titleList.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position this row had when it was last bound.
                onItemClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return titleList.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;

        public ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
        }
    }
}
