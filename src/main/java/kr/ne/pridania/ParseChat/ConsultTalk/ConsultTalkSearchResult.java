package kr.ne.pridania.ParseChat.ConsultTalk;

/**
 * A consult talk message that matched a search.
 */
public class ConsultTalkSearchResult {
    public boolean from_customer;
    public String from_user;
    public String service_type;
    public String message;
    public String _created_at;
}
