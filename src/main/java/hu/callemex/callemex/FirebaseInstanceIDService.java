/*
 * Hands each new FCM registration token to RegistrationIntentService in a "token" extra. That
 * service then broadcasts the token to WebViewActivity's TokenReceiver.
 */
package hu.callemex.callemex;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseInstanceIDService extends FirebaseMessagingService {


    public FirebaseInstanceIDService() {
    }


    /**
     * This is the same path WebViewActivity.registerForPush uses, so every token reaches the page
     * the same way.
     */
    private void startRegistrationService(String token) {
        Intent registrationService = new Intent(this, RegistrationIntentService.class);
        registrationService.putExtra("token", token);
        startService(registrationService);
    }

    // Receives the refreshed FCM registration token.
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("FcmInstanceIDService", "Refreshing FCM Registration Token.");
        startRegistrationService(token);
    }
}
