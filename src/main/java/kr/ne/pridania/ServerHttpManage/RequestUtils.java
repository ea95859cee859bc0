package kr.ne.pridania.ServerHttpManage;

import android.content.Context;

import kr.ne.pridania.MainMenuUI.Settings.SettingsUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONObject;

/**
 * Asks the API for a new access token for the stored user and keeps it in FirebaseTokenManager.
 */
public class RequestUtils {
    private static final String TAG = RequestUtils.class.getSimpleName();

    public interface NewTokenRequestInterface {
        void notifyNewToken(boolean isSuccess, FirebaseTokenManager firebaseTokenManager);
    }

    public static void getNewAccessToken(Context context, final NewTokenRequestInterface callback, String tag) {
        final FirebaseTokenManager tokenManager = FirebaseTokenManager.getInstance();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", DBManager.getInstance(context).selectUserInfo().user_id);
        } catch (Exception e) {
            LogHelper.e(TAG, "error getNewAccessToken " + e.getMessage());
        }
        new VolleyHttpRequest(VolleyHttpRequest.REQUEST_NEW_ACCESS_TOKEN, jsonObject).request(tag, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                boolean isSuccess = false;
                try {
                    JSONObject jo = new JSONObject(result);
                    if (SettingsUtil.RESULT_CODE_SUCCESS.equals(jo.optString(SettingsUtil.RESULT_CODE))) {
                        tokenManager.setACCESS_TOKEN(jo.getString("access_token"));
                        isSuccess = true;
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error getNewAccessToken " + e.getMessage());
                }
                callback.notifyNewToken(isSuccess, tokenManager);
            }

            @Override
            public void notifyErrorResult() {
                callback.notifyNewToken(false, tokenManager);
            }
        });
    }
}
