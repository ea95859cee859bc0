/*
 * Shows a customer's details from the call screen by placing CRMDetailViewFragment into
 * R.id.container. onCreate reads the caller number, a CRMUserInfo parcelable and a token from the
 * intent, and only a missing or empty caller closes the screen. The user info and token are
 * forwarded to the fragment as arguments, and pressing back restarts the calling service for the
 * caller.
 */
package kr.ne.pridania.MainMenuUI.Settings.CRM;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.CRMCallingService;
import kr.ne.pridania.aar.LogHelper;

/**
 * 통화화면에서 고객 상세 정보를 볼 수 있는 화면
 */

public class CRMDetailViewActivity extends BaseAppCompatActivity {
    private static final String TAG = CRMDetailViewActivity.class.getSimpleName();

    public static final String CRM_USER_DATA = "crm_user_data";
    public static final String ACCESS_TOKEN = "token";

    private static final int FRAGMENT_MAIN = 0;

    private CRMUserInfo mCrmUserInfo;
    private String mAccessToken;
    private String mReceivedNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_detail_view);

        // The caller is read with a literal key, unlike the other two extras. It is the only value
        // checked, so a null user info or token is passed on to the fragment unchanged.
        mReceivedNumber = getIntent().getStringExtra("caller");
        mCrmUserInfo = getIntent().getParcelableExtra(CRM_USER_DATA);
        mAccessToken = getIntent().getStringExtra(ACCESS_TOKEN);
        if(mReceivedNumber == null || mReceivedNumber.isEmpty()){
            LogHelper.e(TAG, "no mReceivedNumber.. finish");
            finish();
            return;
        }
        LogHelper.d(TAG, "onCreate mReceivedNumber = " + mReceivedNumber);
        setTitle(R.string.crm_customer_info2);
        createFragment(selectFragment(FRAGMENT_MAIN));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        //통화 화면으로 이동
        CRMCallingService.startCRMService(this, mReceivedNumber);
    }

    /**
     * Only FRAGMENT_MAIN builds a fragment. Any other value returns null, and createFragment then
     * does nothing.
     */
    private Fragment selectFragment(int fragmentType){
        Fragment fragment = null;
        switch (fragmentType){
            case FRAGMENT_MAIN:
                fragment = CRMDetailViewFragment.getInstance();
                Bundle arguments = new Bundle();
                arguments.putParcelable(CRM_USER_DATA, mCrmUserInfo);
                arguments.putString(ACCESS_TOKEN, mAccessToken);
                fragment.setArguments(arguments);
                break;
        }
        return fragment;
    }

    private void createFragment(Fragment fragment) {
        if(fragment == null){
            return;
        }
        // A failed transaction is only logged and the container stays empty. For example,
        // committing after the state has been saved throws IllegalStateException.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.commit();
        } catch (Exception e) {
            LogHelper.e(TAG, "Error createFragment " + e.getMessage());
        }
    }
}
