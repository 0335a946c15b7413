/*
 * Stand-in for Firebase's FirebaseInstanceIdService: a plain service whose token refresh does
 * nothing, as no Firebase server is reached here.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
