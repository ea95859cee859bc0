/*
 * Plain holder of one consult room's fields, all public, with a getter only for the room key.
 * last_update_msg starts as an empty string rather than null.
 */
package kr.ne.pridania.FirebaseChat.ChatStructure;

/**
 * One consult talk room of the room list.
 */
public class RoomListInfo {
    public String room_key;
    public String service_type;
    public String ch_id;
    public String rep_number;
    public String customer_key;
    public String customer_number;
    public String consultant;
    public int counseling_status;
    public long last_upate_time_long;
    public String last_update_msg = "";
    public String last_update_msg_type;
    public int myUnreadMsgCnt;
    public boolean topFixedRoom;

    public String getRoom_key() {
        return room_key;
    }
}
