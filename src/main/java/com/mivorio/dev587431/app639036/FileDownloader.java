/*
 * Runs download jobs from start commands one after another on a single worker thread, in arrival
 * order, and stops the service once none is left. Start commands arrive on the main thread and
 * update two shared structures: a pending-job count, and for cancels a set of uris. The worker
 * checks that set between chunks and clears a uri's entry when its job starts and when it ends. So
 * a cancel stops only a job for that uri that is already running.
 */
package com.mivorio.dev587431.app639036;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads extra.FROM_URI over HTTP to extra.TO_PATH, one download at a time off the UI thread
 * (later ones wait in a queue). The file is written under TO_PATH + TEMP_SUFFIX and renamed when
 * complete. Broadcasts FileDownloader.broadcast.DOWNLOADING, then DOWNLOADED, CANCELLED (action
 * CANCEL with extra.FROM_URI) or ERROR (extra.ERROR_MESSAGE), each with extra.FROM_URI.
 */
public class FileDownloader extends Service {

    static final String TEMP_SUFFIX = ".part";

    /**
     * Concurrent because the main thread adds to it while the worker reads and removes.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * Jobs queued or running; the service stops itself when this drops back to zero.
     */
    private final AtomicInteger pending = new AtomicInteger();
    private ExecutorService executor;

    @Override
    public void onCreate() {
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // Interrupts the running job and drops the queued ones.
        executor.shutdownNow();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if ("com.mivorio.dev587431.app639036.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.mivorio.dev587431.app639036.extra.FROM_URI"));
            // A cancel with no job pending would otherwise leave the service running.
            if (pending.get() == 0) {
                stopSelf(startId);
            }
        } else {
            // Counted before the job is queued, so a cancel arriving in between sees work pending
            // and does not stop the service.
            pending.incrementAndGet();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    if (pending.decrementAndGet() == 0) {
                        stopSelf();
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void download(Intent intent) {
        String from = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.FROM_URI");
        String to = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.TO_PATH");
        File file = new File(to);
        File temp = new File(to + TEMP_SUFFIX);
        // Drops a stale cancel, so a new request for a uri cancelled earlier still downloads.
        cancelled.remove(from);
        broadcast("com.mivorio.dev587431.app639036.FileDownloader.broadcast.DOWNLOADING", intent, null);
        // An existing file without OVERWRITE counts as downloaded, with no network access.
        if (file.exists() && !intent.getBooleanExtra("com.mivorio.dev587431.app639036.extra.OVERWRITE", false)) {
            broadcast("com.mivorio.dev587431.app639036.FileDownloader.broadcast.DOWNLOADED", intent, null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.mivorio.dev587431.app639036.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx fails, e.g. 404 gives 404/100 = 4, so "HTTP 404 …" goes out
            // as ERROR.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries must be lowercase with
            // no parameters; a missing type becomes "".
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.mivorio.dev587431.app639036.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            boolean wasCancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked once per chunk of up to 8192 bytes, so a cancel takes effect at the
                    // next read.
                    if (cancelled.contains(from)) {
                        wasCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            }
            if (wasCancelled) {
                // Runs after the streams are closed, removing the partial file.
                temp.delete();
                broadcast("com.mivorio.dev587431.app639036.FileDownloader.broadcast.CANCELLED", intent, null);
            } else if ((!file.exists() || file.delete()) && temp.renameTo(file)) {
                broadcast("com.mivorio.dev587431.app639036.FileDownloader.broadcast.DOWNLOADED", intent, null);
            } else {
                throw new IOException("Unable to write " + to);
            }
        } catch (IOException e) {
            // Also covers the failed rename above, so no partial file is left behind.
            temp.delete();
            broadcast("com.mivorio.dev587431.app639036.FileDownloader.broadcast.ERROR", intent, e.getMessage());
        } finally {
            // Clears a cancel that arrived during this job so the set does not keep it.
            cancelled.remove(from);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String action, Intent job, String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the job's uri, path and autoplay flag so receivers can tell which request this
        // answers.
        intent.putExtra("com.mivorio.dev587431.app639036.extra.FROM_URI",
                job.getStringExtra("com.mivorio.dev587431.app639036.extra.FROM_URI"));
        intent.putExtra("com.mivorio.dev587431.app639036.extra.TO_PATH",
                job.getStringExtra("com.mivorio.dev587431.app639036.extra.TO_PATH"));
        intent.putExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY",
                job.getBooleanExtra("com.mivorio.dev587431.app639036.extra.AUTOPLAY", false));
        // Only ERROR passes a message, and none is added when the exception has none.
        if (message != null) {
            intent.putExtra("com.mivorio.dev587431.app639036.extra.ERROR_MESSAGE", message);
        }
        sendBroadcast(intent);
    }
}
