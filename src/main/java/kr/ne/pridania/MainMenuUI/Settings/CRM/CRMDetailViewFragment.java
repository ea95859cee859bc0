/*
 * Shows one CRM customer's name, phone, email and memo, taken from the fragment arguments under
 * CRMDetailViewActivity.CRM_USER_DATA. getInstance sets no arguments, so the caller must set them
 * before the view is created.
 */
package kr.ne.pridania.MainMenuUI.Settings.CRM;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.R;

/**
 * Shows the customer passed in its arguments under CRMDetailViewActivity.CRM_USER_DATA.
 */
public class CRMDetailViewFragment extends Fragment {

    /**
     * Always returns a new fragment with no arguments.
     */
    public static CRMDetailViewFragment getInstance() {
        return new CRMDetailViewFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crm_detail_view, container, false);
        // When there are no arguments or no customer under the key, the result is null and the
        // text views keep their layout defaults. getParcelable returns a generic Parcelable, which
        // is why the cast is needed.
        CRMUserInfo crmUserInfo = getArguments() == null ? null : (CRMUserInfo) getArguments().getParcelable(CRMDetailViewActivity.CRM_USER_DATA);
        if (crmUserInfo != null) {
            ((TextView) view.findViewById(R.id.crm_name)).setText(crmUserInfo.addr_member_name);
            ((TextView) view.findViewById(R.id.crm_tel)).setText(crmUserInfo.addr_tel);
            ((TextView) view.findViewById(R.id.crm_email)).setText(crmUserInfo.addr_email);
            ((TextView) view.findViewById(R.id.crm_memo)).setText(crmUserInfo.addr_memo);
        }
        return view;
    }
}
