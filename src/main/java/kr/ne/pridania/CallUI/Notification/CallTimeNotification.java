/*
 * Builds and posts an ongoing call notification with a custom layout that shows the call duration,
 * the phone number, an optional avatar, and speaker, mute and hangup buttons. The constructor
 * builds the Notification once. The setters only edit contentView, and nothing reaches the screen
 * until sendNotification calls notify with CALL_NOTIFICATION_ID. The first sendNotification after
 * construction or after changeAvatarImage starts a Glide avatar load into a NotificationTarget.
 * Tapping the notification body reopens the call screen, and each button sends a broadcast.
 */
package kr.ne.pridania.CallUI.Notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;

import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.aar.LogHelper;

// 현재 통화중인 시간 정보를 보여주는 Notification 을 만들어준다.

public class CallTimeNotification {

    private static final String TAG = CallTimeNotification.class.getSimpleName();

    /**
     * notify, cancel and the NotificationTarget all use this ID, so every post replaces the same
     * notification entry instead of adding a new one.
     */
    public static final int CALL_NOTIFICATION_ID = 2077;    // 호출 시 그 값을 위해서 임의의 값 설정

    /**
     * These are the broadcast actions fired by the three buttons; a receiver must register for
     * these exact strings to react to clicks.
     */
    public static final String NOTI_SPEAKER_CLICK = "kr.ne.pridania.notiaction.SpeakerClick";
    public static final String NOTI_MUTE_CLICK = "kr.ne.pridania.notiaction.MuteClick";
    public static final String NOTI_HANGUP_CLICK = "kr.ne.pridania.notiaction.HangupClick";

    Activity mActivity = null;

    NotificationManager nm;
    Notification.Builder builder;
    Notification notification;

    RemoteViews contentView;

    private NotificationTarget notificationTarget;
    private String avatar_url = "";
    /**
     * This is true once an avatar load has been started for the current avatar_url.
     * changeAvatarImage resets it so the next sendNotification loads again.
     */
    private boolean displayAvatar = false;

    /**
     * phoneNumber is not used here; callers show a number through setPhoneNumber.
     */
    public CallTimeNotification(Activity activity, String phoneNumber, String avatar_url) {       // 받는 사람 전화번호
        LogHelper.d(TAG, "maked new CallTimeNotification");
        mActivity = activity;
        this.avatar_url = avatar_url;
        displayAvatar = false;

        createNotification();
    }

    // notification 을 만들어준다
    private void createNotification() {
        builder = new NotificationHelper(mActivity).createNotificationBuilder("service_id_1");
        nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        // 이 노티피케이션을 클릭하면 CallScreen 액티비티로 이동
        Intent intent = new Intent(mActivity,CallScreenActivity3.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing call screen to the front instead of
        // stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        builder.setSmallIcon(R.drawable.ic_phone_white_24);
        builder.setAutoCancel(false);   // 누르면 없어지지 않게 함
        builder.setOngoing(true);       // 사용자가 밀어서 지울 수 없게 함


        // build remote views
        contentView = new RemoteViews(mActivity.getPackageName(), R.layout.notification_call_connected);

        // add click event to buttons ( button id match)
        setNotificationClickEvent();

        builder.setContent(contentView);

        // build notification until this point
        notification = builder.build();
    }

    private void setNotificationClickEvent() {

        // speaker button
        Intent speakerClickIntent = new Intent(NOTI_SPEAKER_CLICK);
        // All three broadcasts use request code 0, but their actions differ, so Android keeps them
        // as separate PendingIntents. FLAG_UPDATE_CURRENT refreshes an existing one with the same
        // action.
        PendingIntent speakerInentPending = PendingIntent.getBroadcast(mActivity, 0, speakerClickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.imageButton_speaker, speakerInentPending);

        // mute button
        Intent muteClickIntent = new Intent(NOTI_MUTE_CLICK);
        PendingIntent muteInentPending = PendingIntent.getBroadcast(mActivity, 0, muteClickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.imageButton_mute, muteInentPending);

        // hangup button
        Intent hangupClickIntent = new Intent(NOTI_HANGUP_CLICK);
        PendingIntent hangupInentPending = PendingIntent.getBroadcast(mActivity, 0, hangupClickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        contentView.setOnClickPendingIntent(R.id.imageButton_hangup, hangupInentPending);

        // notification avatar imageview
        if (avatar_url != null && ! avatar_url.isEmpty()) {
            // The avatar view is made visible only for a non-empty URL; otherwise the layout's own
            // default visibility stays.
            contentView.setViewVisibility(R.id.remoteview_notification_avatar, View.VISIBLE);
        }
    }

    // display avatar image on remote views notification
    private void displayNotificationAvatarImage(final String url) {
        if (url == null || url.isEmpty()) return;

        String thumb_url = ChatUtils.convertThumbFullPath(url);

        // Glide's into() must run on the main thread, so the load is posted there. thumbnail(0.1f)
        // first shows a copy at a tenth of the size while the full bitmap loads.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Glide.with(mActivity.getApplicationContext())
                        .asBitmap()
                        .load(thumb_url)
                        .thumbnail(0.1f)
                        .into(notificationTarget);
            }
        });
    }

    /**
     * This only edits the text view; call sendNotification afterwards to show the new time.
     */
    public void updateTime(String durationTime) {
        contentView.setTextViewText(R.id.CallDurationTextView, durationTime) ;
    }

    public void sendNotification() {
        nm.notify(CALL_NOTIFICATION_ID, notification);

        // This guard starts the avatar load only once. If a caller reposts every second, the first
        // call starts one load and later calls only re-notify.
        if (!displayAvatar) {
            LogHelper.d(TAG,"sendNotification display avatar = " + avatar_url);
            if (notificationTarget == null) {
                // The target is created once and bound to this notification and ID, so the loaded
                // bitmap is posted into the same entry.
                notificationTarget = new NotificationTarget(mActivity, R.id.remoteview_notification_avatar, contentView, this.notification, CALL_NOTIFICATION_ID);
            }
            displayNotificationAvatarImage(avatar_url);
            displayAvatar = true;
        }
    }

    public void removeNotification() {
        LogHelper.e(TAG,"removeNotification = " + CALL_NOTIFICATION_ID);
        // A pending avatar load would post the notification again, so it is cleared first.
        if (notificationTarget != null) {
            Glide.with(mActivity.getApplicationContext()).clear(notificationTarget);
        }
        nm.cancel(CALL_NOTIFICATION_ID);
    }

    public void setMuteIcon(boolean fVal) {
        // true shows the green icon and false shows the grey one; the change appears on the next
        // sendNotification.
        if (fVal)
            contentView.setImageViewResource(R.id.imageButton_mute, R.drawable.ic_mic_off_green_36) ;
        else
            contentView.setImageViewResource(R.id.imageButton_mute, R.drawable.ic_mic_off_grey_36) ;
    }

    public void setSpeakerIcon(boolean fVal) {
        if (fVal)
            contentView.setImageViewResource(R.id.imageButton_speaker, R.drawable.ic_volume_up_green_36) ;
        else
            contentView.setImageViewResource(R.id.imageButton_speaker, R.drawable.ic_volume_up_grey_36) ;
    }

    public void changeAvatarImage(String avatar_url) {
        // An empty URL or the literal text "null" in any case hides the avatar view. It leaves
        // avatar_url and displayAvatar untouched, so no new load starts.
        if (avatar_url == null || avatar_url.isEmpty() || avatar_url.equalsIgnoreCase("null")) {
            contentView.setViewVisibility(R.id.remoteview_notification_avatar, View.GONE);
            return;
        }
        this.avatar_url = avatar_url;
        displayAvatar = false;
        contentView.setViewVisibility(R.id.remoteview_notification_avatar, View.VISIBLE);
    }

    public void setPhoneNumber(String phoneNumber) {
        // Like the other setters, this does not post; sendNotification must follow.
        contentView.setTextViewText(R.id.PhoneNumber, phoneNumber) ;
    }
}
