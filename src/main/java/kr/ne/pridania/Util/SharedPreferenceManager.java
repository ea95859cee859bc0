/*
 * Wraps one private SharedPreferences file with static getters and setters, each bound to a single
 * key and returning a fixed default while that key was never written. Every call opens the file
 * again through getPref, so this class holds no state of its own. Only the home menu page count
 * and the do-not-disturb group are written here; the other keys are read only and hold their
 * defaults until another writer stores them under the same names.
 */
package kr.ne.pridania.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import kr.ne.pridania.MainMenuUI.Home.HomeFragment;

/**
 * The app's stored settings: one key each, with its default.
 */
public class SharedPreferenceManager {
    /**
     * The file name and the login and company keys are public, so other code can write this file
     * directly with the same names.
     */
    public static final String PREF_NAME = "pridania_pref";

    public static final String KEY_LOGIN_STATUS = "login_status";
    public static final String KEY_MY_COMPANY = "my_company";
    private static final String KEY_GCM_TOKEN = "gcm_token";
    private static final String KEY_BANNER_TEST = "banner_test";
    private static final String KEY_LOCAL_PUSH = "local_push";
    private static final String KEY_HOME_MENU_PAGE_CNT = "home_menu_page_cnt";
    private static final String KEY_SOUND_MSG = "notify_sound_msg";
    private static final String KEY_VIBRATOR_MSG = "notify_vibrator_msg";
    private static final String KEY_POPUP_MSG = "notify_popup_msg";
    private static final String KEY_POPUP_SCREEN_ON = "notify_popup_screen_on";
    private static final String KEY_SOUND_CALL = "notify_sound_call";
    private static final String KEY_VIBRATOR_CALL = "notify_vibrator_call";
    private static final String KEY_NOTI_SOUND_URI = "noti_sound_uri";
    private static final String KEY_RINGTONE_URI = "ringtone_uri";
    private static final String KEY_MESSAGE_CHANNEL_ID = "message_channel_id";
    private static final String KEY_CALL_CHANNEL_ID = "call_channel_id";
    private static final String KEY_DISTURB_ALWAYS = "disturb_always_switch";
    private static final String KEY_DISTURB_TIME = "disturb_time_switch";
    private static final String KEY_DISTURB_START = "disturb_start_time";
    private static final String KEY_DISTURB_END = "disturb_end_time";

    private static SharedPreferences getPref(Context context) {
        // MODE_PRIVATE keeps the file to this app, and Android hands back the same
        // SharedPreferences object for the same name within a process.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getLoginStatus(Context context) {
        return getPref(context).getBoolean(KEY_LOGIN_STATUS, false);
    }

    public static String getMyCompany(Context context) {
        // Returns an empty string, not null, when no company is stored, so callers can use the
        // result without a null check.
        return getPref(context).getString(KEY_MY_COMPANY, "");
    }

    public static String getGCMTokenPreferences(Context context) {
        return getPref(context).getString(KEY_GCM_TOKEN, "");
    }

    public static boolean getBannerTestPreference(Context context) {
        return getPref(context).getBoolean(KEY_BANNER_TEST, false);
    }

    public static boolean getLocalPushPreference(Context context) {
        // Local push counts as on until something stores false.
        return getPref(context).getBoolean(KEY_LOCAL_PUSH, true);
    }

    public static int getHomeMenuItemPageCnt(Context context) {
        // The default comes from HomeFragment, so users who never saved a count follow any change
        // made there.
        return getPref(context).getInt(KEY_HOME_MENU_PAGE_CNT, HomeFragment.DEFAULT_PAGE_MENU_CNT);
    }

    public static void setHomeMenuItemPageCnt(Context context, int cnt) {
        // apply() updates memory at once and writes to disk in the background, so a get right
        // after this sees the new count.
        getPref(context).edit().putInt(KEY_HOME_MENU_PAGE_CNT, cnt).apply();
    }

    public static boolean getNotifySoundMsgPreference(Context context) {
        // All six notification switches default to on until a user turns one off.
        return getPref(context).getBoolean(KEY_SOUND_MSG, true);
    }

    public static boolean getNotifyVibratorMsgPreference(Context context) {
        return getPref(context).getBoolean(KEY_VIBRATOR_MSG, true);
    }

    public static boolean getNotifyPopupMsgPreference(Context context) {
        return getPref(context).getBoolean(KEY_POPUP_MSG, true);
    }

    public static boolean getNotifyPopupMsgScreenOnPreference(Context context) {
        return getPref(context).getBoolean(KEY_POPUP_SCREEN_ON, true);
    }

    public static boolean getNotifySoundCallPreference(Context context) {
        return getPref(context).getBoolean(KEY_SOUND_CALL, true);
    }

    public static boolean getNotifyVibratorCallPreference(Context context) {
        return getPref(context).getBoolean(KEY_VIBRATOR_CALL, true);
    }

    /**
     * Null when no sound was chosen; callers then use the default tone.
     */
    public static Uri getNotiSoundUriPreference(Context context) {
        String uri = getPref(context).getString(KEY_NOTI_SOUND_URI, null);
        // Only a missing key yields null; any stored string is parsed into a Uri as it stands.
        return uri == null ? null : Uri.parse(uri);
    }

    public static Uri getRingToneUriPreference(Context context) {
        // Same null rule as the notification sound, here for the call ringtone.
        String uri = getPref(context).getString(KEY_RINGTONE_URI, null);
        return uri == null ? null : Uri.parse(uri);
    }

    public static String getMessageChannelId(Context context) {
        // A stored id overrides NotificationHelper's constant; without one the constant is used.
        return getPref(context).getString(KEY_MESSAGE_CHANNEL_ID, NotificationHelper.MESSAGE_CHANNEL_ID);
    }

    public static String getCallChannelId(Context context) {
        return getPref(context).getString(KEY_CALL_CHANNEL_ID, NotificationHelper.CALL_CHANNEL_ID);
    }

    public static boolean getDisturbAlwaysSwitchPreference(Context context) {
        // Both switches default to off, so no quiet hours apply until setDisturbPreference stores
        // them.
        return getPref(context).getBoolean(KEY_DISTURB_ALWAYS, false);
    }

    public static boolean getDisturbTimeSwitchPreference(Context context) {
        return getPref(context).getBoolean(KEY_DISTURB_TIME, false);
    }

    public static String getDisturbStartTimePreference(Context context) {
        // Times are kept as strings, and the default window runs from 22:00 to 07:00 of the next
        // day, so its start is later than its end.
        return getPref(context).getString(KEY_DISTURB_START, "22:00");
    }

    public static String getDisturbEndTimePreference(Context context) {
        return getPref(context).getString(KEY_DISTURB_END, "07:00");
    }

    public static void setDisturbPreference(Context context, boolean always, boolean time, String start, String end) {
        // One editor writes all four values in a single apply, so a reader never sees a switch
        // from one save next to times from another.
        getPref(context).edit()
                .putBoolean(KEY_DISTURB_ALWAYS, always)
                .putBoolean(KEY_DISTURB_TIME, time)
                .putString(KEY_DISTURB_START, start)
                .putString(KEY_DISTURB_END, end)
                .apply();
    }
}
