package kr.ne.pridania.Util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.aar.LogHelper;

/**
 * Tap target of the message notifications: hands the action and extras on to MainActivity, which
 * opens the matching screen.
 */
public class CheckJumpActivity extends Activity {
    private static final String TAG = CheckJumpActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.d(TAG, "jump action = " + getIntent().getAction());
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(getIntent().getAction());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
