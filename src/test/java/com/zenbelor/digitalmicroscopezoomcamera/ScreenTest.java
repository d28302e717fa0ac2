/*
 * Checks the camera screen's own controls. The mode toggles swap which shutter shows, and the
 * compass and eclipse buttons toggle their overlays. The eclipse's size and opacity buttons change
 * it while held and stop at their bounds. Settings and the chosen camera survive destroying and
 * restarting the activity, and the info layer closes on back and opens the app's settings page.
 */
package com.zenbelor.digitalmicroscopezoomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

/** The screen's own controls and settings. */
public class ScreenTest extends AppTest {
    @Test
    public void modeButtonsSwapTheShutters() throws Exception {
        start();
        assertEquals(View.VISIBLE, view(R.id.photoButton).getVisibility());
        // The shutter that is not in use is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view(R.id.videoButton).getVisibility());
        tap(R.id.videoModeButton);
        assertEquals(View.INVISIBLE, view(R.id.photoButton).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.videoButton).getVisibility());
        assertTrue(this.<ToggleButton>view(R.id.videoModeButton).isChecked());
        assertFalse(this.<ToggleButton>view(R.id.photoModeButton).isChecked());
        tap(R.id.photoModeButton);
        assertEquals(View.VISIBLE, view(R.id.photoButton).getVisibility());
        assertTrue(this.<ToggleButton>view(R.id.photoModeButton).isChecked());
    }

    @Test
    public void compassButtonTogglesTheOverlay() throws Exception {
        start();
        assertEquals(View.VISIBLE, view(R.id.compassLayout).getVisibility());
        tap(R.id.compassButton);
        assertEquals(View.GONE, view(R.id.compassLayout).getVisibility());
        tap(R.id.compassButton);
        assertEquals(View.VISIBLE, view(R.id.compassLayout).getVisibility());
    }

    @Test
    public void eclipseOverlayWithSizeAndOpacityButtonsWithinTheirBounds() throws Exception {
        start();
        View eclipse = view(R.id.eclipseView);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(View.GONE, view(R.id.eclipseLayout).getVisibility());
        tap(R.id.eclipseButton);
        assertEquals(View.VISIBLE, view(R.id.eclipseLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.zoomButtons).getVisibility());
        // The eclipse starts at half the screen width with an opacity of 0.8.
        assertEquals(screenWidth / 2, eclipse.getLayoutParams().width);
        assertEquals(0.8f, eclipse.getAlpha(), 0.0001f);

        // A 50 ms hold takes exactly 0.001 off: 0.8 becomes 0.799.
        hold(R.id.opacityMinusButton, 50);
        assertEquals(0.799f, eclipse.getAlpha(), 0.0001f);
        hold(R.id.opacityPlusButton, 1000);
        // A long hold on plus stops at an opacity of exactly 1, and a long hold on minus stops at
        // exactly 0.
        assertEquals(1f, eclipse.getAlpha(), 0f);
        hold(R.id.opacityMinusButton, 3000);
        assertEquals(0f, eclipse.getAlpha(), 0f);
        hold(R.id.radiusPlusButton, 3000);
        // Growing stops at the screen width, and the height follows the width.
        assertEquals(screenWidth, eclipse.getLayoutParams().width);
        assertEquals(screenWidth, eclipse.getLayoutParams().height);
        hold(R.id.radiusMinusButton, 3000);
        assertEquals(0, eclipse.getLayoutParams().width);

        tap(R.id.eclipseButton);
        // Closing the eclipse also hides the zoom buttons that opening it showed.
        assertEquals(View.GONE, view(R.id.zoomButtons).getVisibility());
    }

    @Test
    public void settingsAndTheChosenCameraAreKeptForTheNextStart() throws Exception {
        start();
        // Two effect taps pick the colour effect that the final colour check relies on.
        tap(R.id.btnEffect);
        tap(R.id.btnEffect);
        tap(R.id.compassButton);
        tap(R.id.eclipseButton);
        tap(R.id.videoModeButton);
        tap(R.id.focusButton);
        hold(R.id.radiusPlusButton, 1000);
        activity.setZoom(2.5f);
        this.<SeekBar>view(R.id.exposureSeekBar).setProgress(100);
        this.<SeekBar>view(R.id.saturationSeekBar).setProgress(0);
        tap(R.id.btnSwitchCamera);
        idleFor(1000);
        int eclipseWidth = view(R.id.eclipseView).getLayoutParams().width;
        // The full pause, stop and destroy means the next start() makes a new activity, which must
        // read every setting back.
        controller.pause().stop().destroy();

        start();
        assertEquals(" 2.5 X ZOOM", text(R.id.txtZoom));
        // The camera switch chose camera 1, and the restart opens that camera again.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, view(R.id.compassLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.eclipseLayout).getVisibility());
        assertEquals(eclipseWidth, view(R.id.eclipseView).getLayoutParams().width);
        assertEquals(View.VISIBLE, view(R.id.videoButton).getVisibility());
        // The focus toggle was tapped off, and it stays off.
        assertFalse(this.<ToggleButton>view(R.id.focusButton).isChecked());
        assertEquals(100, this.<SeekBar>view(R.id.exposureSeekBar).getProgress());
        assertEquals(0, this.<SeekBar>view(R.id.saturationSeekBar).getProgress());
        feed(frame(128, 128, 128));
        // Teal, on grey 128 brightened 32 times and then without colour: full brightness.
        assertColor(0x65FF00, shown(0.5f, 0.5f));
    }

    @Test
    public void infoLayerHidesOnBackAndItsButtonOpensTheAppSettings() throws Exception {
        start();
        View info = view(R.id.layInfo);
        // The layer is shown by hand, since nothing in this test opens it.
        info.setVisibility(View.VISIBLE);
        // Back hides the layer instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, info.getVisibility());
        assertFalse(activity.isFinishing());

        info.setVisibility(View.VISIBLE);
        // The button hides the layer and opens the app-details settings for this package.
        view(R.id.btnTurnOn).performClick();
        assertEquals(View.GONE, info.getVisibility());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }
}
