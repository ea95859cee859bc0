/*
 * Tests that MainActivity opens on HomeFragment and fills in the stored user's profile, and that
 * the start requests the notification permission. Also checks that PermissionConst builds its
 * permission lists from the test manifest and SDK level.
 */
package kr.ne.pridania.MainMenuUI.MainMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import kr.ne.pridania.AppTestSupport;
import kr.ne.pridania.MainMenuUI.Home.HomeFragment;
import kr.ne.pridania.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    @Test
    public void startShowsHomeWithTheStoredUser() throws Exception {
        AppTestSupport.storeUser("kim");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        final TextView userName = activity.findViewById(R.id.user_name);
        // The profile is filled asynchronously, so the name is polled for up to 5000 ms, and the
        // grade is read only after it appears.
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "김민수".equals(userName.getText().toString());
            }
        }, 5000));
        assertEquals("과장", ((TextView) activity.findViewById(R.id.user_grade)).getText().toString());
        // Only the last permission request is inspected, and it must include POST_NOTIFICATIONS.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void permissionsFollowTheManifestAndTheSdk() {
        // Compared as lists, so both the set and the order of the application permissions must
        // match exactly.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(PermissionConst.makeApplicationPermission(AppTestSupport.context())));
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT),
                Arrays.asList(PermissionConst.makeSubPermission(AppTestSupport.context())));
        // The namecard permission check is false under the test manifest.
        assertFalse(PermissionConst.check_uses_permission_in_manifest_for_namecard(AppTestSupport.context()));
    }
}
