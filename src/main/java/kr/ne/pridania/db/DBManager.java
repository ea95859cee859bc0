/*
 * Keeps one SQLite database per process through getInstance, with a user table that is read as a
 * single row and a home menu table whose rows are returned in menu_order. getHomeMenuList seeds
 * the menu table from the stored user's member type the first time it finds it empty, so the user
 * row has to be written before the first menu read. After that, menu rows change through insert,
 * site update, reorder and delete, each keyed by menu_id. The schema is built only by onCreate
 * when the file is new.
 */
package kr.ne.pridania.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.MainMenuUI.Home.HomeMenuHelper;
import kr.ne.pridania.MainMenuUI.Home.HomeMenuModel;
import kr.ne.pridania.UserInfo.UserInfo;
import kr.ne.pridania.Util.CommUtil;

/**
 * The app's local database: the logged-in user and the user's home menus in display order.
 */
public class DBManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "pridania.db";
    private static final int DB_VERSION = 1;
    public static final String TABLE_USER_INFO = "user_info";
    public static final String TABLE_HOME_MENU = "home_menu";

    /**
     * The shared instance; AppTestSupport clears this field by reflection under the name
     * sInstance, so its name has to stay.
     */
    private static DBManager sInstance;

    private DBManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DBManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, not the caller's, so the singleton never holds an
            // activity alive.
            sInstance = new DBManager(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // user_id is the primary key, so inserting an existing user_id makes insert return -1 and
        // leaves the stored row.
        db.execSQL("CREATE TABLE " + TABLE_USER_INFO + " (user_id TEXT PRIMARY KEY, member_type TEXT, user_sip_id TEXT)");
        // Seeded rows carry only menu_id and menu_order; site_name and site_url are set only for
        // custom sites.
        db.execSQL("CREATE TABLE " + TABLE_HOME_MENU + " (menu_id TEXT PRIMARY KEY, menu_order INTEGER, site_name TEXT, site_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The logged-in user; an empty UserInfo when none is stored.
     */
    public UserInfo selectUserInfo() {
        UserInfo userInfo = new UserInfo();
        Cursor cursor = getReadableDatabase().query(TABLE_USER_INFO, new String[]{"user_id", "member_type", "user_sip_id"},
                null, null, null, null, null, "1");
        if (cursor.moveToFirst()) {
            userInfo.user_id = cursor.getString(0);
            userInfo.member_type = cursor.getString(1);
            userInfo.user_sip_id = cursor.getString(2);
        }
        cursor.close();
        return userInfo;
    }

    /**
     * The home menus in display order. The first time, the menus of the user's member type are
     * stored.
     */
    public List<HomeMenuModel> getHomeMenuList() {
        // Writable, because an empty table is seeded during this call.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_HOME_MENU, new String[]{"menu_id", "site_name", "site_url"},
                null, null, null, null, "menu_order");
        // An empty table triggers seeding and a second query, so deleting every menu causes the
        // default menus to be seeded again on the next read.
        if (cursor.getCount() == 0) {
            cursor.close();
            seedHomeMenu(db);
            cursor = db.query(TABLE_HOME_MENU, new String[]{"menu_id", "site_name", "site_url"},
                    null, null, null, null, "menu_order");
        }
        List<HomeMenuModel> menuList = new ArrayList<>();
        // A new cursor sits before its first row, so moveToNext alone walks every row.
        while (cursor.moveToNext()) {
            HomeMenuModel menu = new HomeMenuModel();
            menu.menuId = cursor.getString(0);
            menu.siteName = cursor.getString(1);
            menu.siteUrl = cursor.getString(2);
            menuList.add(menu);
        }
        cursor.close();
        return menuList;
    }

    private void seedHomeMenu(SQLiteDatabase db) {
        // With no stored user or a member type matching neither branch, the method returns before
        // inserting, so the list stays empty and seeding is tried again on each read.
        String memberType = selectUserInfo().member_type;
        Enum<?>[] menus;
        if (CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_ORG.getType().equals(memberType)) {
            menus = HomeMenuHelper.HOME_MENU_ENUM_ATALK_BIZ_ORG.values();
        } else if (CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CRM.getType().equals(memberType)
                || CommUtil.MEMBER_TYPE_ENUM.MEMBER_TYPE_CTI.getType().equals(memberType)) {
            menus = HomeMenuHelper.HOME_MENU_ENUM_ATALK_BIZ_CTI.values();
        } else {
            return;
        }
        for (int inx = 0; inx < menus.length; inx++) {
            ContentValues values = new ContentValues();
            // Each enum constant's name becomes menu_id and its position becomes menu_order, so
            // display order follows declaration order; the third constant gets order 2.
            values.put("menu_id", menus[inx].name());
            values.put("menu_order", inx);
            db.insert(TABLE_HOME_MENU, null, values);
        }
    }

    /**
     * Adds a custom site at the end of the list.
     */
    public void insertHomeMenu(String menuId, String siteName, String siteUrl) {
        SQLiteDatabase db = getWritableDatabase();
        // IFNULL turns the MAX of an empty table into -1, so the first site gets order 0; with
        // orders 0 to 4 present, the new site gets 5.
        Cursor cursor = db.rawQuery("SELECT IFNULL(MAX(menu_order), -1) + 1 FROM " + TABLE_HOME_MENU, null);
        cursor.moveToFirst();
        int order = cursor.getInt(0);
        cursor.close();
        ContentValues values = new ContentValues();
        values.put("menu_id", menuId);
        values.put("menu_order", order);
        values.put("site_name", siteName);
        values.put("site_url", siteUrl);
        // A menuId that already exists makes insert return -1, and no row is added.
        db.insert(TABLE_HOME_MENU, null, values);
    }

    public void updateHomeMenuSite(String menuId, String siteName, String siteUrl) {
        ContentValues values = new ContentValues();
        values.put("site_name", siteName);
        values.put("site_url", siteUrl);
        // Matched by menu_id; an unknown id updates no row.
        getWritableDatabase().update(TABLE_HOME_MENU, values, "menu_id = ?", new String[]{menuId});
    }

    /**
     * Stores the order of the given menus as their positions in the list.
     */
    public void updateHomeMenuOrder(List<HomeMenuModel> menuList) {
        SQLiteDatabase db = getWritableDatabase();
        // Each row's new order is its index in the list; menus left out of the list keep their old
        // order and can share a number with a moved one.
        for (int inx = 0; inx < menuList.size(); inx++) {
            ContentValues values = new ContentValues();
            values.put("menu_order", inx);
            db.update(TABLE_HOME_MENU, values, "menu_id = ?", new String[]{menuList.get(inx).menuId});
        }
    }

    public void deleteOneHomeMenu(String menuId) {
        // Remaining orders are not renumbered, so gaps can appear, and sorting by menu_order still
        // keeps the sequence.
        getWritableDatabase().delete(TABLE_HOME_MENU, "menu_id = ?", new String[]{menuId});
    }
}
