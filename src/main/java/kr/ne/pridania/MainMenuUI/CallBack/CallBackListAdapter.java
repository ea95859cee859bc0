/*
 * Adapts a caller-owned list of CallBackInfo to rows of callback_list_item and sends row actions
 * back through ChangeCallbackInfoInterface. getView binds the texts and two button listeners each
 * time a row is shown. The status button opens a dialog that edits the same CallBackInfo object
 * and then asks the interface to save it; the call button asks the interface to place a call. The
 * interface is set with setChangeCallbackInfoInterface before rows are tapped.
 */
package kr.ne.pridania.MainMenuUI.CallBack;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import kr.ne.pridania.R;

/**
 * Rows of the callback list: customer, number, time and status. The call button asks to call the
 * customer; the status button opens a dialog that sets the status and its reason and asks to save
 * them.
 */
public class CallBackListAdapter extends BaseAdapter {
    public interface ChangeCallbackInfoInterface {
        void requestChangeCallbackInfo(CallBackInfo item);

        void requestSendCallToCustomer(CallBackInfo item);
    }

    private final Context context;
    /**
     * The list is kept by reference, so changes the caller makes appear once the adapter is
     * notified.
     */
    private final ArrayList<CallBackInfo> callBackList;
    /**
     * Loaded once; a status value is used directly as an index into it.
     */
    private final String[] statusNames;
    private ChangeCallbackInfoInterface changeCallbackInfoInterface;

    public CallBackListAdapter(Context context, ArrayList<CallBackInfo> callBackList) {
        this.context = context;
        this.callBackList = callBackList;
        this.statusNames = context.getResources().getStringArray(R.array.spinner_callback_process_names);
    }

    public void setChangeCallbackInfoInterface(ChangeCallbackInfoInterface changeCallbackInfoInterface) {
        this.changeCallbackInfoInterface = changeCallbackInfoInterface;
    }

    @Override
    public int getCount() {
        return callBackList.size();
    }

    @Override
    public CallBackInfo getItem(int position) {
        return callBackList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order and change when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one. Inflating with the parent but without attaching
        // keeps the parent's layout params.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.callback_list_item, parent, false);
        final CallBackInfo item = getItem(position);
        ((TextView) view.findViewById(R.id.callback_customer_name)).setText(item.getCallback_customer_name());
        ((TextView) view.findViewById(R.id.callback_number)).setText(item.getCallback_number());
        ((TextView) view.findViewById(R.id.callback_time)).setText(item.getCallback_time());
        Button statusButton = view.findViewById(R.id.callback_status);
        // An out-of-range status shows blank text; with five names, for example, status 5 or -1
        // shows "".
        statusButton.setText(item.getStatus() >= 0 && item.getStatus() < statusNames.length ? statusNames[item.getStatus()] : "");
        // Listeners are replaced on every bind because a recycled row would otherwise still act on
        // the item it showed before.
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeStatusDialog(item);
            }
        });
        view.findViewById(R.id.callback_call_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCallbackInfoInterface.requestSendCallToCustomer(item);
            }
        });
        return view;
    }

    private void showChangeStatusDialog(final CallBackInfo item) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_callback_status, null);
        final Spinner statusSpinner = dialogView.findViewById(R.id.status_spinner);
        final EditText reasonInput = dialogView.findViewById(R.id.status_reason_input);
        // Preselects the spinner from the current status and fills in the saved reason.
        statusSpinner.setSelection(item.getStatus());
        reasonInput.setText(item.getStatus_reason());
        new AlertDialog.Builder(context, R.style.AlertDialogeTheme)
                .setTitle(R.string.callback_change_status)
                .setView(dialogView)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes into the list's own item before asking to save, so the row holds
                        // the new values whatever happens to the save. Cancel leaves the item
                        // untouched.
                        item.setStatus(statusSpinner.getSelectedItemPosition());
                        item.setStatus_reason(reasonInput.getText().toString().trim());
                        changeCallbackInfoInterface.requestChangeCallbackInfo(item);
                    }
                })
                .show();
    }
}
