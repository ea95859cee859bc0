package kr.ne.pridania.Util;

import android.content.Context;

/**
 * Per-room push setting: a room is notified unless it was muted.
 */
public class ChatRoomPushNotifySharedPreferences {
    public static final String PREF_NAME = "chat_room_push_notify";

    public static boolean getPushNotify(Context context, String roomId) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(roomId, true);
    }
}
