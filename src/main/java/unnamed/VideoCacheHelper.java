/*
 * Deletes the video cache folder that VideoProxy downloads into: each file first, then the folder,
 * since a folder is only deleted once it is empty.
 */
package unnamed;

import android.content.Context;

import java.io.File;

/**
 * The cache that VideoProxy fills.
 */
public final class VideoCacheHelper {

    private VideoCacheHelper() {
    }

    public static void clearCache(Context context) {
        File dir = VideoProxy.cacheDir(context);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }
}
