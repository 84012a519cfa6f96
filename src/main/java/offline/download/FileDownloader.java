package offline.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import n6.DiagUtils;

/**
 * Saves a download's poster and caption files, one at a time off the main thread, and tells the
 * listener on the main thread when each file's fetch has ended. A file that fails is only logged,
 * and is not there.
 */
public class FileDownloader {
    /** Hears of each file fetched, by the media id it belongs to. */
    public interface Listener {
        void onFileDownloaded(String contentId);
    }

    /**
     * Static and single-threaded: every downloader's files are fetched one at a time, in the order
     * asked.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void download(String url, String path, String mediaId) {
        executor.execute(() -> {
            try {
                save(url, new File(path));
            } catch (IOException e) {
                DiagUtils.logError("FileDownloader", Log.getStackTraceString(e));
            }
            // Sent after a failure as well; the listener is read only when the fetch ends, so one
            // set later is still called.
            if (listener != null) mainHandler.post(() -> listener.onFileDownloaded(mediaId));
        });
    }

    private static void save(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status but 200, 206 or 304 included, fails the file.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            File parent = file.getParentFile();
            // Missing parent folders are made; a parent that exists as a plain file fails the
            // save.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read gives -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
    }
}
