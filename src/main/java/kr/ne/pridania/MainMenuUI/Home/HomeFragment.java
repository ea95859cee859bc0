/*
 * Builds the home screen: it loads the signed-in user from the local database and shows either a
 * personal or a company profile panel with service indicators. It pages the user's home menu items
 * through a ViewPager and loads an info banner page in a WebView. onCreateView reads userInfo
 * before building the menu list, and builds the list before the adapter, because menu labels,
 * filtering and the page count depend on member type and list size. The menu list is rebuilt from
 * the database after an edit, add or delete succeeds, and the adapter then recreates every page.
 * Indicators and the CID text read state held by MainActivity and change only when the host is
 * that activity.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.Component.CircleImageView;
import kr.ne.pridania.CustomDialog.SingleChoiceDialog;
import kr.ne.pridania.FirebaseChat.ChatUtil.ChatUtils;
import kr.ne.pridania.FirebaseOrganization.OrgUserInfo;
import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.WebClient.SSLWebViewContect;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

public class HomeFragment extends Fragment {
    private static final String TAG = HomeFragment.class.getSimpleName();
    public static final int DEFAULT_PAGE_MENU_CNT = 12;
    public static final int DEFAULT_PAGE_MENU_COL = 4;
    /**
     * Number of menu items shown on one ViewPager page. It starts at the default and is
     * overwritten from shared preferences in onCreateView and again after a successful edit
     * result. getMenuPageCount and the adapter's getItem both divide or step by it, so it must
     * stay positive.
     */
    private int pageMenuCnt = DEFAULT_PAGE_MENU_CNT;
    private ViewPager viewPager;
    /**
     * Menu items after filtering by member type, in database order. The adapter slices it into
     * pages, and refreshHomeMenu replaces it wholesale rather than editing it in place.
     */
    private ArrayList<HomeMenuModel> totalMenuList;
    private HomeMenuViewPagerAdapter homeMenuViewPagerAdapter;
    private String targetSite = null;
    private WebView mWebView;
    /**
     * True for ORG, CRM and CTI members. Each update method uses it to choose the _biz views over
     * the personal ones, so only one set of views is ever touched.
     */
    private boolean isCompanyUser = false;
    private boolean isNormalUser = false;
    private UserInfo userInfo;

    private ImageView app_log_atalk;
    private CircleImageView avatarImage_atalk;

    private TextView user_id_name;
    private TextView user_070_number;
    private TextView bss_service_name;
    private TextView balance;
    private TextView expiry_date;
    private TextView cidNumber;

    private ImageView app_log_biz;
    private CircleImageView avatarImage_biz;

    private TextView company_org_name;
    private TextView user_name;
    private TextView user_grade;
    private TextView user_070_number_biz;
    private TextView ext_number;

    private RelativeLayout call_forward_indicator;
    private RelativeLayout dnd_indicator;
    private RelativeLayout vms_indicator;
    private RelativeLayout call_record_indicator;

    private RelativeLayout call_forward_indicator_biz;
    private RelativeLayout dnd_indicator_biz;
    private RelativeLayout vms_indicator_biz;
    private RelativeLayout call_record_indicator_biz;
    private TextView cidNumber_biz;
    /**
     * Only logs the selected page. It is added in onCreateView and removed in onDestroyView, so it
     * lives exactly as long as the view.
     */
    ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            LogHelper.d(TAG, "onPageSelected = " + position);
        }
    };
    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult before
     * the fragment is created. The same launcher serves the menu edit screen and both add and edit
     * modes of the custom site screen. Any RESULT_OK re-reads the page size, which the edit screen
     * may have changed, and rebuilds the pages; other results leave the menu untouched.
     */
    ActivityResultLauncher<Intent> launcher_homeMenuEdit = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        LogHelper.d(TAG, "launcher_homeMenuEdit RESULT_OK");
                        pageMenuCnt = SharedPreferenceManager.getHomeMenuItemPageCnt(getContext());
                        refreshHomeMenu();

                    }
                }
            });
    /**
     * Fires on the local ACTION_GET_USER_INFO_LIST broadcast and posts updateUserInfo to the UI
     * thread, since it writes to views. It refreshes the profile panel once newer contact data has
     * arrived.
     */
    private BroadcastReceiver userInfoGetCompleteBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUserInfo();
                }
            });
        }
    };

    public static HomeFragment newInstance(String title, String contentText) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Read before the adapter exists so the first getCount call already uses the stored page
        // size.
        pageMenuCnt = SharedPreferenceManager.getHomeMenuItemPageCnt(getContext());

        // Must run before getHomeMenuListFromDB, which reads member_type, and before any update
        // method that reads user_id or user_sip_id.
        userInfo = DBManager.getInstance(getContext()).selectUserInfo();
        // ORG, CRM and CTI members all count as company users and get the _biz profile panel.
        if (userInfo.member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_ORG.getType())
                || userInfo.member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType())
                || userInfo.member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CTI.getType())) {
            isCompanyUser = true;
        }
        if (userInfo.member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_NORMAL.getType())) {
            isNormalUser = true;
        }

        viewPager = rootView.findViewById(R.id.view_pager);

        // 클릭이벤트
        rootView.findViewById(R.id.option_setting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).changeMainMenu(R.string.action_mainmenu_option);
                }
            }
        });
        rootView.findViewById(R.id.home_menu_edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.d(TAG, "onClick home_menu_edit_btn");
                Intent in = new Intent(getActivity(), HomeMenuEditActivity.class);
                in.putParcelableArrayListExtra("menuList", totalMenuList);
                launcher_homeMenuEdit.launch(in);
            }
        });


        // 메뉴 리스트 정보 가져오기
        getHomeMenuListFromDB();
        // Paired with the unregister call in onDestroyView, so user info updates only reach this
        // fragment while its views exist.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userInfoGetCompleteBroadcastReceiver, new IntentFilter("kr.ne.pridania.action.ACTION_GET_USER_INFO_LIST"));

        // Created after getHomeMenuListFromDB has filled totalMenuList, because getCount reads it
        // as soon as the adapter is attached.
        homeMenuViewPagerAdapter = new HomeMenuViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(homeMenuViewPagerAdapter);
        viewPager.addOnPageChangeListener(onPageChangeListener);

        TabLayout tabLayout = rootView.findViewById(R.id.tab_layout);
        // The second argument enables auto-refresh, so the page dots follow the adapter when
        // refreshHomeMenu changes the page count.
        tabLayout.setupWithViewPager(viewPager, true);


        bss_service_name = rootView.findViewById(R.id.bss_service_name);
        balance = rootView.findViewById(R.id.balance);
        expiry_date = rootView.findViewById(R.id.expiry_date);
        user_id_name = rootView.findViewById(R.id.user_id_name);
        user_070_number = rootView.findViewById(R.id.user_070_number);
        cidNumber = rootView.findViewById(R.id.cidNumber);
        app_log_atalk = rootView.findViewById(R.id.app_log_atalk);
        avatarImage_atalk = rootView.findViewById(R.id.avatarImage_atalk);

        company_org_name = rootView.findViewById(R.id.company_org_name);
        user_name = rootView.findViewById(R.id.user_name);
        user_grade = rootView.findViewById(R.id.user_grade);
        user_070_number_biz = rootView.findViewById(R.id.user_070_number_biz);
        ext_number = rootView.findViewById(R.id.ext_number);
        cidNumber_biz = rootView.findViewById(R.id.cidNumber_biz);
        app_log_biz = rootView.findViewById(R.id.app_log_biz);
        avatarImage_biz = rootView.findViewById(R.id.avatarImage_biz);

        call_forward_indicator = rootView.findViewById(R.id.call_forward_indicator);
        dnd_indicator = rootView.findViewById(R.id.dnd_indicator);
        vms_indicator = rootView.findViewById(R.id.vms_indicator);
        call_record_indicator = rootView.findViewById(R.id.call_record_indicator);

        call_forward_indicator_biz = rootView.findViewById(R.id.call_forward_indicator_biz);
        dnd_indicator_biz = rootView.findViewById(R.id.dnd_indicator_biz);
        vms_indicator_biz = rootView.findViewById(R.id.vms_indicator_biz);
        call_record_indicator_biz = rootView.findViewById(R.id.call_record_indicator_biz);

        // Every view field is looked up above before these calls, which write straight into them.
        // The service info request is sent first, but updateAtalkBssInfo shows whatever value the
        // activity holds at this moment.
        requestAtalkBssInfo();
        updateAtalkBssInfo();
        updateUserInfo();
        updateCallForwardService();
        updateDNDService();

        updateVMSForwardService();
        updateCallRecordService();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the host to re-check the DND and call forward state each time the screen returns.
        // The call record indicator is refreshed directly because it reads a local setting through
        // FunctionMenu.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).checkDNDModeActive();
            ((MainActivity) getActivity()).requestCheckCallForward();
            updateCallRecordService();
        }
    }

    /**
     * Shows the DND badge in whichever panel matches the user type, and hides it otherwise. When
     * the host is not MainActivity, visibility is left unchanged.
     */
    public void updateDNDService() {
        if (getActivity() instanceof MainActivity) {
            if (((MainActivity) getActivity()).isDNDModeActive()) {
                if (isCompanyUser) {
                    dnd_indicator_biz.setVisibility(View.VISIBLE);
                } else {
                    dnd_indicator.setVisibility(View.VISIBLE);
                }
            } else {

                if (isCompanyUser) {
                    dnd_indicator_biz.setVisibility(View.GONE);
                } else {
                    dnd_indicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Same pattern as updateDNDService, driven by the host's call forward flag.
     */
    public void updateCallForwardService() {
        if (getActivity() instanceof MainActivity) {
            if (((MainActivity) getActivity()).getCallForeard()) {
                if (isCompanyUser) {
                    call_forward_indicator_biz.setVisibility(View.VISIBLE);
                } else {
                    call_forward_indicator.setVisibility(View.VISIBLE);
                }
            } else {
                if (isCompanyUser) {
                    call_forward_indicator_biz.setVisibility(View.GONE);
                } else {
                    call_forward_indicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Same pattern, driven by the host's forced voicemail forward flag.
     */
    public void updateVMSForwardService() {
        if (getActivity() instanceof MainActivity) {
            if (((MainActivity) getActivity()).getForceVMSForeward()) {
                if (isCompanyUser) {
                    vms_indicator_biz.setVisibility(View.VISIBLE);
                } else {
                    vms_indicator.setVisibility(View.VISIBLE);
                }
            } else {
                if (isCompanyUser) {
                    vms_indicator_biz.setVisibility(View.GONE);
                } else {
                    vms_indicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Here the badge reflects whether call recording is supported in the current context, not a
     * live call state.
     */
    public void updateCallRecordService() {
        if (getActivity() instanceof MainActivity) {
            if (FunctionMenu.isSupportCallRecord(getContext())) {
                if (isCompanyUser) {
                    call_record_indicator_biz.setVisibility(View.VISIBLE);
                } else {
                    call_record_indicator.setVisibility(View.VISIBLE);
                }
            } else {
                if (isCompanyUser) {
                    call_record_indicator_biz.setVisibility(View.GONE);
                } else {
                    call_record_indicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Dispatches on isCompanyUser, so only the panel's own views are written.
     */
    public void updateUserInfo() {
        if (isCompanyUser) {
            updateUserInfo_biz();
        } else {
            updateUserInfo_atalk();
        }
    }

    public void updateUserInfo_atalk() {

        // Looks up the user's organisation record by user_id. It may be null, and every use below
        // checks for that.
        OrgUserInfo orgUserInfo = ManageAllContactInfo.getInstance(getContext()).getOrgUserInfoById(userInfo.user_id);

        user_id_name.setText(userInfo.user_id);

        // The user_id stays as the label unless the organisation record has a non-empty name that
        // differs from it.
        if (orgUserInfo != null && orgUserInfo.username != null && !TextUtils.isEmpty(orgUserInfo.username)) {
            if (!TextUtils.equals(orgUserInfo.username, userInfo.user_id)) {
                user_id_name.setText(orgUserInfo.username);
            }
        }

        user_070_number.setText(CommUtil.changePhoneNumberFormat(userInfo.user_sip_id));

        // The thumbnail replaces the app logo only when an avatar URL exists. Without one, nothing
        // is changed here, so an avatar already shown stays visible.
        if (orgUserInfo != null && !TextUtils.isEmpty(orgUserInfo.avatar_url)) {
            String avatarImageUrl = orgUserInfo.avatar_url;
            String thumbAvatarImageUrl = ChatUtils.convertThumbFullPath(avatarImageUrl);
            Glide.with(getContext()).load(thumbAvatarImageUrl).into(avatarImage_atalk);
            app_log_atalk.setVisibility(View.GONE);
            avatarImage_atalk.setVisibility(View.VISIBLE);
        }

        // The CID is shown as "(formatted number)". When it is empty, it is made INVISIBLE rather
        // than GONE, so the row keeps its space in the personal panel.
        if (getActivity() instanceof MainActivity) {
            String cidStr = ((MainActivity) getActivity()).getCidNumber();
            if (TextUtils.isEmpty(cidStr)) {
                cidNumber.setVisibility(View.INVISIBLE);
            } else {
                cidNumber.setText(String.format("(%s)", CommUtil.changePhoneNumberFormat(cidStr)));
                cidNumber.setVisibility(View.VISIBLE);
            }

        }

    }

    public void updateUserInfo_biz() {

        // Fills the company panel: group, name, grade, number, avatar, extension and CID, each
        // falling back to an empty value or hidden view when the organisation record lacks it.
        OrgUserInfo orgUserInfo = ManageAllContactInfo.getInstance(getContext()).getOrgUserInfoById(userInfo.user_id);

        String group_name = "";
        // getLastOrgGroupName derives a single group name from the stored groups value. With no
        // record or groups, group_name stays empty and the label is hidden below.
        if (orgUserInfo != null && orgUserInfo.groups != null && !TextUtils.isEmpty(orgUserInfo.groups)) {
            group_name = CommUtil.getLastOrgGroupName(orgUserInfo.groups);
        }

        if (TextUtils.isEmpty(group_name)) {
            company_org_name.setVisibility(View.GONE);
        } else {
            company_org_name.setText(group_name);
            company_org_name.setVisibility(View.VISIBLE);
        }

        String user_id = userInfo.user_id;

        // Falls back to the raw user_id when the record has no name.
        String username = user_id;
        if (orgUserInfo != null && orgUserInfo.username != null && !TextUtils.isEmpty(orgUserInfo.username)) {
            username = orgUserInfo.username;
        }
        user_name.setText(username);

        String grade = "";
        // The grade becomes an empty string rather than being hidden, so the text view is cleared
        // but keeps its place.
        if (orgUserInfo != null && orgUserInfo.grade != null && !TextUtils.isEmpty(orgUserInfo.grade)) {
            grade = orgUserInfo.grade;
        }
        user_grade.setText(grade);

        user_070_number_biz.setText(CommUtil.changePhoneNumberFormat(userInfo.user_sip_id));

        // As in the personal panel, the logo is swapped for the avatar only when a URL exists.
        if (orgUserInfo != null && !TextUtils.isEmpty(orgUserInfo.avatar_url)) {
            String avatarImageUrl = orgUserInfo.avatar_url;
            String thumbAvatarImageUrl = ChatUtils.convertThumbFullPath(avatarImageUrl);
            Glide.with(getContext()).load(thumbAvatarImageUrl).into(avatarImage_biz);
            app_log_biz.setVisibility(View.GONE);
            avatarImage_biz.setVisibility(View.VISIBLE);
        }

        // The extension is formatted like a phone number and hidden entirely when missing.
        String ext = "";
        if (orgUserInfo != null && orgUserInfo.ext != null && !TextUtils.isEmpty(orgUserInfo.ext)) {
            ext = orgUserInfo.ext;
        }
        if (TextUtils.isEmpty(ext)) {
            ext_number.setVisibility(View.GONE);
        } else {
            ext_number.setText(CommUtil.changePhoneNumberFormat(ext));
            ext_number.setVisibility(View.VISIBLE);
        }

        if (getActivity() instanceof MainActivity) {
            String cidStr = ((MainActivity) getActivity()).getCidNumber();
            if (TextUtils.isEmpty(cidStr)) {
                // Unlike the personal panel, an empty CID collapses the view with GONE.
                cidNumber_biz.setVisibility(View.GONE);
            } else {
                cidNumber_biz.setText(String.format("(%s)", CommUtil.changePhoneNumberFormat(cidStr)));
                cidNumber_biz.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Rebuilds totalMenuList from the stored rows, giving each a display name, icon, support flag
     * and badge count. NORMAL members hit continue on every row, so their list always ends up
     * empty and no pages exist. Member types other than NORMAL, ORG, CRM and CTI are logged and
     * skipped.
     */
    private void getHomeMenuListFromDB() {
        List<HomeMenuModel> menuList = DBManager.getInstance(getActivity().getApplicationContext()).getHomeMenuList();
        totalMenuList = new ArrayList<HomeMenuModel>();
        for (int inx = 0; inx < menuList.size(); inx++) {
            HomeMenuModel menu = menuList.get(inx);
            String menuId = menu.menuId;
            // A menuId that is not a constant of the chosen enum makes valueOf throw, and the
            // catch only logs it. Such a row still falls through and is added with whatever name
            // and icon it already had. A continue inside the try skips the add.
            try {
                if (userInfo.member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_NORMAL.getType())) {
                    // 홈메뉴 리스트를 보이지 않는다.
                    continue;
                } else if (menuId.startsWith("custome-site-")) {
                    // Rows whose id starts with "custome-site-" are user-added sites. They show
                    // their stored site name with a generic link icon, whatever the member type.
                    menu.menuName = menu.siteName;
                    menu.iconResId = R.drawable.ic_link_home;
                } else if (userInfo.member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_ORG.getType())) {
                    // ORG members resolve the name and icon from the ATALK_BIZ_ORG enum, while CRM
                    // and CTI members use the ATALK_BIZ_CTI enum below.
                    menu.menuName = getString(HomeMenuHelper.HOME_MENU_ENUM_ATALK_BIZ_ORG.valueOf(menuId).getMenuNameResId());
                    menu.iconResId = HomeMenuHelper.HOME_MENU_ENUM_ATALK_BIZ_ORG.valueOf(menuId).getMenuIconResId();
                } else if (userInfo.member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType())
                        || userInfo.member_type.equals(CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CTI.getType())) {
                    menu.menuName = getString(HomeMenuHelper.HOME_MENU_ENUM_ATALK_BIZ_CTI.valueOf(menuId).getMenuNameResId());
                    menu.iconResId = HomeMenuHelper.HOME_MENU_ENUM_ATALK_BIZ_CTI.valueOf(menuId).getMenuIconResId();
                } else {
                    LogHelper.e(TAG, "no support home menu member type = " + userInfo.member_type);
                    continue;
                }
            } catch (Exception e) {
                // 없는 메뉴
                LogHelper.e(TAG, "err getHomeMenuListFromDB = " + e.getMessage());
            }

            // Support and badge count are computed fresh on each rebuild, so a refresh also
            // updates badges.
            boolean isSupportMenu = HomeMenuHelper.isSupportHomeMenu(getActivity(), menuId);
            int badgeCnt = HomeMenuHelper.getHomeMenuBadgeCnt(getActivity(), menuId);
            menu.isSupportMenu = isSupportMenu;
            menu.badgeCnt = badgeCnt;
            totalMenuList.add(menu);
        }
    }

    private int getMenuPageCount() {
        // Ceiling division. For example, 13 items with 12 per page gives 13 / 12 = 1 with
        // remainder 1, so 2 pages. 24 items gives exactly 2 pages, and an empty list gives 0
        // pages.
        int pageCnt = totalMenuList.size() / pageMenuCnt;
        if (totalMenuList.size() % pageMenuCnt > 0) {
            pageCnt += 1;
        }
        return pageCnt;
    }

    public void refreshHomeMenu() {
        getHomeMenuListFromDB();
        // The list must be replaced before notifying, because getCount and getItem read
        // totalMenuList during the refresh.
        homeMenuViewPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The banner page variant depends on a host flag; outside MainActivity the normal page is
        // used.
        boolean isBannerTest = false;

        if (getActivity() instanceof MainActivity) {
            isBannerTest = ((MainActivity) getActivity()).isBannerTest();
        }

        // The panel choice here comes from CommUtil.isNormalLoginUser, not from isCompanyUser, so
        // both tests decide which panel appears.
        if (CommUtil.isNormalLoginUser(getContext())) {
            View topInfoAtalk = view.findViewById(R.id.top_info_atalk);
            topInfoAtalk.setVisibility(View.VISIBLE);
        } else {
            View topInfoBiz = view.findViewById(R.id.top_info_biz);
            topInfoBiz.setVisibility(View.VISIBLE);
        }

        // targetSite must be set before initWebView, which loads it as its last step.
        targetSite = "https://app-host.example/appbanner/content_app_info_biz.html?DEVICE_TYPE=A";

        if (isBannerTest) {
            targetSite = "https://app-host.example/appbanner/content_app_info_biz_sample.html?DEVICE_TYPE=A";
        }

        // Runs in onViewCreated, after onCreateView has finished, so the views already exist.
        mWebView = view.findViewById(R.id.webView);
        initWebView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.d(TAG, "onDestroyView");
        // Undoes both registrations made in onCreateView. Otherwise a later user info broadcast
        // would run updateUserInfo against views that no longer exist.
        viewPager.removeOnPageChangeListener(onPageChangeListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userInfoGetCompleteBroadcastReceiver);
    }

    private void initWebView() {


        LogHelper.d(TAG, "initWebView");
        // JavaScript is enabled so the banner page can call the homeBridge object added below. DOM
        // and database storage are on, while form data saving and caching are off, so each load
        // fetches the page fresh.
        WebSettings mWebSettings = mWebView.getSettings();

        // 자바스크립트 허용
        mWebSettings.setJavaScriptEnabled(true);

        // 화면 맞추기
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);

        // 인코딩
        mWebSettings.setDefaultTextEncodingName("UTF-8");
        // 폼 데이터 저장 안함
        mWebSettings.setSaveFormData(false);
        // 저장소 사용
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDomStorageEnabled(true);

        // 웹뷰 캐시 사용 안함
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Uses the app's SSLWebViewContect client for loading; these overrides only add logging
        // around page start and finish.
        mWebView.setWebViewClient(new SSLWebViewContect() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogHelper.d(TAG, "onPageFinished = " + url);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogHelper.d(TAG, "onPageStarted = " + url);
            }
        });
        // Exposes two calls to the banner page's JavaScript under the name "homeBridge": open an
        // external URL, or jump to a home menu entry.
        HomeBridge homeBridge = new HomeBridge();
        homeBridge.setHomeBridgeInterface(new HomeBridge.HomeBridgeInterface() {
            @Override
            public void goWebSite(String web_site_url) {

                // Bridge calls do not arrive on the UI thread, so both callbacks post their work
                // to it.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(web_site_url));
                            // Opens the URL in whatever app handles ACTION_VIEW, in a new task. A
                            // malformed URL or no handling app only produces a log line.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            LogHelper.e(TAG, "goWebSite error : " + e.getMessage());
                        }
                    }
                });

            }

            @Override
            public void goMenu(String menu_item) {
                // Routes to goJumpMenu, which ignores menu ids the current user does not support.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goJumpMenu(menu_item);
                    }
                });

            }
        });

        mWebView.addJavascriptInterface(homeBridge, "homeBridge");

        // Loads the banner chosen in onViewCreated; caching is disabled above, so it is fetched
        // from the network each time.
        mWebView.loadUrl(targetSite);


    }

    private void goJumpMenu(String menu_item) {
        LogHelper.d(TAG, "goJumpMenu - menu_item : " + menu_item);
        // Checks support first, so a page-supplied id that is unknown or unavailable does nothing.
        if (HomeMenuHelper.isSupportHomeMenu(getActivity(), menu_item)) {
            HomeMenuHelper.goTargetHomeMenu(getActivity(), menu_item);
        }
    }

    private void showSelectBGPopup(int index) {

        final int mode = index;

        View alertView = getLayoutInflater().inflate(R.layout.layout_dev_input_bg, null);

        EditText input_color = alertView.findViewById(R.id.input_color);

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity(), R.style.AlertDialogeTheme);
        alertDlg.setView(alertView);
        alertDlg.setCancelable(true);
        alertDlg.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDlg.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input_color_str = input_color.getText().toString().trim();
                if (input_color_str == null || input_color_str.isEmpty()) {

                } else {
                    input_color_str = "#" + input_color_str;

                    try {
                        int color_val = Color.parseColor(input_color_str);
                        if (mode == 0) {
                            View top_info_biz = getView().findViewById(R.id.top_info_biz);
                            top_info_biz.setBackgroundColor(color_val);
                        } else if (mode == 1) {
                            View user_070_number_biz = getView().findViewById(R.id.user_070_number_biz);
                            user_070_number_biz.setBackgroundColor(color_val);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });
        alertDlg.show();
    }

    /**
     * Mode 0 opens the site screen to add a new site. A successful result rebuilds the menu
     * through the shared launcher.
     */
    public void goAddCustomSiteActivity() {
        LogHelper.d(TAG, "goAddCustomSiteActivity");
        Intent in = new Intent(getActivity(), AddSiteHomeMenuActivity.class);
        in.putExtra("mode", 0);
        launcher_homeMenuEdit.launch(in);
    }

    public void selectCustomSiteOptionMenu(HomeMenuModel menu) {
        LogHelper.d(TAG, "goAddCustomSiteActivity");
        ArrayList<String> selectOptionList = new ArrayList<>();
        selectOptionList.add(getString(R.string.menu_edit));
        selectOptionList.add(getString(R.string.menu_delete));
        // Offers edit at index 0 and delete at index 1, with -1 meaning no option is preselected.
        SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(getContext(), menu.menuName, selectOptionList, -1);
        singleChoiceDialog.setResultCallback(new SingleChoiceDialog.SelectSingleChoiceInterface() {
            @Override
            public void notifySelectedMenu(int selectedMenu) {
                // Edit reopens the site screen in mode 1 with the chosen menu in a bundle. Delete
                // removes it directly. Any other index, such as a dismissal, does nothing.
                if (selectedMenu == 0) {
                    Intent in = new Intent(getActivity(), AddSiteHomeMenuActivity.class);
                    in.putExtra("mode", 1);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("editMenu", menu);
                    in.putExtra("editBundle", bundle);
                    launcher_homeMenuEdit.launch(in);
                } else if (selectedMenu == 1) {
                    deleteHomeMenu(menu.menuId);
                }
            }
        });
        singleChoiceDialog.showDlg();


    }

    private void deleteHomeMenu(String menuId) {
        // Deletes the row by menuId, confirms with a toast, then rebuilds the list so the item
        // disappears and the page count may shrink.
        DBManager.getInstance(getActivity()).deleteOneHomeMenu(menuId);
        Toast.makeText(getActivity(), R.string.common_delete_success, Toast.LENGTH_SHORT).show();
        refreshHomeMenu();

    }

    /**
     * Pages are fragments built from slices of totalMenuList. The state adapter can drop and
     * recreate off-screen pages from getItem at any time.
     */
    private class HomeMenuViewPagerAdapter extends FragmentStatePagerAdapter {

        public HomeMenuViewPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return getMenuPageCount();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // The slice for a page runs from position * pageMenuCnt to the end of that page or of
            // the list. For example, with 13 items and 12 per page, page 1 covers indices 12 to
            // 13, which is one item.
            int totalCnt = totalMenuList.size();
            int startInx = position * pageMenuCnt;
            int endInx = Math.min(startInx + pageMenuCnt, totalCnt);

            ArrayList<HomeMenuModel> curPageMenuList = new ArrayList<HomeMenuModel>();
            // The slice is copied into a new list, so the page keeps its own list even after
            // totalMenuList is replaced.
            for (HomeMenuModel menu : totalMenuList.subList(startInx, endInx)) {
                curPageMenuList.add(menu);
            }

            return HomeMenuPageFragment.newInstance(false, curPageMenuList);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, so
            // refreshed names, badges and order appear even on pages already shown.
            return POSITION_NONE;
        }
    }

    /**
     * Asks the host to fetch service info. The result is shown only when updateAtalkBssInfo is
     * called again.
     */
    private void requestAtalkBssInfo() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).requestServiceInfo();
        }
    }

    public void updateAtalkBssInfo() {
        if (getActivity() instanceof MainActivity) {
            // Copies the host's current service name field into the label.
            bss_service_name.setText(((MainActivity) getActivity()).bss_service_name);
        }
    }
}
