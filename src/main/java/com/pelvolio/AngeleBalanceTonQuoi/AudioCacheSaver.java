/*
 * Writes a registered cache map to its file in the app's private storage while running as a
 * foreground service, then broadcasts SAVED or ERROR with the file name. save and
 * startInForeground are shared with the updater service. The broadcast has CATEGORY_DEFAULT, so
 * receivers must include that category in their filters.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#getCache}) to that file in
 * the app's private files and reports SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map to the named file in the app's private files.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the whole file, so every save writes the full map.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            // close flushes the buffer, so the bytes reach the file only here; it runs even when
            // write throws.
            out.close();
        }
    }

    /**
     * Puts a service started with startForegroundService in the foreground, with a small
     * notification on the cache services' channel.
     */
    static void startInForeground(Service service, int notificationId) {
        // Notification channels exist only from Android O; on older versions the channel id passed
        // to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            // Creating a channel that already exists does not add a second one, so calling this on
            // every start is harmless.
            notificationManager.createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // The notification id separates the saver's and the updater's notifications while both are
        // in the foreground.
        service.startForeground(notificationId, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so the service enters the
        // foreground at once, not when the worker gets to the request.
        startInForeground(this, R.id.audio_cache_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME");
        // ERROR is the default, so a missing map and a failed write produce the same broadcast.
        String action = "com.pelvolio.AngeleBalanceTonQuoi.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // When no map is registered under the name, the file is left untouched.
        if (map != null) {
            try {
                save(this, filename, map);
                action = "com.pelvolio.AngeleBalanceTonQuoi.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
