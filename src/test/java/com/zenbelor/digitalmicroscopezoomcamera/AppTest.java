/*
 * Sets up Robolectric tests that drive the real app. Before each test it drops the CaptureStore
 * singleton, registers a back and a front camera, and grants the camera permission. start() then
 * launches the launcher activity and fixes the preview size, so frames built by frame() match it.
 * feed() pushes a frame through the camera's preview callback, and shown() reads back the colour
 * the preview drew. camera(), feed() and shown() all read activity, so a test must call start()
 * before any of them.
 */
package com.zenbelor.digitalmicroscopezoomcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenbelor.digitalmicroscopezoomcamera.all.M_Ac;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import e5.CameraController;
import e5.CaptureStore;

/** Starts the app as a user would: from the launcher entry, with a back and a front camera. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final int FRAME_WIDTH = 64;
    protected static final int FRAME_HEIGHT = 48;
    protected Application app;
    protected ActivityController<M_Ac> controller;
    protected M_Ac activity;

    @Before
    public void registerCameras() throws Exception {
        // Dropping the store first makes this test reload captures from preferences, instead of
        // reusing the list a previous test left.
        forgetCaptureStore();
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera.getNumberOfCameras, read by CameraController, counts these, so the app sees two
        // cameras with ids 0 and 1.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // The grant comes before start(), so the launch runs with the permission already held.
        grant("android.permission.CAMERA");
    }

    /** The one CaptureStore lives as long as the process: the next use makes a new one. */
    protected static void forgetCaptureStore() throws Exception {
        Field store = CaptureStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    @SuppressWarnings("unchecked")
    protected M_Ac start() throws Exception {
        // The class comes from the manifest's launcher entry, so the test follows what a launcher
        // would start; the cast expects it to be M_Ac.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<M_Ac> launcher = (Class<M_Ac>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so the camera is
        // open when it returns.
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = controller.get();
        // camera() is null when the activity opened no camera, and then no preview size is set.
        if (camera() != null) {
            Camera.Parameters parameters = camera().getParameters();
            parameters.setPreviewSize(FRAME_WIDTH, FRAME_HEIGHT);
            camera().setParameters(parameters);
        }
        return activity;
    }

    protected Camera camera() throws Exception {
        // Reads M_Ac's private field cameraController by name, so renaming that field breaks every
        // test.
        Field field = M_Ac.class.getDeclaredField("cameraController");
        field.setAccessible(true);
        return ((CameraController) field.get(activity)).camera();
    }

    /** A uniform NV21 frame of the preview size. */
    protected static byte[] frame(int luma, int u, int v) {
        // NV21 holds a full-size luma plane, then interleaved chroma at a quarter of the pixels:
        // 64*48 = 3072 luma bytes plus 1536 chroma bytes gives 4608.
        byte[] data = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        Arrays.fill(data, 0, FRAME_WIDTH * FRAME_HEIGHT, (byte) luma);
        for (int i = FRAME_WIDTH * FRAME_HEIGHT; i < data.length; i += 2) {
            // NV21 puts V before U in each chroma pair.
            data[i] = (byte) v;
            data[i + 1] = (byte) u;
        }
        return data;
    }

    protected void feed(byte[] frame) throws Exception {
        shadowOf(camera()).invokePreviewCallback(frame);
        // Runs the UI work the callback posted, so the next draw shows this frame.
        idle();
    }

    /** The colour that the preview shows at a point given as parts of its width and height. */
    protected int shown(float x, float y) {
        // Expects the camera view to be the first child of layRoot.
        View cameraView = activity.<android.view.ViewGroup>findViewById(R.id.layRoot).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(cameraView.getWidth(), cameraView.getHeight(), Bitmap.Config.ARGB_8888);
        cameraView.draw(new Canvas(bitmap));
        // The mask drops alpha and leaves 0xRRGGBB; x and y are fractions, so 0.5, 0.5 is the
        // centre.
        return bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight())) & 0xFFFFFF;
    }

    /** Colours match to within a few steps in each part (the exposure bar rounds 0 to -0.04). */
    protected static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Each of the three channels may differ by up to 6: 0x808080 against 0x858080 passes
            // with 5, and against 0x878080 fails with 7.
            if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 6) {
                throw new AssertionError(String.format("expected %06X but was %06X", expected, actual));
            }
        }
    }

    protected <T extends View> T view(Activity screen, int id) {
        return screen.findViewById(id);
    }

    protected <T extends View> T view(int id) {
        return view(activity, id);
    }

    protected String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    protected void tap(int id) {
        view(id).performClick();
        idle();
    }

    /** Presses a button for a while, as a finger does. */
    protected void hold(int id, long millis) {
        View button = view(id);
        long down = SystemClock.uptimeMillis();
        // Both events share one down time and touch at (1, 1) inside the button. idleFor advances
        // the main looper's clock, so delayed repeats the button posts run during the hold.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idleFor(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 1, 1, 0));
        // The extra 200 ms lets work posted on release finish before the test checks.
        idleFor(200);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the screen's java.util.Timer tasks, which run on their own thread. */
    protected static void waitReal(long millis) throws InterruptedException {
        // Timer threads do not follow the looper's fake clock, so the test sleeps in real time and
        // then runs whatever they posted to the main looper.
        Thread.sleep(millis);
        idle();
    }
}
