package kr.ne.pridania.Util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import kr.ne.pridania.R;

/**
 * Makes notification builders and, from Android 8 on, the channel each one is posted on. A channel
 * is created the first time it is asked for.
 */
public class NotificationHelper {
    public static final String SERVICE_CHANNEL_ID = "service_id_1";
    public static final String MESSAGE_CHANNEL_ID = "message_channel_normal";
    public static final String DND_MESSAGE_CHANNEL_ID = "message_id";
    public static final String CALL_CHANNEL_ID = "call_noti_channel";

    public static final long[] MSG_NOTI_VIBRATE = {0, 300, 200, 300};
    public static final long[] CALL_NOTI_VIBRATE = {0, 1000, 1000, 1000};

    public enum CHANNEL_TYPE {
        MESSAGE_CHANNEL_NORMAL,
        CALL_NOTI_CHANNEL
    }

    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public Notification.Builder createNotificationBuilder(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(channelId, CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);
            return new Notification.Builder(context, channelId);
        }
        return new Notification.Builder(context);
    }

    public NotificationCompat.Builder createNotificationCompatBuilder(String channelId, CHANNEL_TYPE channelType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(channelId, channelType);
        }
        return new NotificationCompat.Builder(context, channelId);
    }

    /**
     * The ongoing-status channel and the do-not-disturb channel are quiet; the message and call
     * channels alert with sound and vibration.
     */
    private void createChannel(String channelId, CHANNEL_TYPE channelType) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(channelId) != null) {
            return;
        }
        boolean quiet = SERVICE_CHANNEL_ID.equals(channelId) || DND_MESSAGE_CHANNEL_ID.equals(channelId);
        NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name),
                quiet ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH);
        if (quiet) {
            channel.setSound(null, null);
            channel.enableVibration(false);
        } else {
            channel.enableVibration(true);
            channel.setVibrationPattern(channelType == CHANNEL_TYPE.CALL_NOTI_CHANNEL ? CALL_NOTI_VIBRATE : MSG_NOTI_VIBRATE);
        }
        notificationManager.createNotificationChannel(channel);
    }
}
