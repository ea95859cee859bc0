/*
 * Turns incoming push payloads (chat, SMS, MO SMS, consult talk, conference, notice, admin,
 * VMS/fax, callback, CRM assign and storage) into status-bar notifications, and cancels them on
 * request. Static helpers wrap a Bundle or a room key in an Intent with an action and call
 * startService. onStartCommand hands each intent to onHandleIntent, which dispatches on the
 * action. Enter-room actions store room keys in instance fields, and displayMessage reads them to
 * stay silent for the room the user is viewing. Most display paths drop a push whose uuid was
 * already recorded. Chat-style notifications take a room-derived ID so the cancel path can rebuild
 * it, while the other kinds reuse fixed IDs so a newer one replaces the older.
 */
package kr.ne.pridania.Service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import kr.ne.pridania.ApplicationLifecycleHandler;
import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.Common.NotiDisplayActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.R;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.ChatRoomPushNotifySharedPreferences;
import kr.ne.pridania.Util.CheckJumpActivity;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

/**
 * A started, unbound service whose only state is the notification manager, the reusable toast
 * views and the five current room keys; these live as long as this service instance and start from
 * their initial values when a new instance is created.
 */
public class MessageNoticeService extends Service {
    private static final String TAG = MessageNoticeService.class.getSimpleName();

    /**
     * onHandleIntent matches these action strings with equalsIgnoreCase for the chat, notice, SMS,
     * consult talk, conference and admin groups, and with exact equals for the VMS, FAX, callback,
     * CRM and storage groups; a sender only reaches a handler by using the same constant.
     */
    public static final String ACTION_CHAT_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.ChatMessageReceive";
    public static final String ACTION_CHAT_ENTER_ROOM = "kr.ne.pridania.service.action.EnterRoom"; // enter room
    public static final String ACTION_CHAT_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushChatNotifyCacnel"; // pushNotifyCancel

    public static final String ACTION_NOTICE_RECEIVE_NEW_ONE = "kr.ne.pridania.service.action.NewNoticeReceive"; // new Notice Receive
    public static final String ACTION_NOTICE_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushNoticeNotifyCacnel";


    public static final String ACTION_SMS_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.SmsMessageReceive";
    public static final String ACTION_MO_SMS_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.MoSmsMessageReceive";
    public static final String ACTION_CONSULT_TALK_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.consultTalkMessageReceive";
    public static final String ACTION_SMS_ENTER_ROOM = "kr.ne.pridania.service.action.SmsEnterRoom";
    public static final String ACTION_MO_SMS_ENTER_ROOM = "kr.ne.pridania.service.action.MoSmsEnterRoom";
    public static final String ACTION_CONSULT_TALK_ENTER_ROOM = "kr.ne.pridania.service.action.ConsultTalkRoom";
    public static final String ACTION_SMS_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushSmsNotifyCacnel"; // pushNotifyCancel
    public static final String ACTION_MO_SMS_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushMoSmsNotifyCacnel";
    public static final String ACTION_CONSULT_TAL_PUSH_NOTIFY_CANCEL ="kr.ne.pridania.service.action.PushConsulttALKNotifyCacnel";


    public static final String ACTION_CONFERENCE_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.ConferenceMessageReceive";
    public static final String ACTION_CONFERENCE_ENTER_ROOM = "kr.ne.pridania.service.action.ConferenceEnterRoom";
    public static final String ACTION_CONFERENCE_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushConferenceNotifyCacnel";

    public static final String ACTION_VMS_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.VMSMessageReceive";
    public static final String ACTION_VMS_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushVMSNotifyCacnel";

    public static final String ACTION_FAX_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.FAXessageReceive";
    public static final String ACTION_FAX_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushFAXNotifyCacnel";

    public static final String ACTION_CALLBACK_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.CallBackMessageReceive";
    public static final String ACTION_CALLBACK_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushCallBackNotifyCacnel";

    public static final String ACTION_CRM_ASSIGN_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.CRMAssignMessageReceive";
    public static final String ACTION_CRM_ASSIGN_PUSH_NOTIFY_CANCEL = "kr.ne.pridania.service.action.PushCRMAssignNotifyCacnel";

    public static final String ACTION_STORAGE_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.Storage";

    public static final String ACTION_ADMIN_MESSAGE_RECEIVE = "kr.ne.pridania.service.action.AdminMessage";

    /**
     * Fixed IDs make every new notification of one kind replace the previous one in the status
     * bar, and let the matching cancel method remove it without any extra data.
     */
    public static final int PUSH_NOTICE_NOTIY_ID = 19004;

    /**
     * Only a base value: sendAdminNotification adds the message length to it, so admin
     * notifications do not all share this exact ID.
     */
    public static final int PUSH_ADMIN_NOTIY_ID = 19005;
    public static final int PUSH_VMS_NOTIFY_ID = 19006;
    public static final int PUSH_FAX_NOTIFY_ID = 19007;
    public static final int PUSH_CALLBACK_NOTIFY_ID = 19008;
    public static final int PUSH_CRM_ASSIGN_NOTIFY_ID = 19009;
    public static final int PUSH_STORAGE_NOTIFY_ID = 19010;


    // 부재중전화 노티피케이션 ID 항상 동일하다.
    public static final int MISSED_CALL_NOTI_ID = 19012;
    public static final int MISSED_VIDEO_CALL_NOTI_ID = 19013;

    /**
     * Set by ACTION_CHAT_ENTER_ROOM and read by displayMessage; the empty default matches no real
     * room id, so nothing is suppressed until a room is entered.
     */
    private String currentEnterRoomKey = "";
    /**
     * displayMessage compares an incoming roomId with all five keys whatever the message type, so
     * a match on any of them suppresses the notification.
     */
    private String currentSmsEnterRoomKey = "";
    private String currentMoSmsEnterRoomKey = "";
    private String currentVideoEnterRoomKey = "";
    /**
     * When the enter intent carries no "roomKey", this becomes null; equalsIgnoreCase(null)
     * returns false, so a null key suppresses nothing.
     */
    private String currentConsultTalkEnterRoomKey = "";

    /**
     * Fetched in onCreate, which runs before any onStartCommand, so every notify and cancel call
     * below finds it set.
     */
    private NotificationManager notificationManager;

    /**
     * Inflated once in onCreate and reused by every toast; sender, message and chatPhotoAvatar
     * point into this same view, so each toast overwrites the previous text and image.
     */
    private View toastView;
    private TextView sender;
    private TextView message;
    private ImageView chatPhotoAvatar;

    /**
     * Replaced by a fresh Toast in showToastMessage after the old one is cancelled; the instance
     * made in onCreate is only a starting value.
     */
    private Toast toast;

    /**
     * Each receive helper packs the push data under "receive_msg" and starts the service;
     * displayMessage then decides the handling from the "type" inside the bundle, not from which
     * helper was used.
     */
    public static void chatMessageReceive(Context context, Bundle params) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_CHAT_MESSAGE_RECEIVE);
        intent.putExtra("receive_msg", params);
        context.startService(intent);
    }

    public static void smsMessageReceive(Context context, Bundle params) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_SMS_MESSAGE_RECEIVE);
        intent.putExtra("receive_msg", params);
        context.startService(intent);
    }

    public static void moSmsMessageReceive(Context context, Bundle params) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_MO_SMS_MESSAGE_RECEIVE);
        intent.putExtra("receive_msg", params);
        context.startService(intent);
    }

    public static void consultTalkMessageReceive(Context context, Bundle params) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_CONSULT_TALK_MESSAGE_RECEIVE);
        intent.putExtra("receive_msg", params);
        context.startService(intent);
    }

    public static void vmsMessageReceive(Context context, Bundle params) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_VMS_MESSAGE_RECEIVE);
        intent.putExtra("receive_msg", params);
        context.startService(intent);
    }

    public static void faxMessageReceive(Context context, Bundle params) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_FAX_MESSAGE_RECEIVE);
        intent.putExtra("receive_msg", params);
        context.startService(intent);
    }

    public static void callBackMessageReceive(Context context, Bundle params) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_CALLBACK_MESSAGE_RECEIVE);
        intent.putExtra("receive_msg", params);
        context.startService(intent);
    }

    public static void crmAssignMessageReceive(Context context, Bundle params) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_CRM_ASSIGN_MESSAGE_RECEIVE);
        intent.putExtra("receive_msg", params);
        context.startService(intent);
    }

    public static void storageMessageReceive(Context context, Bundle params) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_STORAGE_MESSAGE_RECEIVE);
        intent.putExtra("receive_msg", params);
        context.startService(intent);
    }


    public static void conferenceMessageReceive(Context context, Bundle params) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_CONFERENCE_MESSAGE_RECEIVE);
        intent.putExtra("receive_msg", params);
        context.startService(intent);
    }

    /**
     * Uses the "receive_notice" extra key rather than "receive_msg", because that is the key the
     * ACTION_NOTICE_RECEIVE_NEW_ONE branch reads.
     */
    public static void noticeMessageReceive(Context context, Bundle params) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_NOTICE_RECEIVE_NEW_ONE);
        intent.putExtra("receive_notice", params);

        context.startService(intent);
    }

    public static void adminMessageReceive(Context context, Bundle params) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_ADMIN_MESSAGE_RECEIVE);
        intent.putExtra("receive_msg", params);
        context.startService(intent);
    }

    /**
     * Records the chat room currently on screen. There is no separate leave call, so a caller
     * clears suppression by sending another key, for example an empty string.
     */
    public static void enterRoom(Context context, String roomKey) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_CHAT_ENTER_ROOM);
        intent.putExtra("roomKey", roomKey);
        context.startService(intent);
    }

    public static void enterSmsRoom(Context context, String roomKey) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_SMS_ENTER_ROOM);
        intent.putExtra("roomKey", roomKey);
        context.startService(intent);
    }

    public static void enterMoSmsRoom(Context context, String roomKey) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_MO_SMS_ENTER_ROOM);
        intent.putExtra("roomKey", roomKey);
        context.startService(intent);
    }

    public static void enterConsutlTalkRoom(Context context, String roomKey) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_CONSULT_TALK_ENTER_ROOM);
        intent.putExtra("roomKey", roomKey);
        context.startService(intent);
    }
    /**
     * Stores the key in currentVideoEnterRoomKey; conference pushes for that room are then not
     * notified.
     */
    public static void enterVideoRoom(Context context, String roomKey) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_CONFERENCE_ENTER_ROOM);
        intent.putExtra("roomKey", roomKey);
        context.startService(intent);
    }

    /**
     * Cancels one room's notification; the service rebuilds the ID from the room key with the same
     * function used when posting, so the caller only passes the key.
     */
    public static void pushChatNotiyCancel(Context context, String roomKey) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_CHAT_PUSH_NOTIFY_CANCEL);
        intent.putExtra("roomKey", roomKey);
        context.startService(intent);
    }

    public static void pushSmsNotiyCancel(Context context, String roomKey) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_SMS_PUSH_NOTIFY_CANCEL);
        intent.putExtra("roomKey", roomKey);
        context.startService(intent);
    }

    public static void pushConsultTalkNotiyCancel(Context context, String roomKey) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_CONSULT_TAL_PUSH_NOTIFY_CANCEL);
        intent.putExtra("roomKey", roomKey);
        context.startService(intent);
    }

    public static void pushVideoNotiyCancel(Context context, String roomKey) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_CONFERENCE_PUSH_NOTIFY_CANCEL);
        intent.putExtra("roomKey", roomKey);
        context.startService(intent);
    }

    /**
     * No extra is needed, because notice notifications always use PUSH_NOTICE_NOTIY_ID.
     */
    public static void pushNoticeNotiyCancel(Context context) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_NOTICE_PUSH_NOTIFY_CANCEL);
        context.startService(intent);
    }

    public static void pushVMSNotifyCancel(Context context) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_VMS_PUSH_NOTIFY_CANCEL);
        context.startService(intent);
    }

    public static void pushFAXNotifyCancel(Context context) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_FAX_PUSH_NOTIFY_CANCEL);
        context.startService(intent);
    }

    public static void pushCallBackNotifyCancel(Context context) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_CALLBACK_PUSH_NOTIFY_CANCEL);
        context.startService(intent);
    }

    public static void pushCRMAssignNotifyCancel(Context context) {
        Intent intent = new Intent(context, MessageNoticeService.class);

        intent.setAction(ACTION_CRM_ASSIGN_PUSH_NOTIFY_CANCEL);
        context.startService(intent);
    }


    @Override
    public void onCreate() {
        // Builds the toast view and looks up the notification manager once per service instance,
        // so individual pushes do not inflate layouts.
        super.onCreate();

        LogHelper.d(TAG, "MessageNoticeService onCteate");

        toast = new Toast(this);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view is attached only to a Toast and never to a
        // layout.
        toastView = inflater.inflate(R.layout.layout_push_message_toast, null, false);

        chatPhotoAvatar = toastView.findViewById(R.id.chatPhotoAvatar);
        sender = toastView.findViewById(R.id.memberName);
        message = toastView.findViewById(R.id.message);

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is handled synchronously on the main thread before returning.
        // START_NOT_STICKY means the system does not recreate the service just to deliver a null
        // intent after the process is killed.
        onHandleIntent(intent);

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; all callers go through startService with one of the actions
        // above.
        return null;
    }

    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored. Otherwise the first matching action in the chain wins, and
        // every branch either updates a room key, posts a notification or cancels one.
        if (intent != null) {
            final String action = intent.getAction();
            LogHelper.d(TAG, "onHandleIntent = " + action);
            // The chat, SMS, MO SMS, consult talk and conference receive actions all reach
            // displayMessage, and only the bundle's "type" field chooses gates, counters and icons
            // there.
            if (action.equalsIgnoreCase(ACTION_CHAT_MESSAGE_RECEIVE)) {
                displayMessage(intent.getBundleExtra("receive_msg"));
            } else if (action.equalsIgnoreCase(ACTION_CHAT_ENTER_ROOM)) {
                currentEnterRoomKey = intent.getStringExtra("roomKey");
                LogHelper.d(TAG, "user enter the room " + currentEnterRoomKey);
            } else if (action.equalsIgnoreCase(ACTION_CHAT_PUSH_NOTIFY_CANCEL)) {
                // The type string is passed along but pushMsgNotiyCancel uses only the room key to
                // compute the ID.
                pushMsgNotiyCancel("message", intent.getStringExtra("roomKey"));
            } else if (action.equalsIgnoreCase(ACTION_NOTICE_RECEIVE_NEW_ONE)) {
                sendNoticeNotification(intent.getBundleExtra("receive_notice"));
            } else if (action.equalsIgnoreCase(ACTION_NOTICE_PUSH_NOTIFY_CANCEL)) {
                pushNoticeNotiyCancel();
            } else if (action.equalsIgnoreCase(ACTION_SMS_ENTER_ROOM)) {
                currentSmsEnterRoomKey = intent.getStringExtra("roomKey");
                LogHelper.d(TAG, "user enter the sms room " + currentSmsEnterRoomKey);
            } else if (action.equalsIgnoreCase(ACTION_MO_SMS_ENTER_ROOM)) {
                currentMoSmsEnterRoomKey = intent.getStringExtra("roomKey");
                LogHelper.d(TAG, "user enter the mo sms room " + currentMoSmsEnterRoomKey);
            } else if (action.equalsIgnoreCase(ACTION_CONSULT_TALK_ENTER_ROOM)) {
                currentConsultTalkEnterRoomKey = intent.getStringExtra("roomKey");
                LogHelper.d(TAG, "user enter the consult talk room " + currentConsultTalkEnterRoomKey);
            } else if (action.equalsIgnoreCase(ACTION_SMS_MESSAGE_RECEIVE)) {
                displayMessage(intent.getBundleExtra("receive_msg"));
            } else if (action.equalsIgnoreCase(ACTION_MO_SMS_MESSAGE_RECEIVE)) {
                displayMessage(intent.getBundleExtra("receive_msg"));
            } else if (action.equalsIgnoreCase(ACTION_CONSULT_TALK_MESSAGE_RECEIVE)) {
                displayMessage(intent.getBundleExtra("receive_msg"));
            } else if (action.equalsIgnoreCase(ACTION_SMS_PUSH_NOTIFY_CANCEL)) {
                pushMsgNotiyCancel("sms", intent.getStringExtra("roomKey"));
            } else if (action.equalsIgnoreCase(ACTION_MO_SMS_PUSH_NOTIFY_CANCEL)) {
                pushMsgNotiyCancel("mo_sms", intent.getStringExtra("roomKey"));
            } else if (action.equalsIgnoreCase(ACTION_CONSULT_TAL_PUSH_NOTIFY_CANCEL)) {
                pushMsgNotiyCancel("consult_talk", intent.getStringExtra("roomKey"));
            } else if (action.equalsIgnoreCase(ACTION_CONFERENCE_ENTER_ROOM)) {
                currentVideoEnterRoomKey = intent.getStringExtra("roomKey");
                LogHelper.d(TAG, "user enter the video room " + currentVideoEnterRoomKey);
            } else if (action.equalsIgnoreCase(ACTION_CONFERENCE_PUSH_NOTIFY_CANCEL)) {
                pushMsgNotiyCancel("conference", intent.getStringExtra("roomKey"));
            } else if (action.equalsIgnoreCase(ACTION_CONFERENCE_MESSAGE_RECEIVE)) {
                displayMessage(intent.getBundleExtra("receive_msg"));
            } else if (action.equalsIgnoreCase(ACTION_ADMIN_MESSAGE_RECEIVE)) {
                sendAdminNotification(intent.getBundleExtra("receive_msg"));
            } else if (action.equals(ACTION_VMS_MESSAGE_RECEIVE)) {
                display_VMS_Fax_Message(intent.getBundleExtra("receive_msg"));
            } else if (action.equals(ACTION_FAX_MESSAGE_RECEIVE)) {
                display_VMS_Fax_Message(intent.getBundleExtra("receive_msg"));
            } else if (action.equals(ACTION_VMS_PUSH_NOTIFY_CANCEL)) {
                pushVMSCancel();
            } else if (action.equals(ACTION_FAX_PUSH_NOTIFY_CANCEL)) {
                pushFAXCancel();
            } else if (action.equals(ACTION_CALLBACK_MESSAGE_RECEIVE)) {
                display_CallBack_Message(intent.getBundleExtra("receive_msg"));
            } else if (action.equals(ACTION_CALLBACK_PUSH_NOTIFY_CANCEL)) {
                pushCallBackCancel();
            } else if (action.equals(ACTION_CRM_ASSIGN_MESSAGE_RECEIVE)) {
                display_CRMAssign_Message(intent.getBundleExtra("receive_msg"));
            } else if (action.equals(ACTION_CRM_ASSIGN_PUSH_NOTIFY_CANCEL)) {
                crmAssignNotiCancel();
            } else if (action.equals(ACTION_STORAGE_MESSAGE_RECEIVE)) {
                display_Storage_Message(intent.getBundleExtra("receive_msg"));
            } else {
                // An unmatched action is only logged; no notification is posted or cancelled.
                LogHelper.e(TAG, "---------- unKnown action type ----------");
            }
        }
    }


    /**
     * Storage pushes need a non-empty "type" but the value is not otherwise used; the order is
     * validate, drop duplicates, notify, then wake the screen unless do-not-disturb is on.
     */
    private void display_Storage_Message(Bundle params) {
        String type = params.getString("type");
        String msg = params.getString("message");
        String uuid = params.getString("uuid");
        boolean nowDND = params.getBoolean("nowDND", false);  // Now DND (Do Not Disturb)

        if (type == null || type.isEmpty()) {
            LogHelper.e(TAG, "Error PUSH msg_type");
            return;
        }

        // A true result means this uuid was already recorded (the log calls it an existing UUID),
        // so the same push delivered twice produces only one notification.
        if (CommUtil.checkExistedAndInsertUUID(this, uuid)) {
            LogHelper.d(TAG, "display_Storage_Message existedUUID true.. so return " + uuid);
            return;
        }

        sendStorageNotification(type, msg, nowDND);
        if (!nowDND) {
            MessageNoticeService.setLightOn(this);
        }
    }

    /**
     * Always posts under PUSH_STORAGE_NOTIFY_ID with no content intent, so a new storage message
     * replaces the previous one.
     */
    private void sendStorageNotification(String type, String msg, boolean nowDND) {
        LogHelper.d(TAG, "sendStorageNotification");

        String channedId = SharedPreferenceManager.getMessageChannelId(this);
        // In do-not-disturb the channel is swapped for "message_id" rather than just muting the
        // builder, because from Android O onward the channel, not the builder, controls sound and
        // vibration.
        if (nowDND) {
            channedId = "message_id";
        }

        NotificationCompat.Builder builder = new NotificationHelper(this)
                .createNotificationCompatBuilder(channedId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);

        String title = getString(R.string.common_noti);

        long[] vibrator = NotificationHelper.MSG_NOTI_VIBRATE;

        // notification builder
        builder.setContentTitle(title);
        builder.setContentText(msg);
        // BigTextStyle lets a long storage message expand instead of being cut to one line.
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(msg));
        builder.setSmallIcon(R.drawable.app_logo_white);
        builder.setAutoCancel(true);

        // sound, vibration
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            if (SharedPreferenceManager.getNotifySoundMsgPreference(this) && !nowDND) {
                Uri bellSound = SharedPreferenceManager.getNotiSoundUriPreference(this);
                if (bellSound == null) {
                    bellSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                builder.setSound(bellSound, AudioManager.STREAM_NOTIFICATION);
            }

            if (SharedPreferenceManager.getNotifyVibratorMsgPreference(this) && !nowDND) {
                builder.setVibrate(vibrator);
            }
        }

        // build and notify
        Notification notification = builder.build();
        notificationManager.notify(PUSH_STORAGE_NOTIFY_ID, notification);
    }


    private void crmAssignNotiCancel() {
        // Removes the single CRM assign notification, which always uses the fixed CRM ID.
        notificationManager.cancel(PUSH_CRM_ASSIGN_NOTIFY_ID);
    }

    /**
     * CRM pushes pass through validation, the feature gate and the duplicate check in that order.
     * Because the gate comes first, a push refused for lack of CRM support never records its uuid.
     */
    private void display_CRMAssign_Message(Bundle params) {
        String type = params.getString("type");
        String msg = params.getString("message");
        String uuid = params.getString("uuid");
        boolean nowDND = params.getBoolean("nowDND", false);  // Now DND (Do Not Disturb)

        if (type == null || type.isEmpty()) {
            LogHelper.e(TAG, "Error PUSH msg_type");
            return;
        }

        if (!MainMenu2.isSupportCRMMenu(this)) {
            LogHelper.d(TAG, "No Support CRM Menu : " + type);
            return;
        }

        if (CommUtil.checkExistedAndInsertUUID(this, uuid)) {
            LogHelper.d(TAG, "display_CRMAssign_Message existedUUID true.. so return " + uuid);
            return;
        }


        // Only "manage_counsel_proc" raises the unread CRM counter; other CRM types still notify
        // but leave the count unchanged.
        if (type.equals("manage_counsel_proc")) {
            CommUtil.addUnreadCRMAssignCnt(this, false);
        }

        sendCRMAssignNotification(type, msg, nowDND);
        if (!nowDND) {
            MessageNoticeService.setLightOn(this);
        }

        // The badge refresh broadcast is sent even in do-not-disturb, after the counter has been
        // updated, so the quick menu shows the new count.
        CommUtil.sendQuickMenuBadgeCntUpateBR(this, "crm");
    }

    private void sendCRMAssignNotification(String type, String msg, boolean nowDND) {
        LogHelper.d(TAG, "sendCRMAssignNotification");
        String title = getString(R.string.crm_assign_noti_title);
        String packName = getPackageName();

        // "counsel_proc_change" swaps in a literal title; every other type keeps the string
        // resource title.
        if (type.equals("counsel_proc_change")) {
            title = "CRM 처리 상태 변경";
        }

        Intent intent = new Intent(this, CheckJumpActivity.class);
        intent.setAction("kr.ne.pridania.push.PUSH_CRM_ASSIGN");
        intent.putExtra("packageName", packName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 is shared with the callback, VMS/FAX and notice PendingIntents, but their
        // actions differ, so Android treats them as separate intents; a repeat CRM push with the
        // same action only updates the existing one.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        String channedId = SharedPreferenceManager.getMessageChannelId(this);
        if (nowDND) {
            channedId = "message_id";
        }
        NotificationCompat.Builder builder = new NotificationHelper(this)
                .createNotificationCompatBuilder(channedId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);

        long[] vibrator = NotificationHelper.MSG_NOTI_VIBRATE;

        // notification builder
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setContentIntent(pIntent);
        builder.setSmallIcon(R.drawable.ic_callback_headset);

        builder.setAutoCancel(true);
        // sound, vibration
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            if (SharedPreferenceManager.getNotifySoundMsgPreference(this) && !nowDND) {
                Uri bellSound = SharedPreferenceManager.getNotiSoundUriPreference(this);
                if (bellSound == null) {
                    bellSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                builder.setSound(bellSound, AudioManager.STREAM_NOTIFICATION);
            }

            if (SharedPreferenceManager.getNotifyVibratorMsgPreference(this) && !nowDND) {
                builder.setVibrate(vibrator);
            }
        }

        // build and notify
        Notification notification = builder.build();
        notificationManager.notify(PUSH_CRM_ASSIGN_NOTIFY_ID, notification);
    }




    private void pushCallBackCancel() {
        notificationManager.cancel(PUSH_CALLBACK_NOTIFY_ID);
    }

    /**
     * Same flow as the CRM handler: validate, check the callback feature, drop duplicates, count,
     * notify, wake the screen and refresh the badge.
     */
    private void display_CallBack_Message(Bundle params) {
        String type = params.getString("type");  // callback
        String msg = params.getString("message");
        String uuid = params.getString("uuid");
        boolean nowDND = params.getBoolean("nowDND", false);  // Now DND (Do Not Disturb)

        if (type == null || type.isEmpty()) {
            LogHelper.e(TAG, "Error PUSH msg_type");
            return;
        }

        if (!MainMenu2.isSupportCallback(this)) {
            LogHelper.d(TAG, "No Support msg_type : " + type);
            return;
        }

        if (CommUtil.checkExistedAndInsertUUID(this, uuid)) {
            LogHelper.d(TAG, "display_VMS_Fax_Message existedUUID true.. so return " + uuid);
            return;
        }


        // The unread callback counter moves only for type "callback"; other types still get a
        // notification.
        if (type.equals("callback")) {
            CommUtil.addUnreadCallbackCnt(this, false);
        }

        sendCallBackNotification(msg, nowDND);
        if (!nowDND) {
            MessageNoticeService.setLightOn(this);
        }

        CommUtil.sendQuickMenuBadgeCntUpateBR(this, "callback");
    }

    /**
     * Posts under the fixed callback ID with a content intent whose action
     * "kr.ne.pridania.push.CALLBACK" CheckJumpActivity receives when tapped.
     */
    private void sendCallBackNotification(String msg, boolean nowDND) {
        LogHelper.d(TAG, "sendCallBackNotification");
        String title = getString(R.string.callback_noti_title);
        String packName = getPackageName();

        Intent intent = new Intent(this, CheckJumpActivity.class);
        intent.setAction("kr.ne.pridania.push.CALLBACK");
        intent.putExtra("packageName", packName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        String channedId = SharedPreferenceManager.getMessageChannelId(this);
        if (nowDND) {
            channedId = "message_id";
        }
        NotificationCompat.Builder builder = new NotificationHelper(this)
                .createNotificationCompatBuilder(channedId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);

        long[] vibrator = NotificationHelper.MSG_NOTI_VIBRATE;

        // notification builder
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setContentIntent(pIntent);
        builder.setSmallIcon(R.drawable.ic_callback_headset);

        builder.setAutoCancel(true);
        // sound, vibration
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            if (SharedPreferenceManager.getNotifySoundMsgPreference(this) && !nowDND) {
                Uri bellSound = SharedPreferenceManager.getNotiSoundUriPreference(this);
                if (bellSound == null) {
                    bellSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                builder.setSound(bellSound, AudioManager.STREAM_NOTIFICATION);
            }

            if (SharedPreferenceManager.getNotifyVibratorMsgPreference(this) && !nowDND) {
                builder.setVibrate(vibrator);
            }
        }

        // build and notify
        Notification notification = builder.build();
        notificationManager.notify(PUSH_CALLBACK_NOTIFY_ID, notification);
    }



    private void pushVMSCancel() {
        // The VMS and FAX notifications have separate fixed IDs, so cancelling one leaves the
        // other in place.
        notificationManager.cancel(PUSH_VMS_NOTIFY_ID);
    }

    private void pushFAXCancel() {
        notificationManager.cancel(PUSH_FAX_NOTIFY_ID);
    }

    /**
     * Accepts only "vms", "fax" and "fax_sent" and requires a sender id and name. Unknown types
     * and unsupported features return before the uuid is recorded.
     */
    private void display_VMS_Fax_Message(Bundle params) {
        String type = params.getString("type");  // vms|fax|fax_sent
        String fromId = params.getString("from_id");
        String fromName = params.getString("from_name");
        String msg = params.getString("message");
        String uuid = params.getString("uuid");
        boolean nowDND = params.getBoolean("nowDND", false);  // Now DND (Do Not Disturb)

        if (type == null || type.isEmpty()) {
            LogHelper.e(TAG, "Error PUSH msg_type");
            return;
        }

        if (fromId == null || fromId.isEmpty()) {
            LogHelper.e(TAG, "Error PUSH msg_from_id");
            return;
        }

        if (fromName == null || fromName.isEmpty()) {
            LogHelper.e(TAG, "Error PUSH msg_from_name");
            return;
        }

        LogHelper.d(TAG, "display_VMS_Fax_Message msg_type = " + type);
        // The empty branches are pass-throughs: a supported type continues and an unsupported one
        // returns. For example, "fax_sent" with FAX support raises the FAX unread count and posts
        // under the FAX ID.
        if (type.equals("vms")) {
            if (FunctionMenu.isSupportVMS(this)) {

            } else {
                LogHelper.d(TAG, "No Support VMS");
                return;
            }
        } else if (type.equals("fax")) {
            if (MainMenu2.isSupportFAX(this)) {

            } else {
                LogHelper.d(TAG, "No Support FAX");
                return;
            }
        } else if (type.equals("fax_sent")) {
            if (MainMenu2.isSupportFAX(this)) {

            } else {
                LogHelper.d(TAG, "No Support FAX");
                return;
            }
        } else {
            LogHelper.d(TAG, "No Support msg_type : " + type);
            return;
        }

        if (CommUtil.checkExistedAndInsertUUID(this, uuid)) {
            LogHelper.d(TAG, "display_VMS_Fax_Message existedUUID true.. so return " + uuid);
            return;
        }

        // "fax" and "fax_sent" both raise the same unread FAX counter; only "vms" uses the VMS
        // counter.
        if (type.equals("vms")) {
            CommUtil.addUnreadVMSCnt(this, false);
        } else if (type.equals("fax")) {
            CommUtil.addUnreadFAXCnt(this, false);
        } else if (type.equals("fax_sent")) {
            CommUtil.addUnreadFAXCnt(this, false);
        }

        sendVmsFaxNotification(type, fromId, msg, nowDND);
        if (!nowDND) {
            MessageNoticeService.setLightOn(this);
        }

        // The local badge broadcast goes out for all three types and also during do-not-disturb.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("kr.ne.pridania.NewVMSBadge"));
    }


    /**
     * Main path for conversation-style pushes. It requires type, room id, sender id and sender
     * name, normalises the text, applies per-type feature gates, drops duplicates, suppresses the
     * room on screen, updates unread counts, honours the per-room mute, then posts either a
     * conference invite or a regular notification.
     */
    private void displayMessage(Bundle params) {
        String type = params.getString("type");

        String roomId = params.getString("roomid");
        String fromId = params.getString("from_id");
        String fromName = params.getString("from_name");
        String message = params.getString("message");

        String msgKey = params.getString("msg_key");
        String avatarUrl = params.getString("avatar_url");
        String uuid = params.getString("uuid");
        String func = params.getString("func");  // firebase|parse
        boolean nowDND = params.getBoolean("nowDND", false);  // Now DND (Do Not Disturb)

        if (TextUtils.isEmpty(type)) {
            LogHelper.e(TAG, "empty push_type");
            return;
        }

        if (TextUtils.isEmpty(roomId)) {
            LogHelper.e(TAG, "empty msg_roomid");
            return;
        }

        if (TextUtils.isEmpty(fromId)) {
            LogHelper.e(TAG, "empty msg_from_id");
            return;
        }

        if (TextUtils.isEmpty(fromName)) {
            LogHelper.e(TAG, "empty msg_from_name");
            return;
        }

        // 빈 메시지는 공백으로 대체하여 계속 처리
        if (TextUtils.isEmpty(message)) {
            LogHelper.e(TAG, "empty PUSH msg_message");
            message = " ";
        }


        LogHelper.d(TAG, "displayMessage push_type = " + type);
        // Example: a 150-character message becomes its first 90 characters plus "...", 93 in all;
        // a message of exactly 100 characters is left as is.
        if (message.length() > 100) {		// 100보다 크면
            message = message.substring(0, 90) + "...";		// 90자만 표시
        }

        if (type.equalsIgnoreCase("message")) {
            // When this feature check passes, the text is replaced by a generic "message arrived"
            // string, so the truncated content is not shown.
            if (FunctionMenu.isSupportESP(this)) {
                message = getString(R.string.chat_message_arrived2);
            }
            // 해당 func 지원되지 않을시 그냥 exit 해버림
            try {
                // If "func" is null, func.equals throws; the catch below logs it and processing
                // continues as though the feature were supported. A func other than "firebase" or
                // "parse" also passes.
                if (func.equals("firebase")) {
                    if (MainMenu2.isSupportChat(this)) {

                    } else {
                        LogHelper.d(TAG, "No Support firebase Chat Menu");
                        return;
                    }
                } else if (func.equals("parse")) {
                    if (MainMenu2.isSupportParseChat(this)) {

                    } else {
                        LogHelper.d(TAG, "No Support parse Chat Menu");
                        return;
                    }
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "error displayMessage MSG_TYPE_CHAT " + e.getMessage());
            }
        } else if (type.equalsIgnoreCase("sms")) {
            if (FunctionMenu.isSupportESP(this)) {
                message = getString(R.string.sms_message_arrived);
            }
            // 해당 func 지원되지 않을시 그냥 exit 해버림
            try {
                if (func.equals("firebase")) {
                    if (MainMenu2.isSupportSms(this)) {
                    } else {
                        LogHelper.d(TAG, "No Support firebase SMS Menu");
                        return;
                    }
                } else if (func.equals("parse")) {
                    if (MainMenu2.isSupportParseSms(this)) {

                    } else {
                        LogHelper.d(TAG, "No Support parse SMS Menu");
                        return;
                    }
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "error displayMessage MSG_TYPE_SMS " + e.getMessage());
            }
        } else if (type.equalsIgnoreCase("mo_sms")) {
            if (FunctionMenu.isSupportESP(this)) {
                message = getString(R.string.sms_message_arrived);
            }
            // MO SMS checks only the parse-based feature and ignores "func".
            if (!MainMenu2.isSupportParseMoSms(this)) {
                LogHelper.d(TAG, "No Support parse MO SMS Menu");
                return;
            }
        } else if (type.equalsIgnoreCase("consult_talk")) {
            if (FunctionMenu.isSupportESP(this)) {
                message = "통합 상담 메시지를 수신하였습니다.";
            }
            if (!MainMenu2.isSupportConsultTalk(this)) {
                LogHelper.d(TAG, "No Support consult talk");
                return;
            }
        } else if (type.equalsIgnoreCase("conference")) {		// 화상회의 지원
            if (FunctionMenu.isSupportESP(this)) {
                message = getString(R.string.chat_message_arrived2);
            }
            try {
                // Written as "firebase".equals(func), so a null func simply matches neither branch
                // and passes without an exception.
                if ("firebase".equals(func)) {
                    if (MainMenu2.isSupportConference(this)) {

                    } else {
                        LogHelper.d(TAG, "No Support firebase Conference Menu");
                        return;
                    }
                } else if ("parse".equals(func)) {
                    if (MainMenu2.isSupportParseConference(this)) {

                    } else {
                        LogHelper.d(TAG, "No Support parse Conference Menu");
                        return;
                    }
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "error displayMessage MSG_TYPE_CONFERENCE " + e.getMessage());
            }
        }

        // A type outside the five handled above skips every gate and comes straight here. It then
        // gets the default chat icon and an empty action in sendNewMsgNotification.
        if (CommUtil.checkExistedAndInsertUUID(this, uuid)) {
            LogHelper.d(TAG, "displayMessage existedUUID true.. so return " + uuid);
            return;
        }

        // 현재 보고 있는 방이 아닐 때만 알림을 띄운다.
        if (!roomId.equalsIgnoreCase(currentEnterRoomKey)
                && !roomId.equalsIgnoreCase(currentSmsEnterRoomKey)
                && !roomId.equalsIgnoreCase(currentMoSmsEnterRoomKey)
                && !roomId.equalsIgnoreCase(currentVideoEnterRoomKey)
                && !roomId.equalsIgnoreCase(currentConsultTalkEnterRoomKey)) {
            // Unread counters are raised only when the application reports that no main activity
            // is in the foreground; otherwise the counts are left alone here.
            PridaniaRTCApplication application = (PridaniaRTCApplication) getApplicationContext();
            if (application.getForegroundMainActivityStatus() == ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS.NO_ACTIVITY) {
                if (type.equalsIgnoreCase("message")) {
                    CommUtil.addUnreadChatCnt(this, false);
                } else if (type.equalsIgnoreCase("sms")) {
                    CommUtil.addUnreadSmsCnt(this, false);
                } else if (type.equalsIgnoreCase("mo_sms")) {
                    CommUtil.addUnreadMoSmsCnt(this, false);
                } else if (type.equalsIgnoreCase("conference")) {
                    // A conference invite does not count as an unread video message; other
                    // conference pushes do.
                    if (!"invite".equalsIgnoreCase(msgKey)) {
                        CommUtil.addUnreadVideoCnt(this, false);
                    }
                }  else if (type.equalsIgnoreCase("consult_talk")) {
                    CommUtil.addUnreadConsultTalkCnt(this, false);
                }
            }


            // The per-room mute is checked after the counters, so a muted room still gains unread
            // counts but gets no notification, screen wake or toast.
            if (!ChatRoomPushNotifySharedPreferences.getPushNotify(this, roomId)) {
                LogHelper.d(TAG, "pushNotify is false.. ");
                return;
            }

            if ("admin".equals(fromId)) {		// admin 메시지의 경우 앱 이름으로 보여줌
                fromName = getString(R.string.app_name);
            }

            if (type.equalsIgnoreCase("conference") && "invite".equalsIgnoreCase(msgKey)) {		// 화상회의 초대 메세지 일 때
                LogHelper.d(TAG, "invite message received");
                // The invite notification uses the same room-derived ID as regular messages, so
                // pushVideoNotiyCancel for that room also removes it. This branch ignores
                // do-not-disturb and shows no toast.
                startInviteConferenceByNotification(params, ChatUtils.getSumOfString(roomId));
            } else {
                // The screen wake and the toast run only outside do-not-disturb; the notification
                // itself is posted in both cases, on the DND channel when nowDND is set.
                sendNewMsgNotification(type, roomId, fromId, fromName, message, avatarUrl, func, nowDND);
                if (!nowDND) {
                    MessageNoticeService.setLightOn(this);
                    showToastMessage(fromName, message, avatarUrl);
                }
            }
        }
    }

    // bundle 받아와서 아래 화상회의 초대메세지 표시
    private void startInviteConferenceByNotification(Bundle params, int notificationID) {
        // Builds a call-style notification with a full-screen intent plus accept and reject
        // actions, all aimed at NotiDisplayActivity and carrying the full push bundle and the
        // notification ID.
        LogHelper.e(TAG, "startInviteConferenceByNotification");
        Intent startInviteConferenceIntent = new Intent(this, NotiDisplayActivity.class);
        startInviteConferenceIntent.putExtra("id", 0);
        startInviteConferenceIntent.putExtra("params", params);
        startInviteConferenceIntent.putExtra("param1", notificationID);
        startInviteConferenceIntent.putExtra("fromNoti", true);
        startInviteConferenceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The three intents differ only in extras, which PendingIntent identity ignores, so the
        // distinct request codes 0, 2 and 1 keep them from collapsing into one PendingIntent with
        // the last extras.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 0,
                startInviteConferenceIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        Intent rejectIntent = new Intent(this, NotiDisplayActivity.class);
        rejectIntent.putExtra("id", 0);
        rejectIntent.putExtra("params", params);
        rejectIntent.putExtra("param1", notificationID);
        rejectIntent.putExtra("fromNoti", true);
        rejectIntent.putExtra("notification_call_reject", true);

        PendingIntent rejectPendingIntent = PendingIntent.getActivity(this, 2, rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent holdIntent = new Intent(this, NotiDisplayActivity.class);
        holdIntent.putExtra("id", 0);
        holdIntent.putExtra("params", params);
        holdIntent.putExtra("param1", notificationID);
        holdIntent.putExtra("fromNoti", true);
        holdIntent.putExtra("notification_call_accept", true);

        PendingIntent holdPendingIntent = PendingIntent.getActivity(this, 1, holdIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The sender is read from the bundle's "from_name", so the admin-name substitution done in
        // displayMessage does not reach this text.
        String message = String.format(getString(R.string.video_conference_invite_msg), params.getString("from_name"));
        // Uses the call channel rather than the message channel, so invite alerts follow the
        // user's call ringtone and vibration settings.
        String channelId = SharedPreferenceManager.getCallChannelId(this);

        NotificationHelper notificationHelper = new NotificationHelper(this);
        NotificationCompat.Builder builder = notificationHelper.createNotificationCompatBuilder(channelId, NotificationHelper.CHANNEL_TYPE.CALL_NOTI_CHANNEL);
        builder.setSmallIcon(R.drawable.ic_phone_white_24);
        builder.setContentTitle("컨퍼런스 초대");
        builder.setContentText(message);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // CATEGORY_CALL is set only from Lollipop, the API level where notification categories
        // exist.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            builder.setCategory(Notification.CATEGORY_CALL);
        }
        builder.addAction(R.drawable.selector_call_button, getString(R.string.call_accept), holdPendingIntent);
        builder.addAction(R.drawable.selector_hangup_button, getString(R.string.call_reject), rejectPendingIntent);

        builder.setFullScreenIntent(fullScreenPendingIntent, true);
        builder.setTimeoutAfter(30000);		// 30초 후 자동으로 사라짐

        // Below Android O the ringtone plays on the ring stream and the call vibration pattern
        // applies, each gated only by its call preference; nowDND is not consulted here.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            if (SharedPreferenceManager.getNotifySoundCallPreference(this)) {
                builder.setSound(SharedPreferenceManager.getRingToneUriPreference(this), AudioManager.STREAM_RING);
            }

            if (SharedPreferenceManager.getNotifyVibratorCallPreference(this)) {
                builder.setVibrate(NotificationHelper.CALL_NOTI_VIBRATE);
            }
        }

        Notification notification = builder.build();
        notificationManager.notify(notificationID, notification);
    }

    /**
     * Public and static so other code can wake the display. It does nothing unless the screen-on
     * preference is set and the screen is currently off.
     */
    public static void setLightOn(Context context) {
        if (!SharedPreferenceManager.getNotifyPopupMsgScreenOnPreference(context)) {		// 스크린 킬지 설정
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = false;
        // Above Lollipop isInteractive is used; on Lollipop and older the deprecated isScreenOn
        // gives the same answer.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            isScreenOn = pm.isInteractive();
        else isScreenOn = pm.isScreenOn();
        LogHelper.e(TAG, "now isScreenOn " + isScreenOn);
        // 혹시나 화면이 켜져있다면 실행하지 않음
        if (isScreenOn) return;

        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the tag is the
        // package name plus "Service".
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK|
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                context.getPackageName() + "Service");

        if (wl!=null) {
            if (!wl.isHeld()) {
                // The one-second timeout releases the lock by itself, so nothing has to call
                // release later.
                wl.acquire(1000);
            }
        }
    }

    private void sendVmsFaxNotification(String type, String fromId, String msg, boolean nowDND) {
        LogHelper.d(TAG, "sendVmsFaxNotification");

        String name = null;
        try {
            // Any lookup failure is swallowed and leaves name null, so the sender falls back to
            // the bare number.
            name = CallUtil.getContactNameByNumber(this, fromId);
        } catch (Exception e) {
        }

        String packName = getPackageName();
        int iconResNoti = R.drawable.ic_fax_white_24;
        String strAction = "kr.ne.pridania.push.FAX";
        // Defaults suit "fax" and "fax_sent": fax icon, FAX action and FAX ID. Only "vms"
        // overrides them, so a "fax_sent" notification replaces a "fax" notification.
        int pushNotifyFaxId = PUSH_FAX_NOTIFY_ID;

        String title;
        // Example: an unknown number gives just the number, for instance "021234"; a number found
        // in contacts gives the contact name followed by "(021234)".
        String sendInfo = name == null ? fromId : name + "(" + fromId + ")";
        String message = msg;

        if (type.equals("vms")) {
            pushNotifyFaxId = PUSH_VMS_NOTIFY_ID;
            iconResNoti = R.drawable.ic_vms_white_24;
            title = getString(R.string.vms_receive_noti);
            message = String.format(getString(R.string.vms_received), sendInfo);
            strAction = "kr.ne.pridania.push.VMS";
        } else if (type.equals("fax")) {
            title = getString(R.string.fax_receive_noti);
            message = String.format(getString(R.string.fax_received), sendInfo);
        } else if (type.equals("fax_sent")) {
            // "fax_sent" keeps the pushed message text unchanged; only the incoming fax and VMS
            // texts are rebuilt from sendInfo.
            title = getString(R.string.fax_sent_noti);
        }else {
            // display_VMS_Fax_Message already rejects other types; this return also lets the
            // compiler see that title is set on every path that continues.
            return;
        }

        Intent intent = new Intent(this, CheckJumpActivity.class);
        intent.setAction(strAction);
        intent.putExtra("packageName", packName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        String channedId = SharedPreferenceManager.getMessageChannelId(this);
        if (nowDND) {
            channedId = "message_id";
        }
        NotificationCompat.Builder builder = new NotificationHelper(this)
                .createNotificationCompatBuilder(channedId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);

        long[] vibrator = NotificationHelper.MSG_NOTI_VIBRATE;

        // notification builder
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setContentIntent(pIntent);
        builder.setSmallIcon(iconResNoti);

        builder.setAutoCancel(true);
        // sound, vibration
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            if (SharedPreferenceManager.getNotifySoundMsgPreference(this) && !nowDND) {
                Uri bellSound = SharedPreferenceManager.getNotiSoundUriPreference(this);
                if (bellSound == null) {
                    bellSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                builder.setSound(bellSound, AudioManager.STREAM_NOTIFICATION);
            }

            if (SharedPreferenceManager.getNotifyVibratorMsgPreference(this) && !nowDND) {
                builder.setVibrate(vibrator);
            }
        }

        // build and notify
        Notification notification = builder.build();
        notificationManager.notify(pushNotifyFaxId, notification);
    }

    /**
     * Posts one notification per room. The ID comes from ChatUtils.getSumOfString(roomId), so new
     * messages in the same room replace each other and pushMsgNotiyCancel can find them. The
     * returned ID is not used by displayMessage.
     */
    @SuppressLint("NewApi")
    private int sendNewMsgNotification(String type, String roomId, String fromId, String fromName,
                                       String message, String avatarUrl, String func, boolean nowDND) {
        LogHelper.d(TAG, "sendNewMsgNotification");

        String strAction = "";
        String strRoomKey = "";
        int iconResNoti = R.drawable.ic_chat_white_24;


        // For each type the action string and the extra key are the same literal, which is what
        // CheckJumpActivity receives; a type outside these five leaves both empty.
        if (type.equalsIgnoreCase("message")) {
            iconResNoti = R.drawable.ic_chat_white_24;
            strAction = "kr.ne.pridania.push_chat_room_key";
            strRoomKey = "kr.ne.pridania.push_chat_room_key";
        } else if (type.equalsIgnoreCase("sms")) {
            iconResNoti = R.drawable.ic_sms_white_24;
            strAction = "kr.ne.pridania.push_sms_room_key";
            strRoomKey = "kr.ne.pridania.push_sms_room_key";
        } else if (type.equalsIgnoreCase("mo_sms")) {
            iconResNoti = R.drawable.ic_sms_white_24;
            strAction = "kr.ne.pridania.push_mo_sms_room_key";
            strRoomKey = "kr.ne.pridania.push_mo_sms_room_key";
        } else if (type.equalsIgnoreCase("conference")) {		// 화상회의 지원
            iconResNoti = R.drawable.ic_conference_white_24;
            strAction = "kr.ne.pridania.push_video_chat_room_key";
            strRoomKey = "kr.ne.pridania.push_video_chat_room_key";
        } else if (type.equalsIgnoreCase("consult_talk")) {
            iconResNoti = R.drawable.ic_sms_white_24;
            strAction = "kr.ne.pridania.push_consult_talk_room_key";
            strRoomKey = "kr.ne.pridania.push_consult_talk_room_key";
        }

        Intent intent = new Intent(this, CheckJumpActivity.class);
        intent.setAction(strAction);
        intent.putExtra(strRoomKey, roomId);
        intent.putExtra("packageName", getPackageName());
        intent.putExtra("func", func);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // using roomKey to sum value, to make dynamic notification id
        int chatNotificationID = ChatUtils.getSumOfString(roomId);

        // PendingIntent identity ignores extras, so the room's notification ID as request code
        // keeps each room's extra apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, chatNotificationID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        // During do-not-disturb the "message_id" channel is used instead of the user's message
        // channel, mirroring the other senders.
        String strChannelId = SharedPreferenceManager.getMessageChannelId(this);
        if (nowDND) {
            strChannelId = "message_id";
        }

        NotificationCompat.Builder builder = new NotificationHelper(getApplicationContext())
                .createNotificationCompatBuilder(strChannelId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);

        builder.setContentTitle(fromName);
        builder.setContentIntent(pendingIntent);
        builder.setContentText(message);
        builder.setSmallIcon(iconResNoti);

        // auto cancel so that user can remove the notification
        builder.setAutoCancel(true);
        // From Android O the channel decides sound and vibration, so only the badge icon type is
        // set; older versions take sound and vibration from the preferences, skipped in
        // do-not-disturb.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

        } else {
            if (SharedPreferenceManager.getNotifySoundMsgPreference(this) && !nowDND) {
                Uri bellSound = SharedPreferenceManager.getNotiSoundUriPreference(this);
                if (bellSound == null) {
                    bellSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                builder.setSound(bellSound, AudioManager.STREAM_NOTIFICATION);
            }

            if (SharedPreferenceManager.getNotifyVibratorMsgPreference(this) && !nowDND) {
                builder.setVibrate(NotificationHelper.MSG_NOTI_VIBRATE);
            }
        }

        // With an avatar the notification is posted later, from the Glide callback; without one it
        // is posted at once. Either way exactly one notify call happens per message.
        if (avatarUrl != null && !avatarUrl.isEmpty()) {

            // Glide needs a target to run the request, so a throwaway 24dp ImageView serves as
            // one; only the listener's bitmap is actually used.
            ImageView tempView = new ImageView(this);
            int witdh = (int) CommUtil.convertDpToPixel(24, this);
            int height = witdh;

            LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(witdh, height);
            tempView.setLayoutParams(mParam);

            String thumbFullUrl = ChatUtils.convertThumbFullPath(avatarUrl);

            // using glide library to load Bitmap
            Glide.with(getApplicationContext()).asBitmap().load(thumbFullUrl).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    LogHelper.d(TAG, "sendNewMsgNotification avater onException");

                    // A failed avatar load still posts the notification, just without a large
                    // icon, so a bad URL never hides a message.
                    Notification notification = builder.build();
                    notificationManager.notify(chatNotificationID , notification);
                    // Returning false lets Glide carry on with its normal handling of the target
                    // after this listener runs.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    LogHelper.d(TAG, "sendNewMsgNotification avater onResourceReady");
                    // The builder captured from the enclosing method gets the bitmap before build,
                    // so the posted notification carries the sender's avatar.
                    builder.setLargeIcon(resource);

                    Notification notification = builder.build();
                    notificationManager.notify(chatNotificationID, notification);
                    return false;
                }
            }).into(tempView);
        } else {
            Notification notification = builder.build();
            notificationManager.notify(chatNotificationID, notification);
        }

        return chatNotificationID;
    }


    private void pushMsgNotiyCancel(String type, String roomId) {
        // Uses the same function as sendNewMsgNotification, so the same room key always gives the
        // same ID; an ID with no live notification is simply ignored by cancel.
        int cancelId = ChatUtils.getSumOfString(roomId);
        LogHelper.d(TAG, "pushMsgNotiyCancel = " + cancelId);

        notificationManager.cancel(cancelId);
    }

    private void showToastMessage(String fromName, String message, String avatar) {

        // The custom toast is shown only below Android 11 (R) and only when the popup preference
        // is on; on R and above the method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)  {
            if (!SharedPreferenceManager.getNotifyPopupMsgPreference(this)) {
                return;
            }

            sender.setText(fromName);
            this.message.setText(message);

            // The avatar loads asynchronously into the shared toast view, so the toast can appear
            // first and the image fill in afterwards; with no avatar the image view is hidden.
            if (avatar != null && !avatar.isEmpty()) {
                String thumbFullUrl = ChatUtils.convertThumbFullPath(avatar);
                chatPhotoAvatar.setVisibility(View.VISIBLE);
                Glide.with(getApplicationContext())
                        .load(thumbFullUrl) // has Handling Null inside
                        .thumbnail(0.1f)    // loading lower-resolution
                        .into(chatPhotoAvatar); // into(ImageView view);
            } else {
                chatPhotoAvatar.setVisibility(View.GONE);
            }

            // The previous toast is cancelled so a burst of messages does not queue several
            // toasts; a new Toast is then created and given the same shared view.
            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(this);

            // Shown at the top, offset 250 pixels down, for the long toast duration.
            toast.setGravity(Gravity.TOP, 0, 250);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastView);
            toast.show();
        }
    }


    private void pushNoticeNotiyCancel() {
        notificationManager.cancel(PUSH_NOTICE_NOTIY_ID);
    }


    /**
     * Notice pushes skip any type check, drop duplicates by uuid, and post under the fixed notice
     * ID, so the newest notice replaces the last one.
     */
    private void sendNoticeNotification(Bundle params) {
        LogHelper.d(TAG, "sendNoticeNotification");

        String notiecIdx = params.getString("notice_idx");

        String message = params.getString("message");
        String fromId = params.getString("from_id");
        String uuid = params.getString("uuid");
        boolean nowDND = params.getBoolean("nowDND", false);  // Now DND (Do Not Disturb)
        // Only the exact string "1" picks the "notice modified" text; an absent value, "0" or
        // anything else shows the "new notice" text.
        boolean modifyString = TextUtils.equals(params.getString("is_modify"), "1");

        if (CommUtil.checkExistedAndInsertUUID(this, uuid)) {
            LogHelper.d(TAG, "sendNoticeNotification existedUUID true.. so return " + uuid);
            return;
        }

        // The notice index, message and sender ride on the content intent so CheckJumpActivity can
        // open the right notice when it is tapped.
        Intent intent = new Intent(this, CheckJumpActivity.class);
        intent.setAction("kr.ne.pridania.RequestNoticeView");
        intent.putExtra("notice_idx", notiecIdx);
        intent.putExtra("message", message);
        intent.putExtra("from_id", fromId);
        intent.putExtra("packageName", getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        String strChannelId = SharedPreferenceManager.getMessageChannelId(this);
        if (nowDND) {
            strChannelId = "message_id";
        }
        NotificationCompat.Builder kpmBuilder = new NotificationHelper(this)
                .createNotificationCompatBuilder(strChannelId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);

        kpmBuilder.setContentIntent(pIntent);
        kpmBuilder.setSmallIcon(R.drawable.ic_notice_white_24);
        kpmBuilder.setAutoCancel(true);
        kpmBuilder.setContentText(getString(modifyString ? R.string.notice_notice_modify : R.string.notice_new_notice_add));
        kpmBuilder.setContentTitle(getString(R.string.action_mainmenu_notice));

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            if (SharedPreferenceManager.getNotifySoundMsgPreference(this) && !nowDND) {
                Uri bellSound = SharedPreferenceManager.getNotiSoundUriPreference(this);
                if (bellSound == null) {
                    bellSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                kpmBuilder.setSound(bellSound, AudioManager.STREAM_NOTIFICATION);
            }

            if (SharedPreferenceManager.getNotifyVibratorMsgPreference(this) && !nowDND) {
                kpmBuilder.setVibrate(NotificationHelper.MSG_NOTI_VIBRATE);
            }
        }

        Notification notification = kpmBuilder.build();
        notificationManager.notify(PUSH_NOTICE_NOTIY_ID, notification);

        // The screen wakes after the notification has been posted, and only outside
        // do-not-disturb.
        if (!nowDND) {
            MessageNoticeService.setLightOn(this);
        }
    }

    private void sendAdminNotification(Bundle params) {
        LogHelper.d(TAG, "sendAdminNotification");

        String message = params.getString("message");

        // Example: a 12-character message gets ID 19005 + 12 = 19017. Messages of equal length
        // share an ID, so a later one replaces an earlier one.
        int notificationId = PUSH_ADMIN_NOTIY_ID + message.length();

        Intent notiDisplayIntent = new Intent(this, NotiDisplayActivity.class);

        notiDisplayIntent.putExtra("id", 1);
        notiDisplayIntent.putExtra("params", params);
        notiDisplayIntent.putExtra("param1", notificationId);
        // NEW_TASK together with MULTIPLE_TASK lets each admin message open NotiDisplayActivity in
        // its own task instead of reusing an existing one.
        notiDisplayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        // Using the notification ID as the request code keeps admin messages of different lengths
        // as separate PendingIntents; equal lengths share one, and FLAG_UPDATE_CURRENT replaces
        // its extras.
        PendingIntent pIntent = PendingIntent.getActivity(this, notificationId, notiDisplayIntent,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        String strChannelId = SharedPreferenceManager.getMessageChannelId(this);
        NotificationCompat.Builder kpmBuilder = new NotificationHelper(this)
                .createNotificationCompatBuilder(strChannelId, NotificationHelper.CHANNEL_TYPE.MESSAGE_CHANNEL_NORMAL);

        kpmBuilder.setContentIntent(pIntent);
        kpmBuilder.setSmallIcon(R.drawable.app_logo_white);
        kpmBuilder.setAutoCancel(true);
        kpmBuilder.setContentText(message);
        kpmBuilder.setContentTitle(getString(R.string.noti_admin));

        // Unlike the other senders, below Android O sound and vibration are set unconditionally:
        // no user preference or do-not-disturb check applies.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            Uri bellSound = SharedPreferenceManager.getNotiSoundUriPreference(this);
            if (bellSound == null) {
                bellSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            kpmBuilder.setSound(bellSound, AudioManager.STREAM_NOTIFICATION);
            kpmBuilder.setVibrate(NotificationHelper.MSG_NOTI_VIBRATE);
        }

        Notification notification = kpmBuilder.build();
        notificationManager.notify(notificationId, notification);

        // The screen wake is attempted on every admin message and is still subject to the
        // screen-on preference inside setLightOn.
        setLightOn(this);
    }

}
