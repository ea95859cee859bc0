package kr.ne.pridania.ParseChat.ConsultTalk;

/**
 * A consult talk service (a messenger channel or an SMS sender number) and its display name.
 */
public class ConsultTalkServiceInfo {
    public String service_name;
}
