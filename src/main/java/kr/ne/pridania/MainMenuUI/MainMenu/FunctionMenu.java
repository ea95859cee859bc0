/*
 * Reads three call-function flags through MainMenu2's package-private isSupport, so they sit in
 * the same preference file under the keys "vms", "esp" and "call_record", and classes in other
 * packages read them through these methods.
 */
package kr.ne.pridania.MainMenuUI.MainMenu;

import android.content.Context;

/**
 * Which call functions this account has, stored beside MainMenu2's flags. VMS is on unless
 * switched off; ESP (hiding message text) and call recording are off unless switched on.
 */
public class FunctionMenu {
    public static boolean isSupportVMS(Context context) {
        return MainMenu2.isSupport(context, "vms", true);
    }

    public static boolean isSupportESP(Context context) {
        return MainMenu2.isSupport(context, "esp", false);
    }

    public static boolean isSupportCallRecord(Context context) {
        return MainMenu2.isSupport(context, "call_record", false);
    }
}
