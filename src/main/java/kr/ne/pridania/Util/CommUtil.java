package kr.ne.pridania.Util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONObject;

/**
 * Shared helpers: member types, unread counters, the handled-push store and small formatters.
 */
public class CommUtil {
    private static final String TAG = CommUtil.class.getSimpleName();

    public static final String ACTION_QUICK_MENU_BADGE_UPDATE = "kr.ne.pridania.action.QUICK_MENU_BADGE_UPDATE";
    public static final String PREF_UNREAD = "unread_count";
    private static final String PREF_PUSH_UUID = "push_uuid";
    private static final String KEY_PUSH_UUID_LIST = "uuid_list";
    private static final int MAX_PUSH_UUID_CNT = 200;

    public static final String UNREAD_CHAT = "chat";
    public static final String UNREAD_SMS = "sms";
    public static final String UNREAD_MO_SMS = "mo_sms";
    public static final String UNREAD_VIDEO = "video";
    public static final String UNREAD_CONSULT_TALK = "consult_talk";
    public static final String UNREAD_VMS = "vms";
    public static final String UNREAD_FAX = "fax";
    public static final String UNREAD_CALLBACK = "callback";
    public static final String UNREAD_CRM_ASSIGN = "crm_assign";

    public enum MEMBER_TYPE_ENUM {
        MEMBER_TYPE_NORMAL("normal"),
        MEMBER_TYPE_ORG("org"),
        MEMBER_TYPE_CRM("crm"),
        MEMBER_TYPE_CTI("cti");

        private final String type;

        MEMBER_TYPE_ENUM(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * clear true resets the counter to 0, false adds one.
     */
    private static void addUnreadCnt(Context context, String key, boolean clear) {
        SharedPreferences pref = context.getSharedPreferences(PREF_UNREAD, Context.MODE_PRIVATE);
        int cnt = clear ? 0 : pref.getInt(key, 0) + 1;
        pref.edit().putInt(key, cnt).apply();
    }

    public static int getUnreadCnt(Context context, String key) {
        return context.getSharedPreferences(PREF_UNREAD, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void addUnreadChatCnt(Context context, boolean clear) {
        addUnreadCnt(context, UNREAD_CHAT, clear);
    }

    public static void addUnreadSmsCnt(Context context, boolean clear) {
        addUnreadCnt(context, UNREAD_SMS, clear);
    }

    public static void addUnreadMoSmsCnt(Context context, boolean clear) {
        addUnreadCnt(context, UNREAD_MO_SMS, clear);
    }

    public static void addUnreadVideoCnt(Context context, boolean clear) {
        addUnreadCnt(context, UNREAD_VIDEO, clear);
    }

    public static void addUnreadConsultTalkCnt(Context context, boolean clear) {
        addUnreadCnt(context, UNREAD_CONSULT_TALK, clear);
    }

    public static void addUnreadVMSCnt(Context context, boolean clear) {
        addUnreadCnt(context, UNREAD_VMS, clear);
    }

    public static void addUnreadFAXCnt(Context context, boolean clear) {
        addUnreadCnt(context, UNREAD_FAX, clear);
    }

    public static void addUnreadCallbackCnt(Context context, boolean clear) {
        addUnreadCnt(context, UNREAD_CALLBACK, clear);
    }

    public static void addUnreadCRMAssignCnt(Context context, boolean clear) {
        addUnreadCnt(context, UNREAD_CRM_ASSIGN, clear);
    }

    /**
     * Tells the home menu pages to read their badge counts again.
     */
    public static void sendQuickMenuBadgeCntUpateBR(Context context, String menu) {
        Intent intent = new Intent(ACTION_QUICK_MENU_BADGE_UPDATE);
        intent.putExtra("menu", menu);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * True when this push uuid was handled before; otherwise it is recorded and false is returned.
     * The newest MAX_PUSH_UUID_CNT uuids are kept.
     */
    public static synchronized boolean checkExistedAndInsertUUID(Context context, String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return false;
        }
        SharedPreferences pref = context.getSharedPreferences(PREF_PUSH_UUID, Context.MODE_PRIVATE);
        List<String> uuidList = new ArrayList<>();
        String stored = pref.getString(KEY_PUSH_UUID_LIST, "");
        if (!stored.isEmpty()) {
            uuidList.addAll(Arrays.asList(stored.split("\n")));
        }
        if (uuidList.contains(uuid)) {
            return true;
        }
        uuidList.add(uuid);
        if (uuidList.size() > MAX_PUSH_UUID_CNT) {
            uuidList = uuidList.subList(uuidList.size() - MAX_PUSH_UUID_CNT, uuidList.size());
        }
        pref.edit().putString(KEY_PUSH_UUID_LIST, TextUtils.join("\n", uuidList)).apply();
        return false;
    }

    public static String changePhoneNumberFormat(String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        String formatted = PhoneNumberUtils.formatNumber(number, "KR");
        return formatted == null ? number : formatted;
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static String getDateString2(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMillis));
    }

    /**
     * Groups come as a path such as "본사/영업부/1팀"; the last part is the user's own group.
     */
    public static String getLastOrgGroupName(String groups) {
        String[] split = groups.split("/");
        return split[split.length - 1].trim();
    }

    /**
     * Answers the server's log request for this uuid with the device's state.
     */
    public static void getLogAction(Context context, String uuid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", DBManager.getInstance(context).selectUserInfo().user_id);
            jsonObject.put("uuid", uuid);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("sdk", Build.VERSION.SDK_INT);
            jsonObject.put("login", SharedPreferenceManager.getLoginStatus(context));
            jsonObject.put("online", isOnline(context));
        } catch (Exception e) {
            LogHelper.e(TAG, "error getLogAction " + e.getMessage());
        }
        new VolleyHttpRequest(VolleyHttpRequest.REQUEST_SEND_LOG, jsonObject).request(TAG, null);
    }

    public static boolean isNormalLoginUser(Context context) {
        return MEMBER_TYPE_ENUM.MEMBER_TYPE_NORMAL.getType().equals(DBManager.getInstance(context).selectUserInfo().member_type);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String joinStr(String separator, List<String> list) {
        return TextUtils.join(separator, list);
    }

    public static void setCPUWakeLock(Context context, String tag) {
        setCPUWakeLock(context, tag, 3000);
    }

    /**
     * Keeps the CPU awake for timeMillis; the lock releases itself.
     */
    public static void setCPUWakeLock(Context context, String tag, int timeMillis) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pridania:" + tag);
        wakeLock.acquire(timeMillis);
    }
}
