/*
 * Enqueues a download after its options have been fetched, reusing the track choice Dart sent with
 * the enqueue call. The nested "arguments" map from that call is decoded against the fresh options
 * by PlayerValueCodec. Only the track indices are carried over into a new request. A failed fetch
 * is ignored, so nothing is queued and Dart gets no event.
 */
package ralronia.flutter;

import java.util.HashMap;

import download.DownloadController;

import v6.VdoErrorInfo;

import offline.DownloadOptions;
import offline.DownloadRequest;
import offline.DownloadSelection;
import offline.OptionsDownloader;

/**
 * Enqueues the download chosen on the Flutter side once fresh download options have been fetched.
 */
class EnqueueCallback implements OptionsDownloader.OptionsListener {
    final VdoFlutterPlugin plugin;
    final HashMap<String, Object> arguments;
    final DownloadController downloadController;

    EnqueueCallback(VdoFlutterPlugin plugin, HashMap<String, Object> arguments, DownloadController downloadController) {
        this.plugin = plugin;
        this.arguments = arguments;
        this.downloadController = downloadController;
    }

    @Override
    public void onOptionsReceived(DownloadOptions downloadOptions) {
        DownloadSelection dSelection = PlayerValueCodec.decodeDownloadSelection(downloadOptions, (HashMap<String, Object>) arguments.get("arguments"));

        // Only the decoded trackIndices are kept; the request is rebuilt from the newly received
        // options rather than reusing the decoded selection as-is.
        DownloadRequest downloadRequest = new DownloadRequest(downloadOptions, dSelection.selection.trackIndices);
        DownloadSelection newDownloadSelection = new DownloadSelection.Builder(downloadRequest).build();
        downloadController.enqueue(newDownloadSelection);
    }

    @Override
    public void onOptionsNotReceived(VdoErrorInfo vdoError) {
        // do nothing;
    }
}
