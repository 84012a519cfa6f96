package offline;

/**
 * What to download of a video: its options and the indices of the chosen tracks among them.
 */
public class DownloadRequest {
    public final DownloadOptions mediaInfo;
    public final int[] trackIndices;

    public DownloadRequest(DownloadOptions options, int[] selectedIds) {
        this.mediaInfo = options;
        // The array is kept as given, not copied, so later changes to it show through.
        this.trackIndices = selectedIds;
    }
}
