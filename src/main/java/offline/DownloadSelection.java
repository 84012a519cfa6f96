package offline;

/**
 * A download to enqueue: the request, the title and description to show for it, and the folder
 * that its files go to.
 */
public class DownloadSelection {
    public final DownloadRequest selection;
    public final String displayTitle;
    public final String displayDescription;
    public final String downloadLocation;

    public DownloadSelection(DownloadRequest selection, String displayTitle, String displayDescription,
                             String downloadLocation) {
        this.selection = selection;
        this.displayTitle = displayTitle;
        this.displayDescription = displayDescription;
        this.downloadLocation = downloadLocation;
    }

    /** A selection shown with the video's own title and description. */
    public static class Builder {
        private final DownloadRequest request;

        public Builder(DownloadRequest request) {
            this.request = request;
        }

        public DownloadSelection build() {
            DownloadOptions.Metadata metadata = request.mediaInfo.metadata;
            // No location is set, so downloadLocation is null. The title and description are the
            // metadata's and may be null.
            return new DownloadSelection(request, metadata.title, metadata.description, null);
        }
    }
}
