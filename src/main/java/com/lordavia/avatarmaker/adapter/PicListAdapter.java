/*
 * Feeds the saved-pictures grid from PicItem entries: an entry marked as an ad is view type 1, and
 * every other entry is type 0. Type 0 cells are square, sized by setItemSize, and decoded through
 * BitmapUtils. Type 1 rows are an empty full-width FrameLayout that this adapter never binds. The
 * adapter only stores the NativeAd for its owner to read back.
 */
package com.lordavia.avatarmaker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lordavia.ad.format.NativeAd;
import com.lordavia.avatarmaker.R;
import com.lordavia.avatarmaker.imaging.PicItem;
import com.lordavia.avatarmaker.utils.BitmapUtils;

import java.util.List;

/**
 * The saved pictures as square cells; an ad row (type 1) spans the grid and is left to the native
 * ad to fill.
 */
public class PicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private List<PicItem> items;
    /**
     * Cell side in pixels, 0 until setItemSize is called. At 0, cells get zero size and
     * decodeBounded does not shrink the picture at all.
     */
    private int itemSize;
    private OnItemClickListener listener;
    private NativeAd nativeAd;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public PicListAdapter(Context context, List<PicItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    public void setData(List<PicItem> items) {
        // Calls no notify method, so the caller must refresh the RecyclerView after swapping the
        // list.
        this.items = items;
    }

    /**
     * Returns 1 for an ad entry and 0 otherwise; getItemViewType uses the same answer.
     */
    public int getType(int position) {
        return items.get(position).isAd() ? 1 : 0;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public int getItemViewType(int position) {
        return getType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            FrameLayout adRow = new FrameLayout(context);
            // MATCH_PARENT width makes the ad row as wide as the RecyclerView, and its height
            // follows whatever is later put inside it.
            adRow.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(adRow) {
            };
        }
        return new PicHolder(LayoutInflater.from(context).inflate(R.layout.item_pic, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Ad rows are left untouched here; only picture cells get a size, a bitmap and a click
        // listener.
        if (!(holder instanceof PicHolder)) {
            return;
        }
        ImageView imageView = ((PicHolder) holder).imageView;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = itemSize;
        params.height = itemSize;
        imageView.setLayoutParams(params);
        // A path that can't be read gives null, which leaves the cell empty.
        imageView.setImageBitmap(BitmapUtils.decodeBounded(context, items.get(position).getPath(), itemSize));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class PicHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        PicHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_pic);
        }
    }
}
