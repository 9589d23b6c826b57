/*
 * Builds and posts a local notification when a scheduled alarm broadcast arrives. The title and
 * message come from the intent extras and fill a custom layout whose layout, view ids and icon are
 * looked up by name at runtime. Tapping the notification opens ApplicationActivity in a new task
 * and dismisses it. The notification id is the message's hash, the same value the scheduler used
 * as the alarm's request code, so a repeated message replaces the earlier notification.
 */
package com.obrator.rpgmanager_goo.unityandroidplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {
    private static final boolean DEBUG = false;
    private static final String DEBUG_TAG = "LNAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Missing extras or a null message make a later call throw; the catch logs it and no
            // notification is posted.
            Bundle bundle = intent.getExtras();
            String messageTitle = bundle.getString("title");
            String message = bundle.getString("message");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // getIdentifier returns 0 for a name it can't find, so the layout, both view ids and
            // the icon have to exist under these names.
            int notificationLayoutResourseId = context.getResources().getIdentifier("notification", "layout", context.getPackageName());
            int notificationSubjectResourseId = context.getResources().getIdentifier("subject", "id", context.getPackageName());
            int notificationMessageResourseId = context.getResources().getIdentifier("message", "id", context.getPackageName());
            int notificationIconResourseId = context.getResources().getIdentifier("icon_white", "drawable", context.getPackageName());
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            RemoteViews notificationView = new RemoteViews(context.getPackageName(), notificationLayoutResourseId);
            notificationView.setTextViewText(notificationSubjectResourseId, messageTitle);
            notificationView.setTextViewText(notificationMessageResourseId, message);
            notificationBuilder.setSmallIcon(notificationIconResourseId);
            Intent notificationIntent = new Intent(context, ApplicationActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver
            // context.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with no flags, so every notification shares one PendingIntent for
            // opening the activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            Notification notification;
            // From API 11 the builder takes the custom view and auto-cancel; older releases get
            // them set on the built Notification instead.
            if (Build.VERSION.SDK_INT >= 11) {
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContent(notificationView);
                notificationBuilder.setContentIntent(pendingIntent);
                notification = notificationBuilder.build();
            } else {
                notificationBuilder.setContentIntent(pendingIntent);
                notification = notificationBuilder.build();
                notification.contentView = notificationView;
                // Matches setAutoCancel on the other branch.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
            }
            notificationManager.notify(message.hashCode(), notification);
        } catch (Exception e) {
            Log.e(DEBUG_TAG, e.toString());
        }
    }
}
