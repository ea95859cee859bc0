/*
 * Shows the menus passed as "menuList" in a list whose rows carry up and down buttons that swap
 * neighbours. A spinner for menus per page is preset from the stored count. Save writes the
 * current list order through DBManager and the parsed spinner value to preferences, then returns
 * RESULT_OK. Nothing is stored before Save.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * Reorders the home menus and chooses how many menus a page holds. Saving stores both and returns
 * RESULT_OK, so the home screen reloads.
 */
public class HomeMenuEditActivity extends BaseAppCompatActivity {
    private static final String TAG = HomeMenuEditActivity.class.getSimpleName();
    private ArrayList<HomeMenuModel> menuList;
    private ArrayAdapter<HomeMenuModel> menuAdapter;
    private Spinner pageCntSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_menu_edit);
        setTitle(R.string.menu_edit);
        // A missing extra gives an empty list, so the screen still opens and Save passes an empty
        // list.
        menuList = getIntent().getParcelableArrayListExtra("menuList");
        if (menuList == null) {
            menuList = new ArrayList<>();
        }

        pageCntSpinner = findViewById(R.id.page_cnt_spinner);
        String[] pageCntValues = getResources().getStringArray(R.array.home_menu_page_cnt_values);
        // Looks up the stored count among the string values; a count not in the array gives -1,
        // which falls back to the first entry. This assumes the spinner's entries are listed in
        // the same order as these values.
        int pageCntPos = Arrays.asList(pageCntValues).indexOf(String.valueOf(SharedPreferenceManager.getHomeMenuItemPageCnt(this)));
        pageCntSpinner.setSelection(Math.max(pageCntPos, 0));

        // The adapter shares menuList itself, so swaps made in moveMenu show after
        // notifyDataSetChanged.
        menuAdapter = new ArrayAdapter<HomeMenuModel>(this, R.layout.home_menu_edit_item, menuList) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.home_menu_edit_item, parent, false);
                ((TextView) view.findViewById(R.id.menu_name)).setText(getItem(position).menuName);
                // Bound on every getView with the row's current position, so after a swap the next
                // redraw gives recycled rows the right positions.
                view.findViewById(R.id.menu_up_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveMenu(position, position - 1);
                    }
                });
                view.findViewById(R.id.menu_down_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveMenu(position, position + 1);
                    }
                });
                return view;
            }
        };
        ((ListView) findViewById(R.id.menu_edit_list)).setAdapter(menuAdapter);

        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected entry is parsed as an integer, so every spinner entry must be
                // digits only.
                int pageCnt = Integer.parseInt((String) pageCntSpinner.getSelectedItem());
                LogHelper.d(TAG, "save page count = " + pageCnt);
                DBManager.getInstance(HomeMenuEditActivity.this).updateHomeMenuOrder(menuList);
                SharedPreferenceManager.setHomeMenuItemPageCnt(HomeMenuEditActivity.this, pageCnt);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void moveMenu(int from, int to) {
        // Moving the first row up or the last row down does nothing; with 3 menus, for example,
        // moveMenu(2, 3) returns at once.
        if (to < 0 || to >= menuList.size()) {
            return;
        }
        Collections.swap(menuList, from, to);
        menuAdapter.notifyDataSetChanged();
    }
}
