/*
 * Each test calls setUp first, which drops the app's cached singletons and returns the one lazily
 * started stub. storeUser then copies a user from the stub's data into the database and the
 * preference files. idleUntil and idleFor drive the main looper and hand started services their
 * intents between passes. requests reads back what the stub recorded while holding the stub
 * object's lock, the same lock tests take when they edit the stub's data.
 */
package kr.ne.pridania;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import kr.ne.pridania.MainMenuUI.MainMenu.MainMenu2;
import kr.ne.pridania.ParseChat.ParseUserManager;
import kr.ne.pridania.Service.MessageNoticeService;
import kr.ne.pridania.Util.FirebaseTokenManager;
import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.db.DBManager;
import kr.ne.pridania.stubs.StubServer;

/**
 * Shared by the tests and the start command: one stand-in server per JVM (its addresses set as
 * the system properties ServerAddress reads, before the app first reads them), fresh app
 * singletons per test, a stored user, and waiting while the main looper runs.
 */
public class AppTestSupport {
    /**
     * Created once per JVM and never stopped, so every test class shares it and all its recorded
     * requests.
     */
    private static StubServer stub;
    /**
     * The one MessageNoticeService kept across started intents; setUp resets it so each test
     * begins with a fresh service.
     */
    private static ServiceController<MessageNoticeService> messageNoticeService;

    /**
     * Synchronized so two callers cannot start two stubs.
     */
    public static synchronized StubServer stub() throws Exception {
        if (stub == null) {
            stub = new StubServer("stubs/data.json").start();
            // The properties are set right after start, so if ServerAddress is loaded before the
            // first stub() call, it keeps its defaults.
            System.setProperty("pridania.api", stub.apiAddress());
            System.setProperty("pridania.push", stub.pushAddress());
        }
        return stub;
    }

    /** Starts the stub if needed and clears the app's singletons left by an earlier test. */
    public static StubServer setUp() throws Exception {
        messageNoticeService = null;
        // Each listed class must declare a static field named sInstance; otherwise
        // getDeclaredField throws and setUp fails.
        for (Class<?> singleton : new Class<?>[]{DBManager.class, ManageAllContactInfo.class, FirebaseTokenManager.class, ParseUserManager.class}) {
            Field field = singleton.getDeclaredField("sInstance");
            field.setAccessible(true);
            // The database helper is closed before its field is cleared, so the next getInstance
            // opens a new connection rather than leaving the old one open.
            if (field.get(null) instanceof DBManager) {
                ((DBManager) field.get(null)).close();
            }
            field.set(null, null);
        }
        return stub();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the stub's user as DBManager keeps it and marks the app logged in. */
    public static void storeUser(String userId) throws Exception {
        // The user is found by user_id in the stub's users array; the entry also needs
        // member_type, user_sip_id, company and functions, or the JSON getters throw.
        JSONArray users = stub().data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("user_id").equals(userId)) {
                ContentValues values = new ContentValues();
                values.put("user_id", userId);
                values.put("member_type", user.getString("member_type"));
                values.put("user_sip_id", user.getString("user_sip_id"));
                // Inserted with DBManager's column names, since the test skips the app's own
                // sign-in.
                DBManager.getInstance(context()).getWritableDatabase().insert(DBManager.TABLE_USER_INFO, null, values);
                // commit() rather than apply(), so the values are written before this method
                // returns and before the activity under test reads them.
                context().getSharedPreferences(SharedPreferenceManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                        .putBoolean(SharedPreferenceManager.KEY_LOGIN_STATUS, true)
                        .putString(SharedPreferenceManager.KEY_MY_COMPANY, user.getString("company"))
                        .commit();
                // the sign-in stand-in stores the account's function flags where MainMenu2 reads them
                SharedPreferences.Editor functions = context().getSharedPreferences(MainMenu2.PREF_NAME, Context.MODE_PRIVATE).edit().clear();
                // Every key of functions is stored as a boolean, after the clear() above has
                // removed flags left by an earlier user.
                JSONObject flags = user.getJSONObject("functions");
                for (Iterator<String> keys = flags.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    functions.putBoolean(key, flags.getBoolean(key));
                }
                functions.commit();
                return;
            }
        }
        // Reached only when no entry's user_id matched.
        throw new IllegalArgumentException("no user " + userId);
    }

    /** Runs the main looper until the condition holds; false after timeoutMillis of real time. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The timeout runs on wall-clock time, not on the looper's fake clock.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // the fake clock follows real time, so delayed messages (also of background loopers) fall due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Services that the looped work started are run in the same pass, so a condition that
            // depends on a service can become true.
            runStartedServices();
            if (condition.call()) {
                return true;
            }
            // The sleep gives the stub's threads time to answer; with 20 ms of idling and 20 ms of
            // sleep per pass, a 5000 ms timeout allows about 125 checks.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Does what Android does with startService: MessageNoticeService, one instance kept, handles
     * each intent the app sent it.
     */
    public static void runStartedServices() {
        Intent intent;
        // Drains the queue of started intents; intents for other services are taken off and
        // dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(MessageNoticeService.class.getName())) {
                if (messageNoticeService == null) {
                    // Created on the first intent only; later intents reuse it, as Android does
                    // with a running service.
                    messageNoticeService = Robolectric.buildService(MessageNoticeService.class).create();
                }
                messageNoticeService.withIntent(intent).startCommand(0, 0);
            }
        }
    }

    /** The params of the API requests of this code that the stub received, oldest first. */
    public static List<JSONObject> requests(int code) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        // Copies under the stub's lock into a new list, so callers can read the result after the
        // lock is released.
        synchronized (stub()) {
            for (JSONObject request : stub().requests) {
                if (request.getInt("code") == code) {
                    result.add(request.getJSONObject("params"));
                }
            }
        }
        return result;
    }

    /** Runs the main looper for a while, for replies that should not come. */
    public static void idleFor(long millis) throws Exception {
        // A condition that is never true makes idleUntil run for the whole time.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, millis);
    }
}
