/*
 * Abstract suite shared by the playlist screens; a concrete test passes one MivorioActivity class,
 * and every resource, array and broadcast name is derived from that class's simple name. Before
 * each test, setUpHost clears the shadow arrays and runs AsyncTask work inline. It also keys asset
 * descriptors by offset, mounts external storage, resets static parent checkers and builds a new
 * ScreenHost. Tests act through views, menus, context menus and dialogs, and call host.settle()
 * after each action so services, broadcasts and posted work have run before the asserts. Servers
 * from server() are closed after each test.
 */
package com.mivorio.dev587431.app639036;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every playlist screen does, each from its launcher start with the host's part done as
 * ScreenHost does it. A screen's test extends this with its class; its resources, menu and manager
 * names follow from the class name (Audio1662NN). Tracks other than the bundled ones are fed through
 * ShadowTrackArrays and served by the loopback stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTrackArrays.class, ShadowManagedDialogs.class })
public abstract class ScreenJobs {
    // Used to build the activity and to find its static ParentChecker fields by reflection.
    private final Class<? extends MivorioActivity> screenClass;
    /** The screen's class name, Audio1662NN: prefix of its resources and its manager's names. */
    final String name;
    final Application app = RuntimeEnvironment.getApplication();
    final List<LoopbackServer> servers = new ArrayList<>();
    // Replaced in every setUpHost, so each test gets fresh services and bind answers.
    ScreenHost host;
    ActivityController<? extends MivorioActivity> controller;
    // Set by start(); after controller.recreate() a test must reassign it from controller.get(),
    // because the old instance is gone.
    MivorioActivity screen;

    protected ScreenJobs(Class<? extends MivorioActivity> screenClass) {
        this.screenClass = screenClass;
        this.name = screenClass.getSimpleName();
    }

    @Before
    public void setUpHost() throws Exception {
        // While ARRAYS is empty the screen's own track arrays are used, and only a test that calls
        // feed() overrides them.
        ShadowTrackArrays.ARRAYS.clear();
        // Running AsyncTask work inline lets lookups finish within settle(); one test later swaps
        // in a holding executor to cut a lookup short.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // DataSource knows a file descriptor by identity; the screen opens its own, so the assets'
        // are known by their place in the resource apk instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs before the host and screen exist, so no test inherits a parent answer cached by an
        // earlier one.
        resetParentCheckers();
        host = new ScreenHost();
    }

    @After
    public void closeServers() {
        for (LoopbackServer server : servers) {
            server.close();
        }
    }

    // ---- the base: toolbar, title, Up, the toolbar colour on the controls ----

    @Test
    public void toolbarShowsTheTitleAndUpOnlyWithAParentThatLeadsThere() throws Exception {
        Toolbar toolbar = (Toolbar) start().findViewById(R.id.toolbar);
        // The title comes from the string resource <name>_activity_title; with the real parent
        // array Up stays hidden.
        assertEquals(app.getString(id("string", name + "_activity_title")), toolbar.getTitle());
        assertFalse(showsUp());
        TypedValue primary = new TypedValue();
        screen.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // The controls bar background is expected to be a ColorDrawable in the theme's
        // colorPrimary.
        assertEquals(primary.data, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());

        // The first entry names no class at all; the test expects Up to appear anyway and to lead
        // to the second entry, Activity.
        ShadowTrackArrays.ARRAYS.put(R.array.activity_000_classes, new String[] { "no.such.Screen", Activity.class.getName() });
        // The checkers kept the first start's answer, so they are reset before the second start
        // reads the new array.
        resetParentCheckers();
        start();
        assertTrue(showsUp());
        menu(android.R.id.home);
        assertEquals(Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- list and transport ----

    @Test
    public void listShowsTheTracksAndARowClickPlaysIt() throws Exception {
        start();
        String[] titles = array("titles");
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.track_row_title));
        }
        // The row click goes to the bound player; settle() runs the service starts it causes.
        row(1).performClick();
        host.settle();
        assertTrue(host.player.isPlaying());
        assertEquals(titles[1], host.player.getCurrentItem().title);
        // The playing row shows its icon.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_row_icon).getVisibility());
    }

    @Test
    public void transportButtonsSeekBarAndLabelsFollowTheService() throws Exception {
        start();
        String[] titles = array("titles");
        click(R.id.play);
        assertTrue(host.player.isPlaying());
        assertPlayButtonShown(false);
        assertEquals(titles[0], text(screen, R.id.track_title));
        // The host reports 2000 ms for any media, which shows as 0:02 and becomes the seek bar
        // maximum.
        assertEquals("0:02", text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHost.MEDIA_DURATION_MS, seekBar.getMax());
        // Advances the main looper by one second of playback, so the current-time label reads
        // 0:01.
        host.pass(1000);
        assertEquals("0:01", text(screen, R.id.time_current));

        // Calling the listener with fromUser true acts as a drag to 500 ms. The label shows 0:00
        // because it counts whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.settle();
        assertEquals(500, host.player.getCurrentPosition());
        assertEquals(500, seekBar.getProgress());
        assertEquals("0:00", text(screen, R.id.time_current));

        click(R.id.next);
        assertEquals(titles[1], host.player.getCurrentItem().title);
        assertEquals(titles[1], text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], text(screen, R.id.track_title));
        click(R.id.pause);
        assertTrue(host.player.isPaused());
        assertPlayButtonShown(true);
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuSetShowAndKeepTheModes() throws Exception {
        start();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The indicator's colour filter is its only visible mark of the mode, so filters taken
        // before and after each change are compared.
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        Object shuffleOn = shuffle.getColorFilter();
        assertNotEquals(shuffleOff, shuffleOn);
        // One tap moves from the starting repeat mode to ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        Object repeatAll = repeat.getColorFilter();
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getShuffleMode());
        assertEquals(shuffleOff, shuffle.getColorFilter());
        assertChecked(R.id.shuffle_mode_off, R.id.repeat_mode_all);
        // Left on shuffle on and repeat all, so the next start must show both again.
        menu(R.id.shuffle_mode_on);

        // Tears the screen down and starts it again; the checks below expect the menu checks and
        // tints to be restored, not reset.
        controller.pause().stop().destroy();
        host.settle();
        start();
        assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_all);
        assertEquals(shuffleOn, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(repeatAll, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    // ---- options menu ----

    @Test
    public void optionsMenuSharesStopsAndAnswersGoToCurrentTrack() throws Exception {
        start();
        // Playing the first row gives share a current track. After stop, goto_current_track has
        // none and shows the no_current_track toast.
        row(0).performClick();
        host.settle();
        menu(R.id.share);
        assertSharesText(array("titles")[0]);
        menu(R.id.stop);
        assertTrue(host.player.isStopped());
        assertPlayButtonShown(true);
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expandableListIsExpandedSavedRefreshedAndLoadedFromItsFileOnTheNextStart() throws Exception {
        LoopbackServer files = server();
        // An absolute and a relative entry, both 2 seconds long.
        files.serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:2,Far One\n" + files.url("/one.wav")
                + "\n#EXTINF:2,Far Two\n/two.wav\n");
        feed(new String[] { files.url("/list.m3u"), "Far list", "", "playlist" });
        // Broadcasts accumulate in the shadow, so each check looks only at those after this mark.
        int mark = managerBroadcasts().size();
        start();
        // The first start finds no saved file (NOT_LOADED) and expands the remote list instead.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), managerBroadcasts().subList(mark, mark + 2));
        assertEquals("Far Two", text(row(1), R.id.track_row_title));
        // The expansion is saved as <name>_playlist.json in the app's files directory.
        assertTrue(new File(app.getFilesDir(), name + "_playlist.json").exists());

        mark = managerBroadcasts().size();
        menu(R.id.refresh);
        assertTrue(managerBroadcasts().subList(mark, managerBroadcasts().size()).contains("PLAYLIST_EXPANDED"));
        // Refresh fetches the list again, giving two GETs in all.
        assertEquals(2, Collections.frequency(files.requests, "GET /list.m3u"));

        controller.pause().stop().destroy();
        host.settle();
        mark = managerBroadcasts().size();
        start();
        // The next start loads the saved file first; the GET count staying at 2 shows the list was
        // not fetched again.
        assertEquals("PLAYLIST_LOADED", managerBroadcasts().get(mark));
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(2, Collections.frequency(files.requests, "GET /list.m3u"));
    }

    // ---- track context menu ----

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        start();
        // Tags are registered for the asset's data source after start; group 6 is the entry every
        // track-info test opens.
        tagAsset(array("files")[0]);
        trackMenu(0, 6);
        assertInfo(array("titles")[0], "Tone Maker");
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        LoopbackServer files = server();
        feed(new String[] { files.url("/far.wav"), "Far file", "A remote file.", "file" });
        start();
        // The retriever knows a remote file by its URL, so its tags are keyed on that data source.
        tag(DataSource.toDataSource(files.url("/far.wav"), Collections.<String, String>emptyMap()));
        trackMenu(0, 6);
        assertInfo("Far file", "Tone Maker");
    }

    @Test
    public void trackInfoOfAStreamShowsStationStatsAndABadPageIsNotFetchedAgain() throws Exception {
        // Both servers answer /7.html: the first with a comma-separated stats line, the second
        // with a page that has none.
        LoopbackServer station = server().serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
        LoopbackServer icecast = server().serve("/7.html", "text/html", "<html><body>no stats</body></html>");
        feed(new String[] { station.url("/stream"), "Station", "", "stream" },
                new String[] { icecast.url("/live"), "Icecast", "", "stream" });
        start();
        trackMenu(0, 6);
        // A stream shows no artist section. The line's last field ends the title, and its 128
        // shows up in the bitrate text.
        Dialog info = assertInfo("Station", null);
        assertTrue(text(info, R.id.title_text).endsWith("Band - Song"));
        assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
        closeInfo();

        trackMenu(1, 6);
        assertInfo("Icecast", null);
        closeInfo();
        trackMenu(1, 6);
        assertInfo("Icecast", null);
        // Across two opens the page without stats was requested once, so a bad page is remembered
        // and not fetched again.
        assertEquals(1, icecast.requests.size());
    }

    @Test
    public void trackInfoDialogAndTheScreensFlagsSurviveRecreation() throws Exception {
        LoopbackServer icecast = server().serve("/7.html", "text/html", "not a status page");
        String tone = array("files")[0];
        feed(new String[] { tone, "Tone", "Bundled.", "asset" }, new String[] { icecast.url("/live"), "Icecast", "", "stream" });
        start();
        // Opening the stream's info first records its bad page before the activity is recreated.
        trackMenu(1, 6);
        closeInfo();
        tagAsset(tone);
        // Leaves the bundled track's info dialog open across the recreation.
        trackMenu(0, 6);

        controller.recreate();
        screen = controller.get();
        host.settle();
        // After recreation the dialog shows again, still with its tags.
        assertInfo("Tone", "Tone Maker");
        closeInfo();
        trackMenu(1, 6);
        // The bad-page mark also survives the recreation, so there is no second request.
        assertEquals(1, icecast.requests.size());
    }

    @Test
    public void trackInfoLookupCutByRecreationWhileTheListLoadsEndsInTheInfo() throws Exception {
        LoopbackServer files = server().serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:2,Far One\n/one.wav\n");
        feed(new String[] { array("files")[0], "Tone", "Bundled.", "asset" },
                new String[] { files.url("/list.m3u"), "Far list", "", "playlist" });
        start();
        List<Runnable> held = new ArrayList<>();
        // From here AsyncTask work is queued in held and never run, so the info lookup is still
        // pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        trackMenu(0, 6);

        controller.recreate();
        screen = controller.get();
        host.settle();
        // The recreated screen still ends in the info dialog; no tags were registered in this
        // test, so there is no artist section.
        assertInfo("Tone", null);
    }

    @Test
    public void setAsSoundGoesThroughTheWriteSettingsAndStoragePermissions() throws Exception {
        // Write-settings as after an install: allowed once the user grants it in the system screen.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        start();
        ShadowActivity shadow = shadowOf(screen);
        // Asks the screen to explain the storage permission, so a rationale dialog comes before
        // the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        trackMenu(0, 1);
        // Confirms the dialog that leads to the system write-settings screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        host.shadow.grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // Grants write-settings and returns the settings result; the screen then shows the storage
        // rationale, which is confirmed next.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.settle();
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        host.shadow.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the grant by hand lets the pending ringtone job finish.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Both granted: notification and alarm sounds are set at once.
        trackMenu(1, 2);
        trackMenu(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void trackShareSendsTheTrack() throws Exception {
        start();
        // Group 4 on row 1 shares that track's title as plain text.
        trackMenu(1, 4);
        assertSharesText(array("titles")[1]);
    }

    // ---- the cache service ----

    @Test
    public void cacheServiceIsBoundOnStartAndUnboundOnStopAndItsPassRunsOnConnect() throws Exception {
        String track = array("files")[0];
        // Marks the first track READY and downloaded although no file exists behind it.
        host.cache.setItem(track, 0, CacheItem.CacheState.READY);
        host.cache.setDownloaded(track, true);
        CacheItem record = host.cache.getItem(track);
        start();
        // Two connections, one for the player and one for the cache service.
        assertEquals(2, host.shadow.getBoundServiceConnections().size());
        // The pass drops a downloaded mark whose file is missing.
        assertFalse(record.downloaded);
        controller.pause().stop();
        assertEquals(2, host.shadow.getUnboundServiceConnections().size());
    }

    @Test
    public void aStopBeforeTheServicesConnectStillUnbindsThemAndTheNextStartBindsAgain() throws Exception {
        // Created and started without idling the main looper, so neither bind has connected when
        // stop() runs.
        controller = Robolectric.buildActivity(screenClass).create().start();
        controller.stop();
        // Both binds are undone even though neither connected.
        assertEquals(2, host.shadow.getUnboundServiceConnections().size());
        assertEquals(0, host.shadow.getBoundServiceConnections().size());
        controller.start();
        assertEquals(2, host.shadow.getBoundServiceConnections().size());
    }

    // ---- helpers ----

    MivorioActivity start() throws Exception {
        // Each call replaces controller and screen with a freshly started instance.
        controller = host.start(screenClass);
        return screen = controller.get();
    }

    LoopbackServer server() throws Exception {
        LoopbackServer server = new LoopbackServer();
        servers.add(server);
        return server;
    }

    int id(String type, String entry) {
        // getIdentifier returns 0 when no such resource exists.
        return app.getResources().getIdentifier(entry, type, app.getPackageName());
    }

    /** The screen's track array of this kind: files, titles, descriptions or types. */
    String[] array(String kind) {
        return app.getResources().getStringArray(id("array", name + "_track_" + kind));
    }

    /** Gives the screen these tracks, each as file, title, description and type token. */
    void feed(String[]... tracks) {
        // Turns rows into columns: feed({f1,t1,d1,y1}, {f2,t2,d2,y2}) puts {f1,f2} under
        // <name>_track_files, {t1,t2} under titles, and so on.
        String[] kinds = { "files", "titles", "descriptions", "types" };
        for (int k = 0; k < kinds.length; k++) {
            String[] column = new String[tracks.length];
            for (int t = 0; t < tracks.length; t++) {
                column[t] = tracks[t][k];
            }
            ShadowTrackArrays.ARRAYS.put(id("array", name + "_track_" + kinds[k]), column);
        }
    }

    /** The screen's static parent checkers keep their answer; each start of a test asks anew. */
    void resetParentCheckers() throws Exception {
        for (Field field : screenClass.getDeclaredFields()) {
            // Only static fields typed exactly ParentChecker are replaced, each by a new checker
            // with no stored answer.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == MivorioActivity.ParentChecker.class) {
                field.setAccessible(true);
                field.set(null, new MivorioActivity.ParentChecker());
            }
        }
    }

    /** What the screen's playlist manager broadcast so far, by short name. */
    List<String> managerBroadcasts() {
        // Keeps only this screen's manager broadcasts, by the action's tail after the prefix; the
        // STATUS extra is not included.
        String prefix = ScreenHost.PACKAGE + "." + name + ".PlaylistManager.broadcast.";
        List<String> sent = new ArrayList<>();
        for (Intent intent : host.shadow.getBroadcastIntents()) {
            if (intent.getAction() != null && intent.getAction().startsWith(prefix)) {
                sent.add(intent.getAction().substring(prefix.length()));
            }
        }
        return sent;
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        // Only rows the RecyclerView has laid out have a view holder to return.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Object root, int id) {
        // root may be an Activity, a Dialog or any other View.
        View view = root instanceof Activity ? ((Activity) root).findViewById(id)
                : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /** Opens the row's context menu as a long press does and picks the entry of this group. */
    void trackMenu(int position, int group) throws Exception {
        // Builds the platform's internal context menu by reflection; the row fills it as a long
        // press would.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Picks only the first item of the group and settles before returning.
                screen.onContextItemSelected(menu.getItem(i));
                host.settle();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    boolean showsUp() {
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    void assertPlayButtonShown(boolean play) {
        assertEquals(play, screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertEquals(!play, screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }

    void assertChecked(int... ids) {
        // Rebuilds the options menu and idles the looper, so checked states reflect the current
        // modes before they are read.
        screen.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        for (int id : ids) {
            MenuItem item = toolbar.getMenu().findItem(id);
            assertTrue(item.getTitle() + " checked", item.isChecked());
        }
    }

    void assertSharesText(String part) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(part));
    }

    void tagAsset(String file) throws Exception {
        // Assets sit under a folder named after the screen, and after setUpHost's transform
        // DataSource keys this descriptor by its offset.
        try (AssetFileDescriptor afd = app.getAssets().openFd(name + "/" + file)) {
            tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        }
    }

    static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    /** The track-info dialog shows, titled title, with this artist (null: no artist section). */
    Dialog assertInfo(String title, String artist) {
        // Only the latest dialog is checked; an older dialog still showing is ignored.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).startsWith(title));
        View artistText = info.findViewById(R.id.artist_text);
        // The artist section must be visible exactly when an artist is expected, and its year must
        // be the 2019 that tag() registers.
        assertEquals(artist != null, artistText.getVisibility() == View.VISIBLE);
        if (artist != null) {
            assertEquals(artist, text(info, R.id.artist_text));
            assertEquals("2019", text(info, R.id.year_text));
        }
        return info;
    }

    void closeInfo() throws Exception {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses this button of the dialog showing last. */
    void answer(int button) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The assert above ensures the dialog is showing before its button is pressed.
        dialog.getButton(button).performClick();
        host.settle();
    }
}
