/*
 * Field holder for one organisation user from the API; every field is a public string and nothing
 * is validated.
 */
package kr.ne.pridania.FirebaseOrganization;

/**
 * One user of the organisation, as the organisation user list of the API gives it.
 */
public class OrgUserInfo {
    public String id;
    public String username;
    public String number;
    public String avatar_url;
    public String groups;
    public String grade;
    public String ext;
}
