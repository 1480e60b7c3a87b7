/*
 * Binds LogModel entries to rows that show the entry's message and an indicator for its state. A
 * pending entry shows a spinning wait icon and a failed one shows a fail icon. One in progress
 * shows a refresh icon, a bar and a percentage, and a finished one shows a success icon. The list
 * is kept by reference, so the caller changes it and then notifies the adapter.
 */
package com.example.hlkradartool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.hlkradartool.R;
import com.example.hlkradartool.data.LogModel;

import java.util.List;

public class UpdateMessageAdapter  extends  RecyclerView.Adapter<UpdateMessageAdapter.MsgViewHolder>{

    private Context mContext;
    /**
     * Holds the caller's list itself, not a copy; getItemCount and onBindViewHolder read it on
     * every call.
     */
    private List<LogModel> msgList = null;
    
    public UpdateMessageAdapter(Context context, List<LogModel> msgList){
        this.mContext = context;
        this.msgList = msgList;
    }

    @Override
    public MsgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.message_item, parent, false);
        return new MsgViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MsgViewHolder holder, int position) {
        LogModel logModel = msgList.get(position);
        
        // Loaded on every bind but started only for the pending state; the other states clear it.
        Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_anim);

        // Each state sets the visibility of all four indicator views because holders are recycled.
        // Without that, a reused row that last showed progress would keep its bar under a success
        // icon.
        switch (logModel.state){
            case LogStateDoing:
                holder.imageView.setVisibility(View.GONE);
                holder.imageViewWait.setVisibility(View.VISIBLE);
                holder.imageViewWait.startAnimation(operatingAnim);
                holder.progressBar.setVisibility(View.GONE);
                holder.tvProgress.setVisibility(View.GONE);
                
                break;
            case LogStateFail:
                holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.fail));
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageViewWait.setVisibility(View.GONE);
                // Stops a spin left over from the pending state when this holder showed such an
                // entry before.
                holder.imageViewWait.clearAnimation();
                holder.progressBar.setVisibility(View.GONE);
                holder.tvProgress.setVisibility(View.GONE);


                break;
            case LogStateProgress:
                holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.refresh));
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageViewWait.setVisibility(View.GONE);
                holder.imageViewWait.clearAnimation();
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.tvProgress.setVisibility(View.VISIBLE);

                // A negative iProgress leaves the bar and the text showing whatever they last
                // held. For example, 42 shows as "42%", while -1 changes nothing.
                if (logModel.iProgress >= 0) {
                    holder.progressBar.setProgress(logModel.iProgress);
                    holder.tvProgress.setText(logModel.iProgress+"%");
                }
                break;
            case LogStateSuccess:
                holder.imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.success));
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageViewWait.setVisibility(View.GONE);
                holder.imageViewWait.clearAnimation();
                holder.progressBar.setVisibility(View.GONE);
                holder.tvProgress.setVisibility(View.GONE);
                break;
        }


        // The message text is set after the switch, so every state shows it.
        holder.tvName.setText(logModel.message);
    }

    @Override
    public int getItemCount() {
        return msgList.size();
    }
    







    /**
     * Looks up the five child views once when the holder is created, so binding does no view
     * searches.
     */
    public class  MsgViewHolder extends  RecyclerView.ViewHolder{
        TextView tvName;
        AppCompatImageView imageView;
        AppCompatImageView imageViewWait;
        ProgressBar progressBar;
        TextView tvProgress;
 

        public MsgViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.text1);
            imageView = view.findViewById(R.id.imageView1);
            imageViewWait = view.findViewById(R.id.imageViewWait);
            progressBar = view.findViewById(R.id.progressBar);
            tvProgress = view.findViewById(R.id.tvProgress);
        }
    }
}
