package kr.ne.pridania.ServerHttpManage;

import androidx.collection.SimpleArrayMap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import kr.ne.pridania.MainMenuUI.Settings.SettingsUtil;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

import org.json.JSONObject;

/**
 * Posts a settings form (url-encoded) to the API for a request code. The result is true when the
 * reply's result_code is SettingsUtil.RESULT_CODE_SUCCESS.
 */
public class AsyncSettingsServerHttp {
    private static final String TAG = AsyncSettingsServerHttp.class.getSimpleName();

    public interface InsertCRMInterface {
        void notifyResult(boolean result);
    }

    private final int requestCode;
    private final SimpleArrayMap<String, String> postParams;
    private InsertCRMInterface insertCRMInterface;

    public AsyncSettingsServerHttp(int requestCode, SimpleArrayMap<String, String> postParams) {
        this.requestCode = requestCode;
        this.postParams = postParams;
    }

    public void setInsertCRMInterface(InsertCRMInterface insertCRMInterface) {
        this.insertCRMInterface = insertCRMInterface;
    }

    public void execute() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ServerAddress.API_URL + requestCode, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                boolean result = false;
                try {
                    result = SettingsUtil.RESULT_CODE_SUCCESS.equals(new JSONObject(response).optString(SettingsUtil.RESULT_CODE));
                } catch (Exception e) {
                    LogHelper.e(TAG, "error execute " + e.getMessage());
                }
                notifyResult(result);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelper.e(TAG, "error execute " + requestCode + " " + error);
                notifyResult(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                for (int i = 0; i < postParams.size(); i++) {
                    params.put(postParams.keyAt(i), postParams.valueAt(i));
                }
                return params;
            }
        };
        PridaniaRTCApplication.getInstance().addToRequestQueue(stringRequest, TAG);
    }

    private void notifyResult(boolean result) {
        if (insertCRMInterface != null) {
            insertCRMInterface.notifyResult(result);
        }
    }
}
