/*
 * Runs doInBackground on an AsyncTask worker thread: it derives the status URL from the stream
 * URL, fetches it, reads the body with readBody and turns it into a ShoutcastInfo with parse, then
 * the base class delivers the result. A non-200 answer, an IOException and a malformed line all
 * end as null.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page: /7.html on the stream's server, whose body is
 * "currentlisteners,status,peak,max,unique,bitrate,songtitle". The result is null when the page
 * can't be read.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public ShoutcastInfoTask(OnTrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only urls[0] is used; calling with no argument throws
            // ArrayIndexOutOfBoundsException, which is caught and gives null.
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Shoutcast servers answer the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Redirects and every other non-200 code give null without the body being read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parse(readBody(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            // Unreachable server, bad URL or a page that is not a status line
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole body is decoded as UTF-8 after all bytes are in, so a multi-byte character
            // split across two reads stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses the status line once the HTML tags are stripped. The song title is the rest of the
     * line, commas included. Throws NumberFormatException when a figure is missing or not a number.
     */
    private static ShoutcastInfo parse(String html) {
        // E.g. "<body>5,1,10,100,4,128,Artist - Song, Live</body>" loses its tags, and the limit
        // of 7 keeps "Artist - Song, Live" as the seventh field.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A short line is reported as NumberFormatException so it fails the same way as a figure
        // that is not a number.
        if (fields.length < 7) {
            throw new NumberFormatException("Not a Shoutcast status line: " + html);
        }
        ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
        // The line's order differs from the declaration order of the fields: status comes second
        // and unique listeners fifth.
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.serverStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        return info;
    }
}
