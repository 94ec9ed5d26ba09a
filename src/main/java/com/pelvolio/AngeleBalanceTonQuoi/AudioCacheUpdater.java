/*
 * Records a finished download in a cache file that may not be the one currently in use. It uses
 * the registered map when there is one, otherwise the file's contents, otherwise a new empty map.
 * It marks the track as downloaded and saves the file, then broadcasts SAVED or ERROR. The
 * broadcast carries every extra of the request, so the receiver gets the autoplay data along with
 * the cache file name.
 */
package com.pelvolio.AngeleBalanceTonQuoi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after another cache file was selected: SET_DOWNLOADED marks
 * KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else the
 * file itself) and writes that file. SAVED or ERROR carries all extras of the request, so
 * AUTOPLAY and AUTOPLAY_INTENT reach the cache service. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored, and no broadcast is sent for them.
        if (!"com.pelvolio.AngeleBalanceTonQuoi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheFilename = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.KEY");
        String path = intent.getStringExtra("com.pelvolio.AngeleBalanceTonQuoi.extra.PATH");
        String action;
        try {
            // A registered map is preferred, so a cache the app is using sees the change directly
            // and not only in the file.
            AudioCacheMap map = AudioCacheService.getCache(cacheFilename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, cacheFilename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the new map is saved below, which creates
                    // the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name is stored. getPath later rebuilds the full path from the cache
            // folder, so the name is what ties the item to the downloaded file.
            map.setFilename(key, new File(path).getName());
            map.setInCache(key, true);
            // The status is set last, so the status listener sees an item that already has its
            // file name and saved flag.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, cacheFilename, map);
            action = "com.pelvolio.AngeleBalanceTonQuoi.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            action = "com.pelvolio.AngeleBalanceTonQuoi.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including KEY, PATH and the autoplay
        // extras.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
