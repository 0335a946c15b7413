/*
 * Helpers for user-facing messages: a toast that may be requested from any thread, and a
 * minimum-priority notification on the monitorService channel that opens MainActivity when tapped.
 * The notification path creates its channel first on newer platforms, then builds against the same
 * channel id.
 */
package com.quavinia.prince;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class NotificationFactory
{
    public static void showToast(final String message)
    {
        // Toasts are shown on the main looper; off it, the call reposts itself to the main
        // handler, and the reposted call then takes the direct path.
        if(!UiUtils.isMainThread())
        {
            MainApplication.getInstance().getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    showToast(message);
                }
            });
            return;
        }

        Toast.makeText(MainApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    public static Notification buildMonitorNotification()
    {
        Context context = MainApplication.getInstance();

        // API 26+ posts nothing to a channel that was never created.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("monitorService", context.getString(R.string.notification_title), NotificationManager.IMPORTANCE_MIN));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "monitorService");
        builder.setSmallIcon(R.drawable.notification_small_icon);
        builder.setContentTitle(context.getString(R.string.notification_title));
        builder.setContentText(context.getString(R.string.notification_content));
        builder.setAutoCancel(false);
        builder.setShowWhen(false);
        // This priority applies below API 26; from 26 on, the channel's IMPORTANCE_MIN governs
        // instead.
        builder.setPriority(Notification.PRIORITY_MIN);

        Intent buttonIntent = new Intent("action_open_output_folder", null, context, MainActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TASK
        // replaces the open task so MainActivity starts fresh.
        buttonIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With fixed request code 100 and FLAG_UPDATE_CURRENT, each build reuses the same pending
        // intent, updating it instead of adding another.
        PendingIntent buttonPendingIntent = PendingIntent.getActivity(context, 100, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(buttonPendingIntent);

        return builder.build();
    }
}
