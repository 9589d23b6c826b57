/*
 * Schedules local notifications as alarm broadcasts to LocalNotificationAlarmReceiver and cancels
 * them all on request. Each alarm's request code is the hash of its message, and these codes are
 * kept in a static list mirrored to a private file, so they persist beyond the list itself.
 * Scheduling appends to the list and rewrites the file; cancelling reads the file, cancels each
 * alarm, then writes an empty list. The activity comes from UnityPlayer.currentActivity, while
 * file access goes through ApplicationActivity's instance.
 */
package com.obrator.rpgmanager_goo.unityandroidplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LocalNotificationWrapper {
    public static String ALARM_ACTION = "DW_ALARM_ACTION";
    private static final boolean DEBUG = false;
    private static final String DEBUG_TAG = "LNAlarmReceiver";
    public static String FILE_NAME = "notificationIds";
    private static LocalNotificationAlarmReceiver _receiver;
    /**
     * Request codes of scheduled alarms; the same message scheduled twice is recorded twice.
     */
    private static ArrayList<Integer> _sheduledNotificationsIds = new ArrayList<>();

    /**
     * Posted notifications are cleared first, then pending alarms; any exception ends the work
     * silently, possibly part way.
     */
    public static void LocalNotificationWrapper_cancelAllLocalNotification() {
        try {
            ((NotificationManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            ReadScheduledNotificationIds();
            if (_sheduledNotificationsIds.size() > 0) {
                for (int i = 0; i < _sheduledNotificationsIds.size(); i++) {
                    CancelNotification(_sheduledNotificationsIds.get(i).intValue());
                }
            }
            // Clearing and writing leaves a file with count 0, so a second call cancels no alarms.
            _sheduledNotificationsIds.clear();
            WriteScheduledNotificationIds();
        } catch (Exception e) {
        }
    }

    /**
     * The rebuilt intent has to match the scheduled one in component and request code; extras are
     * ignored when PendingIntents are matched, so none are set here.
     */
    private static void CancelNotification(int id) {
        Activity pActivity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) pActivity.getSystemService(Context.ALARM_SERVICE);
        Intent cancelIntent = new Intent(pActivity, LocalNotificationAlarmReceiver.class);
        alarmManager.cancel(PendingIntent.getBroadcast(pActivity, id, cancelIntent, 0));
    }

    public static void LocalNotificationWrapper_sheduleLocalNotification(int delayInSec, String title, String message) {
        // The delay is widened to long before scaling so large delays don't overflow int:
        // 3,000,000 s gives 3,000,000,000 ms, above Integer.MAX_VALUE.
        long when = System.currentTimeMillis() + (((long) delayInSec) * 1000);
        try {
            Activity pActivity = UnityPlayer.currentActivity;
            Intent i = new Intent(pActivity, LocalNotificationAlarmReceiver.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("message", message);
            i.putExtras(bundle);
            i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            // Request code is the message hash, so the same text always gives the same code, which
            // CancelNotification and the receiver's notify reuse.
            PendingIntent pi = PendingIntent.getBroadcast(pActivity, message.hashCode(), i, 0);
            ((AlarmManager) pActivity.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, when, pi);
            // Recorded only after the alarm is set, so a failed set leaves list and file
            // unchanged.
            _sheduledNotificationsIds.add(new Integer(message.hashCode()));
            WriteScheduledNotificationIds();
        } catch (Exception e) {
            // Unlike the other methods here, failures reach the caller, wrapped with the original
            // cause.
            throw new RuntimeException("Scheduling the notification failed", e);
        }
    }

    /**
     * Errors while writing are ignored, so the file may then not match the list.
     */
    private static void WriteScheduledNotificationIds() {
        Context pContext = ApplicationActivity.getInstance().getApplicationContext();
        try {
            // MODE_PRIVATE overwrites the file. The format is a count followed by
            // that many big-endian ints.
            DataOutputStream stream = new DataOutputStream(pContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
            stream.writeInt(_sheduledNotificationsIds.size());
            for (int i = 0; i < _sheduledNotificationsIds.size(); i++) {
                stream.writeInt(_sheduledNotificationsIds.get(i).intValue());
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * If the file is missing or unreadable the list keeps its contents; once the count is read the
     * list is cleared, and a truncated file leaves only the ids read so far.
     */
    private static void ReadScheduledNotificationIds() {
        Context pContext = ApplicationActivity.getInstance().getApplicationContext();
        try (DataInputStream stream = new DataInputStream(pContext.openFileInput(FILE_NAME))) {
            int count = stream.readInt();
            _sheduledNotificationsIds.clear();
            for (int i = 0; i < count; i++) {
                int id = stream.readInt();
                _sheduledNotificationsIds.add(new Integer(id));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Formats an epoch time in milliseconds with a SimpleDateFormat pattern such as "HH:mm", in
     * the default time zone.
     */
    private static String getDate(long milliSeconds, String dateFormat) {
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }
}
