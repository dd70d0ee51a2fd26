/*
 * Hosts the web app in a WebView and passes the FCM push token into the page. onCreate registers
 * TokenReceiver, sets up the WebView and AppWebViewClient, and loads web_app_url or a
 * notification's path under it. The client's first finished page calls registerForPush, which gets
 * the token and starts RegistrationIntentService. That service's broadcast reaches TokenReceiver,
 * which stores pushToken and calls sendPushTokenToWeb. Nothing goes to the page until pageLoaded
 * is true. After the activity returns from being stopped, it calls the page's reload hook and
 * sends the token again. The flags firstLoad, pageLoaded and errorShown are shared with the
 * client.
 */
package hu.callemex.callemex;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity {
    WebView webView;
    /**
     * Set to this in onCreate and used as the Context for JavaScript alert toasts.
     */
    public WebViewActivity activity;
    TokenReceiver tokenReceiver;
    boolean errorShown = false;
    boolean firstLoad = true;
    /**
     * Set in onStop and read in onResume, so the page hooks run only on a return from a stop, not
     * on the first resume.
     */
    private boolean stopped = false;
    boolean pageLoaded = false;

    /**
     * pushToken is the latest token from the broadcast; lastSentToken is the last one written to
     * localStorage, which lets a repeat token skip the write.
     */
    String pushToken = null;
    String lastSentToken = null;

    /**
     * Returns true only when Play services are available. A user-resolvable error shows the
     * library's dialog with request code 9000; any other error closes the activity. In both
     * failure cases no token is requested.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Dialog dialog = googleAPI.getErrorDialog(this, result, 9000);
                if (dialog != null)
                    dialog.show();
            } else {
                Log.i("WebViewActivity", "This device is not supported by Google Play Services.");
                finish();
            }
            return false;
        }
        return true;
    }

    protected void storeTokenInLocalStorage(String token) {
        // Builds an object with the keys pushToken and network. It is written as a string under
        // the localStorage key 'SpenderApp.registrationId', wrapped in single quotes inside the
        // script.
        JSONObject pushTokenRegistrationId = new JSONObject();
        try {
            pushTokenRegistrationId.put("pushToken", token);
            pushTokenRegistrationId.put("network", "fcm");
        } catch (JSONException exception) {
            Log.e("WebViewActivity", "Error while trying to create the push token object.", exception);
        }

        webView.evaluateJavascript("localStorage.setItem('SpenderApp.registrationId', '" + pushTokenRegistrationId + "')", null);

        lastSentToken = token;
    }

    public void registerForPush() {
        Log.i("WebViewActivity", "Registering for push Service");
        final WebViewActivity self = this;

        // The token arrives asynchronously. It is routed through RegistrationIntentService so it
        // takes the same broadcast path as a refreshed token from onNewToken.
        if (checkPlayServices()) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener((task) -> {
                        if (!task.isSuccessful()) {
                            Log.w("WebViewActivity", "getInstanceId failed", task.getException());
                        } else {
                            String token = task.getResult();
                            Intent intent = new Intent(self, RegistrationIntentService.class);
                            intent.putExtra("token", token);
                            intent.setPackage(getPackageName());
                            self.startService(intent);
                        }
                    });
        }
    }

    protected void reloadAfterToken() {
        // Calls a function the loaded page is expected to define; the null callback means any
        // result is ignored.
        webView.evaluateJavascript("ReloadAfterRefreshToken()", null);
    }

    /**
     * Does nothing before pageLoaded or before a token has arrived. A token that arrives earlier
     * stays in pushToken and is sent on a later resume.
     */
    protected void sendPushTokenToWeb() {
        if (!pageLoaded || pushToken == null) {
            return;
        }
        // localStorage is written only when the token changed, but SetPushToken runs on every
        // call. For example, with pushToken "t1" and lastSentToken "t1", only SetPushToken('t1',
        // 'fcm') is run.
        if (lastSentToken == null || !pushToken.contentEquals(lastSentToken)) {
            storeTokenInLocalStorage(pushToken);
        }

        webView.evaluateJavascript("SetPushToken('" + pushToken + "', 'fcm')", null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // The request is skipped when a rationale should be shown. If the permission is
            // denied, FirebaseReceiverService later drops its notifications.
            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                try {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1);
                }catch(Exception ignored) {
                }
            }
        }

        tokenReceiver = new TokenReceiver();
        activity = this;
        IntentFilter tokenFilter = new IntentFilter("hu.callemex.callemex.TOKEN");
        tokenFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the first load, so a token broadcast during any page
        // load is caught. RECEIVER_NOT_EXPORTED keeps outside apps from delivering to it.
        ContextCompat.registerReceiver(
                this,
                tokenReceiver,
                tokenFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
        );

        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        // DOM storage is needed for the localStorage write, and JavaScript is needed for the
        // evaluateJavascript calls.
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAllowFileAccess(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // From API 35 the WebView gets margins equal to the keyboard and gesture insets, so the
        // page is not drawn under them. Returning CONSUMED stops the insets from reaching child
        // views.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> {
                Insets imeAndGestureInsets = insets.getInsets(
                        WindowInsetsCompat.Type.ime()
                                | WindowInsetsCompat.Type.systemGestures());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                mlp.leftMargin = imeAndGestureInsets.left;
                mlp.bottomMargin = imeAndGestureInsets.bottom;
                mlp.rightMargin = imeAndGestureInsets.right;
                mlp.topMargin = imeAndGestureInsets.top;
                view.setLayoutParams(mlp);

                return WindowInsetsCompat.CONSUMED;
            });
        }

        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // A page alert() is shown as a toast and confirmed at once, so the page's script
                // continues without a dialog.
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                result.confirm();
                return true;
            }
        });

        String urlToLoad = null;

        Intent intent = null;
        try {
            intent = getIntent();
        } catch (Exception exception) {
            Log.e("WebViewActivity", "Error while getting intent.", exception);
        }
        Bundle extras = null;

        if (intent != null) {
            extras = intent.getExtras();

            if (extras != null) {
                if (extras.getString("url") != null) {
                    urlToLoad = getString(R.string.web_app_url) + extras.getString("url");
                }
            }
        }

        // The splash is shown only on a fresh start; when the activity is recreated from saved
        // state it is skipped.
        if (savedInstanceState == null && findViewById(R.id.splash) != null && findViewById(R.id.web_view) != null && firstLoad) {
            findViewById(R.id.splash).setVisibility(View.VISIBLE);
        }

        if (urlToLoad != null) {
            webView.loadUrl(urlToLoad);
        } else {
            webView.loadUrl(getString(R.string.web_app_url));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        unregisterReceiver(tokenReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history; at the first page it falls through to the
        // default, which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        Bundle extras = newIntent.getExtras();
        // A notification tap delivered to this instance loads the new path without resetting
        // firstLoad or pageLoaded.
        if (extras != null && extras.getString("url") != null) {
            String urlToLoad = getString(R.string.web_app_url) + extras.getString("url");
            webView.loadUrl(urlToLoad);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (stopped) {
            reloadAfterToken();
            sendPushTokenToWeb();
        }

        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * Its onReceive runs on the main thread, the same thread the WebView calls need, and it writes
     * the outer activity's pushToken field.
     */
    public class TokenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("hu.callemex.callemex.TOKEN")) {
                pushToken = intent.getStringExtra("hu.callemex.callemex.TOKEN");
                sendPushTokenToWeb();
            }
        }
    }
}
