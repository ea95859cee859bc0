/*
 * Keeps a push WebSocket open on its own Looper thread, registers the user over it, and turns
 * incoming server packets into chat, call, notice, SMS, fax and other notifications. requestStart
 * starts the thread and blocks until its Handler exists. Connecting happens when
 * checkWebSocketConnection or networkConnectivityChanged schedules a check; each check reschedules
 * itself every 10 seconds and reconnects when the socket is not open. Frames from the socket
 * library callbacks are split into a two-letter packet type and a JSON body and queued on the
 * Handler, so parsing runs on this thread. After connecting the client sends RR, and a 200 reply
 * leads to a GM request; the GM reply and each SM push go through parsingAndSentToSKYRTC, which
 * acknowledges SM packets and dispatches on the JSON "type" field.
 */
package kr.ne.pridania.SkyPush;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.util.Charsets;

import java.io.UnsupportedEncodingException;

import kr.ne.pridania.CallUI.CallUtil;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.DNDInfo;
import kr.ne.pridania.MainMenuUI.Settings.SettingsUtil;
import kr.ne.pridania.ServerHttpManage.RequestUtils;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketThread extends Thread {
    private final static String TAG = WebSocketThread.class.getSimpleName();

    private final static String PACKET_TYPE_RR = "RR";// 등록요청
    private final static String PACKET_TYPE_GM = "GM";// Message 데이터 요청/응답
    private final static String PACKET_TYPE_SM = "SM";// SKYRTC로 부터 Message 데이터 수신

    /**
     * Message.what codes for mWebSocketThreadHanlHandler, one per incoming packet type;
     * sendReceiveDataHandler picks the code and the switch in createEventHandler routes it to the
     * matching parser.
     */
    private static final int REQUEST_PARSING_DATA_RR = 300;
    private static final int REQUEST_PARSING_DATA_GM = 400;
    private static final int REQUEST_PARSING_DATA_SM = 500;
    /**
     * Owner's handler; it gets the empty message 200 after a successful registration and 400 once
     * registration has failed more than three times in a row.
     */
    private Handler mPushServiceHandler = null;
    /**
     * Bound to this thread's Looper because createEventHandler runs after Looper.prepare in run,
     * and null until then, which is what requestStart waits on. Parsing, connecting, connection
     * checks and stopping are all posted here, so they run one at a time on this thread.
     */
    private Handler mWebSocketThreadHanlHandler = null;


    /**
     * Loaded once in the constructor; registration and SM acknowledgements take user_id and
     * user_sip_id from it.
     */
    private UserInfo userInfo;

    private Context context;
    private WebSocket webSocketClient;
    /**
     * WebSocket server URI; the constructor assigns the same constant again.
     */
    private String serverSocketAddr = ServerAddress.WEB_SOCKET_URI_FOR_PUSH;


    /**
     * Delays in milliseconds: SEC_1 for the quick recheck after a close or network change and for
     * the registration retry, SEC_10 for the periodic connection check and the data wake lock.
     */
    private static final int SEC_1 = 1000;
    private static final int SEC_10 = 10 * SEC_1; // 10 Sec
    private static final int MINUTE_2 = 2 * 60 * SEC_1; // 2 minute

    /**
     * Monitor for the start handshake: run creates the Handler and notifies while holding it, and
     * requestStart waits on it until the Handler is non-null.
     */
    private final Object looperStartedEvent = new Object();

    /**
     * Lets parsingReceiveDataRR schedule the registration retry after execGetNewAccessToken
     * finishes, whether or not a new token arrived.
     */
    private interface CallbackNewAccesstoken {
        void notifyNewAccessToken(boolean isSuccess);
    }

    /**
     * Set by requestStart and cleared by requestStop; most methods return early when it is false,
     * which turns posted runnables and queued messages into no-ops after a stop.
     */
    private boolean running = false;
    /**
     * True after a 200 RR reply, false after any other RR reply; read through isSuccessReg.
     */
    private boolean isSuccessReg = false;
    /**
     * Sent as oauthToken in both RR and GM packets; replaced when execGetNewAccessToken succeeds.
     */
    private String mAccessToken = "";
    /**
     * Reset to zero on a successful reply; the fourth failure in a row ends the retries.
     */
    private int reg_fail_cnt = 0;// 등록요청 실패 카운터

    /**
     * Only stores its arguments and reads the user record; nothing connects until requestStart and
     * a later connection check.
     */
    public WebSocketThread(Context ctx, Handler handler, String accessToken) {
        this.context = ctx;
        this.mPushServiceHandler = handler;
        this.mAccessToken = accessToken;
        this.serverSocketAddr = ServerAddress.WEB_SOCKET_URI_FOR_PUSH;
        userInfo = DBManager.getInstance(this.context).selectUserInfo();
    }

    public void run() {
        // Looper.prepare must come before createEventHandler, since a Handler made without a
        // Looper argument binds to the current thread's Looper.
        Looper.prepare();
        synchronized (looperStartedEvent) {
            createEventHandler();
            // Wakes requestStart, which waits on the same monitor for the Handler to appear.
            looperStartedEvent.notify();
        }
        // Blocks here handling messages until the runnable posted by requestStop quits the Looper.
        Looper.loop();
    }

    /**
     * Synchronized so two callers cannot both pass the running check and call start. A Thread can
     * be started only once, so starting again after requestStop needs a new WebSocketThread.
     */
    public synchronized void requestStart() {
        if (running) {
            LogHelper.d(TAG, "alreaady running thread");
            return;
        }
        // Set before start so the new thread's first checks already see running as true.
        running = true;
        // Cleared so the wait loop below blocks until run has created this thread's Handler.
        mWebSocketThreadHanlHandler = null;

        start();

        synchronized (looperStartedEvent) {
            // Looping on the condition covers wakeups that arrive before the Handler is set; it
            // ends once run has assigned it under the same lock.
            while (mWebSocketThreadHanlHandler == null) {
                try {
                    looperStartedEvent.wait();
                    LogHelper.d(TAG, "created WebSocketThread");
                } catch (InterruptedException e) {
                    LogHelper.e(TAG, "Can not start WebSocketThread thread");
                    running = false;
                }
            }
        }
    }

    /**
     * Synchronized with requestStart so the flag and the Handler are read consistently.
     */
    public synchronized void requestStop() {
        if (!running) {
            LogHelper.d(TAG, "requestStop no running thread");
            return;
        }
        LogHelper.d(TAG, "requestStop");
        running = false;//run되고 있는 쓰레드는 메시지를 더 이상 보내지못함
        if (null != mWebSocketThreadHanlHandler) {
            // Cancels the pending periodic check; other queued work still runs but returns early
            // because running is now false.
            mWebSocketThreadHanlHandler.removeCallbacks(checkConnectionRunnable);
        }
        // Closing and quitting are posted rather than done here so they run on this thread after
        // the messages already ahead of them in its queue.
        mWebSocketThreadHanlHandler.post(new Runnable(){
            public void run() {
                closeSocket();
                // Quitting drops any messages still queued behind this one and ends Looper.loop,
                // so run returns.
                Looper.myLooper().quit();
                LogHelper.d(TAG, "WebSocketThread finished.");
            }
        });
    }

    /**
     * Routes each what code to its parser with msg.obj as the JSON body string; any other code is
     * ignored.
     */
    private void createEventHandler() {
        mWebSocketThreadHanlHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case REQUEST_PARSING_DATA_RR: {
                        parsingReceiveDataRR((String) msg.obj);
                        break;
                    }
                    case REQUEST_PARSING_DATA_GM: {
                        parsingReceiveDataGM((String) msg.obj);
                        break;
                    }
                    case REQUEST_PARSING_DATA_SM: {
                        parsingReceiveDataSM((String) msg.obj);
                        break;
                    }
                }
            }
        };
    }


    /**
     * Parses one pushed JSON object, updates the do-not-disturb notification, acknowledges SM
     * packets, then dispatches on "type" to the matching service or notification helper. Returns
     * false when the JSON or a required field fails to parse, and true otherwise, including for
     * unknown types and messages dropped by the DND or login checks.
     */
    private boolean parsingAndSentToSKYRTC(final String packet_type, final String msg) {
        Bundle dataBundle;
        boolean nowDND = false;

        try {
            JSONObject msgObj = new JSONObject(msg);
            // getString throws when "type" is missing, which reaches the outer catch and returns
            // false; the isEmpty check covers an empty value.
            String type = msgObj.getString("type");

            if (TextUtils.isEmpty(type)) {
                LogHelper.e(TAG, "parsingAndSentToSKYRTC type is null");
                return false;
            }

            // A separate try, so a bad DND field only skips the DND notification update and
            // delivery continues. If nowDND is true but a dnd_* field is missing, the exception
            // comes after nowDND was set, so the message is still treated as DND.
            try {
                // Without a nowDND field the DND notification is left unchanged and nowDND stays
                // false.
                if (msgObj.has("nowDND")) {
                    nowDND = msgObj.getBoolean("nowDND");
                    if (nowDND) {
                        LogHelper.d(TAG, "now DNS active status");
                        DNDInfo dndInfo = new DNDInfo();
                        dndInfo.always = msgObj.getInt("dnd_always");
                        dndInfo.use_time_dnd = msgObj.getInt("dnd_use_time");
                        dndInfo.sunday = msgObj.getInt("dnd_sunday");
                        dndInfo.monday = msgObj.getInt("dnd_monday");
                        dndInfo.tuesday = msgObj.getInt("dnd_tuesday");
                        dndInfo.wednesday = msgObj.getInt("dnd_wednesday");
                        dndInfo.thurday = msgObj.getInt("dnd_thurday");
                        dndInfo.friday = msgObj.getInt("dnd_friday");
                        dndInfo.saturday = msgObj.getInt("dnd_saturday");
                        dndInfo.start_time = msgObj.getString("dnd_start_time");
                        dndInfo.end_time = msgObj.getString("dnd_end_time");

                        SettingsUtil.showDNDNotification(context, dndInfo);
                    } else {
                        SettingsUtil.cancelDNDNotification(context);
                    }
                }
            } catch (Exception ex) {
                LogHelper.e(TAG, "DND params error = " + ex.getMessage());
            }

            // Only SM pushes are acknowledged, GM items are not. The ack goes out before dispatch,
            // so it is sent even if a later required field is missing; if "uuid" itself is missing
            // the method returns false without an ack.
            if (packet_type.equals(PACKET_TYPE_SM)) {
                // SKYRTC로 부터 Message 데이터 수신에 대한 acknowledge 전송
                String uuid2 = msgObj.getString("uuid");

                sendResultToServer(true, packet_type, uuid2);

            }
            // Used when the packet has no "func" field, and passed along in the bundles of the
            // message kinds that carry it.
            String func = "firebase";
            if (msgObj.has("func")) {
                func = msgObj.getString("func");
            }
            LogHelper.d(TAG, "func = " + func);

            dataBundle = new Bundle();

            // The types from message through log are matched ignoring case, while vms and the
            // types after it use equals and must match exactly.
            if (type.equalsIgnoreCase("message")) {// Chat Message

                LogHelper.d(TAG, "<<Chat Message received>>");
                String roomid = msgObj.getString("roomid");
                String from_id = msgObj.getString("from_id");
                String from_name = msgObj.getString("from_name");
                String message = msgObj.getString("message");
                String msg_key = msgObj.getString("msg_key");
                String avatar_url = msgObj.getString("avatar_url");
                String uuid = msgObj.getString("uuid");

                dataBundle.putString("type", type);
                dataBundle.putString("roomid", roomid);
                dataBundle.putString("from_id", from_id);
                dataBundle.putString("from_name", from_name);
                dataBundle.putString("message", message);
                dataBundle.putString("msg_key", msg_key);
                dataBundle.putString("avatar_url", avatar_url);
                dataBundle.putString("uuid", uuid);
                dataBundle.putString("func", func);
                dataBundle.putBoolean("nowDND", nowDND);

                // When the stored login status is false the message is parsed but not delivered;
                // most branches below repeat this check, but missedcall and log do not.
                if (SharedPreferenceManager.getLoginStatus(this.context)) {
                    MessageNoticeService.chatMessageReceive(this.context, dataBundle);
                }

            } else if (type.equalsIgnoreCase("call")) {// Call

                LogHelper.d(TAG, "<<Call received>>");

                if (SharedPreferenceManager.getLoginStatus(this.context)) {
                    // During DND an incoming call is dropped before its fields are read, so the
                    // VOIP service is not started.
                    if (nowDND) {
                        return true;
                    }

                    String phone_no = msgObj.getString("key1");
                    String uuid = msgObj.getString("uuid");

                    dataBundle.putString("uuid", uuid);
                    VOIPService.startActionInit(this.context, VOIPService.INIT_TYPE.INIT_AND_RECEIVE, phone_no, uuid, TAG);

                }

            } else if (type.equalsIgnoreCase("missedcall")) {// missedCall

                LogHelper.d(TAG, "<<missedCall received>>");

                String phone_no = msgObj.getString("key1");
                String uuid = msgObj.getString("uuid");

                dataBundle.putString("uuid", uuid);
                dataBundle.putBoolean("nowDND", nowDND);

                // Shown regardless of login status, with nowDND passed to the helper.
                CallUtil.showMissedCallNotificationStart(this.context, phone_no, null, null, uuid, nowDND, TAG + " MSG_TYPE_MISSEDCALL");

            } else if (type.equalsIgnoreCase("notice")) {// Notice

                LogHelper.d(TAG, "<<Notice received>>");
                String notice_idx = msgObj.getString("notice_idx");
                String from_id = msgObj.getString("from_id");
                String uuid = msgObj.getString("uuid");

                dataBundle.putString("notice_idx", notice_idx);
                dataBundle.putString("from_id", from_id);
                dataBundle.putString("uuid", uuid);
                dataBundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(this.context)) {
                    MessageNoticeService.noticeMessageReceive(this.context, dataBundle);
                }

            } else if (type.equalsIgnoreCase("sms")) {// SMS Message

                String from_id = msgObj.getString("from_id");
                // SMS from the admin id is dropped but still reported as handled.
                if ("admin".equals(from_id)) {
                    return true;// function stop
                }

                LogHelper.d(TAG, "<<SMS Message received>>");
                String roomid = msgObj.getString("roomid");
                String from_name = msgObj.getString("from_name");
                String message = msgObj.getString("message");
                String msg_key = msgObj.getString("msg_key");
                String avatar_url = msgObj.getString("avatar_url");
                String uuid = msgObj.getString("uuid");

                dataBundle.putString("type", type);
                dataBundle.putString("roomid", roomid);
                dataBundle.putString("from_id", from_id);
                dataBundle.putString("from_name", from_name);
                dataBundle.putString("message", message);
                dataBundle.putString("msg_key", msg_key);
                dataBundle.putString("avatar_url", avatar_url);
                dataBundle.putString("uuid", uuid);
                dataBundle.putString("func", func);
                dataBundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(this.context)) {
                    MessageNoticeService.smsMessageReceive(this.context, dataBundle);
                }

            } else if (type.equalsIgnoreCase("mo_sms")) {// MO SMS Message

                String from_id = msgObj.getString("from_id");
                LogHelper.d(TAG, "<<MO SMS Message received>>");
                String roomid = msgObj.getString("roomid");
                String from_name = msgObj.getString("from_name");
                String message = msgObj.getString("message");
                String msg_key = msgObj.getString("msg_key");
                String uuid = msgObj.getString("uuid");

                if (msgObj.has("silent_push")) {
                    LogHelper.d(TAG, "silent_push = " + msgObj.getString("silent_push"));
                    // A silent_push of "1" forces nowDND to true for this message only; any other
                    // value leaves nowDND as the DND block set it.
                    boolean isPushOff = TextUtils.equals("1", msgObj.getString("silent_push"));
                    if (isPushOff) {
                        nowDND = true;
                    }
                }

                dataBundle.putString("type", type);
                dataBundle.putString("roomid", roomid);
                dataBundle.putString("from_id", from_id);
                dataBundle.putString("from_name", from_name);
                dataBundle.putString("message", message);
                dataBundle.putString("msg_key", msg_key);
                // MO SMS carries no avatar, so an empty URL is put in the bundle.
                dataBundle.putString("avatar_url", "");
                dataBundle.putString("uuid", uuid);
                dataBundle.putString("func", func);
                dataBundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(this.context)) {
                    MessageNoticeService.moSmsMessageReceive(this.context, dataBundle);
                }

            } else if (type.equalsIgnoreCase("conference")) {// Conference Message

                LogHelper.d(TAG, "<<Conference Message received>>");
                String roomid = msgObj.getString("roomid");
                String from_id = msgObj.getString("from_id");
                String from_name = msgObj.getString("from_name");
                String message = msgObj.getString("message");
                String msg_key = msgObj.getString("msg_key");
                String avatar_url = msgObj.getString("avatar_url");
                String uuid = msgObj.getString("uuid");

                dataBundle.putString("type", type);
                dataBundle.putString("roomid", roomid);
                dataBundle.putString("from_id", from_id);
                dataBundle.putString("from_name", from_name);
                dataBundle.putString("message", message);
                dataBundle.putString("msg_key", msg_key);
                dataBundle.putString("avatar_url", avatar_url);
                dataBundle.putString("uuid", uuid);
                dataBundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(this.context)) {
                    MessageNoticeService.conferenceMessageReceive(this.context, dataBundle);
                }

            } else if (type.equalsIgnoreCase("log")) {
                LogHelper.d(TAG, "<<log received>>");

                // During DND the log request is ignored; otherwise it runs regardless of login
                // status.
                if (nowDND) {
                    return true;
                }

                String uuid = msgObj.getString("uuid");

                CommUtil.getLogAction(this.context, uuid);

            } else if (type.equals("vms")) {// VMS Message

                LogHelper.d(TAG, "<<VMS Message received>>");

                dataBundle.putString("type", type);
                dataBundle.putString("from_id", msgObj.getString("from_id"));
                dataBundle.putString("from_name", msgObj.getString("from_name"));
                dataBundle.putString("message", msgObj.getString("message"));
                dataBundle.putString("uuid", msgObj.getString("uuid"));
                dataBundle.putString("func", func);
                dataBundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(this.context)) {
                    MessageNoticeService.vmsMessageReceive(this.context, dataBundle);
                }
            } else if (type.equals("fax")) {// FAX Message

                LogHelper.d(TAG, "<<FAX Message received>>");

                dataBundle.putString("type", type);
                dataBundle.putString("from_id", msgObj.getString("from_id"));
                dataBundle.putString("from_name", msgObj.getString("from_name"));
                dataBundle.putString("message", msgObj.getString("message"));
                dataBundle.putString("uuid", msgObj.getString("uuid"));
                dataBundle.putString("func", func);
                dataBundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(this.context)) {
                    MessageNoticeService.faxMessageReceive(this.context, dataBundle);
                }
            } else if (type.equals("fax_sent")) {// FAX Sent notify Message

                LogHelper.d(TAG, "<<FAX Sent notify received>>");

                dataBundle.putString("type", type);
                // fax_sent has no from fields, so callerID fills both from_id and from_name, and
                // it goes to the same faxMessageReceive as a received fax.
                dataBundle.putString("from_id", msgObj.getString("callerID"));
                dataBundle.putString("from_name", msgObj.getString("callerID"));
                dataBundle.putString("message", msgObj.getString("message"));
                dataBundle.putString("uuid", msgObj.getString("uuid"));
                dataBundle.putString("func", func);
                dataBundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(this.context)) {
                    MessageNoticeService.faxMessageReceive(this.context,
                            dataBundle);
                }
            } else if (type.equals("callback")) {// Callback Message

                LogHelper.d(TAG, "<<Callback Message received>>");

                dataBundle.putString("type", type);
                dataBundle.putString("message", msgObj.getString("message"));
                dataBundle.putString("uuid", msgObj.getString("uuid"));
                dataBundle.putBoolean("nowDND", nowDND);


                if (SharedPreferenceManager.getLoginStatus(this.context)) {
                    MessageNoticeService.callBackMessageReceive(this.context, dataBundle);
                }
            } else if (type.equals("manage_counsel_proc") || type.equals("history_counsel_proc")) {// CRM Assign Message

                // Both counsel types share one handler; the bundle keeps the exact type so they
                // can still be told apart.
                LogHelper.d(TAG, "<<CRM Assign Message received>>");

                dataBundle.putString("type", type);
                dataBundle.putString("message", msgObj.getString("message"));
                dataBundle.putString("uuid", msgObj.getString("uuid"));
                dataBundle.putBoolean("nowDND", nowDND);

                if (SharedPreferenceManager.getLoginStatus(this.context)) {
                    MessageNoticeService.crmAssignMessageReceive(this.context, dataBundle);
                }
            } else if (type.equals("video_call")) {

                LogHelper.d(TAG, "<<Video Call received>>");

                if (SharedPreferenceManager.getLoginStatus(this.context)) {

                    // As with voice calls, a video call during DND is dropped without notice.
                    if (nowDND) {
                        return true;
                    }

                    String from_number = msgObj.getString("from_number");
                    String roomKey = msgObj.getString("roomKey");
                    String uuid = msgObj.getString("uuid");
                    String isInviteCall = msgObj.getString("isInviteCall");

                    LogHelper.d(TAG, "from_number = " + from_number + ", roomKey = "
                            + roomKey + ", isInviteCall=" + isInviteCall);

                    dataBundle.putString("from_number", from_number);
                    dataBundle.putString("roomKey", roomKey);
                    dataBundle.putString("uuid", uuid);
                    dataBundle.putString("isInviteCall", isInviteCall);

                    VOIPService.startDirectVideoCall(this.context, dataBundle);

                }

            } else if (type.equals("missed_video_call")) {

                LogHelper.d(TAG, "<<Missed Video Call received>>");

                if (SharedPreferenceManager.getLoginStatus(this.context)) {
                    String from_number = msgObj.getString("from_number");
                    String roomKey = msgObj.getString("roomKey");
                    String uuid = msgObj.getString("uuid");

                    LogHelper.d(TAG, "from_number = " + from_number + ", roomKey = " + roomKey);

                    VOIPService.showMissedVideoCallNotification(context, from_number, uuid, roomKey, nowDND);
                }

            } else if (type.equals("dnd_sync")) {
                // Only logged; the DND notification was already updated from this packet's nowDND
                // fields above.
                LogHelper.d(TAG, "<<MSG_DND_SYNC>>");
            }


            return true;
        } catch (Exception e) {
            LogHelper.e(TAG, "error parsingAndSentToSKYRTC " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds an acknowledgement with the user id, the pushed uuid and result_code "200" or "400",
     * and sends it with the packet type it answers. Skipped when stopped or not connected.
     */
    private void sendResultToServer(boolean isOk, String packet_type, String uuid) {
        if (!running) {
            LogHelper.d(TAG, "sendResultToServer no running thread");
            return;
        }
        if (webSocketClient != null) {// Connect OK

            JSONObject result = new JSONObject();

            try {
                result.put("userID", userInfo.user_id);
                result.put("result_code", isOk ? "200" : "400");
                result.put("result_message", isOk ? "success" : "fail");
                result.put("uuid", uuid);
            } catch (JSONException e) {
                LogHelper.e(TAG, "error JSONException " + e.getMessage());
                return;
            }

            sendMessageToServer(packet_type, result);

        } else {
            LogHelper.d(TAG, "sendResultToServer webSocketClient is null");
        }
    }


    /**
     * An SM body is a single JSON object, handled directly and acknowledged inside
     * parsingAndSentToSKYRTC.
     */
    private void parsingReceiveDataSM(String msg_body) {
        LogHelper.d(TAG, "parsingReceiveDataSM");

        parsingAndSentToSKYRTC(PACKET_TYPE_SM, msg_body);

    }

    /**
     * A GM reply is a JSON array of message objects; each item is parsed and logged, but only the
     * last is dispatched, with GM as the type so no acknowledgement is sent. An empty array
     * dispatches nothing, and a malformed item ends the loop.
     */
    private void parsingReceiveDataGM(String msg_body) {
        LogHelper.d(TAG, "parsingReceiveDataGM");
        try {

            JSONArray array = new JSONArray(msg_body);

            for (int i = 0; i < array.length(); i++) {

                String data = array.getString(i);

                JSONObject msgObj = new JSONObject(data);

                LogHelper.d(TAG, "parsingReceiveDataGM = \n" + msgObj.toString(2));

                if (i == array.length() - 1) {// 마지막 데이터..인 경우에만
                    parsingAndSentToSKYRTC(PACKET_TYPE_GM, data);
                }

            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error parsingReceiveDataGM " + e.getMessage());
        }

    }

    /**
     * Handles the server's reply to RR, ignoring it after a stop.
     */
    private void parsingReceiveDataRR(String msg_body) {
        if (!running) {
            LogHelper.d(TAG, "parsingReceiveDataRR no running thread");
            return;
        }

        LogHelper.d(TAG, "parsingReceiveDataRR");
        try {
            JSONObject msgObj = new JSONObject(msg_body);
            // Success needs result_code to be present and equal to 200; a missing code counts as a
            // failure.
            if (msgObj.has("result_code") && msgObj
                    .getInt("result_code") == 200) {// REGIST SUCCESS
                LogHelper.d(TAG, "Registration success");
                isSuccessReg = true;
                reg_fail_cnt = 0;
                // Tells the owner registration succeeded, then asks for GM data with the same
                // token.
                mPushServiceHandler.sendEmptyMessage(200);
                requestGMEvent();
            } else {// REGIST FAIL

                LogHelper.d(TAG, "Registration fail");
                isSuccessReg = false;

                reg_fail_cnt = reg_fail_cnt + 1;

                // Trace: the first three failures bring the count to 1, 2 and 3 and each retries;
                // the fourth makes it 4, so the owner gets 400 and no further attempt is made.
                if (reg_fail_cnt > 3) {
                    LogHelper.d(TAG, "Registration fail cnt > 3, so finish this service");

                    mPushServiceHandler.sendEmptyMessage(400);

                    return;
                }
                // Each retry first fetches a new access token, then resends RR one second later on
                // this thread's Handler. The retry happens even when the token request fails, and
                // then uses the previous token.
                execGetNewAccessToken(new CallbackNewAccesstoken() {
                    @Override
                    public void notifyNewAccessToken(boolean isSuccess) {
                        LogHelper.d(TAG, "Registration fail.. so again try get NewAccessToken = " + isSuccess);
                        mWebSocketThreadHanlHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestRegistoration();
                            }
                        }, SEC_1);// 등록 다시 시도
                    }
                });
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error parsingReceiveDataRR " + e.getMessage());
        }

    }

    public boolean isSuccessReg() {
        return isSuccessReg;
    }

    /**
     * False when no socket has been created or the last one was closed and cleared.
     */
    public boolean isServerConnectStatus() {
        return webSocketClient != null ? webSocketClient.isOpen() : false;
    }


    /**
     * 새로운 액세스 토큰을 요청해서 받아온다
     */
    private void execGetNewAccessToken(final CallbackNewAccesstoken call) {

        LogHelper.d(TAG, "execGetNewAccessToken");
        // On success stores the new token in mAccessToken for the next RR and GM packets; the
        // callback is called in both outcomes.
        RequestUtils.getNewAccessToken(context, new RequestUtils.NewTokenRequestInterface() {
            @Override
            public void notifyNewToken(boolean isSuccess, FirebaseTokenManager firebaseTokenManager) {

                if (isSuccess) {
                    LogHelper.d(TAG, "execGetNewAccessToken success");
                    mAccessToken = firebaseTokenManager.getACCESS_TOKEN();
                } else {
                    LogHelper.d(TAG, "execGetNewAccessToken fail");
                }

                if (null != call) {
                    call.notifyNewAccessToken(isSuccess);
                }

            }
        }, TAG);
    }

    /**
     * Kept as one instance so removeCallbacks can cancel the pending check before another is
     * posted.
     */
    private Runnable checkConnectionRunnable = new Runnable() {
        public void run() {
            checkWebSocketConnection();
        }
    };

    /**
     * Replaces any pending check with one after delayMills, so several triggers, such as a close
     * followed by a network change, leave a single scheduled check.
     */
    private void checkWebSocketConnectionHandler(int delayMills) {
        if (!running) {
            LogHelper.d(TAG, "checkWebSocketConnectionHandler no running thread");
            return;
        }
        mWebSocketThreadHanlHandler.removeCallbacks(checkConnectionRunnable);
        mWebSocketThreadHanlHandler.postDelayed(checkConnectionRunnable, delayMills);
    }


    /**
     * With an open socket only sendPing is called; otherwise a new connection is queued. Either
     * way the next check is scheduled 10 seconds out, so while running the check keeps repeating.
     */
    public void checkWebSocketConnection() {
        if (!running) {
            LogHelper.d(TAG, "checkWebSocketConnection no running thread");
            return;
        }
        if (webSocketClient == null) {
            LogHelper.d(TAG, "checkWebSocketConnection webSocketClient is null");
        } else if (!webSocketClient.isOpen()) {
            LogHelper.d(TAG, "checkWebSocketConnection webSocketClient.isOpen() == false");
        }

        if (webSocketClient != null && webSocketClient.isOpen()) {

            sendPing();

            LogHelper.d(TAG, "WebSocket is good");

        } else {
            createWebSocketHandler("checkWebSocketConnection");
        }
        checkWebSocketConnectionHandler(SEC_10);
    }

    /**
     * The closed callback is cleared before closing so this deliberate close does not schedule a
     * recheck and reconnect; the field is nulled so the send methods stop until a new socket is
     * stored.
     */
    private void closeSocket() {

        if (webSocketClient != null) {
            LogHelper.d(TAG, "closeSocket");

            webSocketClient.setClosedCallback(null);
            webSocketClient.close();
            webSocketClient = null;
        }

    }


    /**
     * doFunction only appears in the log. The connect runnable is removed and reposted, so at most
     * one connect is queued at a time.
     */
    private void createWebSocketHandler(String doFunction) {
        if (!running) {
            LogHelper.d(TAG, "createWebSocketHandler no running thread");
            return;
        }

        LogHelper.e(TAG, "createWebSocketHandler from " + doFunction);
        mWebSocketThreadHanlHandler.removeCallbacks(createWebSocketRunnable);
        mWebSocketThreadHanlHandler.post(createWebSocketRunnable);
    }

    private Runnable createWebSocketRunnable = new Runnable() {
        public void run() {
            createWebSocketClient();
        }
    };


    /**
     * Synchronized on this object, matching the block in the connect callback that stores the
     * socket.
     */
    private synchronized void createWebSocketClient() {
        if (!running) {
            LogHelper.d(TAG, "createWebSocketClient no running thread");
            return;
        }
        // With the local push preference off no socket is made, and each periodic check comes back
        // here and returns.
        if (!SharedPreferenceManager.getLocalPushPreference(this.context)) {
            LogHelper.d(TAG, "createWebSocketClient - local_push_on : false");
            return;
        }


        LogHelper.d(TAG, "createWebSocketClient");

        // Any existing socket is closed before the network check, so while offline no socket
        // remains and isServerConnectStatus returns false.
        closeSocket();

        // Offline: returns without connecting; the next periodic check tries again.
        if (!CommUtil.isOnline(this.context)) {

            LogHelper.d(TAG, "createWebSocketClient isOnline false");

            return;
        }// Network Check

        // The connect call returns at once; the result arrives in onCompleted below.
        AsyncHttpClient.getDefaultInstance()
                .websocket(serverSocketAddr, "/ws", new AsyncHttpClient.WebSocketConnectCallback() {

                    @Override
                    public void onCompleted(Exception ex, WebSocket webSocket) {
                        // A failed connect is only logged; no socket is stored, so the next
                        // periodic check retries.
                        if (ex != null) {
                            LogHelper.e(TAG, "error createWebSocketClient = " + ex.getMessage());
                            return;
                        }

                        LogHelper.d(TAG, "createWebSocketClient ===> Create OK");

                        // The socket is stored before registration is sent, because
                        // requestRegistoration and sendMessageToServer do nothing while
                        // webSocketClient is null. A socket that connects after requestStop is
                        // closed, and one from an earlier overlapping connect is replaced.
                        synchronized (WebSocketThread.this) {
                            if (!running) {
                                webSocket.close();
                                return;
                            }
                            closeSocket();
                            webSocketClient = webSocket;
                        }

                        // Registration is sent right after the socket is stored; the RR reply
                        // comes back through the data callback below.
                        requestRegistoration();

                        webSocket.setClosedCallback(new CompletedCallback() {
                            @Override
                            public void onCompleted(Exception ex) {
                                LogHelper.e(TAG, "setClosedCallback.. need to check connection");
                                if (ex != null) {
                                    LogHelper.e(TAG, "setClosedCallback ex = " + ex.getMessage());
                                }

                                // Takes a CPU wake lock and schedules a check one second later,
                                // which finds the socket not open and reconnects.
                                CommUtil.setCPUWakeLock(context, "setClosedCallback");
                                //즉시 한번 점검하자
                                checkWebSocketConnectionHandler(SEC_1);
                            }
                        });

                        webSocket.setPingCallback(new WebSocket.PingCallback() {
                            @Override
                            public void onPingReceived(String s) {
                                LogHelper.e(TAG, "onPingReceived " + s);
                            }
                        });

                        webSocket.setPongCallback(new WebSocket.PongCallback() {
                            @Override
                            public void onPongReceived(String s) {
                            }
                        });

                        webSocket.setDataCallback(new DataCallback() {
                            @Override
                            public void onDataAvailable(DataEmitter emitter,
                                                        final ByteBufferList byteBufferList) {
                                try {
                                    // 최소 10초의 WakeLock을 건다
                                    CommUtil.setCPUWakeLock(context, "setDataCallback", SEC_10);
                                    // Frame layout: two bytes of packet type, two bytes of
                                    // big-endian body length, then the UTF-8 JSON body. get(n)
                                    // takes n bytes off the front of the list, so these three
                                    // reads consume the fields in order.
                                    String packet_type = byteBufferList.get(2).readString(Charsets.UTF_8);

                                    LogHelper.d(TAG, "packetType = " + packet_type);

                                    // getBytes(2) reads the two length bytes. Example: 0x01 0x2C
                                    // gives 256 + 44 = 300, so the next 300 bytes are the body.
                                    byte[] body_bytes = byteBufferList.get(2).getBytes(2);

                                    int body_size = fromByteArray(body_bytes);

                                    String msg_body = byteBufferList.get(body_size)
                                            .readString(Charsets.UTF_8);


                                    // GM bodies are JSON arrays, so only other types are parsed as
                                    // an object for the formatted log; a body that is not an
                                    // object throws here and the frame is dropped.
                                    if (!packet_type.equals(PACKET_TYPE_GM)) {
                                        JSONObject msgObj = new JSONObject(msg_body);
                                        LogHelper.d(TAG, "I got some bytes! \n" + msgObj.toString(2));
                                    }

                                    // Parsing is queued to this thread's Handler; the body is
                                    // already a String, so recycling the buffers afterwards does
                                    // not affect it.
                                    sendReceiveDataHandler(packet_type, msg_body);
                                    byteBufferList.recycle();

                                } catch (Exception e) {
                                    // Any exception while reading or parsing the frame is logged
                                    // and the frame is dropped.
                                    LogHelper.e(TAG, "error onDataAvailable " + e.getMessage());
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Maps the packet type, ignoring case, to a what code and queues the body on this thread's
     * Handler; unknown types are logged and dropped.
     */
    private void sendReceiveDataHandler(final String packet_type, String msg_body) throws Exception {
        if (!running) {
            LogHelper.d(TAG, "sendReceiveDataHandler no running thread");
            return;
        }

        Message msg = Message.obtain();
        msg.obj = msg_body;

        if (packet_type.equalsIgnoreCase(PACKET_TYPE_RR)) {// 등록요청
            msg.what = REQUEST_PARSING_DATA_RR;
        } else if (packet_type.equalsIgnoreCase(PACKET_TYPE_GM)) {// GM
            msg.what = REQUEST_PARSING_DATA_GM;
        } else if (packet_type.equalsIgnoreCase(PACKET_TYPE_SM)) {// SM
            msg.what = REQUEST_PARSING_DATA_SM;
        } else {
            LogHelper.e(TAG, "unKnown packetType = " + packet_type);
            return;
        }
        mWebSocketThreadHanlHandler.sendMessage(msg);
    }

    /**
     * GM_packet패킷을 보냄: userID, oauthToken, pushToken 전송
     */
    private void requestGMEvent() {
        if (!running) {
            LogHelper.d(TAG, "requestGMEvent no running thread");
            return;
        }
        if (webSocketClient != null) {// Connect OK

            LogHelper.d(TAG, "requestGMEvent");

            JSONObject result = new JSONObject();
            // Reads the user record again from the database, while RR uses the one loaded in the
            // constructor.
            UserInfo userInfo = DBManager.getInstance(this.context).selectUserInfo();
            try {
                String gcmToken = SharedPreferenceManager.getGCMTokenPreferences(this.context);
                result.put("userID", userInfo.user_id);
                // Uses the current token, which a failed and retried RR may already have replaced.
                result.put("oauthToken", mAccessToken);
                result.put("pushToken", gcmToken);
            } catch (JSONException e) {
                LogHelper.e(TAG, "error JSONException " + e.getMessage());
                return;
            }
            sendMessageToServer(PACKET_TYPE_GM, result);

        } else {
            LogHelper.d(TAG, "requestGMEvent webSocketClient is null");
        }
    }

    /**
     * 사용자 등록 요청(RR): userID, voipNum, pushToken, oauthToken 전송
     */
    private void requestRegistoration() {
        if (!running) {
            LogHelper.d(TAG, "requestRegistoration no running thread");
            return;
        }

        if (webSocketClient != null) {// Connect OK

            LogHelper.d(TAG, "requestRegistoration");

            JSONObject result = new JSONObject();
            // Push token and access token are read at send time, so a retry after
            // execGetNewAccessToken sends the refreshed token.
            String gcmToken = SharedPreferenceManager.getGCMTokenPreferences(this.context);

            try {
                result.put("userID", userInfo.user_id);
                result.put("voipNum", userInfo.user_sip_id);
                result.put("pushToken", gcmToken);
                result.put("oauthToken", mAccessToken);
            } catch (JSONException e) {
                LogHelper.e(TAG, "error JSONException " + e.getMessage());
                return;
            }

            sendMessageToServer(PACKET_TYPE_RR, result);

        } else {
            LogHelper.d(TAG, "requestRegistoration webSocketClient is null");
        }
    }

    /**
     * 전송하는 메시지 생성및 server로 메시지 전송
     */
    private void sendMessageToServer(String packet_type, JSONObject sendJsonObj) {

        if (webSocketClient != null) {// Connect OK

            LogHelper.d(TAG, "sendMessageToServer packet_type = " + packet_type);

            byte[] packet_type_bytes = null;
            byte[] packet_size = null;
            byte[] msgBody = null;
            int msg_size = 0;

            try {

                // The packet type is written as its UTF-8 bytes with no length field; the types
                // sent here are all two letters, the same size as in incoming frames.
                packet_type_bytes = packet_type.getBytes("utf-8");

            } catch (UnsupportedEncodingException e) {
                LogHelper.e(TAG, "error UnsupportedEncodingException " + e.getMessage());
                return;
            }

            // 내용을 그대로 보낸다
            try {
                String msg = sendJsonObj.toString();
                msgBody = msg.getBytes("utf-8");
                msg_size = msgBody.length;
                // Worked example: a 120-byte JSON body gives length bytes 0x00 0x78, and the frame
                // is "RR" + 0x00 0x78 + the body, 124 bytes in all.
                packet_size = to2ByteArray(msg_size);
            } catch (UnsupportedEncodingException e) {
                LogHelper.e(TAG, "error UnsupportedEncodingException " + e.getMessage());
            }

            // byte[] 를 합치자
            ByteArrayBuffer buffer = new ByteArrayBuffer(
                    packet_type_bytes.length + packet_size.length + msg_size);
            buffer.append(packet_type_bytes, 0, packet_type_bytes.length);
            buffer.append(packet_size, 0, packet_size.length);
            buffer.append(msgBody, 0, msgBody.length);
            // Sent as one binary WebSocket message holding the whole frame.
            webSocketClient.send(buffer.buffer());// 메시지 전송
        } else {
            LogHelper.d(TAG, "sendMessageToServer webSocketClient is null");
        }
    }

    /**
     * Reads two bytes as an unsigned big-endian number. The 0xFF masks stop sign extension: 0x00
     * 0xC8 gives 200, where the raw byte alone would give -56.
     */
    public int fromByteArray(byte[] bytes) {
        return (bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF);
    }

    /**
     * 2바이트 size return
     */
    public byte[] to2ByteArray(int size) {

        // Big-endian: for 300 the high byte is 300 >>> 8 = 1 and the low byte is 300 cast to byte
        // = 0x2C. Only the low 16 bits are kept, so sizes from 0 to 65535 round-trip through
        // fromByteArray.
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (size >>> 8);
        bytes[1] = (byte) size;
        return bytes;
    }

    /**
     * 핑퐁은 혹시 사용될지 모르니까 메소드만 남겨놓자..
     */
    public void sendPing() {
    }

    /**
     * For connectivity changes: replaces any pending check with one a second later, which
     * reconnects if the socket is not open.
     */
    public void networkConnectivityChanged() {
        if (!running) {
            LogHelper.d(TAG, "networkConnectivityChanged no running thread");
            return;
        }
        if (mWebSocketThreadHanlHandler != null) {
            LogHelper.d(TAG, "networkConnectivityChanged");
            checkWebSocketConnectionHandler(SEC_1);
        }
    }
}
