/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent opens the track,
 * builds the media store row, hands the stream to saveThroughMediaStore or saveToFile depending on
 * the Android version, then sets the default sound and broadcasts the outcome. copy closes only
 * the output stream, while onHandleIntent closes the input and disconnects the HTTP connection in
 * its finally block. Any IOException or RuntimeException along the way leaves the outcome at
 * ERROR.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it (from the
 * assets or over HTTP) into the matching public folder of external storage, registers the copy
 * with the media store and sets it as the default sound of that kind. Reports RINGTONE_SET or
 * ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.pelvolio.AngeleBalanceTonQuoi.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.pelvolio.AngeleBalanceTonQuoi.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.pelvolio.AngeleBalanceTonQuoi.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.pelvolio.AngeleBalanceTonQuoi.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.pelvolio.AngeleBalanceTonQuoi.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and changes only once a sound has been set, so every failure path below
        // broadcasts ERROR.
        String result = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing extra means TYPE_RINGTONE; any value other than the three types makes
            // getDirectoryName throw, which is caught below and reported as ERROR.
            int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            String directory = getDirectoryName(ringtoneType);
            // The copy is named after the URI's last path segment, e.g. "songs/intro.mp3" gives
            // "intro.mp3"; a null item throws here and also ends as ERROR.
            String fileName = Uri.parse(item.uri).getLastPathSegment();

            // The track is opened first, so one that can't be read registers nothing
            InputStream in;
            HttpURLConnection connection = null;
            if (item.isAsset()) {
                // An asset lies in the playlist folder when there is one
                String assetName = item.uri;
                // Null and "" both leave the name unchanged; e.g. folder "pl" with uri "a.mp3"
                // opens "pl/a.mp3".
                if (folder != null && !"".equals(folder)) {
                    assetName = folder + "/" + assetName;
                }
                in = getAssets().open(assetName);
            } else {
                // A URL whose connection is not HTTP fails the cast with ClassCastException, and
                // an HTTP error status makes getInputStream throw; both are caught below.
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
            }

            // Closes the input and disconnects even when saving throws; connection stays null for
            // assets.
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // getMimeType gives null for an unknown extension, and that null is stored in the
                // row as it is.
                values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
                // Exactly one of the three flags is true, matching ringtoneType, so the entry is
                // marked only as that kind of sound.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

                Uri ringtoneUri;
                // Q is Android 10.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ringtoneUri = saveThroughMediaStore(in, values, directory, fileName);
                } else {
                    ringtoneUri = saveToFile(in, values, directory, fileName);
                }
                if (ringtoneUri != null) {
                    // A refusal to change the system setting surfaces as a RuntimeException,
                    // caught below, so ERROR is sent.
                    RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
                    result = ACTION_RINGTONE_SET;
                }
            } finally {
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (IOException | RuntimeException e) {
            // Unreadable track, no storage, or no right to change the settings
            e.printStackTrace();
        }

        // Sent whether the copy worked or not, so a listener hears once per handled intent.
        Intent broadcast = new Intent(result);
        // A receiver's IntentFilter must include CATEGORY_DEFAULT as well as the action, because
        // an intent matches only filters holding all of its categories.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Android 10 and later: the media store creates the file in the public folder and the track is
     * written through it. Returns the new entry, null when the store refuses it.
     */
    private Uri saveThroughMediaStore(InputStream in, ContentValues values, String directory, String fileName)
            throws IOException {
        // Changes the caller's ContentValues in place; with DIRECTORY_RINGTONES the store places
        // the file at Ringtones/<fileName>.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        ContentResolver resolver = getContentResolver();
        // On a null row nothing is written, and the caller then sends ERROR.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            // copy closes the store's output stream; the input stays open for onHandleIntent to
            // close.
            copy(in, resolver.openOutputStream(uri));
        }
        return uri;
    }

    /**
     * Before Android 10: the track is written to the public folder and then registered by its
     * path. Returns the new entry, null when the store refuses it.
     */
    private Uri saveToFile(InputStream in, ContentValues values, String directory, String fileName)
            throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored; if the folder can't be made, FileOutputStream throws
        // FileNotFoundException instead.
        folder.mkdirs();
        File file = new File(folder, fileName);
        // A file already at this path is overwritten.
        copy(in, new FileOutputStream(file));

        String path = file.getAbsolutePath();
        // DATA holds the absolute path, which ties the row to the file just written.
        values.put(MediaStore.MediaColumns.DATA, path);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The store keeps one entry per path: one left by an earlier copy is replaced
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // A null result means the store refused the row; the file written above stays on disk.
        return resolver.insert(contentUri, values);
    }

    /**
     * Copies in 8 KB chunks until read returns -1; it closes out even when a read or write fails,
     * and never closes in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /** The MIME type of the file name's extension, null when unknown. */
    private static String getMimeType(String fileName) {
        // Takes the text after the last dot, lowercased with Locale.US, so "A.MP3" gives "mp3";
        // with no dot lastIndexOf is -1 and the whole name is used.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /** The public folder for a RingtoneManager type; any other type throws IllegalArgumentException. */
    private static String getDirectoryName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
}
