/*
 * Holds one home menu so that menu lists can be put into fragment arguments as Parcelables. The
 * Parcel constructor must read the fields in exactly the order writeToParcel writes them, so a
 * field added to one must be added at the same place in the other.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One home menu: a function of the app (menuId is its HomeMenuHelper name) or a custom site
 * (menuId "custome-site-..." with its name and URL).
 */
public class HomeMenuModel implements Parcelable {
    public String menuId;
    public String menuName;
    public String siteName;
    public String siteUrl;
    public int iconResId;
    /**
     * When false, the grid draws the icon dimmed and a tap does nothing; badgeCnt is drawn only
     * when above zero.
     */
    public boolean isSupportMenu;
    public int badgeCnt;

    public HomeMenuModel() {
    }

    protected HomeMenuModel(Parcel in) {
        menuId = in.readString();
        menuName = in.readString();
        siteName = in.readString();
        siteUrl = in.readString();
        iconResId = in.readInt();
        // The boolean travels as one byte: writeToParcel writes 1 for true and 0 for false, and
        // any non-zero byte reads back as true.
        isSupportMenu = in.readByte() != 0;
        badgeCnt = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(menuId);
        dest.writeString(menuName);
        dest.writeString(siteName);
        dest.writeString(siteUrl);
        dest.writeInt(iconResId);
        dest.writeByte((byte) (isSupportMenu ? 1 : 0));
        dest.writeInt(badgeCnt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild models, for example when
     * getParcelableArrayList reads the menu list back.
     */
    public static final Creator<HomeMenuModel> CREATOR = new Creator<HomeMenuModel>() {
        @Override
        public HomeMenuModel createFromParcel(Parcel in) {
            return new HomeMenuModel(in);
        }

        @Override
        public HomeMenuModel[] newArray(int size) {
            return new HomeMenuModel[size];
        }
    };
}
