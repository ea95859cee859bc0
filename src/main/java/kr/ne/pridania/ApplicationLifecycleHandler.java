/*
 * Keeps one flag saying whether MainActivity is the resumed activity. The resume and pause
 * callbacks flip it, and getMainActivityStatus reads it. Callbacks arrive only once this object is
 * registered with the Application. Events from every other activity are ignored, and the remaining
 * callbacks do nothing.
 */
package kr.ne.pridania;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;

/**
 * Tracks whether MainActivity is resumed, so pushes can tell if the user is looking at the app.
 */
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    public enum MAIN_ACTIVIT_STATUS {
        NO_ACTIVITY,
        MAIN_ACTIVITY_FOREGROUND
    }

    /**
     * Starts as NO_ACTIVITY, so the app counts as not in view until MainActivity first resumes.
     * Another activity opening over MainActivity pauses it, which clears the flag again.
     */
    private MAIN_ACTIVIT_STATUS mainActivityStatus = MAIN_ACTIVIT_STATUS.NO_ACTIVITY;

    public MAIN_ACTIVIT_STATUS getMainActivityStatus() {
        return mainActivityStatus;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof MainActivity) {
            mainActivityStatus = MAIN_ACTIVIT_STATUS.MAIN_ACTIVITY_FOREGROUND;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof MainActivity) {
            mainActivityStatus = MAIN_ACTIVIT_STATUS.NO_ACTIVITY;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
