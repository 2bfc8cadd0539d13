/*
 * Lists MaskItem choices as thumbnail cells, with one cell marked as selected by position. A tap
 * only reports the cell's current position to the OnMaskClickListener. The selection changes only
 * when the owner calls setSelectedPosition, which rebinds all cells.
 */
package com.lordavia.avatarmaker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordavia.avatarmaker.R;
import com.lordavia.avatarmaker.imaging.MaskItem;

import java.util.List;

/**
 * The mask grid: each mask's thumbnail, the chosen one shown selected.
 */
public class MaskAdapter extends RecyclerView.Adapter<MaskAdapter.ViewHolder> {
    private final Context context;
    private final List<MaskItem> items;
    private OnMaskClickListener listener;
    /**
     * Defaults to 0, so the first mask shows as selected before any call.
     */
    private int selectedPosition;

    public interface OnMaskClickListener {
        void onMaskClick(int position);
    }

    public MaskAdapter(Context context, List<MaskItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnMaskClickListener(OnMaskClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_mask, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Only the thumbnail resource is used here; this adapter does not read the item's other
        // resources.
        holder.imageView.setImageResource(items.get(position).getThumbRes());
        holder.imageView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMaskClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_mask);
        }
    }
}
