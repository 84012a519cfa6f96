package offline;

/**
 * The types through which apps follow and find their downloads.
 */
public final class DownloadManager {
    private DownloadManager() {
    }

    /** Hears what happens to downloads, by media id. */
    public interface Listener {
        /**
         * Each callback gets the media id and the entry as it stands then. onDeleted gets no
         * entry, since the download is gone.
         */
        void onQueued(String mediaId, DownloadEntry entry);

        void onChanged(String mediaId, DownloadEntry entry);

        void onCompleted(String mediaId, DownloadEntry entry);

        void onFailed(String mediaId, DownloadEntry entry);

        void onDeleted(String mediaId);
    }

    /** Which downloads to list: by media ids and by statuses, each matching all while unset. */
    public static class Query {
        public String[] mediaIds;
        /**
         * Holds DownloadEntry's STATUS_ values, not media3 download states.
         */
        public int[] statuses;

        public Query setMediaIds(String[] mediaIds) {
            this.mediaIds = mediaIds;
            return this;
        }

        public Query setStatuses(int[] statuses) {
            this.statuses = statuses;
            return this;
        }
    }
}
