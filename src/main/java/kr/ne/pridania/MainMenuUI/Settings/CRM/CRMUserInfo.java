/*
 * Carries one CRM customer as a Parcelable so that it can travel in a Bundle to
 * CRMDetailViewFragment. The Parcel constructor reads the five strings in the same order
 * writeToParcel writes them, starting with addr_gubun, and any field added must keep that order in
 * both.
 */
package kr.ne.pridania.MainMenuUI.Settings.CRM;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A CRM customer: the fields the customer form sends (addr_*).
 */
public class CRMUserInfo implements Parcelable {
    /**
     * Parcelled with the others, although CRMDetailViewFragment does not show it.
     */
    public String addr_gubun;
    public String addr_member_name;
    public String addr_tel;
    public String addr_email;
    public String addr_memo;

    public CRMUserInfo() {
    }

    protected CRMUserInfo(Parcel in) {
        addr_gubun = in.readString();
        addr_member_name = in.readString();
        addr_tel = in.readString();
        addr_email = in.readString();
        addr_memo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(addr_gubun);
        dest.writeString(addr_member_name);
        dest.writeString(addr_tel);
        dest.writeString(addr_email);
        dest.writeString(addr_memo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR, which getParcelable uses to rebuild the customer.
     */
    public static final Creator<CRMUserInfo> CREATOR = new Creator<CRMUserInfo>() {
        @Override
        public CRMUserInfo createFromParcel(Parcel in) {
            return new CRMUserInfo(in);
        }

        @Override
        public CRMUserInfo[] newArray(int size) {
            return new CRMUserInfo[size];
        }
    };
}
