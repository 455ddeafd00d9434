package com.mivorio.dev230101.app214349;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Copies a URL's body into a file over HTTP(S), a chunk at a time. */
final class UrlDownloader {

    interface ProgressListener {
        /** The chunk size in bytes, asked for once the total is known. */
        int getBufferSize();

        /** Gets the bytes written so far after each chunk; true stops the transfer. */
        boolean onProgress(long bytes);

        /** The body's length from the response, or -1 when it gives none. */
        void setTotalBytes(long totalBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Sends accept, when not null, as the Accept header. An HTTP error status, or a content type
     * listed in skipTypes (compared without parameters such as charset), is an IOException and
     * writes nothing. A transfer stopped by the listener returns normally; it, or one that
     * fails, leaves no partial file behind.
     */
    static void download(String fromUri, File output, String accept, Collection<String> skipTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && skipTypes != null) {
                type = type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                if (skipTypes.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            byte[] chunk = new byte[listener.getBufferSize()];
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(output)) {
                long done = 0;
                for (int n = 0; n >= 0; ) {
                    int filled = 0;
                    while (filled < chunk.length && (n = in.read(chunk, filled, chunk.length - filled)) >= 0) {
                        filled += n;
                    }
                    if (filled == 0) {
                        break;
                    }
                    out.write(chunk, 0, filled);
                    done += filled;
                    if (listener.onProgress(done)) {
                        return;
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    output.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
