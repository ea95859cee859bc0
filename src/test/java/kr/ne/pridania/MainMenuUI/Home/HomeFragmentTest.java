/*
 * Robolectric tests that drive the home screen MainActivity shows for a stored user. They check
 * which top panel appears, how many menu pages the ViewPager holds, and how custom site rows in
 * DBManager add pages. They also follow the edit, add, open and delete flows of the first grid
 * page, and the banner WebView bridge that swaps the container fragment and clears the callback
 * badge. Each test stores its user before building MainActivity, because the screen reads that
 * user while it is set up. Screens started from home are built from the captured intent, and their
 * result code is handed back through the activity shadow.
 */
package kr.ne.pridania.MainMenuUI.Home;

import static kr.ne.pridania.AppTestSupport.context;
import static kr.ne.pridania.AppTestSupport.idleFor;
import static kr.ne.pridania.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import kr.ne.pridania.AppTestSupport;
import kr.ne.pridania.MainMenuUI.CallBack.CallBackFragment;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.db.DBManager;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Set by launch or directly by a test; every helper below reads views from it, so it must be
     * built before they are called.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    /**
     * Stores the user first, then builds and sets up MainActivity, and idles 300 ms so that posted
     * work on the main looper runs.
     */
    private void launch(String userId) throws Exception {
        AppTestSupport.storeUser(userId);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(300);
        // Empties the queue of started intents, so later getNextStartedActivity calls return only
        // intents the test's own clicks caused.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the permission request of the start
        }
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if it is
     * absent from the current layout.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.view_pager);
    }

    /**
     * Looks up the home fragment in R.id.container and walks its child fragments in manager order,
     * returning the first HomeMenuPageFragment whose root GridView has items. It returns null when
     * no page has items, for example when the pager has zero pages.
     */
    private GridView firstPageGrid() {
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment page : home.getChildFragmentManager().getFragments()) {
            if (page instanceof HomeMenuPageFragment && page.getView() != null && ((GridView) page.getView()).getCount() > 0) {
                return (GridView) page.getView();
            }
        }
        return null;
    }

    /** Finishes the screen the home screen started and hands its result back. */
    private void returnResult(Activity screen, Intent started) throws Exception {
        // Only the result code travels back; the data intent is null. The 300 ms idle lets the
        // home screen reload before the test asserts.
        shadowOf(activity).receiveResult(started, shadowOf(screen).getResultCode(), null);
        idleFor(300);
    }

    @Test
    public void aBizUserSeesTheBizPanelServiceNameAndIndicators() throws Exception {
        launch("kim");
        // Polls for up to 5000 ms, because the user name and service name are filled in after
        // setup rather than during it.
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.user_name).equals("김민수") && text(R.id.bss_service_name).length() > 0;
            }
        }, 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_info_biz).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.top_info_atalk).getVisibility());
        assertEquals("영업부", text(R.id.company_org_name));
        assertEquals("과장", text(R.id.user_grade));
        assertEquals("1001", text(R.id.ext_number));
        assertEquals("비즈 오피스 10", text(R.id.bss_service_name));
        // The biz-panel indicators differ per flag for this user: call forwarding and call
        // recording show, voice mail stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_forward_indicator_biz).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vms_indicator_biz).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_record_indicator_biz).getVisibility());
        // This user gets exactly one home menu page.
        assertEquals(1, pager().getAdapter().getCount());
    }

    @Test
    public void aNormalUserSeesThePlainPanelAndNoMenuPages() throws Exception {
        launch("lee");
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the plain user's service name, which arrives asynchronously like the
                // biz one.
                return text(R.id.bss_service_name).equals("개인 요금제");
            }
        }, 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_info_atalk).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.top_info_biz).getVisibility());
        // The plain panel shows the login id itself rather than a display name.
        assertEquals("lee", text(R.id.user_id_name));
        // No menu pages are built for this user, so firstPageGrid would return null here.
        assertEquals(0, pager().getAdapter().getCount());
    }

    @Test
    public void customSitesAddPagesAndAnEditWithANewPageSizeReloadsThePager() throws Exception {
        AppTestSupport.storeUser("park");
        DBManager.getInstance(context()).getHomeMenuList();
        // Adds twelve custom site rows, with ids built from CUSTOM_SITE_PREFIX plus the index,
        // before the activity exists, so the first load already sees them and splits them over two
        // pages.
        for (int i = 0; i < 12; i++) {
            DBManager.getInstance(context()).insertHomeMenu(HomeMenuHelper.CUSTOM_SITE_PREFIX + i, "사이트" + i, "https://site" + i + ".example");
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(300);
        assertEquals(2, pager().getAdapter().getCount());

        activity.findViewById(R.id.home_menu_edit_btn).performClick();
        // The edit button starts HomeMenuEditActivity; the captured intent is reused both to build
        // that screen and to route its result back.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        HomeMenuEditActivity editActivity = Robolectric.buildActivity(HomeMenuEditActivity.class, edit).setup().get();
        ListView menus = editActivity.findViewById(R.id.menu_edit_list);
        // Builds row 0 straight from the adapter rather than from a laid-out list, and clicks its
        // down button to reorder the menus.
        menus.getAdapter().getView(0, null, menus).findViewById(R.id.menu_down_btn).performClick();
        ((Spinner) editActivity.findViewById(R.id.page_cnt_spinner)).setSelection(0);
        // Spinner position 0 selects a different page size, which is what makes the save trigger a
        // full pager reload.
        editActivity.findViewById(R.id.save_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editActivity).getResultCode());
        returnResult(editActivity, edit);

        // The same items now span four pages instead of two, showing the new page size took effect
        // after the result came back.
        assertEquals(4, pager().getAdapter().getCount());
        // After the reorder, both the stored order and the first grid item start with the custom
        // site of index 0.
        assertEquals(HomeMenuHelper.CUSTOM_SITE_PREFIX + "0", DBManager.getInstance(context()).getHomeMenuList().get(0).menuId);
        assertEquals("사이트0", ((HomeMenuModel) firstPageGrid().getAdapter().getItem(0)).menuName);
    }

    @Test
    public void aSiteIsAddedOpenedAndDeleted() throws Exception {
        launch("kim");
        // For this user the first grid starts with two items, and position 1 is the tile that
        // opens AddSiteHomeMenuActivity.
        GridView grid = firstPageGrid();
        grid.performItemClick(null, 1, 1);
        Intent add = shadowOf(activity).getNextStartedActivity();
        AddSiteHomeMenuActivity addActivity = Robolectric.buildActivity(AddSiteHomeMenuActivity.class, add).setup().get();
        ((EditText) addActivity.findViewById(R.id.site_name_input)).setText("사내 위키");
        ((EditText) addActivity.findViewById(R.id.site_url_input)).setText("https://wiki.example");
        addActivity.findViewById(R.id.save_btn).performClick();
        // Saving the new site and returning the result makes the home screen rebuild the grid, so
        // the grid is fetched again afterwards.
        returnResult(addActivity, add);

        grid = firstPageGrid();
        // The new site takes position 1, so the grid grows from two items to three.
        assertEquals(3, grid.getCount());
        HomeMenuModel site = (HomeMenuModel) grid.getAdapter().getItem(1);
        assertEquals("사내 위키", site.menuName);
        // The same position now opens the site: an ACTION_VIEW intent whose data is the URL just
        // entered.
        grid.performItemClick(null, 1, 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://wiki.example", view.getDataString());

        // Invokes the long-click listener directly; it opens a list dialog whose item 1 is the
        // delete choice picked next.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        idleFor(300);
        assertEquals(2, firstPageGrid().getCount());
        // The grid shows one item more than the stored list holds, because the add tile at
        // position 1 is part of the grid but not of the stored list.
        assertEquals(1, DBManager.getInstance(context()).getHomeMenuList().size());
    }

    @Test
    public void theBannerBridgeOpensSupportedMenusOnlyAndTheCallbackBadgeClearsAfterwards() throws Exception {
        // Records one unread callback before launch, so that the first grid item shows its badge
        // when the screen is first built.
        CommUtil.addUnreadCallbackCnt(context(), false);
        launch("kim");
        assertEquals(View.VISIBLE, callbackBadge().getVisibility());
        // Fetches the object registered on the banner WebView under the name homeBridge, and calls
        // it the way page script would.
        HomeBridge bridge = (HomeBridge) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("homeBridge");
        // "CHAT" leaves HomeFragment in the container and starts no activity, so only supported
        // menu names act.
        bridge.goMenu("CHAT");
        idleFor(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // "CALLBACK" replaces the container with CallBackFragment; going back to home then
        // rebuilds the grid, and the badge is gone.
        bridge.goMenu("CALLBACK");
        idleFor(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CallBackFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        idleFor(300);
        assertEquals(View.GONE, callbackBadge().getVisibility());
    }

    /**
     * Builds item 0's view fresh from the adapter, so the badge reflects the adapter's current
     * data and not a stale row; item 0 is taken to be the callback menu.
     */
    private View callbackBadge() {
        GridView grid = firstPageGrid();
        return grid.getAdapter().getView(0, null, grid).findViewById(R.id.home_menu_badge);
    }
}
