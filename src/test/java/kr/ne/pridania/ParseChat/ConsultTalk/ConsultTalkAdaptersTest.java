/*
 * Tests the consult-talk room list, memo list and search result adapters against shared
 * ConsultTalkRoomManager state. setUp registers two service names, one keyed by a channel id and
 * one by a representative number, and marks one customer number as blocked; the rows in the tests
 * reuse those keys. RecyclerView adapters are shown in a measured, laid-out RecyclerView so a
 * holder is bound for position 0. The search adapter is driven through getView directly, including
 * reuse of a row view.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kr.ne.pridania.AppTestSupport;
import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ManageAllContactInfo;

@RunWith(RobolectricTestRunner.class)
public class ConsultTalkAdaptersTest {
    /**
     * A plain Activity host that only supplies a context and a content view.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        AppTestSupport.storeUser("kim");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fills the maps of the singleton manager that the adapters read when they bind rows.
        ConsultTalkRoomManager manager = ParseUserManager.getInstance().getConsultTalkRoomManager();
        ConsultTalkServiceInfo kakao = new ConsultTalkServiceInfo();
        kakao.service_name = "카카오 상담";
        // Keyed by channel id; the room row looks its service name up by ch_id.
        manager.serviceAssignInfoMap.put("ch-1", kakao);
        ConsultTalkServiceInfo mo = new ConsultTalkServiceInfo();
        mo.service_name = "본사";
        // Keyed by representative number; the memo row looks its service name up by rep_number.
        manager.serviceAssignInfoMap.put("0212345678", mo);
        // Any row whose customer number is in this set shows the block icon.
        manager.blockUserSet.add("01099998888");
    }

    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        activity.setContentView(recyclerView);
        // An exact 1080×1920 measure and layout makes the LinearLayoutManager create and bind the
        // visible holders; without a layout pass, findViewHolderForAdapterPosition returns null.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);
        return recyclerView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aRoomShowsServiceCustomerStatusBadgeAndIconsAndTapsReachTheListener() {
        RoomListInfo room = new RoomListInfo();
        room.room_key = "room-1";
        room.service_type = "kakao";
        room.ch_id = "ch-1";
        room.customer_number = "01099998888";
        room.counseling_status = 1;
        // An unread count of 150 is shown capped, as "99" (asserted below).
        room.myUnreadMsgCnt = 150;
        room.topFixedRoom = true;
        room.last_update_msg = "문의 드립니다";
        room.last_upate_time_long = System.currentTimeMillis();
        final List<Integer> taps = new ArrayList<>();
        // Built with a one-room list and null as the third argument.
        ConsultTalkRoomListAdapter adapter = new ConsultTalkRoomListAdapter(activity, Collections.singletonList(room), null);
        adapter.setOnItemClickListener(new ConsultTalkRoomListAdapter.OnItemClickEventListener() {
            @Override
            public void onItemClick(int pos) {
                taps.add(pos);
            }
        });
        View row = show(adapter).findViewHolderForAdapterPosition(0).itemView;
        // The title is the service name found through ch_id, in brackets, followed by the raw
        // customer number.
        assertEquals("[카카오 상담] 01099998888", text(row, R.id.serviceAndCustomerName));
        assertEquals(activity.getString(R.string.consult_talk_consul_status_1), text(row, R.id.consultStatusTxt));
        // The status colour is checked on the background tint list, not on the background
        // drawable.
        assertEquals(ContextCompat.getColor(activity, R.color.consult_talk_counsel_status_1),
                row.findViewById(R.id.consultStatusTxt).getBackgroundTintList().getDefaultColor());
        // A room with no consultant assigned shows the no-consultant string.
        assertEquals(activity.getString(R.string.consult_talk_no_consultant), text(row, R.id.consultantName));
        assertEquals("99", text(row, R.id.badgeCountTxt));
        assertEquals(View.VISIBLE, row.findViewById(R.id.topFixedIcn).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.blockUserIcn).getVisibility());
        // A click on the row view reaches the listener with adapter position 0.
        row.performClick();
        assertEquals(Collections.singletonList(0), taps);
    }

    @Test
    public void aMoMemoOfANamedServiceShowsNameAndNumber() {
        ConsultTalkMemoInfo memo = new ConsultTalkMemoInfo();
        memo.service_type = "mo";
        memo.rep_number = "0212345678";
        memo.user_id = "kim";
        memo.reg_date = "2026-12-16 09:00";
        memo.memo = "재문의 예정";
        View row = show(new ConsultTalkMemoListAdapter(activity, Collections.singletonList(memo))).findViewHolderForAdapterPosition(0).itemView;
        // For the "mo" service type, the name found through rep_number is followed by that number
        // in brackets.
        assertEquals("본사[0212345678]", text(row, R.id.serviceName));
        // The stored date-time is split at the space, putting the date and the time on separate
        // lines.
        assertEquals("2026-12-16\n09:00", text(row, R.id.memoCreateTime));
        assertEquals("재문의 예정", text(row, R.id.memoTxt));
    }

    @Test
    public void aSearchHitHighlightsEveryMatchIgnoringCase() {
        ConsultTalkSearchResult hit = new ConsultTalkSearchResult();
        hit.from_customer = true;
        hit.from_user = "01099998888";
        hit.service_type = "kakao";
        // The query appears three times in different letter cases.
        hit.message = "Order 확인, order 취소, ORDER";
        hit._created_at = "2026-12-16T09:00:00.000Z";
        ConsultTalkSearchResultListAdapter adapter = new ConsultTalkSearchResultListAdapter(activity, "order", Collections.singletonList(hit));
        // With a null convertView, the adapter inflates a new row.
        View row = adapter.getView(0, null, new FrameLayout(activity));
        // A customer sender is shown under the generic customer label instead of the number.
        assertEquals(activity.getString(R.string.customer), text(row, R.id.name));
        Spanned message = (Spanned) ((TextView) row.findViewById(R.id.message)).getText();
        BackgroundColorSpan[] spans = message.getSpans(0, message.length(), BackgroundColorSpan.class);
        // One background span for each of the three matches, each covering text equal to the query
        // when case is ignored.
        assertEquals(3, spans.length);
        for (BackgroundColorSpan span : spans) {
            assertTrue(message.subSequence(message.getSpanStart(span), message.getSpanEnd(span)).toString().equalsIgnoreCase("order"));
        }
    }

    @Test
    public void aStaffRowReusedForACustomerKeepsTheServiceLogo() throws Exception {
        // Waits up to 5000 ms until the contact cache holds an avatar for the staff number,
        // because that cache fills asynchronously.
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ManageAllContactInfo.getInstance(activity).getAvatarFromNumberToAvatarHashMap("07012345678") != null;
            }
        }, 5000));
        ConsultTalkSearchResult staff = new ConsultTalkSearchResult();
        staff.from_user = "07012345678";
        staff.message = "안내";
        staff._created_at = "2026-12-16T09:00:00.000Z";
        ConsultTalkSearchResult customer = new ConsultTalkSearchResult();
        customer.from_customer = true;
        customer.from_user = "01099998888";
        customer.service_type = "kakao";
        customer.message = "안내 부탁";
        customer._created_at = "2026-12-16T09:01:00.000Z";
        ConsultTalkSearchResultListAdapter adapter = new ConsultTalkSearchResultListAdapter(activity, "안내", Arrays.asList(staff, customer));
        FrameLayout parent = new FrameLayout(activity);
        // Binds the staff row first and then passes the same view back as convertView for the
        // customer row, as a list does when it reuses rows.
        View row = adapter.getView(0, null, parent);
        adapter.getView(1, row, parent);
        // The 2000 ms idle lets any image load still pending from the staff binding finish.
        AppTestSupport.idleFor(2000);
        // The reused row must end up showing the service logo for the customer, so a late staff
        // avatar must not overwrite it.
        assertEquals(R.drawable.ic_talk_kakao, shadowOf(((ImageView) row.findViewById(R.id.chatPhoto)).getDrawable()).getCreatedFromResId());
    }
}
