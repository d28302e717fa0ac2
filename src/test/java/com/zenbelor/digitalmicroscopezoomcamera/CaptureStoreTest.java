/*
 * Tests CaptureStore, the store that getInstance returns. Photos added by path and videos added as
 * files are counted by kind and listed newest first, and the newest is the thumbnail path. After
 * forgetCaptureStore, a fresh instance still knows the earlier captures but leaves out a file
 * deleted in the meantime.
 */
package com.zenbelor.digitalmicroscopezoomcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import e5.CaptureStore;

/** The store's rules: order, counts, files that are gone, and keeping across a new instance. */
public class CaptureStoreTest extends AppTest {
    @Test
    public void keepsCapturesInOrderCountsEachKindAndLeavesOutFilesThatAreGone() throws Exception {
        File folder = app.getExternalFilesDir(null);
        File first = new File(folder, "1.jpg"), video = new File(folder, "VID_1.mp4"), last = new File(folder, "2.jpg");
        // The files are made on disk so that the later deletion of first is the only thing that
        // changes what the reloaded store keeps.
        for (File file : new File[]{first, video, last}) {
            file.createNewFile();
        }
        CaptureStore store = CaptureStore.getInstance();
        // A store with nothing added has no thumbnail path (null).
        assertNull(store.thumbnailPath());
        store.addPhoto(first.getPath());
        store.addVideo(video);
        store.addPhoto(last.getPath());
        assertEquals(2, store.photoCount());
        assertEquals(1, store.videoCount());
        // Newest first: last was added third, the video second and first first, so they come in
        // reverse order.
        assertEquals(Arrays.asList(last.getPath(), video.getPath(), first.getPath()), store.paths());
        assertEquals(last.getPath(), store.thumbnailPath());

        first.delete();
        // The new instance must still list last and the video, so captures outlast the instance.
        // The photo count falls from 2 to 1 because first no longer exists.
        forgetCaptureStore();
        store = CaptureStore.getInstance();
        assertEquals(1, store.photoCount());
        assertEquals(1, store.videoCount());
        assertEquals(Arrays.asList(last.getPath(), video.getPath()), store.paths());
    }
}
