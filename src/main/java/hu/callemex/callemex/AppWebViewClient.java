/*
 * Connects the WebView's page events to WebViewActivity by reading and writing its firstLoad,
 * pageLoaded and errorShown fields directly. The first finished page hides the splash view and
 * starts push registration once. A finished page with progress 100 sets pageLoaded, which gates
 * sendPushTokenToWeb in the activity. A failed host lookup for the main page swaps in a blank page
 * and shows a dialog that retries web_app_url when closed. Links outside web_app_url are handed to
 * other apps through ACTION_VIEW instead of loading in the WebView.
 */
package hu.callemex.callemex;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

class AppWebViewClient extends WebViewClient {
    /**
     * Holds the activity whose flags and views this client reads and changes, so both share one
     * state.
     */
    final WebViewActivity activity;

    AppWebViewClient(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The splash is hidden only on the first finished page, and only when both the splash and
        // web_view views exist in the loaded layout.
        if (activity.findViewById(R.id.splash) != null && activity.findViewById(R.id.web_view) != null && activity.firstLoad) {
            activity.findViewById(R.id.splash).setVisibility(View.GONE);
        }
        // Clearing firstLoad right after the call means each activity instance asks for a push
        // token once, not on every later page load.
        if (activity.firstLoad) {
            activity.registerForPush();
            activity.firstLoad = false;
        }

        // pageLoaded is only ever set to true here, so once a page finishes at progress 100 the
        // activity keeps sending tokens to the page.
        if (!activity.pageLoaded && activity.webView.getProgress() == 100) {
            activity.pageLoaded = true;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only host lookup failures of the main page get the dialog. errorShown keeps repeated
        // failures from stacking dialogs and is cleared in the last callback after web_app_url is
        // loaded again.
        if (error.getErrorCode() == ERROR_HOST_LOOKUP && request.isForMainFrame() && !activity.errorShown) {
            activity.errorShown = true;

            // The empty page replaces the WebView's own error page behind the dialog.
            view.loadData("<html></html>", "text/html", "UTF-8");
            // OK does nothing in its own listener, but closing the dialog by either button fires
            // the dismiss listener.
            new AlertDialog.Builder(view.getContext())
                    .setTitle(R.string.connection_failed_title)
                    .setMessage(R.string.connection_failed_text)
                    .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {})
                    .setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
                        // Cancel ends the app: it unregisters the token receiver, finishes every
                        // activity in the task and then kills the process.
                        activity.unregisterReceiver(activity.tokenReceiver);
                        activity.finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    })
                    .setOnDismissListener(dialog -> {
                        String webAppUrl = activity.getString(R.string.web_app_url);
                        view.loadUrl(webAppUrl);
                        activity.errorShown = false;
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        } else {
            super.onReceivedError(view, request, error);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any url not matching "^" + web_app_url + ".*" opens through ACTION_VIEW, if an app handles
        // it. Returning true keeps the WebView from loading it.
        if (!url.matches("^" + activity.getString(R.string.web_app_url) + ".*")) {
            Intent externalIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                // If no app handles the url, the exception is dropped and true is still returned,
                // so the tap does nothing.
                activity.startActivity(externalIntent);
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        }
        // Urls under web_app_url fall through to the default, which lets the WebView load them
        // itself.
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * This overload is used from API 24 onward and applies the same rule as the String version.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!url.matches("^" + activity.getString(R.string.web_app_url) + ".*")) {
            Intent externalIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(externalIntent);
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }
}
