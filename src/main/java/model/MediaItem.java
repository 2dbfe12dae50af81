/*
 * Carries one creation between screens as a Parcelable. writeToParcel and the Parcel constructor
 * must handle id, uri, path and title in the same order, because a Parcel is read back by
 * position; a new field must be added at the same place in both.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/** A creation in MediaStore: its id, content Uri, path (the Uri the share screen reads) and title. */
public class MediaItem implements Parcelable {
    private long id;
    private String uri;
    private String path;
    private String title;

    public MediaItem() {
    }

    protected MediaItem(Parcel in) {
        id = in.readLong();
        uri = in.readString();
        path = in.readString();
        title = in.readString();
    }

    /**
     * Android finds this static CREATOR field by name to rebuild items, as happens when
     * CreationsTest reads the share intent's extras.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(uri);
        dest.writeString(path);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
