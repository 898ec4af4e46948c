/*
 * Holds one mod's listing data and local state, hands its actions (rating, flagging, downloads,
 * deletion, publishing, file and screenshot access) to the OuyaContent singleton, and round-trips
 * itself through an Android Parcel. Changes go through the inner Editor: edit() opens or resumes a
 * session that copies the mod's fields, changes build up in that copy, and save() checks them,
 * writes them back into the mod's lists in place and asks OuyaContent to store the mod. publish()
 * saves any open session before publishing. The package-private setters write fields directly,
 * outside any session.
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
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class OuyaMod implements Parcelable {
    /**
     * Written first by writeToParcel; readFromParcel replaces it with the sender's value, and only
     * values above 1 carry the trailing extraInfo string.
     */
    private int parcelVersion = 2;

    private String title;
    private String author;
    private String category;
    private String description;
    private ArrayList<String> tags;
    private String metadata;
    /**
     * Random by default, but readFromParcel overwrites it with the sender's value, so a parcelled
     * copy keeps the same identity.
     */
    private String uuid = UUID.randomUUID().toString();

    /**
     * Null means no revision; in a Parcel null travels as -1, and any negative value read back
     * becomes null.
     */
    private Integer installedRevision;
    private Integer latestRevision;

    private int ratingCount;
    private float ratingAverage;
    private Float userRating;

    private boolean flagged;
    private boolean published;

    private ArrayList<OuyaModScreenshot> screenshots = new ArrayList<OuyaModScreenshot>();
    private ArrayList<String> filenames = new ArrayList<String>();
    private Editor editor;
    private boolean screenshotsLoaded;
    private ArrayList<OuyaMod> dependencies;
    private boolean ownedByCurrentUser;
    private String packageName;
    private String checksum;
    private String appVersion;
    private long fileSize;
    private String extraInfo;

    private Long downloadId;

    OuyaMod() {
        tags = new ArrayList<String>();
        dependencies = new ArrayList<OuyaMod>();

        installedRevision = -1;
        latestRevision = -1;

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

    /**
     * A read-only view over the live list; setTags and Editor.save refill that list in place, so a
     * held view follows them, but readFromParcel swaps in a new list.
     */
    public List<String> getTags() {
        return Collections.unmodifiableList(tags);
    }

    public String getMetaData() {
        return metadata;
    }

    public List<OuyaMod> getDependencies() {
        return Collections.unmodifiableList(dependencies);
    }

    public String getUUID() {
        return uuid;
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

    public Float getUserRating() {
        return userRating;
    }

    public String getPackage() {
        return packageName;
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

    public boolean isDownloading() {
        return downloadId != null;
    }

    public boolean hasUpdate() {
        // Needs both revisions: installed 3 and latest 5 gives true, while equal numbers or a null
        // on either side gives false.
        return installedRevision != null && latestRevision != null && installedRevision < latestRevision;
    }

    public List<OuyaModScreenshot> getScreenshots() {
        // The first call asks OuyaContent to fill this mod's screenshots and sets the flag, so
        // later calls reuse the list; readFromParcel can clear the flag again.
        if (!screenshotsLoaded)
        {
            OuyaContent.getInstance().loadScreenshots(this);
            screenshotsLoaded = true;
        }
        return Collections.unmodifiableList(screenshots);
    }

    public InputStream openFile(String filename) {
        // A null descriptor is passed on as null; otherwise the stream owns the descriptor and
        // closes it when the stream is closed.
        ParcelFileDescriptor fd = OuyaContent.getInstance().openFileDescriptor(this, filename);
        if (fd != null) {
            return new ParcelFileDescriptor.AutoCloseInputStream(fd);
        }
        else {
            return null;
        }
    }

    public List<String> getFilenames() {
        return Collections.unmodifiableList(filenames);
    }

    public void rate() {
        OuyaContent.getInstance().rateMod(this);
    }

    public void flag() {
        OuyaContent.getInstance().flagMod(this);
    }

    public void reload(OuyaContent.SearchListener listener) {
        OuyaContent.getInstance().refreshMod(this, listener);
    }

    public Editor edit() {
        // Only an owning user gets an editor. With no session open, revert() copies the current
        // fields and stages the mod again; an open session is returned as is, keeping unsaved
        // changes. The result is null when the last staging returned false.
        if (ownedByCurrentUser) {
            if (!editor.editActive) {
                editor.revert();
            }

            if (editor.canEdit) {
                return editor;
            }
        }
        return null;
    }

    public void download(OuyaContent.DownloadListener listener) {
        this.downloadId = OuyaContent.getInstance().startDownload(this, listener);
    }

    public void registerDownloadListener(OuyaContent.DownloadListener listener) {
        // Without a held download id the listener is dropped.
        if (downloadId != null) {
            OuyaContent.getInstance().addDownloadListener(this, listener);
        }
    }

    public void delete(OuyaContent.DeleteListener listener) {
        OuyaContent.getInstance().deleteMod(this, listener);
    }

    public void publish(final OuyaContent.PublishListener listener) {
        // With no open session the mod is published as it stands. Otherwise the edits are saved
        // first and publishing runs only from the save's success callback; a save failure reaches
        // the publish listener's onError with a null last argument.
        if (editor == null || !editor.editActive) {
            OuyaContent.getInstance().publishMod(this, listener);
        }
        else {
            try {
                editor.save(new OuyaContent.SaveListener() {
                    @Override
                    public void onSuccess(OuyaMod mod) {
                        OuyaContent.getInstance().publishMod(OuyaMod.this, listener);
                    }

                    @Override
                    public void onError(OuyaMod mod, int errorCode, String errorMessage) {
                        listener.onError(mod, errorCode, errorMessage, null);
                    }
                });
            }
            catch (OuyaModException e) {
                // Reached when save() rejects the edits in its checks, before any field is written
                // back; the exception's code is passed to the listener.
                Log.e("OuyaMod", "Unable to publish", e);
                listener.onError(this, e.getCode(), "Unable to publish", null);
            }
        }
    }

    public void unpublish(OuyaContent.UnpublishListener listener) {
        OuyaContent.getInstance().unpublishMod(this, listener);
    }

    /**
     * Holds one session's working copies of the editable fields. canEdit records whether
     * OuyaContent staged the mod, and editActive whether a session is open. File and screenshot
     * methods return early, null from the creating ones, unless both hold; the other setters
     * change the copy regardless.
     */
    public final class Editor {
        private String title;
        private String category;
        private String description;
        private String metadata;
        private ArrayList<String> tags;
        private ArrayList<String> files;
        private ArrayList<OuyaModScreenshot> screenshots;
        private HashMap<String, OuyaMod> dependencies;
        private boolean canEdit;
        private boolean editActive;

        /**
         * Built only by OuyaMod; its lists stay null until revert(), so it is used through edit().
         */
        private Editor() {

        }

        /**
         * Starts a session by copying the lists, so edits leave the mod untouched until save. The
         * screenshots are copied through getScreenshots(), so the service's are loaded first and
         * save keeps the ones added here. Dependencies are keyed by UUID, so one mod appears once.
         */
        public void revert() {
            editActive = true;

            title = OuyaMod.this.title;
            category = OuyaMod.this.category;
            description = OuyaMod.this.description;
            metadata = OuyaMod.this.metadata;
            tags = new ArrayList<String>(OuyaMod.this.tags);
            files = new ArrayList<String>(OuyaMod.this.filenames);
            screenshots = new ArrayList<OuyaModScreenshot>(OuyaMod.this.getScreenshots());

            canEdit = OuyaContent.getInstance().stageForEdit(OuyaMod.this);

            dependencies = new HashMap<String, OuyaMod>();
            for (OuyaMod mod : OuyaMod.this.dependencies) {
                dependencies.put(mod.getUUID(), mod);
            }
        }

        public void save(OuyaContent.SaveListener listener) throws OuyaModException {
            // The checks run in this order, and the first failure sets the code: 5 not editable or
            // no open session, 1 no title, 2 no category, 4 no files, 3 no screenshots. A title or
            // category passes when either the working copy or the mod has one.
            if (!canEdit || !editActive) {
                throw new OuyaModException(5);
            }

            if (this.title == null && OuyaMod.this.title == null) {
                throw new OuyaModException(1);
            }
            if (this.category == null && OuyaMod.this.category == null) {
                throw new OuyaModException(2);
            }

            if (files.size() == 0) {
                throw new OuyaModException(4);
            }
            if (screenshots.size() == 0) {
                throw new OuyaModException(3);
            }

            // A null working title or category keeps the mod's value, while description and
            // metadata are copied as is, so a null there clears them.
            if (this.title != null) {
                OuyaMod.this.title = this.title;
            }
            if (this.category != null) {
                OuyaMod.this.category = this.category;
            }

            OuyaMod.this.description = this.description;
            OuyaMod.this.metadata = this.metadata;
            // The mod's lists, its file names among them, are refilled in place, so views handed
            // out earlier by the getters show the saved values.
            OuyaMod.this.tags.clear();
            OuyaMod.this.tags.addAll(this.tags);
            OuyaMod.this.filenames.clear();
            OuyaMod.this.filenames.addAll(files);
            OuyaMod.this.screenshots.clear();
            OuyaMod.this.screenshots.addAll(screenshots);
            OuyaMod.this.dependencies.clear();
            OuyaMod.this.dependencies.addAll(dependencies.values());
            // Closing the session before saveMod makes the next edit() start a fresh copy from the
            // saved fields.
            editActive = false;

            OuyaContent.getInstance().saveMod(OuyaMod.this, listener);
        }

        public void setTitle(String title) {
            // Blank values are ignored, keeping the previous working value; a null argument throws
            // NullPointerException from trim().
            if (title.trim().length() > 0) {
                this.title = title;
            }
        }

        public void setCategory(String category) {
            if (category.trim().length() > 0) {
                this.category = category;
            }
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setMetadata(String metadata) {
            this.metadata = metadata;
        }

        public void addTag(String tag) {
            // Trimmed before the duplicate check, so " fx " and "fx" count as one tag.
            tag = tag.trim();
            if (tag.length() > 0 && !tags.contains(tag)) {
                tags.add(tag);
            }
        }

        public void removeTag(String tag) {
            // Matches exactly, with no trimming, so the stored trimmed form must be passed.
            tags.remove(tag);
        }

        public OutputStream newFile(String filename) {
            if (!canEdit || !editActive) {
                return null;
            }

            // The file is created through OuyaContent at once and its name kept for the next save;
            // a name already listed is added again.
            ParcelFileDescriptor fd = OuyaContent.getInstance().createFileDescriptor(OuyaMod.this, filename);
            files.add(filename);
            return new ParcelFileDescriptor.AutoCloseOutputStream(fd);
        }

        public void deleteFile(String filename) {
            if (!canEdit || !editActive) {
                return;
            }

            // The stored file is removed through OuyaContent at once, not at save; the mod's
            // filenames still list it until save, and a later revert() copies that name back.
            OuyaContent.getInstance().deleteFile(OuyaMod.this, filename);
            this.files.remove(filename);
        }

        public OuyaModScreenshot addScreenshot(Bitmap image) {
            if (!canEdit || !editActive) {
                return null;
            }

            // The new screenshot gets a fresh UUID and a scaled thumbnail; it reaches the mod only
            // when save() copies the working list.
            OuyaModScreenshot screenshot = new OuyaModScreenshot(image);
            screenshots.add(screenshot);

            return screenshot;
        }

        public void removeScreenshot(OuyaModScreenshot screenshot) {
            if (!canEdit || !editActive) {
                return;
            }

            screenshots.remove(screenshot);
        }

        public void addDependency(OuyaMod mod) {
            // Keyed by UUID, so adding the same mod again replaces its entry; neither dependency
            // method checks canEdit or editActive.
            dependencies.put(mod.getUUID(), mod);
        }

        public void removeDependency(OuyaMod mod) {
            dependencies.remove(mod.getUUID());
        }
    }

    /**
     * These package-private setters write straight into the mod, bypassing the Editor's blank
     * checks and session state.
     */
    void setTitle(String title) {
        this.title = title;
    }

    void setCategory(String category) {
        this.category = category;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setMetaData(String metadata) {
        this.metadata = metadata;
    }

    void clearScreenshots() {
        this.screenshots.clear();
    }

    void addRemoteScreenshot(String type, String thumbnailUrl, String imageUrl) {
        this.screenshots.add(new OuyaModScreenshot(type, thumbnailUrl, imageUrl));
    }

    void addLoadedScreenshot(String uuid, Bitmap bmp) {
        this.screenshots.add(new OuyaModScreenshot(uuid, bmp));
    }

    void addFilename(String filename) {
        this.filenames.add(filename);
    }

    void clearFilenames() {
        this.filenames.clear();
    }

    void setRating(int ratingCount, float ratingAverage) {
        this.ratingCount = ratingCount;
        this.ratingAverage = ratingAverage;
    }

    void setUserRating(Float userRating) {
        this.userRating = userRating;
    }

    void setDownloadId(Long id) {
        this.downloadId = id;
    }

    Long getDownloadId() {
        return downloadId;
    }

    void setRevisions(Integer installed, Integer latest) {
        this.installedRevision = installed;
        this.latestRevision = latest;
    }

    void setPublished(boolean published) {
        this.published = published;
    }

    void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    void setTags(List<String> tags) {
        // Refilled in place, so views already returned by getTags() follow the change.
        this.tags.clear();
        this.tags.addAll(tags);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The field order must match readFromParcel exactly, since a Parcel carries no field
        // names; the version goes first so the reader knows whether extraInfo follows.
        parcel.writeInt(parcelVersion);

        parcel.writeString(title);
        parcel.writeString(author);
        parcel.writeString(category);
        parcel.writeString(description);
        parcel.writeStringList(tags);
        parcel.writeString(metadata);
        parcel.writeString(uuid);

        // Primitive writes cannot hold null, so null revisions and a null userRating go out as -1;
        // readFromParcel turns any negative value back into null.
        parcel.writeInt(installedRevision != null ? installedRevision : -1);
        parcel.writeInt(latestRevision != null ? latestRevision : -1);
        parcel.writeInt(ratingCount);
        parcel.writeFloat(ratingAverage);
        parcel.writeFloat(userRating == null ? -1 : userRating);
        parcel.writeByte((byte)(flagged ? 1 : 0));
        parcel.writeByte((byte)(published ? 1 : 0));

        // Screenshots travel as nested parcelables that carry no bitmaps; dependencies below are
        // written as full OuyaMod parcels, nested in turn.
        OuyaModScreenshot[] ssArray = new OuyaModScreenshot[screenshots.size()];
        screenshots.toArray(ssArray);
        parcel.writeParcelableArray(ssArray, 0);
        parcel.writeStringList(filenames);

        OuyaMod[] depArray = new OuyaMod[dependencies.size()];
        dependencies.toArray(depArray);
        parcel.writeParcelableArray(depArray, 0);

        parcel.writeString(packageName);
        parcel.writeString(appVersion);
        parcel.writeLong(fileSize);
        parcel.writeString(checksum);

        parcel.writeByte((byte)(downloadId != null ? 1 : 0));
        if (downloadId != null) {
            parcel.writeLong(downloadId);
        }

        // The Editor session and screenshotsLoaded are not written, so a received copy starts with
        // no open session.
        parcel.writeByte((byte)(ownedByCurrentUser ? 1 : 0));

        if (parcelVersion > 1) {
            parcel.writeString(extraInfo);
        }
    }

    public void readFromParcel(Parcel parcel) {
        // The version comes from the stream, so a version 1 parcel stops before extraInfo.
        parcelVersion = parcel.readInt();

        title = parcel.readString();
        author = parcel.readString();
        category = parcel.readString();
        description = parcel.readString();
        // tags and filenames get new lists, so views returned earlier by getTags() or
        // getFilenames() keep the old contents.
        tags = parcel.createStringArrayList();
        metadata = parcel.readString();
        uuid = parcel.readString();

        installedRevision = parcel.readInt();
        latestRevision = parcel.readInt();
        ratingCount = parcel.readInt();
        ratingAverage = parcel.readFloat();
        userRating = parcel.readFloat();
        if (userRating < 0) {
            userRating = null;
        }
        flagged = parcel.readByte() > 0;
        published = parcel.readByte() > 0;

        // A null array leaves the current list; otherwise the Parcelable[] is copied into a typed
        // array and replaces the contents in place.
        Parcelable[] data = parcel.readParcelableArray(OuyaModScreenshot.class.getClassLoader());
        if (data != null) {
            OuyaModScreenshot[] result = Arrays.copyOf(data, data.length, OuyaModScreenshot[].class);
            screenshots.clear();
            Collections.addAll(screenshots, result);
        }

        filenames = parcel.createStringArrayList();

        data = parcel.readParcelableArray(OuyaMod.class.getClassLoader());
        if (data != null) {
            OuyaMod[] result = Arrays.copyOf(data, data.length, OuyaMod[].class);
            dependencies.clear();
            Collections.addAll(dependencies, result);
            screenshotsLoaded = false;
        }

        packageName = parcel.readString();
        appVersion = parcel.readString();
        fileSize = parcel.readLong();
        checksum = parcel.readString();

        if (parcel.readByte() > 0) {
            downloadId = parcel.readLong();
        }
        else {
            downloadId = null;
        }
        ownedByCurrentUser = parcel.readByte() > 0;

        // Done after all reads, so the stream order is unchanged; a sent -1, whether it stood for
        // null or not, arrives as null.
        if (installedRevision < 0) {
            installedRevision = null;
        }
        if (latestRevision < 0) {
            latestRevision = null;
        }

        if (parcelVersion > 1) {
            extraInfo = parcel.readString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OuyaMod> CREATOR = new Parcelable.Creator<OuyaMod>() {
        @Override
        public OuyaMod createFromParcel(Parcel in) {
            // Built through the constructor so the lists and editor exist before readFromParcel
            // clears and fills them.
            OuyaMod notice = new OuyaMod();

            notice.readFromParcel(in);

            return notice;
        }

        @Override
        public OuyaMod[] newArray(int size) {
            return new OuyaMod[size];
        }
    };
}
