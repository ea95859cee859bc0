/*
 * Shows the stored do-not-disturb settings, an always switch, a time switch and a start and end
 * time, and saves them on the save button. Saving checks both times, clears the alarms of the old
 * settings, stores the new ones and sets their alarms. It then updates the disturb notification at
 * once and asks MainActivity to recompute its mode. Every time the view is created it loads the
 * stored values again, so edits that were not saved are lost.
 */
package kr.ne.pridania.MainMenuUI.Settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

/**
 * The options screen: the do-not-disturb switches and the daily window that SettingsUtil reads.
 */
public class DisturbSettingsFragment extends Fragment {
    private static final String TAG = DisturbSettingsFragment.class.getSimpleName();
    private Switch alwaysSwitch;
    private Switch timeSwitch;
    private EditText startTimeInput;
    private EditText endTimeInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_disturb_settings, container, false);
        Context context = getContext();
        alwaysSwitch = view.findViewById(R.id.disturb_always_switch);
        timeSwitch = view.findViewById(R.id.disturb_time_switch);
        startTimeInput = view.findViewById(R.id.disturb_start_time);
        endTimeInput = view.findViewById(R.id.disturb_end_time);
        alwaysSwitch.setChecked(SharedPreferenceManager.getDisturbAlwaysSwitchPreference(context));
        timeSwitch.setChecked(SharedPreferenceManager.getDisturbTimeSwitchPreference(context));
        startTimeInput.setText(SharedPreferenceManager.getDisturbStartTimePreference(context));
        endTimeInput.setText(SharedPreferenceManager.getDisturbEndTimePreference(context));
        view.findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDisturbSettings();
            }
        });
        return view;
    }

    /**
     * The old alarms are cleared while the old time switch still holds, since the alarm helpers do
     * nothing when it is off; then the new settings are stored and their alarms set.
     */
    private void saveDisturbSettings() {
        Context context = getContext();
        String start = startTimeInput.getText().toString().trim();
        String end = endTimeInput.getText().toString().trim();
        // Accepts H:MM or HH:MM with hours from 0 to 23. For example "9:05" and "09:05" pass,
        // while "24:00" and "9:5" fail. Times are checked even when the time switch is off, and
        // they are stored exactly as typed.
        if (!start.matches("([01]?\\d|2[0-3]):[0-5]\\d") || !end.matches("([01]?\\d|2[0-3]):[0-5]\\d")) {
            Toast.makeText(context, R.string.settings_disturb_time_format, Toast.LENGTH_SHORT).show();
            return;
        }
        // Passing false cancels the alarms.
        SettingsUtil.setDisturbStartAlarm(context, false);
        SettingsUtil.setDisturbEndAlarm(context, false);
        SharedPreferenceManager.setDisturbPreference(context, alwaysSwitch.isChecked(), timeSwitch.isChecked(), start, end);
        // These alarms are set from the settings just stored.
        SettingsUtil.setDisturbStartAlarm(context, true);
        SettingsUtil.setDisturbEndAlarm(context, true);
        // Updates the notification now instead of waiting for the next alarm to reach AutoStart.
        SettingsUtil.showAndcancelDisturbNotification(context);
        LogHelper.d(TAG, "saved disturb settings");
        Toast.makeText(context, R.string.settings_call_forward_registered, Toast.LENGTH_SHORT).show();
        // Only a MainActivity host refreshes its mode; with any other host this step is skipped.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).checkDNDModeActive();
        }
    }
}
