/*
 * Stand-in for Google Cast, which no registry here serves: the kind and size of image wanted.
 */
package com.google.android.gms.cast.framework.media;

public class ImageHints {
    private final int type;

    /** No image is fetched here, so only the kind of place is kept. */
    public ImageHints(int type, int widthInPixels, int heightInPixels) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
