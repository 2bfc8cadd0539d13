/*
 * Drives the home screen's maker fragment through a MainActivity started fresh before each test,
 * with permissions granted in setUp. Results are read from the StickerView, the shared item
 * RecyclerView and Robolectric shadows. The tests cover picking a template, face, expression and
 * sticker, judged by sampled pixels, and adding and editing a text sticker with font and colour.
 * They also cover deleting a user face by long press, and saving a JPEG into BitmapUtils' save
 * folder, including a failed save and one still running when the activity is destroyed. The last
 * two tests cover the storage-permission request and the video button's choice of intent.
 */
package com.lordavia.avatarmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.flask.colorpicker.ColorPickerView;
import com.lordavia.avatarmaker.activitys.MainActivity;
import com.lordavia.avatarmaker.activitys.PicListActivity;
import com.lordavia.avatarmaker.utils.BitmapUtils;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Making and saving an avatar on the home screen (MakerFragment). */
public class MakerFragmentTest extends AppTestSupport {
    /**
     * Kept so a test can drive the lifecycle (pause, stop, destroy) while a save is still running.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private StickerView stickerView;
    private RecyclerView list;

    @Before
    public void setUp() {
        grantAll();
        controller = startMain();
        activity = controller.get();
        stickerView = (StickerView) activity.findViewById(R.id.stickerView);
        // One RecyclerView serves every tab: clicking a radio button such as rb_face swaps what it
        // lists, so clickItem(list, 1, false) means a different item on each tab.
        list = (RecyclerView) activity.findViewById(R.id.recyclerview);
    }

    /**
     * Renders the sticker view into a new bitmap and samples it at fractions of its size. For
     * example, on a 200 px bitmap, 0.15 gives pixel 30 and 0.5 gives pixel 100. Fractions must
     * stay below 1, or getPixel is given a coordinate outside the bitmap.
     */
    private int pixel(float x, float y) {
        Bitmap bitmap = stickerView.createBitmap();
        return bitmap.getPixel((int) (bitmap.getWidth() * x), (int) (bitmap.getHeight() * y));
    }

    /**
     * True when each of red, green and blue is within 7 of the expected value, since the
     * difference must be strictly under 8. Alpha is not compared.
     */
    private static boolean near(int color, int r, int g, int b) {
        return Math.abs(Color.red(color) - r) < 8 && Math.abs(Color.green(color) - g) < 8 && Math.abs(Color.blue(color) - b) < 8;
    }

    @Test
    public void templateFaceExpressionAndStickerChangeTheAvatar() {
        // The corner sample follows the template, and the centre sample follows whatever the face,
        // expression or sticker tabs draw over it.
        assertTrue(near(pixel(0.15f, 0.15f), 129, 212, 250));
        assertTrue(near(pixel(0.5f, 0.5f), 255, 204, 153));

        clickItem(list, 1, false);
        assertTrue(near(pixel(0.15f, 0.15f), 248, 187, 208));

        activity.findViewById(R.id.rb_face).performClick();
        // Only the face tab is checked to show the add-face button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_add_face).getVisibility());
        clickItem(list, 1, false);
        assertTrue(near(pixel(0.5f, 0.5f), 141, 85, 36));

        activity.findViewById(R.id.rb_expression).performClick();
        clickItem(list, 0, false);
        assertTrue(near(pixel(0.5f, 0.5f), 255, 235, 59));

        activity.findViewById(R.id.rb_sticker).performClick();
        clickItem(list, 0, false);
        assertTrue(near(pixel(0.5f, 0.5f), 244, 67, 54));
        // Picking a sticker must leave at least one sticker in the view, not just change pixels.
        assertFalse(stickerView.isNoneSticker());
    }

    @Test
    public void textIsAddedAndEditedWithFontAndColour() {
        activity.findViewById(R.id.rb_text).performClick();
        EditText input = (EditText) activity.findViewById(R.id.edittxt);
        stickerView.clearFocus();
        // With the input still empty, the add button creates nothing, so there is no current
        // sticker.
        activity.findViewById(R.id.iv_add_new).performClick();
        assertEquals(null, stickerView.getCurrentSticker());

        input.setText("Hi");
        activity.findViewById(R.id.iv_add_new).performClick();
        TextSticker text = (TextSticker) stickerView.getCurrentSticker();
        assertEquals("Hi", text.getText());
        // A new text sticker takes main_text_color from resources, not the colour last picked.
        assertEquals(activity.getResources().getColor(R.color.main_text_color), text.getTextColor());

        RecyclerView fonts = (RecyclerView) activity.findViewById(R.id.font_list);
        // Two fonts are offered. Choosing position 1 must change the sticker's typeface away from
        // the default and mark that cell as selected.
        assertEquals(2, fonts.getAdapter().getItemCount());
        clickItem(fonts, 1, false);
        assertTrue(text.getTypeface() != Typeface.DEFAULT);
        assertTrue(fonts.findViewHolderForAdapterPosition(1).itemView.isSelected());

        // Typing into the input edits the current sticker's text directly, without pressing add
        // again.
        input.setText("Hello");
        assertEquals("Hello", text.getText());

        activity.findViewById(R.id.iv_text_color).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView wheel = find((ViewGroup) picker.getWindow().getDecorView());
        // The touch lands at the right edge, level with the centre. In the stub picker, angle 0 is
        // hue 0 to the right of centre, and the outermost ring has full saturation. So the nearest
        // dot is red or close to it, which the red above 200 and green below 80 check allows for.
        float x = wheel.getWidth() * 0.95f, y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        int chosen = wheel.getSelectedColor();
        assertTrue(Color.red(chosen) > 200 && Color.green(chosen) < 80);
        // The picked colour reaches the sticker only when the dialog's positive button is pressed,
        // so moving the wheel alone changes nothing.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(chosen, text.getTextColor());

        // Clearing the input keeps the sticker's last text rather than setting it to an empty
        // string.
        input.setText("");
        assertEquals("Hello", text.getText());
    }

    /**
     * Searches depth first through the dialog's view tree and returns the first ColorPickerView
     * found, or null when there is none.
     */
    private static ColorPickerView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ColorPickerView) return (ColorPickerView) child;
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) return find((ViewGroup) child);
        }
        return null;
    }

    @Test
    public void longPressOnAUserFaceDeletesIt() throws Exception {
        // A 40×40 JPEG written straight into the face folder stands for a face the user made.
        File face = new File(BitmapUtils.getFaceDir(activity), "mine.jpg");
        try (FileOutputStream out = new FileOutputStream(face)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity.findViewById(R.id.rb_face).performClick();
        assertEquals(3, list.getAdapter().getItemCount());

        // A long press on position 1 deletes nothing, and the count stays 3. The user's face sits
        // at position 0, where a long press asks for confirmation first.
        clickItem(list, 1, true);
        assertEquals(3, list.getAdapter().getItemCount());
        clickItem(list, 0, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // Confirming removes both the file on disk and the list item.
        assertFalse(face.exists());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void saveWritesAJpegAndOpensMyPictures() {
        // The count is taken before saving, so the check needs exactly one new file rather than an
        // empty folder.
        int before = BitmapUtils.getSaveDir().list().length;
        activity.findViewById(R.id.iv_finish).performClick();
        idleTasks();
        File[] saved = BitmapUtils.getSaveDir().listFiles();
        assertEquals(before + 1, saved.length);
        Bitmap jpeg = BitmapFactory.decodeFile(saved[saved.length - 1].getPath());
        // The saved JPEG must have the sticker view's width, so the avatar is saved at the view's
        // size.
        assertEquals(stickerView.getWidth(), jpeg.getWidth());
        assertEquals(activity.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());
        // After a successful save, a toast appears and PicListActivity is started.
        assertEquals(PicListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedSaveSaysSoAndOneThatOutlivesTheScreenEndsQuietly() throws Exception {
        File dir = BitmapUtils.getSaveDir();
        dir.delete();
        // A link to nowhere where the folder goes: the JPEG can't be written.
        Files.createSymbolicLink(dir.toPath(), new File(dir.getParentFile(), "gone/gone").toPath());
        activity.findViewById(R.id.iv_finish).performClick();
        idleTasks();
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        // A failed save shows save_failed and does not move on to the picture list.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Deleting the link lets the next save succeed. The sleep gives it time to run before the
        // screen is destroyed.
        dir.delete();
        activity.findViewById(R.id.iv_finish).performClick();
        Thread.sleep(500);
        controller.pause().stop().destroy();
        idleTasks();
        // The file is still written, as the only entry in the folder made anew, but with the
        // screen gone no activity is started.
        assertEquals(1, BitmapUtils.getSaveDir().list().length);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveWithoutPermissionAsksThenSaves() {
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.iv_finish).performClick();
        // Requests made by a fragment reach the activity with extra bits in the upper half of the
        // request code, so only the low 16 bits are compared with 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode & 0xffff);
        grantAll();
        // Delivers the grant straight to the first fragment, as the system would after the dialog.
        // The save then runs and opens the next screen.
        activity.getSupportFragmentManager().getFragments().get(0)
                .onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idleTasks();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void videoOpensYoutubeOrElseTheBrowser() {
        View video = activity.findViewById(R.id.iv_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        // With checkActivities on, startActivity throws unless the package manager resolves the
        // intent, so the ResolveInfos registered below decide which intent the button can use.
        shadowOf(app()).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=uR_7bAJFYMY"));
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(browser, resolveInfo("browser"));
        // Only the web address resolves, so the button falls back to it.
        video.performClick();
        assertEquals("http://www.youtube.com/watch?v=uR_7bAJFYMY", shadowOf(activity).getNextStartedActivity().getDataString());

        Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:uR_7bAJFYMY"));
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(youtube, resolveInfo("youtube"));
        // Once the app-scheme intent also resolves, the button prefers it over the web address.
        video.performClick();
        assertEquals("vnd.youtube:uR_7bAJFYMY", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Builds the smallest ResolveInfo the shadow package manager needs to report a match for an
     * intent.
     */
    private static ResolveInfo resolveInfo(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = name;
        info.activityInfo.name = name + ".Main";
        return info;
    }
}
