package com.pelvolio.AngeleBalanceTonQuoi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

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
        String result = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            File file = copyTrack(item, folder, ringtoneType);
            Uri ringtoneUri = register(file, item.title, ringtoneType);
            if (ringtoneUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
                result = ACTION_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // Unreadable track, no storage, or no right to change the settings
            e.printStackTrace();
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the public folder for the ringtone type, under the track's file name.
     * An asset lies in the playlist folder when there is one.
     */
    private File copyTrack(AudioItem item, String folder, int ringtoneType) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(ringtoneType));
        directory.mkdirs();
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            String fileName = item.uri;
            if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
            }
            in = getAssets().open(fileName);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            in = connection.getInputStream();
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Adds the copy to the media store as a sound of the given type and returns its content URI,
     * null when the store refuses it. An earlier entry for the same file is replaced.
     */
    private Uri register(File file, String title, int ringtoneType) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(contentUri, values);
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
