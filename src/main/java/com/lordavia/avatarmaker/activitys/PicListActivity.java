/*
 * Shows saved pictures in a three-column grid. onCreate sizes the cells from the screen width and
 * starts LoadPicsTask. The task lists the save folder on a background thread through getPictures
 * and passes the list to updateList on the main thread. updateList toggles the empty message, puts
 * an ad row first when native ads are available, and binds a native ad to the grid at a position
 * chosen by channel. Tapping a cell opens PicPreviewFragment with the picture paths, adjusting the
 * index for the ad row.
 */
package com.lordavia.avatarmaker.activitys;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.format.NativeAd;
import com.lordavia.ad.format.NativeAdLoader;
import com.lordavia.avatarmaker.R;
import com.lordavia.avatarmaker.adapter.PicListAdapter;
import com.lordavia.avatarmaker.camera.PicPreviewFragment;
import com.lordavia.avatarmaker.imaging.PicItem;
import com.lordavia.avatarmaker.utils.BitmapUtils;
import com.lordavia.avatarmaker.utils.PermissionUtils;
import com.lordavia.avatarmaker.utils.ScreenUtils;
import com.lordavia.avatarmaker.utils.TaskUtils;
import com.lordavia.core.channel.ChannelSettings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PicListActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private PicListAdapter adapter;
    /**
     * The list last passed to updateList; it is the same object the adapter holds. Before any load
     * finishes it is the empty list created in onCreate.
     */
    private List<PicItem> pictures;
    /**
     * Number of grid columns. It is used both for sizing cells and for making full-width rows.
     */
    private int spanCount = 3;

    private View emptyView;

    private void showPreview(int position) {
        // updateList keeps its result as pictures, so the ad row inserted there sits at index 0
        // here.
        ArrayList<String> list = new ArrayList<>();
        // Collects every path in grid order, including the placeholder path of the ad row.
        for (int i = 0; i < pictures.size(); i++) {
            list.add(pictures.get(i).getPath());
        }
        boolean needAd = pictures.get(0).isAd();
        // Worked case: with an ad row, tapping position 4 drops the placeholder and opens index 3,
        // which is the same picture.
        if (needAd && position > 0)
            list.remove(0);
        PicPreviewFragment fragment = PicPreviewFragment.newInstance(list, needAd && position > 0 ? position - 1 : position);
        fragment.show(getSupportFragmentManager(), "PicPreviewFragment");
    }

    public void startLoading() {
        TaskUtils.execute(new LoadPicsTask(PicListActivity.this));
    }

    public void updateList(List<PicItem> result) {
        pictures = result;
        // Emptiness is decided before the ad row is inserted, so an empty folder still shows the
        // message when an ad row follows.
        if (pictures.isEmpty())
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);

        AdManager adManager = AdManager.getInstance();
        // The ad row needs ads to be enabled and a native ad count other than zero.
        if (adManager.isAdEnabled() && adManager.getNativeAdCount() != 0) {
            final PicItem adItem = new PicItem();
            adItem.setPath("_AD_1");
            adItem.setAd(true);
            // result is the same list as pictures, so this insert shifts every picture index by
            // one for showPreview too.
            result.add(0, adItem);
        }

        adapter.setData(result);
        adapter.notifyDataSetChanged();
        NativeAd nativeAd;
        int position;
        // The first matching channel flag picks the ad factory and the grid position where the ad
        // binds: 3 in the first branch and 1 in the others. Two branches also cap the ad at one.
        if (ChannelSettings.getInstance().isFacebook()) {
            position = 3;
            // 初始化NativeAd
            String adId = adManager.getChannel("facebook").getAdId("item_list");
            nativeAd = adManager.createNativeAd("facebook", this, adId);
            nativeAd.setAdCount(1);
        } else if (ChannelSettings.getInstance().isQQNative()) {
            position = 1;
            // 初始化NativeAd
            String adId = adManager.getChannel("qq").getAdId("item_list");
            nativeAd = adManager.createExpressNativeAd("qq", this, adId);
        } else if (ChannelSettings.getInstance().isXiaomi()) {
            position = 1;
            // 初始化NativeAd
            String adId = adManager.getChannel("xiaomi").getAdId("item_list");
            nativeAd = adManager.createNativeAd("xiaomi", this, adId);
            nativeAd.setAdCount(1);
        } else {
            position = 1;
            String adId = adManager.getDefaultChannel().getNativeAdId();
            nativeAd = adManager.createDefaultNativeAd(this, adId);
        }
        // Kept on the adapter so onDestroy can destroy it; the one of an earlier load goes first.
        if (adapter.getNativeAd() != null)
            adapter.getNativeAd().destroy();
        adapter.setNativeAd(nativeAd);

        // Binding and listener setup are wrapped so that an ad failure is only logged and the
        // picture list stays shown.
        try {
            nativeAd.bindRecyclerView(recyclerView, position);
            nativeAd.setListener(new NativeAdLoader.Listener() {
                @Override
                public void onLoaded() {

                }

                @Override
                public void onError(String error) {
                    Log.d("PicListFragment", error);
                }

                @Override
                public void onResult(int num) {
                    // A result of -1 redraws the whole grid; other counts change nothing here.
                    if (num == -1)
                        adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            Log.e("PicListFragment", e.getMessage());
        }
    }

    /**
     * Runs on the background thread of LoadPicsTask, so it fills a new list and leaves the one the
     * grid shows alone. Without storage permission, or when the folder is missing or cannot be
     * listed, the new list is empty.
     */
    public List<PicItem> getPictures() {
        List<PicItem> pictures = new ArrayList<>();
        if (PermissionUtils.hasStoragePermission(this)) {
            File file = BitmapUtils.getSaveDir();
            if (file != null && file.exists() && file.isDirectory()) {
                File[] pics = file.listFiles();
                if (pics != null) {
                    for (File pic : pics) {
                        String filePath = pic.getAbsolutePath();
                        pictures.add(new PicItem(filePath));
                    }
                }
            }
        }
        // Reversing flips the order in which listFiles returned the files.
        if (!pictures.isEmpty())
            Collections.reverse(pictures);
        return pictures;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;

        }

    }


    private static class LoadPicsTask extends AsyncTask<Void, Void, List<PicItem>> {
        /**
         * A weak reference, so a pending task does not keep a closed activity alive.
         */
        private WeakReference<PicListActivity> activityRef;

        private LoadPicsTask(PicListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<PicItem> doInBackground(Void... params) {
            // doInBackground runs off the main thread and onPostExecute runs on it. That is why
            // the file listing happens here and updateList, which touches views, runs in showPics.
            return loadPics(params);
        }

        @Override
        protected void onPostExecute(List<PicItem> result) {
            showPics(result);
        }

        protected List<PicItem> loadPics(Void[] params) {
            PicListActivity activity = activityRef.get();
            // Returns null when the activity has already been collected.
            return activity == null ? null : activity.getPictures();
        }

        protected void showPics(List<PicItem> result) {
            PicListActivity activity = activityRef.get();
            // A closed screen that was collected meanwhile has nothing to show the list in.
            if (activity != null)
                activity.updateList(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_list);

        recyclerView = findViewById(R.id.recyclerview);
        emptyView = findViewById(R.id.empty_message);

        pictures = new ArrayList<>();
        adapter = new PicListAdapter(this, pictures);
        int margin = ScreenUtils.dpToPx(this, 5);
        // Subtracts one margin before, between and after each of the three columns, then divides
        // by the column count. Worked case: at a 1080 px width with a 15 px margin, (1080 -
        // 15*4)/3 = 340 px per cell.
        int itemSize = (ScreenUtils.getScreenWidth(this) - margin * (spanCount + 1)) / spanCount;

        adapter.setItemSize(itemSize);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // Items whose adapter type is 1 take all three columns; every other item takes
                // one.
                return adapter.getType(position) == 1 ? spanCount : 1;
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new PicListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showPreview(position);
            }

        });

        findViewById(R.id.back).setOnClickListener(this);

        startLoading();
    }

    @Override
    public void onDestroy() {
        // The native ad kept on the adapter is destroyed before the activity finishes tearing
        // down.
        if (adapter != null && adapter.getNativeAd() != null) {
            adapter.getNativeAd().destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a grant for request code 2 starts loading again. A denial, an empty result array or
        // any other code is ignored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 2:
                    startLoading();
                    break;
            }
        }
    }
}
