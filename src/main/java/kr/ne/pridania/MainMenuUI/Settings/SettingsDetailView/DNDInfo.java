/*
 * Plain holder for do-not-disturb settings: a switch for always, a switch for the time window, one
 * int per weekday and the start and end time strings, with no logic of its own.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

/**
 * Server-side do-not-disturb settings carried by a push. Days and switches are 1 for on.
 */
public class DNDInfo {
    public int always;
    public int use_time_dnd;
    public int sunday;
    public int monday;
    public int tuesday;
    public int wednesday;
    public int thurday;
    public int friday;
    public int saturday;
    public String start_time;
    public String end_time;
}
