/*
 * Prefetches the videos a few pages ahead of (or behind) a page into a cache folder, one
 * background thread per URL, so the player can be given the local file. The adapter records page
 * URLs with addPreloadTask. resumePreload starts downloads for the next PRELOAD_COUNT pages in the
 * chosen direction, and pausePreload cancels all of them. The urls and downloads maps are shared
 * with the download threads and guarded by the instance lock; threads report back through
 * finished. Each download writes to a temp name and is renamed into place last, so a cache file
 * that exists is complete.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the videos next to the playing one into the app's cache while the pager is idle, so
 * that the player can be handed the cached copy.
 */
public final class VideoProxy {

    private static final String TAG = "VideoProxy";

    /** How many videos after (or before, when going backward) the current one are fetched. */
    private static final int PRELOAD_COUNT = 2;

    /**
     * Process-wide proxy; release clears it so the next getInstance builds a fresh one.
     */
    private static VideoProxy instance;

    private final File dir;

    private final SparseArray<String> urls = new SparseArray<>();

    /**
     * Keyed by URL, at most one live download each; resumePreload skips any URL found here.
     */
    private final Map<String, Download> downloads = new HashMap<>();

    private VideoProxy(Context context) {
        dir = cacheDir(context);
    }

    public static synchronized VideoProxy getInstance(Context context) {
        if (instance == null) {
            instance = new VideoProxy(context.getApplicationContext());
        }
        return instance;
    }

    static File cacheDir(Context context) {
        return new File(context.getCacheDir(), "video");
    }

    /** The adapter tells the URL of each page. */
    public synchronized void addPreloadTask(int index, String url) {
        urls.put(index, url);
    }

    /** The cached copy's file URI once it is whole, else the URL itself. */
    public String getPlayUrl(String url) {
        File file = fileOf(url);
        // Not synchronized: it reads only the file system, and the rename that creates the file is
        // each download's last step.
        return file.exists() ? Uri.fromFile(file).toString() : url;
    }

    public synchronized void resumePreload(int index, boolean backward) {
        for (int i = 1; i <= PRELOAD_COUNT; i++) {
            // From index 3, forward asks for pages 4 and 5 and backward for 2 and 1; a page with
            // no recorded URL (such as -1) gives null and is skipped.
            String url = urls.get(backward ? index - i : index + i);
            if (url != null && !downloads.containsKey(url) && !fileOf(url).exists()) {
                Download download = new Download(url);
                downloads.put(url, download);
                new Thread(download, TAG).start();
            }
        }
    }

    public synchronized void pausePreload(int index, boolean backward) {
        for (Download download : downloads.values()) {
            // Threads are only flagged, not stopped; clearing the map lets a later resumePreload
            // start the same URL again while the old thread winds down.
            download.cancelled = true;
        }
        downloads.clear();
    }

    public synchronized void release() {
        pausePreload(0, false);
        urls.clear();
        instance = null;
    }

    private File fileOf(String url) {
        // The URL's hash in unsigned hex, so a hash of -1 gives "ffffffff.mp4".
        return new File(dir, Integer.toHexString(url.hashCode()) + ".mp4");
    }

    private synchronized void finished(Download download) {
        // Identity check: a cancelled download that ends late must not remove a newer download of
        // the same URL.
        if (downloads.get(download.url) == download) {
            downloads.remove(download.url);
        }
    }

    private class Download implements Runnable {

        final String url;

        /**
         * Volatile so the flag set by pausePreload on another thread is seen by the read loop.
         */
        volatile boolean cancelled;

        Download(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            File file = fileOf(url);
            // one temp file per download: a cancelled one may still be running beside its successor
            File temp = new File(dir, file.getName() + "." + Thread.currentThread().getId());
            try {
                dir.mkdirs();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buf = new byte[8192];
                    int n;
                    // The flag is checked before every read, so a cancel stops the copy after at
                    // most one more buffer.
                    while (!cancelled && (n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    conn.disconnect();
                }
                // A cancelled copy never gets the final name; a failed rename also drops the temp
                // file.
                if (cancelled || !temp.renameTo(file)) {
                    temp.delete();
                }
            } catch (Exception e) {
                temp.delete();
                Logger.warn(TAG, "preload failed: " + url + " " + e);
            }
            // Reached after success, cancellation or any caught exception, so the URL is always
            // freed for a later resumePreload.
            finished(this);
        }
    }
}
