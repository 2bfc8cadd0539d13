/*
 * Drives the camera flow end to end: openCamera grants permissions, starts MainActivity and
 * follows its camera button into CamaraActivity, whose first fragment is the camera and whose
 * second, after a photo, is the preview. Reflection reaches private fields of the camera fragment
 * to read its GPUImage or swap its camera helper. Photos arrive asynchronously, so takePhoto polls
 * the activity's bitmap. The tests check size, template pixels, orientation, filter state, saving,
 * and recovery after camera and storage failures.
 */
package com.lordavia.avatarmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;

import com.lordavia.avatarmaker.activitys.CamaraActivity;
import com.lordavia.avatarmaker.activitys.MainActivity;
import com.lordavia.avatarmaker.activitys.PicListActivity;
import com.lordavia.avatarmaker.camera.CamaraPreviewFragment;
import com.lordavia.avatarmaker.camera.CameraFragment;
import com.lordavia.avatarmaker.shadows.ShadowCameraDevice;
import com.lordavia.avatarmaker.shadows.ShadowGPUImage;
import com.lordavia.avatarmaker.utils.BitmapUtils;
import com.lordavia.avatarmaker.utils.CameraHelper;
import com.lordavia.avatarmaker.utils.CutFaceFilter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/** Taking a photo and decorating it. */
public class CameraTest extends AppTestSupport {
    /**
     * Set by openCamera, which each test calls first.
     */
    private ActivityController<CamaraActivity> controller;
    private CamaraActivity activity;

    private void openCamera() {
        grantAll();
        MainActivity main = startMain().get();
        main.findViewById(R.id.iv_camara).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The recorded intent is checked, then built into the activity with its extras.
        assertEquals(CamaraActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(CamaraActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private CameraFragment camera() {
        // Index 0 holds the camera fragment because it is added first; after a photo, index 1
        // holds the preview.
        return (CameraFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private GPUImage gpuImage() throws Exception {
        // gpuImage is private in CameraFragment and is read by name, so renaming the field breaks
        // this lookup.
        java.lang.reflect.Field field = CameraFragment.class.getDeclaredField("gpuImage");
        field.setAccessible(true);
        return (GPUImage) field.get(camera());
    }

    /** Chooses a template, takes the photo and waits for the preview. */
    private Bitmap takePhoto(int template) {
        // Template positions count from 0. The shutter works off the main thread, so the loop
        // polls up to 20 rounds of idleTasks, about 8 s, and returns null if no bitmap arrives by
        // then.
        clickItem((RecyclerView) camera().getView().findViewById(R.id.recyclerview), template, false);
        camera().getView().findViewById(R.id.take_photo).performClick();
        for (int i = 0; i < 20 && activity.getBitmap() == null; i++) idleTasks();
        return activity.getBitmap();
    }

    private static boolean near(int color, int r, int g, int b) {
        // Each channel must lie within 9 of its target, which allows for JPEG and scaling error.
        return Math.abs(Color.red(color) - r) < 10 && Math.abs(Color.green(color) - g) < 10 && Math.abs(Color.blue(color) - b) < 10;
    }

    @Test
    public void photoIsSquareWithTheTemplateOverIt() {
        openCamera();
        Bitmap photo = takePhoto(1);
        // The photo comes out square at 480 pixels; the three sampled pixels, at a corner, the
        // centre and above the centre, must each match a fixed colour within near's tolerance.
        assertEquals(480, photo.getWidth());
        assertEquals(480, photo.getHeight());
        assertTrue(near(photo.getPixel(50, 50), 248, 187, 208));
        assertTrue(near(photo.getPixel(240, 240), 120, 144, 156));
        assertTrue(near(photo.getPixel(240, 150), 255, 193, 7));
        // The preview, second in the fragment manager, must be showing once a photo exists.
        CamaraPreviewFragment preview = (CamaraPreviewFragment) activity.getSupportFragmentManager().getFragments().get(1);
        assertTrue(preview.isVisible());
    }

    /** Taps the shutter and expects no photo. */
    private void shutterGivesNoPhoto() {
        camera().getView().findViewById(R.id.take_photo).performClick();
        idleTasks();
        assertNull(activity.getBitmap());
    }

    @Test
    public void theShutterWorksAgainAfterACameraOrStorageFailure() throws Exception {
        openCamera();
        // A one-element array, so the anonymous helper reads a flag the test changes later.
        final boolean[] busy = {true};
        java.lang.reflect.Field helper = CameraFragment.class.getDeclaredField("cameraHelper");
        helper.setAccessible(true);
        // Replaces the fragment's helper with one whose openCamera throws while busy is set.
        helper.set(camera(), new CameraHelper(activity) {
            @Override
            public Camera openCamera(int id) {
                if (busy[0]) throw new RuntimeException("camera in use");
                return super.openCamera(id);
            }
        });
        // Pause and resume cycle the fragment, so it opens the camera again, this time through the
        // swapped helper.
        controller.pause().resume();
        shutterGivesNoPhoto();
        busy[0] = false;
        // With the flag cleared, a second cycle opens the camera normally.
        controller.pause().resume();

        // No folder for the photo can be made: a link to nowhere stands where it goes.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Pictures");
        // The link points two levels into a folder that does not exist, so nothing can be created
        // through it.
        Files.createSymbolicLink(folder.toPath(), new File(folder.getParentFile(), "gone/gone").toPath());
        shutterGivesNoPhoto();
        // The photo's file can't be written: a folder stands under each name of the next seconds.
        folder.delete();
        // The names copy IMG_ plus a timestamp to the second; the current second and the four
        // after it are all blocked, so a slow run still hits one of them.
        for (int i = 0; i < 5; i++) {
            new File(folder, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis() + i * 1000)) + ".jpg").mkdirs();
        }
        shutterGivesNoPhoto();
        // Once the blockers are gone the shutter must give a photo again, so the earlier failures
        // must not leave it stuck.
        for (File name : folder.listFiles()) name.delete();
        assertNotNull(takePhoto(0));
    }

    @Test
    public void filterToggleAndStrengthAndSwitch() throws Exception {
        openCamera();
        View filter = camera().getView().findViewById(R.id.camera_filter);
        // Shadow.extract returns the ShadowGPUImage, whose getFilter gives the filter last set on
        // the GPUImage.
        ShadowGPUImage gpu = Shadow.extract(gpuImage());
        // The face filter starts selected; toggling it off swaps the filter out and hides the
        // strength seek bar, and toggling it back restores both.
        assertTrue(filter.isSelected());
        assertTrue(gpu.getFilter() instanceof CutFaceFilter);
        filter.performClick();
        assertFalse(filter.isSelected());
        assertFalse(gpu.getFilter() instanceof CutFaceFilter);
        assertEquals(View.GONE, camera().getView().findViewById(R.id.seek_bar).getVisibility());
        filter.performClick();
        assertTrue(gpu.getFilter() instanceof CutFaceFilter);
        assertEquals(View.VISIBLE, camera().getView().findViewById(R.id.seek_bar).getVisibility());

        View switchButton = camera().getView().findViewById(R.id.img_switch_camera);
        assertEquals(View.VISIBLE, switchButton.getVisibility());
        // ShadowCamera keeps the last id opened: 0 at first, and each switch alternates between 0
        // and 1.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        switchButton.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        switchButton.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void switchIsHiddenWithOneCamera() {
        // Camera info is static in ShadowCamera, so it is cleared before and after, keeping the
        // one-camera setup out of other tests.
        ShadowCamera.clearCameraInfo();
        ShadowCameraDevice.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        openCamera();
        assertEquals(View.GONE, camera().getView().findViewById(R.id.img_switch_camera).getVisibility());
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void withoutTheFilterThePhotoIsTurnedUprightForEachCamera() {
        openCamera();
        // Turning the face filter off makes the photo come straight from the camera frame, so only
        // its rotation is checked.
        camera().getView().findViewById(R.id.camera_filter).performClick();
        Bitmap back = takePhoto(0);
        // The same colour sits on the right half for the back camera and on the left half for the
        // front camera, and the second colour swaps sides with it.
        assertTrue(near(back.getPixel(360, 240), 255, 193, 7));
        assertTrue(near(back.getPixel(120, 240), 120, 144, 156));

        activity.onBackPressed();
        // A fresh CamaraActivity, built without an intent, opens camera 0 again, so one switch
        // selects the front camera.
        activity = Robolectric.buildActivity(CamaraActivity.class).setup().get();
        idle();
        camera().getView().findViewById(R.id.camera_filter).performClick();
        camera().getView().findViewById(R.id.img_switch_camera).performClick();
        Bitmap front = takePhoto(0);
        assertTrue(near(front.getPixel(120, 240), 255, 193, 7));
        assertTrue(near(front.getPixel(360, 240), 120, 144, 156));
    }

    @Test
    public void decoratedPhotoIsSavedAndCancelReturnsToTheCamera() {
        openCamera();
        Bitmap photo = takePhoto(0);
        CamaraPreviewFragment preview = (CamaraPreviewFragment) activity.getSupportFragmentManager().getFragments().get(1);
        View view = preview.getView();

        // Cancel removes the preview and shows the camera fragment again.
        view.findViewById(R.id.iv_cancel).performClick();
        idle();
        assertTrue(camera().isVisible());
        assertFalse(preview.isAdded());

        // Clearing the bitmap makes takePhoto's poll wait for the new photo instead of returning
        // the old one.
        activity.setBitmap(null);
        takePhoto(0);
        preview = (CamaraPreviewFragment) activity.getSupportFragmentManager().getFragments().get(1);
        view = preview.getView();
        // A template sticker and a text sticker are added, so the saved image is the decorated
        // one.
        clickItem((RecyclerView) view.findViewById(R.id.recyclerview), 0, false);
        view.findViewById(R.id.rb_text).performClick();
        ((EditText) view.findViewById(R.id.edittxt)).setText("Hi");
        view.findViewById(R.id.iv_add_new).performClick();
        view.findViewById(R.id.iv_finish).performClick();
        idleTasks();
        File[] saved = BitmapUtils.getSaveDir().listFiles();
        // Exactly one JPEG, sized to the sticker view and not to the photo, which tells the
        // decorated save apart from the raw one; finishing then opens the picture list and ends
        // the activity.
        assertEquals(1, saved.length);
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(view.findViewById(R.id.stickerView).getWidth(), jpeg.getWidth());
        assertEquals(PicListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(photo.getWidth() != jpeg.getWidth());
    }

    @Test
    public void aFailedSaveSaysSoAndOneThatOutlivesTheCameraEndsQuietly() throws Exception {
        openCamera();
        takePhoto(0);
        View finish = activity.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.iv_finish);
        File dir = BitmapUtils.getSaveDir();
        // delete only removes the folder while it is empty; the freed name then takes the link.
        dir.delete();
        // A link to nowhere where the folder goes: the JPEG can't be written.
        Files.createSymbolicLink(dir.toPath(), new File(dir.getParentFile(), "gone/gone").toPath());
        finish.performClick();
        idleTasks();
        // A failed save shows the save_failed toast and keeps the activity open for another try.
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // With the link gone the second save can succeed; the sleep lets the background save start
        // before the activity is destroyed, and the file must still be written while no new
        // activity starts.
        dir.delete();
        finish.performClick();
        Thread.sleep(500);
        controller.pause().stop().destroy();
        idleTasks();
        assertEquals(1, BitmapUtils.getSaveDir().list().length);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void undecoratedPhotoIsSavedAsItIsAfterThePermission() {
        openCamera();
        Bitmap photo = takePhoto(0);
        // Without write permission, finish requests it instead of saving.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fragment preview = activity.getSupportFragmentManager().getFragments().get(1);
        preview.getView().findViewById(R.id.iv_finish).performClick();
        // A fragment's request passes through its activity with the fragment's index in the upper
        // 16 bits, so only the low 16 bits hold the code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode & 0xffff);
        grantAll();
        // The result goes straight to the fragment, as the activity would route it after the
        // grant.
        preview.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idleTasks();
        Bitmap jpeg = BitmapFactory.decodeFile(BitmapUtils.getSaveDir().listFiles()[0].getPath());
        // Undecorated, the saved JPEG keeps the photo's width.
        assertEquals(photo.getWidth(), jpeg.getWidth());
    }

    @Test
    public void previewOrientationFollowsTheDisplayAndTheCameraFacing() {
        ShadowCamera.clearCameraInfo();
        // Both cameras report sensor orientation 90. Back is (sensor − display + 360) % 360 and
        // front is (360 − (sensor + display) % 360) % 360: at display 0 that gives 90 and 270, and
        // at display 90 it gives 0 and 180.
        ShadowCameraDevice.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        ShadowCameraDevice.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        MainActivity host = startMain().get();
        CameraHelper helper = new CameraHelper(host);
        assertEquals(90, helper.getDisplayOrientation(host, 0));
        assertEquals(270, helper.getDisplayOrientation(host, 1));
        ShadowDisplay.getDefaultDisplay();
        shadowOf(host.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(0, helper.getDisplayOrientation(host, 0));
        assertEquals(180, helper.getDisplayOrientation(host, 1));
        ShadowCamera.clearCameraInfo();
    }
}
