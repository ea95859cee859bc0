/*
 * Robolectric tests that post the call-time and consult notifications, turn their RemoteViews into
 * real views, and check texts, icons, channel and what their buttons cause. setUp builds a plain
 * activity to inflate views in and keeps the shadow NotificationManager, which gives back what was
 * posted by id. The first test drives CallTimeNotification directly; the second goes through a
 * dialled call so the running call screen keeps the notification current; the third checks the
 * consult notification's title and text.
 */
package kr.ne.pridania.CallUI.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.AppTestSupport;
import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.aar.PridaniaRTC;

@RunWith(RobolectricTestRunner.class)
public class CallNotificationTest {
    /**
     * Host for inflating RemoteViews; it needs no layout of its own.
     */
    private Activity activity;
    /**
     * Shadow of the system NotificationManager: it keeps posted notifications by id and drops them
     * on cancel.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private View shown(int id) {
        Notification notification = notifications.getNotification(id);
        // Applies the posted notification's contentView so its views can be found by id and
        // clicked; with nothing posted under id, notification is null and this throws.
        return notification.contentView.apply(activity, new FrameLayout(activity));
    }

    @Test
    public void theCallTimeNotificationShowsNumberTimeAndIconsAndItsButtonsSendTheirActions() throws Exception {
        // Gives this test fresh app singletons and the stub's addresses.
        AppTestSupport.setUp();
        // Built with the undashed number; setPhoneNumber then replaces the shown text with the
        // dashed form.
        CallTimeNotification callTimeNotification = new CallTimeNotification(activity, "01011112222", "avatar/kim.png");
        callTimeNotification.setPhoneNumber("010-1111-2222");
        callTimeNotification.updateTime("00:42");
        // Muted with the speaker off, so the expected icons are the green mic-off and the grey
        // volume-up drawables.
        callTimeNotification.setMuteIcon(true);
        callTimeNotification.setSpeakerIcon(false);
        callTimeNotification.sendNotification();
        Notification notification = notifications.getNotification(CallTimeNotification.CALL_NOTIFICATION_ID);
        // The notification is posted on the service channel.
        assertEquals(NotificationHelper.SERVICE_CHANNEL_ID, notification.getChannelId());

        View view = shown(CallTimeNotification.CALL_NOTIFICATION_ID);
        assertEquals("010-1111-2222", ((TextView) view.findViewById(R.id.PhoneNumber)).getText().toString());
        assertEquals("00:42", ((TextView) view.findViewById(R.id.CallDurationTextView)).getText().toString());
        // getCreatedFromResId names the resource a drawable came from, so the icon state is
        // checked without comparing bitmaps.
        assertEquals(R.drawable.ic_mic_off_green_36, shadowOf(((ImageButton) view.findViewById(R.id.imageButton_mute)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_volume_up_grey_36, shadowOf(((ImageButton) view.findViewById(R.id.imageButton_speaker)).getDrawable()).getCreatedFromResId());

        // The clicks fire the buttons' pending intents, which Robolectric records as broadcasts
        // sent from the application.
        view.findViewById(R.id.imageButton_speaker).performClick();
        view.findViewById(R.id.imageButton_mute).performClick();
        view.findViewById(R.id.imageButton_hangup).performClick();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(broadcast.getAction());
        }
        // The action list is the failure message, so a failure shows what was sent instead.
        assertTrue(actions.toString(), actions.contains(CallTimeNotification.NOTI_SPEAKER_CLICK));
        assertTrue(actions.contains(CallTimeNotification.NOTI_MUTE_CLICK));
        assertTrue(actions.contains(CallTimeNotification.NOTI_HANGUP_CLICK));

        callTimeNotification.removeNotification();
        assertNull(notifications.getNotification(CallTimeNotification.CALL_NOTIFICATION_ID));
        // the avatar that was still loading does not post it again
        AppTestSupport.idleFor(2000);
        // Still null after two seconds of looping, so the late avatar load did not post the
        // notification again.
        assertNull(notifications.getNotification(CallTimeNotification.CALL_NOTIFICATION_ID));
    }

    @Test
    public void aDialledCallScreenPostsTheRunningCallTimeAndHandlesTheNotificationButtons() throws Exception {
        AppTestSupport.setUp();
        // The call is expected to start and to queue the call screen intent, which is then taken
        // to build that activity.
        assertTrue(VOIPService.startActionIDialCall(activity, "01011112222", PridaniaRTC.RTCType.AUDIO));
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CallScreenActivity3 callScreen = Robolectric.buildActivity(CallScreenActivity3.class, call).setup().get();
        // Two seconds of fake time on the main looper let the call timer tick, so the shown
        // duration reads 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View view = shown(CallTimeNotification.CALL_NOTIFICATION_ID);
        assertEquals("01011112222", ((TextView) view.findViewById(R.id.PhoneNumber)).getText().toString());
        assertEquals("00:02", ((TextView) view.findViewById(R.id.CallDurationTextView)).getText().toString());

        view.findViewById(R.id.imageButton_mute).performClick();
        // idle() delivers the mute broadcast, after which the microphone is muted and the
        // notification is posted again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
        // Rendered again because the notification was replaced; the earlier view would still show
        // the old icon.
        view = shown(CallTimeNotification.CALL_NOTIFICATION_ID);
        assertEquals(R.drawable.ic_mic_off_green_36, shadowOf(((ImageButton) view.findViewById(R.id.imageButton_mute)).getDrawable()).getCreatedFromResId());

        view.findViewById(R.id.imageButton_hangup).performClick();
        // Hang-up has to both cancel the notification and finish the call screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(CallTimeNotification.CALL_NOTIFICATION_ID));
        assertTrue(callScreen.isFinishing());
    }

    @Test
    public void theConsultNotificationPostsAndCancels() {
        // Runs without AppTestSupport.setUp, so no stub or stored user is in place.
        ConsultNotification consultNotification = new ConsultNotification(activity);
        consultNotification.sendNotification();
        Notification notification = notifications.getNotification(ConsultNotification.ID_ConsultNotification);
        // Title and text are read from the extras the notification builder stores.
        assertEquals(activity.getString(R.string.call_now_consult_calling), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(activity.getString(R.string.call_go_call_activity), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        consultNotification.removeNotification();
        assertNull(notifications.getNotification(ConsultNotification.ID_ConsultNotification));
    }
}
