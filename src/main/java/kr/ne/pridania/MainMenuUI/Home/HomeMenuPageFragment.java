/*
 * Builds one page of the home grid from a menu list and a flag that newInstance stores in the
 * fragment arguments. onCreateView reads both back, attaches the adapter, fills the badges and
 * wires tap and long press. It also registers a receiver so that badge-update broadcasts recount
 * the badges, and onDestroyView unregisters it. The add-site cell and long presses on custom sites
 * are handed to the parent fragment, which must be a HomeFragment for the casts to work. Taps on
 * usable menus go through HomeMenuHelper.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

/**
 * One page of the home menu grid: icon, name and badge per menu, then a cell to add a site.
 */
public class HomeMenuPageFragment extends Fragment {
    private static final String TAG = HomeMenuPageFragment.class.getSimpleName();
    /**
     * Set in onCreateView; refreshBadgeCnt and the adapter read it, so neither may run before the
     * view is created.
     */
    private ArrayList<HomeMenuModel> menuList;
    /**
     * When true, the grid has no trailing add-site cell.
     */
    private boolean hideAddSiteCell;
    private BaseAdapter menuAdapter;

    /**
     * Every matching broadcast recomputes all badges on this page.
     */
    private BroadcastReceiver badgeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshBadgeCnt();
        }
    };

    /**
     * Asks HomeMenuHelper for each model's count, writes it into the model and redraws the grid;
     * only the callback menu can get a non-zero count.
     */
    private void refreshBadgeCnt() {
        for (HomeMenuModel menu : menuList) {
            menu.badgeCnt = HomeMenuHelper.getHomeMenuBadgeCnt(getActivity(), menu.menuId);
        }
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * The arguments are read back in onCreateView, so the page can be rebuilt from them when the
     * system recreates the fragment.
     */
    public static HomeMenuPageFragment newInstance(boolean hideAddSiteCell, ArrayList<HomeMenuModel> menuList) {
        HomeMenuPageFragment fragment = new HomeMenuPageFragment();
        Bundle args = new Bundle();
        args.putBoolean("hideAddSiteCell", hideAddSiteCell);
        args.putParcelableArrayList("menuList", menuList);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        menuList = getArguments().getParcelableArrayList("menuList");
        hideAddSiteCell = getArguments().getBoolean("hideAddSiteCell");
        GridView gridView = (GridView) inflater.inflate(R.layout.fragment_home_menu_page, container, false);
        // Column count comes from HomeFragment.DEFAULT_PAGE_MENU_COL, so every page lays out the
        // same way.
        gridView.setNumColumns(HomeFragment.DEFAULT_PAGE_MENU_COL);
        menuAdapter = new HomeMenuAdapter();
        gridView.setAdapter(menuAdapter);
        // the counts in the arguments are those of when the page was made: show the stored ones
        refreshBadgeCnt();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position one past the last menu is the add-site cell, for example position 5
                // on a page of 5 menus. A tap on a menu whose isSupportMenu is false is ignored.
                if (position == menuList.size()) {
                    ((HomeFragment) getParentFragment()).goAddCustomSiteActivity();
                } else if (menuList.get(position).isSupportMenu) {
                    HomeMenuHelper.goTargetHomeMenu(getActivity(), menuList.get(position).menuId);
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only custom sites have an options menu. Returning true consumes the long press,
                // and false lets other menus and the add-site cell behave normally.
                if (position < menuList.size() && menuList.get(position).menuId.startsWith(HomeMenuHelper.CUSTOM_SITE_PREFIX)) {
                    ((HomeFragment) getParentFragment()).selectCustomSiteOptionMenu(menuList.get(position));
                    return true;
                }
                return false;
            }
        });
        // LocalBroadcastManager delivers only broadcasts sent inside this app. Every onCreateView
        // registers again, which is why onDestroyView must unregister each time.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(badgeUpdateReceiver, new IntentFilter(CommUtil.ACTION_QUICK_MENU_BADGE_UPDATE));
        return gridView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogHelper.d(TAG, "onDestroyView");
        // Without this, a receiver from an old view would stay registered next to the new one and
        // refresh a dead adapter.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(badgeUpdateReceiver);
    }

    private class HomeMenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Menus plus one add-site cell, unless that cell is hidden.
            return hideAddSiteCell ? menuList.size() : menuList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The add-site cell has no model, so it gives null.
            return position < menuList.size() ? menuList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, so each field below is set again for the new
            // position.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.home_menu_item, parent, false);
            ImageView icon = view.findViewById(R.id.home_menu_icon);
            TextView name = view.findViewById(R.id.home_menu_name);
            TextView badge = view.findViewById(R.id.home_menu_badge);
            // The add-site cell has a fixed icon and label and never shows a badge.
            if (position == menuList.size()) {
                icon.setImageResource(R.drawable.ic_add_site);
                name.setText(R.string.site_add);
                badge.setVisibility(View.GONE);
                return view;
            }
            HomeMenuModel menu = menuList.get(position);
            icon.setImageResource(menu.iconResId);
            // Unsupported menus are drawn at 30% opacity.
            icon.setAlpha(menu.isSupportMenu ? 1f : 0.3f);
            name.setText(menu.menuName);
            badge.setText(String.valueOf(menu.badgeCnt));
            // The badge shows only for counts above zero; a count of 0 hides it.
            badge.setVisibility(menu.badgeCnt > 0 ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
