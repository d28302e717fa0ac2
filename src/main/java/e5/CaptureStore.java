package e5;

import android.content.SharedPreferences;

import com.zenbelor.digitalmicroscopezoomcamera.adhelper.Pasa_N_Ac;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The photos and videos that the app captured, oldest first, kept in the app's preferences as
 * one line each, "photo:" or "video:" and the path.
 */
public class CaptureStore {
    private static final String KEY = "captures";
    private static final String PHOTO = "photo:";
    private static final String VIDEO = "video:";
    private static CaptureStore instance;
    /**
     * Whole lines such as "photo:/path", oldest first.
     */
    private final List<String> captures = new ArrayList<>();

    /**
     * Synchronized so threads share one instance. It loads once per process.
     */
    public static synchronized CaptureStore getInstance() {
        if (instance == null) {
            instance = new CaptureStore();
            instance.load();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        // Needs Pasa_N_Ac.onCreate to have run, or the context is null.
        return Prefs.of(Pasa_N_Ac.getAppContext());
    }

    /** Reads the captures back, leaving out the files that are gone. */
    public void load() {
        captures.clear();
        // An empty setting splits to one empty string, which the isEmpty check skips.
        for (String capture : prefs().getString(KEY, "").split("\n")) {
            // Both prefixes are six characters, so PHOTO.length() strips either. Entries dropped
            // here are rewritten only by the next add.
            if (!capture.isEmpty() && new File(capture.substring(PHOTO.length())).exists()) {
                captures.add(capture);
            }
        }
    }

    public void addPhoto(String path) {
        add(PHOTO + path);
    }

    public void addVideo(File file) {
        add(VIDEO + file.getAbsolutePath());
    }

    private void add(String capture) {
        captures.add(capture);
        // The whole list is written again on each add, one per line, so a path must not contain a
        // newline.
        prefs().edit().putString(KEY, String.join("\n", captures)).apply();
    }

    public int photoCount() {
        return count(PHOTO);
    }

    public int videoCount() {
        return count(VIDEO);
    }

    private int count(String type) {
        int count = 0;
        for (String capture : captures) {
            if (capture.startsWith(type)) {
                count++;
            }
        }
        return count;
    }

    /** The newest capture's path, or null when there is none. */
    public String thumbnailPath() {
        List<String> paths = paths();
        // Index 0 is the newest, because paths() reverses the order.
        return paths.isEmpty() ? null : paths.get(0);
    }

    /** The paths of all captures, newest first. */
    public List<String> paths() {
        // A new list on each call, so callers may change it.
        List<String> paths = new ArrayList<>();
        for (String capture : captures) {
            paths.add(capture.substring(PHOTO.length()));
        }
        Collections.reverse(paths);
        return paths;
    }
}
