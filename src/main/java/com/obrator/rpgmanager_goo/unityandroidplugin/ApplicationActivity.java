/*
 * Exposes app and device information and native UI services to the Unity player, which calls these
 * PlatformWrapper_ methods on the activity. onCreate stores the running activity and application
 * context in static fields and captures the launch intent's data URI, which getInstance and the
 * deeplink getter later hand back. Dialogs are built on the UI thread and report the pressed
 * button back to Unity through UnitySendMessage, matched by an id returned at once to the caller.
 * Open dialogs are tracked in a SparseArray until answered. Version queries fall back to fixed
 * defaults when the package lookup fails.
 */
package com.obrator.rpgmanager_goo.unityandroidplugin;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

public class ApplicationActivity extends UnityPlayerActivity {
    private static final boolean DEBUG_LOGS = false;
    private static String DEBUG_TAG = "ApplicationActivity";
    private static Context mContext;
    /**
     * Set in onCreate and used as the dialog builder's context, so showDialog depends on onCreate
     * having run first.
     */
    private static ApplicationActivity mInstance;
    /**
     * Last id handed out by showDialog; it starts at 0, so the first dialog gets id 1.
     */
    private int _dialogId;
    private Bundle mSavedInstanceState;
    private String UNITY_MESSAGE_OBJECT = "__InfoManager__";
    private String UNITY_NATIVE_DIALOG_CALLBACK_METHOD = "NativeDialogCallback";
    private String PARAMETER_DELIMETR = ";";
    /**
     * Dialogs still open, by id; whichever listener fires removes its entry.
     */
    private SparseArray<AlertDialog> _dialogs = new SparseArray<>();
    /**
     * Data URI of the launching intent, or null when it carried none.
     */
    private String _dereferredDeeplink = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Exceptions are logged and swallowed, so a failure part way leaves the later fields at
        // their earlier values.
        try {
            mInstance = this;
            mContext = getApplicationContext();
            mSavedInstanceState = savedInstanceState;
            _dereferredDeeplink = getIntent().getDataString();
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "OnCreate caused exception " + e);
        }
    }

    public static ApplicationActivity getInstance() {
        if (mInstance == null)
            mInstance = new ApplicationActivity();
        return mInstance;
    }

    /**
     * Returns the manifest versionName, or "1.0" if the package lookup fails.
     */
    public String PlatformWrapper_getVersion() {
        String public_vesion = "1.0";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            public_vesion = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return public_vesion;
    }

    /**
     * Returns versionCode as a decimal string, e.g. 42 becomes "42", or "1" if the lookup fails.
     */
    public String PlatformWrapper_getBuildVersion() {
        String pBuildVersion = "1";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            pBuildVersion = Integer.toString(pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
        return pBuildVersion;
    }

    public String PlatformWrapper_getPreferredLanguage() {
        return Locale.getDefault().toString();
    }

    /**
     * True only when the user has the DISALLOW_MODIFY_ACCOUNTS restriction; below API 18, or on
     * any exception, the answer is false.
     */
    public boolean PlatformWrapper_isRestrictedProfile() {
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
                Bundle restrictions = um.getUserRestrictions();
                return restrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * The id is claimed and returned before the dialog exists, since runOnUiThread may post the
     * work; Unity matches the later callback by this id. Successive calls return 1, 2, 3 and so
     * on.
     */
    public int PlatformWrapper_showDialog(String title, String body, String leftButton, String rightButton) {
        final int dialogId = _dialogId + 1;
        _dialogId = dialogId;
        runOnUiThread(new Runnable() {
            public void run() {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Callback text is the outcome, the delimiter and the id, e.g. "ok;3" for
                        // the right button of dialog 3.
                        String callbackParam = "ok" + PARAMETER_DELIMETR + dialogId;
                        UnityPlayer.UnitySendMessage(UNITY_MESSAGE_OBJECT, UNITY_NATIVE_DIALOG_CALLBACK_METHOD, callbackParam);
                        _dialogs.delete(dialogId);
                    }
                };
                // The left (negative) button reports "cancel".
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String callbackParam = "cancel" + PARAMETER_DELIMETR + dialogId;
                        UnityPlayer.UnitySendMessage(UNITY_MESSAGE_OBJECT, UNITY_NATIVE_DIALOG_CALLBACK_METHOD, callbackParam);
                        _dialogs.delete(dialogId);
                    }
                };
                // Cancelling without a button sends the same "cancel;id" as the left button, so
                // Unity can't tell the two apart.
                DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        String callbackParam = "cancel" + PARAMETER_DELIMETR + dialogId;
                        UnityPlayer.UnitySendMessage(UNITY_MESSAGE_OBJECT, UNITY_NATIVE_DIALOG_CALLBACK_METHOD, callbackParam);
                        _dialogs.delete(dialogId);
                    }
                };
                // The dialog is stored only after show returns, on the UI thread where the
                // listeners also run.
                AlertDialog alertDialog = new AlertDialog.Builder(ApplicationActivity.mInstance).setTitle(title).setMessage(body).setNegativeButton(leftButton, cancelListener).setPositiveButton(rightButton, okListener).setOnCancelListener(dismissListener).show();
                _dialogs.put(dialogId, alertDialog);
            }
        });
        return dialogId;
    }

    public void PlatformWrapper_keepScreenOn(final boolean screenOn) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (screenOn) {
                    // Window flags are changed on the UI thread.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public int PlatformWrapper_getTotalMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        // Converts bytes to whole mebibytes, truncating: 4,294,967,296 bytes gives 4096.
        return (int) (mi.totalMem / 1048576);
    }

    public int PlatformWrapper_getFreeMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        // Available memory, in the same truncated mebibyte units as the total.
        return (int) (mi.availMem / 1048576);
    }

    /**
     * Returns the URI captured in onCreate, null if the launch had none.
     */
    public String PlatformWrapper_getDereferredDeeplink() {
        return _dereferredDeeplink;
    }
}
