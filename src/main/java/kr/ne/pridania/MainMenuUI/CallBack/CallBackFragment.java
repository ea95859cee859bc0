/*
 * Shows a pageable, filterable list of callback requests fetched from the server, and lets the
 * user reserve them, call them and update them. A search first sends a count request. If the count
 * is above zero it then requests the first page, and scrolling to the bottom requests further
 * pages from offset mSlimit until the loaded rows reach that count. Rows are parsed into
 * CallBackInfo objects kept in mCallBackList, which the list adapter displays. The adapter calls
 * back through changeCallbackInfoInterface to place calls or change an item's status, and a fresh
 * search then refreshes the list. Every request is tagged with TAG so onStop can cancel pending
 * ones, and each response handler returns early once the fragment is no longer added.
 */
package kr.ne.pridania.MainMenuUI.CallBack;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import kr.ne.pridania.Component.CustomEditText;
import kr.ne.pridania.R;
import kr.ne.pridania.ServerHttpManage.VolleyHttpRequest;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.PridaniaRTCApplication;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.aar.PridaniaRTC;
import kr.ne.pridania.db.DBManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallBackFragment extends Fragment {
    private static final String TAG = CallBackFragment.class.getSimpleName();
    private ImageButton searchDeleteButton;
    private CustomEditText searchEditInput;
    private RelativeLayout search_input_layout;
    private TextView emptyCallbackTxt;
    private ListView callbackList;
    private ProgressBar syncProgressbar;
    private Spinner search_type_spinner;
    private LinearLayout callback_process_value_layout;
    private Spinner process_type_spinner;
    private CallBackListAdapter callBackListAdapter;

    private View mView;

    /**
     * Company, user id and name are loaded once in initComponentValue and sent with the server
     * requests; they are null until then, so no request may be built before that method runs.
     */
    private String company;
    private String myId;
    private String myName;
    /**
     * Total number of matching rows for the current search, taken from the count response's cnt
     * key, or 0 when that key is missing. Paging stops once mSlimit reaches it.
     */
    private int search_result_cnt = 0;
    /**
     * Offset of the next page, equal to the number of rows loaded so far for the current search.
     * For example, with a count of 120 and pages of 50, 50 and 20, it moves to 50, 100 and 120,
     * and after that no further page is requested.
     */
    private int mSlimit = 0;
    /**
     * Fixed value sent as eLimit with every page request, alongside the moving sLimit offset.
     */
    private final int mELimit = 50;
    /**
     * True while a next-page request is in flight, so the repeated onScroll calls at the list's
     * end send only one request.
     */
    private boolean isProcessingGetNextData = false;
    /**
     * False until the first page of the current search arrives. onScroll ignores the list end
     * before then, which also covers the empty list, where 0 + 0 equals 0.
     */
    private boolean isGetFirstData = false;
    /**
     * Filter key and value of the current search. Its next pages are requested with these.
     */
    private String searchFilter = "";
    private String searchFilterVal = "";

    /**
     * Backing list handed to the adapter. Updates change this same object in place (clear, addAll)
     * and then notify the adapter, so it must not be replaced with a new list.
     */
    private ArrayList<CallBackInfo> mCallBackList = new ArrayList<>(100);

    public CallBackFragment() {
        // Required empty public constructor
    }

    /**
     * Registers for the options menu, so the search item inflated in onCreateOptionsMenu is shown
     * and its clicks reach onOptionsItemSelected.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root is kept in mView because setComponent finds every child view through it.
        mView = inflater.inflate(R.layout.fragment_call_back, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters. Views must be found before listeners and values are set, and the user id
        // and company must be loaded before search_start builds its requests. The adapter must
        // also exist before a response calls updateCallbackLisitAdapter.
        setComponent();
        setComponentEvent();
        initComponentValue();
        createCallbackListAdapter();
        search_start();

        // After the first search is sent, calls the service and CommUtil helpers for the callback
        // notification, the unread count and the quick menu badge.
        MessageNoticeService.pushCallBackNotifyCancel(getContext());
        CommUtil.addUnreadCallbackCnt(getContext(), true);
        CommUtil.sendQuickMenuBadgeCntUpateBR(getContext(), "CRM Menu");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.callback_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The menu search item runs a new search with the current spinner and text values, then
        // closes the keyboard. The method returns true for every item, so each click is treated as
        // handled here.
        if (id == R.id.menu_search) {
            search_start();
            hideSoftInputKeyboard();
        }
        return true;
    }

    private void setComponent() {
        search_type_spinner = mView.findViewById(R.id.search_type_spinner);
        callback_process_value_layout = mView.findViewById(R.id.callback_process_value_layout);
        process_type_spinner = mView.findViewById(R.id.process_type_spinner);

        search_input_layout = mView.findViewById(R.id.search_input_layout);
        searchEditInput = mView.findViewById(R.id.searchEditInput);
        searchDeleteButton = mView.findViewById(R.id.searchDeleteButton);
        emptyCallbackTxt = mView.findViewById(R.id.emptyCallbackTxt);
        syncProgressbar = mView.findViewById(R.id.syncProgressbar);
        callbackList = mView.findViewById(R.id.callbackList);
    }

    private void setComponentEvent() {
        // Choosing a search type only switches which input is visible. The status type shows the
        // process spinner and hides the text field; any other type does the reverse. No search is
        // sent until the menu item or the keyboard search action is used.
        search_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                String value = (String)adapterView.getItemAtPosition(pos);
                String pos_value = getSearchTypeValueInArrayString(pos);
                LogHelper.d(TAG, "search_type = " + value + ", pos_value = " + pos_value);
                if(pos_value.equals("status")) {
                    callback_process_value_layout.setVisibility(View.VISIBLE);
                    search_input_layout.setVisibility(View.GONE);
                    // Each switch to the status type starts again from the first process value.
                    process_type_spinner.setSelection(0);
                } else {
                    callback_process_value_layout.setVisibility(View.GONE);
                    search_input_layout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Only logs the choice; getFilter reads the selected process value later, when a search
        // starts.
        process_type_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                String value = (String)adapterView.getItemAtPosition(pos);
                String pos_value = getSearchProcessTypeValueInArrayString(pos);
                LogHelper.d(TAG, "search_process_type = " + value + ", pos_value = " + pos_value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        searchEditInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action runs a search, but true is returned for every
                // action, so the editor treats all of them as handled.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    search_start();
                    hideSoftInputKeyboard();
                }
                return true;
            }
        });

        searchEditInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field has text.
                if(s.length() > 0){
                    searchDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    searchDeleteButton.setVisibility(View.GONE);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        searchDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the text watcher, which hides this button again; it does
                // not start a new search.
                searchEditInput.setText("");
            }
        });

        callbackList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last visible row is the adapter's last row. This callback fires
                // many times while scrolling, so get_next_callback_list guards against duplicate
                // requests.
                if((firstVisibleItem + visibleItemCount) == totalItemCount){
                    if(!isGetFirstData) {
                        return;
                    }
                    get_next_callback_list();
                }
            }
        });
    }

    /**
     * Resets the paging state and loads the company, id and display name used by the requests. The
     * id comes from the stored user record, and the name from a contact lookup by that id.
     */
    private void initComponentValue() {
        isProcessingGetNextData = false;
        isGetFirstData = false;
        mSlimit = 0;
        search_result_cnt = 0;
        company = SharedPreferenceManager.getMyCompany(getContext());
        myId = DBManager.getInstance(getContext()).selectUserInfo().user_id;
        myName = ManageAllContactInfo.getInstance(getContext()).getUserNameByID(myId);
        search_type_spinner.setSelection(0);
        process_type_spinner.setSelection(0);
    }

    /**
     * Maps a spinner position to the value at the same index in the values string array, so that
     * array must stay parallel to the spinner's displayed entries. A position outside the array,
     * such as -1 when nothing is selected, yields "err" instead of throwing.
     */
    private String getSearchTypeValueInArrayString(int pos) {
        Resources res = getResources();
        String[] values_arrays = res.getStringArray(R.array.spinner_callback_search_values);
        String value;
        try {
            value = values_arrays[pos];
        } catch (Exception ex) {
            value = "err";
        }
        return value;
    }

    /**
     * Same lookup as getSearchTypeValueInArrayString, for the process spinner's values array;
     * out-of-range positions also give "err".
     */
    private String getSearchProcessTypeValueInArrayString(int pos) {
        Resources res = getResources();
        String[] values_arrays = res.getStringArray(R.array.spinner_callback_process_value);
        String value;
        try {
            value = values_arrays[pos];
        } catch (Exception ex) {
            value = "err";
        }
        return value;
    }

    /**
     * Needs the fragment attached, because it gets the input method service through getActivity().
     */
    private void hideSoftInputKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchEditInput.getWindowToken(),0);
    }

    // type 0 returns the filter key, any other type returns the filter value
    private String getFilter(int type) {
        // With the status type, the value is the selected process value. Otherwise it is the
        // trimmed text, and empty text clears the key too, so a blank search sends an empty filter
        // and filter_val. For example, text " 1234 " under a non-status type gives the type's
        // array value as key and "1234" as value.
        String filter_type = getSearchTypeValueInArrayString(search_type_spinner.getSelectedItemPosition());
        String filter;
        if(filter_type.equals("status")) {
            filter = getSearchProcessTypeValueInArrayString(process_type_spinner.getSelectedItemPosition());
        } else {
            filter = searchEditInput.getText().toString().trim();
            if(filter.isEmpty()) {
                filter_type = "";
            }
        }
        return (type == 0) ? filter_type : filter;
    }

    private void search_start() {
        // Resetting the offset and the paging flags before the count request stops scroll
        // paging from mixing rows of the old search into the new one.
        mSlimit = 0;
        isGetFirstData = false;
        isProcessingGetNextData = false;
        searchFilter = getFilter(0);
        searchFilterVal = getFilter(1);
        search_callback_start(searchFilter, searchFilterVal);
    }

    /**
     * First step of a search. It asks the server under request code 1284 for the number of
     * matching rows, and only if that number is above zero requests the first page from offset
     * mSlimit, which search_start has just set to 0.
     */
    private void search_callback_start(String filter, String filter_val) {
        LogHelper.d(TAG, "search_callback_start filter : " + filter + ", filter_val : " + filter_val);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", myId);
            jsonObject.put("company", company);
            jsonObject.put("filter", filter);
            jsonObject.put("filter_val", filter_val);
            // Every request carries the current access token from FirebaseTokenManager alongside
            // the user and company.
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {

        }
        syncProgressbar.setVisibility(View.VISIBLE);
        new VolleyHttpRequest(1284, jsonObject).request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                // Each handler returns at once if the fragment is no longer added, since its views
                // and resources may no longer be usable then.
                if(!isAdded()) return;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    syncProgressbar.setVisibility(View.GONE);
                    try {
                        LogHelper.d(TAG, jsonObject.toString(2));
                        // A response without cnt counts as zero matches.
                        search_result_cnt = (jsonObject.has("cnt")) ? jsonObject.getInt("cnt") : 0;
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Exception REQUEST_GET_CALLBACK_COUNT" + e.getMessage());
                    }

                    // With no matches, the empty text replaces the list view and no page request
                    // follows. Rows of an earlier search stay in mCallBackList but are hidden.
                    if(search_result_cnt == 0) {
                        emptyCallbackTxt.setVisibility(View.VISIBLE);
                        callbackList.setVisibility(View.GONE);
                        return;
                    }

                    emptyCallbackTxt.setVisibility(View.GONE);

                    request_get_first_callback_list(filter, filter_val, mSlimit);

                } catch (Exception e) {
                    LogHelper.e(TAG, "error search_callback_start " + e.getMessage());
                }
            }
            @Override
            public void notifyErrorResult() {
                // On a failed request only the progress bar is hidden, and the screen keeps what
                // it showed before.
                if(isAdded()) syncProgressbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads a page from offset sLimit with the fixed mELimit, both sent as strings, under request
     * code 1285, the same code the next-page requests use.
     */
    private void request_get_first_callback_list(String filter, String filter_val, int sLimit) {
        LogHelper.d(TAG, "request_get_first_callback_list filter : " + filter + ", filter_val : " + filter_val);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", myId);
            jsonObject.put("company", company);
            jsonObject.put("filter", filter);
            jsonObject.put("filter_val", filter_val);
            jsonObject.put("sLimit", String.valueOf(sLimit));
            jsonObject.put("eLimit", String.valueOf(mELimit));
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {

        }
        syncProgressbar.setVisibility(View.VISIBLE);
        new VolleyHttpRequest(1285, jsonObject).request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if(!isAdded()) return;
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    syncProgressbar.setVisibility(View.GONE);

                    // Old rows are cleared only after the new page has parsed, so previous results
                    // stay on screen until then. Setting isGetFirstData here turns on scroll
                    // paging for this search.
                    mCallBackList.clear();
                    isGetFirstData = true;
                    callbackList.setVisibility(View.VISIBLE);
                    ArrayList<CallBackInfo> infoArrayList = parseing_callback_info(jsonArray);
                    // mSlimit advances by the number of rows actually returned, not by mELimit, so
                    // a short page still leaves the correct offset.
                    mSlimit += infoArrayList.size();
                    mCallBackList.addAll(infoArrayList);
                    updateCallbackLisitAdapter();

                } catch (Exception e) {
                    LogHelper.e(TAG, "error request_get_first_callback_list " + e.getMessage());
                    // Any failure while reading the response shows the empty text in place of the
                    // list.
                    emptyCallbackTxt.setVisibility(View.VISIBLE);
                    callbackList.setVisibility(View.GONE);
                }
            }
            @Override
            public void notifyErrorResult() {
                if(isAdded()) syncProgressbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called from onScroll at the list end once the first page is loaded. It requests another page
     * only while fewer rows are loaded than the count reported for the search.
     */
    private void get_next_callback_list() {
        // This flag is cleared when the page request completes or fails, and by a new search.
        if(isProcessingGetNextData) return;

        if(search_result_cnt > mSlimit) {
            // The filters are the ones kept from the search that loaded the first page.
            request_get_next_callback_list(searchFilter, searchFilterVal, mSlimit);
        }
    }

    /**
     * Same request as for the first page, but the result is appended after the rows already shown
     * instead of replacing them.
     */
    private void request_get_next_callback_list(String filter, String filter_val, int sLimit) {
        LogHelper.d(TAG, "request_get_next_callback_list filter : " + filter + ", filter_val : " + filter_val);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", myId);
            jsonObject.put("company", company);
            jsonObject.put("filter", filter);
            jsonObject.put("filter_val", filter_val);
            jsonObject.put("sLimit", String.valueOf(sLimit));
            jsonObject.put("eLimit", String.valueOf(mELimit));
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {

        }
        syncProgressbar.setVisibility(View.VISIBLE);
        // Set before sending, so further scroll callbacks are skipped until this request answers.
        isProcessingGetNextData = true;
        new VolleyHttpRequest(1285, jsonObject).request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if(!isAdded()) return;
                isProcessingGetNextData = false;
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    syncProgressbar.setVisibility(View.GONE);
                    ArrayList<CallBackInfo> infoArrayList = parseing_callback_info(jsonArray);
                    mSlimit += infoArrayList.size();
                    // Appending at the current size keeps the earlier pages, in order, ahead of
                    // the new rows.
                    mCallBackList.addAll(mCallBackList.size(),infoArrayList);
                    updateCallbackLisitAdapter();

                } catch (Exception e) {
                    LogHelper.e(TAG, "error request_get_next_callback_list " + e.getMessage());
                    emptyCallbackTxt.setVisibility(View.VISIBLE);
                    callbackList.setVisibility(View.GONE);
                }
            }
            @Override
            public void notifyErrorResult() {
                // Clearing the flag on failure lets the next scroll to the end retry the same
                // offset, since mSlimit did not advance.
                isProcessingGetNextData = false;
                if(isAdded()) syncProgressbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The adapter reports row actions back through changeCallbackInfoInterface, which routes them
     * to the request methods below.
     */
    private void createCallbackListAdapter() {
        callBackListAdapter = new CallBackListAdapter(getContext(), mCallBackList);
        callBackListAdapter.setChangeCallbackInfoInterface(changeCallbackInfoInterface);
        callbackList.setAdapter(callBackListAdapter);
    }

    private void updateCallbackLisitAdapter() {
        callBackListAdapter.notifyDataSetChanged();
    }

    /**
     * Chooses by status. Statuses 4 and 2 only show a message, 0 first reserves the item on the
     * server, and any other status calls the item's stored callback number directly.
     */
    private void requestSendCall(CallBackInfo item) {
        final int status = item.getStatus();
        if(status == 4) {
            Toast.makeText(getContext(), R.string.callback_giveup_item, Toast.LENGTH_SHORT).show();
        } else if(status == 2) {
            Toast.makeText(getContext(), R.string.callback_compleated_item, Toast.LENGTH_SHORT).show();
        } else if(status == 0) {
            requestReserveCallBack(item);
        } else {
            String phone = item.getCallback_number();
            sendCallToCustomer(phone, item);
        }
    }

    /**
     * Starts an audio call through VOIPService. Only when the call starts is the item sent to the
     * server, whose answer triggers a list refresh; if the call cannot start, a message is shown
     * and nothing is sent.
     */
    private void sendCallToCustomer(String phone, CallBackInfo item) {
        boolean is_success_call = VOIPService.startActionIDialCall(getContext(), phone, PridaniaRTC.RTCType.AUDIO);
        if (!is_success_call) {
            Toast.makeText(getContext(), R.string.call_cant_send_call, Toast.LENGTH_SHORT).show();
        } else {
            requestProcessingCallBack(item);
        }
    }

    /**
     * Sends the item's index under request code 1287, and once the answer parses as JSON, goes on
     * to send the item's status change through requestChangeCallbackData.
     */
    private void requesetDidCallback(CallBackInfo item) {
        JSONObject jsonObject = new JSONObject() ;
        try {
            jsonObject.put("company", company);
            jsonObject.put("agentID", myId);
            jsonObject.put("index_id", item.getIndex_id());
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {

        }
        syncProgressbar.setVisibility(View.VISIBLE);
        new VolleyHttpRequest(1287, jsonObject).request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if(!isAdded()) return;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    LogHelper.d(TAG, jsonObject.toString(2));
                    int result_int = (jsonObject.has("code")) ? jsonObject.getInt("code") : 0;
                    requestChangeCallbackData(item);
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requesetDidCallback " + e.getMessage());
                }
            }
            @Override
            public void notifyErrorResult() {
                if(isAdded()) syncProgressbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends the item's index under request code 1289 after a call has started, then runs a fresh
     * search so the list shows the item's new state.
     */
    private void requestProcessingCallBack(CallBackInfo item) {
        JSONObject jsonObject = new JSONObject() ;
        try {
            jsonObject.put("company", company);
            jsonObject.put("agentID", myId);
            jsonObject.put("index_id", item.getIndex_id());
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {

        }
        new VolleyHttpRequest(1289, jsonObject).request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if(!isAdded()) return;
                try {
                    search_start();
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestProcessingCallBack " + e.getMessage());
                }
            }
            @Override
            public void notifyErrorResult() {
                if(isAdded()) syncProgressbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends the agent's id and name with the item's index under request code 1288. On code 200 it
     * calls the number returned in the response's callbacknum field, not the one stored in the
     * item.
     */
    private void requestReserveCallBack(CallBackInfo item) {
        JSONObject jsonObject = new JSONObject() ;
        try {
            jsonObject.put("company", company);
            jsonObject.put("agentID", myId);
            jsonObject.put("agentName", myName);
            jsonObject.put("index_id", item.getIndex_id());
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {

        }
        syncProgressbar.setVisibility(View.VISIBLE);
        new VolleyHttpRequest(1288, jsonObject).request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if(!isAdded()) return;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int result_int = (jsonObject.has("code")) ? jsonObject.getInt("code") : 0;
                    // The number is read before the code is checked, so a response without
                    // callbacknum ends in the catch and neither branch runs.
                    final String callbackNum = jsonObject.getString("callbacknum");
                    if(result_int == 200) {
                        Toast.makeText(getContext(), R.string.callback_assigned, Toast.LENGTH_SHORT).show();
                        sendCallToCustomer(callbackNum, item);
                    } else {
                        Toast.makeText(getContext(), R.string.callback_assign_fail, Toast.LENGTH_SHORT).show();
                        syncProgressbar.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestReserveCallBack " + e.getMessage());
                }
            }
            @Override
            public void notifyErrorResult() {
                if(isAdded()) syncProgressbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends the item's current status and reason under request code 1286. On code 200 it shows a
     * confirmation and runs a fresh search; otherwise it shows a failure message and hides the
     * progress bar.
     */
    private void requestChangeCallbackData(CallBackInfo item) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("company", company);
            jsonObject.put("agentID", myId);
            jsonObject.put("index_id", item.getIndex_id());
            jsonObject.put("status", item.getStatus());
            jsonObject.put("status_reason", item.getStatus_reason());
            jsonObject.put("oauth_token", FirebaseTokenManager.getInstance().getACCESS_TOKEN());
        } catch (Exception e) {

        }
        syncProgressbar.setVisibility(View.VISIBLE);
        new VolleyHttpRequest(1286, jsonObject).request(TAG, new VolleyHttpRequest.IntergratedRequestInterface() {
            @Override
            public void notifyResult(String result) {
                if(!isAdded()) return;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int result_int = (jsonObject.has("code")) ? jsonObject.getInt("code") : 0;
                    if(result_int == 200) {
                        Toast.makeText(getContext(), R.string.settings_call_forward_registered, Toast.LENGTH_SHORT).show();
                        search_start();
                    } else {
                        Toast.makeText(getContext(), R.string.settings_failed, Toast.LENGTH_SHORT).show();
                        syncProgressbar.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    LogHelper.e(TAG, "error requestChangeCallbackData " + e.getMessage());
                }
            }
            @Override
            public void notifyErrorResult() {
                if(isAdded()) syncProgressbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Turns each array element into a CallBackInfo. String fields that come back as the text
     * "null", as org.json's getString gives for a JSON null, are skipped, leaving the item's
     * default. Every key must exist and status must be numeric; one bad element makes the method
     * return null instead of a partial list.
     */
    private ArrayList<CallBackInfo> parseing_callback_info(JSONArray jsonArray) {
        try {
            ArrayList<CallBackInfo> callBackInfoArrayList = new ArrayList<>(jsonArray.length());
            for(int i = 0; i < jsonArray.length(); ++i) {
                CallBackInfo item = new CallBackInfo();
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String agent_id = jsonObject.getString("agent_id");
                if(agent_id != null && !("null".equals(agent_id))) {
                    item.setAgent_id(agent_id);
                }
                String agent_name = jsonObject.getString("agent_name");
                if(agent_name != null && !("null".equals(agent_name))) {
                    item.setAgent_name(agent_name);
                }
                String callback_customer_name = jsonObject.getString("callback_customer_name");
                if(callback_customer_name != null && !("null".equals(callback_customer_name))) {
                    item.setCallback_customer_name(callback_customer_name);
                }
                String callback_duration = jsonObject.getString("callback_duration");
                if(callback_duration != null && !("null".equals(callback_duration))) {
                    item.setCallback_duration(callback_duration);
                }
                String callback_end_time = jsonObject.getString("callback_end_time");
                if(callback_end_time != null && !("null".equals(callback_end_time))) {
                    item.setCallback_end_time(callback_end_time);
                }
                String callback_number = jsonObject.getString("callback_number");
                if(callback_number != null && !("null".equals(callback_number))) {
                    item.setCallback_number(callback_number);
                }
                String callback_time = jsonObject.getString("callback_time");
                if(callback_time != null && !("null".equals(callback_time))) {
                    item.setCallback_time(callback_time);
                }
                String create_date = jsonObject.getString("create_date");
                if(create_date != null && !("null".equals(create_date))) {
                    item.setCreate_date(create_date);
                }
                String hunt_name = jsonObject.getString("hunt_name");
                if(hunt_name != null && !("null".equals(hunt_name))) {
                    item.setHunt_name(hunt_name);
                }
                String hunt_number = jsonObject.getString("hunt_number");
                if(hunt_number != null && !("null".equals(hunt_number))) {
                    item.setHunt_number(hunt_number);
                }
                String index_id = jsonObject.getString("index_id");
                if(index_id != null && !("null".equals(index_id))) {
                    item.setIndex_id(index_id);
                }
                int status = jsonObject.getInt("status");
                item.setStatus(status);
                String status_reason = jsonObject.getString("status_reason");
                if(status_reason != null && !("null".equals(status_reason))) {
                    item.setStatus_reason(status_reason);
                }

                callBackInfoArrayList.add(item);
            }
            return callBackInfoArrayList;
        } catch (Exception e) {
            LogHelper.e(TAG, "Exception parseing_callback_info " + e.getMessage());
        }
        return null;
    }

    /**
     * Cancels the requests tagged with TAG that are still pending when the fragment stops. The
     * isAdded checks in each handler cover responses that arrive after the fragment is detached.
     */
    public void onStop() {
        super.onStop();
        PridaniaRTCApplication.getInstance().cancelPendingRequests(TAG);
    }

    /**
     * Routes the adapter's row actions. An item with status 2 goes through requesetDidCallback
     * before its status change is sent, and any other status sends the change straight away. Both
     * paths end in a fresh search when the server answers with code 200.
     */
    CallBackListAdapter.ChangeCallbackInfoInterface changeCallbackInfoInterface = new CallBackListAdapter.ChangeCallbackInfoInterface() {
        @Override
        public void requestChangeCallbackInfo(CallBackInfo item) {
            if(item.getStatus() == 2) {
                requesetDidCallback(item);
            } else {
                requestChangeCallbackData(item);
            }
        }

        @Override
        public void requestSendCallToCustomer(CallBackInfo item) {
            requestSendCall(item);
        }
    };
}
