/*
 * Drives M_Ac through its views and the shadow camera. Each test starts the app, feeds uniform or
 * patterned NV21 frames, and checks the colour the preview draws and the camera parameters the app
 * sets. The tests cover effects, zoom, exposure, saturation, flash, switching cameras, focusing on
 * movement and on a tap, and pause and resume.
 */
package com.zenbelor.digitalmicroscopezoomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The camera, its preview and its filters. */
public class CameraTest extends AppTest {
    private boolean shows(int viewId, int drawableId) {
        ImageView image = view(viewId);
        // Two drawables loaded from the same resource share a ConstantState, so equality shows
        // which resource the view displays.
        return image.getDrawable().getConstantState().equals(activity.getDrawable(drawableId).getConstantState());
    }

    @Test
    public void effectButtonCyclesLightsAndTintsAndIsRefusedWhileRecording() throws Exception {
        start();
        int[] lights = {R.id.standardLight, R.id.redLight, R.id.greenLight, R.id.yellowLight};
        int[] lightsOn = {R.drawable.standard_light_on, R.drawable.red_light_on, R.drawable.green_light_on, R.drawable.yellow_light_on};
        // The expected centre colour of a mid-grey frame under each effect. Index 4 equals index
        // 0, because the fourth tap returns to the standard effect.
        int[] tints = {0x808080, 0x800000, 0x338000, 0x806900, 0x808080};
        for (int effect = 0; effect < 5; effect++) {
            feed(frame(128, 128, 128));
            assertColor(tints[effect], shown(0.5f, 0.5f));
            assertTrue(shows(lights[effect % 4], lightsOn[effect % 4]));
            // The light after the current one must show its off image, so only one light is on.
            assertTrue(shows(lights[(effect + 1) % 4], offOf((effect + 1) % 4)));
            tap(R.id.btnEffect);
        }

        // Recording needs storage and audio permissions. The five taps in the loop leave the
        // effect at 5 mod 4 = 1, red, and the tap made while recording must keep it there.
        grant("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
        tap(R.id.videoModeButton);
        tap(R.id.videoButton);
        tap(R.id.btnEffect);
        feed(frame(128, 128, 128));
        assertColor(tints[1], shown(0.5f, 0.5f));
        assertTrue(shows(R.id.redLight, R.drawable.red_light_on));
        // Stops the recording this test started.
        tap(R.id.videoButton);
    }

    private static int offOf(int light) {
        return new int[]{R.drawable.standard_light_off, R.drawable.red_light_off, R.drawable.green_light_off, R.drawable.yellow_light_off}[light];
    }

    @Test
    public void zoomButtonsStepAndSpeedUpWithinOneTo45UsingTheHardwareStepsFirst() throws Exception {
        start();
        Camera.Parameters parameters = camera().getParameters();
        // Raw parameter strings make the shadow camera report zoom support with ratios of 1x, 2x
        // and 4x, in hundredths, and a top index of 2.
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", "100,200,400");
        parameters.set("max-zoom", "2");
        camera().setParameters(parameters);

        hold(R.id.plusZoomButton, 50);
        // The text is padded to four characters, so 1.0 shows a leading space and 45.0 shows none.
        assertEquals(" 1.0 X ZOOM", text(R.id.txtZoom));
        hold(R.id.plusZoomButton, 1000);
        // Held for a second, the steps grow from 0.01 by 0.1 each repeat: far more than ten taps.
        assertTrue(Float.parseFloat(text(R.id.txtZoom).replace(" X ZOOM", "")) > 4f);
        // Past 4x, the hardware zoom is at its top index, 2, the 4x ratio.
        assertEquals(2, camera().getParameters().getZoom());
        hold(R.id.plusZoomButton, 5000);
        // Five-second holds reach both ends: 45 at the top, and 1 with hardware index 0 at the
        // bottom.
        assertEquals("45.0 X ZOOM", text(R.id.txtZoom));
        hold(R.id.minusZoomButton, 5000);
        assertEquals(" 1.0 X ZOOM", text(R.id.txtZoom));
        assertEquals(0, camera().getParameters().getZoom());

        // A bright square in the middle half of a dark frame: at a tenth of the width it shows
        // only once the digital scale is over 1.6.
        byte[] frame = frame(20, 128, 128);
        for (int y = FRAME_HEIGHT / 4; y < FRAME_HEIGHT * 3 / 4; y++) {
            for (int x = FRAME_WIDTH / 4; x < FRAME_WIDTH * 3 / 4; x++) {
                frame[y * FRAME_WIDTH + x] = (byte) 200;
            }
        }
        activity.setZoom(3f);
        feed(frame);
        // 3x uses hardware index 1, the 2x ratio, and the point at 0.2 of the width still shows
        // the dark 0x14, which is luma 20.
        assertEquals(1, camera().getParameters().getZoom());
        assertColor(0x141414, shown(0.2f, 0.5f));
        activity.setZoom(8f);
        feed(frame);
        // 8x uses index 2, the 4x ratio, and the same point now shows the square's 0xC8, which is
        // luma 200.
        assertEquals(2, camera().getParameters().getZoom());
        assertColor(0xC8C8C8, shown(0.2f, 0.5f));
    }

    @Test
    public void exposureBarScalesBrightnessFromMinus2To5() throws Exception {
        start();
        SeekBar exposure = view(R.id.exposureSeekBar);
        exposure.setProgress(0);
        feed(frame(128, 128, 128));
        // The values fit a factor of 2 raised to the bar's value: 128 × 2^-2 = 32, which is 0x20,
        // at the bottom; and 4 × 2^5 = 128, which is 0x80, at the top.
        assertColor(0x202020, shown(0.5f, 0.5f));
        exposure.setProgress(100);
        feed(frame(4, 128, 128));
        assertColor(0x808080, shown(0.5f, 0.5f));
        // An exposure below the range gives the same result as -2, so it is held at the bottom.
        activity.setExposure(-9f);
        feed(frame(128, 128, 128));
        assertColor(0x202020, shown(0.5f, 0.5f));
    }

    @Test
    public void saturationBarGoesFromGreyToDoubled() throws Exception {
        start();
        SeekBar saturation = view(R.id.saturationSeekBar);
        saturation.setProgress(0);
        // V at 150, above the neutral 128, makes the frame reddish, so red minus blue measures
        // saturation; at progress 0 red and blue must be equal.
        feed(frame(128, 128, 150));
        int grey = shown(0.5f, 0.5f);
        assertEquals(grey >> 16, grey & 0xFF);
        saturation.setProgress(50);
        feed(frame(128, 128, 150));
        int normal = shown(0.5f, 0.5f);
        saturation.setProgress(100);
        feed(frame(128, 128, 150));
        int doubled = shown(0.5f, 0.5f);
        int normalSpread = (normal >> 16) - (normal & 0xFF);
        // Progress 100 must give twice the red-blue spread of progress 50, to within 6.
        assertEquals(2 * normalSpread, (doubled >> 16) - (doubled & 0xFF), 6);
    }

    @Test
    public void flashTurnsTheTorchOnAndOffOrSaysThereIsNone() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
        start();
        tap(R.id.flashImageView);
        assertEquals("torch", camera().getParameters().getFlashMode());
        assertTrue(shows(R.id.flashImageView, R.drawable.ic_flash_on));
        tap(R.id.flashImageView);
        assertEquals("off", camera().getParameters().getFlashMode());
        assertTrue(shows(R.id.flashImageView, R.drawable.ic_flash));

        // start() builds a new activity, which reads the flash feature again and now finds none.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.flash", false);
        start();
        tap(R.id.flashImageView);
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchCameraTurnsThenOpensTheNextCamera() throws Exception {
        start();
        Camera back = camera();
        tap(R.id.btnSwitchCamera);
        // The switch finishes only after the main looper's clock moves on, so a second is idled
        // before checking.
        idleFor(1000);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertNotSame(back, camera());
        assertTrue(shadowOf(camera()).isPreviewing());

        // With only one camera registered, a newly started activity hides the switch button.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        start();
        assertEquals(View.INVISIBLE, view(R.id.btnSwitchCamera).getVisibility());
    }

    @Test
    public void movementStartsTheSpinnerThenAutofocusUnlessItIsOff() throws Exception {
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before start() so the activity finds it when it registers its
        // listener.
        shadowOf(sensorManager).addSensor(accelerometer);
        start();
        move(sensorManager, accelerometer);
        assertEquals(View.VISIBLE, view(R.id.processingLayout).getVisibility());
        // Autofocus is requested from a Timer about two seconds after the movement, so the test
        // waits 2.2 s in real time.
        waitReal(2200);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        // A failed focus result must hide the spinner and show the focus_failed ring.
        shadowOf(camera()).invokeAutoFocusCallback(false, camera());
        assertEquals(View.INVISIBLE, view(R.id.processingLayout).getVisibility());
        assertTrue(shows(R.id.imgFocus, R.drawable.focus_failed));

        // Tapping focusButton turns movement-triggered focusing off, so the same movement must
        // leave the spinner hidden.
        tap(R.id.focusButton);
        move(sensorManager, accelerometer);
        assertEquals(View.INVISIBLE, view(R.id.processingLayout).getVisibility());
    }

    private static void move(SensorManager sensorManager, Sensor accelerometer) {
        // Two readings that differ by 2 on x, with gravity on z, make up the movement.
        for (float x : new float[]{0f, 2f}) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, 0f, 9.8f}).build());
        }
    }

    @Test
    public void tapToFocusSetsTheAreaInCameraSpaceAndPlacesTheRing() throws Exception {
        start();
        tap(R.id.focusButton);
        View cameraView = activity.<ViewGroup>findViewById(R.id.layRoot).getChildAt(0);
        int x = cameraView.getWidth() / 4;
        // Camera focus areas use -1000..1000 across the preview. A quarter of the width maps to
        // -1000 + 2000/4 = -500, and half the height maps to 0; these must be the area's left and
        // top.
        int y = cameraView.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        cameraView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        Camera.Parameters parameters = camera().getParameters();
        assertEquals("auto", parameters.getFocusMode());
        Rect area = parameters.getFocusAreas().get(0).rect;
        assertEquals(-500, area.left);
        assertEquals(0, area.top);
        ImageView ring = view(R.id.imgFocus);
        assertEquals(View.VISIBLE, ring.getVisibility());
        // The ring is centred on the touch horizontally: its left margin is the touch x less half
        // its width.
        assertEquals(x - ring.getWidth() / 2, ((RelativeLayout.LayoutParams) ring.getLayoutParams()).leftMargin);
    }

    @Test
    public void pauseTurnsTheTorchOffAndReleasesTheCameraResumeOpensItAgain() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.flash", true);
        start();
        tap(R.id.flashImageView);
        Camera first = camera();
        controller.pause();
        // Pausing must turn the torch off before releasing the camera, so the old camera object
        // still reports "off".
        assertEquals("off", first.getParameters().getFlashMode());
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        // Resume must open a new camera and start its preview.
        assertNotEquals(null, camera());
        assertTrue(shadowOf(camera()).isPreviewing());
    }
}
