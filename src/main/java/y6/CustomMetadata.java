/*
 * Holds the app's replacement title, description and artwork for a video, and carries them across
 * a Parcel. The Parcel constructor reads the three values in the same order that writeToParcel
 * writes them.
 */
package y6;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A title, description and artwork that the app gives a video in place of its metadata's.
 */
public class CustomMetadata implements Parcelable {
    private final String title;
    private final String description;
    private final Uri artworkUri;

    public CustomMetadata(String title, String description, Uri artworkUri) {
        this.title = title;
        this.description = description;
        this.artworkUri = artworkUri;
    }

    /**
     * The reads must stay in the order that writeToParcel writes: title, description, then the
     * artwork Uri.
     */
    protected CustomMetadata(Parcel in) {
        title = in.readString();
        description = in.readString();
        artworkUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Uri getArtworkUri() {
        return artworkUri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        // Uri is itself Parcelable, so it is written with its flags and read back using Uri's
        // class loader.
        dest.writeParcelable(artworkUri, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are reported.
        return 0;
    }

    public static final Creator<CustomMetadata> CREATOR = new Creator<CustomMetadata>() {
        @Override
        public CustomMetadata createFromParcel(Parcel in) {
            return new CustomMetadata(in);
        }

        @Override
        public CustomMetadata[] newArray(int size) {
            return new CustomMetadata[size];
        }
    };
}
