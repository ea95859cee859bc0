package kr.ne.pridania.MainMenuUI.Common;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

/**
 * Opened from a notification: "id" 1 shows an admin message, "id" 0 a conference invite (whose
 * accept button joins through VOIPService and reject button closes). The notification "param1"
 * is cancelled either way.
 */
public class NotiDisplayActivity extends BaseAppCompatActivity {
    private static final String TAG = NotiDisplayActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = getIntent().getBundleExtra("params");
        int notificationId = getIntent().getIntExtra("param1", -1);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        if (params == null) {
            finish();
            return;
        }
        LogHelper.d(TAG, "onCreate id = " + getIntent().getIntExtra("id", -1));
        if (getIntent().getIntExtra("id", -1) == 0) {
            if (getIntent().getBooleanExtra("notification_call_reject", false)) {
                finish();
                return;
            }
            if (getIntent().getBooleanExtra("notification_call_accept", false)) {
                VOIPService.startDirectVideoCall(this, params);
                finish();
                return;
            }
            setTitle(R.string.app_name);
            showMessage(String.format(getString(R.string.video_conference_invite_msg), params.getString("from_name")));
        } else {
            setTitle(R.string.noti_admin);
            showMessage(params.getString("message"));
        }
    }

    private void showMessage(String message) {
        TextView messageView = new TextView(this);
        int padding = (int) CommUtil.convertDpToPixel(16, this);
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setText(message);
        setContentView(messageView);
    }
}
