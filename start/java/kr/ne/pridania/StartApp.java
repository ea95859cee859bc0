/*
 * Runs the app for a person to watch, driven by system properties and without assertions.
 */
package kr.ne.pridania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import kr.ne.pridania.MainMenuUI.MainMenu.MainActivity;
import kr.ne.pridania.stubs.StubServer;

/**
 * The start command (README), not a test: starts the stand-in server of stubs/, stores its user
 * (-Dstart.user, default kim) as logged in, launches MainActivity under Robolectric (the Android
 * host here), takes each step of -Dstart.menu in turn (home, callback, option or back, comma
 * separated), keeping the app running for -Dstart.seconds (default 5) while pushes may be posted to
 * the server and printing the texts on the screen after each, then prints the notifications
 * posted and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer stub = AppTestSupport.setUp();
        System.out.println("stand-in API server: " + stub.apiAddress() + "  push: " + stub.pushAddress());
        AppTestSupport.storeUser(System.getProperty("start.user", "kim"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of idling let MainActivity's start-up work run before the first step.
        AppTestSupport.idleFor(2000);
        long seconds = Long.parseLong(System.getProperty("start.seconds", "5"));
        View decor = activity.getWindow().getDecorView();
        // A step name other than callback, option or back changes nothing but still waits and
        // prints the screen, which is how the default home just shows the start screen.
        for (String menu : System.getProperty("start.menu", "home").split(",")) {
            if (menu.equals("callback")) {
                activity.changeMainMenu(R.string.action_mainmenu_callback);
            } else if (menu.equals("option")) {
                activity.changeMainMenu(R.string.action_mainmenu_option);
            } else if (menu.equals("back")) {
                activity.getOnBackPressedDispatcher().onBackPressed();
            }
            System.out.println("app running for " + seconds + " s; post a push with: curl -d '{...}' " + stub.apiAddress() + "/push/{user_id}");
            // seconds is turned into milliseconds for each step, so the whole run lasts the number
            // of steps times seconds, plus the first two seconds.
            AppTestSupport.idleFor(seconds * 1000);
            System.out.println("== screen: " + activity.getTitle());
            printTexts(decor);
        }
        System.out.println("== notifications");
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            System.out.println(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode lets draw
        // fill it with real pixels. The target folder must already exist, since FileOutputStream
        // does not create it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
        activity.finish();
    }

    /**
     * Depth-first print of every visible TextView with text, buttons included since they are
     * TextViews. An invisible or gone view hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
