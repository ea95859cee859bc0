/*
 * Both endpoints are resolved once, when the class loads, from system properties or fixed
 * defaults, so a property set after first use changes nothing.
 */
package kr.ne.pridania.Util;

/**
 * Addresses of the app's servers. The system properties pridania.api and pridania.push point the
 * app at another host, such as the stand-in server of stubs/ on this machine for runs and tests.
 */
public class ServerAddress {
    public static final String API_SERVER = System.getProperty("pridania.api", "https://app-host.example");
    public static final String API_URL = API_SERVER + "/api/";
    public static final String WEB_SOCKET_URI_FOR_PUSH = System.getProperty("pridania.push", "wss://app-host.example/ws");
}
