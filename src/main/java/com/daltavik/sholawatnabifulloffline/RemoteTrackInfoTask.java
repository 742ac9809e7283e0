/*
 * Fetches the stream's status page over HTTP, strips its markup and turns the comma-separated
 * fields into a StreamInfo; parse() can also be called on text from elsewhere.
 */
package com.daltavik.sholawatnabifulloffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, {@code <stream url>/7.html}, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title". An unreachable server
 * or a page in another form gives null.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        try {
            // A malformed URL also ends in the IOException catch, since MalformedURLException is
            // an IOException.
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0] + "/7.html").openConnection();
            // Shoutcast answers with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // HttpURLConnection throws IOException here for error status codes, so a missing
                // page also gives null.
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return parse(out.toString("UTF-8"));
            } finally {
                // The connection is dropped on every path, including a parse that returns null.
                connection.disconnect();
            }
        } catch (IOException ex) {
            return null;
        }
    }

    /** The page without its tags; the song title is the rest after the sixth comma. */
    static StreamInfo parse(String page) {
        // Example: "<body>12,1,40,100,9,128,Song, Part 2</body>" loses its tags and splits into
        // six numbers and "Song, Part 2"; the limit of 7 keeps the comma inside the title.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            int[] values = new int[6];
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
            // Arguments follow the page's field order.
            return new StreamInfo(values[0], values[1], values[2], values[3], values[4], values[5], fields[6]);
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
