/*
 * A foreground service that keeps one local processing thread running while the app is in the
 * background. startTask records the thread before starting the service, and onCreate posts an
 * ongoing notification with open and cancel actions. onStartCommand, onTimeout and stopTask all
 * share currentTask under the class lock: cancel and timeout interrupt the thread, and stopTask
 * stops the service only for the thread that is still current.
 */
package com.selvivan.toolbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Keeps the one allowed local task alive while Android is in the background. */
public final class LocalProcessingService extends Service {

    /**
     * Read and written only under the LocalProcessingService class lock, through static
     * synchronized methods or synchronized blocks on the class.
     */
    public static Thread currentTask;

    /**
     * Refuses to start while the previous thread is still alive. The thread is recorded before the
     * service starts, so onStartCommand sees it; if the service fails to start, the record is
     * cleared and the error is rethrown.
     */
    public static synchronized void startTask(MainActivity activity, Thread task) {
        Thread previous = currentTask;
        if (previous != null && previous.isAlive()) throw new IllegalStateException("上一项本机任务仍在结束，请稍后重试");
        currentTask = task;
        try { activity.startForegroundService(new Intent(activity, LocalProcessingService.class)); }
        catch (RuntimeException error) { currentTask = null; throw error; }
    }

    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override public final void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("local-video", "本机文件处理", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification brings the existing MainActivity forward instead of stacking a
        // new one.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The "cancel" action comes back through onStartCommand.
        PendingIntent cancel = PendingIntent.getService(this, 1, new Intent(this, LocalProcessingService.class).setAction("cancel"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "local-video")
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("文件正在手机本机处理").setContentText("文件不上传；点击返回应用，或取消任务。")
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "取消任务", cancel).build()).build();
        // On Q and later the start goes through ForegroundNotifier, with the media-processing
        // type on API 35 and later and the data-sync type before that; older versions use
        // notification id 73.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ForegroundNotifier.startForegroundNotification(this, notification, Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(73, notification);
    }

    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "cancel".equals(intent.getAction())) synchronized (LocalProcessingService.class) { if (currentTask != null) currentTask.interrupt(); }
        // A start with no registered thread stops the service at once. START_NOT_STICKY keeps the
        // system from recreating the service after its process is killed.
        synchronized (LocalProcessingService.class) { if (currentTask == null) stopSelf(); }
        return START_NOT_STICKY;
    }

    /**
     * Called when the system's foreground-service time limit runs out; the thread is interrupted
     * and the service removes its notification and stops.
     */
    @Override public final void onTimeout(int startId, int fgsType) {
        synchronized (LocalProcessingService.class) { if (currentTask != null) currentTask.interrupt(); }
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }

    public static synchronized void stopTask(Context context, Thread task) {
        // Only the thread still recorded may stop the service, so a late-finishing older thread
        // cannot stop the service for a newer one.
        if (currentTask == task) {
            currentTask = null;
            context.stopService(new Intent(context, LocalProcessingService.class));
        }
    }

    @Override public final void onDestroy() { stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }
}
