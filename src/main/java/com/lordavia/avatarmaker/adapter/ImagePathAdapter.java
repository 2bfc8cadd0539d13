/*
 * Shows square thumbnails of pictures given by path, each decoded through
 * BitmapUtils.decodeBounded at the current item width. Taps and long taps go to one
 * ImageItemListener with the row's current adapter position, and the adapter keeps no selection.
 * setItemWidth affects only rows bound after the call, so it must be set before the list is shown,
 * or the list must be refreshed afterwards.
 */
package com.lordavia.avatarmaker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordavia.avatarmaker.R;
import com.lordavia.avatarmaker.utils.BitmapUtils;

import java.util.List;

/**
 * Pictures by path: a file's path, or an asset path such as "template/template_00.png".
 */
public class ImagePathAdapter extends RecyclerView.Adapter<ImagePathAdapter.ViewHolder> {
    private final Context context;
    private final List<String> paths;
    private ImageItemListener listener;
    /**
     * Side of each square cell in pixels. It defaults to the image_item_size dimension and also
     * limits how far decodeBounded shrinks the picture.
     */
    private int itemWidth;

    public interface ImageItemListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    public ImagePathAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
        this.itemWidth = context.getResources().getDimensionPixelSize(R.dimen.image_item_size);
    }

    public void setImageItemListener(ImageItemListener listener) {
        this.listener = listener;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
        params.width = itemWidth;
        params.height = itemWidth;
        holder.imageView.setLayoutParams(params);
        // Decodes on the main thread at every bind, from a file or an asset path. A path that
        // can't be read gives null, which leaves the cell empty.
        holder.imageView.setImageBitmap(BitmapUtils.decodeBounded(context, paths.get(position), itemWidth));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onItemLongClick(holder.getAdapterPosition());
                }
                // Returning true consumes the long press, so the click listener does not also fire
                // for the same touch.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_image);
        }
    }
}
