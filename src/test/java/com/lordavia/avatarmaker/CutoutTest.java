/*
 * Tests the face cutout. Before each test a solid green 400x300 JPEG is written, a provider
 * answers the gallery query with its path, and MainActivity receives a pick result, so the picture
 * loads into the PicView of the cutout fragment. The tests drive PicView's piece through buttons,
 * touches and direct calls, vary masks and the cut area, save a cut through CutPreviewFragment to
 * the face folder and the avatar's sticker view, and cover gallery and camera replacement.
 * photoPath is static because the provider instance Robolectric creates reads it on each query.
 */
package com.lordavia.avatarmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PathMeasure;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lordavia.avatarmaker.activitys.MainActivity;
import com.lordavia.avatarmaker.camera.CutPreviewFragment;
import com.lordavia.avatarmaker.camera.CutoutFragment;
import com.lordavia.avatarmaker.camera.MakerFragment;
import com.lordavia.avatarmaker.imaging.ImageTransform;
import com.lordavia.avatarmaker.utils.BitmapUtils;
import com.lordavia.avatarmaker.utils.MatrixUtils;
import com.lordavia.avatarmaker.view.PicView;
import com.xiaopo.flying.sticker.StickerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** A face cut out of a photo, through the cutout and the cut preview. */
public class CutoutTest extends AppTestSupport {
    /**
     * The provider answers any URI the same way, so this only has to be a well-formed media
     * content URI.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");
    /**
     * Read by the provider on each query; null makes it return an empty cursor.
     */
    private static String photoPath;

    /** The gallery's media store, answering the picked image's file path, or no row without one. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A fresh cursor on each query; the projection, selection and order are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (photoPath != null) cursor.addRow(new Object[]{photoPath});
            return cursor;
        }

        /**
         * Only query is used; the other members return empty values so the provider can be
         * registered.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private MainActivity activity;
    private PicView picView;

    /**
     * Writes a solid-colour JPEG into the app's files folder and returns its path; quality 95
     * keeps the colour within the small tolerance of the pixel checks.
     */
    private static String photo(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    private void waitForPicture() {
        // The picture loads in the background, so this waits up to 50 rounds of idleTasks, about
        // 20 s, for the add icon to go and a piece to exist.
        for (int i = 0; i < 50 && (picView.isShowAddIcon() || picView.getHandlePiece() == null); i++) {
            idleTasks();
        }
    }

    @Before
    public void pickFromGallery() throws Exception {
        grantAll();
        photoPath = photo("photo.jpg", 400, 300, Color.rgb(0, 160, 0));
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        activity = startMain().get();
        activity.findViewById(R.id.iv_add_face).setVisibility(android.view.View.VISIBLE);
        activity.findViewById(R.id.iv_add_face).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result carries the media URI, which the app resolves through the provider to
        // photoPath.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PICKED));
        idle();
        picView = (PicView) activity.findViewById(R.id.picview);
        waitForPicture();
    }

    /**
     * Returns the first visible CutoutFragment, or null when none is showing.
     */
    private CutoutFragment cutout() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CutoutFragment && fragment.isVisible()) return (CutoutFragment) fragment;
        }
        return null;
    }

    @Test
    public void pickedPhotoShowsInTheCutout() {
        assertNotNull(cutout());
        assertFalse(picView.isShowAddIcon());
        ImageTransform piece = picView.getHandlePiece();
        assertEquals(400, piece.getDrawableWidth());
        assertTrue(MatrixUtils.isWithinBounds(piece, piece.getRotation()));
    }

    @Test
    public void buttonsAndDragMoveThePieceAndKeepTheClipCovered() {
        ImageTransform piece = picView.getHandlePiece();
        float scale = piece.getScale();

        // Rotate turns by 90 degrees, in either direction, and leaves the scale unchanged.
        activity.findViewById(R.id.btn_rotate).performClick();
        assertEquals(90, Math.abs(piece.getRotation()), 0.01);
        assertTrue(MatrixUtils.isWithinBounds(piece, piece.getRotation()));
        assertEquals(scale, piece.getScale(), 0.01);

        float rotated = piece.getScale();
        activity.findViewById(R.id.btn_scale_big).performClick();
        // Scale up multiplies by 1.1 and scale down by 0.9, so up, up, down gives 1.1 × 1.1 × 0.9
        // = 1.089 times the rotated scale.
        assertEquals(rotated * 1.1f, piece.getScale(), 0.01);
        activity.findViewById(R.id.btn_scale_big).performClick();
        activity.findViewById(R.id.btn_scale_small).performClick();
        assertEquals(rotated * 1.1f * 1.1f * 0.9f, piece.getScale(), 0.01);

        float cx = piece.getClipArea().getCenterX(), cy = piece.getClipArea().getCenterY();
        float[] before = piece.getMappedCorners().clone();
        // A horizontal flip mirrors x about the clip centre, so a corner at x moves to 2·cx − x
        // and keeps its y; the vertical flip does the same for y about cy.
        activity.findViewById(R.id.btn_flip_horizontal).performClick();
        assertEquals(2 * cx - before[0], piece.getMappedCorners()[0], 0.5);
        assertEquals(before[1], piece.getMappedCorners()[1], 0.5);
        activity.findViewById(R.id.btn_flip_vertical).performClick();
        assertEquals(2 * cy - before[1], piece.getMappedCorners()[1], 0.5);
        assertTrue(MatrixUtils.isWithinBounds(piece, piece.getRotation()));

        float left = piece.getMappedBounds().left;
        long now = SystemClock.uptimeMillis();
        // A 5-pixel drag to the right must move the piece's left edge by exactly 5.
        picView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        picView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 105, 100, 0));
        picView.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 105, 100, 0));
        assertEquals(left + 5, piece.getMappedBounds().left, 0.01);
        assertTrue(MatrixUtils.isWithinBounds(piece, piece.getRotation()));
    }

    @Test
    public void picViewScalesAndTurnsAsItsMethodsSay() {
        ImageTransform piece = picView.getHandlePiece();
        float scale = piece.getScale();
        // setPieceScale multiplies the current scale by its argument rather than setting it.
        picView.setPieceScale(2);
        assertEquals(scale * 2, piece.getScale(), 0.01);
        assertEquals(0, piece.getRotation(), 0.01);
        // Clockwise adds 90 degrees and counter-clockwise takes them back off.
        picView.rotatePieceClockwise();
        assertEquals(90, piece.getRotation(), 0.01);
        picView.rotatePieceCounterClockwise();
        assertEquals(0, piece.getRotation(), 0.01);
    }

    /** A PicView of the size, laid out, showing a plain picture. */
    private PicView laidOut(PicView view, int width, int height) {
        // Measured and laid out at an exact size before setBitmap, so the view has its size when
        // the picture arrives.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.setBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), 0);
        return view;
    }

    @Test
    public void picViewCutsAnyShapeAndSizeAndIgnoresATouchBeforeAPicture() {
        PicView empty = new PicView(activity);
        long now = SystemClock.uptimeMillis();
        // With no picture set, a touch down is still consumed and does not fail.
        assertTrue(empty.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        Bitmap wide = laidOut(new PicView(activity), 320, 180).getCutout();
        assertEquals(179, wide.getWidth());
        assertEquals(100, wide.getHeight());

        // Attributes built as if from XML: the arrow draw area with a bottom-right radius of 40.
        PicView arrow = laidOut(new PicView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.picDrawArea, "arrow").addAttribute(R.attr.picBottomRightRadius, "40").build()), 200, 200);
        assertEquals(112, arrow.getCutout().getWidth());
        // The outline: two notch sides, the bottom up to the corner, its quarter circle, the right
        // side and the top; the corner's arc runs once, from the bottom to the right side.
        double expected = 2 * Math.hypot(40, 100) + 160 + Math.PI * 20 + 160 + 200;
        assertEquals(expected, new PathMeasure(arrow.getHandlePiece().getClipArea().getPath(), false).getLength(), 1);
    }

    @Test
    public void maskChoiceChangesTheFaceShape() {
        RecyclerView masks = (RecyclerView) cutout().getView().findViewById(R.id.recyclerview);
        // Six masks are offered; the default one is round, so a point a tenth in from the corner
        // is transparent while the centre keeps the photo's green.
        assertEquals(6, masks.getAdapter().getItemCount());
        Bitmap round = picView.getCutout();
        assertEquals(0, Color.alpha(round.getPixel(round.getWidth() / 10, round.getHeight() / 10)));
        assertEquals(Color.rgb(0, 160, 0), round.getPixel(round.getWidth() / 2, round.getHeight() / 2), 0x030303);

        // The mask at position 2 marks its item selected and leaves the same corner point opaque.
        clickItem(masks, 2, false);
        assertTrue(masks.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_mask).isSelected());
        Bitmap square = picView.getCutout();
        assertEquals(255, Color.alpha(square.getPixel(square.getWidth() / 10, square.getHeight() / 10)));
    }

    @Test
    public void finishedCutIsSavedAndPutOnTheAvatar() {
        CutoutFragment editor = cutout();
        editor.getView().findViewById(R.id.iv_finish).performClick();
        idle();
        // The preview is found by type and visibility because its index in the manager is not
        // fixed.
        CutPreviewFragment preview = (CutPreviewFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CutPreviewFragment && f.isVisible()).findFirst().get();
        assertTrue(preview.getView().findViewById(R.id.iv_cut_face).isSelected());

        // Back returns to the same cutout fragment instance, not a new one.
        preview.getView().findViewById(R.id.back).performClick();
        idle();
        assertSame(editor, cutout());

        editor.getView().findViewById(R.id.iv_finish).performClick();
        idle();
        // Choosing the normal face and then finishing saves one file to the face folder and
        // returns to the maker with the face on the avatar.
        preview.getView().findViewById(R.id.iv_normal_face).performClick();
        preview.getView().findViewById(R.id.iv_finish).performClick();
        idle();
        File[] faces = BitmapUtils.getFaceDir(activity).listFiles();
        assertEquals(1, faces.length);

        MakerFragment home = (MakerFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(home.isVisible());
        StickerView stickerView = (StickerView) home.getView().findViewById(R.id.stickerView);
        Bitmap avatar = stickerView.createBitmap();
        // The avatar's centre shows the photo's green.
        assertEquals(Color.rgb(0, 160, 0), avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2), 0x030303);
        home.getView().findViewById(R.id.rb_face).performClick();
        assertEquals(3, ((RecyclerView) home.getView().findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void withoutACutTheStrengthBarFiltersNothing() {
        // The preview is opened with false, meaning no cut was made; moving the strength bar must
        // leave the image empty.
        activity.showCutPreview(false);
        idle();
        CutPreviewFragment preview = (CutPreviewFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CutPreviewFragment && f.isVisible()).findFirst().get();
        ((SeekBar) preview.getView().findViewById(R.id.seek_bar)).setProgress(30);
        assertNull(((ImageView) preview.getView().findViewById(R.id.iv_cut_face)).getDrawable());
    }

    @Test
    public void aGalleryPickWithoutAFileChangesNothing() {
        // With no path the provider returns an empty cursor, so neither pick below finds a file.
        photoPath = null;
        // Replace opens a chooser whose item 0 starts a gallery pick.
        activity.findViewById(R.id.btn_replace).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PICKED));
        CutoutFragment editor = cutout();
        activity.findViewById(R.id.iv_add_face).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(PICKED));
        idleTasks();
        // After both a replace pick and an add-face pick without a file, the same cutout remains
        // with the 400-pixel picture.
        assertSame(editor, cutout());
        assertEquals(400, picView.getHandlePiece().getDrawableWidth());
    }

    @Test
    public void replaceTakesAPhotoWithTheCameraApp() throws Exception {
        activity.findViewById(R.id.btn_replace).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = picker.getListView();
        // Item 1 of the chooser starts the camera app with a content URI for its output.
        items.performItemClick(null, 1, 1);
        idle();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());

        File shot = null;
        // The last file listed in the app's pictures folder is taken as the capture's file, and a
        // 200x500 blue JPEG is moved onto it before the result arrives.
        for (File file : activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).listFiles()) shot = file;
        new File(photo("shot.jpg", 200, 500, Color.BLUE)).renameTo(shot);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        idle();
        // Polls for up to 50 rounds until the piece no longer holds the 400-pixel gallery picture;
        // the new piece is 500 pixels tall.
        for (int i = 0; i < 50 && picView.getHandlePiece().getDrawableWidth() == 400; i++) idleTasks();
        assertEquals(500, picView.getHandlePiece().getDrawableHeight());
    }
}
