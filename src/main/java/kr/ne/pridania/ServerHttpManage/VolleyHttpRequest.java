package kr.ne.pridania.ServerHttpManage;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;

import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.ServerAddress;
import kr.ne.pridania.aar.LogHelper;

import org.json.JSONObject;

/**
 * Posts one API request: the JSON body goes to ServerAddress.API_URL + request code, tagged, on
 * the application's Volley queue. The reply body is handed to notifyResult on the main thread.
 */
public class VolleyHttpRequest {
    private static final String TAG = VolleyHttpRequest.class.getSimpleName();

    public static final int REQUEST_GET_ATALK_SERVICE_INFO = 1290;
    public static final int REQUEST_CHECK_CALL_FORWARD = 1291;
    public static final int REQUEST_GET_ORG_USER_LIST = 1292;
    public static final int REQUEST_SEND_LOG = 1293;
    public static final int REQUEST_NEW_ACCESS_TOKEN = 1294;

    public interface IntergratedRequestInterface {
        void notifyResult(String result);

        void notifyErrorResult();
    }

    private final int requestCode;
    private final JSONObject params;

    public VolleyHttpRequest(int requestCode, JSONObject params) {
        this.requestCode = requestCode;
        this.params = params;
    }

    /**
     * callback may be null when the reply does not matter.
     */
    public void request(String tag, final IntergratedRequestInterface callback) {
        String url = ServerAddress.API_URL + requestCode;
        LogHelper.d(TAG, "request " + url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (callback != null) {
                    callback.notifyResult(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelper.e(TAG, "error request " + requestCode + " " + error);
                if (callback != null) {
                    callback.notifyErrorResult();
                }
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return params.toString().getBytes(StandardCharsets.UTF_8);
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        PridaniaRTCApplication.getInstance().addToRequestQueue(stringRequest, tag);
    }
}
