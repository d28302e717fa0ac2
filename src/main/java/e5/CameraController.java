package e5;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;

import java.util.List;

import w5.CameraView;

/**
 * Opens, switches and releases the device's cameras and starts their preview into a CameraView.
 */
public class CameraController {
    public final int cameraCount;
    private int cameraId;
    private Camera camera;
    private CameraView preview;

    public CameraController(Activity activity) {
        // Read once; switchCamera cycles through this count.
        this.cameraCount = Camera.getNumberOfCameras();
    }

    /** The open camera, or null. */
    public Camera camera() {
        return camera;
    }

    public void resume(Activity activity) {
        // The camera chosen last time, or 0 the first time.
        cameraId = Prefs.getInt(activity, "cameraId", 0);
    }

    public void save(Context context) {
        Prefs.putInt(context, "cameraId", cameraId);
    }

    public void setPreview(CameraView preview) {
        this.preview = preview;
    }

    /** Opens the chosen camera, in "auto" focus where it has it, and starts its preview. */
    public void open() {
        // Needs setPreview first and no camera open: a camera must be released by pause before it
        // is opened again.
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // A null list leaves the focus mode as the camera has it.
        if (focusModes != null && focusModes.contains("auto")) {
            parameters.setFocusMode("auto");
            camera.setParameters(parameters);
        }
        // Set before startPreview so the first frames reach the view.
        camera.setPreviewCallback(preview);
        camera.startPreview();
    }

    public void pause() {
        if (camera != null) {
            // The callback goes first, so no frame reaches the view once the camera is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Goes on to the next camera, shown in the same view. */
    public void switchCamera() {
        pause();
        // Wraps round: with two cameras 0, 1, 0. It needs at least one camera, or this divides by
        // zero.
        cameraId = (cameraId + 1) % cameraCount;
        open();
    }

    public void prepareCapture() {
        setRecordingHint(false);
    }

    public void prepareVideo() {
        setRecordingHint(true);
    }

    /**
     * Does nothing while no camera is open.
     */
    private void setRecordingHint(boolean hint) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRecordingHint(hint);
            camera.setParameters(parameters);
        }
    }
}
