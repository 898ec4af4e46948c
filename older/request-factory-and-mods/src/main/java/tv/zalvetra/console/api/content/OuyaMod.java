/*
 * Models a user-made content item (a mod) with its metadata, tags, files, screenshots and
 * dependencies, and carries it between Android components as a Parcelable. Getters hand back
 * unmodifiable views of the mod's own lists. Rating, flagging, deleting, publishing, loading
 * screenshots and opening files are forwarded to the OuyaContent singleton. Changes are staged in
 * the inner Editor, which copies the mod's fields on revert, checks them on save, writes them back
 * into the outer object and then asks OuyaContent to save. publish saves any open edit session
 * first and publishes only once that save succeeds.
 */
package tv.zalvetra.console.api.content;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class OuyaMod implements Parcelable {

    private final static String TAG = OuyaMod.class.getSimpleName();

    /**
     * Written first to the parcel; readFromParcel overwrites it with the sender's value but never
     * branches on it.
     */
    private int version = 1;
    private String title;
    private String author;
    private String category;
    private String description;
    private ArrayList<String> tags;
    private String metaData;
    private ArrayList<OuyaMod> dependencies;
    private String uuid;
    private Date createdDate;
    private Date updatedDate;
    /**
     * Boxed so null can mean no revision; the constructor starts both at -1, writeToParcel writes
     * null as -1, and readFromParcel maps any negative value back to null.
     */
    private Integer installedRevision;
    private Integer latestRevision;
    private int ratingCount;
    private float ratingAverage;
    private boolean flagged;
    private boolean published;
    private ArrayList<OuyaModScreenshot> screenshots = new ArrayList<OuyaModScreenshot>();
    private ArrayList<String> filenames = new ArrayList<String>();
    private boolean ownedByCurrentUser;
    private String previewUrl;
    private String sourceUrl;
    private long fileSize;
    private String checksum;

    /**
     * Set once getScreenshots has asked OuyaContent to load screenshots, so later calls return the
     * existing list without asking again.
     */
    private boolean screenshotsLoaded;

    /**
     * A single Editor per mod, reused across edit sessions; its editing flag marks whether a
     * session is open.
     */
    private Editor editor;

    /**
     * Package-private: a new mod gets a random UUID, empty tag and dependency lists, created and
     * updated times of now, and -1 for both revisions. CREATOR also starts from this before
     * overwriting fields from a parcel.
     */
    OuyaMod() {
        uuid = UUID.randomUUID().toString();
        tags = new ArrayList<String>();
        dependencies = new ArrayList<OuyaMod>();
        installedRevision = -1;
        latestRevision = -1;
        createdDate = new Date();
        updatedDate = new Date();
        editor = new Editor();
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getTags() {
        return Collections.unmodifiableList(tags);
    }

    public String getMetaData() {
        return metaData;
    }

    public List<OuyaMod> getDependencies() {
        return Collections.unmodifiableList(dependencies);
    }

    public String getUUID() {
        return uuid;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public Integer getInstalledRevision() {
        return installedRevision;
    }

    public Integer getLatestRevision() {
        return latestRevision;
    }

    public boolean isInstalled() {
        return installedRevision != null;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public float getRatingAverage() {
        return ratingAverage;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean isOwnedByCurrentUser() {
        return ownedByCurrentUser;
    }

    public boolean isPublished() {
        return published;
    }

    /**
     * Adds straight to the mod's own list, outside any Editor session; a later revert copies it
     * into the editor's staged list.
     */
    public void addScreenshot(Bitmap image) {
        screenshots.add(new OuyaModScreenshot(image));
    }

    void clearScreenshots() {
        screenshots.clear();
    }

    /**
     * Keeps the given screenshot UUID instead of the random one a new screenshot would get.
     */
    void addLoadedScreenshot(String screenshotUuid, Bitmap image) {
        screenshots.add(new OuyaModScreenshot(screenshotUuid, image));
    }

    public List<OuyaModScreenshot> getScreenshots() {
        if (!screenshotsLoaded) {
            OuyaContent.getInstance().loadScreenshots(this);
            screenshotsLoaded = true;
        }
        return Collections.unmodifiableList(screenshots);
    }

    public InputStream openFile(String filename) {
        // Wrapping the descriptor from OuyaContent means closing the returned stream also closes
        // the descriptor.
        return new ParcelFileDescriptor.AutoCloseInputStream(OuyaContent.getInstance().openFile(this, filename));
    }

    public List<String> getFilenames() {
        return Collections.unmodifiableList(filenames);
    }

    public void rate() {
        OuyaContent.getInstance().rate(this);
    }

    public void flag() {
        OuyaContent.getInstance().flag(this);
    }

    /**
     * Returns the editor only when the mod is owned by the current user and OuyaContent.canEdit
     * allowed it at the last revert, otherwise null. revert runs only if no session is open, so an
     * unfinished session is resumed with its staged changes intact rather than reset.
     */
    public Editor edit() {
        if (ownedByCurrentUser) {
            if (!editor.editing) {
                editor.revert();
            }

            if (editor.owned) {
                return editor;
            }
        }

        return null;
    }

    public void delete() {
        OuyaContent.getInstance().delete(this);
    }

    /**
     * With an open edit session the staged changes are saved first, and publishing starts only
     * from the save's onSuccess callback; a save error or a check failure in save reaches the
     * listener's onError instead. With no open session the mod is published as it stands.
     */
    public void publish(final OuyaContent.PublishListener publishListener) {
        if (editor != null && editor.editing) {
            try {
                editor.save(new OuyaContent.SaveListener() {
                    @Override
                    public void onSuccess(OuyaMod mod) {
                        OuyaContent.getInstance().publish(OuyaMod.this, publishListener);
                    }

                    @Override
                    public void onError(OuyaMod mod, int errorCode, String message) {
                        publishListener.onError(mod, errorCode, message);
                    }
                });
            } catch (OuyaModException e) {
                Log.e(TAG, "Unable to publish", e);
                // The exception's code from Editor.save (1 to 5) is passed on, with a fixed
                // message.
                publishListener.onError(this, e.getCode(), "Unable to publish");
            }
        } else {
            OuyaContent.getInstance().publish(this, publishListener);
        }
    }

    public void unpublish(OuyaContent.UnpublishListener unpublishListener) {
        OuyaContent.getInstance().unpublish(this, unpublishListener);
    }

    /**
     * Stages changes in its own copies, so nothing reaches the outer mod until save's checks pass.
     */
    public final class Editor {

        private String title;
        private String category;
        private String description;
        private String metaData;
        private ArrayList<String> tags;
        private ArrayList<String> filenames;
        private ArrayList<OuyaModScreenshot> screenshots;
        /**
         * Keyed by dependency UUID, so adding the same mod twice keeps one entry and removal works
         * by UUID alone.
         */
        private HashMap<String, OuyaMod> dependencies;
        /**
         * Result of OuyaContent.canEdit at the last revert; save and the file and screenshot
         * methods require it.
         */
        private boolean owned;
        private boolean editing;

        private Editor() {
        }

        /**
         * Starts or restarts a session, discarding staged changes by copying the mod's current
         * values into new lists, so staged edits never touch the mod's own lists. The copies are
         * shallow: screenshot objects are shared with the mod.
         */
        public void revert() {
            editing = true;
            title = OuyaMod.this.title;
            category = OuyaMod.this.category;
            description = OuyaMod.this.description;
            metaData = OuyaMod.this.metaData;
            tags = new ArrayList<String>(OuyaMod.this.tags);
            filenames = new ArrayList<String>(OuyaMod.this.filenames);
            screenshots = new ArrayList<OuyaModScreenshot>(OuyaMod.this.screenshots);
            owned = OuyaContent.getInstance().canEdit(OuyaMod.this);

            // Rebuilt from the mod's dependency list; entries with the same UUID collapse to the
            // last one.
            dependencies = new HashMap<String, OuyaMod>();
            for (OuyaMod dependency : OuyaMod.this.dependencies) {
                dependencies.put(dependency.getUUID(), dependency);
            }
        }

        /**
         * Checks run in this order and throw the first failing code: 1 when neither editor nor mod
         * has a title, 2 likewise for category, 4 for no tags, 3 for no screenshots; 5 when the
         * editor is not owned or no session is open. A failed check leaves the mod and the session
         * unchanged. On success the staged values are copied into the mod, the session ends and
         * the mod goes to OuyaContent.save.
         */
        public void save(OuyaContent.SaveListener saveListener) throws OuyaModException {
            if (owned && editing) {
                // A null staged title passes if the mod already has one; the copy below skips null
                // so the mod keeps its current title.
                if (title == null && OuyaMod.this.title == null) {
                    throw new OuyaModException(1);
                }

                if (category == null && OuyaMod.this.category == null) {
                    throw new OuyaModException(2);
                }

                if (tags.size() == 0) {
                    throw new OuyaModException(4);
                }

                if (screenshots.size() == 0) {
                    throw new OuyaModException(3);
                }

                if (title != null) {
                    OuyaMod.this.title = title;
                }

                if (category != null) {
                    OuyaMod.this.category = category;
                }

                // Unlike title and category, a null description or metadata here clears the mod's
                // value.
                OuyaMod.this.description = description;
                OuyaMod.this.metaData = metaData;

                // Cleared and refilled instead of replaced, so unmodifiable views handed out
                // earlier keep showing the mod's current contents.
                OuyaMod.this.tags.clear();
                OuyaMod.this.tags.addAll(tags);

                OuyaMod.this.screenshots.clear();
                OuyaMod.this.screenshots.addAll(screenshots);

                OuyaMod.this.dependencies.clear();
                // Order comes from HashMap iteration, so it need not match the order dependencies
                // were added.
                OuyaMod.this.dependencies.addAll(dependencies.values());

                // Cleared before the OuyaContent call, so the next edit() reverts to these saved
                // values even if that save then reports an error.
                editing = false;

                OuyaContent.getInstance().save(OuyaMod.this, saveListener);
            } else {
                throw new OuyaModException(5);
            }
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setMetadata(String metaData) {
            this.metaData = metaData;
        }

        /**
         * Duplicates are ignored; this and the other setters check neither owned nor editing,
         * which only save enforces.
         */
        public void addTag(String tag) {
            if (!tags.contains(tag)) {
                tags.add(tag);
            }
        }

        public void removeTag(String tag) {
            tags.remove(tag);
        }

        /**
         * The file is created through OuyaContent immediately, not at save, and its name is added
         * to the staged list; closing the stream closes the descriptor.
         */
        public OutputStream newFile(String filename) {
            if (owned && editing) {
                ParcelFileDescriptor fd = OuyaContent.getInstance().createFile(OuyaMod.this, filename);
                filenames.add(filename);
                return new ParcelFileDescriptor.AutoCloseOutputStream(fd);
            }

            return null;
        }

        /**
         * Deletes through OuyaContent immediately; remove drops only the first matching name from
         * the staged list.
         */
        public void deleteFile(String filename) {
            if (owned && editing) {
                OuyaContent.getInstance().deleteFile(OuyaMod.this, filename);
                filenames.remove(filename);
            }
        }

        /**
         * Returns the new screenshot so it can later be passed to removeScreenshot; null without
         * an owned, open session.
         */
        public OuyaModScreenshot addScreenshot(Bitmap image) {
            if (owned && editing) {
                OuyaModScreenshot screenshot = new OuyaModScreenshot(image);
                screenshots.add(screenshot);
                return screenshot;
            }
            return null;
        }

        public void removeScreenshot(OuyaModScreenshot screenshot) {
            if (owned && editing) {
                // Matches by identity, since OuyaModScreenshot does not override equals.
                screenshots.remove(screenshot);
            }
        }

        public void addDependency(OuyaMod dependency) {
            dependencies.put(dependency.getUUID(), dependency);
        }

        public void removeDependency(OuyaMod dependency) {
            dependencies.remove(dependency.getUUID());
        }

    }

    String getPreviewUrl() {
        return previewUrl;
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
        // The write order is the parcel format; readFromParcel must read the same fields in the
        // same order.
        dest.writeInt(version);

        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(category);
        dest.writeString(description);
        dest.writeStringList(tags);
        dest.writeString(metaData);
        dest.writeString(uuid);

        dest.writeLong(createdDate.getTime());
        dest.writeLong(updatedDate.getTime());

        // Null revisions are written as -1, which readFromParcel turns back into null.
        dest.writeInt(installedRevision != null ? installedRevision : -1);
        dest.writeInt(latestRevision != null ? latestRevision : -1);

        dest.writeInt(ratingCount);
        dest.writeFloat(ratingAverage);
        dest.writeByte(flagged ? (byte)1 : (byte)0);
        dest.writeByte(published ? (byte)1 : (byte)0);

        // Lists are copied into arrays for writeParcelableArray; each screenshot writes only its
        // UUID and text fields, not its bitmaps.
        OuyaModScreenshot screenshots[] = new OuyaModScreenshot[this.screenshots.size()];
        this.screenshots.toArray(screenshots);
        dest.writeParcelableArray(screenshots, 0);

        dest.writeStringList(filenames);

        OuyaMod dependencies[] = new OuyaMod[this.dependencies.size()];
        this.dependencies.toArray(dependencies);
        dest.writeParcelableArray(dependencies, 0);

        dest.writeString(previewUrl);
        dest.writeString(sourceUrl);
        dest.writeLong(fileSize);
        dest.writeString(checksum);

        dest.writeByte(ownedByCurrentUser ? (byte)1 : (byte)0);

    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; the version is stored but not
     * checked.
     */
    public void readFromParcel(Parcel in) {
        version = in.readInt();

        title = in.readString();
        author = in.readString();
        category = in.readString();
        description = in.readString();
        tags = in.createStringArrayList();
        metaData = in.readString();
        uuid = in.readString();

        createdDate = new Date(in.readLong());
        updatedDate = new Date(in.readLong());

        installedRevision = in.readInt();
        latestRevision = in.readInt();

        ratingCount = in.readInt();
        ratingAverage = in.readFloat();
        flagged = in.readByte() > 0;
        published = in.readByte() > 0;

        Parcelable screenshots[] = in.readParcelableArray(OuyaModScreenshot.class.getClassLoader());
        if (screenshots != null) {
            // Arrays.copyOf with a target array type converts the Parcelable[] into typed
            // elements; the existing list is cleared rather than replaced.
            OuyaModScreenshot[] castedScreenshots = Arrays.copyOf(screenshots, screenshots.length, OuyaModScreenshot[].class);

            this.screenshots.clear();
            Collections.addAll(this.screenshots, castedScreenshots);
        }

        filenames = in.createStringArrayList();

        Parcelable dependencies[] = in.readParcelableArray(OuyaMod.class.getClassLoader());
        if (dependencies != null) {
            OuyaMod[] castedDependencies = Arrays.copyOf(dependencies, dependencies.length, OuyaMod[].class);

            this.dependencies.clear();
            Collections.addAll(this.dependencies, castedDependencies);

            screenshotsLoaded = false;
        }

        previewUrl = in.readString();
        sourceUrl = in.readString();
        fileSize = in.readLong();
        checksum = in.readString();

        ownedByCurrentUser = in.readByte() > 0;

        // Any negative revision, such as the -1 written for null, becomes null again.
        if (installedRevision < 0) {
            installedRevision = null;
        }

        if (latestRevision < 0) {
            latestRevision = null;
        }
    }

    /**
     * Builds a default mod first, so its list fields and editor exist, then overwrites the fields
     * from the parcel.
     */
    public static final Creator<OuyaMod> CREATOR = new Creator<OuyaMod>() {

        public OuyaMod createFromParcel(Parcel in) {
            OuyaMod mod = new OuyaMod();
            mod.readFromParcel(in);
            return mod;
        }

        public OuyaMod[] newArray(int size) {
            return new OuyaMod[size];
        }

    };

}
