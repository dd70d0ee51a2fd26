/*
 * Takes a push token from a "token" extra on the IntentService worker thread and rebroadcasts it
 * inside the app. Before broadcasting, it writes null to the "pushToken" shared preference. The
 * broadcast uses the action hu.callemex.callemex.TOKEN, which is what WebViewActivity's
 * TokenReceiver listens for.
 */
package hu.callemex.callemex;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class RegistrationIntentService extends IntentService {

    private String token;

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * Nothing is sent for a null token. setPackage limits delivery to this app. The extra is read
     * from the token field that onHandleIntent sets just before this call.
     */
    public void broadcastToken(String token) {
        Intent intent = new Intent();
        if (token != null) {
            intent.setAction("hu.callemex.callemex.TOKEN");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("hu.callemex.callemex.TOKEN", this.token);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        token = intent.getStringExtra("token");

        sp.edit().putString("pushToken", null).apply();

        // A null token is logged, and broadcastToken then sends nothing.
        if(this.token == null) {
            Log.e("RegIntentService", "PushToken was null");
        }

        broadcastToken(token);
    }
}
