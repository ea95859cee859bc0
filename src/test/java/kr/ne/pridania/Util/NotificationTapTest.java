/*
 * Follows a posted notification to the screen it opens. Each test receives a push through
 * MessageNoticeService and runs the started services. It then takes the saved Intent of one of the
 * notification's PendingIntents and builds the target activity with it under Robolectric. Started
 * activities are read back in order from the application shadow. Views are found by their position
 * in the activity's root layout, so reordering that layout's children breaks these tests.
 */
package kr.ne.pridania.Util;

import static kr.ne.pridania.AppTestSupport.context;
import static kr.ne.pridania.AppTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import kr.ne.pridania.AppTestSupport;
import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.CallBack.CallBackFragment;
import kr.ne.pridania.MainMenuUI.Common.NotiDisplayActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.MessageNoticeService;

@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        AppTestSupport.storeUser("kim");
        notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The Intent a tap would send, read from the shadow of the content PendingIntent.
     */
    private static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void anAdminMessageShowsItsTextAndCancelsItsNotification() {
        Bundle params = new Bundle();
        params.putString("message", "정기 점검 안내");
        MessageNoticeService.adminMessageReceive(context(), params);
        AppTestSupport.runStartedServices();
        // Admin notifications sit at PUSH_ADMIN_NOTIY_ID plus the message length, here plus 8 (six
        // syllables and two spaces).
        int id = MessageNoticeService.PUSH_ADMIN_NOTIY_ID + "정기 점검 안내".length();
        Intent intent = tap(notifications.getNotification(id));

        // Opening the display screen shows the message as its first view and cancels the
        // notification it came from.
        NotiDisplayActivity activity = Robolectric.buildActivity(NotiDisplayActivity.class, intent).setup().get();
        TextView message = (TextView) content(activity).getChildAt(0);
        assertEquals("정기 점검 안내", message.getText().toString());
        assertNull(notifications.getNotification(id));
    }

    /**
     * First child of android.R.id.content, which is the root of the layout the activity set.
     */
    private static ViewGroup content(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void assertCallScreenWith(String number) {
        // getNextStartedActivity consumes what it returns, so each call checks the next activity
        // started since the previous check.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallScreenActivity3.class.getName(), call.getComponent().getClassName());
        assertEquals(number, call.getStringExtra(CallScreenActivity3.EXTRA_NUMBER));
    }

    @Test
    public void anInviteAcceptedFromItsNotificationOrItsFullScreenOpensTheCallScreenWithTheInviter() {
        Bundle params = new Bundle();
        // Same invite fields as push() in MessageNoticeServiceTest; msg_key invite makes it a call
        // notification.
        for (String[] pair : new String[][]{{"type", "conference"}, {"roomid", "room-c"}, {"from_id", "park"},
                {"from_name", "박지영"}, {"message", "초대"}, {"msg_key", "invite"}, {"avatar_url", ""}, {"uuid", "inv-1"}}) {
            params.putString(pair[0], pair[1]);
        }
        MessageNoticeService.conferenceMessageReceive(context(), params);
        AppTestSupport.runStartedServices();
        Notification notification = notifications.getNotification(ChatUtils.getSumOfString("room-c"));

        // actions[0] is the accept action: it goes through NotiDisplayActivity, which starts the
        // call screen for from_id park.
        Robolectric.buildActivity(NotiDisplayActivity.class, shadowOf(notification.actions[0].actionIntent).getSavedIntent()).setup();
        assertCallScreenWith("park");

        // The full-screen intent opens the same activity with accept at child 1 and reject at
        // child 2. Accepting starts the call screen and finishes this screen.
        NotiDisplayActivity fullScreen = Robolectric.buildActivity(NotiDisplayActivity.class,
                shadowOf(notification.fullScreenIntent).getSavedIntent()).setup().get();
        assertEquals(context().getString(R.string.call_reject), ((Button) content(fullScreen).getChildAt(2)).getText().toString());
        Button accept = (Button) content(fullScreen).getChildAt(1);
        assertEquals(context().getString(R.string.call_accept), accept.getText().toString());
        accept.performClick();
        assertCallScreenWith("park");
        assertTrue(fullScreen.isFinishing());
    }

    @Test
    public void aTappedCallbackNotificationOpensTheCallbackList() throws Exception {
        Bundle params = new Bundle();
        params.putString("type", "callback");
        params.putString("message", "새 콜백");
        params.putString("uuid", "tap-1");
        MessageNoticeService.callBackMessageReceive(context(), params);
        AppTestSupport.runStartedServices();
        Intent intent = tap(notifications.getNotification(MessageNoticeService.PUSH_CALLBACK_NOTIFY_ID));

        // The tap goes through CheckJumpActivity, which starts MainActivity and finishes at once.
        CheckJumpActivity jump = Robolectric.buildActivity(CheckJumpActivity.class, intent).setup().get();
        assertTrue(jump.isFinishing());
        Intent toMain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // 300 ms of idling lets MainActivity put CallBackFragment into its container.
        idleFor(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CallBackFragment);
    }
}
