/*
 * Tests OuyaContent and OuyaMod against a content service registered through Console for the gamer
 * "Ada". It covers init and shutdown, search with paging, create/edit/save, publish, download,
 * rating, flagging, deletion and screenshots. OuyaContent is a singleton, so setUp shuts it down
 * if a previous test left it initialized and sets its private available flag to false by
 * reflection, making each test start unconnected. Most calls finish through the main looper, so
 * each is followed by idle() before results are read; downloads are waited on with
 * Console.runUntil instead. Listeners write into the shared events list, and tests compare its
 * exact contents.
 */
package tv.zalvetra.console.api.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.standin.Console;
import tv.zalvetra.standin.ContentServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class OuyaContentTest {
    /**
     * Static, so the key pair is generated once; every test's service signs with its private half
     * and init gets the public half.
     */
    private static KeyPair developerKeys;
    private final Application app = RuntimeEnvironment.getApplication();
    private final OuyaContent content = OuyaContent.getInstance();
    private final List<String> events = new ArrayList<String>();
    /**
     * Replaced in each setUp. Tests use it to seed published mods and to read back stored records
     * and screenshots.
     */
    private ContentServiceStandIn service;

    /** Records search results as titles, or "error CODE". */
    private class Titles implements OuyaContent.SearchListener {
        final List<OuyaMod> mods = new ArrayList<OuyaMod>();
        /**
         * Stays -1 until onResults runs, so a missing result can be told apart from a total of
         * zero.
         */
        int total = -1;

        public void onResults(List<OuyaMod> found, int totalResults) {
            mods.addAll(found);
            total = totalResults;
            for (OuyaMod mod : found) {
                events.add(mod.getTitle());
            }
        }

        /**
         * Errors go into the same list as titles, so one list shows results and failures in the
         * order they came.
         */
        public void onError(int errorCode, String errorMessage) {
            events.add("error " + errorCode);
        }
    }

    private final OuyaContent.SaveListener saveListener = new OuyaContent.SaveListener() {
        public void onSuccess(OuyaMod mod) { events.add("saved"); }
        public void onError(OuyaMod mod, int errorCode, String errorMessage) { events.add("save error " + errorCode); }
    };

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    @Before
    public void setUp() throws Exception {
        if (developerKeys == null) {
            developerKeys = Console.newDeveloperKeys();
        }
        service = new ContentServiceStandIn(app, developerKeys.getPrivate(), "Ada");
        Console.register(app, ContentServiceStandIn.CLASS_NAME, service);
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The content singleton lives across tests: each test starts it unconnected.
        if (content.isInitialized()) {
            content.shutdown();
            idle();
        }
        // The field name must match OuyaContent's private field or getDeclaredField throws. With
        // it false, the first search in initConnectsAndIsAvailableButNotBefore sees content as
        // unavailable.
        Field available = OuyaContent.class.getDeclaredField("available");
        available.setAccessible(true);
        available.set(content, false);
    }

    /**
     * init binds to the service; idle lets the connection and the initialized callbacks run.
     */
    private void init() {
        content.init(app, developerKeys.getPublic());
        idle();
    }

    /**
     * Throws IndexOutOfBoundsException if the lookup reported an error, since no mod is added
     * then. The title also lands in events, which is why titles appear in several expected event
     * lists.
     */
    private OuyaMod get(String uuid) {
        Titles found = new Titles();
        content.get(uuid, found);
        idle();
        return found.mods.get(0);
    }

    /** A mod of the gamer's own, saved with a file and a screenshot. */
    private OuyaMod saveOwnMod(String title) throws Exception {
        // With a null title, setTitle is skipped and the call ends in an OuyaModException with
        // code 1.
        OuyaMod mod = content.create();
        OuyaMod.Editor editor = mod.edit();
        if (title != null) {
            editor.setTitle(title);
        }
        editor.setCategory("maps");
        // Padded with spaces; the stored record holds "space", so tags are trimmed before storing.
        editor.addTag(" space ");
        // try-with-resources closes the stream before save is called.
        try (OutputStream out = editor.newFile("level.json")) {
            out.write("{\"rooms\": 3}".getBytes());
        }
        editor.addScreenshot(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        editor.save(saveListener);
        idle();
        return mod;
    }

    @Test
    public void initConnectsAndIsAvailableButNotBefore() {
        content.search(OuyaContent.SortMethod.Rating, new Titles());
        // Before init the search fails at once with CONTENT_NOT_AVAILABLE, without any idle.
        assertEquals(List.of("error " + OuyaContent.CONTENT_NOT_AVAILABLE), events);

        OuyaContent.InitializedListener listener = new OuyaContent.InitializedListener() {
            public void onInitialized() { events.add("initialized " + content.isAvailable()); }
            public void onDestroyed() { events.add("destroyed"); }
        };
        content.registerInitializedListener(listener);
        init();
        // Shutdown releases the connection, so a later init binds again.
        content.shutdown();
        assertFalse(content.isInitialized());
        init();
        content.unregisterInitializedListener(listener);
        // subList(1, 4) skips the first entry, the unavailable-search error. It shows each init
        // reporting available, with onDestroyed from shutdown in between.
        assertEquals(List.of("initialized true", "destroyed", "initialized true"), events.subList(1, 4));
    }

    @Test
    public void searchGetInstalledAndLocal() throws Exception {
        service.addPublished("Crater", "maps", 3, "a.txt", "a");
        service.addPublished("Summit", "maps", 5, "b.txt", "b");
        String skinId = service.addPublished("Shiny", "skins", 4, "c.txt", "c").uuid;
        ContentServiceStandIn.Record dunes = service.addPublished("Dunes", "maps", 1, "d.txt", "d");
        // This marks Dunes as installed, so it is the one mod getInstalled and getLocal return
        // here.
        dunes.installedRevision = 1;
        init();

        Titles page = new Titles();
        // The three maps by rating are Summit 5, Crater 3 and Dunes 1. Skipping one and taking two
        // gives Crater and Dunes, while the total still counts all three; the skin is left out by
        // category.
        content.search(OuyaContent.SortMethod.Rating, "maps", 2, 1, page);
        idle();
        assertEquals(List.of("Crater", "Dunes"), events);
        assertEquals(3, page.total);

        OuyaMod skin = get(skinId);
        assertEquals("Shiny", skin.getTitle());
        // A mod holds no file descriptors, so it can be handed to another activity.
        assertFalse(new Intent().putExtra("mod", skin).hasFileDescriptors());
        Titles installed = new Titles();
        content.getInstalled(installed);
        idle();
        assertEquals(1, installed.mods.size());
        assertEquals(dunes.uuid, installed.mods.get(0).getUUID());
        assertTrue(content.getLocal(dunes.uuid).isInstalled());
        // getLocal gives null for the skin, which was fetched but never installed.
        assertNull(content.getLocal(skinId));
    }

    @Test
    public void createEditAndSaveKeepTheFileAndScreenshot() throws Exception {
        init();
        OuyaMod mod = saveOwnMod("Moon Base");
        assertEquals(List.of("saved"), events);

        ContentServiceStandIn.Record record = service.record(mod.getUUID());
        assertEquals("Moon Base", record.title);
        assertEquals(List.of("space"), record.tags);
        try (InputStream in = mod.openFile("level.json")) {
            assertEquals("{\"rooms\": 3}", new String(in.readAllBytes()));
        }
        // The one screenshot added in saveOwnMod is stored.
        assertEquals(1, service.getScreenshotUris(mod).length);

        try {
            saveOwnMod(null);
            fail();
        } catch (OuyaModException e) {
            // A mod without a title fails with code 1.
            assertEquals(1, e.getCode());
        }
    }

    @Test
    public void savedModEditedAgainKeepsItsFilesAndAFetchedModKeepsAnAddedScreenshot() throws Exception {
        init();
        OuyaMod mod = saveOwnMod("Moon Base");
        // After the first save, the mod lists the file written through newFile.
        assertEquals(List.of("level.json"), mod.getFilenames());
        OuyaMod.Editor editor = mod.edit();
        editor.setDescription("Three rooms");
        editor.save(saveListener);
        idle();

        OuyaMod fetched = get(mod.getUUID());
        // edit() is called twice. The screenshot added through the first editor is still saved by
        // the second, which the count of two screenshots checks.
        fetched.edit().addScreenshot(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        fetched.edit().save(saveListener);
        idle();
        // In order: the first save, the description save, the title logged by get, then the
        // fetched mod's save.
        assertEquals(List.of("saved", "saved", "Moon Base", "saved"), events);
        assertEquals(2, get(mod.getUUID()).getScreenshots().size());
    }

    @Test
    public void publishThenSearchFindsItAndUnpublishHidesIt() throws Exception {
        init();
        OuyaMod mod = saveOwnMod("Moon Base");
        mod.publish(new OuyaContent.PublishListener() {
            public void onSuccess(OuyaMod published) { events.add("published " + published.isPublished()); }
            public void onError(OuyaMod failed, int errorCode, String errorMessage, Bundle extraInfo) { events.add("error " + errorCode); }
        });
        idle();
        content.search(OuyaContent.SortMethod.CreatedAt, new Titles());
        idle();
        mod.unpublish(new OuyaContent.UnpublishListener() {
            public void onSuccess(OuyaMod unpublished) { events.add("unpublished " + unpublished.isPublished()); }
            public void onError(OuyaMod failed, int errorCode, String errorMessage) { events.add("error " + errorCode); }
        });
        idle();
        content.search(OuyaContent.SortMethod.CreatedAt, new Titles());
        idle();
        // The first search lists Moon Base once it is published. The second search, after
        // unpublish, adds no title.
        assertEquals(List.of("saved", "published true", "Moon Base", "unpublished false"), events);
    }

    @Test
    public void downloadReportsProgressThenCompletesInstalled() throws Exception {
        String uuid = service.addPublished("Crater", "maps", 3, "a.txt", "a").uuid;
        init();
        OuyaMod mod = get(uuid);
        final OuyaMod[] done = new OuyaMod[1];
        OuyaContent.DownloadListener listener = new OuyaContent.DownloadListener() {
            public void onProgress(OuyaMod downloading, int progress) { events.add("progress " + progress); }
            public void onComplete(OuyaMod downloaded) { done[0] = downloaded; }
            public void onFailed(OuyaMod failed) { events.add("failed"); }
        };
        mod.download(listener);
        // download returns before it completes, with the mod already marked as downloading.
        assertTrue(mod.isDownloading());
        assertTrue(Console.runUntil(5000, () -> done[0] != null));
        assertTrue(events.stream().anyMatch(event -> event.startsWith("progress")));
        assertFalse(events.contains("failed"));
        assertTrue(done[0].isInstalled());
    }

    @Test
    public void failedDownloadIsReportedOnce() throws Exception {
        String uuid = service.addPublished("Crater", "maps", 3, "a.txt", "a").uuid;
        // The installed copy cannot be written where a file stands in for its folder.
        new File(app.getCacheDir(), "content/" + uuid + "/installed").createNewFile();
        init();
        OuyaContent.DownloadListener listener = new OuyaContent.DownloadListener() {
            public void onProgress(OuyaMod downloading, int progress) { }
            public void onComplete(OuyaMod downloaded) { events.add("complete"); }
            public void onFailed(OuyaMod failed) { events.add("failed"); }
        };
        get(uuid).download(listener);
        assertTrue(Console.runUntil(5000, () -> events.contains("failed")));
        // Waits up to 1.5 s more for any late callback, so a second failed or complete entry would
        // break the exact list below.
        Console.runUntil(1500, () -> events.size() > 2);
        assertEquals(List.of("Crater", "failed"), events);
    }

    @Test
    public void deleteRateFlagReloadAndScreenshots() throws Exception {
        init();
        OuyaMod mod = saveOwnMod("Moon Base");
        mod.rate();
        mod.flag();
        Titles reloaded = new Titles();
        // reload refreshes this same mod object, so the rating and flag assertions read it
        // directly.
        mod.reload(reloaded);
        idle();
        assertEquals(1, mod.getRatingCount());
        // rate() with no argument records a user rating of 5 and one rating in total.
        assertEquals(5f, mod.getUserRating(), 0);
        assertTrue(mod.isFlagged());

        mod.delete(new OuyaContent.DeleteListener() {
            public void onDeleted(OuyaMod deleted) { events.add("deleted installed=" + deleted.isInstalled()); }
            public void onDeleteFailed(OuyaMod failed, int errorCode, String errorMessage) { events.add("error " + errorCode); }
        });
        idle();
        // After delete, the mod reports not installed. The following get shows that the service
        // still returns the mod with its screenshot.
        assertEquals("deleted installed=false", events.get(events.size() - 1));

        List<OuyaModScreenshot> screenshots = get(mod.getUUID()).getScreenshots();
        assertEquals(1, screenshots.size());
        assertNotNull(screenshots.get(0).getImage());
        assertFalse(screenshots.get(0).getImage().isRecycled());
        // Recycling the thumbnail makes getThumbnail return null, while the full image checked
        // above stays unrecycled.
        screenshots.get(0).getThumbnail().recycle();
        assertNull(screenshots.get(0).getThumbnail());
    }
}
