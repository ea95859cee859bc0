/*
 * Lists consultation talk rooms in a RecyclerView. onBindViewHolder fills each row by calling
 * private update helpers, one per view. The helpers read the RoomListInfo, the
 * ConsultTalkRoomManager from ParseUserManager for service labels and blocked customers, and names
 * from ManageAllContactInfo. The adapter keeps its own copy of the room list, refilled by setData.
 * A tap reports the row position to a listener, while a long press records the position that
 * getSelectedItem later returns, so callers read the selection after a long press.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kr.ne.pridania.FirebaseChat.ChatStructure.RoomListInfo;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;

public class ConsultTalkRoomListAdapter extends RecyclerView.Adapter<ConsultTalkRoomListAdapter.ViewHolder> {
    private static final String TAG = ConsultTalkRoomListAdapter.class.getSimpleName();

    /**
     * The adapter's own list. The constructor and setData copy the given items into it, so later
     * changes to the caller's list do not reach the adapter.
     */
    private List<RoomListInfo> roomList = new ArrayList<>();
    /**
     * Set only by a long press and starting at 0. Before any long press, getSelectedItem returns
     * the first room if the list is not empty.
     */
    private int currentPos;
    private Context context;

    /**
     * df_1 gives the date line. df_2 gives an AM/PM marker and a 12-hour time such as "PM 3:05",
     * with the marker text taken from the default locale.
     */
    private SimpleDateFormat df_1 = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat df_2 = new SimpleDateFormat("a h:mm");
    /**
     * Each ViewHolder captures this listener when it is created; see setOnItemClickListener.
     */
    private OnItemClickEventListener itemClickEventListener;

    public interface OnItemClickEventListener {
        void onItemClick(int pos);
    }

    public ConsultTalkRoomListAdapter(Context context, List<RoomListInfo> roomInfo, OnItemClickEventListener itemClickEventListener) {
        this.context = context;
        this.roomList.addAll(roomInfo);
        this.itemClickEventListener = itemClickEventListener;
    }

    @NonNull
    @Override
    public ConsultTalkRoomListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.consult_talk_room_list_item, parent, false);
        return new ConsultTalkRoomListAdapter.ViewHolder(view, itemClickEventListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ConsultTalkRoomListAdapter.ViewHolder holder, int position) {
        // Every helper writes its view on every path: shown or hidden, text set or cleared. A
        // recycled holder therefore never keeps a value from the room it showed before.
        RoomListInfo roomListInfo = roomList.get(position);
        holder.bind(roomListInfo);
        updateServiceTypeImage(roomListInfo.service_type, holder.serviceTypeImage);
        updateConsultStatus(roomListInfo.counseling_status, holder.consultStatusTxt);
        udpateConsultantName(roomListInfo.consultant, holder.consultantName);
        updateLastMessageTime(roomListInfo.last_upate_time_long, holder.lastUpdateTime);
        updateServiceAndCustomerInfo(roomListInfo, holder.serviceAndCustomerName);
        updateLastMessage(roomListInfo, holder.lastUpdateMsg);
        updateBadgeCount(roomListInfo.myUnreadMsgCnt, holder.badgeCountTxt);
        updateTopFixedIcn(roomListInfo.topFixedRoom, holder.topFixedIcn);
        updateBlockUserIcn(roomListInfo, holder.blockUserIcn);
    }

    /**
     * Hides the badge at zero and caps the shown count: 5 shows "5" and 150 shows "99".
     */
    private void updateBadgeCount(int cnt, TextView badgeCountTxt) {
        if (cnt == 0) {
            badgeCountTxt.setVisibility(View.GONE);
        } else {
            String cntStr;
            if (cnt > 99) {
                cntStr = "99";
            } else {
                cntStr = String.valueOf(cnt);
            }
            badgeCountTxt.setText(cntStr);
            badgeCountTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A message of 50 or more characters keeps only its first 49, so a 60-character message shows
     * characters 0 to 48. For mo rooms whose last message type is mms, the text is replaced by
     * "MMS".
     */
    private void updateLastMessage(RoomListInfo roomListInfo, TextView lastUpdateMsg) {
        String updateMsg = "";
        String lastMsg = roomListInfo.last_update_msg;
        if (lastMsg.length() >= 50 ) {
            lastMsg = lastMsg.substring(0,49);
        }

        if( TextUtils.equals(roomListInfo.service_type, "mo") && TextUtils.equals(roomListInfo.last_update_msg_type, "mms") ){
            updateMsg = "MMS";
        }else{
            updateMsg = lastMsg;
        }

        lastUpdateMsg.setText(updateMsg);
    }

    /**
     * Builds "[service] customer". An unknown service_type only logs and returns, so the label of
     * that room stays empty.
     */
    private void updateServiceAndCustomerInfo(RoomListInfo roomListInfo, TextView serviceAndCustomerName) {
        // Cleared first so that a recycled row never keeps the previous room's label when this
        // method returns early.
        serviceAndCustomerName.setText("");
        ConsultTalkRoomManager consultTalkRoomManager = ParseUserManager.getInstance().getConsultTalkRoomManager();
        // Without a room manager there is no service map, so the label stays empty.
        if (consultTalkRoomManager == null) {
            return;
        }
        String serviceTypeStr = "";
        String customerName = "";
        if (TextUtils.equals(roomListInfo.service_type, "kakao")) {
            ConsultTalkServiceInfo service = consultTalkRoomManager.serviceAssignInfoMap.get(roomListInfo.ch_id);
            if (service != null) {
                serviceTypeStr = service.service_name;
            } else {
                serviceTypeStr = roomListInfo.ch_id;
            }
        } else if (TextUtils.equals(roomListInfo.service_type, "naver")) {
            ConsultTalkServiceInfo service = consultTalkRoomManager.serviceAssignInfoMap.get(roomListInfo.ch_id);
            if (service != null) {
                serviceTypeStr = service.service_name;
            } else {
                serviceTypeStr = roomListInfo.ch_id;
            }
        } else if (TextUtils.equals(roomListInfo.service_type, "mo")) {
            ConsultTalkServiceInfo service = consultTalkRoomManager.serviceAssignInfoMap.get(roomListInfo.rep_number);
            if (service != null) {
                serviceTypeStr = service.service_name;
            } else {
                serviceTypeStr = roomListInfo.rep_number;
            }
        } else {
            LogHelper.e(TAG, "createConsultTalkRoomHtml unknown service_type room =" + roomListInfo.getRoom_key());
            return;
        }

        // customer_key takes priority over customer_number. A key with no contact name is shown
        // raw.
        if (!TextUtils.isEmpty(roomListInfo.customer_key)) {
            customerName = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(roomListInfo.customer_key);
            if (customerName == null) {
                customerName = roomListInfo.customer_key;
            }
        } else if (!TextUtils.isEmpty(roomListInfo.customer_number)) {
            // With several comma-separated numbers, only the first three are shown, each as its
            // contact name or the raw number, joined with commas; four numbers give three entries
            // and the fourth is dropped. With a single number, a known name is shown as
            // name(number).
            String[] arrCustomers = roomListInfo.customer_number.split(",");
            if (arrCustomers.length > 1) {
                List<String> customerInfo = new ArrayList<>();
                for (int i = 0; i < arrCustomers.length; i++) {
                    if (i > 2)
                        break;
                    String tmpName = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(arrCustomers[i]);
                    if (tmpName != null) {
                        customerInfo.add(tmpName);
                    } else {
                        customerInfo.add(arrCustomers[i]);
                    }
                }
                customerName = CommUtil.joinStr(",", customerInfo);
            } else {
                String tmpName = ManageAllContactInfo.getInstance(context).getNameFromNumberToNameHashMap(roomListInfo.customer_number);
                if (tmpName != null) {
                    customerName = String.format("%s(%s)", tmpName, roomListInfo.customer_number);
                } else {
                    customerName = roomListInfo.customer_number;
                }
            }
        }
        // If neither customer field is set, the result is "[service] " with an empty name.
        serviceAndCustomerName.setText(String.format("[%s] %s", serviceTypeStr, customerName));
    }

    /**
     * Compares the time against local midnight today. A time at or after midnight leaves the first
     * line empty and shows only the time on the second line. An earlier time shows the date above
     * the time, so a message from late yesterday shows yesterday's date.
     */
    private void updateLastMessageTime(long last_upate_time_long, TextView lastUpdateTime) {
        Calendar todayCal = Calendar.getInstance();
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        long todayTime = todayCal.getTimeInMillis();
        Date lastTimeDate = new Date(last_upate_time_long);

        if (todayTime <= last_upate_time_long) {
            lastUpdateTime.setText(String.format("%s\n%s", "", df_2.format(lastTimeDate)));
        } else {
            lastUpdateTime.setText(String.format("%s\n%s", df_1.format(lastTimeDate), df_2.format(lastTimeDate)));
        }
    }

    /**
     * An empty or null consultant id shows the "no consultant" string. Otherwise the name comes
     * from the contact cache by user id.
     */
    private void udpateConsultantName(String consultant, TextView consultantName) {
        String strName = context.getString(R.string.consult_talk_no_consultant);
        if (!TextUtils.isEmpty(consultant)) {
            strName = ManageAllContactInfo.getInstance(context).getUserNameByID(consultant);
        }
        consultantName.setText(strName);
    }

    /**
     * Maps status 0 to 3 to a text and a background tint. Any other value keeps the status 0 text
     * and colour.
     */
    private void updateConsultStatus(int counseling_status, TextView consultStatus) {
        String consultTxt = context.getString(R.string.consult_talk_consul_status_0);
        int bk_color = R.color.consult_talk_counsel_status_0;
        switch (counseling_status) {
            case 0:
                consultTxt = context.getString(R.string.consult_talk_consul_status_0);
                break;
            case 1:
                consultTxt = context.getString(R.string.consult_talk_consul_status_1);
                bk_color = R.color.consult_talk_counsel_status_1;
                break;
            case 2:
                consultTxt = context.getString(R.string.consult_talk_consul_status_2);
                bk_color = R.color.consult_talk_counsel_status_2;
                break;
            case 3:
                consultTxt = context.getString(R.string.consult_talk_consul_status_3);
                bk_color = R.color.consult_talk_counsel_status_3;
                break;
        }
        // The colour is applied as a tint over the view's existing background rather than
        // replacing it.
        consultStatus.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, bk_color)));
        consultStatus.setText(consultTxt);
    }

    /**
     * kakao and naver get their own logos. mo and any other value use the business logo.
     */
    private void updateServiceTypeImage(String service_type, ImageView typeImage) {
        int logoImage = R.drawable.ic_talk_biz;
        switch (service_type) {
            case "kakao":
                logoImage = R.drawable.ic_talk_kakao;
                break;
            case "naver":
                logoImage = R.drawable.ic_talk_naver;
                break;
            case "mo":
                break;
            default:
                break;
        }

        typeImage.setBackgroundResource(logoImage);
    }

    private void updateTopFixedIcn(boolean topFixedRoom, ImageView topFixedIcn) {
        if (topFixedRoom) {
            topFixedIcn.setVisibility(View.VISIBLE);
        } else {
            topFixedIcn.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the block list by customer_key first, otherwise by customer_number. With neither set,
     * the icon is hidden.
     */
    private void updateBlockUserIcn(RoomListInfo roomListInfo, ImageView blockUserIcn) {
        ConsultTalkRoomManager consultTalkRoomManager = ParseUserManager.getInstance().getConsultTalkRoomManager();
        Boolean isBlockUser = false;
        if(!TextUtils.isEmpty(roomListInfo.customer_key)){
            isBlockUser = consultTalkRoomManager.isConsultTalkBlockUser(roomListInfo.customer_key);
        }else if (!TextUtils.isEmpty(roomListInfo.customer_number)) {
           isBlockUser = consultTalkRoomManager.isConsultTalkBlockUser(roomListInfo.customer_number);
        }

        if( isBlockUser ){
            blockUserIcn.setVisibility(View.VISIBLE);
        }else{
            blockUserIcn.setVisibility(View.GONE);
        }
    }

    public void setData(List<RoomListInfo> roomListInfo) {
        this.roomList.clear();
        this.roomList.addAll(roomListInfo);
        notifyDataSetChanged();
    }


    /**
     * Returns the room at the last long-pressed position. If a long press happened while the
     * holder had no position, currentPos is NO_POSITION (-1) and the >= 0 test rejects it. A
     * position beyond a list shrunk by setData also gives null.
     */
    public RoomListInfo getSelectedItem() {
        if (currentPos >= 0 && roomList != null && currentPos < roomList.size()) {
            return roomList.get(currentPos);
        }
        return null;
    }

    /**
     * An out-of-range position returns null instead of throwing, because the list's exception is
     * caught.
     */
    public RoomListInfo getItem(int position) {
        try {
            return roomList.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return roomList.size();
    }

    /**
     * Only holders created after this call use the new listener. Existing holders keep the
     * listener passed to their constructor.
     */
    public void setOnItemClickListener(OnItemClickEventListener listener) {
        this.itemClickEventListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        private ImageView serviceTypeImage;
        private ImageView topFixedIcn;
        private ImageView blockUserIcn;
        private TextView consultStatusTxt;
        private TextView consultantName;
        private TextView lastUpdateTime;
        private TextView serviceAndCustomerName;
        private TextView lastUpdateMsg;
        private TextView badgeCountTxt;


        public ViewHolder(@NonNull final View itemView, OnItemClickEventListener itemClickEventListener) {
            super(itemView);

            serviceTypeImage = itemView.findViewById(R.id.serviceTypeImage);
            consultStatusTxt = itemView.findViewById(R.id.consultStatusTxt);
            consultantName = itemView.findViewById(R.id.consultantName);
            lastUpdateTime = itemView.findViewById(R.id.lastUpdateTime);
            serviceAndCustomerName = itemView.findViewById(R.id.serviceAndCustomerName);
            lastUpdateMsg = itemView.findViewById(R.id.lastUpdateMsg);
            badgeCountTxt = itemView.findViewById(R.id.badgeCountTxt);
            topFixedIcn = itemView.findViewById(R.id.topFixedIcn);
            blockUserIcn = itemView.findViewById(R.id.blockUserIcn);

            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, not at bind time, so it reflects inserts
                    // and removals made since binding. NO_POSITION, for example for a removed
                    // item, is ignored.
                    int position = getAbsoluteAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        itemClickEventListener.onItemClick(position);
                    }
                }
            });
        }

        /**
         * Does nothing; the adapter's update helpers fill every view in onBindViewHolder.
         */
        public void bind(RoomListInfo roomList) {
        }

        /**
         * Stores the pressed position for getSelectedItem. It returns false, so the long press is
         * not consumed and other long-press handling, such as a context menu, can still run.
         */
        @Override
        public boolean onLongClick(View v) {
            currentPos = getAbsoluteAdapterPosition();
            return false;
        }
    }
}
