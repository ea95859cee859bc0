package kr.ne.pridania.CallUI;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.aar.LogHelper;

/**
 * The call screen that calls and the call notifications open. The VoIP engine behind a call is a
 * device part that is not rebuilt here; this screen only shows the call's number.
 */
public class CallScreenActivity3 extends BaseAppCompatActivity {
    private static final String TAG = CallScreenActivity3.class.getSimpleName();
    public static final String EXTRA_NUMBER = "number";
    private TextView numberView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.call_calling);
        numberView = new TextView(this);
        numberView.setGravity(Gravity.CENTER);
        numberView.setTextSize(24);
        setContentView(numberView);
        showNumber(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showNumber(intent);
    }

    private void showNumber(Intent intent) {
        if (intent.hasExtra(EXTRA_NUMBER)) {
            LogHelper.d(TAG, "call screen number = " + intent.getStringExtra(EXTRA_NUMBER));
            numberView.setText(intent.getStringExtra(EXTRA_NUMBER));
        }
    }
}
