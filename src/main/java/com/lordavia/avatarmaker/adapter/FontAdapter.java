/*
 * Lists typefaces in a RecyclerView, one row per font, with the row's sample text drawn in that
 * font. A tap does not change the selection. It only reports the row's current position to the
 * FontSelectListener. The owner then calls setSelectedPosition, which rebinds every row so that
 * only the matching one shows as selected.
 */
package com.lordavia.avatarmaker.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.avatarmaker.R;

import java.util.List;

/**
 * One row a font, showing a sample in it; the chosen row is shown selected.
 */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.ViewHolder> {
    private final Context context;
    private final List<Typeface> fonts;
    private FontSelectListener listener;
    /**
     * Starts at 0, so the first font shows as selected until setSelectedPosition is called. A
     * position past the end of the list selects no row.
     */
    private int selectedPosition;

    public interface FontSelectListener {
        void onFontSelected(int position);
    }

    public FontAdapter(Context context, List<Typeface> fonts) {
        this.context = context;
        this.fonts = fonts;
    }

    public void setFontSelectListener(FontSelectListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Rebinds every row, because both the old and the new selected row must redraw and this
        // adapter does not track the old one.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_font, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.textView.setTypeface(fonts.get(position));
        holder.textView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read when the tap happens, not when the row was bound, so a
                    // row that has moved since binding reports where it is now. During a removal
                    // it can be RecyclerView.NO_POSITION (-1).
                    listener.onFontSelected(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_font);
        }
    }
}
