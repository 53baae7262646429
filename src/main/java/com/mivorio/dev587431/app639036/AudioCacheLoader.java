package com.mivorio.dev587431.app639036;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app-storage file extra.FILENAME that AudioCacheSaver wrote, off the UI thread, and
 * broadcasts AudioCacheLoader.broadcast.LOADED with the file name and the map in extra.AUDIO_CACHE
 * (an empty map when the file does not exist yet), or .ERROR with the file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.FILENAME");
        Intent result = new Intent("com.mivorio.dev587431.app639036.AudioCacheLoader.broadcast.LOADED");
        try {
            AudioCacheMap cache = new AudioCacheMap();
            if (new File(getFilesDir(), filename).exists()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                cache = AudioCacheMap.fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            }
            result.putExtra("com.mivorio.dev587431.app639036.extra.AUDIO_CACHE", cache);
        } catch (Exception e) {
            result.setAction("com.mivorio.dev587431.app639036.AudioCacheLoader.broadcast.ERROR");
            result.putExtra("com.mivorio.dev587431.app639036.extra.ERROR_MESSAGE", String.valueOf(e));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev587431.app639036.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
