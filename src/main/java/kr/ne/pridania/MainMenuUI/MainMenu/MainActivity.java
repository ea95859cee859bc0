/*
 * Starts the app's main screen. It requests permissions, starts the push WebSocketThread when a
 * login is stored, and shows the callback list if launched with ACTION_PUSH_CALLBACK, or home
 * otherwise. Every menu change goes through changeMainMenu, whose back-stack entry names let the
 * back-stack listener restore the title. Server requests are sent through VolleyHttpRequest tagged
 * with TAG and cancelled in onDestroy. Their replies fill the account fields and then call the
 * HomeFragment update methods, but only while home is the fragment shown.
 */
package kr.ne.pridania.MainMenuUI.MainMenu;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.MainMenuUI.CallBack.CallBackFragment;
import kr.ne.pridania.MainMenuUI.Home.HomeFragment;
import kr.ne.pridania.MainMenuUI.Settings.DisturbSettingsFragment;
import kr.ne.pridania.MainMenuUI.Settings.SettingsUtil;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.SkyPush.WebSocketThread;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

import org.json.JSONObject;

/**
 * The launcher: hosts the main menus (home, callback list, options) in R.id.container, keeps the
 * push connection while the user is logged in, and holds the account state the home screen shows.
 */
public class MainActivity extends BaseAppCompatActivity {
    static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Checked both when the activity is created and when a new intent reaches the running
     * activity.
     */
    public static final String ACTION_PUSH_CALLBACK = "kr.ne.pridania.push.CALLBACK";
    private static final int PERMISSION_REQUEST_CODE = 100;

    public String bss_service_name = "";
    /**
     * Only written by checkAvailableAutoPatyment.
     */
    private String bss_product_code = "";
    /**
     * These hold the last known state and stay at false or empty until the first successful reply
     * or check.
     */
    private boolean isDNDMode = false;
    private boolean isCallForward = false;
    private boolean isForceVMSForward = false;
    private String cidNumber = "";
    /**
     * Null when no login was stored or after stopWebSocketThread.
     */
    private WebSocketThread webSocketThread;

    /**
     * The push thread reports 200 when registered and 400 when registration failed for good, which
     * ends the push connection.
     */
    private final Handler pushServiceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Success is only logged; the connection keeps running.
            if (msg.what == 200) {
                LogHelper.d(TAG, "push registration success");
            } else if (msg.what == 400) {
                LogHelper.e(TAG, "push registration failed");
                // After a failed registration the thread is stopped and dropped, so the stop in
                // onDestroy finds null and does nothing.
                stopWebSocketThread();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The permission list joins the two PermissionConst arrays. POST_NOTIFICATIONS is added
        // only on Android 13 (TIRAMISU) and later, where it is a runtime permission.
        ArrayList<String> permissions = new ArrayList<>(Arrays.asList(PermissionConst.makeApplicationPermission(this)));
        permissions.addAll(Arrays.asList(PermissionConst.makeSubPermission(this)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);

        // The push connection starts only when a login status is stored, and uses the access token
        // held by FirebaseTokenManager.
        if (SharedPreferenceManager.getLoginStatus(this)) {
            webSocketThread = new WebSocketThread(getApplicationContext(), pushServiceHandler, FirebaseTokenManager.getInstance().getACCESS_TOKEN());
            webSocketThread.requestStart();
            webSocketThread.checkWebSocketConnection();
        }

        // Each menu but home is on the back stack under its title, so going back restores the title.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Back-stack entry names are resource ids written as strings by changeMainMenu, so
                // parseInt recovers the title. For example, after home, then callback, then
                // options, one back press leaves count 1 and the callback title, and another
                // leaves count 0 and the home title.
                int count = getSupportFragmentManager().getBackStackEntryCount();
                setTitle(count == 0 ? R.string.action_mainmenu_home
                        : Integer.parseInt(getSupportFragmentManager().getBackStackEntryAt(count - 1).getName()));
            }
        });

        // On recreation the FragmentManager restores the shown menu itself, and replacing it again
        // would push a second back-stack entry.
        if (savedInstanceState == null) {
            changeMainMenu(ACTION_PUSH_CALLBACK.equals(getIntent().getAction())
                    ? R.string.action_mainmenu_callback : R.string.action_mainmenu_home);
        }
    }

    /**
     * A tapped notification arrives here through CheckJumpActivity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent instead of the one that first
        // started the activity.
        setIntent(intent);
        LogHelper.d(TAG, "onNewIntent action = " + intent.getAction());
        if (ACTION_PUSH_CALLBACK.equals(intent.getAction())) {
            changeMainMenu(R.string.action_mainmenu_callback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopWebSocketThread();
        // Cancels every request tagged with TAG, so no reply reaches the destroyed activity.
        PridaniaRTCApplication.getInstance().cancelPendingRequests(TAG);
    }

    private void stopWebSocketThread() {
        if (webSocketThread != null) {
            webSocketThread.requestStop();
            webSocketThread = null;
        }
    }

    /**
     * Any id other than callback or option falls through to home, and the title is always set to
     * the menu actually shown. Home is never put on the back stack, so pressing back from home
     * with an empty stack leaves the activity.
     */
    public void changeMainMenu(int menuStringId) {
        LogHelper.d(TAG, "changeMainMenu " + getString(menuStringId));
        Fragment fragment;
        if (menuStringId == R.string.action_mainmenu_callback) {
            fragment = new CallBackFragment();
        } else if (menuStringId == R.string.action_mainmenu_option) {
            fragment = new DisturbSettingsFragment();
        } else {
            menuStringId = R.string.action_mainmenu_home;
            fragment = HomeFragment.newInstance(getString(menuStringId), "");
        }
        setTitle(menuStringId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        if (menuStringId != R.string.action_mainmenu_home) {
            // The entry name is the title resource id as a string, which the back-stack listener
            // parses back.
            transaction.addToBackStack(String.valueOf(menuStringId));
        }
        transaction.commit();
    }

    /**
     * Gives null while another menu is shown, so callers skip the screen update; the fields still
     * hold the values, and the getters below can give them to HomeFragment later.
     */
    private HomeFragment getHomeFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment instanceof HomeFragment ? (HomeFragment) fragment : null;
    }

    /**
     * Reads the user id from the database and the current access token. If either put throws, the
     * exception is logged and the object is returned with whatever was filled in before the
     * failure.
     */
    private JSONObject makeUserParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", DBManager.getInstance(this).selectUserInfo().user_id);
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {
            LogHelper.e(TAG, "error makeUserParams " + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Asks for the service info (product name and code); ServiceInfoCallback handles the reply.
     */
    public void requestServiceInfo() {
        // The reply is handled by ServiceInfoCallback, which is given this activity.
        new VolleyHttpRequest(VolleyHttpRequest.REQUEST_GET_ATALK_SERVICE_INFO, makeUserParams()).request(TAG, new ServiceInfoCallback(this));
    }

    /**
     * Billing is not part of this app: the product code is only kept.
     */
    void checkAvailableAutoPatyment(String productCode) {
        LogHelper.d(TAG, "checkAvailableAutoPatyment " + productCode);
        // The product code is stored and nothing more.
        bss_product_code = productCode;
    }

    public void checkDNDModeActive() {
        // The mode is recomputed from the stored settings on every call, and the home indicator is
        // refreshed only if home is showing.
        isDNDMode = SettingsUtil.nowDisturbStatus(this);
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.updateDNDService();
        }
    }

    public boolean isDNDModeActive() {
        return isDNDMode;
    }

    /**
     * Asks for the call-forward state, the forced VMS forward and the caller-ID number, then
     * refreshes the home screen's indicators.
     */
    public void requestCheckCallForward() {
        new VolleyHttpRequest(VolleyHttpRequest.REQUEST_CHECK_CALL_FORWARD, makeUserParams()).request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    // A reply whose code is not the success code is logged and leaves every field
                    // unchanged.
                    if (!SettingsUtil.RESULT_CODE_SUCCESS.equals(jo.optString(SettingsUtil.RESULT_CODE))) {
                        LogHelper.e(TAG, "requestCheckCallForward " + jo.optString(SettingsUtil.RESULT_MESSAGE));
                        return;
                    }
                    String cfwType = jo.optString(SettingsUtil.CURRENT_CFW_TYPE);
                    // Forwarding counts as on only when a forward number is present and the type
                    // is one of the five listed types. For example, FORWARD_BUSY with an empty
                    // number gives false.
                    isCallForward = !TextUtils.isEmpty(jo.optString(SettingsUtil.CURRENT_CFW_NO))
                            && Arrays.asList(SettingsUtil.FORWARD_ALL, SettingsUtil.FORWARD_BUSY, SettingsUtil.FORWARD_NO,
                            SettingsUtil.FORWARD_TIMEOUT, SettingsUtil.FORWARD_UNREGISTER).contains(cfwType);
                    // Only an exact "Y" turns the forced VMS forward on; optString gives an empty
                    // string when the key is missing, so a missing key means off.
                    isForceVMSForward = "Y".equals(jo.optString("force_vms_forward"));
                    // Becomes an empty string when the reply has no cid_number.
                    cidNumber = jo.optString("cid_number");
                    HomeFragment homeFragment = getHomeFragment();
                    if (homeFragment != null) {
                        homeFragment.updateCallForwardService();
                        homeFragment.updateVMSForwardService();
                        homeFragment.updateUserInfo();
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestCheckCallForward " + e.getMessage());
                }
            }

            // A failed request changes nothing, so the previous values stay.
            @Override
            public void notifyErrorResult() {
            }
        });
    }

    /**
     * Getter names are kept as they stand; HomeFragment reads these values when its update methods
     * run.
     */
    public boolean getCallForeard() {
        return isCallForward;
    }

    public boolean getForceVMSForeward() {
        return isForceVMSForward;
    }

    public String getCidNumber() {
        return cidNumber;
    }

    /**
     * The stored preference is read again on every call, with nothing cached.
     */
    public boolean isBannerTest() {
        return SharedPreferenceManager.getBannerTestPreference(this);
    }
}
