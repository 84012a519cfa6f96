package media;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import offline.download.DownloadManagerHolder;

/**
 * Finds a video's manifest on the device: a DASH or HLS manifest in the video's download folder.
 */
public final class MediaUriResolver {
    /**
     * DASH is tried before HLS, so a folder that holds both resolves to the .mpd.
     */
    private static final String[] MANIFESTS = {"manifest.mpd", "index.m3u8"};

    private MediaUriResolver() {
    }

    /** The local manifest of the video, or null when it has none. */
    public static Uri resolve(Context context, String mediaId, String metadata, String contentId) {
        if (mediaId == null) return null;
        // Each video's files sit in a folder named by its media id under the download directory.
        File folder = new File(DownloadManagerHolder.getDownloadDirectory(context), mediaId);
        for (String name : MANIFESTS) {
            File manifest = new File(folder, name);
            // Only an existing regular file counts.
            if (manifest.isFile()) return Uri.fromFile(manifest);
        }
        return null;
    }
}
