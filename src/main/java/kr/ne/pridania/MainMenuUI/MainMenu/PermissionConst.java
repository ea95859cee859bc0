/*
 * Builds the lists of Android permission names that the app asks for at runtime, choosing entries
 * by API level and, for some, by whether the app's own manifest declares them. The manifest check
 * reads the package's requested permissions through PackageManager, and the other methods reuse
 * it.
 */
package kr.ne.pridania.MainMenuUI.MainMenu;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

import kr.ne.pridania.aar.LogHelper;

public class PermissionConst {
    private static final String TAG = PermissionConst.class.getSimpleName();
    /**
     * Order is RECORD_AUDIO, then CALL_PHONE if declared, then READ_PHONE_NUMBERS on API 30 and
     * up, then READ_PHONE_STATE. For example, on API 29 with CALL_PHONE declared, the result has
     * three entries.
     */
    public static String[] makeApplicationPermission(Context context) {
        ArrayList<String> menifestPermissions = new ArrayList<>();

        String recordAudio = android.Manifest.permission.RECORD_AUDIO;
        menifestPermissions.add(recordAudio);

        String sCallPhone = android.Manifest.permission.CALL_PHONE;
        // Only this entry depends on the manifest; the others are added whether or not they are
        // declared.
        if (check_uses_permission_in_manifest(context, sCallPhone))
            menifestPermissions.add(sCallPhone);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String sReadPhoneNumber = android.Manifest.permission.READ_PHONE_NUMBERS;
            menifestPermissions.add(sReadPhoneNumber);
        }


        String readPhoneState = android.Manifest.permission.READ_PHONE_STATE;
        menifestPermissions.add(readPhoneState);

        return menifestPermissions.toArray(new String[menifestPermissions.size()]);
    }
    /**
     * Below API 31 this returns an empty array, not null.
     */
    public static String[] makeSubPermission(Context context) {
        ArrayList<String> menifestPermissions = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String bluetoothConnect = android.Manifest.permission.BLUETOOTH_CONNECT;
            menifestPermissions.add(bluetoothConnect);
        }
        return menifestPermissions.toArray(new String[menifestPermissions.size()]);
    }
    /**
     * Returns true on a case-insensitive match against the package's requested permissions. It
     * returns false when none are declared, when package info is null, or when the lookup throws;
     * the exception is logged.
     */
    public static boolean check_uses_permission_in_manifest(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] str = null;
            if (pi != null) str = pi.requestedPermissions;
            if (str != null && str.length > 0) {
                int len = str.length;
                for (int i = 0; i < len; i++) {
                    if (permission.equalsIgnoreCase(str[i])) return true;
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "err check_uses_permission_in_manifest " + e.getMessage());
        }
        return false;
    }
    /**
     * Both lookups always run. The result is true only when both SEND_SMS and READ_SMS are
     * declared.
     */
    public static boolean check_uses_permission_in_manifest_for_namecard(Context context) {
        String sSendSMS = android.Manifest.permission.SEND_SMS;
        boolean bSendSMS = check_uses_permission_in_manifest(context, sSendSMS);
        String sReceiveSMS = android.Manifest.permission.READ_SMS;
        boolean bReceiveSMS = check_uses_permission_in_manifest(context, sReceiveSMS);
        return bSendSMS && bReceiveSMS;
    }

}
