/*
 * Robolectric tests that start the app as Android would and check what each PlatformWrapper_
 * method of the launched ApplicationActivity answers. The launch helper resolves the launcher from
 * the manifest, sets the link as launch data and drives the activity through its lifecycle; the
 * other test files reuse it. Several tests change a shadowed system service after launch, so the
 * answers are read at call time. Dialog answers reach Unity through UnityPlayer.UnitySendMessage,
 * which writes under the log tag "Unity", and unityMessages reads them back from that log in
 * order.
 */
package com.obrator.rpgmanager_goo.unityandroidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.view.WindowManager;

import com.obrator.ylandsgoo.BuildConfig;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationActivityTest {

    /** Starts the manifest's launcher activity as Android does, with the link (or null) as its data. */
    static ApplicationActivity launch(String deeplink) throws ClassNotFoundException {
        // The class comes from the package manager's launch intent and not from a literal, so
        // these tests follow whatever the manifest marks as launcher. The cast in the return
        // throws ClassCastException if that class is not an ApplicationActivity.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Passing null clears the data, so the activity sees a launch with no link at all.
        intent.setData(deeplink == null ? null : Uri.parse(deeplink));
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the activity visible, so anything done in
        // onCreate has already happened.
        return (ApplicationActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** What UnityPlayer.UnitySendMessage has received, oldest first. */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Each entry holds the text "gameObject.method message" that UnitySendMessage logged, so
        // the list can be compared as whole strings.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void launcherIsUnitysCurrentActivity() throws Exception {
        ApplicationActivity activity = launch(null);
        // UnityPlayerActivity.onCreate stores the created activity here, so this holds only if the
        // launcher goes through that onCreate.
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, ApplicationActivity.getInstance());
    }

    @Test
    public void versionsAreTheManifests() throws Exception {
        ApplicationActivity activity = launch(null);
        assertEquals(BuildConfig.VERSION_NAME, activity.PlatformWrapper_getVersion());
        assertEquals(String.valueOf(BuildConfig.VERSION_CODE), activity.PlatformWrapper_getBuildVersion());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void preferredLanguageIsTheDefaultLocale() throws Exception {
        // The qualifier sets the default locale, whose toString gives language_COUNTRY, here
        // "de_DE".
        assertEquals("de_DE", launch(null).PlatformWrapper_getPreferredLanguage());
    }

    @Test
    public void restrictedProfileFollowsTheAccountsRestriction() throws Exception {
        ApplicationActivity activity = launch(null);
        assertFalse(activity.PlatformWrapper_isRestrictedProfile());
        // Setting DISALLOW_MODIFY_ACCOUNTS after launch flips the answer, which shows the
        // restriction is looked up on every call.
        shadowOf(activity.getSystemService(UserManager.class))
                .setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_MODIFY_ACCOUNTS, true);
        assertTrue(activity.PlatformWrapper_isRestrictedProfile());
    }

    @Test
    public void dialogIdsCountUpAndEachAnswerGoesToUnity() throws Exception {
        ApplicationActivity activity = launch(null);
        // Each call returns the next id, starting at 1 in this test. The positive button reports
        // "ok;id", while both the negative button and back report "cancel;id".
        assertEquals(1, activity.PlatformWrapper_showDialog("Quit?", "Progress is saved.", "No", "Yes"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(2, activity.PlatformWrapper_showDialog("Quit?", "Progress is saved.", "No", "Yes"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(3, activity.PlatformWrapper_showDialog("Quit?", "Progress is saved.", "No", "Yes"));
        ShadowDialog.getLatestDialog().onBackPressed();
        // Back cancels the dialog by sending a message to a handler, so the cancel for id 3
        // reaches the log only once the main looper runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("__InfoManager__.NativeDialogCallback ok;1",
                "__InfoManager__.NativeDialogCallback cancel;2",
                "__InfoManager__.NativeDialogCallback cancel;3"), unityMessages());
    }

    @Test
    public void keepScreenOnSetsThenClearsTheWindowFlag() throws Exception {
        ApplicationActivity activity = launch(null);
        activity.PlatformWrapper_keepScreenOn(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.PlatformWrapper_keepScreenOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void memoryIsInMebibytes() throws Exception {
        ApplicationActivity activity = launch(null);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 3L << 30 bytes is 3 GiB, and dividing by 1048576 gives 3072. 1L << 29 bytes is 512 MiB.
        info.totalMem = 3L << 30;
        info.availMem = 1L << 29;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        assertEquals(3072, activity.PlatformWrapper_getTotalMemory());
        assertEquals(512, activity.PlatformWrapper_getFreeMemory());
    }

    @Test
    public void deeplinkIsTheLaunchDataOrNull() throws Exception {
        // The link comes back exactly as launched, query string included.
        assertEquals("game://guild/42?ref=mail", launch("game://guild/42?ref=mail").PlatformWrapper_getDereferredDeeplink());
        assertNull(launch(null).PlatformWrapper_getDereferredDeeplink());
    }
}
