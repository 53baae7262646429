/*
 * Runs SetRingtoneService synchronously under Robolectric with an audio item, a folder and a
 * ringtone type as intent extras, then checks the last broadcast the application sent. The success
 * test covers one case per type: an asset name joined to a folder, an asset path given with an
 * empty folder, and a remote file served by a local LoopbackServer. For each case, the default URI
 * of that type must point at a MediaStore row flagged for that type alone, and its file must sit
 * in the matching standard directory and hold the source bytes. The failure test expects an ERROR
 * broadcast with a message and no default ringtone set.
 */
package com.mivorio.dev587431.app639036;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * handleIntent runs the service's work on the test thread, so any broadcast is recorded by the
     * time it returns; broadcasts pile up across calls in one test, so the last one is this run's,
     * and a run that sent none would make get(-1) throw.
     */
    private Intent run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Relies on available() giving the whole asset length and one read filling the buffer; the
     * assertEquals fails the test if a short read occurs.
     */
    private byte[] asset(String path) throws Exception {
        try (InputStream in = app.getAssets().open(path)) {
            byte[] buffer = new byte[in.available()];
            assertEquals(buffer.length, in.read(buffer));
            return buffer;
        }
    }

    /** Ringtone and notification from bundled assets (with and without a folder), alarm from a remote file. */
    @Test
    public void eachTypeMakesTheCopiedFileTheDefaultSoundOfThatType() throws Exception {
        // The same bytes are served as the remote file and expected as the alarm copy's contents.
        byte[] tone2 = asset("Audio166288/tone2.wav");
        try (LoopbackServer server = new LoopbackServer()) {
            server.serve("/files/remote.wav", "audio/x-wav", tone2);
            // Each row holds the item, the folder, the type, the expected parent directory name,
            // the only flag column that must be 1, and the expected file bytes.
            Object[][] cases = {
                { new AudioItem("tone1.wav", "One", "", AudioItem.Type.ASSET), "Audio166288",
                        RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                        MediaStore.Audio.AudioColumns.IS_RINGTONE, asset("Audio166288/tone1.wav") },
                { new AudioItem("Audio166289/tone2.wav", "Two", "", AudioItem.Type.ASSET), "",
                        RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                        MediaStore.Audio.AudioColumns.IS_NOTIFICATION, asset("Audio166289/tone2.wav") },
                { new AudioItem(server.url("/files/remote.wav"), "Remote", "", AudioItem.Type.FILE), "Audio166288",
                        RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                        MediaStore.Audio.AudioColumns.IS_ALARM, tone2 },
            };
            for (Object[] c : cases) {
                int type = (Integer) c[2];
                Intent broadcast = run((AudioItem) c[0], (String) c[1], type);
                assertEquals("com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_SET", broadcast.getAction());

                // The default of this type is a MediaStore row for the copy, flagged for this type only.
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
                String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE,
                        MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
                try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
                    assertTrue(row.moveToFirst());
                    for (String flag : flags) {
                        // For the alarm row this expects IS_ALARM 1 and IS_RINGTONE and
                        // IS_NOTIFICATION 0.
                        assertEquals(flag, flag.equals(c[4]) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flag)));
                    }
                    File file = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                    // For example, the ringtone row's copy must lie directly in a directory named
                    // Environment.DIRECTORY_RINGTONES.
                    assertEquals(c[3], file.getParentFile().getName());
                    assertArrayEquals((byte[]) c[5], Files.readAllBytes(file.toPath()));
                }
            }
        }
    }

    @Test
    public void missingAssetBroadcastsErrorAndSetsNothing() {
        Intent broadcast = run(new AudioItem("missing.wav", "None", "", AudioItem.Type.ASSET), "Audio166288",
                RingtoneManager.TYPE_RINGTONE);
        assertEquals("com.mivorio.dev587431.app639036.SetRingtoneService.ERROR", broadcast.getAction());
        assertTrue(broadcast.hasExtra("com.mivorio.dev587431.app639036.extra.ERROR_MESSAGE"));
        // A fresh test environment has no default ringtone, so null shows the failure path set
        // none.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
