/*
 * Full-screen dialog that pages through picture paths, starting at a given index. newInstance
 * stores the paths and the index in the arguments bundle, and onCreate reads them back, so both
 * survive the fragment being recreated. onCreateView builds a ViewPager whose pages are plain
 * ImageViews, created and removed as the pager asks.
 */
package com.lordavia.avatarmaker.camera;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lordavia.avatarmaker.R;
import com.lordavia.avatarmaker.utils.BitmapUtils;
import com.lordavia.avatarmaker.utils.ScreenUtils;

import java.util.ArrayList;

/**
 * Shows one saved picture full screen; a swipe shows the others of the list.
 */
public class PicPreviewFragment extends DialogFragment {
    private ArrayList<String> paths;
    private int position;

    public static PicPreviewFragment newInstance(ArrayList<String> paths, int position) {
        Bundle args = new Bundle();
        args.putStringArrayList("paths", paths);
        args.putInt("position", position);
        PicPreviewFragment fragment = new PicPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless black full-screen theme. It is set in onCreate because the style must be in
        // place before the dialog is built.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        paths = getArguments().getStringArrayList("paths");
        position = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pic_preview, container, false);
        // The screen width bounds each decode: a picture is halved only while both of its sides
        // stay at least this many pixels.
        final int size = ScreenUtils.getScreenWidth(getContext());
        ViewPager pager = view.findViewById(R.id.view_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own ImageView, so an identity check matches a page
                // to its view.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                // Decodes on the main thread as each page is created; an unreadable path leaves
                // the page blank.
                imageView.setImageBitmap(BitmapUtils.decodeBounded(container.getContext(), paths.get(position), size));
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view also drops the page's bitmap, so only pages the pager keeps
                // alive hold a bitmap.
                container.removeView((View) object);
            }
        });
        // ViewPager clamps an index past either end to the first or last page.
        pager.setCurrentItem(position);
        return view;
    }
}
