/*
 * Handles the JSON reply of a service info request for MainActivity. On result_code 0 it stores
 * the product name on the activity and passes the product code to checkAvailableAutoPatyment. It
 * then refreshes the home fragment if that fragment is the one shown.
 */
package kr.ne.pridania.MainMenuUI.MainMenu;

import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.Home.HomeFragment;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.aar.LogHelper;

import org.json.JSONObject;

class ServiceInfoCallback implements VolleyHttpRequest.IntergratedRequestInterface {

    @Override
    public void notifyErrorResult() {
    }

    final MainActivity mainActivity;

    ServiceInfoCallback(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void notifyResult(String result) {
        try {
            JSONObject jo = new JSONObject(result);
            // A missing result_code becomes -1, so the reply counts as unsuccessful and the
            // product fields are not read.
            int result_code = jo.has("result_code") ? jo.getInt("result_code") : -1;
            if (result_code == 0) {//정상
                mainActivity.bss_service_name = jo.getString("Product_name");
                LogHelper.e(MainActivity.TAG, "Product_name : " + mainActivity.bss_service_name);

                // getString throws if the key is absent, which jumps to the catch and also skips
                // the fragment refresh below.
                String product_cod = jo.getString("Product_cod");
                LogHelper.e(MainActivity.TAG, "Product_cod : " + product_cod);

                mainActivity.checkAvailableAutoPatyment(product_cod);
            }
            // This refresh runs for any result_code once parsing succeeds, not only on success.
            Fragment currentFragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.container);
            if (currentFragment instanceof HomeFragment) {   // 홈일 경우에만 ui 변경
                HomeFragment homeFragment = (HomeFragment) currentFragment;
                homeFragment.updateAtalkBssInfo();
            }
        } catch (Exception e) {
            LogHelper.e(MainActivity.TAG, "error REQUEST_GET_ATALK_SERVICE_INFO " + e.getMessage());
        }
    }
}
