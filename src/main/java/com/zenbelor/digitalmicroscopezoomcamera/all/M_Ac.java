/*
 * Runs a full-screen camera screen that previews through a chain of image filters. It also zooms,
 * focuses, takes photos, records video, and shows capture counts with a gallery thumbnail.
 * onCreate binds views and restores saved settings; onResume builds a fresh CameraView, opens the
 * camera and rebuilds the filter chain through applyEffect; onPause tears this down and saves the
 * settings through Prefs. Zoom, exposure and saturation live in fields and are pushed into the
 * current ColorMatrixFilter, ExposureFilter and SaturationFilter, so the setters must run again
 * after each rebuild. Two Timers run beside the UI: one polls whether a movement-triggered
 * autofocus is due, the other ticks the recording clock. Each capture is registered with
 * CaptureStore and the MediaStore.
 */
package com.zenbelor.digitalmicroscopezoomcamera.all;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.zenbelor.digitalmicroscopezoomcamera.adhelper.Pasa_N_Ac;
import com.zenbelor.digitalmicroscopezoomcamera.widgets.MyProgressBar;
import com.zenbelor.digitalmicroscopezoomcamera.widgets.VerticalSeekBar;

import e5.CameraController;
import e5.CaptureStore;
import e5.DimenUtil;
import e5.Prefs;
import e5.TintFilter;
import f5.FontLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import w5.CameraView;
import w5.ColorMatrixFilter;
import w5.ExposureFilter;
import w5.FilterChain;
import w5.ImageFilter;
import w5.SaturationFilter;
import w5.VideoRecorder;

public class M_Ac extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {
    private MyProgressBar processingBar;
    /**
     * Set by startFocusIndicator and cleared by startAutoFocus once a focus cycle has been issued.
     * The autofocus timer calls startAutoFocus only while this is true and more than a second has
     * passed since focusStartTime.
     */
    private boolean autoFocusing;
    /**
     * When true, device movement triggers focusing and taps on the preview are ignored. When
     * false, taps focus on the touched area. It is toggled by focusButton and saved with the other
     * settings.
     */
    private boolean autoFocusEnabled;
    private View effectButton;
    private ImageView switchCameraButton;
    private ImageView photoButton;
    private CameraController cameraController;
    private ToggleButton photoModeButton;
    private Button compassButton;
    private boolean compassEnabled;
    private TextView pleaseWaitTextView;
    private View compassLayout;
    private View processingLayout;
    /**
     * Index 0 to 3 that selects both the filter preset in applyEffect and the lit entry in
     * lightViews, lightOnRes and lightOffRes. onClick cycles it with modulo 4.
     */
    private int currentEffect;
    /**
     * The current or most recent recording. saveToMediaStore compares a file against it to choose
     * the video table over the images table.
     */
    private File videoFile;
    /**
     * This and the colorMatrixFilter, exposureFilter and videoRecorder fields stay null until the
     * first applyEffect. Every later effect change replaces them, so they always point at the
     * chain currently set on cameraView.
     */
    private SaturationFilter saturationFilter;
    private VerticalSeekBar saturationSeekBar;
    private ColorMatrixFilter colorMatrixFilter;
    private int screenHeight;
    private Button eclipseButton;
    private int screenWidth;
    private boolean eclipseEnabled;
    private View eclipseLayout;
    private View eclipseView;
    /**
     * The tick task currently scheduled on durationTimer. It is non-null only between
     * startDurationTimer and stopDurationTimer.
     */
    private TimerTask durationTask;
    /**
     * Created by startAutoFocusTimer and set back to null by cancelAutoFocusTimer. A cancelled
     * java.util.Timer cannot schedule again, so the next onResume needs this null to build a new
     * one.
     */
    private Timer autoFocusTimer;
    /**
     * Created once in onCreate and cancelled only in onDestroy. Each recording schedules a new
     * task on it.
     */
    private Timer durationTimer;
    private ExposureFilter exposureFilter;
    private View zoomButtons;
    private VerticalSeekBar exposureSeekBar;
    /**
     * The step button most recently pressed. zoomRepeatRunnable keeps applying steps to it while
     * the press lasts.
     */
    private View lastZoomButton;
    private ImageView flashImageView;
    private TextView durationText;
    private ToggleButton focusButton;
    private TextView infoText;
    /**
     * Kept within -2 to 5 by setExposure.
     */
    private float exposure = 0.0F;
    private TextView zoomText;
    private ImageView videoButton;
    private boolean videoMode;
    private ToggleButton videoModeButton;
    private TextView imageProcessingTextView;
    private View viewAnim;
    private ImageView imgAnim;
    private ImageView imgFocus;
    private ImageView imgGallery;
    private boolean flashOn;
    /**
     * True from a camera-switch tap until the delayed switch has finished, so a second tap
     * meanwhile is ignored.
     */
    private boolean switching;
    private boolean zoomPressed = false;
    private boolean recording;
    /**
     * Kept within 0 to 2 by setSaturation. onCreate overwrites this initial 0 with a saved value
     * that defaults to 1.0.
     */
    private float saturation = 0.0F;
    /**
     * Requested zoom factor, 1 to 45. The camera's hardware zoom covers part of it and scale
     * covers the rest (see updateZoom).
     */
    private float zoom = 1.0F;
    /**
     * Digital magnification handed to colorMatrixFilter on top of the hardware zoom. It is 1 while
     * the hardware alone can reach the requested zoom.
     */
    private float scale = 1.0F;
    /**
     * Seconds counted during a recording. The Timer thread increments it and the UI thread reads
     * it to format the clock.
     */
    private long recordSeconds = 0L;
    private long lastFocusTime;
    /**
     * Millisecond time of the last startFocusIndicator call. The autofocus timer measures its
     * one-second wait from here.
     */
    private long focusStartTime;
    /**
     * Alpha of eclipseView from 0 to 1. Each step moves it by zoomStep / 10.
     */
    private float eclipseOpacity = 1.0F;
    /**
     * Diameter of eclipseView as a percentage of screen width, from 0 to 100.
     */
    private float eclipseSize = 50.0F;
    private View layInfo;
    private RelativeLayout layRoot;
    private Sensor accelerometer;
    private CameraView cameraView;
    /**
     * False until the first accelerometer event has seeded lastX, lastY and lastZ.
     */
    private boolean sensorInitialized;
    private VideoRecorder videoRecorder;
    private Handler handler;
    private SensorManager sensorManager;
    private OrientationEventListener orientationListener;
    private boolean flashAvailable;
    /**
     * Hides the focus indicator. focusAtPoint removes it before showing a new indicator so that an
     * older pending hide cannot hide the new one.
     */
    private Runnable hideFocusRunnable;
    private TextView videosTextView;
    private TextView photosTextView;
    private View.OnTouchListener focusTouchListener;

    /**
     * Scales the top and bottom bars so that their design widths span the screen, then positions
     * the overlays from the scaled sizes. On a 1080 px screen with a 360 px topLayoutWidth, scale
     * is 3.0 and the processing layout's top margin becomes topLayoutHeight × 3 + 10 dp. It must
     * run after setContentView, because it looks up views, and before updateEclipseSize, which
     * reads screenWidth.
     */
    public void setupLayout()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        int topLayoutWidth;
        int topLayoutHeight = getResources().getDimensionPixelSize(com.zenbelor.digitalmicroscopezoomcamera.R.dimen.topLayoutHeight);
        topLayoutWidth = getResources().getDimensionPixelSize(com.zenbelor.digitalmicroscopezoomcamera.R.dimen.topLayoutWidth);
        View topLayout = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.topLayout);
        // The cast forces float division. Integer division would truncate, turning 1080 / 400 into
        // 2 instead of 2.7.
        float scale = screenWidth / (float) topLayoutWidth;
        topLayout.setScaleX(scale);
        topLayout.setScaleY(scale);
        View processingLayout = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.processingLayout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) processingLayout.getLayoutParams();
        layoutParams.topMargin = (int) (topLayoutHeight * scale + DimenUtil.dp(10));
        processingLayout.setLayoutParams(layoutParams);
        int bottomLayoutWidth = getResources().getDimensionPixelSize(com.zenbelor.digitalmicroscopezoomcamera.R.dimen.bottomLayoutWidth);
        View bottomLayout = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.bottomLayout);
        float bottomScale = screenWidth / (float) bottomLayoutWidth;
        bottomLayout.setScaleX(bottomScale);
        bottomLayout.setScaleY(bottomScale);
        View compassLayout = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.compassLayout);
        layoutParams = (RelativeLayout.LayoutParams) compassLayout.getLayoutParams();
        // The 185.1 dp margin is multiplied by the bottom bar's own scale, so at bottomScale 2.0
        // it doubles in pixels. The eclipse layout below uses the same margin.
        layoutParams.bottomMargin = (int) (DimenUtil.dp(185.1f) * bottomScale);
        compassLayout.setLayoutParams(layoutParams);
        View eclipseLayout = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.eclipseLayout);
        layoutParams = (RelativeLayout.LayoutParams) eclipseLayout.getLayoutParams();
        layoutParams.bottomMargin = (int) (DimenUtil.dp(185.1f) * bottomScale);
        eclipseLayout.setLayoutParams(layoutParams);
    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs it. For an activity
     * that is the main thread, so zoomRepeatRunnable runs on the UI thread and may touch views.
     */
    private final Handler uiHandler = new Handler();


    private void updateCompassVisibility() {
        this.compassLayout.setVisibility(this.compassEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * The eclipse overlay and the zoomButtons panel are shown and hidden together on the same
     * flag.
     */
    private void updateEclipseVisibility() {
        this.eclipseLayout.setVisibility(this.eclipseEnabled ? View.VISIBLE : View.GONE);
        this.zoomButtons.setVisibility(this.eclipseEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Indexed by effect number and filled in onCreate in the same order as lightOnRes and
     * lightOffRes.
     */
    private ImageView[] lightViews = new ImageView[4];

    /**
     * Clamps the value before handing it to the filter: 6.3 becomes 5 and -3 becomes -2. This
     * needs exposureFilter, which exists only after applyEffect has run, so the seek bar listener
     * checks for null before calling here.
     */
    public void setExposure(float value) {
        this.exposure = value;
        if(this.exposure > 5.0F) {
            this.exposure = 5.0F;
        } else if(this.exposure < -2.0F) {
            this.exposure = -2.0F;
        }

        this.exposureFilter.setExposure(this.exposure);
    }

    /**
     * Width and height both come from screenWidth, so the eclipse stays square: 50 percent on a
     * 1080 px screen gives 540 × 540. Opacity is applied here as well, which is why both size and
     * opacity steps call this method.
     */
    private void updateEclipseSize() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.eclipseView.getLayoutParams();
        params.width = (int)(this.screenWidth * this.eclipseSize / 100.0F);
        params.height = (int)(this.screenWidth * this.eclipseSize / 100.0F);
        this.eclipseView.setLayoutParams(params);
        this.eclipseView.setAlpha(this.eclipseOpacity);
    }

    /**
     * A value outside 0 to 3 matches no case, and the current filter chain stays in place.
     */
    private void applyEffect() {
        switch(this.currentEffect) {
            case 0:
                this.applyNoFilter();
                break;
            case 1:
                this.applyRedFilter();
                break;
            case 2:
                this.applyTealFilter();
                break;
            case 3:
                this.applyYellowFilter();
        }

    }

    /**
     * Maps exposure from -2..5 onto 0..100 as (exposure + 2) / 7 × 100. Exposure 0 gives 28.57,
     * truncated to 28. The exposure listener in onCreate maps progress back as progress × 7 / 100
     * - 2.
     */
    private void updateExposureSeekBar() {
        int progress = (int)( (exposure- -2.0F) / Math.abs(5.0F - (-2.0F) )* 100.0F);
        this.exposureSeekBar.setProgress(progress);
    }

    /**
     * Exactly one light shows its "on" image, the one at currentEffect. The bound 4 must match the
     * array sizes and the number of effects.
     */
    private void updateLightIndicators() {
        for(int i = 0; i < 4; ++i) {
            if(this.currentEffect == i) {
                this.lightViews[i].setImageResource(this.lightOnRes[i]);
            } else {
                this.lightViews[i].setImageResource(this.lightOffRes[i]);
            }
        }

    }

    /**
     * Previous accelerometer reading for each axis, compared with the next event in
     * onSensorChanged.
     */
    private float lastX = 0.0F;
    private float lastY = 0.0F;
    private float lastZ = 0.0F;
    /**
     * Drawable ids for the unlit and lit effect indicators, set in onCreate.
     */
    private int[] lightOffRes = new int[4];
    private int[] lightOnRes = new int[4];

    /**
     * INVISIBLE rather than GONE keeps the hidden shutter button's space in the layout, so nothing
     * shifts when modes swap.
     */
    private void updateModeButtons() {
        if(this.videoMode) {
            this.photoButton.setVisibility(View.INVISIBLE);
            this.videoButton.setVisibility(View.VISIBLE);
        } else {
            this.photoButton.setVisibility(View.VISIBLE);
            this.videoButton.setVisibility(View.INVISIBLE);
        }

        // Both toggles are set explicitly because tapping a ToggleButton flips its own checked
        // state. Resetting them keeps exactly one checked, even when the already active mode is
        // tapped again.
        this.photoModeButton.setChecked(!this.videoMode);
        this.videoModeButton.setChecked(this.videoMode);
    }

    /**
     * Maps saturation from 0..2 onto 0..100: 1.0 gives 50, which the saturation listener maps back
     * to exactly 1.0.
     */
    private void updateSaturationSeekBar() {
        int progress = (int)( (saturation-0.0F) / Math.abs(2.0F-0.0F) * 100.0F);
        this.saturationSeekBar.setProgress(progress);
    }

    @SuppressLint({"DefaultLocale"})
    private void updateCounters() {
        CaptureStore captureStore = CaptureStore.getInstance();
        String photos = String.format("%d PHOTO", captureStore.photoCount());
        String videos = String.format("%d VIDEO", captureStore.videoCount());
        // Only counts above 1 get the plural S, so the labels read "0 PHOTO", "1 PHOTO" and "3
        // PHOTOS".
        if(captureStore.photoCount() > 1) {
            photos = photos + "S";
        }

        if(captureStore.videoCount() > 1) {
            videos = videos + "S";
        }

        this.photosTextView.setText(photos);
        this.videosTextView.setText(videos);
    }

    /**
     * Splits the requested zoom between hardware and digital scaling. findZoomIndex picks the
     * camera's zoom step. Below the highest step the camera does all the zooming and scale is 1;
     * at the highest step, scale supplies what the hardware cannot. With ratios 100, 150, 200, 400
     * and zoom 5.0, the index is 3 and scale = 5.0 / 4.0 = 1.25. With zoom 1.7, the index is 1 and
     * scale is 1.
     */
    private void updateZoom() {
        try {
            Camera.Parameters parameters = this.getCamera().getParameters();
            if(parameters.isZoomSupported()) {
                List<Integer> zoomRatios = parameters.getZoomRatios();
                // A missing or empty list is treated as a single 1x step. findZoomIndex then
                // returns 0, which is also the last index, so scale ends up equal to zoom.
                if(zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }

                int zoomIndex = this.findZoomIndex(zoomRatios);
                // Parameters are written only when the step actually changes, so small changes
                // within one step do not reconfigure the camera.
                if(parameters.getZoom() != zoomIndex) {
                    parameters.setZoom(zoomIndex);
                    this.getCamera().setParameters(parameters);
                }

                if(zoomIndex < zoomRatios.size() - 1) {
                    this.scale = 1.0F;
                } else {
                    this.scale = this.zoom / (zoomRatios.get(zoomIndex) / 100.0F);
                }
            }
        } catch (Exception e) {
            // Any exception here, including a null camera, leaves scale unchanged. After setZoom
            // that value equals zoom, so digital scaling alone provides the magnification.
            e.printStackTrace();
        }

        // A 4×4 identity matrix scaled uniformly on x, y and z by scale, handed to
        // colorMatrixFilter.
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, this.scale, this.scale, this.scale);
        this.colorMatrixFilter.setMatrix(matrix);
        // Below 10 a leading space pads the text to the width of two-digit values, as in " 5.0 X
        // ZOOM" and "12.0 X ZOOM".
        if(this.zoom < 10.0F) {
            this.zoomText.setText(String.format(Locale.US, " %.1f X ZOOM", this.zoom));
        } else {
            this.zoomText.setText(String.format(Locale.US, "%.1f X ZOOM", this.zoom));
        }

    }

    /**
     * Insertion into the MediaStore is tried first, into the video table for the recorded video and
     * the images table otherwise. If it throws, the file is handed to the media scanner instead,
     * and failures there are only logged.
     */
    private void saveToMediaStore(File file, ContentValues values) {
        try {
            // File.equals compares paths, so a photo goes to the images table unless its path
            // matches the current videoFile.
            this.getContentResolver().insert(file.equals(this.videoFile) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception insertError) {
            try {
                String absolutePath = file.getAbsolutePath();
                MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                };
                MediaScannerConnection.scanFile(this, new String[]{absolutePath}, null, scanListener);
            } catch (Exception scanError) {
                scanError.printStackTrace();
            }
        }

    }

    /**
     * Runs a single autofocus cycle when the camera is in auto or macro mode. It clears
     * autoFocusing right after issuing the call, so the timer does not start another cycle until
     * movement or a tap calls startFocusIndicator again. The callback hides the progress bar,
     * shows the focus or focus-failed icon, and hides that icon one second later. In other modes,
     * or on an exception, only the progress indicator is stopped.
     */
    private void startAutoFocus() {
        if(this.getCamera() != null) {
            try {
                String focusMode = this.getCamera().getParameters().getFocusMode();
                if(focusMode.equals("auto") || focusMode.equals("macro")) {
                    this.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        public void onAutoFocus(boolean success, Camera camera) {
                            M_Ac.this.processingLayout.setVisibility(View.INVISIBLE);
                            M_Ac.this.processingBar.stopProgress();
                            M_Ac.this.imgFocus.setImageResource(success?com.zenbelor.digitalmicroscopezoomcamera.R.drawable.focus:com.zenbelor.digitalmicroscopezoomcamera.R.drawable.focus_failed);
                            M_Ac.this.handler.postDelayed(M_Ac.this.hideFocusRunnable, 1000L);
                        }
                    });
                    this.autoFocusing = false;
                } else {
                    this.processingLayout.setVisibility(View.INVISIBLE);
                    this.processingBar.stopProgress();
                }
            } catch (Exception e) {
                this.processingLayout.setVisibility(View.INVISIBLE);
                this.processingBar.stopProgress();
                e.printStackTrace();
            }
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermission = true;
        for(int grantResult : grantResults) {
            if(grantResult != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                break;
            }
        }
        // The retry runs only when the permission was granted. The one-second delay lets the
        // permission dialog close first.
        if(hasPermission) switch(requestCode) {
            // Code 100 comes from hasStoragePermission and code 200 from hasRecordingPermissions;
            // each retries the action that asked for the permission.
            case 100:
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // A null cameraView means no preview has been built yet, so the action is
                        // not retried.
                        if(M_Ac.this.cameraView != null) {
                            M_Ac.this.takePicture();
                        }

                    }
                }, 1000L);
                break;
            case 200:
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if(M_Ac.this.cameraView != null) {
                            M_Ac.this.toggleRecording();
                        }

                    }
                }, 1000L);
        }

    }

    /**
     * Entry point for a still photo. Without storage permission it requests it and returns, and
     * onRequestPermissionsResult retries later. During a recording it captures at once without
     * focusing. In continuous-picture mode it runs one autofocus and captures in the callback
     * whatever the outcome; in other modes, or if reading the parameters throws, it captures
     * directly.
     */
    private void takePicture() {
        if(this.hasStoragePermission()) {
            if(this.getCamera() == null) {
                return;
            }

            this.lastFocusTime = System.currentTimeMillis();
            if(this.recording) {
                this.capturePhoto();
                return;
            }

            try {
                Camera.Parameters parameters = this.getCamera().getParameters();
                if (parameters.getFocusMode().equals("continuous-picture")) {
                    this.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        public void onAutoFocus(boolean success, Camera camera) {
                            M_Ac.this.capturePhoto();
                        }
                    });
                } else {
                    this.capturePhoto();
                }
            } catch (Exception e) {
                this.capturePhoto();
            }
        }

    }

    /**
     * When the permission is missing, it requests it with code 100 and returns false, so the
     * caller stops and relies on the result callback to retry.
     */
    private boolean hasStoragePermission() {
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
            return false;
        }
    }

    /**
     * Both storage and audio permissions are needed. If either is missing, both are requested
     * together under code 200, including the one already granted.
     */
    private boolean hasRecordingPermissions() {
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"}, 200);
            return false;
        }
    }

    /**
     * A null path from CaptureStore clears the thumbnail to transparent. Glide is skipped while
     * the activity is finishing, because Glide rejects loads tied to a destroyed activity.
     */
    private void updateThumbnail(boolean animate) {
        String thumbnailPath = CaptureStore.getInstance().thumbnailPath();
        if(thumbnailPath == null) {
            this.imgGallery.setImageResource(android.R.color.transparent);
        } else if(!this.isFinishing()) {
            Glide.with(this).load(thumbnailPath).into(this.imgGallery);
        }

        if(animate) {
            // The capture flash: viewAnim fades to full opacity over 200 ms and snaps back to
            // transparent when the animation ends.
            this.viewAnim.animate().alpha(1.0F).setDuration(200L).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animator) {
                }

                public void onAnimationEnd(Animator animator) {
                    M_Ac.this.viewAnim.setAlpha(0.0F);
                }

                public void onAnimationRepeat(Animator animator) {
                }

                public void onAnimationStart(Animator animator) {
                }
            }).start();
        }

    }

    /**
     * May return null when no camera is open, so most callers check it before use.
     */
    private Camera getCamera() {
        return this.cameraController.camera();
    }

    /**
     * Returns the first i for which ratios[i] / 100 ≤ zoom ≤ ratios[i + 1] / 100, or the last
     * index when zoom lies above every range. With ratios 100, 150, 200: zoom 1.5 gives 0 (a
     * shared boundary goes to the lower step), 1.8 gives 1 and 3.0 gives 2. A one-entry list skips
     * the loop and returns 0.
     */
    private int findZoomIndex(List<Integer> zoomRatios) {
        for(int i = 0; i < zoomRatios.size() - 1; ++i) {
            double upper = zoomRatios.get(i + 1) / 100.0D;
            double lower = zoomRatios.get(i) / 100.0D;
            if(lower <= this.zoom && this.zoom <= upper) {
                return i;
            }
        }

        return zoomRatios.size() - 1;
    }

    /**
     * Builds a path in a folder named by folder_name under the public Pictures directory, creating
     * the folder if needed. Type 1 gives IMG_yyyyMMdd_HHmmss.jpg and type 2 gives
     * VID_yyyyMMdd_HHmmss.mp4. It returns null when the folder cannot be made or for any other
     * type. A non-zero suffix is appended directly after the seconds, so suffix 2 yields
     * …_HHmmss2. Only the path is built; the file itself is not created.
     */
    private File createOutputFile(int type, int suffix) {
        File directory = new File(Environment.getExternalStoragePublicDirectory("Pictures"), this.getString(com.zenbelor.digitalmicroscopezoomcamera.R.string.folder_name));
        if(!directory.exists() && !directory.mkdirs()) {
            Log.d("MyCameraApp", "failed to create directory");
            return null;
        } else {
            String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date());
            if(suffix != 0) {
                timeStamp = timeStamp + suffix;
            }

            File outputFile;
            if(type == 1) {
                outputFile = new File(directory.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            } else {
                if(type != 2) {
                    return null;
                }

                outputFile = new File(directory.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
            }

            return outputFile;
        }
    }

    /**
     * Marks focusing as wanted and restarts the one-second wait. Because every strong movement
     * calls this again, continuous shaking keeps pushing the start time back, and the timer
     * focuses only once the device has been still for over a second.
     */
    private void startFocusIndicator() {
        this.autoFocusing = true;
        this.processingLayout.setVisibility(View.VISIBLE);
        this.processingBar.startProgress();
        this.focusStartTime = (new Date()).getTime();
    }

    /**
     * The key names must match the ones read at the end of onCreate. cameraController persists its
     * own state last.
     */
    private void savePreferences() {
        Prefs.putFloat(this, "currentZoom", this.zoom);
        Prefs.putFloat(this, "currentScale", this.scale);
        Prefs.putBoolean(this, "autoFocusEnabled", this.autoFocusEnabled);
        Prefs.putBoolean(this, "compassEnabled", this.compassEnabled);
        Prefs.putBoolean(this, "eclipseEnabled", this.eclipseEnabled);
        Prefs.putBoolean(this, "videoMode", this.videoMode);
        Prefs.putInt(this, "currentEffect", this.currentEffect);
        Prefs.putFloat(this, "currentExp", this.exposure);
        Prefs.putFloat(this, "currentSat", this.saturation);
        Prefs.putFloat(this, "eclipseSize", this.eclipseSize);
        Prefs.putFloat(this, "eclipseOpacity", this.eclipseOpacity);
        this.cameraController.save(this);
    }

    /**
     * Builds the chain in a fixed order: color matrix, exposure, saturation, a tint, and the
     * VideoRecorder last. The new filters start at neutral values, so the stored zoom, exposure
     * and saturation are applied again afterwards. This also has to follow the field assignments,
     * because those setters use the new instances.
     */
    private void applyTealFilter() {
        List<ImageFilter> filters = new LinkedList<>();
        filters.add(this.colorMatrixFilter = new ColorMatrixFilter());
        filters.add(this.exposureFilter = new ExposureFilter(0.0F));
        filters.add(this.saturationFilter = new SaturationFilter(1.0F));
        filters.add(new TintFilter(1.0F, new float[]{0.39607844F, 1.0F, 0.0F, 1.0F}));
        filters.add(this.videoRecorder = new VideoRecorder());
        this.cameraView.setFilter(new FilterChain(filters));
        this.setZoom(this.zoom);
        this.setExposure(this.exposure);
        this.setSaturation(this.saturation);
    }

    /**
     * Same chain and reapplication as applyTealFilter, with a different tint color.
     */
    private void applyRedFilter() {
        List<ImageFilter> filters = new LinkedList<>();
        filters.add(this.colorMatrixFilter = new ColorMatrixFilter());
        filters.add(this.exposureFilter = new ExposureFilter(0.0F));
        filters.add(this.saturationFilter = new SaturationFilter(1.0F));
        filters.add(new TintFilter(1.0F, new float[]{1.0F, 0.0F, 0.0F, 1.0F}));
        filters.add(this.videoRecorder = new VideoRecorder());
        this.cameraView.setFilter(new FilterChain(filters));
        this.setZoom(this.zoom);
        this.setExposure(this.exposure);
        this.setSaturation(this.saturation);
    }

    /**
     * Same chain as the tinted presets but without a TintFilter.
     */
    private void applyNoFilter() {
        List<ImageFilter> filters = new LinkedList<>();
        filters.add(this.colorMatrixFilter = new ColorMatrixFilter());
        filters.add(this.exposureFilter = new ExposureFilter(0.0F));
        filters.add(this.saturationFilter = new SaturationFilter(1.0F));
        filters.add(this.videoRecorder = new VideoRecorder());
        this.cameraView.setFilter(new FilterChain(filters));
        this.setZoom(this.zoom);
        this.setExposure(this.exposure);
        this.setSaturation(this.saturation);
    }

    /**
     * Same chain and reapplication as applyTealFilter, with another tint color.
     */
    private void applyYellowFilter() {
        List<ImageFilter> filters = new LinkedList<>();
        filters.add(this.colorMatrixFilter = new ColorMatrixFilter());
        filters.add(this.exposureFilter = new ExposureFilter(0.0F));
        filters.add(this.saturationFilter = new SaturationFilter(1.0F));
        filters.add(new TintFilter(1.0F, new float[]{1.0F, 0.8235294F, 0.0F, 1.0F}));
        filters.add(this.videoRecorder = new VideoRecorder());
        this.cameraView.setFilter(new FilterChain(filters));
        this.setZoom(this.zoom);
        this.setExposure(this.exposure);
        this.setSaturation(this.saturation);
    }

    /**
     * Does nothing when permissions are missing (they are requested under code 200 and retried),
     * when a recording is already running, or when no camera is open. Output is recorded at screen
     * size. The gallery and camera-switch buttons stay disabled until stopRecording re-enables
     * them.
     */
    private void startRecording() {
        if(this.hasRecordingPermissions() && !this.recording && this.getCamera() != null) {
            this.videoFile = this.createOutputFile(2, 0);
            if(this.videoFile == null) {
                Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
            } else {
                this.recording = true;
                this.videoRecorder.start(this.videoFile.getAbsolutePath(), this.screenWidth, this.screenHeight);
                this.imgGallery.setEnabled(false);
                this.switchCameraButton.setEnabled(false);
                this.startDurationTimer();
            }
        }

    }

    /**
     * Does nothing if the timer already exists. The first check runs at once and then every 500
     * ms, each one moved onto the UI thread because startAutoFocus touches views.
     */
    private void startAutoFocusTimer() {
        if(this.autoFocusTimer == null) {
            this.autoFocusTimer = new Timer();
            TimerTask focusTask = new TimerTask() {
                public void run() {
                    M_Ac.this.runOnUiThread(new Runnable() {
                        public void run() {
                            long now = (new Date()).getTime();
                            if(M_Ac.this.autoFocusing && now - M_Ac.this.focusStartTime > 1000L) {
                                M_Ac.this.startAutoFocus();
                            }

                        }
                    });
                }
            };
            this.autoFocusTimer.schedule(focusTask, 0L, 500L);
        }

    }

    /**
     * Does nothing when not recording, which lets onPause call it unconditionally. It stops the
     * recorder, registers the file, refreshes counters, and refreshes the thumbnail both now and
     * again one second later. It then resets the clock, re-enables the buttons and inserts
     * MediaStore metadata.
     */
    private void stopRecording() {
        if(this.recording) {
            this.recording = false;
            this.videoRecorder.stop();
            CaptureStore.getInstance().addVideo(this.videoFile);
            this.updateCounters();
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    M_Ac.this.updateThumbnail(false);
                }
            }, 1000L);
            this.updateThumbnail(true);
            this.stopDurationTimer();
            this.imgGallery.setEnabled(true);
            this.switchCameraButton.setEnabled(true);
            this.imgAnim.setVisibility(View.INVISIBLE);
            ContentValues values = new ContentValues();
            values.put("title", this.getString(com.zenbelor.digitalmicroscopezoomcamera.R.string.app_name));
            values.put("description", this.getString(com.zenbelor.digitalmicroscopezoomcamera.R.string.app_name));
            values.put("datetaken", System.currentTimeMillis());
            // bucket_id is the hash of the lowercased full path, and bucket_display_name is the
            // lowercased file name.
            values.put("bucket_id", this.videoFile.toString().toLowerCase(Locale.US).hashCode());
            values.put("bucket_display_name", this.videoFile.getName().toLowerCase(Locale.US));
            values.put("_data", this.videoFile.getAbsolutePath());
            this.saveToMediaStore(this.videoFile, values);
        }

    }

    /**
     * The progress indicator is hidden only when a timer existed to cancel.
     */
    private void cancelAutoFocusTimer() {
        if(this.autoFocusTimer != null) {
            this.autoFocusTimer.cancel();
            this.autoFocusTimer = null;
            this.processingLayout.setVisibility(View.INVISIBLE);
            this.processingBar.stopProgress();
        }

    }

    /**
     * Clamps the value to 0..2, so 2.7 becomes 2. Like setExposure, it needs the filter that
     * applyEffect creates.
     */
    public void setSaturation(float value) {
        this.saturation = value;
        if(this.saturation > 2.0F) {
            this.saturation = 2.0F;
        } else if(this.saturation < 0.0F) {
            this.saturation = 0.0F;
        }

        this.saturationFilter.setSaturation(this.saturation);
    }

    /**
     * Asks cameraView to save a JPEG named after the current millisecond time into folder_name, at
     * the view's current size. The callback turns the returned content Uri into a file path and
     * registers it the same way stopRecording registers a video.
     */
    private void capturePhoto() {
        this.cameraView.takePhoto(this.getString(com.zenbelor.digitalmicroscopezoomcamera.R.string.folder_name), System.currentTimeMillis() + ".jpg", this.cameraView.getWidth(), this.cameraView.getHeight(), new CameraView.PhotoCallback() {
            public void onPhotoSaved(Uri uri) {
                String path = M_Ac.this.getRealPathFromUri(M_Ac.this.getApplicationContext(), uri);
                CaptureStore.getInstance().addPhoto(path);
                M_Ac.this.updateCounters();
                M_Ac.this.updateThumbnail(true);
                ContentValues values = new ContentValues();
                values.put("title", M_Ac.this.getString(com.zenbelor.digitalmicroscopezoomcamera.R.string.app_name));
                values.put("description", "quch be");
                values.put("datetaken", System.currentTimeMillis());
                values.put("bucket_id", (new File(path)).toString().toLowerCase(Locale.US).hashCode());
                values.put("bucket_display_name", (new File(path)).getName().toLowerCase(Locale.US));
                values.put("_data", (new File(path)).getAbsolutePath());
                M_Ac.this.saveToMediaStore(new File(path), values);
            }
        });
    }

    private void updateFlashIcon() {
        if(this.flashOn) {
            this.flashImageView.setImageResource(com.zenbelor.digitalmicroscopezoomcamera.R.drawable.ic_flash_on);
        } else {
            this.flashImageView.setImageResource(com.zenbelor.digitalmicroscopezoomcamera.R.drawable.ic_flash);
        }

    }

    /**
     * Shared by the video button and the permission retry, so a single tap either starts or stops
     * recording.
     */
    private void toggleRecording() {
        if(this.recording) {
            this.stopRecording();
        } else {
            this.startRecording();
        }

    }

    /**
     * Written only by orientationListener.
     */
    private int orientationValue = 0;
    /**
     * Amount that each step of a held button applies. It is reset to 0.01 on every press and grows
     * by 0.1 with each repeat.
     */
    private float zoomStep = 0.1F;
    /**
     * Shared by all six step buttons. ACTION_DOWN applies one small step at once and schedules the
     * first repeat 100 ms later. Returning false leaves the event for the view's own handling.
     */
    View.OnTouchListener zoomTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                zoomPressed = true;
                zoomStep = 0.01F;
                stepZoomButton(view);
                uiHandler.postDelayed(zoomRepeatRunnable, 100);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                zoomPressed = false;
            }
            return false;
        }
    };

    /**
     * While a zoom-type button is held, this reposts itself every 100 ms and adds 0.1 to the step
     * each time, so changes speed up: 0.01, then 0.11, 0.21 and so on. It stops once ACTION_UP
     * or ACTION_CANCEL clears zoomPressed.
     */
    private final Runnable zoomRepeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (zoomPressed) {
                zoomStep = (float) (zoomStep + 0.1);
                stepZoomButton(lastZoomButton);
                uiHandler.postDelayed(this, 100);  // repeat every 100ms
            }
        }
    };

    /**
     * Tap-to-focus. touchRect is in preview-view pixels; touchPoint is in raw screen pixels and
     * only places the indicator. When the camera supports focus areas, it switches to auto mode
     * with one area at the maximum Camera.Area weight of 1000, so the timer-driven startAutoFocus
     * then focuses on that area.
     */
    private void focusAtPoint(Rect touchRect, Point touchPoint) {
        if(this.getCamera() != null) {
            try {
                // Cancels a hide left pending by an earlier focus result, which would otherwise
                // hide this new indicator early.
                this.handler.removeCallbacks(this.hideFocusRunnable);
                this.imgFocus.setImageResource(com.zenbelor.digitalmicroscopezoomcamera.R.drawable.focus);
                Camera.Parameters parameters = this.getCamera().getParameters();
                if(parameters.getMaxNumFocusAreas() != 0) {
                    // map view coordinates to the camera's -1000..1000 focus space
                    Rect focusRect = new Rect();
                    // Each coordinate is scaled from view pixels to the -1000..1000 range, for
                    // example x=540 on a 1080-wide view gives 540*2000/1080-1000 = 0, the centre.
                    // Integer math multiplies before dividing so precision is kept. A rectangle
                    // that reaches past an edge is cut back to the range.
                    focusRect.set(touchRect.left * 2000 / this.cameraView.getWidth() - 1000, touchRect.top * 2000 / this.cameraView.getHeight() - 1000, touchRect.right * 2000 / this.cameraView.getWidth() - 1000, touchRect.bottom * 2000 / this.cameraView.getHeight() - 1000);
                    focusRect.intersect(-1000, -1000, 1000, 1000);
                    ArrayList<Camera.Area> focusAreas = new ArrayList<>();
                    focusAreas.add(new Camera.Area(focusRect, 1000));
                    parameters.setFocusMode("auto");
                    parameters.setFocusAreas(focusAreas);
                    this.getCamera().setParameters(parameters);
                    ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Negative half-size margins centre the icon on the touch: a 100 px wide icon
                    // at x = 500 gets a left margin of 450.
                    params.setMargins(touchPoint.x - this.imgFocus.getWidth() / 2, touchPoint.y - this.imgFocus.getHeight() / 2, 0, 0);
                    this.imgFocus.setVisibility(View.VISIBLE);
                    this.imgFocus.setLayoutParams(params);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.imgFocus.setImageResource(com.zenbelor.digitalmicroscopezoomcamera.R.drawable.focus_failed);
                this.handler.postDelayed(this.hideFocusRunnable, 1000L);
            }

            // Runs even when focus areas are unsupported or setting them failed. The timer then
            // issues an autofocus after about a second.
            this.startFocusIndicator();
        }

    }

    /**
     * Applies one step for the given button: zoom changes by zoomStep, opacity by zoomStep / 10
     * clamped to 0..1, and size by zoomStep × 10 clamped to 0..100. On the first press these are
     * 0.01, 0.001 and 0.1 percent; after one repeat they are 0.11, 0.011 and 1.1. Ids other than
     * the six buttons are ignored.
     */
    private void stepZoomButton(View button) {
        this.lastZoomButton = button;
        switch(button.getId()) {
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.minusZoomButton:
                this.setZoom(this.zoom - this.zoomStep);
                break;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.opacityMinusButton:
                this.eclipseOpacity -= this.zoomStep / 10f;
                if(this.eclipseOpacity < 0.0F) {
                    this.eclipseOpacity = 0.0F;
                }

                this.updateEclipseSize();
                break;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.opacityPlusButton:
                this.eclipseOpacity += this.zoomStep / 10f;
                if(this.eclipseOpacity > 1.0F) {
                    this.eclipseOpacity = 1.0F;
                }

                this.updateEclipseSize();
                break;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.plusZoomButton:
                this.setZoom(this.zoom + this.zoomStep);
                break;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.radiusMinusButton:
                this.eclipseSize -= this.zoomStep * 10.0F;
                if(this.eclipseSize < 0.0F) {
                    this.eclipseSize = 0.0F;
                }

                this.updateEclipseSize();
                break;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.radiusPlusButton:
                this.eclipseSize += this.zoomStep * 10.0F;
                if(this.eclipseSize > 100.0F) {
                    this.eclipseSize = 100.0F;
                }

                this.updateEclipseSize();
        }

    }

    /**
     * Acts only when flashOn is set. flashOn and the icon change only after setParameters
     * succeeds, so on an exception the state stays as it was.
     */
    private void turnFlashOff() {
        if(this.flashOn) {
            try {
                Camera.Parameters parameters = this.getCamera().getParameters();
                parameters.setFlashMode("off");
                this.getCamera().setParameters(parameters);
                this.flashOn = false;
                this.updateFlashIcon();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void turnFlashOn() {
        if(!this.flashOn) {
            try {
                Camera.Parameters parameters = this.getCamera().getParameters();
                // The "torch" mode keeps the LED lit continuously rather than firing it at capture
                // time.
                parameters.setFlashMode("torch");
                this.getCamera().setParameters(parameters);
                this.flashOn = true;
                this.updateFlashIcon();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Clamps to 1..45, so 0.5 becomes 1 and 60 becomes 45. It then sets scale to zoom as the
     * fallback digital scale before updateZoom divides the zoom between hardware and scale.
     */
    public void setZoom(float value) {
        this.zoom = value;
        if(this.zoom > 45.0F) {
            this.zoom = 45.0F;
        }

        if(this.zoom < 1.0F) {
            this.zoom = 1.0F;
        }

        this.scale = this.zoom;

        this.updateZoom();
    }

    /**
     * Hides the info panel and opens the system app-details screen for this package.
     */
    public void btnTurnOn_Click(View view) {
        this.layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", this.getPackageName(), null));
        this.startActivity(intent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onBackPressed() {
        // While the info panel is showing, Back only closes the panel.
        if(this.layInfo.getVisibility() == View.VISIBLE) {
            this.layInfo.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(final View view) {
        switch(view.getId()) {
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.btnEffect:
                // Effects are locked during a recording: applyEffect would replace videoRecorder
                // with a new instance, and stopRecording would then stop that one rather than the
                // one that was started.
                if(!this.recording) {
                    this.currentEffect = (this.currentEffect + 1) % 4;
                    this.updateLightIndicators();
                    this.applyEffect();
                }
                break;
            default:
                return;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.btnSwitchCamera:
                if(!this.switching && this.getCamera() != null) {
                    this.switching = true;
                    // The flash is turned off while getCamera still returns the old camera, before
                    // the switch replaces it.
                    if(this.flashOn) {
                        this.turnFlashOff();
                    }

                    Animation rotateAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), com.zenbelor.digitalmicroscopezoomcamera.R.anim.rotate_animation);
                    rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The switch runs 100 ms after the rotation ends. Afterwards the zoom
                            // is applied to the new camera and both seek bars are resynced. On
                            // failure a toast is shown, and switching is cleared either way.
                            M_Ac.this.switchCameraButton.postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        M_Ac.this.cameraController.switchCamera();
                                        M_Ac.this.updateZoom();
                                        M_Ac.this.updateExposureSeekBar();
                                        M_Ac.this.updateSaturationSeekBar();
                                    } catch (Exception e) {
                                        Toast.makeText(M_Ac.this, "Unable to open the camera", Toast.LENGTH_LONG).show();
                                    }

                                    M_Ac.this.switching = false;
                                }
                            }, 100L);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                    });
                    this.switchCameraButton.startAnimation(rotateAnimation);
                }
                break;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.compassButton:
                this.compassEnabled = !this.compassEnabled;
                this.updateCompassVisibility();
                break;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.eclipseButton:
                this.eclipseEnabled = !this.eclipseEnabled;
                this.updateEclipseVisibility();
                break;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.flashImageView:
                if(this.flashAvailable) {
                    if(!this.flashOn) {
                        this.turnFlashOn();
                    } else {
                        this.turnFlashOff();
                    }
                } else {
                    Toast.makeText(Pasa_N_Ac.getAppContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                }
                break;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.focusButton:
                this.autoFocusEnabled = !this.autoFocusEnabled;
                // The field is the source of truth, so the toggle is set from it rather than left
                // in the state the click gave it.
                this.focusButton.setChecked(this.autoFocusEnabled);
                break;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.imgGallery:
                this.startActivity(new Intent(this, g_Act.class));
                Pasa_N_Ac.showAd(this);
                break;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.photoButton:
                // prepareCapture runs before takePicture, and the Pasa_N_Ac.showAd call is posted
                // 500 ms later.
                this.cameraController.prepareCapture();
                this.takePicture();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Pasa_N_Ac.showAd(M_Ac.this);
                    }
                }, 500);
                break;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.photoModeButton:
                this.videoMode = false;
                this.updateModeButtons();
                break;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.videoModeButton:
                this.videoMode = true;
                this.updateModeButtons();
                break;
            case com.zenbelor.digitalmicroscopezoomcamera.R.id.videoButton:
                // prepareVideo runs before the recording is started or stopped.
                this.cameraController.prepareVideo();
                this.toggleRecording();
        }

    }

    /**
     * Creates a new preview on each resume, inserts it at index 0 of layRoot so it is drawn
     * beneath every other child, and hands it to cameraController. onPause releases and removes
     * it, so previews do not stack. focusTouchListener must already be set, which onCreate does.
     */
    void setupCameraView()
    {
        cameraView = new CameraView(this);
        layRoot.addView(cameraView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cameraController.setPreview(cameraView);
        cameraView.setOnTouchListener(focusTouchListener);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views are looked up after setContentView, setupLayout runs before
        // updateEclipseSize needs screenWidth, and focusTouchListener exists before onResume
        // attaches it. Saved settings are read last and only pushed to views; the filters receive
        // them later through applyEffect in onResume.
        super.onCreate(savedInstanceState);
        // Both must be set before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(com.zenbelor.digitalmicroscopezoomcamera.R.layout.activity_main);
        layRoot = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.layRoot);
        setupLayout();
        layInfo = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.layInfo);
        infoText = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.txtInfo);
        zoomText = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.txtZoom);
        imageProcessingTextView = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.imageProcessingTextView);
        pleaseWaitTextView = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.pleaseWaitTextView);
        focusButton = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.focusButton);
        effectButton = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.btnEffect);
        compassButton = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.compassButton);
        eclipseButton = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.eclipseButton);
        photoModeButton = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.photoModeButton);
        videoModeButton = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.videoModeButton);
        compassLayout = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.compassLayout);
        eclipseLayout = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.eclipseLayout);
        eclipseView = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.eclipseView);
        zoomButtons = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.zoomButtons);
        durationText = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.txtDuration);
        viewAnim = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.viewAnim);
        imgFocus = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.imgFocus);
        flashImageView = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.flashImageView);
        photoButton = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.photoButton);
        videoButton = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.videoButton);
        imgGallery = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.imgGallery);
        imgAnim = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.imgAnim);
        processingLayout = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.processingLayout);
        videosTextView = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.videosTextView);
        photosTextView = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.photosTextView);
        processingBar = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.myProgressBar);
        lightViews[0] = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.standardLight);
        lightViews[1] = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.redLight);
        lightViews[2] = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.greenLight);
        lightViews[3] = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.yellowLight);
        lightOffRes[0] = com.zenbelor.digitalmicroscopezoomcamera.R.drawable.standard_light_off;
        lightOffRes[1] = com.zenbelor.digitalmicroscopezoomcamera.R.drawable.red_light_off;
        lightOffRes[2] = com.zenbelor.digitalmicroscopezoomcamera.R.drawable.green_light_off;
        lightOffRes[3] = com.zenbelor.digitalmicroscopezoomcamera.R.drawable.yellow_light_off;
        lightOnRes[0] = com.zenbelor.digitalmicroscopezoomcamera.R.drawable.standard_light_on;
        lightOnRes[1] = com.zenbelor.digitalmicroscopezoomcamera.R.drawable.red_light_on;
        lightOnRes[2] = com.zenbelor.digitalmicroscopezoomcamera.R.drawable.green_light_on;
        lightOnRes[3] = com.zenbelor.digitalmicroscopezoomcamera.R.drawable.yellow_light_on;
        imageProcessingTextView.setTypeface(FontLoader.load(this, "Digital.ttf"));
        pleaseWaitTextView.setTypeface(FontLoader.load(this, "Digital.ttf"));
        focusButton.setOnClickListener(this);
        effectButton.setOnClickListener(this);
        compassButton.setOnClickListener(this);
        eclipseButton.setOnClickListener(this);
        photoModeButton.setOnClickListener(this);
        videoModeButton.setOnClickListener(this);
        flashImageView.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        // These buttons use a touch listener instead of a click listener, because repeating needs
        // to see both press and release.
        findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.radiusPlusButton).setOnTouchListener(this.zoomTouchListener);
        findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.radiusMinusButton).setOnTouchListener(this.zoomTouchListener);
        findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.opacityPlusButton).setOnTouchListener(this.zoomTouchListener);
        findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.opacityMinusButton).setOnTouchListener(this.zoomTouchListener);
        findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.plusZoomButton).setOnTouchListener(this.zoomTouchListener);
        findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.minusZoomButton).setOnTouchListener(this.zoomTouchListener);
        focusTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Reacts only to the first touch-down, and only when movement-triggered autofocus
                // is off.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && autoFocusEnabled == false) {

                    float rawX = motionEvent.getRawX();
                    float rawY = motionEvent.getRawY();

                    int[] previewOrigin = new int[2];
                    cameraView.getLocationOnScreen(previewOrigin);
                    // Converts raw screen coordinates into coordinates inside cameraView, which is
                    // what the -1000..1000 mapping in focusAtPoint expects.
                    float x = rawX - previewOrigin[0];
                    float y = rawY - previewOrigin[1];

                    //  rectangle for focus indicator
                    float touchWidth = motionEvent.getTouchMajor() / 2;
                    float touchHeight = motionEvent.getTouchMinor() / 2;

                    Rect touchRect = new Rect((int) (x - touchWidth), (int) (y - touchHeight), (int) (x + touchWidth), (int) (y + touchHeight));
                    focusAtPoint(touchRect, new Point((int)rawX, (int)rawY));
                }
                return false;
            }
        };
        // Touches on the bottom bar also trigger focusing, still measured relative to cameraView
        // through raw positions.
        findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.bottomLayout).setOnTouchListener(focusTouchListener);

        this.sensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
        // onSensorChanged reads the accelerometer's three axes.
        this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.cameraController = new CameraController(this);
        this.switchCameraButton = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.btnSwitchCamera);
        this.switchCameraButton.setOnClickListener(this);
        // The switch button is hidden when the controller reports fewer than two cameras.
        if(this.cameraController.cameraCount < 2) {
            this.switchCameraButton.setVisibility(View.INVISIBLE);
        }

        this.orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged(int orientation) {
                // The orientation is unknown when the device is flat.
                if(orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    // In the bands, 45–134 gives 90, 135–224 gives 0 and 225–314 gives 270;
                    // 315–359 and 0–44 match none.
                    if(orientation < 315 && orientation >= 45) {
                        if(orientation >= 45 && orientation < 135) {
                            M_Ac.this.orientationValue = 90;
                        } else if(orientation >= 135 && orientation < 225) {
                            M_Ac.this.orientationValue = 0;
                        } else if(orientation >= 225 && orientation < 315) {
                            M_Ac.this.orientationValue = 270;
                        }
                    }

                    // the stored value always ends up as 0
                    M_Ac.this.orientationValue = 0;
                }
            }
        };
        // onClick shows a toast instead of toggling when this feature is absent.
        this.flashAvailable = this.getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.camera.flash");
        this.handler = new android.os.Handler();
        this.hideFocusRunnable = new Runnable() {
            public void run() {
                M_Ac.this.imgFocus.setVisibility(View.GONE);
            }
        };
        this.durationTimer = new Timer();
        this.exposureSeekBar = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.exposureSeekBar);
        this.exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(M_Ac.this.exposureFilter != null) {
                    // Maps 0..100 onto -2..5, so progress 50 gives 1.5. The null check covers
                    // events that arrive before onResume has created the filter.
                    M_Ac.this.exposure = progress * 7.0F / 100.0F - 2.0F;
                    M_Ac.this.setExposure(M_Ac.this.exposure);
                }

            }
        });
        this.saturationSeekBar = findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.saturationSeekBar);
        this.saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(M_Ac.this.saturationFilter != null) {
                    // Maps 0..100 onto 0..2, so progress 50 gives 1.0 and 100 gives 2.0.
                    M_Ac.this.saturation = progress * 2.0F / 100.0F;
                    M_Ac.this.setSaturation(M_Ac.this.saturation);
                }

            }
        });
        this.findViewById(com.zenbelor.digitalmicroscopezoomcamera.R.id.bottomLayout).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Every layout pass of the bottom bar re-derives both seek bar positions from exposure
            // and saturation, so the bars follow values set in code.
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                M_Ac.this.updateExposureSeekBar();
                M_Ac.this.updateSaturationSeekBar();
            }
        });
        // The defaults apply on first launch. Saturation defaults to 1.0 and eclipse opacity to
        // 0.8, not to the field initialisers.
        this.zoom = Prefs.getFloat(this, "currentZoom", 1.0F);
        this.scale = Prefs.getFloat(this, "currentScale", 1.0F);
        this.autoFocusEnabled = Prefs.getBoolean(this, "autoFocusEnabled", true);
        this.compassEnabled = Prefs.getBoolean(this, "compassEnabled", true);
        this.eclipseEnabled = Prefs.getBoolean(this, "eclipseEnabled", false);
        this.videoMode = Prefs.getBoolean(this, "videoMode", false);
        this.currentEffect = Prefs.getInt(this, "currentEffect", 0);
        this.exposure = Prefs.getFloat(this, "currentExp", 0.0F);
        this.saturation = Prefs.getFloat(this, "currentSat", 1.0F);
        this.eclipseSize = Prefs.getFloat(this, "eclipseSize", 50.0F);
        this.eclipseOpacity = Prefs.getFloat(this, "eclipseOpacity", 0.8F);
        this.focusButton.setChecked(this.autoFocusEnabled);
        this.imgAnim.setVisibility(View.INVISIBLE);
        this.updateCompassVisibility();
        this.updateEclipseVisibility();
        this.updateEclipseSize();
        this.updateLightIndicators();
        this.updateModeButtons();
    }

    /**
     * Reads the _data column of the first row of the Uri's query. The finally block closes the
     * cursor even when reading throws. A provider without that column makes getColumnIndexOrThrow
     * throw IllegalArgumentException.
     */
    public String getRealPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;

        String path;
        try {
            String[] projection = new String[]{"_data"};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            path = cursor.getString(columnIndex);
        } finally {
            if(cursor != null) {
                cursor.close();
            }

        }

        return path;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled Timer cannot be reused, which is acceptable here because the activity is
        // ending.
        this.durationTimer.cancel();
    }

    @Override
    protected void onPause() {
        // The flash is turned off and the recording stopped while the camera is still held, and
        // only then is cameraController paused. The preview is released and removed so that
        // onResume can add a fresh one. Settings are saved last.
        super.onPause();
        this.turnFlashOff();
        this.sensorManager.unregisterListener(this);
        this.cancelAutoFocusTimer();
        this.stopRecording();
        this.cameraController.pause();
        if(this.cameraView != null) {
            this.cameraView.release();
            this.layRoot.removeView(this.cameraView);
        }

        this.orientationListener.disable();
        this.savePreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // cameraController.resume runs even when the camera permission check then sends the user
        // to Per and finishes this activity.
        this.cameraController.resume(this);
        this.imgFocus.setVisibility(View.GONE);
        if(ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_DENIED) {
            this.startActivity(new Intent(this, Per.class));
            this.finish();
        } else {
            try {
                // Steps run in dependency order: the preview before open, filters after the
                // preview exists, then autofocus polling, the accelerometer and the capture store.
                // Any Throwable shows a toast, and the steps after the failing one are skipped.
                this.setupCameraView();
                this.cameraController.open();
                this.applyEffect();
                this.startAutoFocusTimer();
                this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_UI);
                CaptureStore.getInstance().load();
                this.updateThumbnail(false);
                if(this.orientationListener.canDetectOrientation()) {
                    this.orientationListener.enable();
                }

                this.updateCounters();
            } catch (Throwable e) {
                Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Accelerometer values are in m/s². The first event seeds the previous values, so its
        // deltas are zero and it never triggers focusing.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        if(!this.sensorInitialized) {
            this.lastX = x;
            this.lastY = y;
            this.lastZ = z;
            this.sensorInitialized = true;
        }

        float deltaX = Math.abs(this.lastX - x);
        float deltaY = Math.abs(this.lastY - y);
        float deltaZ = Math.abs(this.lastZ - z);
        // A change above 0.5 m/s² on any single axis between consecutive events counts as
        // movement; for example x going from 0.1 to 0.7 triggers it.
        if(this.autoFocusEnabled && (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5)) {
            this.startFocusIndicator();
        }

        this.lastX = x;
        this.lastY = y;
        this.lastZ = z;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Cancels any older tick task and schedules a new one that fires first after one second and
     * then every second. The clock and the blinking imgAnim update on the UI thread because views
     * are touched.
     */
    void startDurationTimer() {
        if(this.durationTask != null) {
            this.durationTask.cancel();
        }

        this.durationTask = new TimerTask() {
            public void run() {
                M_Ac.this.recordSeconds++;
                M_Ac.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // 3725 seconds gives hours 1, minutes (3725 - 3600) / 60 = 2 and seconds
                        // 3725 - 3720 = 5, shown as "01:02:05".
                        long hours = M_Ac.this.recordSeconds / 3600L;
                        long minutes = (M_Ac.this.recordSeconds - hours * 3600L) / 60L;
                        long seconds = M_Ac.this.recordSeconds - (hours * 3600L + 60L * minutes);
                        String minutesText = "";
                        String secondsText = "";
                        if(minutes < 10L) {
                            minutesText = String.format(Locale.US, "0%d", minutes);
                        } else {
                            minutesText = String.valueOf(minutes);
                        }

                        if(seconds < 10L) {
                            secondsText = String.format(Locale.US, "0%d", seconds);
                        } else {
                            secondsText = String.valueOf(seconds);
                        }

                        if(hours == 0L) {
                            M_Ac.this.durationText.setText("00:" + minutesText + ":" + secondsText);
                        } else {
                            M_Ac.this.durationText.setText("0" + hours + ":" + minutesText + ":" + secondsText);
                        }

                        // Toggling visibility on every tick makes imgAnim blink once per second
                        // while recording.
                        if(M_Ac.this.imgAnim.getVisibility() != View.VISIBLE) {
                            M_Ac.this.imgAnim.setVisibility(View.VISIBLE);
                        } else {
                            M_Ac.this.imgAnim.setVisibility(View.GONE);
                        }

                    }
                });
            }
        };
        this.durationTimer.schedule(this.durationTask, 1000L, 1000L);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    void stopDurationTimer() {
        // Resets only when a task exists. It leaves imgAnim VISIBLE, and stopRecording then hides
        // it immediately after this call.
        if(this.durationTask != null) {
            this.recordSeconds = 0L;
            this.durationText.setText("00:00:00");
            this.imgAnim.setVisibility(View.VISIBLE);
            this.durationTask.cancel();
            this.durationTask = null;
        }

    }
}
