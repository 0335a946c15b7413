/*
 * Token-refresh callback that only defers to the base implementation, adding no behaviour.
 */
package com.quavinia.prince.service;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }
}
