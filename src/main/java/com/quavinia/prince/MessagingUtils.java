/*
 * Turns a push message or an intent's extras into a string map and acts on its messaging_action
 * value. Both entry points return false for null or empty input; otherwise handleMessage's boolean
 * says whether a setting changed. The only action handled, disable_licensing_check, clears the
 * license-check flag when the message's installation_id matches this install, and in either case
 * starts a fresh MainActivity with the outcome.
 */
package com.quavinia.prince;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class MessagingUtils
{
    public static String getFcmToken()
    {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public static boolean handleRemoteMessage(RemoteMessage remoteMessage)
    {
        if(remoteMessage == null)
            return false;
        Map<String, String> data = remoteMessage.getData();
        if(data == null || data.size() == 0)
            return false;
        return handleMessage(remoteMessage.getData());
    }

    public static boolean handleIntent(Intent intent)
    {
        if(intent == null)
            return false;
        Bundle extras = intent.getExtras();
        if(extras == null)
            return false;
        Map<String, String> data = new HashMap<>();
        for(String key : extras.keySet())
            data.put(key, extras.getString(key));
        if(data.size() == 0)
            return false;
        return handleMessage(data);
    }

    private static boolean handleMessage(Map<String, String> data)
    {
        String action = String.valueOf(data.get("messaging_action"));
        switch(action)
        {
            case "disable_licensing_check":
                boolean shouldRefresh = disableLicenseCheckIfOwner(data);
                // The outcome travels as the data Uri text true or false; NEW_TASK is needed to
                // start from the application context, and CLEAR_TASK replaces any running
                // MainActivity.
                Intent intent = new Intent("action_show_disable_license_check_dialog", Uri.parse(String.valueOf(shouldRefresh)), MainApplication.getInstance(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                UiUtils.startActivitySafely(MainApplication.getInstance(), intent);
                return shouldRefresh;
            default:
                return false;
        }
    }

    private static boolean disableLicenseCheckIfOwner(Map<String, String> data)
    {
        String targetId = data.get("installation_id");
        String myId = DeviceInfo.getInstallationId();
        if(TextUtils.equals(myId, targetId))
        {
            AppComponent.getInstance().getPreferences().setFlag("toggle_license_check", false);
            return true;
        }
        return false;
    }
}
