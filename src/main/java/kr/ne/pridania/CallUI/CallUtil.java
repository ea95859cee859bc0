/*
 * Resolves contact names through the shared contact cache and posts missed-call notifications that
 * open CheckJumpActivity. showMissedCallNotificationStart logs who asked and hands over to
 * notifyMissedCall with the fixed missed-call id and title. notifyMissedCall drops a push whose
 * uuid is already recorded, picks a channel, and posts.
 */
package kr.ne.pridania.CallUI;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import kr.ne.pridania.R;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Util.CheckJumpActivity;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

/**
 * Call helpers: contact names for numbers and the missed-call notifications.
 */
public class CallUtil {
    private static final String TAG = CallUtil.class.getSimpleName();

    /**
     * The organisation user's name for a number or extension, null when unknown.
     */
    public static String getContactNameByNumber(Context context, String number) {
        return ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(number);
    }

    public static void showMissedCallNotificationStart(Context context, String number, String name, String avatar,
                                                       String uuid, boolean nowDND, String tag) {
        LogHelper.d(TAG, "showMissedCallNotificationStart from " + tag);
        notifyMissedCall(context, MessageNoticeService.MISSED_CALL_NOTI_ID, R.string.call_missed_call, number, uuid, nowDND);
    }

    /**
     * Posts a missed-call notification once per push uuid, on the quiet channel during DND. The
     * text is the caller's name and number, or the number alone.
     */
    public static void notifyMissedCall(Context context, int notificationId, int titleResId, String number,
                                        String uuid, boolean nowDND) {
        // A true result stops here, so a repeated push uuid posts nothing a second time.
        if (CommUtil.checkExistedAndInsertUUID(context, uuid)) {
            LogHelper.d(TAG, "notifyMissedCall existedUUID true.. so return " + uuid);
            return;
        }
        String name = getContactNameByNumber(context, number);
        // During DND the fixed quiet channel is used; otherwise the message channel id saved in
        // preferences is used.
        String channelId = nowDND ? NotificationHelper.DND_MESSAGE_CHANNEL_ID : SharedPreferenceManager.getMessageChannelId(context);
        Intent intent = new Intent(context, CheckJumpActivity.class);
        intent.setAction("kr.ne.pridania.push.MISSED_CALL");
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        // CLEAR_TOP closes any activities above an existing CheckJumpActivity instead of stacking
        // a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationCompat.Builder builder = new NotificationHelper(context)
                .createNotificationCompatBuilder(channelId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);
        builder.setSmallIcon(R.drawable.ic_phone_white_24);
        builder.setContentTitle(context.getString(titleResId));
        builder.setContentText(name == null ? number : name + "(" + number + ")");
        // The notification id doubles as the request code, and UPDATE_CURRENT swaps in the newest
        // intent, so repeated posts under one id share one PendingIntent. FLAG_IMMUTABLE is
        // required from Android 12.
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Tapping the notification removes it.
        builder.setAutoCancel(true);
        // Posting under the same id replaces an earlier missed-call notification rather than
        // adding another.
        Notification notification = builder.build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
    }
}
