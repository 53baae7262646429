/*
 * IntentService runs one intent at a time on its worker thread. The map is taken from the intent
 * as a parcelable, serialized by AudioCacheMap.toJson and written with MODE_PRIVATE over any
 * earlier content of the file. The outcome goes to receivers as a broadcast.
 */
package com.mivorio.dev587431.app639036;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes extra.AUDIO_CACHE as JSON to the app-storage file extra.FILENAME, off the UI thread, and
 * broadcasts AudioCacheSaver.broadcast.SAVED or .ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev587431.app639036.extra.AUDIO_CACHE");
        Intent result = new Intent("com.mivorio.dev587431.app639036.AudioCacheSaver.broadcast.SAVED");
        try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            // A missing cache extra gives null, and the resulting exception is caught like a write
            // failure, so the broadcast becomes ERROR with the exception's text.
            out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            result.setAction("com.mivorio.dev587431.app639036.AudioCacheSaver.broadcast.ERROR");
            result.putExtra("com.mivorio.dev587431.app639036.extra.ERROR_MESSAGE", String.valueOf(e));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Both outcomes carry the file name so a receiver can tell which save finished.
        result.putExtra("com.mivorio.dev587431.app639036.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
