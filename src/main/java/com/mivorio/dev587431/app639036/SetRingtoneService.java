/*
 * An IntentService handles one request per intent on its worker thread. It reads the track, source
 * folder and ringtone type from the extras. It then opens the source as an asset stream or an HTTP
 * response, writes it into public storage and registers it in MediaStore. Finally it makes that
 * entry the default for the type. From Android Q on, the MediaStore row is inserted first and the
 * copy is written through its URI; before Q the file is written directly and its path is inserted
 * afterwards. IOExceptions and runtime exceptions raised inside the copy and register steps are
 * sent as an ERROR broadcast instead of being thrown.
 */
package com.mivorio.dev587431.app639036;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. It copies the track (a bundled
 * asset under the playlist's folder, or a remote file) into the public Ringtones, Notifications or
 * Alarms folder, adds it to MediaStore with the matching flag, sets it with RingtoneManager and
 * broadcasts RINGTONE_SET, or ERROR with an error message.
 */
public class SetRingtoneService extends IntentService {

    /** Intent extras */
    static final String
        EXTRA_AUDIO_ITEM = "com.mivorio.dev587431.app639036.SetRingtoneService.AUDIO_ITEM",
        EXTRA_AUDIO_FOLDER = "com.mivorio.dev587431.app639036.SetRingtoneService.AUDIO_FOLDER",
        EXTRA_RINGTONE_TYPE = "com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_TYPE",
        EXTRA_ERROR_MESSAGE = "com.mivorio.dev587431.app639036.extra.ERROR_MESSAGE";

    /** Broadcast actions */
    static final String
        BROADCAST_RINGTONE_SET = "com.mivorio.dev587431.app639036.SetRingtoneService.RINGTONE_SET",
        BROADCAST_ERROR = "com.mivorio.dev587431.app639036.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification, for example TYPE_ALL, is filed under
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the track's own file name. For a uri of tones/bell.mp3 the name is
        // bell.mp3, which is used for the file, its display name and its MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        // For the three known types exactly one of these flags is true; any other type value sets
        // none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Declared outside the try so the finally block can disconnect it; it stays null for
        // assets.
        HttpURLConnection connection = null;
        try {
            InputStream in;
            // An asset is opened at folder/uri when folder is non-null and non-empty, otherwise at
            // uri alone.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Any status other than 200, even another 2xx, becomes an IOException carrying the
                // URL and the code. It is reported through the ERROR broadcast below.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(item.uri + ": HTTP " + connection.getResponseCode());
                }
                in = connection.getInputStream();
            }
            Uri uri;
            // From Q on, the row is inserted first and MediaStore creates the file under
            // RELATIVE_PATH. Before Q the file is written directly and then registered by its path
            // in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the public folder, the copy goes through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs is tried only when the folder is missing; a folder that already exists
                // passes.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                // FileOutputStream replaces an existing file of the same name.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // uri is the MediaStore row inserted above, so the default points at that media entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is always a
            // string.
            sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Copies in to out and closes both. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are resources of this try, so each is closed even when a read or write
        // throws; the output is closed first.
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            // read returns the count it filled, or -1 at the end. A 20000-byte track is written as
            // 8192, 8192 and then 3616 bytes.
            for (int n; (n = source.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
            }
        }
    }

    private static String getMimeType(String name) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        return type != null ? type : "audio/*";
    }
}
