package kr.ne.pridania;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import kr.ne.pridania.aar.LogHelper;

/**
 * Holds the app-wide Volley queue and the tracker of whether MainActivity is in the foreground.
 */
public class PridaniaRTCApplication extends Application {
    private static final String TAG = PridaniaRTCApplication.class.getSimpleName();
    private static PridaniaRTCApplication mInstance;
    private RequestQueue mRequestQueue;
    private ApplicationLifecycleHandler lifecycleHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d(TAG, "onCreate");
        mInstance = this;
        lifecycleHandler = new ApplicationLifecycleHandler();
        registerActivityLifecycleCallbacks(lifecycleHandler);
    }

    public static synchronized PridaniaRTCApplication getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public ApplicationLifecycleHandler.MAIN_ACTIVIT_STATUS getForegroundMainActivityStatus() {
        return lifecycleHandler.getMainActivityStatus();
    }
}
