package kr.ne.pridania.CallUI.Notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.R;
import kr.ne.pridania.Util.NotificationHelper;

// 상담 통화 중임을 알려주는 Notification 을 만들어준다.

public class ConsultNotification {

    private static final String TAG = ConsultNotification.class.getSimpleName();

    /**
     * This ID differs from CallTimeNotification's 2077, so both entries can be shown at the same
     * time.
     */
    public static final int ID_ConsultNotification = 6969;    // 호출 시 그 값을 위해서 임의의 값 설정

    Context mContext = null;

    NotificationManager nm;
    Notification.Builder builder;
    Notification notification;

    // 생성자
    public ConsultNotification(Context context) {
        mContext = context;
        createNotification();
    }

    private void createNotification() {
        // This uses the same channel as the call-time notification.
        builder = new NotificationHelper(mContext).createNotificationBuilder("service_id_1");
        nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // 이 노티피케이션을 클릭하면 CallScreen 액티비티로 이동
        Intent intent = new Intent(mContext,CallScreenActivity3.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The intent and request code match CallTimeNotification's content intent, so both resolve
        // to one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        builder.setSmallIcon(R.drawable.ic_people_white_24);
        builder.setAutoCancel(false);   // 누르면 없어지지 않게 함
        builder.setOngoing(true);       // 사용자가 밀어서 지울 수 없게 함

        // 글자 입력
        builder.setContentText(mContext.getString(R.string.call_go_call_activity));
        builder.setContentTitle(mContext.getString(R.string.call_now_consult_calling));

        // build notification until this point
        notification = builder.build();
    }

    /**
     * The content is fixed at construction, so posting again only re-shows the same notification.
     */
    public void sendNotification() {
        nm.notify(ID_ConsultNotification, notification);
    }


    public void removeNotification() {
        nm.cancel(ID_ConsultNotification);
    }
}
