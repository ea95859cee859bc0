package kr.ne.pridania.aar;

import android.util.Log;

/**
 * Stand-in for the maker's own logging library (an AAR that no registry serves): it hands every
 * line to android.util.Log.
 */
public class LogHelper {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
