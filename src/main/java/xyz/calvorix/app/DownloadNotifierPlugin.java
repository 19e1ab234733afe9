/*
 * Exposes three bridge methods that post, replace and remove download notifications, keyed by an
 * integer id that the caller supplies. showProgress and showComplete each build a notification and
 * pass it to notify, which makes sure the channel exists and then posts it. Because the system
 * keys notifications by id, calling showComplete with the id used for showProgress replaces the
 * progress bar in place instead of adding a second notification. cancel removes whatever
 * notification currently holds that id.
 */
package xyz.calvorix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Posts local notifications for in-app downloads: an ongoing progress
 * notification while a file is being fetched, then a dismissible completion
 * notification. Both use a single low-importance channel.
 */
@CapacitorPlugin(name = "DownloadNotifier")
public class DownloadNotifierPlugin extends Plugin {

    /**
     * Shared by both builders and by ensureChannel; on Android 8 and later a notification is only
     * shown if a channel with this exact id has been created.
     */
    private static final String CHANNEL_ID = "downloads";

    @PluginMethod
    public void showProgress(PluginCall call) {
        // A missing id defaults to 0, so callers that omit it all share and overwrite one
        // notification.
        int id = call.getInt("id", 0);
        String title = call.getString("title", "Downloading");
        // Passed through unchecked against a maximum of 100: a percent of 42 draws a bar 42% full
        // with the text "42%", and values outside 0–100 are not clamped.
        int percent = call.getInt("percent", 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(percent + "%")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, percent, false);
        notify(id, builder);
        call.resolve();
    }

    @PluginMethod
    public void showComplete(PluginCall call) {
        int id = call.getInt("id", 0);
        String title = call.getString("title", "Download complete");
        String text = call.getString("text", "");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(false)
            .setAutoCancel(true);
        notify(id, builder);
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        int id = call.getInt("id", 0);
        getNotificationManager().cancel(id);
        call.resolve();
    }

    private void notify(int id, NotificationCompat.Builder builder) {
        // The channel must exist before posting, so every post checks it first.
        ensureChannel();
        getNotificationManager().notify(id, builder.build());
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void ensureChannel() {
        // Before API 26 there are no channels and the builder's channel id has no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getNotificationManager();
        // The channel already exists, so it is not created again on each post.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Downloads",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Progress and completion of files downloaded inside the app");
        manager.createNotificationChannel(channel);
    }
}
