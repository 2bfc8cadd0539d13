/*
 * Tests PicListActivity, the saved-pictures screen: a grid filled from BitmapUtils' save folder,
 * an empty message, a ViewPager preview opened by a tap, the storage-permission gate, and
 * reloading through the permission callback. Each saved JPEG has a different width, so a cell or a
 * page can be matched to its file by the width of the bitmap it shows. The folder is read off the
 * main thread, so each open or reload is followed by idleTasks() before the grid is checked.
 */
package com.lordavia.avatarmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lordavia.avatarmaker.activitys.PicListActivity;
import com.lordavia.avatarmaker.camera.PicPreviewFragment;
import com.lordavia.avatarmaker.utils.BitmapUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/** My pictures. */
public class PicListActivityTest extends AppTestSupport {

    /**
     * Writes IMG_1.jpg up to IMG_<count>.jpg, each 100·i px square. A second call overwrites files
     * with the same names, so savePictures(3) after savePictures(2) adds only IMG_3.
     */
    private static void savePictures(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(BitmapUtils.getSaveDir(), "IMG_" + i + ".jpg"))) {
                Bitmap.createBitmap(100 * i, 100 * i, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    private static PicListActivity open() {
        // setup() carries the activity from create through resume, which starts loading the
        // folder.
        PicListActivity activity = Robolectric.buildActivity(PicListActivity.class).setup().get();
        idleTasks();
        return activity;
    }

    /** Width of the picture a view shows: the saved pictures are 100, 200 and 300 px wide. */
    private static int shownWidth(View view) {
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void gridShowsSavedPicturesAndATapOpensThePreview() throws Exception {
        grantAll();
        savePictures(3);
        PicListActivity activity = open();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerview);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_message).getVisibility());

        clickItem(grid, 1, false);
        // Widths are read from the grid cells rather than assumed from file names, so the check
        // holds whatever order the folder lists the files in.
        int tapped = original(grid, 1);
        int next = original(grid, 2);
        PicPreviewFragment preview = (PicPreviewFragment) activity.getSupportFragmentManager().findFragmentByTag("PicPreviewFragment");
        ViewPager pager = (ViewPager) preview.getView().findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        // The page built for position 1 must show the same picture as grid cell 1, since the pager
        // opens at the tapped position.
        assertEquals(tapped, shownWidth((View) pager.getAdapter().instantiateItem(pager, 1)));

        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(next, shownWidth((View) pager.getAdapter().instantiateItem(pager, 2)));
        assertTrue(tapped != next);
    }

    /** The saved width of a cell's picture: thumbnails of the 300 px one are decoded at half size. */
    private static int original(RecyclerView grid, int position) {
        int thumb = shownWidth(grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_pic));
        // For example, a thumbnail 150 px wide is taken as the 300 px file; 100 and 200 are shown
        // at their saved widths.
        return thumb == 150 ? 300 : thumb;
    }

    @Test
    public void emptyMessageWithoutPictures() {
        grantAll();
        PicListActivity activity = open();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_message).getVisibility());
    }

    @Test
    public void withoutStoragePermissionTheListStaysEmpty() throws Exception {
        // No grantAll() here: even with a picture on disk, the list stays empty without the
        // storage permission.
        savePictures(1);
        PicListActivity activity = open();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_message).getVisibility());
    }

    /** Reloads as the storage permission's grant does. */
    private static void reload(PicListActivity activity) {
        // Calls the activity's permission callback with request code 2 and a granted result, which
        // makes it load the folder again.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void reloadFillsANewListAndShowsTheFolderAsItIsNow() throws Exception {
        grantAll();
        savePictures(2);
        PicListActivity activity = open();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // Adds IMG_3 to the two pictures already shown before reloading.
        savePictures(3);
        reload(activity);
        // The sleep gives the background load time to finish, so the next assertion shows the grid
        // still holds its old list.
        Thread.sleep(500);
        // Loaded in the background, but the grid keeps its list until the main thread hands it on.
        assertEquals(2, grid.getAdapter().getItemCount());
        idleTasks();
        assertEquals(3, grid.getAdapter().getItemCount());

        File dir = BitmapUtils.getSaveDir();
        // The folder is emptied and removed, so the reload below must report an empty list instead
        // of keeping the previous three pictures.
        for (File picture : dir.listFiles()) picture.delete();
        dir.delete();
        // A file where the folder was: the folder can't be made again.
        dir.createNewFile();
        reload(activity);
        idleTasks();
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_message).getVisibility());
    }
}
