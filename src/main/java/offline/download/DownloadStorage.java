package offline.download;

import android.content.Context;

import java.io.File;

/**
 * Where the SDK keeps what it downloads: a folder of the app's files, one folder per video.
 */
public final class DownloadStorage {
    private DownloadStorage() {
    }

    public static File getDownloadDir(Context context) {
        return new File(context.getFilesDir(), "vdo_downloads");
    }
}
