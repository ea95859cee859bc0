package kr.ne.pridania.MainMenuUI.CallBack;

import static kr.ne.pridania.AppTestSupport.idleFor;
import static kr.ne.pridania.AppTestSupport.idleUntil;
import static kr.ne.pridania.AppTestSupport.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import kr.ne.pridania.AppTestSupport;
import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;

@RunWith(RobolectricTestRunner.class)
public class CallBackFragmentTest {
    /**
     * Kept so the stop-and-resume test can drive the activity's lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView callbackList;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        AppTestSupport.storeUser("kim");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.changeMainMenu(R.string.action_mainmenu_callback);
        // Waits up to 5 s for the list to exist and show rows; the result is not asserted, so
        // setUp goes on even if the list stays empty.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                callbackList = activity.findViewById(R.id.callbackList);
                return callbackList != null && callbackList.getCount() > 0;
            }
        }, 5000);
        // Drains activities started during startup, so later getNextStartedActivity calls see only
        // what the tests trigger.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the permission request of the start
        }
    }

    /** A callback of acme that only this test's searches find. */
    private static JSONObject addCallback(String name, int index, Object status, String agentId) throws Exception {
        // The number is a fixed prefix followed by 1000 + index, so index 5 gives 01040001005;
        // status and agent vary, and the other columns are fixed or JSON null.
        JSONObject row = new JSONObject().put("index_id", name + index).put("company", "acme")
                .put("callback_customer_name", name + index).put("callback_number", "0104000" + (1000 + index))
                .put("callback_time", "2026-12-16 09:00:00").put("create_date", "2026-12-16 09:00:00")
                .put("hunt_name", "대표번호").put("hunt_number", "15881234").put("status", status)
                .put("status_reason", JSONObject.NULL).put("agent_id", agentId == null ? JSONObject.NULL : agentId)
                .put("agent_name", JSONObject.NULL).put("callback_duration", JSONObject.NULL).put("callback_end_time", JSONObject.NULL);
        // The stub's data is changed under its lock, the same lock requests() reads under.
        synchronized (AppTestSupport.stub()) {
            AppTestSupport.stub().data().getJSONArray("callbacks").put(row);
        }
        return row;
    }

    private void searchName(String name) throws Exception {
        EditText input = activity.findViewById(R.id.searchEditInput);
        input.setText(name);
        // The search action runs the same search as the keyboard's search key.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A fixed one-second wait; waitForRows follows wherever a row count matters.
        idleFor(1000);
    }

    private void waitForRows(final int count) throws Exception {
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getCount counts rows held in the adapter, that is, loaded pages, not the total
                // found.
                return callbackList.getCount() == count;
            }
        }, 5000));
    }

    private CallBackInfo row(int position) {
        return (CallBackInfo) callbackList.getAdapter().getItem(position);
    }

    private View rowView(int position) {
        // A fresh row view from the adapter; clicks on it reach the listeners the adapter sets.
        return callbackList.getAdapter().getView(position, null, callbackList);
    }

    @Test
    public void searchShowsFirstPageAndScrollingLoadsUntilTheCount() throws Exception {
        // Sixty rows make a full first page of 50 and a second page of 10.
        for (int i = 0; i < 60; i++) {
            addCallback("페이지", i, 0, null);
        }
        searchName("페이지");
        waitForRows(50);
        assertEquals("페이지0", row(0).getCallback_customer_name());
        // The sLimit of the latest 1285 request is the page offset, 0 for the first page.
        assertEquals("0", requests(1285).get(requests(1285).size() - 1).getString("sLimit"));

        // Scrolling to the 50th row loads the next page, sent with offset 50.
        callbackList.setSelection(49);
        waitForRows(60);
        assertEquals("50", requests(1285).get(requests(1285).size() - 1).getString("sLimit"));
        int pageRequests = requests(1285).size();
        // With all 60 rows loaded, scrolling to the end sends no further page request.
        callbackList.setSelection(59);
        idleFor(1000);
        assertEquals(pageRequests, requests(1285).size());
    }

    @Test
    public void statusFilterSendsStatusAndAnEmptyCountShowsTheEmptyText() throws Exception {
        ((Spinner) activity.findViewById(R.id.search_type_spinner)).setSelection(2);
        // Search type 2 brings up the status value spinner once the looper has run.
        idleFor(200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.callback_process_value_layout).getVisibility());
        ((Spinner) activity.findViewById(R.id.process_type_spinner)).setSelection(3);
        // The menu search applies the spinner filter; the 1284 request carries filter status and
        // filter_val 3.
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        idleFor(1000);
        JSONObject count = requests(1284).get(requests(1284).size() - 1);
        assertEquals("status", count.getString("filter"));
        assertEquals("3", count.getString("filter_val"));
        // Every row shown must have status 3, including rows that were in the stub's data before
        // this test.
        for (int i = 0; i < callbackList.getCount(); i++) {
            assertEquals(3, row(i).getStatus());
        }

        ((Spinner) activity.findViewById(R.id.search_type_spinner)).setSelection(0);
        idleFor(200);
        // No row has this name, so a zero count hides the list and shows the empty text.
        searchName("없는고객");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyCallbackTxt).getVisibility());
        assertEquals(View.GONE, callbackList.getVisibility());
    }

    @Test
    public void statusChangeSavesAndReloadsAndDoneGoesThroughTheDoneRequest() throws Exception {
        // Both rows are assigned to the stored user; the second starts at status 1.
        JSONObject absent = addCallback("상태", 1, 0, "kim");
        JSONObject done = addCallback("상태", 2, 1, "kim");
        searchName("상태");
        waitForRows(2);

        // Status 3 with a reason is saved through 1286 and the list reloads; the stub stores the
        // reason on the row, and no 1287 request is sent.
        changeStatus(0, 3, "부재중");
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return requests(1286).size() == 1 && row(0).getStatus() == 3;
            }
        }, 5000));
        assertEquals("부재중", absent.getString("status_reason"));
        assertTrue(requests(1287).isEmpty());

        // Search count before the next change, to show that saving status 2 triggers a reload.
        int searches = requests(1284).size();
        changeStatus(1, 2, "완료");
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return requests(1286).size() == 2 && row(1).getStatus() == 2;
            }
        }, 5000));
        // Status 2 also sends 1287 with the row's index_id, and the stub then fills the row's end
        // time.
        assertEquals("상태2", requests(1287).get(0).getString("index_id"));
        assertTrue(done.getString("callback_end_time").startsWith("20"));
        assertTrue(requests(1284).size() > searches);
    }

    private void changeStatus(int position, int status, String reason) {
        // The status view opens an AlertDialog, taken here as the latest dialog.
        rowView(position).findViewById(R.id.callback_status).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.status_spinner)).setSelection(status);
        ((EditText) dialog.findViewById(R.id.status_reason_input)).setText(reason);
        // The positive button saves the chosen status and reason.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void callingReservesWaitingRowsAndOnlyToastsForDoneOrGivenUp() throws Exception {
        // Row 0 waits unassigned, row 1 waits but is held by another agent, and rows 2 and 4
        // belong to the stored user with status 2 and 4.
        JSONObject waiting = addCallback("통화", 0, 0, null);
        addCallback("통화", 1, 0, "park");
        addCallback("통화", 2, 2, "kim");
        addCallback("통화", 4, 4, "kim");
        searchName("통화");
        waitForRows(4);

        // Calling the unassigned waiting row leads to a 1289 request, the stub assigns the row to
        // the stored user, and the call screen opens with the row's number.
        rowView(0).findViewById(R.id.callback_call_btn).performClick();
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return requests(1289).size() == 1;
            }
        }, 5000));
        assertEquals("kim", waiting.getString("agent_id"));
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallScreenActivity3.class.getName(), call.getComponent().getClassName());
        assertEquals(waiting.getString("callback_number"), call.getStringExtra(CallScreenActivity3.EXTRA_NUMBER));
        idleFor(1000);

        // The row held by another agent fails with a toast, and the progress bar is hidden again.
        rowView(1).findViewById(R.id.callback_call_btn).performClick();
        idleFor(1000);
        assertEquals(activity.getString(R.string.callback_assign_fail), ShadowToast.getTextOfLatestToast());
        // One 1288 request per call on a waiting row, so two after both clicks.
        assertEquals(2, requests(1288).size());
        assertEquals(View.GONE, activity.findViewById(R.id.syncProgressbar).getVisibility());

        // Rows with status 2 and 4 only show a toast: no request is sent and no activity is
        // started.
        rowView(2).findViewById(R.id.callback_call_btn).performClick();
        assertEquals(activity.getString(R.string.callback_compleated_item), ShadowToast.getTextOfLatestToast());
        rowView(3).findViewById(R.id.callback_call_btn).performClick();
        assertEquals(activity.getString(R.string.callback_giveup_item), ShadowToast.getTextOfLatestToast());
        idleFor(500);
        assertEquals(2, requests(1288).size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aPageThatDoesNotParseLeavesTheEmptyTextShown() throws Exception {
        // A status that is not a number keeps the page from parsing.
        addCallback("깨진", 0, "x", null);
        searchName("깨진");
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Waits for a page request and for the list to be hidden.
                return requests(1285).size() > 0 && callbackList.getVisibility() == View.GONE;
            }
        }, 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyCallbackTxt).getVisibility());
    }

    @Test
    public void aPageCancelledByStoppingDoesNotStopPagingAndPagesKeepTheSearchedFilter() throws Exception {
        for (int i = 0; i < 60; i++) {
            addCallback("중단", i, 0, null);
        }
        searchName("중단");
        waitForRows(50);
        // the stub holds the page request while the list is scrolled and the activity stops
        synchronized (AppTestSupport.stub()) {
            callbackList.setSelection(49);
            shadowOf(Looper.getMainLooper()).idle();
            // Stopping while the stub holds the page reply under its lock cancels that load.
            controller.pause().stop();
        }
        idleFor(500);
        controller.start().resume();
        // The cancelled page added no rows, so the count stays 50.
        assertEquals(50, callbackList.getCount());

        callbackList.setSelection(0);
        // A new search starts again from the first page, showing 50 rows.
        searchName("중단");
        waitForRows(50);
        ((EditText) activity.findViewById(R.id.searchEditInput)).setText("없는고객");
        // The search box now holds another name, yet the next page keeps the filter of the last
        // search, so all 60 rows load.
        callbackList.setSelection(49);
        waitForRows(60);
        // The last page request still carries the searched name as filter_val.
        assertEquals("중단", requests(1285).get(requests(1285).size() - 1).getString("filter_val"));
    }
}
