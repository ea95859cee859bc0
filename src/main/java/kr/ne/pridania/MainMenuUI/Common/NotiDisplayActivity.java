/*
 * Reads "params", "param1" and "id" from the opening intent and cancels the named notification. It
 * then either finishes at once, joins a conference invite, or builds a simple view with the
 * message plus, for invites, accept and reject buttons. The layout is built in code: showMessage
 * sets a vertical layout as the content and returns it so addButton can append below the text.
 */
package kr.ne.pridania.MainMenuUI.Common;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.ne.pridania.BaseAppCompatActivity;
import kr.ne.pridania.R;
import kr.ne.pridania.Service.VOIPService;
import kr.ne.pridania.Util.CommUtil;
import kr.ne.pridania.aar.LogHelper;

/**
 * Opened from a notification: "id" 1 shows an admin message, "id" 0 a conference invite (whose
 * accept button joins through VOIPService and reject button closes; opened full screen, it shows
 * the invite with the same two controls). The notification "param1" is cancelled either way.
 */
public class NotiDisplayActivity extends BaseAppCompatActivity {
    private static final String TAG = NotiDisplayActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle params = getIntent().getBundleExtra("params");
        // Defaults to -1 when the extra is missing, and the cancel call still runs with that
        // value.
        int notificationId = getIntent().getIntExtra("param1", -1);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        // Runs after the cancel, so the notification is cleared even when there is nothing to
        // show.
        if (params == null) {
            finish();
            return;
        }
        LogHelper.d(TAG, "onCreate id = " + getIntent().getIntExtra("id", -1));
        if (getIntent().getIntExtra("id", -1) == 0) {
            // These booleans come from the notification's own buttons and are acted on here
            // without showing any screen; reject wins when both are set.
            if (getIntent().getBooleanExtra("notification_call_reject", false)) {
                finish();
                return;
            }
            if (getIntent().getBooleanExtra("notification_call_accept", false)) {
                acceptInvite(params);
                return;
            }
            setTitle(R.string.app_name);
            // The invite text is a format string filled with the inviter's name from "from_name".
            LinearLayout layout = showMessage(String.format(getString(R.string.video_conference_invite_msg), params.getString("from_name")));
            addButton(layout, R.string.call_accept, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptInvite(params);
                }
            });
            addButton(layout, R.string.call_reject, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            setTitle(R.string.noti_admin);
            showMessage(params.getString("message"));
        }
    }

    /**
     * Joins the invite's room: the call takes the room and the inviter under the keys
     * startDirectVideoCall reads.
     */
    private void acceptInvite(Bundle params) {
        // Writes into the same Bundle the intent carried, copying "roomid" and "from_id" under the
        // new keys; the old keys stay.
        params.putString("roomKey", params.getString("roomid"));
        params.putString("from_number", params.getString("from_id"));
        VOIPService.startDirectVideoCall(this, params);
        // Finishes right after starting the call, so this screen does not remain behind it.
        finish();
    }

    private LinearLayout showMessage(String message) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView messageView = new TextView(this);
        // 16 dp converted to pixels for the device density, applied equally to all four sides.
        int padding = (int) CommUtil.convertDpToPixel(16, this);
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setText(message);
        layout.addView(messageView);
        setContentView(layout);
        return layout;
    }

    private void addButton(LinearLayout layout, int textResId, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(textResId);
        button.setOnClickListener(listener);
        layout.addView(button);
    }
}
