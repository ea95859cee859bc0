package kr.ne.pridania.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import kr.ne.pridania.aar.LogHelper;

/**
 * Brings the running call's screen back after a CRM screen. The call and its CRM panel belong to
 * the VoIP engine, a device part that is not rebuilt here: this plain stand-in reopens
 * CallScreenActivity3 for the number.
 */
public class CRMCallingService extends Service {
    private static final String TAG = CRMCallingService.class.getSimpleName();

    public static void startCRMService(Context context, String number) {
        LogHelper.d(TAG, "startCRMService " + number);
        VOIPService.startCallScreen(context, number);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
