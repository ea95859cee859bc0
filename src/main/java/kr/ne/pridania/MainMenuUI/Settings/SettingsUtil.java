/*
 * Shows, clears and schedules the do-not-disturb state. The first notification path reads the
 * always and time switches and the start/end times from SharedPreferenceManager and posts under
 * DISTURB_NOTI_ID. A second path formats a DNDInfo with weekdays and posts under DND_NOTI_ID. The
 * alarm methods register daily repeating broadcasts to AutoStart at the stored start and end
 * times. nowDisturbStatus decides whether showAndcancelDisturbNotification posts or clears the
 * first notification. Stored times are "hour:minute" strings split on the colon.
 */
package kr.ne.pridania.MainMenuUI.Settings;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.DNDInfo;
import kr.ne.pridania.MyBR.AutoStart;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.Util.NotificationHelper;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

public class SettingsUtil {
    private static final String TAG = SettingsUtil.class.getSimpleName();

    public static final boolean USE_DND_SEVER_SIDE = true;

    /**
     * The two ids keep the two notifications apart, so each can be posted, replaced or cancelled
     * without touching the other.
     */
    private static final int DISTURB_NOTI_ID = 7784;
    public static final int DND_NOTI_ID = 3354;

    public static final String CURRENT_CFW_NO = "current_cfw_no";
    public static final String CURRENT_CFW_TYPE = "current_cfw_type";

    public static final String FORWARD_ALL = "FORWARD_ALL";
    public static final String FORWARD_BUSY = "FORWARD_BUSY";
    public static final String FORWARD_NO = "FORWARD_NO";
    public static final String FORWARD_TIMEOUT = "FORWARD_TIMEOUT";
    public static final String FORWARD_UNREGISTER = "FORWARD_UNREGISTER";

    public static final String RESULT_CODE = "result_code";
    public static final String RESULT_MESSAGE = "result_message";
    public static final String RESULT_CODE_SUCCESS = "0";

    public static final String PUSH_TYPE_GOOGLE = "Google Push";
    public static final String PUSH_TYPE_LOCAL = "Local Push";
    public static final int PUSY_TYPE_GOOGLE = 0;
    public static final int PUSY_TYPE_FIREBASE = 1;
    public static final int PUSY_TYPE_ATALK = 2;

    public static final String DO_NOT_EXIT = "doNotExit";


    /**
     * The choice depends only on nowDisturbStatus, so calling it again re-posts or clears the same
     * id as the current time and switches dictate.
     */
    public static void showAndcancelDisturbNotification(Context context){
        if(nowDisturbStatus(context)){
            SettingsUtil.showDisturbNotification(context);
        } else {
            SettingsUtil.cancelDisturbNotification(context);
        }
    }

    public static void showDisturbNotification(Context context){
        // An ongoing notification that does not auto-cancel stays until cancelDisturbNotification
        // removes it.
        Notification.Builder builder = new NotificationHelper(context).createNotificationBuilder("service_id_1");
        builder.setSmallIcon(R.drawable.ic_check_white);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContentTitle(context.getString(R.string.settings_disturb_noti_title));

        boolean disturbAlwaysSwittch = SharedPreferenceManager.getDisturbAlwaysSwitchPreference(context);
        boolean disturbTimeSwittch = SharedPreferenceManager.getDisturbTimeSwitchPreference(context);

        // The always switch takes precedence. If neither switch is on, the notification is still
        // posted, with only a title.
        if(disturbAlwaysSwittch){
            builder.setContentText(context.getString(R.string.settings_disturb_always));
        } else if(disturbTimeSwittch){
            String start = getDisturbTimeString(context,
                    SharedPreferenceManager.getDisturbStartTimePreference(context));
            String end = getDisturbTimeString(context,
                    SharedPreferenceManager.getDisturbEndTimePreference(context));
            builder.setContentText(start + " - " + end);
        }

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(DISTURB_NOTI_ID, notification);
    }

    public static void cancelDisturbNotification(Context context){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(DISTURB_NOTI_ID);
    }

    public static String getDisturbTimeString(Context context, String time){
        // The defaults 7 and 10 are used only when parsing throws. A string without exactly one
        // colon returns "" instead.
        int hour = 7;
        int min = 10;
        String amString;
        String hourString;

        try {
            String timeSplit[] = time.split(":");
            if(timeSplit.length != 2){
                return "";
            }

            hour = Integer.parseInt(timeSplit[0]);
            min = Integer.parseInt(timeSplit[1]);
        } catch (Exception e){
            LogHelper.e(TAG, "Error getDisturbTimeString " + e.getMessage());
        }

        // The calendar is used only to get AM_PM for the given hour, so the date does not matter.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);

        int ampm = calendar.get(Calendar.AM_PM);
        switch (ampm){
            case Calendar.AM:
                amString = context.getString(R.string.common_am);
                break;
            case Calendar.PM:
                amString = context.getString(R.string.common_pm);
                break;
            default:
                amString = context.getString(R.string.common_am);
        }

        // Examples: "21:05" gives the pm string, then " 09:05". "12:30" gives pm and "12", because
        // 12 is not above 12. "00:15" gives am and "00".
        if(hour > 12){
            hourString = String.format("%02d", hour - 12 );
        } else {
            hourString = String.format("%02d", hour);
        }

        StringBuffer sb = new StringBuffer();
        sb.append(amString);
        sb.append(" ");
        sb.append(hourString);
        sb.append(":");
        sb.append(String.format("%02d", min));

        return sb.toString();
    }

    /**
     * With the time switch off, this returns before any cancel, so a cancel with isSet false has
     * effect only while the switch is still on.
     */
    public static void setDisturbStartAlarm(Context context, boolean isSet){
        boolean disturbTimeSwitch = SharedPreferenceManager.getDisturbTimeSwitchPreference(context);
        if(!disturbTimeSwitch){
            return;
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Both alarm methods use request code 0. The start and end actions keep their
        // PendingIntents apart, because intent matching compares the action but not the extras.
        Intent intent = new Intent(context, AutoStart.class);
        intent.putExtra("packageName", context.getPackageName());
        intent.setAction("kr.ne.pridania.disturb.start");

        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        String startTimeString = SharedPreferenceManager.getDisturbStartTimePreference(context);

        // Unlike getDisturbTimeString, this parse is not caught. A non-numeric part throws
        // NumberFormatException to the caller.
        String timeSplit[] = startTimeString.split(":");
        if(timeSplit.length != 2){
            return;
        }

        int hour = Integer.parseInt(timeSplit[0]);
        int min = Integer.parseInt(timeSplit[1]);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        // If the time is now or already past today, the first alarm is pushed to tomorrow. For
        // example, at 23:00 a start of 22:30 fires tomorrow at 22:30. An exact match is also
        // pushed, because the test is <=.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Any alarm for this intent is cleared before the branch, so setting again replaces it and
        // unsetting leaves none.
        alarmManager.cancel(mPendingIntent);
        if(isSet){
            // If today's time has already passed, the first alarm is tomorrow, and then every 24
            // hours.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, mPendingIntent);          // repeats once each 24 hr
        } else {
            LogHelper.d(TAG, "setDisturbStartAlarm cancel = " + SettingsUtil.getDisturbTimeString(context, startTimeString));
            alarmManager.cancel(mPendingIntent);
        }
    }

    /**
     * Works the same way as setDisturbStartAlarm but with the end action and the end time, and it
     * has the same early returns and the same uncaught parse.
     */
    public static void setDisturbEndAlarm(Context context, boolean isSet){
        boolean disturbTimeSwitch = SharedPreferenceManager.getDisturbTimeSwitchPreference(context);
        if(!disturbTimeSwitch){
            return;
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AutoStart.class);
        intent.putExtra("packageName", context.getPackageName());
        intent.setAction("kr.ne.pridania.disturb.end");

        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        String endTimeString = SharedPreferenceManager.getDisturbEndTimePreference(context);

        String timeSplit[] = endTimeString.split(":");
        if(timeSplit.length != 2){
            return;
        }

        int hour = Integer.parseInt(timeSplit[0]);
        int min = Integer.parseInt(timeSplit[1]);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        alarmManager.cancel(mPendingIntent);
        if(isSet){
            LogHelper.d(TAG, "setDisturbEndAlarm set = " + getDisturbTimeString(context, endTimeString));
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, mPendingIntent);          // repeats once each 24 hr
        } else {
            LogHelper.d(TAG, "setDisturbEndAlarm cancel = " + getDisturbTimeString(context, endTimeString));
            alarmManager.cancel(mPendingIntent);
        }
    }

    /**
     * True while the always switch is on, or while the time switch is on and now lies in the
     * start-end window; a window whose start is after its end runs across midnight.
     */
    public static boolean nowDisturbStatus(Context context){
        if(SharedPreferenceManager.getDisturbAlwaysSwitchPreference(context)){
            return true;
        }
        if(!SharedPreferenceManager.getDisturbTimeSwitchPreference(context)){
            return false;
        }
        String[] start = SharedPreferenceManager.getDisturbStartTimePreference(context).split(":");
        String[] end = SharedPreferenceManager.getDisturbEndTimePreference(context).split(":");
        // These parses are not caught. A stored value without a colon makes start[1] or end[1]
        // throw ArrayIndexOutOfBoundsException.
        int startMin = Integer.parseInt(start[0]) * 60 + Integer.parseInt(start[1]);
        int endMin = Integer.parseInt(end[0]) * 60 + Integer.parseInt(end[1]);
        Calendar calendar = Calendar.getInstance();
        int nowMin = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // Same-day window, end exclusive. For 09:00–18:00 (540–1080), 17:59 = 1079 is inside and
        // 18:00 = 1080 is not. Equal start and end gives an empty window.
        if(startMin <= endMin){
            return nowMin >= startMin && nowMin < endMin;
        }
        // Window across midnight. For 22:00–07:00 (1320–420), 23:30 = 1410 and 06:59 = 419 are
        // inside, but 12:00 = 720 is not.
        return nowMin >= startMin || nowMin < endMin;
    }

    /**
     * The whole body is in a try, so a null dnd_info or a bad time string only logs, and nothing
     * is posted.
     */
    public static void showDNDNotification(Context context, DNDInfo dnd_info){
        try {
            Notification.Builder builder = new NotificationHelper(context).createNotificationBuilder("service_id_1");
            builder.setSmallIcon(R.drawable.ic_check_white);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setContentTitle(context.getString(R.string.settings_disturb_noti_title));

            // always wins over use_time_dnd. If neither field is 1, the notification is posted
            // with its title only.
            if (dnd_info.always == 1) {
                builder.setContentText(context.getString(R.string.settings_disturb_always));
            } else if(dnd_info.use_time_dnd == 1) {
                // Days are added from Monday to Sunday and joined by CommUtil.joinStr with ",". If
                // no day is set, the list inside the parentheses is empty.
                List<String> week_list = new ArrayList<>();
                //선택된 요일 확인
                if(dnd_info.monday == 1){
                    week_list.add(context.getString(R.string.settings_monday));
                }
                if(dnd_info.tuesday == 1){
                    week_list.add(context.getString(R.string.settings_tuesday));
                }
                if(dnd_info.wednesday == 1){
                    week_list.add(context.getString(R.string.settings_wednesday));
                }
                if(dnd_info.thurday == 1){
                    week_list.add(context.getString(R.string.settings_thursday));
                }
                if(dnd_info.friday == 1){
                    week_list.add(context.getString(R.string.settings_friday));
                }
                if(dnd_info.saturday == 1){
                    week_list.add(context.getString(R.string.settings_saturday));
                }
                if(dnd_info.sunday == 1){
                    week_list.add(context.getString(R.string.settings_sunday));
                }

                String week_string_list = CommUtil.joinStr(",", week_list);
                // These are string comparisons, which follow clock order only when both times have
                // the same zero-padded width ("22:00" > "06:00"). Equal strings give the all-day
                // label.
                if(dnd_info.start_time.compareTo(dnd_info.end_time) == 0){
                    builder.setContentText(String.format("%s  (%s)", context.getString(R.string.settings_all_day), week_string_list));
                }else {
                    // The "a h:mm" pattern writes the default-locale marker and an unpadded hour,
                    // so 22:00 becomes the pm marker and "10:00".
                    SimpleDateFormat format = new SimpleDateFormat("a h:mm");
                    // One calendar is reused for both times. Only hour, minute and second are set,
                    // so today's date does not affect the output.
                    Calendar calendar = Calendar.getInstance();
                    //시작 시간 시분 설정
                    String[] start_time_split = dnd_info.start_time.split(":");
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start_time_split[0]));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(start_time_split[1]));
                    calendar.set(Calendar.SECOND, 0);
                    String start_time_string = format.format(calendar.getTime());
                    //종료 시간 시분 설정
                    String[] end_time_split = dnd_info.end_time.split(":");
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end_time_split[0]));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(end_time_split[1]));
                    calendar.set(Calendar.SECOND, 0);
                    String end_time_string = format.format(calendar.getTime());
                    String scheduleStringFirst;
                    // A start later than the end crosses midnight, so the next-day label goes
                    // before the end time. For example, "22:00" and "06:30" with Monday and Friday
                    // give the pm 10:00, then "~", the next-day label, am 6:30 and
                    // "(Monday,Friday)" in the localized day names.
                    if(dnd_info.start_time.compareTo(dnd_info.end_time) > 0){
                        scheduleStringFirst = String.format("%s ~ %s %s  (%s)", start_time_string, context.getString(R.string.settings_next_day), end_time_string, week_string_list);
                    } else {
                        scheduleStringFirst = String.format("%s ~ %s  (%s)", start_time_string, end_time_string, week_string_list);
                    }

                    //스케줄 등록 표시
                    builder.setContentText(scheduleStringFirst);
                }
            }

            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(DND_NOTI_ID, notification);
        } catch (Exception e){
            LogHelper.e(TAG, "err showDNDNotification = " + e.getMessage());
        }
    }

    /**
     * Removes only the DNDInfo notification. The notification under DISTURB_NOTI_ID is cleared by
     * cancelDisturbNotification.
     */
    public static void cancelDNDNotification(Context context){
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(DND_NOTI_ID);
    }
}
