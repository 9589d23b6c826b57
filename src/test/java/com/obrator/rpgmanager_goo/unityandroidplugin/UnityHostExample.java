/*
 * Runs the plugin once as Unity would use it, taking every input from system properties and
 * printing each answer instead of asserting. It launches through ApplicationActivityTest.launch,
 * then sets shadowed memory, answers a dialog and reads the Unity messages. It ends by scheduling,
 * firing and cancelling a notification with LocalNotificationTest's helpers. Each stage runs in
 * the order shown, because each one reads state that the earlier stages left behind.
 */
package com.obrator.rpgmanager_goo.unityandroidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Plays Unity's part, as the README shows: mvn -q test -Dtest=UnityHostExample with -Ddeeplink,
 * -Dtotalmem and -Dfreemem (the device's memory in MiB), -Dtitle, -Dbody, -Dleft, -Dright, -Dpress (left, right or
 * back), -Dmessage and -Ddelay.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Without -Ddeeplink the property is null, so the launch carries no data and the deferred
        // deeplink prints null.
        ApplicationActivity activity = ApplicationActivityTest.launch(System.getProperty("deeplink"));
        System.out.println("version: " + activity.PlatformWrapper_getVersion());
        System.out.println("build version: " + activity.PlatformWrapper_getBuildVersion());
        System.out.println("preferred language: " + activity.PlatformWrapper_getPreferredLanguage());
        System.out.println("restricted profile: " + activity.PlatformWrapper_isRestrictedProfile());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The properties are in MiB and are multiplied by 1048576 to get bytes, so the default
        // 4096 prints back as 4096. A value that is not a number throws NumberFormatException.
        memory.totalMem = Long.parseLong(System.getProperty("totalmem", "4096")) * 1048576;
        memory.availMem = Long.parseLong(System.getProperty("freemem", "1536")) * 1048576;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        System.out.println("total memory (MiB): " + activity.PlatformWrapper_getTotalMemory());
        System.out.println("free memory (MiB): " + activity.PlatformWrapper_getFreeMemory());
        System.out.println("deferred deeplink: " + activity.PlatformWrapper_getDereferredDeeplink());
        activity.PlatformWrapper_keepScreenOn(true);
        System.out.println("keep screen on: "
                + ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));

        String title = System.getProperty("title", "Harvest");
        int dialogId = activity.PlatformWrapper_showDialog(title, System.getProperty("body", "Collect your crops?"),
                System.getProperty("left", "Later"), System.getProperty("right", "Collect"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String press = System.getProperty("press", "right");
        // "back" cancels the dialog and "left" clicks the negative button. Any other value,
        // including the default "right", clicks the positive button.
        if (press.equals("back")) {
            dialog.onBackPressed();
        } else {
            dialog.getButton(press.equals("left") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // A back press sends its cancel to a handler, so the main looper must run before the Unity
        // messages hold the answer.
        shadowOf(Looper.getMainLooper()).idle();
        // The list holds every message logged in this run, here only the one dialog answer.
        System.out.println("dialog " + dialogId + ", " + press + " pressed, Unity got: " + ApplicationActivityTest.unityMessages());

        // The delay is in seconds, 60 by default. A non-numeric value throws
        // NumberFormatException.
        int delay = Integer.parseInt(System.getProperty("delay", "60"));
        LocalNotificationWrapper.LocalNotificationWrapper_sheduleLocalNotification(delay, title,
                System.getProperty("message", "Your crops are ready"));
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Adding 500 ms before the integer division rounds to the nearest second. For example, 59
        // 998 ms left plus 500 is 60 498, which divides to 60.
        System.out.println("alarm due in (s): " + (alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis() + 500) / 1000);
        // Only the earliest alarm is sent, which here is the one just scheduled.
        LocalNotificationTest.fire(alarms);
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        for (Notification shown : notifications.getAllNotifications()) {
            System.out.println("notification shown: " + LocalNotificationTest.shownText(activity, shown, "subject")
                    + " / " + LocalNotificationTest.shownText(activity, shown, "message"));
        }

        // Cancelling all should leave both counts at 0, covering the shown notification and its
        // alarm.
        LocalNotificationWrapper.LocalNotificationWrapper_cancelAllLocalNotification();
        System.out.println("after cancel all: " + alarms.getScheduledAlarms().size() + " alarms, "
                + notifications.size() + " notifications");
    }
}
