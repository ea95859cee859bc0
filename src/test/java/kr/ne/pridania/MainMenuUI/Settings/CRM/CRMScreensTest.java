/*
 * Tests the customer registration screen and the customer detail screen that sit between call
 * screens. Registration reads the number and token from intent extras, validates the name, and
 * sends a request that is recorded under key 125. It then toasts, finishes, and starts
 * CallScreenActivity3 for the same number. The detail screen shows a CRMUserInfo passed as an
 * extra and returns to the call screen on back. Both screens finish during create when a required
 * extra is missing.
 */
package kr.ne.pridania.MainMenuUI.Settings.CRM;

import static kr.ne.pridania.AppTestSupport.context;
import static kr.ne.pridania.AppTestSupport.idleUntil;
import static kr.ne.pridania.AppTestSupport.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import kr.ne.pridania.AppTestSupport;
import kr.ne.pridania.CallUI.CallScreenActivity3;
import kr.ne.pridania.R;

@RunWith(RobolectricTestRunner.class)
public class CRMScreensTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        AppTestSupport.storeUser("kim");
    }

    /**
     * A null token is put as a null extra, which the third test uses to check the missing-token
     * case.
     */
    private static Intent createIntent(String number, String token) {
        return new Intent(context(), CRMCreateUserActivity.class)
                .putExtra(CRMCreateUserActivity.NUMBER, number).putExtra(CRMCreateUserActivity.ACCESS_TOKEN, token);
    }

    private static void assertCallScreenFor(String number) {
        // Reads the application-level queue, because the call screen is started as the finishing
        // activity leaves; it consumes that intent from the queue.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallScreenActivity3.class.getName(), started.getComponent().getClassName());
        assertEquals(number, started.getStringExtra(CallScreenActivity3.EXTRA_NUMBER));
    }

    @Test
    public void aCustomerWithNameAndNumberIsRegisteredThenTheCallScreenReturns() throws Exception {
        final CRMCreateUserActivity activity = Robolectric.buildActivity(CRMCreateUserActivity.class, createIntent("01055557777", "token-1")).setup().get();
        // The number field is prefilled from the NUMBER extra.
        assertEquals("01055557777", ((EditText) activity.findViewById(R.id.telInput)).getText().toString());
        ((EditText) activity.findViewById(R.id.userNameInput)).setText("신규고객");
        ((RadioButton) activity.findViewById(R.id.share_pri)).setChecked(true);
        // Saving happens through the options menu item, not through a button.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // Registration completes asynchronously, so the test waits up to 5000 ms for the activity
        // to finish before reading the request.
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        }, 5000));
        // Takes the newest request recorded under key 125, which is the one this save produced.
        JSONObject sent = requests(125).get(requests(125).size() - 1);
        assertEquals("신규고객", sent.getString("addr_member_name"));
        // Checking the share_pri radio button is sent as the value "PRI".
        assertEquals("PRI", sent.getString("addr_gubun"));
        assertEquals("token-1", sent.getString("oauth_token"));
        // The company value comes from the stored user, not from any form field.
        assertEquals("acme", sent.getString("company"));
        assertEquals(activity.getString(R.string.common_registered), ShadowToast.getTextOfLatestToast());
        assertCallScreenFor("01055557777");
    }

    @Test
    public void anEmptyNameOnlyToastsAndAMissingNumberOrTokenFinishes() throws Exception {
        CRMCreateUserActivity activity = Robolectric.buildActivity(CRMCreateUserActivity.class, createIntent("01055557777", "token-1")).setup().get();
        // Counts the recorded requests first, so the check below proves that an empty name sends
        // nothing.
        int sent = requests(125).size();
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        AppTestSupport.idleFor(500);
        // With an empty name, the only effect is the name prompt toast.
        assertEquals(activity.getString(R.string.contact_alert_dialog_input_name), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, requests(125).size());

        // Only create() is run; an empty number, or a null token, each make the activity finish
        // before it is ever shown.
        assertTrue(Robolectric.buildActivity(CRMCreateUserActivity.class, createIntent("", "token-1")).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(CRMCreateUserActivity.class, createIntent("01055557777", null)).create().get().isFinishing());
    }

    @Test
    public void theDetailScreenShowsTheCustomerAndBackReturnsToTheCall() {
        CRMUserInfo customer = new CRMUserInfo();
        customer.addr_member_name = "홍길동";
        customer.addr_tel = "01011112222";
        // The "caller" extra is the number that back returns to; CRM_USER_DATA carries the
        // customer shown on screen.
        Intent intent = new Intent(context(), CRMDetailViewActivity.class).putExtra("caller", "01011112222")
                .putExtra(CRMDetailViewActivity.CRM_USER_DATA, customer).putExtra(CRMDetailViewActivity.ACCESS_TOKEN, "token-1");
        CRMDetailViewActivity activity = Robolectric.buildActivity(CRMDetailViewActivity.class, intent).setup().get();
        assertEquals("홍길동", ((TextView) activity.findViewById(R.id.crm_name)).getText().toString());
        assertEquals("01011112222", ((TextView) activity.findViewById(R.id.crm_tel)).getText().toString());
        activity.onBackPressed();
        assertCallScreenFor("01011112222");

        Intent noCaller = new Intent(context(), CRMDetailViewActivity.class);
        // With no extras at all, the detail screen finishes during create.
        assertTrue(Robolectric.buildActivity(CRMDetailViewActivity.class, noCaller).create().get().isFinishing());
    }
}
