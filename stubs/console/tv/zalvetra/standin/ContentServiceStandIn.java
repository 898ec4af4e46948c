/*
 * Keeps mod records in an insertion-ordered map by uuid, and their files in the cache-directory
 * folders content/<uuid>/files, installed and screenshots. toMod builds mods and screenshots by
 * writing a Parcel in field order and reading it back through each CREATOR. screenshotIds and
 * idAndImageUrl read fields back by position in those same orders, so all three must change
 * together. A counter, not the clock, stamps createdAt and updatedAt. download starts a thread
 * that raises status from 0 by 25 every 300 ms up to 100, then installs the files and sets 101, or
 * sets -1 on failure.
 */
package tv.zalvetra.standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tv.zalvetra.console.api.content.OuyaMod;
import tv.zalvetra.console.api.content.OuyaModScreenshot;
import tv.zalvetra.console.internal.CommunityContentService;
import tv.zalvetra.console.internal.ICCPublishListener;
import tv.zalvetra.console.internal.ICCUnpublishListener;
import tv.zalvetra.console.internal.ProgressListener;
import tv.zalvetra.console.internal.ScreenshotCallback;

/**
 * Stand-in for the console framework's community content service (tv.zalvetra /
 * tv.zalvetra.console.api.content.CommunityContentService): mods kept in memory, their files,
 * installed copies and screenshots under the app's cache directory, searches by sort, category,
 * limit and offset, downloads that progress on a background thread and install the files, and
 * publish (checked against the developer's key), unpublish, rate, flag and delete (which removes
 * the installed copy) recorded on the mod.
 */
public class ContentServiceStandIn extends CommunityContentService.Stub {
    public static final String CLASS_NAME = "tv.zalvetra.console.api.content.CommunityContentService";
    public static final int BAD_SIGNATURE = 3;

    /** The service's record of one mod. */
    public static class Record {
        public String uuid = UUID.randomUUID().toString();
        public String title;
        public String author;
        public String category;
        public String description;
        public String metadata;
        public List<String> tags = new ArrayList<String>();
        public List<OuyaMod> dependencies = new ArrayList<OuyaMod>();
        public String packageName;
        public boolean owned;
        public boolean published;
        public boolean flagged;
        public Integer installedRevision;
        public int latestRevision;
        public int ratingCount;
        public float ratingTotal;
        public Float userRating;
        public long updatedAt;
        public long createdAt;
        volatile int status;
        Long downloadId;
    }

    private final Context context;
    private final PrivateKey developerKey;
    private final String author;
    private final Map<String, Record> mods = new LinkedHashMap<String, Record>();
    private long nextDownloadId = 1;
    private long clock;

    public ContentServiceStandIn(Context context, PrivateKey developerKey, String author) {
        this.context = context;
        this.developerKey = developerKey;
        this.author = author;
    }

    /** For tests: a mod that another gamer made and published, with one file. */
    public Record addPublished(String title, String category, float rating, String filename, String content)
            throws IOException {
        Record record = new Record();
        record.title = title;
        record.category = category;
        record.author = "Someone else";
        record.packageName = context.getPackageName();
        record.published = true;
        record.latestRevision = 1;
        record.ratingCount = 1;
        record.ratingTotal = rating;
        record.createdAt = record.updatedAt = ++clock;
        mods.put(record.uuid, record);
        Files.write(file(record.uuid, "files", filename).toPath(), content.getBytes());
        return record;
    }

    public Record record(String uuid) {
        return mods.get(uuid);
    }

    private File file(String uuid, String kind, String name) {
        File dir = new File(context.getCacheDir(), "content/" + uuid + "/" + kind);
        dir.mkdirs();
        return new File(dir, name);
    }

    private File[] files(String uuid, String kind) {
        File[] found = new File(context.getCacheDir(), "content/" + uuid + "/" + kind).listFiles();
        if (found == null) {
            return new File[0];
        }
        Arrays.sort(found);
        return found;
    }

    /** Copies the mod's files as its installed copy, of its latest revision. */
    private void install(Record record) throws IOException {
        for (File old : files(record.uuid, "installed")) {
            old.delete();
        }
        for (File file : files(record.uuid, "files")) {
            Files.copy(file.toPath(), file(record.uuid, "installed", file.getName()).toPath());
        }
        record.installedRevision = record.latestRevision;
    }

    /** A screenshot's uuid and image URL, read from its parcel. */
    private static String[] idAndImageUrl(OuyaModScreenshot screenshot) {
        Parcel parcel = Parcel.obtain();
        screenshot.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        parcel.readInt();
        String uuid = parcel.readString();
        parcel.readString();
        parcel.readString();
        String imageUrl = parcel.readString();
        parcel.recycle();
        return new String[] {uuid, imageUrl};
    }

    /** The path of the stored screenshot with this uuid, in whichever mod holds it; null when none does. */
    private String storedScreenshot(String uuid) {
        for (String mod : mods.keySet()) {
            for (File stored : files(mod, "screenshots")) {
                if (stored.getName().equals(uuid)) {
                    return stored.getPath();
                }
            }
        }
        return null;
    }

    /** The uuids of the screenshots a mod names, read from its parcel as the service process would. */
    private static List<String> screenshotIds(OuyaMod mod) {
        Parcel parcel = Parcel.obtain();
        mod.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        parcel.readInt();
        for (int i = 0; i < 4; i++) {
            parcel.readString();
        }
        parcel.createStringArrayList();
        parcel.readString();
        parcel.readString();
        parcel.readInt();
        parcel.readInt();
        parcel.readInt();
        parcel.readFloat();
        parcel.readFloat();
        parcel.readByte();
        parcel.readByte();
        List<String> ids = new ArrayList<String>();
        for (Parcelable screenshot : parcel.readParcelableArray(OuyaModScreenshot.class.getClassLoader())) {
            ids.add(idAndImageUrl((OuyaModScreenshot) screenshot)[0]);
        }
        parcel.recycle();
        return ids;
    }

    /** The mod as the client sees it, built in its parcel order. */
    private OuyaMod toMod(Record record) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(2);
        parcel.writeString(record.title);
        parcel.writeString(record.author);
        parcel.writeString(record.category);
        parcel.writeString(record.description);
        parcel.writeStringList(record.tags);
        parcel.writeString(record.metadata);
        parcel.writeString(record.uuid);
        parcel.writeInt(record.installedRevision != null ? record.installedRevision : -1);
        parcel.writeInt(record.latestRevision);
        parcel.writeInt(record.ratingCount);
        parcel.writeFloat(record.ratingCount > 0 ? record.ratingTotal / record.ratingCount : 0);
        parcel.writeFloat(record.userRating != null ? record.userRating : -1);
        parcel.writeByte((byte) (record.flagged ? 1 : 0));
        parcel.writeByte((byte) (record.published ? 1 : 0));
        File[] shots = files(record.uuid, "screenshots");
        OuyaModScreenshot[] screenshots = new OuyaModScreenshot[shots.length];
        for (int i = 0; i < shots.length; i++) {
            Parcel shot = Parcel.obtain();
            shot.writeInt(1);
            shot.writeString(shots[i].getName());
            shot.writeString("image/jpeg");
            shot.writeString(Uri.fromFile(shots[i]).toString());
            shot.writeString(Uri.fromFile(shots[i]).toString());
            shot.setDataPosition(0);
            screenshots[i] = OuyaModScreenshot.CREATOR.createFromParcel(shot);
            shot.recycle();
        }
        parcel.writeParcelableArray(screenshots, 0);
        List<String> filenames = new ArrayList<String>();
        for (File file : files(record.uuid, "files")) {
            filenames.add(file.getName());
        }
        parcel.writeStringList(filenames);
        parcel.writeParcelableArray(record.dependencies.toArray(new OuyaMod[0]), 0);
        parcel.writeString(record.packageName);
        parcel.writeString("1");
        parcel.writeLong(0);
        parcel.writeString(null);
        parcel.writeByte((byte) (record.downloadId != null ? 1 : 0));
        if (record.downloadId != null) {
            parcel.writeLong(record.downloadId);
        }
        parcel.writeByte((byte) (record.owned ? 1 : 0));
        parcel.writeString(null);
        parcel.setDataPosition(0);
        OuyaMod mod = OuyaMod.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return mod;
    }

    private List<OuyaMod> toMods(List<Record> records) {
        List<OuyaMod> result = new ArrayList<OuyaMod>();
        for (Record record : records) {
            result.add(toMod(record));
        }
        return result;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void search(String packageName, String sort, String category, int limit, int offset,
            ProgressListener listener, int version) throws RemoteException {
        List<Record> found = new ArrayList<Record>();
        for (Record record : mods.values()) {
            if (record.published && (category == null || category.equals(record.category))) {
                found.add(record);
            }
        }
        Comparator<Record> order;
        if ("CreatedAt".equals(sort)) {
            order = (a, b) -> Long.compare(b.createdAt, a.createdAt);
        } else if ("UpdatedAt".equals(sort)) {
            order = (a, b) -> Long.compare(b.updatedAt, a.updatedAt);
        } else {
            order = (a, b) -> Float.compare(b.ratingTotal / Math.max(1, b.ratingCount), a.ratingTotal / Math.max(1, a.ratingCount));
        }
        found.sort(order);
        int from = Math.min(offset, found.size());
        int to = limit > 0 ? Math.min(from + limit, found.size()) : found.size();
        listener.onResults(toMods(found.subList(from, to)), found.size());
    }

    @Override
    public List<OuyaMod> getInstalled(String packageName, int version) {
        List<Record> installed = new ArrayList<Record>();
        for (Record record : mods.values()) {
            if (record.installedRevision != null) {
                installed.add(record);
            }
        }
        return toMods(installed);
    }

    /** Answers the mod, or no mods when there is none with that uuid. */
    @Override
    public void get(String packageName, String uuid, ProgressListener listener, int version)
            throws RemoteException {
        Record record = mods.get(uuid);
        List<Record> found = new ArrayList<Record>();
        if (record != null) {
            found.add(record);
        }
        listener.onResults(toMods(found), found.size());
    }

    @Override
    public OuyaMod getLocal(String packageName, String uuid, int version) {
        Record record = mods.get(uuid);
        return record != null && record.installedRevision != null ? toMod(record) : null;
    }

    /** Starts the download of a published mod; 0 when it cannot be downloaded. */
    @Override
    public synchronized long download(OuyaMod mod) {
        final Record record = mods.get(mod.getUUID());
        if (record == null || !record.published) {
            return 0;
        }
        record.downloadId = nextDownloadId++;
        record.status = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int percent = 25; percent <= 100; percent += 25) {
                        Thread.sleep(300);
                        record.status = percent;
                    }
                    Thread.sleep(300);
                    install(record);
                    record.downloadId = null;
                    record.status = 101;
                } catch (InterruptedException | IOException e) {
                    record.status = -1;
                }
            }
        }).start();
        return record.downloadId;
    }

    @Override
    public int getDownloadProgress(OuyaMod mod) {
        Record record = mods.get(mod.getUUID());
        return record != null ? record.status : -1;
    }

    /** A new mod of this app, owned by the gamer. */
    @Override
    public OuyaMod create(int version) {
        Record record = new Record();
        record.author = author;
        record.packageName = context.getPackageName();
        record.owned = true;
        record.createdAt = record.updatedAt = ++clock;
        mods.put(record.uuid, record);
        return toMod(record);
    }

    @Override
    public void stageForEdit(OuyaMod mod) {
        file(mod.getUUID(), "files", "").getParentFile().mkdirs();
    }

    @Override
    public void rate(OuyaMod mod) {
        Record record = mods.get(mod.getUUID());
        if (record != null && record.userRating == null) {
            record.userRating = 5f;
            record.ratingCount++;
            record.ratingTotal += 5f;
        }
    }

    @Override
    public void flag(OuyaMod mod) {
        Record record = mods.get(mod.getUUID());
        if (record != null) {
            record.flagged = true;
        }
    }

    @Override
    public Uri createFile(OuyaMod mod, String filename) {
        File file = file(mod.getUUID(), "files", filename);
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(file);
    }

    /** The installed copy of the file. */
    @Override
    public Uri openFile(OuyaMod mod, String filename) {
        File file = file(mod.getUUID(), "installed", filename);
        return file.exists() ? Uri.fromFile(file) : null;
    }

    @Override
    public void deleteFile(OuyaMod mod, String filename) {
        file(mod.getUUID(), "files", filename).delete();
    }

    @Override
    public Uri[] getScreenshotUris(OuyaMod mod) {
        File[] shots = files(mod.getUUID(), "screenshots");
        Uri[] uris = new Uri[shots.length];
        for (int i = 0; i < shots.length; i++) {
            uris[i] = Uri.fromFile(shots[i]);
        }
        return uris;
    }

    /** Loads the screenshot from its image URL, or else from the stored screenshot with its uuid. */
    @Override
    public void loadScreenshot(OuyaModScreenshot screenshot, ScreenshotCallback callback) throws RemoteException {
        String[] idAndImageUrl = idAndImageUrl(screenshot);
        String path = idAndImageUrl[1] != null ? Uri.parse(idAndImageUrl[1]).getPath() : storedScreenshot(idAndImageUrl[0]);
        Bitmap image = path != null ? BitmapFactory.decodeFile(path) : null;
        if (image != null) {
            callback.onScreenshotLoaded(image);
        } else {
            callback.onScreenshotFailed();
        }
    }

    @Override
    public Uri createScreenshotFile(OuyaMod mod, String screenshotId) {
        return Uri.fromFile(file(mod.getUUID(), "screenshots", screenshotId));
    }

    /**
     * Saves the mod's fields, dependencies and the screenshots it names (the others are removed)
     * as a new revision, installed; a mod without a title is refused.
     */
    @Override
    public boolean save(OuyaMod mod) {
        Record record = mods.get(mod.getUUID());
        if (record == null || mod.getTitle() == null) {
            return false;
        }
        record.title = mod.getTitle();
        record.category = mod.getCategory();
        record.description = mod.getDescription();
        record.metadata = mod.getMetaData();
        record.tags = new ArrayList<String>(mod.getTags());
        record.dependencies = new ArrayList<OuyaMod>(mod.getDependencies());
        List<String> named = screenshotIds(mod);
        for (File screenshot : files(record.uuid, "screenshots")) {
            if (!named.contains(screenshot.getName())) {
                screenshot.delete();
            }
        }
        record.latestRevision++;
        record.updatedAt = ++clock;
        try {
            install(record);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Override
    public void deleteScreenshotFile(OuyaMod mod, String screenshotId) {
        file(mod.getUUID(), "screenshots", screenshotId).delete();
    }

    /** Removes the installed copy and its files; false when none is installed. */
    @Override
    public boolean delete(OuyaMod mod) {
        Record record = mods.get(mod.getUUID());
        if (record == null || record.installedRevision == null) {
            return false;
        }
        for (File file : files(record.uuid, "installed")) {
            file.delete();
        }
        record.installedRevision = null;
        return true;
    }

    /** Publishes when the signature is the token encrypted with the developer's public key. */
    @Override
    public boolean publish(OuyaMod mod, String token, String signature, ICCPublishListener listener)
            throws RemoteException {
        Record record = mods.get(mod.getUUID());
        if (record == null) {
            return false;
        }
        if (!Console.isSignedBy(developerKey, signature, token.getBytes())) {
            listener.onModPublishResult(mod, BAD_SIGNATURE, "Signature does not match", null);
            return true;
        }
        record.published = true;
        record.updatedAt = ++clock;
        listener.onModPublished(toMod(record));
        return true;
    }

    @Override
    public void unpublish(OuyaMod mod, ICCUnpublishListener listener) throws RemoteException {
        Record record = mods.get(mod.getUUID());
        if (record == null) {
            listener.onModUnpublishResult(mod, 3, "Unknown mod");
            return;
        }
        record.published = false;
        listener.onModUnpublished(toMod(record));
    }
}
