/*
 * Lets the user register a new customer from the call screen for the number handed in by intent,
 * then sends it to the server and returns to the calling service. onCreate needs both the number
 * and the token extras and closes the screen if either is missing or empty. The phone field is
 * pre-filled with that number, and the radio group sets the share scope. Saving checks the name
 * and phone, builds a fixed form of customer fields, and posts it through AsyncSettingsServerHttp.
 * A successful result reopens the calling service and closes the screen, while a failure only
 * shows a toast.
 */
package kr.ne.pridania.MainMenuUI.Settings.CRM;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.collection.SimpleArrayMap;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.AsyncSettingsServerHttp;
import kr.ne.pridania.Service.CRMCallingService;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * 통화화면에서 신규 고객 생성하는 화면
 */

public class CRMCreateUserActivity extends BaseAppCompatActivity {
    private static final String TAG = CRMCreateUserActivity.class.getSimpleName();
    /**
     * Intent extra keys that callers must fill; ACCESS_TOKEN uses the same "token" key as
     * CRMDetailViewActivity.
     */
    public static final String NUMBER = "number";
    public static final String ACCESS_TOKEN = "token";

    private String mAccessToken;
    private String number;
    /**
     * Share scope sent as addr_gubun. It stays "PUB" until the radio group reports share_pri, and
     * a checked id that is neither radio button leaves the last value in place.
     */
    private String addr_gubun = "PUB";

    private RadioGroup group_share;
    private EditText userNameInput;
    private EditText telInput;
    private EditText emailInput;
    private EditText memoInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_create_view);

        number = getIntent().getStringExtra(NUMBER);
        mAccessToken = getIntent().getStringExtra(ACCESS_TOKEN);
        // Both extras are required. These early returns come before setComponent, so no view
        // fields are bound when the activity finishes here.
        if(number == null || number.isEmpty()){
            LogHelper.e(TAG, "no number.. finish");
            finish();
            return;
        }

        if(mAccessToken == null || mAccessToken.isEmpty()){
            LogHelper.e(TAG, "no mAccessToken.. finish");
            finish();
            return;
        }

        LogHelper.d(TAG, "onCreate number = " + number);
        setTitle(R.string.crm_register_customer);
        // setComponent must run first because setEvent and setValue use the views it binds.
        setComponent();
        setEvent();
        setValue();
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen first, and the service is then started with the same number
        // this screen was opened for.
        super.onBackPressed();

        //통화 화면으로 이동
        CRMCallingService.startCRMService(this, number);
    }

    private void setComponent(){
        group_share = findViewById(R.id.group_share);
        userNameInput = findViewById(R.id.userNameInput);
        telInput = findViewById(R.id.telInput);
        emailInput = findViewById(R.id.emailInput);
        memoInput = findViewById(R.id.memoInput);
    }

    private void setEvent(){
        group_share.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.share_pub){
                    addr_gubun = "PUB";
                } else if(checkedId == R.id.share_pri){
                    addr_gubun = "PRI";
                }
                LogHelper.d(TAG, "addr_gubun = " + addr_gubun);
            }
        });
    }

    private void setValue(){
        // The user may edit this pre-filled value. The edited text is sent as addr_tel, but the
        // unchanged number is still what the calling service gets afterwards.
        telInput.setText(number);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crm_add_user_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every item returns true, so any selection is consumed; only menu_save acts, and only
        // after validation passes.
        if(id == R.id.menu_save){
            if(checkNewCRMUserInfo()){
                //cti 고객 등록 요청
                requestInsertNewCRMUser();
            }
        }
        return true;
    }

    /**
     * Only the name and phone are required, and a value of spaces passes because isEmpty does not
     * trim. Email and memo may be left empty and are then sent as empty strings.
     */
    private boolean checkNewCRMUserInfo(){
        if(userNameInput.getText().toString().isEmpty()){
            Toast.makeText(this, R.string.contact_alert_dialog_input_name, Toast.LENGTH_SHORT).show();
            return false;
        }
        if(telInput.getText().toString().isEmpty()){
            Toast.makeText(this, R.string.contact_alert_dialog_input_mobile, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void requestInsertNewCRMUser(){
        DBManager dbManager = DBManager.getInstance(this);
        // user_id is used twice: it is sent as userid, and it is looked up to fill addr_username.
        final String user_id = dbManager.selectUserInfo().user_id;
        String company = SharedPreferenceManager.getMyCompany(this);

        SimpleArrayMap<String, String> postParams = new SimpleArrayMap<>();
        // Only the share scope, name, phone, email and memo come from the screen. The creator
        // name, creation date, user id, company and token are filled in by the code. Every other
        // key is either an empty string or a fixed default such as sex "M", gubun "person",
        // "solar", marry "N" and the three opt-in flags "Y".
        postParams.put("addr_gubun", addr_gubun);
        postParams.put("addr_member_no", "");
        postParams.put("addr_company_no", "");
        postParams.put("addr_member_name", userNameInput.getText().toString());
        postParams.put("addr_birth", "");
        postParams.put("addr_sex", "M");
        postParams.put("addr_member_status", "");
        postParams.put("addr_tel", telInput.getText().toString());
        postParams.put("addr_mobile", "");
        postParams.put("addr_fax", "");
        postParams.put("addr_member_gubun", "person");
        postParams.put("addr_member_group", "");
        postParams.put("addr_member_grade", "");
        postParams.put("addr_member_agent", "");
        postParams.put("zip_code", "");
        postParams.put("addr_address1", "");
        postParams.put("addr_address2", "");
        postParams.put("addr_email", emailInput.getText().toString());
        postParams.put("addr_birthday", "");
        postParams.put("radio_birthday", "solar");
        postParams.put("addr_marry", "");
        postParams.put("radio_marry", "N");
        postParams.put("addr_marketing_yn", "Y");
        postParams.put("addr_email_yn", "Y");
        postParams.put("addr_sms_yn", "Y");
        postParams.put("addr_manager", "");
        postParams.put("addr_username", ManageAllContactInfo.getInstance(this).getUserNameByID(user_id));
        // The creation date is formatted from the current time by CommUtil.getDateString2.
        postParams.put("addr_create_date", CommUtil.getDateString2(System.currentTimeMillis()));
        postParams.put("addr_modify_date", "");
        postParams.put("addr_memo", memoInput.getText().toString());
        postParams.put("addr_custom1", "");
        postParams.put("addr_custom2", "");
        postParams.put("addr_custom3", "");
        postParams.put("addr_custom4", "");
        postParams.put("addr_custom5", "");
        postParams.put("addr_custom6", "");
        postParams.put("addr_custom7", "");
        postParams.put("addr_custom8", "");
        postParams.put("addr_custom9", "");
        postParams.put("addr_custom10", "");
        postParams.put("addr_custom11", "");
        postParams.put("addr_custom12", "");
        postParams.put("addr_custom13", "");
        postParams.put("addr_custom14", "");
        postParams.put("addr_custom15", "");
        postParams.put("userid", user_id);
        postParams.put("company", company);
        postParams.put("oauth_token", mAccessToken);

        // 125 is passed as the constructor's first argument along with the form. The listener is
        // attached before execute so that the result reaches notifyResult.
        AsyncSettingsServerHttp asyncSettingsServerHttp = new AsyncSettingsServerHttp(125, postParams);
        asyncSettingsServerHttp.setInsertCRMInterface(new AsyncSettingsServerHttp.InsertCRMInterface() {
            @Override
            public void notifyResult(boolean result) {
                // On success the calling service is restarted with the original number before
                // finish. On failure the screen stays open with its input, so the user can save
                // again.
                if(result){
                    Toast.makeText(CRMCreateUserActivity.this, R.string.common_registered, Toast.LENGTH_SHORT).show();

                    //통화 화면으로 이동
                    CRMCallingService.startCRMService(CRMCreateUserActivity.this, number);
                    finish();
                } else {
                    Toast.makeText(CRMCreateUserActivity.this, R.string.common_register_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });
        asyncSettingsServerHttp.execute();
    }
}
