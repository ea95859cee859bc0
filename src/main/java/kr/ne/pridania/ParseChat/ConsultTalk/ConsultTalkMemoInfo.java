/*
 * Plain holder with public string fields and no logic; reg_date is kept as a string, like every
 * other field.
 */
package kr.ne.pridania.ParseChat.ConsultTalk;

/**
 * A consultant's memo on a consult talk customer.
 */
public class ConsultTalkMemoInfo {
    public String service_type;
    public String ch_id;
    public String rep_number;
    public String user_id;
    public String reg_date;
    public String memo;
}
