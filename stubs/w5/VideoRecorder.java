/*
 * Stand-in for the GPU camera filter renderer that M_Ac was written against, which can't be had
 * here. It does the same work on the CPU, on the ARGB pixels of each preview frame.
 */
package w5;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The chain's last filter: between start and stop it writes each frame that passes, unchanged,
 * into the file. There is no video encoder here, so the file has a plain form of its own: the
 * width and height given to start, then for each frame its width, height and ARGB pixels.
 */
public class VideoRecorder implements ImageFilter {
    private DataOutputStream out;

    public void start(String path, int width, int height) {
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            out.writeInt(width);
            out.writeInt(height);
        } catch (IOException e) {
            Log.e("VideoRecorder", "cannot record into " + path, e);
            out = null;
        }
    }

    public void stop() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Log.e("VideoRecorder", "cannot finish the recording", e);
            }
            out = null;
        }
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        if (out != null) {
            try {
                out.writeInt(width);
                out.writeInt(height);
                for (int pixel : pixels) {
                    out.writeInt(pixel);
                }
            } catch (IOException e) {
                Log.e("VideoRecorder", "cannot write a frame", e);
            }
        }
    }
}
