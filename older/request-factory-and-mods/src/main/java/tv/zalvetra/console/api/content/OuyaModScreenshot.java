/*
 * Holds one screenshot of a mod: a full image, a thumbnail scaled from it, and a UUID, with title,
 * author and category carried as text. Only the UUID and text fields are parceled, and image
 * loading is handed to OuyaContent.
 */
package tv.zalvetra.console.api.content;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class OuyaModScreenshot implements Parcelable {

    public static interface ImageLoadedListener {
        public void onLoaded(OuyaModScreenshot screenshot);
        public void onFailure(OuyaModScreenshot screenshot);
    }

    private int version = 1;
    private String uuid;
    private String title;
    private String author;
    private String category;
    private Bitmap thumbnail;
    private Bitmap image;

    OuyaModScreenshot() {
        uuid = UUID.randomUUID().toString();
    }

    OuyaModScreenshot(Bitmap image) {
        this();
        this.image = image;
        // The thumbnail is scaled to exactly 366 by 206 without filtering, whatever the source's
        // aspect ratio.
        this.thumbnail = Bitmap.createScaledBitmap(image, 366, 206, false);
    }

    OuyaModScreenshot(String uuid, Bitmap image) {
        // Chains through the bitmap constructor, so the random UUID it sets is replaced here by
        // the given one.
        this(image);
        this.uuid = uuid;
    }

    String getUuid() {
        return uuid;
    }

    public void load(ImageLoadedListener imageLoadedListener) {
        OuyaContent.getInstance().loadImage(this, imageLoadedListener);
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Parcelable methods
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Bitmaps are not written, so a screenshot read back from a parcel has null image and
        // thumbnail.
        dest.writeInt(version);

        dest.writeString(uuid);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(category);
    }

    public static final Creator<OuyaModScreenshot> CREATOR = new Creator<OuyaModScreenshot>() {

        public OuyaModScreenshot createFromParcel(Parcel in) {
            // Starts from the no-argument constructor, whose random UUID is then overwritten by
            // the parceled one.
            OuyaModScreenshot screenshot = new OuyaModScreenshot();
            screenshot.version = in.readInt();

            screenshot.uuid = in.readString();
            screenshot.title = in.readString();
            screenshot.author = in.readString();
            screenshot.category = in.readString();

            return screenshot;
        }

        public OuyaModScreenshot[] newArray(int size) {
            return new OuyaModScreenshot[size];
        }

    };

}
