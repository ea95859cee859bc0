/*
 * Runs the real WebSocketThread against the StubServer push endpoint and checks the protocol
 * through the frames the stub recorded: RR registrations and GM fetches, keyed by the body's
 * userID, plus acks. Every test follows the same path. It stores or inserts a user, and
 * startThread() builds the thread with a handler that records msg.what. Then idleUntil polls until
 * the handler or the stub shows the expected state. Pushes go in through stub.push, which answered
 * sent once the user was registered and queued before the thread started; they come back out as
 * notifications read from Robolectric's shadow.
 */
package kr.ne.pridania.SkyPush;

import static kr.ne.pridania.AppTestSupport.context;
import static kr.ne.pridania.AppTestSupport.idleUntil;
import static kr.ne.pridania.AppTestSupport.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kr.ne.pridania.AppTestSupport;
import kr.ne.pridania.MainMenuUI.Settings.SettingsUtil;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.db.DBManager;
import kr.ne.pridania.stubs.StubServer;

/**
 * The push connection as MainActivity starts it: a WebSocketThread with a handler for 200/400.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketThreadTest {
    private StubServer stub;
    private WebSocketThread thread;
    /**
     * msg.what of every message the thread sends its handler: 200 marks a completed registration
     * and 400 the final failure. It is filled on the main looper, so it grows only while that
     * looper runs.
     */
    private final List<Integer> handled = new ArrayList<>();
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        stub = AppTestSupport.setUp();
        notificationManager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        // join waits at most 5 s, so a thread that has not ended by then is left behind.
        if (thread != null) {
            thread.requestStop();
            thread.join(5000);
        }
    }

    private void startThread() {
        // The handler is bound to the main looper, so messages reach handled only while the test
        // lets that looper run.
        thread = new WebSocketThread(context(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handled.add(msg.what);
            }
        }, FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        // Every test uses the order requestStart, then checkWebSocketConnection; the overlap test
        // repeats the check to provoke concurrent connects.
        thread.requestStart();
        thread.checkWebSocketConnection();
    }

    private List<JSONObject> frames(String type, String userId) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        // The frame list is read under the stub's monitor, the same lock held below while reading
        // acks.
        synchronized (stub) {
            for (JSONObject frame : stub.frames) {
                // A frame without type makes getString throw, while a body without userID is
                // simply skipped.
                if (frame.getString("type").equals(type) && frame.getJSONObject("body").optString("userID").equals(userId)) {
                    result.add(frame.getJSONObject("body"));
                }
            }
        }
        return result;
    }

    private void registered(final String userId) throws Exception {
        // Counting GM frames first means the wait ends only on a GM sent after this point, not one
        // from an earlier connection of the same user.
        final int gm = frames("GM", userId).size();
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return handled.contains(200) && frames("GM", userId).size() > gm;
            }
        }, 10000));
    }

    private void waitForNotification(final int id) throws Exception {
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notificationManager).getNotification(id) != null;
            }
        }, 5000));
    }

    @Test
    public void registersWithANewTokenAsksGMAndAcknowledgesAndNotifiesPushes() throws Exception {
        AppTestSupport.storeUser("kim");
        startThread();
        registered("kim");
        List<JSONObject> registrations = frames("RR", "kim");
        // The last RR frame is the registration that took. Its oauthToken must be the manager's
        // current access token and its voipNum the stored user's number.
        String token = registrations.get(registrations.size() - 1).getString("oauthToken");
        assertEquals(FirebaseTokenManager.getInstance().getACCESS_TOKEN(), token);
        assertEquals("07012345678", registrations.get(registrations.size() - 1).getString("voipNum"));

        // Once the user is registered, the stub delivers the push at once (sent) instead of
        // queuing it.
        assertEquals("sent", stub.push("kim", new JSONObject().put("type", "callback").put("message", "새 콜백").put("uuid", "sm-1")));
        waitForNotification(MessageNoticeService.PUSH_CALLBACK_NOTIFY_ID);
        assertEquals("새 콜백", shadowOf(notificationManager).getNotification(MessageNoticeService.PUSH_CALLBACK_NOTIFY_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The thread acknowledges the delivered push with its uuid and result code 200. The newest
        // ack is read under the stub's lock.
        synchronized (stub) {
            JSONObject ack = stub.acks.get(stub.acks.size() - 1);
            assertEquals("sm-1", ack.getString("uuid"));
            assertEquals("200", ack.getString("result_code"));
        }
    }

    @Test
    public void aRejectedRegistrationRetriesWithNewTokensAndTheFourthFailureSends400() throws Exception {
        // A user row is inserted straight into the user table rather than through storeUser, and
        // the stub rejects its registration.
        ContentValues values = new ContentValues();
        values.put("user_id", "ghost");
        values.put("member_type", "org");
        values.put("user_sip_id", "07099990000");
        DBManager.getInstance(context()).getWritableDatabase().insert(DBManager.TABLE_USER_INFO, null, values);
        // Takes the requests already recorded under 1294, so that only those made by this thread
        // are counted.
        int tokenRequests = requests(1294).size();
        startThread();
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return handled.contains(400);
            }
        }, 15000));
        // Four registrations with three token requests between them: each of the first three
        // rejections fetches a new token and retries. The fourth ends with 400, and no GM is ever
        // sent.
        assertEquals(4, frames("RR", "ghost").size());
        assertEquals(3, requests(1294).size() - tokenRequests);
        assertTrue(frames("GM", "ghost").isEmpty());
    }

    @Test
    public void gmDispatchesOnlyTheLastQueuedMessage() throws Exception {
        AppTestSupport.storeUser("park");
        // Both pushes are queued before the thread exists.
        assertEquals("queued", stub.push("park", new JSONObject().put("type", "notice").put("notice_idx", "1")
                .put("from_id", "admin").put("uuid", "gm-1")));
        assertEquals("queued", stub.push("park", new JSONObject().put("type", "callback").put("message", "대기 콜백")
                .put("uuid", "gm-2")));
        startThread();
        registered("park");
        // After GM, only the last queued push, the callback, is shown; the earlier notice never
        // posts.
        waitForNotification(MessageNoticeService.PUSH_CALLBACK_NOTIFY_ID);
        assertNull(shadowOf(notificationManager).getNotification(MessageNoticeService.PUSH_NOTICE_NOTIY_ID));
    }

    @Test
    public void missedCallsNotifyAndNowDNDShowsOrCancelsTheDNDNotification() throws Exception {
        AppTestSupport.storeUser("kim");
        startThread();
        registered("kim");
        // Waits until the contact list maps the caller's number to a name, so that the missed-call
        // text carries the name before the number.
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ManageAllContactInfo.getInstance(context()).getNameFromNumberToNameHashMap("07022223333") != null;
            }
        }, 5000));
        // nowDND true, with dnd_always 1, puts up the DND notification alongside the missed call.
        stub.push("kim", new JSONObject().put("type", "missedcall").put("key1", "07022223333").put("uuid", "mc-1")
                .put("nowDND", true).put("dnd_always", 1).put("dnd_use_time", 0).put("dnd_sunday", 0).put("dnd_monday", 0)
                .put("dnd_tuesday", 0).put("dnd_wednesday", 0).put("dnd_thurday", 0).put("dnd_friday", 0)
                .put("dnd_saturday", 0).put("dnd_start_time", "22:00").put("dnd_end_time", "07:00"));
        waitForNotification(MessageNoticeService.MISSED_CALL_NOTI_ID);
        assertEquals("박지영(07022223333)", shadowOf(notificationManager).getNotification(MessageNoticeService.MISSED_CALL_NOTI_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shadowOf(notificationManager).getNotification(SettingsUtil.DND_NOTI_ID));

        // A later push with nowDND false takes the DND notification down again.
        stub.push("kim", new JSONObject().put("type", "missed_video_call").put("from_number", "01011112222")
                .put("roomKey", "room-v").put("uuid", "mv-1").put("nowDND", false));
        waitForNotification(MessageNoticeService.MISSED_VIDEO_CALL_NOTI_ID);
        assertNull(shadowOf(notificationManager).getNotification(SettingsUtil.DND_NOTI_ID));
    }

    @Test
    public void overlappingConnectsLeaveOneOpenSocket() throws Exception {
        AppTestSupport.storeUser("lee");
        // sockets that threads of earlier tests keep open
        final int others = stub.openSockets("lee");
        startThread();
        // Five more connection checks, 2 ms apart, overlap the first connect. Afterwards exactly
        // one socket more than before may be open.
        for (int i = 0; i < 5; i++) {
            thread.checkWebSocketConnection();
            Thread.sleep(2);
        }
        registered("lee");
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stub.openSockets("lee") == others + 1;
            }
        }, 5000));
    }
}
