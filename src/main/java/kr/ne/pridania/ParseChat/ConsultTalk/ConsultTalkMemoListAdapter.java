/*
 * Shows memos left on consultation talks as a RecyclerView list with one row layout. For each memo
 * the adapter calls ViewHolder.bind. bind picks a channel logo and resolves a service label from
 * the service map held by ParseUserManager's room manager. It then looks up the author's name
 * through ManageAllContactInfo and writes the memo text and its time. The list passed in is kept
 * by reference, not copied, so a replaced list reaches the screen only through setData.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.ManageAllContactInfo;

public class ConsultTalkMemoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so getItemCount and onBindViewHolder read the caller's list directly.
     * Changes to that list appear only after a notify call.
     */
    private List<ConsultTalkMemoInfo> memoList;
    private final Context context;


    public ConsultTalkMemoListAdapter(Context context, List<ConsultTalkMemoInfo> memoList) {
        this.context = context;
        this.memoList = memoList;
    }

    /**
     * Swaps in the new list and redraws every row. No per-item change is computed, so this is
     * always a full refresh.
     */
    public void setData(List<ConsultTalkMemoInfo> memoList) {
        this.memoList = memoList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.consult_talk_memo_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates the inner ViewHolder, so this check guards the cast
        // rather than choosing between view types.
        if (holder instanceof ViewHolder) {
            ConsultTalkMemoInfo memoInfo = memoList.get(position);
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.bind(memoInfo);
        }
    }

    @Override
    public int getItemCount() {
        return memoList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView serviceTypeImage;
        TextView serviceName;
        TextView consultantName;
        TextView memoTxt;
        TextView memoCreateTime;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            serviceTypeImage = itemView.findViewById(R.id.serviceTypeImage);
            serviceName = itemView.findViewById(R.id.serviceName);
            consultantName = itemView.findViewById(R.id.consultantName);
            memoTxt = itemView.findViewById(R.id.memoTxt);
            memoCreateTime = itemView.findViewById(R.id.memoCreateTime);
        }

        /**
         * The service label depends on the channel. kakao and naver look up ch_id in
         * serviceAssignInfoMap and fall back to the raw ch_id. mo looks up rep_number instead. Any
         * other service_type leaves the label empty and keeps the default logo.
         */
        public void bind(ConsultTalkMemoInfo itemInfo) {
            ConsultTalkRoomManager consultTalkRoomManager = ParseUserManager.getInstance().getConsultTalkRoomManager();
            String serviceTypeStr = "";
            // Default logo, kept for mo and for any unrecognised service type.
            int logoImage = R.drawable.ic_talk_biz;
            if (TextUtils.equals(itemInfo.service_type, "kakao")) {
                logoImage = R.drawable.ic_talk_kakao;
                ConsultTalkServiceInfo service = consultTalkRoomManager.serviceAssignInfoMap.get(itemInfo.ch_id);
                if (service != null) {
                    serviceTypeStr = service.service_name;
                } else {
                    serviceTypeStr = itemInfo.ch_id;
                }
            } else if (TextUtils.equals(itemInfo.service_type, "naver")) {
                logoImage = R.drawable.ic_talk_naver;
                ConsultTalkServiceInfo service = consultTalkRoomManager.serviceAssignInfoMap.get(itemInfo.ch_id);
                if (service != null) {
                    serviceTypeStr = service.service_name;
                } else {
                    serviceTypeStr = itemInfo.ch_id;
                }
            } else if (TextUtils.equals(itemInfo.service_type, "mo")) {
                ConsultTalkServiceInfo service = consultTalkRoomManager.serviceAssignInfoMap.get(itemInfo.rep_number);
                // 문자 발신번호에 매핑된 서비스 이름이 없는 경우 단순 발신번호 표시
                // 각각 독립된 서비스명이 셋팅되어 있을 수도 있으므로 이경우엔
                // 서비스명[발신번호] 로 세팅
                if (service != null) {
                    if (TextUtils.equals(service.service_name, itemInfo.rep_number)) {
                        serviceTypeStr = itemInfo.rep_number;
                    } else {
                        // For example, a service named "Sales" on rep_number "100" is shown as
                        // "Sales[100]".
                        serviceTypeStr = String.format("%s[%s]", service.service_name, itemInfo.rep_number);
                    }
                } else {
                    serviceTypeStr = itemInfo.rep_number;
                }
            }

            // The consultant name comes from the contact cache by the memo's user_id.
            String consultantNameStr = ManageAllContactInfo.getInstance(context).getUserNameByID(itemInfo.user_id);
            String createTimeStr = itemInfo.reg_date;
            // Puts the date and time parts of reg_date on separate lines, assuming a single space
            // separates them. A null reg_date makes replace throw, and the empty catch lets the
            // row bind with the value unchanged.
            try {
                createTimeStr = createTimeStr.replace(" ", "\n");
            } catch (Exception e) {
            }
            // The logo is set as the view's background, not as its image source.
            serviceTypeImage.setBackgroundResource(logoImage);
            serviceName.setText(serviceTypeStr);
            consultantName.setText(consultantNameStr);
            memoTxt.setText(itemInfo.memo);
            memoCreateTime.setText(createTimeStr);
        }
    }
}
