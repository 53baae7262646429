/*
 * Robolectric tests for AudioCacheService. Each test creates a fresh service and drives it in one
 * of two ways: it delivers action intents straight to onStartCommand, or it calls the service's
 * methods. It then runs by hand each service the cache asked Android to start, and checks
 * broadcasts, per-URL records and files on disk. Downloads are served by a LoopbackServer. Because
 * a download finishes on its own time, the tests poll the main looper until the expected state
 * appears. The later tests cover error paths and the parcel form of AudioCacheMap.
 */
package com.mivorio.dev587431.app639036;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import com.mivorio.dev587431.app639036.CacheItem.CacheState;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Robolectric supplies the Application, the shadows that record started services and broadcasts,
 * and the main looper the tests idle.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action, broadcast and extra name; for example P + "extra.FROM_URI" is the
     * URL extra.
     */
    private static final String P = "com.mivorio.dev587431.app639036.";
    /**
     * 65536 zero bytes, served as a track; the downloaded file's length is checked against it.
     */
    private static final byte[] TONE = new byte[64 * 1024];

    /**
     * Built in the constructor, and JUnit makes a new instance for each test, so each test has its
     * own server; tearDown closes it.
     */
    private final LoopbackServer server;
    private Application app;
    private AudioCacheService acs;
    /**
     * Kept across runStarted calls so that later commands reach the same FileDownloader, as they
     * would a running service. The cancel test needs this: the cancel must reach the instance
     * holding the download.
     */
    private ServiceController<FileDownloader> downloader;

    public AudioCacheServiceTest() throws Exception {
        server = new LoopbackServer();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only created; commands come through the command helper, not a started intent.
        acs = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A String value becomes a string extra, any other non-null value is cast to Boolean, and null
     * adds no extra. startId is always 1.
     */
    private void command(AudioCacheService service, String action, String extra, Object value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        if (value instanceof String) {
            intent.putExtra(P + "extra." + extra, (String) value);
        } else if (value != null) {
            intent.putExtra(P + "extra." + extra, (Boolean) value);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs the service ACS started, as Android would: the downloader stays one instance. */
    private Class<?> runStarted() {
        // Takes the oldest started intent off the queue, so two calls in a row run the first two
        // services in the order the cache started them.
        Intent next = shadowOf(app).getNextStartedService();
        assertNotNull("a started service", next);
        String name = next.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            if (downloader == null) {
                downloader = Robolectric.buildService(FileDownloader.class, next).create();
            }
            downloader.withIntent(next).startCommand(0, 1);
            return FileDownloader.class;
        }
        // Any started service that is neither FileDownloader nor AudioCacheSaver is run as
        // AudioCacheLoader.
        Class<? extends android.app.IntentService> cls = name.equals(AudioCacheSaver.class.getName())
                ? AudioCacheSaver.class : AudioCacheLoader.class;
        // handleIntent runs the job synchronously on the test thread; idling afterwards handles
        // whatever it posted to the main looper.
        Robolectric.buildIntentService(cls, next).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return cls;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 10 ms for up to 10 s, idling the main looper each turn so that work posted
        // there is handled before the check; after that it throws AssertionError.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** The AudioCache broadcasts so far, by their last name part. */
    private List<Intent> cacheBroadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The whole action must match, so asking for DOWNLOADED never returns a DOWNLOADING
            // broadcast.
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Sends DOWNLOAD, asserts that this started FileDownloader, runs it, then waits for the URL to
     * reach end. It returns the full URL, which the records are keyed by.
     */
    private String download(String path, CacheState end) throws Exception {
        String url = server.url(path);
        command(acs, "DOWNLOAD", "FROM_URI", url);
        assertEquals(FileDownloader.class, runStarted());
        waitFor(() -> acs.getStatus(url) == end);
        return url;
    }

    @Test
    public void downloadIsDownloadingThenDownloadedWithTheFileOnDisk() throws Exception {
        server.serve("/a.mp3", "audio/mpeg", TONE);
        String url = download("/a.mp3", CacheState.DOWNLOADED);

        assertEquals("audio/*", server.lastHeaders.get("Accept").get(0));
        Intent downloading = cacheBroadcasts("DOWNLOADING").get(0);
        Intent downloaded = cacheBroadcasts("DOWNLOADED").get(0);
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Order is compared by position in the full broadcast list: DOWNLOADING must come first.
        assertTrue(all.indexOf(downloading) < all.indexOf(downloaded));
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(acs.getFilePath(url), file.getPath());
        assertTrue(file.getPath().startsWith(app.getFilesDir().getPath()));
        assertEquals(TONE.length, file.length());
        assertTrue(acs.getItem(url).downloaded);
    }

    @Test
    public void downloadAgainIsAlreadyInCache() throws Exception {
        server.serve("/a.mp3", "audio/mpeg", TONE);
        String url = download("/a.mp3", CacheState.DOWNLOADED);

        command(acs, "DOWNLOAD", "FROM_URI", url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, cacheBroadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.FROM_URI"));
        // A URL that is already downloaded starts no service, goes back to READY, and the server
        // still counts a single request.
        assertEquals(CacheState.READY, acs.getStatus(url));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        server.serveHeld("/long.mp3", "audio/mpeg", TONE, gate);
        // serveHeld holds the response until the gate opens, so the download is still DOWNLOADING
        // when the cancel is sent.
        String url = download("/long.mp3", CacheState.DOWNLOADING);

        acs.cancelDownload(url);
        // The cancel reaches the downloader as a second started intent.
        assertEquals(FileDownloader.class, runStarted());
        // Opening the gate only after the cancel lets the held transfer go on, and the test
        // expects it to end as CANCELLED anyway.
        gate.countDown();
        waitFor(() -> acs.getStatus(url) == CacheState.CANCELLED);
        // Neither the final file nor the temp file is left behind.
        assertFalse(new File(acs.getFilePath(url)).exists());
        assertFalse(new File(acs.getTempPath(url)).exists());
        assertFalse(acs.getItem(url).downloaded);
    }

    @Test
    public void htmlAnswerIsRefusedByItsMimeType() throws Exception {
        // The path ends in .mp3, but the text/html type alone must refuse it, and the message
        // names that type.
        server.serve("/page.mp3", "text/html; charset=utf-8", "<html>moved</html>");
        String url = download("/page.mp3", CacheState.ERROR);

        Intent error = cacheBroadcasts("ERROR").get(0);
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(acs.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        server.serve("/a.mp3", "audio/mpeg", TONE);
        String url = download("/a.mp3", CacheState.DOWNLOADED);
        File file = new File(acs.getFilePath(url));

        command(acs, "DELETE", "FROM_URI", url);
        waitFor(() -> !cacheBroadcasts("DELETED").isEmpty());
        assertEquals(file.getPath(), cacheBroadcasts("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(acs.getItem(url).downloaded);
        assertEquals(CacheState.READY, acs.getStatus(url));
    }

    @Test
    public void saveThenLoadBringsTheRecordsBackFromTheFile() throws Exception {
        acs.setItem("http://host/a.mp3", 1234, CacheState.DOWNLOADED);
        acs.setFilePath("http://host/a.mp3", "/x/a.mp3");
        acs.setDownloaded("http://host/a.mp3", true);
        acs.setProgress("http://host/a.mp3", 4500);
        // SAVE_CACHE starts AudioCacheSaver, which writes the records to t_cache.dat.
        command(acs, "SAVE_CACHE", "FILENAME", "t_cache.dat");
        assertEquals(AudioCacheSaver.class, runStarted());
        assertEquals("t_cache.dat", cacheBroadcasts("SAVED").get(0).getStringExtra(P + "extra.FILENAME"));

        // A second service instance, so whatever it holds after loading came from the file alone.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        command(fresh, "LOAD_CACHE", "FILENAME", "t_cache.dat");
        assertEquals(AudioCacheLoader.class, runStarted());
        assertEquals(1, cacheBroadcasts("LOADED").size());
        CacheItem item = fresh.getItem("http://host/a.mp3");
        assertEquals(1234, item.size);
        assertEquals("/x/a.mp3", item.filePath);
        assertTrue(item.downloaded);
        assertEquals(4500, item.progress);
        assertEquals(CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void selectFileSavesTheCurrentFileThenLoadsTheOther() throws Exception {
        // The first selectFile has no current file to save, so only the loader starts.
        acs.selectFile("a_cache.dat");
        assertEquals(AudioCacheLoader.class, runStarted());
        acs.setStatus("http://host/a.mp3", CacheState.QUEUED);

        // Switching files saves a_cache.dat first and then loads b_cache.dat, which drops a.mp3's
        // record.
        acs.selectFile("b_cache.dat");
        assertEquals(AudioCacheSaver.class, runStarted());
        assertEquals(AudioCacheLoader.class, runStarted());
        assertFalse(acs.contains("http://host/a.mp3"));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "a_cache.dat").toPath()),
                StandardCharsets.UTF_8).contains("a.mp3"));

        // Switching back runs the same save-then-load pair, and the QUEUED state returns from
        // a_cache.dat.
        acs.selectFile("a_cache.dat");
        runStarted();
        runStarted();
        assertEquals(CacheState.QUEUED, acs.getStatus("http://host/a.mp3"));
    }

    @Test
    public void progressIsKeptPerUrl() {
        acs.setProgress("http://host/a.mp3", 1200);
        acs.setProgress("http://host/b.mp3", 3400);
        // A progress of 0 replaces 1200 for a.mp3 and leaves b.mp3 untouched.
        acs.setProgress("http://host/a.mp3", 0);
        assertEquals(0, acs.getItem("http://host/a.mp3").progress);
        assertEquals(3400, acs.getItem("http://host/b.mp3").progress);
    }

    // Error paths and the rules the jobs rest on

    @Test
    public void httpErrorIsAnErrorWithItsMessageForTheUrl() throws Exception {
        // Nothing is served at this path, and the test expects the error message to contain 404.
        String url = download("/missing.mp3", CacheState.ERROR);
        Intent error = cacheBroadcasts("ERROR").get(0);
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void overwriteDownloadsAgainOverTheCachedFile() throws Exception {
        server.serve("/a.mp3", "audio/mpeg", "one");
        String url = download("/a.mp3", CacheState.DOWNLOADED);
        // The same path now answers with different bytes.
        server.serve("/a.mp3", "audio/mpeg", "two");

        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD");
        intent.putExtra(P + "extra.FROM_URI", url);
        // OVERWRITE true forces a new download, even though the URL is already DOWNLOADED.
        intent.putExtra(P + "extra.OVERWRITE", true);
        acs.onStartCommand(intent, 0, 2);
        assertEquals(FileDownloader.class, runStarted());
        // Waits for the second DOWNLOADED broadcast, then checks that the file holds the new body.
        waitFor(() -> cacheBroadcasts("DOWNLOADED").size() == 2);
        assertEquals("two", new String(Files.readAllBytes(new File(acs.getFilePath(url)).toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void aQueuedDownloadIsNotCancelled() {
        // The DOWNLOAD command is never run here, so the URL stays QUEUED.
        command(acs, "DOWNLOAD", "FROM_URI", server.url("/a.mp3"));
        acs.cancelDownload(server.url("/a.mp3"));
        assertEquals(CacheState.QUEUED, acs.getStatus(server.url("/a.mp3")));
        // The only started intent is the earlier download, which has no action; the next check
        // shows the cancel started nothing.
        assertNull(shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFileThatCannotBeDeletedIsAnError() throws Exception {
        // A directory with something inside cannot be removed with File.delete. deleteFromCache
        // still returns true, then reports ERROR with the path and sends no DELETED.
        File dir = new File(app.getFilesDir(), "busy");
        assertTrue(new File(dir, "inside").mkdirs());
        acs.setFilePath("http://host/a.mp3", dir.getPath());

        assertTrue(acs.deleteFromCache("http://host/a.mp3"));
        waitFor(() -> !cacheBroadcasts("ERROR").isEmpty());
        assertEquals("Unable to delete file " + dir.getPath(),
                cacheBroadcasts("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(cacheBroadcasts("DELETED").isEmpty());
    }

    @Test
    public void aBrokenCacheFileIsAnErrorAndKeepsTheRecords() throws Exception {
        // Mode 0 is MODE_PRIVATE; the file holds text that is not JSON.
        try (FileOutputStream out = app.openFileOutput("bad_cache.dat", 0)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        acs.setStatus("http://host/a.mp3", CacheState.READY);
        command(acs, "LOAD_CACHE", "FILENAME", "bad_cache.dat");
        runStarted();
        // A failed load sends a single ERROR and no LOADED, and the records already in memory
        // stay.
        assertEquals(1, cacheBroadcasts("ERROR").size());
        assertTrue(cacheBroadcasts("LOADED").isEmpty());
        assertTrue(acs.contains("http://host/a.mp3"));
    }

    @Test
    public void theMapCrossesAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItem("http://host/a.mp3", 77, CacheState.ERROR);
        map.setFilePath("http://host/a.mp3", "/x/a.mp3");
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The read position must go back to 0 before the copy is read from the same parcel.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(77, copy.getItem("http://host/a.mp3").size);
        assertEquals(CacheState.ERROR, copy.getStatus("http://host/a.mp3"));
        assertEquals("/x/a.mp3", copy.getFilePath("http://host/a.mp3"));
        // A URL with no record gives an empty file path, not null.
        assertEquals("", copy.getFilePath("http://host/other.mp3"));
    }
}
