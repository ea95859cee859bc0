/*
 * Reads one boolean per function from the private SharedPreferences file PREF_NAME. Every getter
 * here gives true when the key is missing, so a function is shown until a false is stored for it.
 * FunctionMenu uses the same isSupport with its own keys and defaults.
 */
package kr.ne.pridania.MainMenuUI.MainMenu;

import android.content.Context;

/**
 * Which menus this account may use: one stored flag per function, on unless switched off.
 */
public class MainMenu2 {
    /**
     * Any code that stores these flags must write to this file for the getters to see them.
     */
    public static final String PREF_NAME = "support_menu";

    /**
     * The preference file is read on every call, so a flag that was just stored takes effect at
     * the next call; defaultValue is returned when the key is missing.
     */
    static boolean isSupport(Context context, String function, boolean defaultValue) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(function, defaultValue);
    }

    public static boolean isSupportChat(Context context) {
        return isSupport(context, "chat", true);
    }

    public static boolean isSupportParseChat(Context context) {
        return isSupport(context, "parse_chat", true);
    }

    public static boolean isSupportSms(Context context) {
        return isSupport(context, "sms", true);
    }

    public static boolean isSupportParseSms(Context context) {
        return isSupport(context, "parse_sms", true);
    }

    public static boolean isSupportParseMoSms(Context context) {
        return isSupport(context, "parse_mo_sms", true);
    }

    public static boolean isSupportConsultTalk(Context context) {
        return isSupport(context, "consult_talk", true);
    }

    public static boolean isSupportConference(Context context) {
        return isSupport(context, "conference", true);
    }

    public static boolean isSupportParseConference(Context context) {
        return isSupport(context, "parse_conference", true);
    }

    public static boolean isSupportFAX(Context context) {
        return isSupport(context, "fax", true);
    }

    /**
     * The same flag decides whether HomeMenuHelper treats the home callback menu as usable.
     */
    public static boolean isSupportCallback(Context context) {
        return isSupport(context, "callback", true);
    }

    public static boolean isSupportCRMMenu(Context context) {
        return isSupport(context, "crm", true);
    }
}
