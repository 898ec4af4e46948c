/*
 * Holds one mod screenshot, either as a type and remote URLs or as an in-memory bitmap with a 366
 * by 206 thumbnail made from it, and hands image loading to the OuyaContent singleton. Only the
 * version, UUID, type and URLs are parcelled, so a received copy has no bitmaps.
 */
package tv.zalvetra.console.api.content;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class OuyaModScreenshot implements Parcelable {

    public interface ImageLoadedListener {
        void onLoaded(OuyaModScreenshot screenshot);
        void onFailure(OuyaModScreenshot screenshot);
    }

    private int parcelVersion = 1;

    private String uuid;
    private String type;
    private String thumbnailUrl;
    private String imageUrl;
    private Bitmap thumbnail;
    private Bitmap image;

    OuyaModScreenshot() {
        uuid = UUID.randomUUID().toString();
    }

    OuyaModScreenshot(String type, String thumbnailUrl, String imageUrl) {
        this();

        this.type = type;
        this.thumbnailUrl = thumbnailUrl;
        this.imageUrl = imageUrl;
    }

    OuyaModScreenshot(Bitmap image) {
        this();

        setImage(image);
    }

    OuyaModScreenshot(String uuid, Bitmap image) {
        // Runs the bitmap constructor first, which assigns a random UUID, then replaces it with
        // the given one.
        this(image);

        this.uuid = uuid;
    }

    String getType() {
        return type;
    }

    String getThumbnailUrl() {
        return thumbnailUrl;
    }

    String getImageUrl() {
        return imageUrl;
    }

    String getUuid() {
        return uuid;
    }

    void setImage(Bitmap image) {
        this.image = image;
        // Scaled without filtering to a fixed 366 by 206, whatever the source's aspect ratio.
        this.thumbnail = Bitmap.createScaledBitmap(image, 366, 206, false);
    }

    public void load(ImageLoadedListener listener) {
        OuyaContent.getInstance().loadScreenshot(this, listener);
    }

    public Bitmap getThumbnail() {
        // A recycled bitmap can no longer be drawn, so it is dropped and null returned; callers
        // treat null as not loaded.
        if (thumbnail != null && thumbnail.isRecycled()) {
            thumbnail = null;
        }
        return thumbnail;
    }

    public Bitmap getImage() {
        if (image != null && image.isRecycled()) {
            image = null;
        }
        return image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(parcelVersion);
        parcel.writeString(uuid);
        parcel.writeString(type);
        parcel.writeString(thumbnailUrl);
        parcel.writeString(imageUrl);
    }

    public static final Parcelable.Creator<OuyaModScreenshot> CREATOR = new Parcelable.Creator<OuyaModScreenshot>() {
        @Override
        public OuyaModScreenshot createFromParcel(Parcel in) {
            OuyaModScreenshot screenshot = new OuyaModScreenshot();

            // Reads in the order writeToParcel wrote; the no-argument constructor's random UUID is
            // overwritten, and both bitmaps stay null.
            screenshot.parcelVersion = in.readInt();
            screenshot.uuid = in.readString();
            screenshot.type = in.readString();
            screenshot.thumbnailUrl = in.readString();
            screenshot.imageUrl = in.readString();

            return screenshot;
        }

        @Override
        public OuyaModScreenshot[] newArray(int size) {
            return new OuyaModScreenshot[size];
        }
    };
}
