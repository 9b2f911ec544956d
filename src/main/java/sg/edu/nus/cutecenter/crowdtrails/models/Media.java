/*
 * Holds one server media item (type, url, numeric id and title) as an immutable value that can
 * travel in a Parcel between Android components. The string-id constructors parse the id, and the
 * Parcel methods keep one field order both ways.
 */
package sg.edu.nus.cutecenter.crowdtrails.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo or audio file on the server, reached through its url.
 */
public class Media implements Parcelable {
    private final String mediaType;
    private final String url;
    private final int mediaId;
    private final String title;

    public Media(String mediaType, String url, int mediaId) {
        // Without a title the item gets an empty one.
        this(mediaType, url, mediaId, "");
    }

    public Media(String mediaType, String url, int mediaId, String title) {
        this.mediaType = mediaType;
        this.url = url;
        this.mediaId = mediaId;
        this.title = title;
    }

    // The parsers of the fragments pass the id as text.
    public Media(String mediaType, String url, String mediaId) {
        // Non-numeric text makes Integer.parseInt throw NumberFormatException: "12" works, "12a"
        // does not.
        this(mediaType, url, Integer.parseInt(mediaId));
    }

    public Media(String mediaType, String url, String mediaId, String title) {
        this(mediaType, url, Integer.parseInt(mediaId), title);
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMediaURL() {
        return url;
    }

    public int getMediaId() {
        return mediaId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in createFromParcel: type, url, id, title.
        dest.writeString(mediaType);
        dest.writeString(url);
        dest.writeInt(mediaId);
        dest.writeString(title);
    }

    public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads happen in the written
            // order.
            return new Media(in.readString(), in.readString(), in.readInt(), in.readString());
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
