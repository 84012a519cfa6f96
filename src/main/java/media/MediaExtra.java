/*
 * Carries one string so that it can travel in an Intent or Bundle. The string is written and read
 * back as the parcel's only value, in the same order.
 */
package media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app's extra data for a video, Base64 text that the metadata is parsed with.
 */
public class MediaExtra implements Parcelable {
    private final String data;

    public MediaExtra(String data) {
        this.data = data;
    }

    protected MediaExtra(Parcel in) {
        // This reads back exactly what writeToParcel writes, including a null string.
        data = in.readString();
    }

    public String getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors, so no flags are set.
        return 0;
    }

    /**
     * Android requires this static CREATOR to rebuild instances and arrays from a parcel.
     */
    public static final Creator<MediaExtra> CREATOR = new Creator<MediaExtra>() {
        @Override
        public MediaExtra createFromParcel(Parcel in) {
            return new MediaExtra(in);
        }

        @Override
        public MediaExtra[] newArray(int size) {
            return new MediaExtra[size];
        }
    };
}
