package kr.ne.pridania.ParseChat;

import kr.ne.pridania.ParseChat.ConsultTalk.ConsultTalkRoomManager;

/**
 * The signed-in chat user's managers; holds the consult talk room manager.
 */
public class ParseUserManager {
    private static ParseUserManager sInstance;
    private final ConsultTalkRoomManager consultTalkRoomManager = new ConsultTalkRoomManager();

    public static synchronized ParseUserManager getInstance() {
        if (sInstance == null) {
            sInstance = new ParseUserManager();
        }
        return sInstance;
    }

    public ConsultTalkRoomManager getConsultTalkRoomManager() {
        return consultTalkRoomManager;
    }
}
