/*
 * Loads the given HTML into the listener's web view with a null base URL, then clears the refresh
 * indicator on its refreshLayout.
 */
package app.plot.integration;

import com.calravik.retail.android.ConsoleFragment.NativeFragment.StatusListener;

public class WebViewReloadTask implements Runnable {

    public final StatusListener fragment;
    public final String html;

    public WebViewReloadTask(StatusListener fragment, String html) {
        this.fragment = fragment;
        this.html = html;
    }

    @Override
    public void run() {
        fragment.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        fragment.refreshLayout.setRefreshing(false);
    }
}
