/*
 * On any broadcast it receives, starts the monitor service if the user left it switched on.
 * startIfEnabled does nothing while "toggle_show_privacy_dialog" is true, its default, and
 * otherwise starts the service only when it isn't already running and "toggle_service_toggle" is
 * true.
 */
package com.quavinia.prince.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavinia.prince.AppComponent;
import com.quavinia.prince.storage.PreferenceStore;
import com.quavinia.prince.service.MonitorService;

public class MyPackageReplacedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startIfEnabled(context);
    }

    public static void startIfEnabled(Context context) {
        PreferenceStore preferenceStore = AppComponent.getInstance().getPreferences();
        boolean visible = preferenceStore.getFlag("toggle_show_privacy_dialog", true);
        if (visible) {
            return;
        }
        if (!MonitorService.isRunning() && preferenceStore.getFlag("toggle_service_toggle", false)) {
            MonitorService.start(context);
        }
    }
}
