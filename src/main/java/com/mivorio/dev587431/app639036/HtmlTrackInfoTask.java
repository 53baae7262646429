package com.mivorio.dev587431.app639036;

import android.os.AsyncTask;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the statistics of a live stream's station from its SHOUTcast v1 status page /7.html, on the
 * stream's host and port. The listener always gets onResult (ShoutcastInfo.empty() on failure), after
 * onError(stream URL, code) when the fetch failed: -1 a page that is not the 7-value list, -2 an I/O
 * failure, -3 a page the server refused (HTTP status other than 200).
 */
public class HtmlTrackInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {

    /** Called on the UI thread. */
    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }

    // SHOUTcast v1 servers give the audio stream instead of the page to clients that are no browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 15000;
    // The page is one short line; never read far into what may be the endless stream.
    private static final int MAX_PAGE_CHARS = 4096;

    private final ResultListener listener;
    private String url;
    private int errorCode;

    public HtmlTrackInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL streamUrl = new URL(url);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
            try {
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                ShoutcastInfo info = parse(readPage(connection));
                if (info == null) {
                    errorCode = -1;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[512];
            int n;
            while (page.length() < MAX_PAGE_CHARS && page.indexOf("</body>") < 0 && (n = reader.read(buffer)) != -1) {
                page.append(buffer, 0, n);
            }
        }
        return page.toString();
    }

    /** current,status,peak,max,unique,bitrate,song title between body tags; null when it is not that. */
    private static ShoutcastInfo parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The title may itself hold commas.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length != 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(values[1].trim()), Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()),
                    values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
