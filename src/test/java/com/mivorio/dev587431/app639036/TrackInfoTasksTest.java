/*
 * Tests two background tasks with AsyncTask work run inline and results delivered when the main
 * looper idles. HtmlTrackInfoTask takes a stream URL, fetches "/7.html" from that host, parses the
 * comma-separated body into ShoutcastInfo, and reports through a listener; recording call order
 * shows that each failure gives onError with a code and then onResult with the shared
 * ShoutcastInfo.empty(). AssetInfoTask reads an asset descriptor's metadata and calls back on the
 * main looper with a TrackInfo, or null when no tags are found.
 */
package com.mivorio.dev587431.app639036;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Records the stream task's calls in order. */
    private static final class StatsListener implements HtmlTrackInfoTask.ResultListener {
        /**
         * Entries are "result" or "error <url> <code>", in the order they arrive.
         */
        final List<String> calls = new ArrayList<>();
        ShoutcastInfo info;

        @Override
        public void onResult(ShoutcastInfo info) {
            calls.add("result");
            this.info = info;
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + url + " " + code);
        }
    }

    @Before
    public void runBackgroundWorkInline() {
        // doInBackground now runs inside execute() on the test thread, while the post-execute
        // result is still posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static StatsListener fetchStats(String streamUrl) {
        StatsListener listener = new StatsListener();
        new HtmlTrackInfoTask(listener).execute(streamUrl);
        // Delivers the result that the inline background step posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }

    @Test
    public void streamTaskReadsStationStatisticsFromItsSevenHtmlPage() throws Exception {
        try (LoopbackServer station = new LoopbackServer()) {
            // Field order traced by the asserts: current 12, status 1, peak 40, max 100, unique 9,
            // bitrate 128; everything after the sixth comma is the title, so the comma in "Song,
            // live" is kept.
            station.serve("/7.html", "text/html",
                    "<html><head></head><body>12,1,40,100,9,128,Band - Song, live</body></html>");
            StatsListener listener = fetchStats(station.url("/stream"));

            assertEquals(Arrays.asList("result"), listener.calls);
            ShoutcastInfo info = listener.info;
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(40, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Band - Song, live", info.getSongTitle());
            // Only the statistics page is requested, never the stream path itself.
            assertEquals(Arrays.asList("GET /7.html"), station.requests);
            assertTrue(station.lastHeaders.get("User-Agent").get(0).startsWith("Mozilla/"));
        }
    }

    @Test
    public void streamTaskReportsBadRefusedAndUnreachablePagesThenGivesEmpty() throws Exception {
        try (LoopbackServer icecast = new LoopbackServer(); LoopbackServer refusing = new LoopbackServer()) {
            // A body with only three fields is reported with code -1.
            icecast.serve("/7.html", "text/html", "<html><body>1,1,40</body></html>");
            // A 403 answer is reported with code -3.
            refusing.answer("/7.html", 403, "text/html", new byte[0]);
            String bad = icecast.url("/live");
            String refused = refusing.url("/live");

            StatsListener badPage = fetchStats(bad);
            assertEquals(Arrays.asList("error " + bad + " -1", "result"), badPage.calls);
            assertSame(ShoutcastInfo.empty(), badPage.info);

            StatsListener refusedPage = fetchStats(refused);
            assertEquals(Arrays.asList("error " + refused + " -3", "result"), refusedPage.calls);
            assertSame(ShoutcastInfo.empty(), refusedPage.info);

            // With the server closed, the connection fails and the code is -2.
            refusing.close();
            StatsListener unreachable = fetchStats(refused);
            assertEquals(Arrays.asList("error " + refused + " -2", "result"), unreachable.calls);
            assertSame(ShoutcastInfo.empty(), unreachable.info);
        }
    }

    @Test
    public void assetTaskReadsTagsOfABundledTrackAndGivesNullForAnUntaggedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AssetFileDescriptor tagged = app.getAssets().openFd("Audio166288/tone1.wav");
        // Metadata is registered under a DataSource built from the descriptor, start offset and
        // length of the opened asset, which the shadow retriever matches when the task sets that
        // source; tone2 gets no entry, so its result is null.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        final List<TrackInfo> results = new ArrayList<>();
        TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                // Fails the test if the callback is delivered off the main looper.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                results.add(info);
            }
        };

        new AssetInfoTask(callback).execute(tagged);
        new AssetInfoTask(callback).execute(app.getAssets().openFd("Audio166288/tone2.wav"));
        shadowOf(Looper.getMainLooper()).idle();

        // With the inline executor, the results arrive in execute order, so index 0 is tone1 and
        // index 1 is tone2.
        assertEquals(2, results.size());
        assertEquals("Tone Maker", results.get(0).artist);
        assertEquals("Sines", results.get(0).album);
        assertEquals("2019", results.get(0).year);
        assertNull(results.get(1));
    }
}
