/*
 * Drives the camera screen that AppTest starts through photo and video capture, permission
 * requests and the gallery. Each result is checked on screen, in CaptureStore and in the media
 * store. A photo waits for the storage permission, and in continuous-picture focus mode it also
 * waits for an autofocus callback. Video needs storage and audio granted before the start, and it
 * disables the gallery and camera-switch buttons until it stops. The gallery activity g_Act is
 * built from the intent that a tap on the thumbnail starts.
 */
package com.zenbelor.digitalmicroscopezoomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenbelor.digitalmicroscopezoomcamera.all.g_Act;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import e5.CaptureStore;

/** Photos, videos and the gallery. */
public class CaptureTest extends AppTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String AUDIO = "android.permission.RECORD_AUDIO";

    @Test
    public void photoAsksForStorageThenSavesCountsAndShowsTheNewest() throws Exception {
        start();
        feed(frame(128, 128, 128));
        tap(R.id.photoButton);
        // Without storage permission, the first tap asks for it instead of saving, so the request
        // must name STORAGE.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // The grant is given to the app, and the result array reports it as 0
        // (PackageManager.PERMISSION_GRANTED), before the screen hears the result.
        grant(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        // Time is given for the saving, and the label uses the singular for one photo.
        idleFor(1500);
        assertEquals("1 PHOTO", text(R.id.photosTextView));

        // In continuous-picture mode one autofocus pass comes first.
        Camera.Parameters parameters = camera().getParameters();
        // The focus mode is set on the camera itself, so the next tap goes through autofocus
        // first.
        parameters.setFocusMode("continuous-picture");
        camera().setParameters(parameters);
        tap(R.id.photoButton);
        // The photo is only taken once the autofocus callback reports success. The plural label
        // below proves that it was saved.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        idleFor(600);
        assertEquals("2 PHOTOS", text(R.id.photosTextView));

        List<String> paths = CaptureStore.getInstance().paths();
        assertEquals(2, paths.size());
        for (String path : paths) {
            File photo = new File(path);
            // Each photo is saved in a folder named by R.string.folder_name.
            assertEquals(activity.getString(R.string.folder_name), photo.getParentFile().getName());
            try (FileInputStream in = new FileInputStream(photo)) {
                // FF D8 is the start-of-image marker that begins every JPEG file.
                assertEquals(0xFF, in.read());
                assertEquals(0xD8, in.read());
            }
        }
        // The first path is the newest photo, and that one is the thumbnail.
        assertEquals(paths.get(0), CaptureStore.getInstance().thumbnailPath());
        ImageView thumbnail = view(R.id.imgGallery);
        // The thumbnail's bitmap comes only after real time passes, so this loop polls for up to
        // 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && !(thumbnail.getDrawable() instanceof BitmapDrawable); i++) {
            waitReal(20);
        }
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
        // One images row per saved photo.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(2, rows.getCount());
        }
    }

    @Test
    public void aRefusedPermissionIsNotAskedAgainByItself() throws Exception {
        start();
        tap(R.id.photoButton);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        idleFor(3000);
        // After 3 s idle the last request is still the same object, so no new request was made.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void videoCountsTheSecondsAndStopsOnASecondTap() throws Exception {
        // The media store of an app on legacy storage (target SDK 28), which takes a row's _data.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Both permissions are granted before the start, so the video tap records straight away
        // without a request.
        grant(STORAGE, AUDIO);
        start();
        tap(R.id.videoModeButton);
        tap(R.id.videoButton);
        // While recording, the gallery and camera switch are disabled.
        assertFalse(view(R.id.imgGallery).isEnabled());
        assertFalse(view(R.id.btnSwitchCamera).isEnabled());
        feed(frame(128, 128, 128));
        // The duration counter follows real time, so after 1.5 s it reads one second.
        waitReal(1500);
        assertEquals("00:00:01", text(R.id.txtDuration));
        // The animation is visible after the first second and gone after the second.
        assertEquals(View.VISIBLE, view(R.id.imgAnim).getVisibility());
        waitReal(1000);
        assertEquals("00:00:02", text(R.id.txtDuration));
        assertEquals(View.GONE, view(R.id.imgAnim).getVisibility());

        tap(R.id.videoButton);
        assertEquals("1 VIDEO", text(R.id.videosTextView));
        assertTrue(view(R.id.imgGallery).isEnabled());
        assertTrue(view(R.id.btnSwitchCamera).isEnabled());
        File video = new File(CaptureStore.getInstance().thumbnailPath());
        // The name is VID_ followed by 8 digits, an underscore and 6 digits.
        assertTrue(video.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals(activity.getString(R.string.folder_name), video.getParentFile().getName());
        // The file holds a header of 8 bytes (two ints) and then one frame: 8 bytes for its size
        // plus 4 bytes per pixel. So exactly the one fed frame was written.
        assertEquals(8 + 8 + 4 * FRAME_WIDTH * FRAME_HEIGHT, video.length());
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rows.get(rows.size() - 1).getUri());
    }

    @Test
    public void aPauseDuringRecordingKeepsTheVideo() throws Exception {
        grant(STORAGE, AUDIO);
        start();
        tap(R.id.videoModeButton);
        tap(R.id.videoButton);
        // Pausing while recording already stores the video. After the resume, the count shows it,
        // the duration is back to zero and both buttons work again.
        controller.pause();
        assertEquals(1, CaptureStore.getInstance().videoCount());
        controller.resume();
        assertEquals("1 VIDEO", text(R.id.videosTextView));
        assertEquals("00:00:00", text(R.id.txtDuration));
        assertTrue(view(R.id.imgGallery).isEnabled());
        assertTrue(view(R.id.btnSwitchCamera).isEnabled());
    }

    @Test
    public void thumbnailOpensTheGalleryOfTheCaptures() throws Exception {
        grant(STORAGE);
        start();
        // Before any capture the gallery has no items.
        assertEquals(0, galleryItems());
        feed(frame(128, 128, 128));
        tap(R.id.photoButton);
        idleFor(600);
        tap(R.id.photoButton);
        idleFor(600);
        assertEquals(2, galleryItems());
    }

    /**
     * Taps the thumbnail and checks that the started intent targets g_Act. It then builds that
     * activity from the intent and counts the rows of galleryList, so each call reflects the store
     * at that moment.
     */
    private int galleryItems() {
        tap(R.id.imgGallery);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(g_Act.class.getName(), next.getComponent().getClassName());
        Activity gallery = Robolectric.buildActivity(g_Act.class, next).setup().get();
        return gallery.<ViewGroup>findViewById(R.id.galleryList).getChildCount();
    }
}
