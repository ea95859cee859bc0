/*
 * Mutable row holder filled through its setters. String fields start as empty strings and status
 * starts as 0, so a row built without data reads as waiting with blank text.
 */
package kr.ne.pridania.MainMenuUI.CallBack;

/**
 * One row of the callback list, as the callback page request returns it. Status is 0 waiting,
 * 1 in progress, 2 done, 3 absent and 4 given up.
 */
public class CallBackInfo {
    /**
     * Starts empty so a value the request result leaves out reads as "" rather than null, unless a
     * setter is handed null.
     */
    private String agent_id = "";
    private String agent_name = "";
    private String callback_customer_name = "";
    private String callback_duration = "";
    private String callback_end_time = "";
    private String callback_number = "";
    /**
     * Shown as the row's time text exactly as received; nothing parses it here.
     */
    private String callback_time = "";
    private String create_date = "";
    private String hunt_name = "";
    private String hunt_number = "";
    private String index_id = "";
    /**
     * Used by the list adapter as an index into its status names; a value outside that array shows
     * blank text.
     */
    private int status;
    /**
     * Edited together with the status in the status dialog, which trims it before storing.
     */
    private String status_reason = "";

    public void setAgent_id(String agent_id) {
        this.agent_id = agent_id;
    }

    public void setAgent_name(String agent_name) {
        this.agent_name = agent_name;
    }

    public String getCallback_customer_name() {
        return callback_customer_name;
    }

    public void setCallback_customer_name(String callback_customer_name) {
        this.callback_customer_name = callback_customer_name;
    }

    public void setCallback_duration(String callback_duration) {
        this.callback_duration = callback_duration;
    }

    public void setCallback_end_time(String callback_end_time) {
        this.callback_end_time = callback_end_time;
    }

    public String getCallback_number() {
        return callback_number;
    }

    public void setCallback_number(String callback_number) {
        this.callback_number = callback_number;
    }

    public String getCallback_time() {
        return callback_time;
    }

    public void setCallback_time(String callback_time) {
        this.callback_time = callback_time;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public void setHunt_name(String hunt_name) {
        this.hunt_name = hunt_name;
    }

    public void setHunt_number(String hunt_number) {
        this.hunt_number = hunt_number;
    }

    public String getIndex_id() {
        return index_id;
    }

    public void setIndex_id(String index_id) {
        this.index_id = index_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatus_reason() {
        return status_reason;
    }

    public void setStatus_reason(String status_reason) {
        this.status_reason = status_reason;
    }
}
