/*
 * Handles the daily do-not-disturb start and end broadcasts by bringing the disturb notification
 * in line with the stored settings. Every other action is only logged.
 */
package kr.ne.pridania.MyBR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.ne.pridania.MainMenuUI.Settings.SettingsUtil;
import kr.ne.pridania.aar.LogHelper;

/**
 * Receives the daily do-not-disturb start and end alarms and brings the disturb notification in
 * step with the settings.
 */
public class AutoStart extends BroadcastReceiver {
    private static final String TAG = AutoStart.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.d(TAG, "onReceive " + intent.getAction());
        // Both actions run the same refresh, and SettingsUtil decides from the settings whether
        // the notification is shown or cancelled.
        if ("kr.ne.pridania.disturb.start".equals(intent.getAction())
                || "kr.ne.pridania.disturb.end".equals(intent.getAction())) {
            SettingsUtil.showAndcancelDisturbNotification(context);
        }
    }
}
