/*
 * Drives MessageNoticeService's static receive and cancel entry points with push bundles built by
 * push(). It reads the results from Robolectric's notification shadow and from CommUtil's unread
 * counters. Each receive is followed by AppTestSupport.runStartedServices before anything is
 * checked. Within a test, later steps rely on state left by earlier ones, such as the muted room
 * preference and the unread chat count. Chat and conference pushes post under an id derived from
 * the room id, while the other push kinds use fixed ids from MessageNoticeService.
 */
package kr.ne.pridania.Service;

import static kr.ne.pridania.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import kr.ne.pridania.AppTestSupport;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.Util.ChatRoomPushNotifySharedPreferences;
import kr.ne.pridania.Util.CommUtil;

@RunWith(RobolectricTestRunner.class)
public class MessageNoticeServiceTest {
    /**
     * Shadow of the app's NotificationManager. getNotification(id) gives null when nothing is
     * posted under that id, and every negative check relies on that.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Each test starts from fresh AppTestSupport state, then stores kim as the logged-in user
        // the pushes are addressed to.
        AppTestSupport.setUp();
        AppTestSupport.storeUser("kim");
        notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds the fields the receive methods read, always from park. Tests vary only type, room id
     * and uuid, or override a key afterwards (notice_idx, from_id, msg_key). The first test
     * resends the same uuid and expects nothing to be posted.
     */
    private static Bundle push(String type, String roomId, String uuid) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("roomid", roomId);
        bundle.putString("from_id", "park");
        bundle.putString("from_name", "박지영");
        bundle.putString("message", "안녕하세요");
        bundle.putString("msg_key", "key");
        bundle.putString("avatar_url", "");
        bundle.putString("uuid", uuid);
        bundle.putString("func", "firebase");
        return bundle;
    }

    /**
     * Chat notification id for a room: ChatUtils.getSumOfString of the room id. Each room gets its
     * own slot, and a second post under the same id replaces the first rather than adding one.
     */
    private static int roomId(String roomId) {
        return ChatUtils.getSumOfString(roomId);
    }

    @Test
    public void chatMessagesNotifyPerRoomOnceAndNotForTheOpenMutedOrUnsupportedRooms() {
        // First push for room-1, with nothing suppressing it: it is posted with the sender's name
        // as title and the message as text.
        MessageNoticeService.chatMessageReceive(context(), push("message", "room-1", "c-1"));
        AppTestSupport.runStartedServices();
        Notification notification = notifications.getNotification(roomId("room-1"));
        assertEquals("박지영", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("안녕하세요", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cancelling clears room-1, then the very same push (uuid c-1) arrives again and must not
        // reappear, so one uuid is shown only once.
        MessageNoticeService.pushChatNotiyCancel(context(), "room-1");
        MessageNoticeService.chatMessageReceive(context(), push("message", "room-1", "c-1"));
        AppTestSupport.runStartedServices();
        assertNull(notifications.getNotification(roomId("room-1")));

        // room-2 is marked as the room on screen, so its push is not shown.
        MessageNoticeService.enterRoom(context(), "room-2");
        MessageNoticeService.chatMessageReceive(context(), push("message", "room-2", "c-2"));
        AppTestSupport.runStartedServices();
        assertNull(notifications.getNotification(roomId("room-2")));

        // A false value under the room id in the per-room push preference mutes room-3.
        context().getSharedPreferences(ChatRoomPushNotifySharedPreferences.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("room-3", false).commit();
        MessageNoticeService.chatMessageReceive(context(), push("message", "room-3", "c-3"));
        AppTestSupport.runStartedServices();
        assertNull(notifications.getNotification(roomId("room-3")));
        // Two of the four chat pushes so far are counted as unread chat.
        assertEquals(2, CommUtil.getUnreadCnt(context(), CommUtil.UNREAD_CHAT));

        // With the chat switch in MainMenu2's preferences off, room-4 is neither shown nor
        // counted, so the count stays at 2.
        context().getSharedPreferences(MainMenu2.PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean("chat", false).commit();
        MessageNoticeService.chatMessageReceive(context(), push("message", "room-4", "c-4"));
        AppTestSupport.runStartedServices();
        assertNull(notifications.getNotification(roomId("room-4")));
        assertEquals(2, CommUtil.getUnreadCnt(context(), CommUtil.UNREAD_CHAT));
    }

    @Test
    public void eachKindOfPushPostsUnderItsIdAndItsCancelRemovesIt() {
        // Room id is null for these kinds; only chat and conference pushes are looked up by room.
        Bundle notice = push("notice", null, "n-1");
        notice.putString("notice_idx", "7");
        MessageNoticeService.noticeMessageReceive(context(), notice);
        Bundle vms = push("vms", null, "v-1");
        vms.putString("from_id", "07022223333");
        MessageNoticeService.vmsMessageReceive(context(), vms);
        MessageNoticeService.faxMessageReceive(context(), push("fax", null, "f-1"));
        MessageNoticeService.callBackMessageReceive(context(), push("callback", null, "cb-1"));
        MessageNoticeService.crmAssignMessageReceive(context(), push("manage_counsel_proc", null, "crm-1"));
        MessageNoticeService.storageMessageReceive(context(), push("storage", null, "s-1"));
        MessageNoticeService.adminMessageReceive(context(), push("admin", null, "a-1"));
        AppTestSupport.runStartedServices();
        // The admin id is not fixed: it is PUSH_ADMIN_NOTIY_ID plus the message length, here plus
        // 5 for the five-syllable message. A different message would therefore post under a
        // different id.
        int[] ids = {MessageNoticeService.PUSH_NOTICE_NOTIY_ID, MessageNoticeService.PUSH_VMS_NOTIFY_ID,
                MessageNoticeService.PUSH_FAX_NOTIFY_ID, MessageNoticeService.PUSH_CALLBACK_NOTIFY_ID,
                MessageNoticeService.PUSH_CRM_ASSIGN_NOTIFY_ID, MessageNoticeService.PUSH_STORAGE_NOTIFY_ID,
                MessageNoticeService.PUSH_ADMIN_NOTIY_ID + "안녕하세요".length()};
        for (int id : ids) {
            assertNotNull("notification " + id, notifications.getNotification(id));
        }
        // Of these kinds, only callback and CRM assignment are checked against an unread counter,
        // one each.
        assertEquals(1, CommUtil.getUnreadCnt(context(), CommUtil.UNREAD_CALLBACK));
        assertEquals(1, CommUtil.getUnreadCnt(context(), CommUtil.UNREAD_CRM_ASSIGN));

        // Storage and admin have no cancel call here, so the loop below checks only the first five
        // ids.
        MessageNoticeService.pushNoticeNotiyCancel(context());
        MessageNoticeService.pushVMSNotifyCancel(context());
        MessageNoticeService.pushFAXNotifyCancel(context());
        MessageNoticeService.pushCallBackNotifyCancel(context());
        MessageNoticeService.pushCRMAssignNotifyCancel(context());
        AppTestSupport.runStartedServices();
        for (int inx = 0; inx < 5; inx++) {
            assertNull("notification " + ids[inx], notifications.getNotification(ids[inx]));
        }
    }

    @Test
    public void aConferenceInvitePostsACallNotificationWithAcceptAndReject() {
        // msg_key invite turns a conference push into a call invitation.
        Bundle invite = push("conference", "room-c", "inv-1");
        invite.putString("msg_key", "invite");
        MessageNoticeService.conferenceMessageReceive(context(), invite);
        AppTestSupport.runStartedServices();
        Notification notification = notifications.getNotification(roomId("room-c"));
        // The invite is shown as a call: call category, two actions and a full-screen intent. It
        // leaves the unread video count at 0.
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        assertEquals(2, notification.actions.length);
        assertNotNull(notification.fullScreenIntent);
        assertEquals(0, CommUtil.getUnreadCnt(context(), CommUtil.UNREAD_VIDEO));

        // Without msg_key, the conference push is an ordinary message in another room: it is
        // posted and counted, so unread video becomes 1.
        Bundle message = push("conference", "room-d", "conf-1");
        message.remove("msg_key");
        MessageNoticeService.conferenceMessageReceive(context(), message);
        AppTestSupport.runStartedServices();
        assertNotNull(notifications.getNotification(roomId("room-d")));
        assertEquals(1, CommUtil.getUnreadCnt(context(), CommUtil.UNREAD_VIDEO));
    }
}
