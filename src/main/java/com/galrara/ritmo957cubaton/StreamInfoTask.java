/*
 * Fetches a SHOUTcast status page in the background from the host and port of the stream's
 * address, reads the whole body and parses it with StreamInfo.parse. A connection error, a non-200
 * answer or a body that does not parse gives null, which TrackInfoTask hands to its listener.
 */
package com.galrara.ritmo957cubaton;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, /7.html on the stream's host and port.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    /**
     * Used for both the connect timeout and the read timeout.
     */
    static final int TIMEOUT_MILLIS = 10000;

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... streamUris) {
        Uri stream = Uri.parse(streamUris[0]);
        HttpURLConnection connection = null;
        try {
            // Uri.getPort gives -1 when the address has no port, and URL then uses the scheme's
            // default port.
            URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // A cancelled task stops reading after the current chunk; AsyncTask then hands the
                // result to onCancelled instead of the listener's ready call.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return StreamInfo.parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                // The connection is released on every path, including the early null returns.
                connection.disconnect();
            }
        }
    }
}
