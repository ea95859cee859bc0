package kr.ne.pridania.Util;

/**
 * Holds the API access token for the running app.
 */
public class FirebaseTokenManager {
    private static FirebaseTokenManager sInstance;
    private String ACCESS_TOKEN = "";

    public static synchronized FirebaseTokenManager getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseTokenManager();
        }
        return sInstance;
    }

    public String getACCESS_TOKEN() {
        return ACCESS_TOKEN;
    }

    public void setACCESS_TOKEN(String accessToken) {
        ACCESS_TOKEN = accessToken;
    }
}
