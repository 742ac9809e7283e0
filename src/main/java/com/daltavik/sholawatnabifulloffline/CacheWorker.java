/*
 * Gives subclasses a serial request queue as a started service. onStartCommand counts each request
 * and queues it on a single-thread executor, and the subclass's handle runs it there. When handle
 * finishes, that is posted back to the main thread, which lowers the count and stops the service
 * once it reaches zero. Replies go out through reply or replyError.
 */
package com.daltavik.sholawatnabifulloffline;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the audio cache's worker services. Each start request is handled in turn on one
 * background thread, and the worker stops when none is left; requests still waiting when it is
 * stopped are answered CANCELLED. Answers are local broadcasts named
 * com.daltavik.sholawatnabifulloffline.WORKER.broadcast.X that carry the request's extras.
 */
abstract class CacheWorker extends Service {
    private final String broadcastPrefix;
    // Started with startForegroundService, so it goes to the foreground at once
    private final boolean foreground;
    private ExecutorService executor;
    private Handler mainHandler;
    /**
     * Counts requests accepted by onStartCommand whose handle has not yet finished; it is changed
     * only on the main thread, so it needs no lock.
     */
    private int pending;

    CacheWorker(String name, boolean foreground) {
        broadcastPrefix = "com.daltavik.sholawatnabifulloffline." + name + ".broadcast.";
        this.foreground = foreground;
    }

    abstract void handle(Intent request);

    @Override
    public void onCreate() {
        super.onCreate();
        // One thread means handle calls never overlap and run in arrival order.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            Notification notification = new NotificationCompat.Builder(this, AudioCacheService.AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_updating_cache))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .build();
            // Repeated calls reuse the same id, so they replace one notification rather than
            // adding more.
            startForeground(R.id.audio_cache_worker_notification, notification);
        }
        pending++;
        executor.execute(new Request(intent));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow returns only requests that never started, all of them Request objects, so
        // the cast holds; a request already running is interrupted and is not answered here.
        for (Runnable waiting : executor.shutdownNow()) {
            reply(((Request) waiting).intent, "CANCELLED", null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final void stopIfIdle() {
        if (pending == 0) {
            stopSelf();
        }
    }

    final void reply(Intent request, String what, Bundle extras) {
        Intent answer = new Intent(broadcastPrefix + what);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first, so a key in extras overrides one of the same name
        // copied from the request.
        answer.putExtras(request);
        if (extras != null) {
            answer.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    final void replyError(Intent request, String message) {
        Bundle extras = new Bundle();
        extras.putString(AudioCacheService.PARAM_ERROR_MESSAGE, message);
        reply(request, "ERROR", extras);
    }

    private final class Request implements Runnable {
        final Intent intent;

        Request(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            handle(intent);
            // Posted rather than done here so that pending is only touched on the main thread;
            // stopIfIdle then stops the service after the last request.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    pending--;
                    stopIfIdle();
                }
            });
        }
    }
}
