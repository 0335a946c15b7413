package com.quavinia.prince;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class NotificationFactory
{
    public static void showToast(final String message)
    {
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

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "monitorService");
        builder.a(R.drawable.notification_small_icon);
        builder.a(context.getString(R.string.notification_title));
        builder.b(context.getString(R.string.notification_content));
        builder.b(false);
        builder.a(false);
        builder.b(Notification.PRIORITY_MIN);

        Intent buttonIntent = new Intent("action_open_output_folder", null, context, MainActivity.class);
        buttonIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent buttonPendingIntent = PendingIntent.getActivity(context, 100, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.a(buttonPendingIntent);

        return builder.a();
    }
}
