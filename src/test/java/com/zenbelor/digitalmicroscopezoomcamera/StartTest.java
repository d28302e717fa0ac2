/*
 * Starts the launcher activity and checks its first screen. The top layout is scaled by the screen
 * width over the design width, the zoom and count labels read their starting values, and a grey
 * frame shows unchanged. The test also writes a PNG of the window and prints the shown texts. A
 * second test denies the camera: the start then hands over to Per, which asks for the camera,
 * stays open on a refusal and starts M_Ac once it is granted.
 */
package com.zenbelor.digitalmicroscopezoomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenbelor.digitalmicroscopezoomcamera.all.M_Ac;
import com.zenbelor.digitalmicroscopezoomcamera.all.Per;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;

/** The start, and the permission screen. Also the README's start command. */
public class StartTest extends AppTest {
    @Test
    public void launcherOpensTheCameraScreenScaledWithItsLabels() throws Exception {
        start();
        feed(frame(128, 128, 128));
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int designWidth = activity.getResources().getDimensionPixelSize(R.dimen.topLayoutWidth);
        // The scale is screenWidth / designWidth: for example 1080 / 360 gives 3.
        assertEquals(screenWidth / (float) designWidth, view(R.id.topLayout).getScaleX(), 0.001f);
        assertEquals(" 1.0 X ZOOM", text(R.id.txtZoom));
        // A count of zero still uses the singular label.
        assertEquals("0 PHOTO", text(R.id.photosTextView));
        assertEquals("0 VIDEO", text(R.id.videosTextView));
        // A grey 128 frame is shown as 0x808080, so the starting filters leave it unchanged.
        assertColor(0x808080, shown(0.5f, 0.5f));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(screen);
    }

    /**
     * Walks the view tree depth first and prints the text of each shown TextView, which includes
     * buttons because they are TextViews.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void withoutTheCameraPermissionPerAsksAndReturnsOnceGranted() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.denyPermissions("android.permission.CAMERA");
        start();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Per.class.getName(), next.getComponent().getClassName());
        // The camera screen finishes once it has started Per.
        assertTrue(activity.isFinishing());

        Activity per = Robolectric.buildActivity(Per.class, next).setup().get();
        String[] camera = {"android.permission.CAMERA"};
        assertEquals("android.permission.CAMERA", shadowOf(per).getLastRequestedPermission().requestedPermissions[0]);
        // A refusal (-1) keeps Per open and shows its allow button.
        per.onRequestPermissionsResult(300, camera, new int[]{-1});
        assertFalse(per.isFinishing());
        assertTrue(view(per, R.id.btnAllow).isShown());

        // The grant is given to the app before the granted result (0) arrives. Per then starts
        // M_Ac and finishes.
        grant(camera);
        per.onRequestPermissionsResult(300, camera, new int[]{0});
        assertEquals(M_Ac.class.getName(), shadowOf(per).getNextStartedActivity().getComponent().getClassName());
        assertTrue(per.isFinishing());
    }
}
