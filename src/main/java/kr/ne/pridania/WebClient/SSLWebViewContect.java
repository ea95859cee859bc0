package kr.ne.pridania.WebClient;

import android.webkit.WebViewClient;

/**
 * The WebViewClient of the app's web pages. Pages load inside the WebView, and a page with a
 * certificate error is not shown (WebViewClient's own handling).
 */
public class SSLWebViewContect extends WebViewClient {
}
