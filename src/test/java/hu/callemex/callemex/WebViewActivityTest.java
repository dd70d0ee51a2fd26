/*
 * Drives WebViewActivity under Robolectric to check its WebView setup, link routing, load errors,
 * back key, JavaScript alerts, push-token hand-off and window insets. The Engine and Cookies
 * shadows replace WebView and CookieManager. launch builds the activity with an optional url extra
 * and can install the Play services package that the availability check looks for. pageFinished
 * fakes a completed load, and runStartedServices runs each registration service the activity
 * started. Engine records every script the activity evaluates, so tests can assert which scripts
 * reach the page and in what order.
 */
package hu.callemex.callemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebViewActivityTest.Engine.class, WebViewActivityTest.Cookies.class})
public class WebViewActivityTest {
    static final String APP = "http://localhost:8080";

    /** Plays the WebView engine: reports 100 once a page has finished and keeps every script it ran. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        /**
         * Starts at 0, so an onPageFinished call made before pageFinished sets 100 reads as an
         * unfinished load; the token-waiting test relies on that.
         */
        int progress;
        final List<String> scripts = new ArrayList<>();

        @Implementation
        protected int getProgress() {
            return progress;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Scripts are only recorded, never run, and the callback is never called, so the
            // activity gets no result back from any script.
            scripts.add(script);
        }
    }

    /** Robolectric's cookie manager, which forgets the third-party setting, with that setting kept. */
    @Implements(CookieManager.class)
    public static class Cookies {
        /**
         * Static, so a value set in one test stays for later tests in the same run until an
         * activity sets it again.
         */
        static boolean thirdParty;
        static final CookieManager instance = new RoboCookieManager() {
            @Override
            public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                thirdParty = accept;
            }
        };

        @Implementation
        protected static CookieManager getInstance() {
            return instance;
        }
    }

    ActivityController<WebViewActivity> controller;
    WebViewActivity activity;

    // When playServices is true, installing a package named com.google.android.gms makes the
    // availability check report success; without it, registration is skipped.
    void launch(String url, boolean playServices) {
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        if (url != null) intent.putExtra("url", url);
        // setup() takes the activity through create, start, post-create and resume, so the first
        // page load has already been requested when launch returns.
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
    }

    Engine engine() {
        // Returns the Engine because the class-level @Config registers it as WebView's shadow.
        return Shadow.extract(activity.webView);
    }

    void pageFinished() {
        // Progress is set before the callback, so the activity sees a load that has really
        // finished.
        engine().progress = 100;
        engine().getWebViewClient().onPageFinished(activity.webView, APP);
    }

    /** Runs the services that the app started, as Android would, and delivers their broadcasts. */
    static void runStartedServices() {
        Intent started;
        // Drains every queued start request. The assertion makes any service other than
        // RegistrationIntentService fail the test, and onHandleIntent is called directly so the
        // work runs on the test thread.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildIntentService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsSplashSetsUpWebViewLoadsAppAndRegistersOnceOnFirstPage() {
        launch(null, true);
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getAllowFileAccess());
        assertEquals("utf-8", settings.getDefaultTextEncodingName());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(Cookies.thirdParty);
        assertEquals(APP, engine().getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());

        // Finishing twice checks that only the first completed load starts registration: one start
        // carrying a token extra, then nothing more.
        pageFinished();
        pageFinished();
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().hasExtra("token"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void launchAsksForNotificationPermission() {
        launch(null, true);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void urlExtraOpensPathAtLaunchAndOnRelaunch() {
        launch("/a", true);
        assertEquals(APP + "/a", engine().getLastLoadedUrl());
        controller.newIntent(new Intent().putExtra("url", "/b"));
        assertEquals(APP + "/b", engine().getLastLoadedUrl());
    }

    @Test
    public void appLinksStayOtherLinksOpenExternally() {
        launch(null, true);
        WebViewClient client = engine().getWebViewClient();
        // Covers both shouldOverrideUrlLoading overloads with one app url and one outside url. The
        // app url must return false and start nothing; the outside url must return true and start
        // ACTION_VIEW with that url as its data.
        for (boolean request : new boolean[]{false, true}) {
            for (String url : new String[]{APP + "/x", "https://example.org/y"}) {
                boolean external = !url.startsWith(APP);
                assertEquals(external, request ? client.shouldOverrideUrlLoading(activity.webView, request(url))
                        : client.shouldOverrideUrlLoading(activity.webView, url));
                Intent opened = shadowOf(activity).getNextStartedActivity();
                assertEquals(external ? url : null, opened == null ? null : opened.getDataString());
                if (external) assertEquals(Intent.ACTION_VIEW, opened.getAction());
            }
        }
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity matches, so the "unhandled:x" calls check that the client still returns true
        // when no app can open the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "unhandled:x"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("unhandled:x")));
    }

    static WebResourceRequest request(String url) {
        return request(url, true);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers every boolean method with mainFrame and every other method with the
        // parsed Uri, so the client may only call boolean methods and getUrl on it; any other
        // return type would receive a Uri and fail with a ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebViewActivityTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) mainFrame : Uri.parse(url));
    }

    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "error";
            }
        };
    }

    @Test
    public void hostLookupErrorBlanksPageAndShowsOneDialogThatReloadsOnOk() {
        launch(null, true);
        WebViewClient client = engine().getWebViewClient();
        // A timeout on the main frame and a host-lookup failure on a subresource must both be
        // ignored: no dialog, and no blank page loaded.
        client.onReceivedError(activity.webView, request(APP), error(WebViewClient.ERROR_TIMEOUT));
        client.onReceivedError(activity.webView, request("http://images.example.org/a.png", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertNull(engine().getLastLoadData());

        client.onReceivedError(activity.webView, request(APP), error(WebViewClient.ERROR_HOST_LOOKUP));
        // A second main-frame host-lookup error arrives while the first dialog is up; still only
        // one dialog may be shown.
        client.onReceivedError(activity.webView, request(APP), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals("<html></html>", engine().getLastLoadData().data);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any work that the button handler posted run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(APP, engine().getLastLoadedUrl());
        // errorShown must be cleared after OK, or a later connection error could not show the
        // dialog again.
        assertFalse(activity.errorShown);
    }

    @Test
    public void cancelOnConnectionDialogFinishesAndEndsProcess() {
        launch(null, true);
        engine().getWebViewClient().onReceivedError(activity.webView, request(APP), error(WebViewClient.ERROR_HOST_LOOKUP));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Once the activity finishes, no receiver may remain registered for the TOKEN broadcast.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("hu.callemex.callemex.TOKEN")));
    }

    @Test
    public void backKeyStepsBackThroughHistoryElseLeaves() {
        launch(null, true);
        engine().setCanGoBack(true);
        // With history, the back key is consumed and goBack is called exactly once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, engine().getGoBackInvocations());

        engine().setCanGoBack(false);
        // Both down and up are dispatched so the test holds whichever event the activity acts on.
        // Without history, goBack stays at one call and the activity finishes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, engine().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertBecomesToastAndIsConfirmed() {
        launch(null, true);
        boolean[] confirmed = {false};
        // The JsResult receiver records the result, which is true after confirm() and false after
        // cancel().
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(engine().getWebChromeClient().onJsAlert(activity.webView, APP, "Saved", result));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertTrue(confirmed[0]);
    }

    static String storeScript(String token) {
        // Builds the local-storage write expected before SetPushToken; for token "t" it stores
        // '{"pushToken":"t","network":"fcm"}' under 'SpenderApp.registrationId'.
        return "localStorage.setItem('SpenderApp.registrationId', '{\"pushToken\":\"" + token + "\",\"network\":\"fcm\"}')";
    }

    @Test
    public void pushTokenReachesPageOnceLoaded() {
        launch(null, true);
        pageFinished();
        // peek rather than get, so the start request stays queued for runStartedServices to run.
        String token = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getStringExtra("token");
        runStartedServices();
        // Exactly two scripts, in this order: the stored registration first, then the SetPushToken
        // call.
        assertEquals(List.of(storeScript(token), "SetPushToken('" + token + "', 'fcm')"), engine().scripts);
    }

    @Test
    public void missingPlayServicesShowsDialogAndSkipsRegistration() {
        launch(null, false);
        pageFinished();
        // The missing-services dialog is shown, no registration is started, and the activity keeps
        // running.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refreshedTokenReachesPage() {
        launch(null, true);
        pageFinished();
        runStartedServices();
        // The refreshed token starts a new registration; subList(2, 4) skips the two scripts sent
        // for the first token.
        Robolectric.buildService(FirebaseInstanceIDService.class).create().get().onNewToken("refreshed");
        runStartedServices();
        assertEquals(List.of(storeScript("refreshed"), "SetPushToken('refreshed', 'fcm')"),
                engine().scripts.subList(2, 4));
    }

    @Test
    public void tokenBeforePageLoadWaitsAndResumeAfterStopSendsIt() {
        launch(null, true);
        // Progress is still 0 here, so the load does not count as finished and the delivered token
        // must wait: no scripts yet.
        engine().getWebViewClient().onPageFinished(activity.webView, APP);
        runStartedServices();
        assertTrue(engine().scripts.isEmpty());

        pageFinished();
        // After a full stop and restart, the page first gets ReloadAfterRefreshToken, then the
        // stored registration, then SetPushToken.
        controller.pause().stop().restart().start().resume();
        String token = activity.pushToken;
        assertEquals(List.of("ReloadAfterRefreshToken()", storeScript(token), "SetPushToken('" + token + "', 'fcm')"),
                engine().scripts);

        engine().scripts.clear();
        // A pause and resume without a stop sends nothing. A second stop and restart sends the
        // reload and SetPushToken again, but not the local-storage write.
        controller.pause().resume();
        assertTrue(engine().scripts.isEmpty());
        controller.pause().stop().restart().start().resume();
        assertEquals(List.of("ReloadAfterRefreshToken()", "SetPushToken('" + token + "', 'fcm')"), engine().scripts);
    }

    @Test
    public void imeAndGestureInsetsBecomeWebViewMargins() {
        launch(null, true);
        // Gesture insets of 10, 20, 30, 40 and an IME bottom inset of 300; the expected margins
        // keep the gesture sides and top but take 300 at the bottom rather than the gesture's 40.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .setInsets(WindowInsetsCompat.Type.systemGestures(), Insets.of(10, 20, 30, 40))
                .build();
        ViewCompat.dispatchApplyWindowInsets(activity.webView, insets);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) activity.webView.getLayoutParams();
        assertEquals(List.of(10, 20, 30, 300), List.of(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));
    }
}
