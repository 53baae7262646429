/*
 * Builds the Audio166288 playlist from its resource arrays and shows it through PlaylistAdapter in
 * a RecyclerView. The test then checks the row texts, that only the current row shows a play or
 * pause icon matching the player state, and that a click or long click reaches the matching
 * listener with the row position.
 */
package com.mivorio.dev587431.app639036;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Returns 0 for a hidden icon; otherwise returns the resource id its drawable was created
     * from.
     */
    private static int icon(View row) {
        ImageView icon = (ImageView) row.findViewById(R.id.track_row_icon);
        return icon.getVisibility() != View.VISIBLE ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsShowTracksAndPassClicksAndMenusOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.id = "Audio166288/playlist_639036_587431_166288";
        final Playlist playlist = builder.addTracks(activity, R.array.Audio166288_track_files,
                R.array.Audio166288_track_titles, R.array.Audio166288_track_descriptions,
                R.array.Audio166288_track_types).build();
        playlist.setCurrentIndex(1);
        // Row 1 is the current track, and the player state is read from the playlist when rows
        // bind.
        playlist.playerState = AudioService.PlaybackState.Playing;
        final List<Integer> clicks = new ArrayList<>();
        final List<String> menus = new ArrayList<>();
        // Clicks record their position, and menu requests record the position and title.
        PlaylistAdapter adapter = new PlaylistAdapter(activity, clicks::add,
                (menu, position) -> menus.add(position + " " + playlist.getItem(position).title),
                null, R.layout.audio_list_row_audio166288);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        adapter.setPlaylist(playlist);
        // Running the main looper lets the RecyclerView lay out and bind its rows.
        shadowOf(Looper.getMainLooper()).idle();

        // The resource arrays hold three tracks.
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Sunrise C sharp", ((TextView) row.findViewById(R.id.track_row_title)).getText().toString());
        assertEquals("A two-second sine tone (C sharp).",
                ((TextView) row.findViewById(R.id.track_row_description)).getText().toString());
        // Only the current row shows an icon, and the Playing state shows the play drawable.
        assertEquals(asList(0, android.R.drawable.ic_media_play, 0),
                asList(icon(list.getChildAt(0)), icon(row), icon(list.getChildAt(2))));

        playlist.playerState = AudioService.PlaybackState.Paused;
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the state changes to Paused and the rows are rebound, the current row shows the
        // pause drawable.
        assertEquals(android.R.drawable.ic_media_pause, icon(list.getChildAt(1)));

        list.getChildAt(2).performClick();
        list.getChildAt(0).performLongClick();
        assertEquals(asList(2), clicks);
        // A plain click reaches the click listener, and a long click reaches the menu listener.
        assertEquals(asList("0 Sunrise A"), menus);
        // A position past the last track gives null.
        assertNull(adapter.getItem(3));
    }
}
