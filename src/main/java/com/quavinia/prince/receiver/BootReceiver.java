/*
 * Broadcast receiver that starts the monitor service only when "toggle_boot_start_service" is set;
 * MonitorService sets that flag true after monitoring starts and false whenever it stops itself.
 */
package com.quavinia.prince.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavinia.prince.AppComponent;
import com.quavinia.prince.service.MonitorService;

public class BootReceiver extends BroadcastReceiver {


    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppComponent.getInstance().getPreferences().getFlag("toggle_boot_start_service", false)) {
            MonitorService.start(context);
        }
    }
}
