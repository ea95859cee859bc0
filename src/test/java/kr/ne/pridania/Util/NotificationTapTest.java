package kr.ne.pridania.Util;

import static kr.ne.pridania.AppTestSupport.context;
import static kr.ne.pridania.AppTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import kr.ne.pridania.AppTestSupport;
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

    private static Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void anAdminMessageShowsItsTextAndCancelsItsNotification() {
        Bundle params = new Bundle();
        params.putString("message", "정기 점검 안내");
        MessageNoticeService.adminMessageReceive(context(), params);
        AppTestSupport.runStartedServices();
        int id = MessageNoticeService.PUSH_ADMIN_NOTIY_ID + "정기 점검 안내".length();
        Intent intent = tap(notifications.getNotification(id));

        NotiDisplayActivity activity = Robolectric.buildActivity(NotiDisplayActivity.class, intent).setup().get();
        TextView message = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("정기 점검 안내", message.getText().toString());
        assertNull(notifications.getNotification(id));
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

        CheckJumpActivity jump = Robolectric.buildActivity(CheckJumpActivity.class, intent).setup().get();
        assertTrue(jump.isFinishing());
        Intent toMain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        idleFor(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CallBackFragment);
    }
}
