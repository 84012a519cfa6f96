package search;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import A6.CaptionListener;
import A6.CaptionParser;
import A6.CaptionTrackSelection;
import app.drm.VdoExoPlayerBase;
import v6.OfflineSource;

/**
 * Searches a caption file for a text: fetches and parses the file off the main thread, and hands
 * the captions whose text holds the query, whatever its case, to the listener on the main thread.
 */
public class CaptionSearcher {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void search(OfflineSource track, String query, CaptionListener listener) {
        // Without a track or URL the error comes at once, on the caller's thread.
        if (track == null || track.getUrl() == null) {
            listener.onError(CaptionListener.CaptionError.CAPTION_NOT_SELECTED);
            return;
        }
        // A new thread per search, so an earlier search's result can arrive after a later one.
        new Thread(() -> {
            try (InputStream stream = new URL(track.getUrl()).openStream()) {
                // Locale.ROOT keeps matching apart from the device language, as in Turkish with
                // its dotless i. An empty query matches every caption; a null one ends in the
                // error path.
                String needle = query.toLowerCase(Locale.ROOT);
                List<CaptionTrackSelection> found = new ArrayList<>();
                for (CaptionTrackSelection caption : new CaptionParser().parse(stream).getCaptions()) {
                    if (caption.getText().toLowerCase(Locale.ROOT).contains(needle)) found.add(caption);
                }
                mainHandler.post(() -> listener.onLoaded(found));
            } catch (Exception e) {
                // the player's own caption loading maps the failure to its error the same way
                mainHandler.post(() -> VdoExoPlayerBase.reportSubtitleError(e, listener));
            }
        }).start();
    }
}
