package kr.ne.pridania.Util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The organisation's users, loaded from the API when first asked for. When the list arrives,
 * ACTION_GET_USER_INFO_LIST is broadcast locally so screens can refresh their names.
 */
public class ManageAllContactInfo {
    private static final String TAG = ManageAllContactInfo.class.getSimpleName();
    public static final String ACTION_GET_USER_INFO_LIST = "kr.ne.pridania.action.ACTION_GET_USER_INFO_LIST";

    private static ManageAllContactInfo sInstance;
    private final Context context;
    private final HashMap<String, OrgUserInfo> idToUserMap = new HashMap<>();
    private final HashMap<String, OrgUserInfo> numberToUserMap = new HashMap<>();

    private ManageAllContactInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ManageAllContactInfo getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ManageAllContactInfo(context);
            sInstance.requestOrgUserList();
        }
        return sInstance;
    }

    private void requestOrgUserList() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", DBManager.getInstance(context).selectUserInfo().user_id);
            jsonObject.put("company", SharedPreferenceManager.getMyCompany(context));
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
            LogHelper.e(TAG, "error requestOrgUserList " + e.getMessage());
        }
        new VolleyHttpRequest(VolleyHttpRequest.REQUEST_GET_ORG_USER_LIST, jsonObject).request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = array.getJSONObject(i);
                        OrgUserInfo info = new OrgUserInfo();
                        info.id = jo.getString("id");
                        info.username = jo.optString("username");
                        info.number = jo.optString("number");
                        info.avatar_url = jo.optString("avatar_url");
                        info.groups = jo.optString("groups");
                        info.grade = jo.optString("grade");
                        info.ext = jo.optString("ext");
                        idToUserMap.put(info.id, info);
                        numberToUserMap.put(info.number, info);
                        numberToUserMap.put(info.ext, info);
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_GET_USER_INFO_LIST));
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestOrgUserList " + e.getMessage());
                }
            }

            @Override
            public void notifyErrorResult() {
                LogHelper.e(TAG, "requestOrgUserList failed");
            }
        });
    }

    /**
     * The user's name, or the id itself when the user is unknown.
     */
    public String getUserNameByID(String id) {
        OrgUserInfo info = idToUserMap.get(id);
        return info == null ? id : info.username;
    }

    public OrgUserInfo getOrgUserInfoById(String id) {
        return idToUserMap.get(id);
    }

    /**
     * Never null: an unknown number gives an empty OrgUserInfo.
     */
    public OrgUserInfo getOrgUserInfoByNumber(String number) {
        OrgUserInfo info = numberToUserMap.get(number);
        return info == null ? new OrgUserInfo() : info;
    }

    /**
     * Null when no user has this number or extension.
     */
    public String getNameFromNumberToNameHashMap(String number) {
        OrgUserInfo info = numberToUserMap.get(number);
        return info == null ? null : info.username;
    }

    public String getAvatarFromNumberToAvatarHashMap(String number) {
        OrgUserInfo info = numberToUserMap.get(number);
        return info == null ? null : info.avatar_url;
    }
}
