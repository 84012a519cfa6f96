package app.preload;

/**
 * How much of a video a precache keeps: the bytes of its manifest and first segments, in MB.
 */
public class PreloadConfig {
    private long cacheSizeMb = 50;

    public long getCacheSizeMb() {
        return cacheSizeMb;
    }

    /**
     * Takes an int but keeps a long; without a call the cache is 50 MB.
     */
    public PreloadConfig setCacheSizeInMb(int cacheSizeMb) {
        this.cacheSizeMb = cacheSizeMb;
        return this;
    }
}
