/*
 * Tests Playlist on its own: stepping under each repeat and shuffle mode, lookups out of range,
 * the two kinds of equality, the JSON file round trip, and the builder's in-place expansion of
 * remote M3U and PLS lists. playlist() builds ASSET items whose title and description come from
 * the URI, so a row can be recognised by its URI alone. The builder tests serve their lists from a
 * LoopbackServer that try-with-resources closes.
 */
package com.mivorio.dev587431.app639036;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The builder test expects the part before the slash as the playlist's folder.
     */
    private static final String ID = "Audio166288/playlist_639036_587431_166288";

    /**
     * URI u becomes an ASSET item titled "Title u" and described "About u".
     */
    private static Playlist playlist(String id, String... uris) {
        List<AudioItem> items = new ArrayList<>();
        for (String uri : uris) {
            items.add(new AudioItem(uri, "Title " + uri, "About " + uri, AudioItem.Type.ASSET));
        }
        return new Playlist(id, "Tones", items);
    }

    @Test
    public void stepsFollowTheRepeatMode() {
        Playlist p = playlist(ID, "a", "b", "c");
        // The first MANUAL step of a fresh playlist lands on index 0.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // With the playlist's starting repeat mode, a step past the last of three tracks fails and
        // leaves the index at 2.
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the track that ended, so the index stays at 2.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        // A MANUAL step still moves on under ONE_TRACK: index 1 goes to 2.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index, 2, to 0, and previous() then wraps from 0 back to
        // 2.
        p.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // Under OFF, previous() from the first track fails and keeps index 0.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffledStepsFollowThePlayOrder() {
        Playlist p = playlist(ID, "a", "b", "c");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The play order 2, 0, 1 is what steps follow, not the index order.
        p.setOrder(new int[] { 2, 0, 1 });
        p.setCurrentIndex(2);
        // From 2 the order moves to 0 and then to 1. Index 1 is last in the order, so the next
        // step fails without repeat; ALL_TRACKS wraps to the order's first, 2, and previous() from
        // 2 returns to 1.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());

    }

    @Test
    public void outOfRangeAnswersNullOrMinusOne() {
        Playlist p = playlist(ID, "a", "b");
        assertNull(p.getItem(-1));
        assertNull(p.getItem(2));
        assertNull(p.getUri(2));
        // An index outside 0..size-1 is not kept: the current index reads back as -1 and there is
        // no current item.
        p.setCurrentIndex(5);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        // isCurrentIndex(-1) is false even though getCurrentIndex() now returns -1.
        assertFalse(p.isCurrentIndex(-1));
        assertEquals(-1, p.indexOfUri("z"));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        // This item's empty title and description differ from the stored b item, yet indexOf finds
        // it at 1, so those fields are not compared.
        assertEquals(1, p.indexOf(new AudioItem("b", "", "", AudioItem.Type.ASSET)));
    }

    @Test
    public void isSameAsIsIdentityByIdWhileMatchesComparesTracks() {
        Playlist p = playlist(ID, "a", "b");
        Playlist other = playlist(ID, "a", "c");
        // isSameAs compares ids only, so a,b and a,c count as the same; matches also needs equal
        // tracks.
        assertTrue(p.isSameAs(other));
        assertFalse(p.matches(other));
        assertTrue(p.matches(playlist(ID, "a", "b")));
        assertFalse(p.isSameAs(null));
        assertFalse(p.isSameAs(playlist("Audio166289/x", "a", "b")));
        // Equal tracks under another id match in neither sense.
        assertFalse(p.matches(playlist("Audio166289/x", "a", "b")));
    }

    @Test
    public void fileRoundTripKeepsTracksModesAndState() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist(ID, "a", "b", "c");
        p.getItem(1).artist = "Artist";
        p.getItem(1).album = "Album";
        p.getItem(1).year = "1999";
        p.getItem(2).type = AudioItem.Type.STREAM;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.expandMode = Playlist.ExpandMode.MANUAL;
        p.playerState = AudioService.PlaybackState.Paused;
        // The file must keep the shuffle order 1, 2, 0 and the current index 2 apart from the
        // track list.
        p.setOrder(new int[] { 1, 2, 0 });
        p.setCurrentIndex(2);
        // Taken before writing, so the stored timestamp must fall between this moment and the
        // moment after reading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(p).write(context, "round.json");

        // The no-arg file is filled by read(), and toPlaylist turns it back into a Playlist.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context, "round.json");
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist back = file.toPlaylist(context);
        assertTrue(back.matches(p));
        // The tags set only on item 1 come back, and its description still shows its URI origin.
        assertEquals(asList("Artist", "Album", "1999", "About b"), asList(back.getItem(1).artist,
                back.getItem(1).album, back.getItem(1).year, back.getItem(1).description));
        assertEquals(AudioItem.Type.STREAM, back.getItem(2).type);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
        assertEquals(Playlist.ExpandMode.MANUAL, back.expandMode);
        assertEquals(AudioService.PlaybackState.Paused, back.playerState);
        assertTrue(back.hasSameOrder(p));
        assertEquals(2, back.getCurrentIndex());
    }

    @Test
    public void builderExpandsRemoteM3uAndPlsInPlace() throws IOException {
        try (LoopbackServer server = new LoopbackServer()) {
            // The M3U has an absolute entry of length -1 and a relative song.mp3 of length 215.
            // The PLS has a titled entry of length -1 and an untitled one of length 1800.
            server.serve("/list.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:-1,Live One\n" + server.url("/live1") + "\n#EXTINF:215,Song\nsong.mp3\n");
            server.serve("/list.pls", "audio/x-scpls", "[playlist]\nFile1=" + server.url("/live2")
                    + "\nTitle1=Station\nLength1=-1\nFile2=" + server.url("/show.mp3")
                    + "\nLength2=1800\nNumberOfEntries=2\nVersion=2\n");
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Mixed");
            // The four arrays are columns: entry i of files, titles, descriptions and types
            // together make track i.
            Playlist p = builder.addTracks(
                    new String[] { "tone1.wav", server.url("/list.m3u"), server.url("/s"), server.url("/list.pls") },
                    new String[] { "Tone", "M3u", "Stream", "Pls" }, new String[] { "t", "m", "s", "p" },
                    new String[] { "asset", "playlist", "stream", "playlist" }).build();

            List<String> rows = new ArrayList<>();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.getItem(i);
                rows.add(item.uri.replace(server.url("/"), "") + " " + item.type + " " + item.title + " " + item.description);
            }
            // Each remote list is replaced in place by its entries, in order. Here a length of -1
            // comes out as STREAM and a positive length as FILE. An entry's own title wins, and an
            // untitled one keeps the list's title (show.mp3 gets "Pls"). Every entry takes the
            // list's description.
            assertEquals(asList("tone1.wav ASSET Tone t", "live1 STREAM Live One m", "song.mp3 FILE Song m",
                    "s STREAM Stream s", "live2 STREAM Station p", "show.mp3 FILE Pls p"), rows);
            assertEquals("Audio166288", p.folder);
        }
    }

    @Test
    public void cancelledExpansionFetchesAndBuildsNothing() throws IOException {
        try (LoopbackServer server = new LoopbackServer()) {
            String[] one = { "x" };
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Cancelled");
            // Cancelling before addTracks makes build() return null.
            builder.cancel();
            assertNull(builder.addTracks(new String[] { server.url("/list.m3u") }, one, one,
                    new String[] { "playlist" }).build());
            // The server logged no request, so the cancelled builder never fetched the list.
            assertTrue(server.requests.isEmpty());
        }
    }
}
