package kr.ne.pridania.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;

/**
 * Entry to the VoIP engine. The engine is a device part that is not rebuilt here: a call is a plain
 * stand-in that opens CallScreenActivity3 for its number and reports the call started.
 */
public class VOIPService extends Service {
    private static final String TAG = VOIPService.class.getSimpleName();

    public enum INIT_TYPE {
        INIT_AND_RECEIVE
    }

    /**
     * True when the call to number was started; false for an empty number.
     */
    public static boolean startActionIDialCall(Context context, String number, PridaniaRTC.RTCType rtcType) {
        LogHelper.d(TAG, "startActionIDialCall " + number + " " + rtcType);
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        startCallScreen(context, number);
        return true;
    }

    public static void startActionInit(Context context, INIT_TYPE initType, String number, String uuid, String tag) {
        LogHelper.d(TAG, "startActionInit " + initType + " " + number + " uuid = " + uuid + " from " + tag);
        startCallScreen(context, number);
    }

    public static void startDirectVideoCall(Context context, Bundle bundle) {
        LogHelper.d(TAG, "startDirectVideoCall room = " + bundle.getString("roomKey"));
        startCallScreen(context, bundle.getString("from_number"));
    }

    public static void showMissedVideoCallNotification(Context context, String number, String uuid, String roomKey, boolean nowDND) {
        LogHelper.d(TAG, "showMissedVideoCallNotification room = " + roomKey);
        CallUtil.notifyMissedCall(context, MessageNoticeService.MISSED_VIDEO_CALL_NOTI_ID, R.string.call_missed_video_call, number, uuid, nowDND);
    }

    static void startCallScreen(Context context, String number) {
        Intent intent = new Intent(context, CallScreenActivity3.class);
        intent.putExtra(CallScreenActivity3.EXTRA_NUMBER, number);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
