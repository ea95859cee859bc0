/*
 * Decides, for a home menu id, whether the menu can be used, what badge count it shows and what a
 * tap does. Ids that begin with CUSTOM_SITE_PREFIX are custom sites, whose URL is looked up in the
 * stored home menu list. The id "CALLBACK", the name of the enum constant, is the callback
 * function. HomeMenuPageFragment asks for badge counts when it fills and refreshes its cells, and
 * calls goTargetHomeMenu only for cells whose model has isSupportMenu set.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.DBManager;

/**
 * The home menus of each member type, and what a home menu does when it is tapped.
 */
public class HomeMenuHelper {
    private static final String TAG = HomeMenuHelper.class.getSimpleName();
    /**
     * Any menuId starting with this prefix counts as a custom site, whatever follows it.
     */
    public static final String CUSTOM_SITE_PREFIX = "custome-site-";

    /**
     * The name() of each constant is the menuId string stored for that menu, and the two resource
     * ids give its label and icon.
     */
    public enum HOME_MENU_ENUM_ATALK_BIZ_ORG {
        CALLBACK(R.string.action_mainmenu_callback, R.drawable.ic_callback_headset);

        private final int menuNameResId;
        private final int menuIconResId;

        HOME_MENU_ENUM_ATALK_BIZ_ORG(int menuNameResId, int menuIconResId) {
            this.menuNameResId = menuNameResId;
            this.menuIconResId = menuIconResId;
        }

        public int getMenuNameResId() {
            return menuNameResId;
        }

        public int getMenuIconResId() {
            return menuIconResId;
        }
    }

    public enum HOME_MENU_ENUM_ATALK_BIZ_CTI {
        CALLBACK(R.string.action_mainmenu_callback, R.drawable.ic_callback_headset);

        private final int menuNameResId;
        private final int menuIconResId;

        HOME_MENU_ENUM_ATALK_BIZ_CTI(int menuNameResId, int menuIconResId) {
            this.menuNameResId = menuNameResId;
            this.menuIconResId = menuIconResId;
        }

        public int getMenuNameResId() {
            return menuNameResId;
        }

        public int getMenuIconResId() {
            return menuIconResId;
        }
    }

    /**
     * Custom sites are always usable and the callback menu follows MainMenu2's "callback" flag;
     * every other id gives false. Both enums name their constant CALLBACK, so comparing with the
     * ORG constant also matches the CTI menu.
     */
    public static boolean isSupportHomeMenu(Activity activity, String menuId) {
        if (menuId.startsWith(CUSTOM_SITE_PREFIX)) {
            return true;
        }
        if (HOME_MENU_ENUM_ATALK_BIZ_ORG.CALLBACK.name().equals(menuId)) {
            return MainMenu2.isSupportCallback(activity);
        }
        return false;
    }

    /**
     * Only the callback menu has a badge, its unread callback count; every other id, custom sites
     * included, gives 0.
     */
    public static int getHomeMenuBadgeCnt(Activity activity, String menuId) {
        if (HOME_MENU_ENUM_ATALK_BIZ_ORG.CALLBACK.name().equals(menuId)) {
            return CommUtil.getUnreadCnt(activity, CommUtil.UNREAD_CALLBACK);
        }
        return 0;
    }

    /**
     * The callback menu opens the callback list in MainActivity; a custom site opens its URL.
     */
    public static void goTargetHomeMenu(Activity activity, String menuId) {
        LogHelper.d(TAG, "goTargetHomeMenu " + menuId);
        // Every stored menu whose id equals menuId opens its siteUrl, so with no match nothing
        // happens. The callback menu only switches screens when the host is MainActivity and is
        // ignored anywhere else.
        if (menuId.startsWith(CUSTOM_SITE_PREFIX)) {
            for (HomeMenuModel menu : DBManager.getInstance(activity).getHomeMenuList()) {
                if (menu.menuId.equals(menuId)) {
                    // ACTION_VIEW leaves it to the system to choose an app that can show the URL.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(menu.siteUrl)));
                }
            }
        } else if (HOME_MENU_ENUM_ATALK_BIZ_ORG.CALLBACK.name().equals(menuId) && activity instanceof MainActivity) {
            ((MainActivity) activity).changeMainMenu(R.string.action_mainmenu_callback);
        }
    }
}
