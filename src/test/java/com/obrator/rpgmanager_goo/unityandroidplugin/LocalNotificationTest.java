/*
 * Robolectric tests for local notifications: LocalNotificationWrapper schedules an AlarmManager
 * alarm whose broadcast goes to LocalNotificationAlarmReceiver with title and message extras. When
 * the alarm fires, the receiver posts a notification whose id is the message's hashCode. The
 * wrapper keeps the ids in a static list and in the private file FILE_NAME: a count, then that
 * many ints. Cancelling all reads that file, so it also reaches alarms set before the process
 * started. The fire and shownText helpers are shared with UnityHostExample.
 */
package com.obrator.rpgmanager_goo.unityandroidplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private ApplicationActivity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void launchWithNothingScheduled() throws Exception {
        // Each test starts from a launched activity and an id list emptied by cancelling all, so
        // ids saved by an earlier test do not leak in.
        activity = ApplicationActivityTest.launch(null);
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = activity.getSystemService(NotificationManager.class);
        // The wrapper's id list is static and outlives a test; this empties it.
        LocalNotificationWrapper.LocalNotificationWrapper_cancelAllLocalNotification();
    }

    /** Sends the next scheduled alarm as Android does when it is due. */
    static void fire(ShadowAlarmManager alarms) throws PendingIntent.CanceledException {
        // Only the earliest scheduled alarm is sent, and it is not removed from the shadow's list.
        // Idling the main looper runs the receiver before the caller checks the notifications.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the view named idName in the notification's layout. */
    static String shownText(Context context, Notification notification, String idName) {
        // The id is looked up by name in the app's own resources at run time. The notification's
        // RemoteViews are then inflated into a throwaway parent so the text can be read.
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        return ((TextView) notification.contentView.apply(context, new FrameLayout(context)).findViewById(id)).getText().toString();
    }

    /**
     * The file is read the way DataOutputStream writes it: a big-endian int count, then the ids.
     * For example, one id takes 8 bytes.
     */
    private int[] savedIds() throws Exception {
        DataInputStream stream = new DataInputStream(activity.openFileInput(LocalNotificationWrapper.FILE_NAME));
        int[] ids = new int[stream.readInt()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = stream.readInt();
        }
        stream.close();
        return ids;
    }

    @Test
    public void scheduleSetsAnAlarmForTheReceiverAndSavesItsId() throws Exception {
        long before = System.currentTimeMillis();
        LocalNotificationWrapper.LocalNotificationWrapper_sheduleLocalNotification(90, "Harvest", "Crops are ready");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm time must fall between the clock before the call plus 90 000 ms and the clock
        // after it plus 90 000 ms. This means the delay is in seconds and counts from the wall
        // clock.
        assertTrue(alarm.triggerAtTime >= before + 90000 && alarm.triggerAtTime <= System.currentTimeMillis() + 90000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationAlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Harvest", intent.getStringExtra("title"));
        assertEquals("Crops are ready", intent.getStringExtra("message"));
        // The saved id is the message's hashCode, so two notifications with the same message share
        // one id.
        assertArrayEquals(new int[] {"Crops are ready".hashCode()}, savedIds());
    }

    @Test
    public void firedAlarmShowsTheNotification() throws Exception {
        LocalNotificationWrapper.LocalNotificationWrapper_sheduleLocalNotification(90, "Harvest", "Crops are ready");
        fire(alarms);
        Notification shown = shadowOf(notifications).getNotification("Crops are ready".hashCode());
        assertEquals("Harvest", shownText(activity, shown, "subject"));
        assertEquals("Crops are ready", shownText(activity, shown, "message"));
        assertEquals(activity.getResources().getIdentifier("icon_white", "drawable", activity.getPackageName()),
                shown.getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL removes the notification when it is tapped, and the content intent then
        // opens ApplicationActivity.
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(ApplicationActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void sameMessageReplacesAndNoMessageShowsNothing() throws Exception {
        // The same Intent is reused, and putExtra replaces the title each time. Both sends
        // therefore carry the same message, and the second notification replaces the first under
        // the same id.
        Intent alarm = new Intent(activity, LocalNotificationAlarmReceiver.class).putExtra("message", "Crops are ready");
        activity.sendBroadcast(alarm.putExtra("title", "Harvest"));
        activity.sendBroadcast(alarm.putExtra("title", "Harvest again"));
        // This broadcast has no message extra, and the size check of 1 shows that the receiver
        // posts nothing for it.
        activity.sendBroadcast(new Intent(activity, LocalNotificationAlarmReceiver.class).putExtra("title", "Empty"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Harvest again", shownText(activity, shadowOf(notifications).getAllNotifications().get(0), "subject"));
    }

    @Test
    public void cancelAllClearsShownAndScheduledAlsoThoseAnEarlierProcessSaved() throws Exception {
        LocalNotificationWrapper.LocalNotificationWrapper_sheduleLocalNotification(90, "Harvest", "Crops are ready");
        fire(alarms);
        // An alarm that an earlier process scheduled: only the file knows its id.
        Intent earlier = new Intent(activity, LocalNotificationAlarmReceiver.class).putExtra("message", "Old news");
        // The alarm uses request code 77 and targets the receiver, so cancelling it depends on the
        // 77 the file lists.
        activity.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 90000,
                PendingIntent.getBroadcast(activity, 77, earlier, 0));
        // Mode 0 is MODE_PRIVATE and overwrites the file, so its ids become exactly these two.
        DataOutputStream stream = new DataOutputStream(activity.openFileOutput(LocalNotificationWrapper.FILE_NAME, 0));
        stream.writeInt(2);
        stream.writeInt("Crops are ready".hashCode());
        stream.writeInt(77);
        stream.close();

        LocalNotificationWrapper.LocalNotificationWrapper_cancelAllLocalNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).size());
        // After cancelling all, the file holds only a count of 0.
        assertArrayEquals(new int[0], savedIds());
    }
}
