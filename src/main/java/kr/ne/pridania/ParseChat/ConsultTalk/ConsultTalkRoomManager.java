package kr.ne.pridania.ParseChat.ConsultTalk;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The consult talk services assigned to this user (by channel id or sender number) and the
 * customers blocked from consult talk (by customer key or number).
 */
public class ConsultTalkRoomManager {
    public HashMap<String, ConsultTalkServiceInfo> serviceAssignInfoMap = new HashMap<>();
    public HashSet<String> blockUserSet = new HashSet<>();

    public Boolean isConsultTalkBlockUser(String key) {
        return blockUserSet.contains(key);
    }
}
