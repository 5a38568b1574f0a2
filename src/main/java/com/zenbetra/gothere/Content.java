/*
 * Fetches a URL over HttpURLConnection and wraps the outcome so callers never get a thrown
 * exception. Each static factory returns a Content that holds either the body, as raw bytes or as
 * UTF-8 text, or the exception that stopped the fetch. Both factories share one private fetch
 * step, which accepts only HTTP 200 and reads the whole body into memory.
 */
package com.zenbetra.gothere;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The content of a URL fetched with HttpURLConnection. On failure there is no buffer or html, and
 * the exception is kept.
 */
public class Content {
    /**
     * Set only by getBinaryContent on success; it stays null when the fetch fails and in every
     * Content made by getHttpContent.
     */
    private byte[] buffer;
    private String html;
    private Exception exception;

    /** Fetch the URL's body as bytes. */
    public static Content getBinaryContent(String url) {
        Content content = new Content();
        try {
            content.buffer = fetch(url);
        } catch (Exception e) {
            content.exception = e;
        }
        return content;
    }

    /** Fetch the URL's body as text. */
    public static Content getHttpContent(String url) {
        Content content = new Content();
        try {
            content.html = new String(fetch(url), "UTF-8");
        } catch (Exception e) {
            content.exception = e;
        }
        return content;
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = conn.getResponseCode();
            // Any status other than 200, such as 404 or 204, becomes an exception, which the
            // factory stores in place of a body.
            if (code != HttpURLConnection.HTTP_OK)
                throw new Exception("HTTP " + code + " from " + url);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; 4096 is only the chunk size,
            // and the whole body collects in out.
            for (int n; (n = in.read(chunk)) > 0; )
                out.write(chunk, 0, n);
            in.close();
            return out.toByteArray();
        } finally {
            // Runs on success and on failure alike, so the connection is released even when the
            // status check throws.
            conn.disconnect();
        }
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public String getHtml() {
        return html;
    }

    public Exception getException() {
        return exception;
    }
}
