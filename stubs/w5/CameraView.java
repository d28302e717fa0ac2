/*
 * Stand-in for the GPU camera filter renderer that M_Ac was written against, which can't be had
 * here. It does the same work on the CPU, on the ARGB pixels of each preview frame.
 */
package w5;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.OutputStream;

/** Shows the camera's preview frames (NV21) after the filter chain. */
public class CameraView extends View implements Camera.PreviewCallback {
    public interface PhotoCallback {
        void onPhotoSaved(Uri uri);
    }

    private FilterChain filter;
    private Bitmap frame;

    public CameraView(Context context) {
        super(context);
    }

    public void setFilter(FilterChain filter) {
        this.filter = filter;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int[] pixels = toArgb(data, size.width, size.height);
        if (filter != null) {
            filter.apply(pixels, size.width, size.height);
        }
        frame = Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888);
        invalidate();
    }

    private static int[] toArgb(byte[] nv21, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[chroma] & 0xFF) - 128;
                int u = (nv21[chroma + 1] & 0xFF) - 128;
                pixels[y * width + x] = ExposureFilter.argb(0xFF, luma + 1.402f * v, luma - 0.344f * u - 0.714f * v, luma + 1.772f * u);
            }
        }
        return pixels;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }

    /** Saves the last shown frame at the given size as a JPEG in Pictures/folder. */
    public void takePhoto(String folder, String name, int width, int height, final PhotoCallback callback) {
        if (frame == null) {
            Log.w("CameraView", "no frame to save yet");
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folder);
        ContentResolver resolver = getContext().getContentResolver();
        final Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            Bitmap.createScaledBitmap(frame, width, height, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("CameraView", "cannot save the photo", e);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onPhotoSaved(uri);
            }
        });
    }

    /** Lets go of the last frame and the filter chain. */
    public void release() {
        frame = null;
        filter = null;
    }
}
