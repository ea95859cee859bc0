package kr.ne.pridania.UserInfo;

/**
 * The logged-in user as DBManager stores it. Every field is "" when no user is stored.
 */
public class UserInfo {
    public String user_id = "";
    public String member_type = "";
    public String user_sip_id = "";
}
