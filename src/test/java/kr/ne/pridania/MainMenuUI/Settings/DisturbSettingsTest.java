/*
 * Tests how the do-not-disturb settings decide whether disturb mode is on now, and what saving
 * them on the options screen does. Local time is steered by changing the default TimeZone instead
 * of the clock, and tearDown restores the original zone. The screen test saves "always on", then a
 * time window, then switches both off, then an invalid time. It checks the ongoing notification,
 * the home indicator, the two scheduled alarms and what happens when an alarm fires.
 */
package kr.ne.pridania.MainMenuUI.Settings;

import static kr.ne.pridania.AppTestSupport.context;
import static kr.ne.pridania.AppTestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.TimeZone;

import kr.ne.pridania.AppTestSupport;
import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.SharedPreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class DisturbSettingsTest {
    /**
     * Notification id under which the tests look up the disturb-mode notification.
     */
    private static final int DISTURB_NOTI_ID = 7784;
    /**
     * Captured when the test instance is created, so tearDown can restore the zone that
     * setLocalTime replaces.
     */
    private final TimeZone defaultTimeZone = TimeZone.getDefault();
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultTimeZone);
    }

    /** Picks the default time zone in which it is now about hour:minute. */
    private static void setLocalTime(int hour, int minute) {
        // Minutes since UTC midnight, in 0..1439.
        long utcMinute = Instant.now().getEpochSecond() / 60 % 1440;
        // Offset is the target minute of day minus the UTC minute, wrapped to 0..1439. Example: at
        // 03:10 UTC (190), a target of 12:30 (750) gives 560, that is GMT+09:20.
        long offset = ((hour * 60 + minute - utcMinute) % 1440 + 1440) % 1440;
        // Offsets of 14 hours or more are moved negative, keeping the zone within -10:00..+13:59.
        // Example: at 20:00 UTC (1200), a target of 12:30 gives 990, which becomes -450, that is
        // GMT-07:30.
        if (offset >= 840) {
            offset -= 1440;
        }
        // The sign comes only from the prefix, and hours and minutes are both taken from the
        // absolute value, so -450 formats as GMT-07:30.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /**
     * Stores the switches and window first, then sets local time to half past the given hour, then
     * evaluates the status.
     */
    private static boolean disturbAt(int hour, boolean always, boolean time, String start, String end) {
        SharedPreferenceManager.setDisturbPreference(context(), always, time, start, end);
        setLocalTime(hour, 30);
        return SettingsUtil.nowDisturbStatus(context());
    }

    @Test
    public void nowDisturbStatusFollowsTheSwitchesAndTheWindow() {
        // "Always" gives true regardless of the window; with both switches off the result is
        // false.
        assertTrue(disturbAt(12, true, false, "09:00", "18:00"));
        assertFalse(disturbAt(12, false, false, "09:00", "18:00"));
        // With the time switch on and a 09:00–18:00 window, 12:30 is inside the window and 20:30
        // is not.
        assertTrue(disturbAt(12, false, true, "09:00", "18:00"));
        assertFalse(disturbAt(20, false, true, "09:00", "18:00"));
        // A start written without a leading zero still gives false at 08:30.
        assertFalse(disturbAt(8, false, true, "9:00", "18:00"));
        // A window that crosses midnight (22:00–07:00) covers 23:30 and 03:30 but not 12:30 or
        // 07:30.
        assertTrue(disturbAt(23, false, true, "22:00", "07:00"));
        assertTrue(disturbAt(3, false, true, "22:00", "07:00"));
        assertFalse(disturbAt(12, false, true, "22:00", "07:00"));
        assertFalse(disturbAt(7, false, true, "22:00", "07:00"));
    }

    @Test
    public void theOptionsScreenSavesTheSettingsNotificationAndAlarmsThatAutoStartFollows() throws Exception {
        AppTestSupport.storeUser("kim");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.option_setting_btn).performClick();
        idleFor(300);
        ((Switch) activity.findViewById(R.id.disturb_always_switch)).setChecked(true);
        activity.findViewById(R.id.save_btn).performClick();
        // Saving with "always" on posts the disturb notification at once.
        assertNotNull(notifications.getNotification(DISTURB_NOTI_ID));
        activity.getOnBackPressedDispatcher().onBackPressed();
        idleFor(300);
        // Back on home, the biz panel shows the do-not-disturb indicator.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dnd_indicator_biz).getVisibility());

        // At 12:30, the 13:00–12:00 window wraps past midnight and covers everything except
        // 12:00–13:00, so now is outside it.
        setLocalTime(12, 30);
        activity.findViewById(R.id.option_setting_btn).performClick();
        idleFor(300);
        ((Switch) activity.findViewById(R.id.disturb_always_switch)).setChecked(false);
        ((Switch) activity.findViewById(R.id.disturb_time_switch)).setChecked(true);
        ((EditText) activity.findViewById(R.id.disturb_start_time)).setText("13:00");
        ((EditText) activity.findViewById(R.id.disturb_end_time)).setText("12:00");
        activity.findViewById(R.id.save_btn).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        // Saving a time window schedules two alarms, and both trigger in the future.
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        }
        // Because 12:30 falls outside the window, no notification is posted on save.
        assertNull(notifications.getNotification(DISTURB_NOTI_ID));

        setLocalTime(13, 30);
        // At 13:30, inside the window, firing the next alarm's PendingIntent makes the app post
        // the notification.
        alarms.getNextScheduledAlarm().operation.send();
        idleFor(300);
        assertNotNull(notifications.getNotification(DISTURB_NOTI_ID));

        ((Switch) activity.findViewById(R.id.disturb_time_switch)).setChecked(false);
        activity.findViewById(R.id.save_btn).performClick();
        // Turning the time switch off (with "always" already off) cancels both alarms and removes
        // the notification.
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertNull(notifications.getNotification(DISTURB_NOTI_ID));

        ((EditText) activity.findViewById(R.id.disturb_start_time)).setText("25:99");
        activity.findViewById(R.id.save_btn).performClick();
        assertEquals(activity.getString(R.string.settings_disturb_time_format), ShadowToast.getTextOfLatestToast());
        assertEquals("13:00", SharedPreferenceManager.getDisturbStartTimePreference(context()));
    }
}
