package y6;

/**
 * The size of the video on screen, in pixels, with the width-to-height ratio of a pixel.
 */
public class VideoSize {
    /**
     * 0 by 0 with a pixel ratio of 1, so getAspectRatio gives 0 for it.
     */
    public static final VideoSize UNKNOWN = new VideoSize(0, 0, 1f);

    public final int width;
    public final int height;
    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height, float pixelWidthHeightRatio) {
        this.width = width;
        this.height = height;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }

    /** Width over height as displayed, 0 while the size is unknown. */
    public float getAspectRatio() {
        // Multiplying by the float first avoids integer division. 1920 by 1080 at ratio 1 gives
        // about 1.78, and 1440 by 1080 at ratio 1.333 gives about 1.78 too.
        return height == 0 ? 0 : width * pixelWidthHeightRatio / height;
    }
}
