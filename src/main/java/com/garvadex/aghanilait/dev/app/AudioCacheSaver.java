package com.garvadex.aghanilait.dev.app;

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

import java.io.IOException;

/**
 * Saves the map registered under FILENAME into the app's private file of that name, in the
 * foreground, and broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.garvadex.aghanilait.dev.app.extra.FILENAME";
    private static final String NOTIFICATION_CHANNEL = "audio_cache";
    /**
     * The signal of the current save; onDestroy cancels it.
     */
    private volatile CancelSignal cancelSignal;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service into the foreground with a small notification on the audio cache channel,
     * which is created when missing.
     */
    static void startForeground(Service service, int id) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        service.startForeground(id, new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the foreground is entered at once on the main
        // thread.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) cancelSignal.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map != null) {
            CancelSignal signal = cancelSignal = new CancelSignalImpl();
            try {
                result = map.save(this, fileName, signal) ? "SAVED" : signal.isCancelled() ? "CANCELLED" : "ERROR";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.garvadex.aghanilait.dev.app.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }
}
