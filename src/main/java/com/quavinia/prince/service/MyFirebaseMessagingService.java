/*
 * Receives push messages and hands each non-null one to MessagingUtils.handleRemoteMessage on the
 * application's worker handler, so handling runs there rather than on the callback's thread.
 */
package com.quavinia.prince.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavinia.prince.MessagingUtils;
import com.quavinia.prince.MainApplication;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        if (message == null) {
            return;
        }
        MainApplication.getInstance().getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                MessagingUtils.handleRemoteMessage(message);
            }
        });
    }
}
