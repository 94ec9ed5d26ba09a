/*
 * Robolectric tests that start SetRingtoneService with an AudioItem and a ringtone type, wait for
 * its single local broadcast (RINGTONE_SET or ERROR), and then check that the system default sound
 * of that type is a media-store row for a copy of the track's bytes. A track is either an asset
 * name such as "tone.wav" or an http URL on a local HttpServer whose port is chosen by the system,
 * and the server serves SONG only at /sounds/bell.mp3. setSound is the one way in; after a
 * success, assertDefaultIsCopy follows the default sound uri back to its row and file.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.pelvolio.AngeleBalanceTonQuoi.SetRingtoneService.";
    /**
     * Arbitrary bytes with an ID3 start; the copy must match them byte for byte.
     */
    private static final byte[] SONG = "ID3 not much of a song".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcast actions in arrival order; setSound clears the list before each start.
     */
    private final List<String> results = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        // Port 0 lets the system pick a free port, so tests read the real one from getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only this path has a handler; any other path, such as /sounds/missing.mp3, gets
        // HttpServer's default 404.
        server.createContext("/sounds/bell.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, SONG.length);
                OutputStream out = exchange.getResponseBody();
                out.write(SONG);
                out.close();
            }
        });
        server.start();
        // A device maps .wav to audio/x-wav; Robolectric's MIME table lacks it
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the service with the intent setAsRingtone sends and returns the broadcast action. */
    private String setSound(String uri, int ringtoneType) throws InterruptedException {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Bell", "", AudioItem.TrackType.AUDIO));
        // The folder extra is present but explicitly null.
        intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
        results.clear();
        // The service is created and sent one start command, with flags 0 and start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 1000 times 10 ms, about ten seconds, sleeping and idling the main looper so
        // that a broadcast posted from another thread is delivered; it stops as soon as one
        // arrives, and exactly one is then required.
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    /** The default sound of the type is a media-store entry, flagged so, of a copy in the folder. */
    private void assertDefaultIsCopy(int ringtoneType, String directory, String flag, byte[] track) throws IOException {
        // Reads the data path, the relative path and the type's flag column from the row that the
        // default sound uri points at.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);
        Cursor row = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null);
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(0));
        assertEquals(directory, row.getString(1));
        // The flag column must hold 1 for the type that was set, for example IS_ALARM for
        // TYPE_ALARM.
        assertEquals(1, row.getInt(2));
        row.close();
        assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() throws Exception {
        assertEquals(PREFIX + "RINGTONE_SET", setSound("tone.wav", RingtoneManager.TYPE_NOTIFICATION));
        // The expected bytes are the whole asset, read in 4096-byte chunks.
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        InputStream in = context.getAssets().open("tone.wav");
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            asset.write(buffer, 0, count);
        }
        in.close();
        assertDefaultIsCopy(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, asset.toByteArray());
    }

    @Test
    public void remoteTrackBecomesTheAlarmSound() throws Exception {
        // The URL carries the server's real port.
        String uri = "http://localhost:" + server.getAddress().getPort() + "/sounds/bell.mp3";
        assertEquals(PREFIX + "RINGTONE_SET", setSound(uri, RingtoneManager.TYPE_ALARM));
        assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, SONG);
    }

    @Test
    public void unreadableTrackEndsInError() throws Exception {
        // Both a missing asset and a URL answering 404 must end in ERROR, and neither may set a
        // default ringtone, so it is still null afterwards.
        assertEquals(PREFIX + "ERROR", setSound("missing.wav", RingtoneManager.TYPE_RINGTONE));
        String uri = "http://localhost:" + server.getAddress().getPort() + "/sounds/missing.mp3";
        assertEquals(PREFIX + "ERROR", setSound(uri, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
