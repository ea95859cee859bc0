/*
 * Exposes two methods to the page's JavaScript and forwards each call to the listener the home
 * screen sets.
 */
package kr.ne.pridania.MainMenuUI.Home;

import android.webkit.JavascriptInterface;

/**
 * The home banner page's bridge: the page calls goWebSite and goMenu, which are handed on to the
 * home screen.
 */
public class HomeBridge {
    public interface HomeBridgeInterface {
        void goWebSite(String web_site_url);

        void goMenu(String menu_item);
    }

    private HomeBridgeInterface homeBridgeInterface;

    public void setHomeBridgeInterface(HomeBridgeInterface homeBridgeInterface) {
        this.homeBridgeInterface = homeBridgeInterface;
    }

    @JavascriptInterface
    public void goWebSite(String web_site_url) {
        // A call from the page before a listener is set is dropped. These methods run on the
        // WebView's background thread, not the main thread.
        if (homeBridgeInterface != null) {
            homeBridgeInterface.goWebSite(web_site_url);
        }
    }

    @JavascriptInterface
    public void goMenu(String menu_item) {
        if (homeBridgeInterface != null) {
            homeBridgeInterface.goMenu(menu_item);
        }
    }
}
