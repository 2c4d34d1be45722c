package com.galrara.ritmo957cubaton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Opens HTTP downloads and saves them to files, reporting progress to a callback that may stop
 * the transfer.
 */
public final class DownloadHelper {

    public interface DownloadCallback {
        /** How many bytes to read between two progress reports. */
        int getBufferSize();

        /** Reports the bytes saved so far; returns true to stop the transfer. */
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /** Opens a connection to an http or https address; returns null for any other address. */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URL url = new URL(uri);
        // The prefix test takes both http and https; any other scheme gives null, so callers must
        // check for null before using the connection.
        if (!url.getProtocol().startsWith("http")) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** Whether the response's content type, without its parameters, is one of the given types. */
    public static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        // A response with no content type is never rejected.
        if (contentType == null) {
            return false;
        }
        // Parameters are cut and both sides lowercased, so "Text/HTML; charset=UTF-8" matches
        // "text/html".
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : unacceptableTypes) {
            if (type.equals(unacceptable.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /** Saves the response body to the file, until its end or until the callback stops it. */
    public static void saveToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        try {
            int code = connection.getResponseCode();
            // Error statuses throw before the output file is opened, so an existing file is not
            // truncated by a failed request.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + connection.getURL());
            }
            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
            byte[] buffer = new byte[callback.getBufferSize()];
            long saved = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int filled;
                do {
                    filled = 0;
                    // Fills the whole buffer unless the stream ends, so each progress report comes
                    // after a full buffer of bytes.
                    for (int n; filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0; ) {
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    saved += filled;
                } while (!callback.reportProgress(saved) && filled == buffer.length);
            }
        } finally {
            // Disconnects on every path, errors included.
            connection.disconnect();
        }
    }
}
