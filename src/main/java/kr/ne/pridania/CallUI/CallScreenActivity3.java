/*
 * Shows the number passed under EXTRA_NUMBER in a centred text view. For the first number it also
 * posts a call-time notification, and a main-thread Handler rewrites its elapsed time every
 * second. The notification's speaker, mute and hangup buttons reach the registered receiver, which
 * toggles audio routing or ends the screen. A later intent through onNewIntent only changes the
 * caller shown. onDestroy stops the timer, unregisters the receiver and removes the notification,
 * and does so only when a notification was ever created.
 */
package kr.ne.pridania.CallUI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.CallUI.Notification.CallTimeNotification;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;

/**
 * The call screen that calls and the call notifications open. The VoIP engine behind a call is a
 * device part that is not rebuilt here; this screen shows the call's number and, while it is open,
 * the call-time notification whose speaker, mute and hangup buttons it handles.
 */
public class CallScreenActivity3 extends BaseAppCompatActivity {
    private static final String TAG = CallScreenActivity3.class.getSimpleName();
    public static final String EXTRA_NUMBER = "number";
    private TextView numberView;
    private CallTimeNotification callTimeNotification;
    /**
     * Taken from elapsedRealtime when the first number arrives, so the timer counts from then and
     * changes to the wall clock do not move it.
     */
    private long callStartTime;
    private final Handler callTimeHandler = new Handler(Looper.getMainLooper());

    private final Runnable callTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Whole seconds since the start, formatted as minutes and seconds. For example, 125 s
            // gives "02:05". Minutes are not wrapped, so 3725 s gives "62:05".
            long seconds = (SystemClock.elapsedRealtime() - callStartTime) / 1000;
            callTimeNotification.updateTime(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            callTimeNotification.sendNotification();
            // Re-posts itself, so the loop runs until onDestroy or showCallTimeNotification
            // removes it.
            callTimeHandler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver notificationButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.d(TAG, "notification button " + intent.getAction());
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (CallTimeNotification.NOTI_SPEAKER_CLICK.equals(intent.getAction())) {
                // Toggles the current state, then reads it back so the icon matches what the audio
                // manager reports.
                audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
                callTimeNotification.setSpeakerIcon(audioManager.isSpeakerphoneOn());
            } else if (CallTimeNotification.NOTI_MUTE_CLICK.equals(intent.getAction())) {
                audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
                callTimeNotification.setMuteIcon(audioManager.isMicrophoneMute());
            } else {
                callTimeNotification.removeNotification();
                finish();
                return;
            }
            // Re-posts so the changed icon appears at once rather than at the next timer tick.
            callTimeNotification.sendNotification();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.call_calling);
        numberView = new TextView(this);
        numberView.setGravity(Gravity.CENTER);
        numberView.setTextSize(24);
        setContentView(numberView);
        showNumber(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showNumber(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null means no number ever arrived, so neither the receiver nor the timer was started,
        // and unregistering a receiver that was never registered throws.
        if (callTimeNotification != null) {
            callTimeHandler.removeCallbacks(callTimeRunnable);
            unregisterReceiver(notificationButtonReceiver);
            callTimeNotification.removeNotification();
        }
    }

    private void showNumber(Intent intent) {
        // An intent without the extra leaves the screen and the notification as they are.
        if (intent.hasExtra(EXTRA_NUMBER)) {
            String number = intent.getStringExtra(EXTRA_NUMBER);
            LogHelper.d(TAG, "call screen number = " + number);
            numberView.setText(number);
            showCallTimeNotification(number);
        }
    }

    /**
     * The first number of this screen starts the call-time notification, its timer and its button
     * receiver; a later number only changes who the notification shows.
     */
    private void showCallTimeNotification(String number) {
        // Looked up for every number, so a new caller also gets its own avatar.
        String avatarUrl = ManageAllContactInfo.getInstance(this).getAvatarFromNumberToAvatarHashMap(number);
        if (callTimeNotification == null) {
            callTimeNotification = new CallTimeNotification(this, number, avatarUrl);
            IntentFilter filter = new IntentFilter(CallTimeNotification.NOTI_SPEAKER_CLICK);
            filter.addAction(CallTimeNotification.NOTI_MUTE_CLICK);
            filter.addAction(CallTimeNotification.NOTI_HANGUP_CLICK);
            // From Android 13 a runtime receiver must say whether it is exported. Here it is not,
            // so only this app's broadcasts reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationButtonReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(notificationButtonReceiver, filter);
            }
            callStartTime = SystemClock.elapsedRealtime();
        } else {
            callTimeNotification.changeAvatarImage(avatarUrl);
        }
        String name = CallUtil.getContactNameByNumber(this, number);
        // Shows "name(number)" when the number has a contact name, else the number alone.
        callTimeNotification.setPhoneNumber(name == null ? number : name + "(" + number + ")");
        // posts now with the time and goes on once a second, one schedule however many numbers come
        callTimeHandler.removeCallbacks(callTimeRunnable);
        callTimeRunnable.run();
    }
}
