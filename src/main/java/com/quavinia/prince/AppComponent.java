/*
 * Holds lazily built app-wide services, a preference store and a remote config client, behind one
 * process-wide instance. Both getters are synchronized on that instance, so concurrent first calls
 * build each service once and later calls get the same object.
 */
package com.quavinia.prince;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.quavinia.prince.storage.PreferenceStore;

public class AppComponent
{
    private PreferenceStore preferences;
    private FirebaseRemoteConfig remoteConfig;

    public static AppComponent getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is loaded, and INSTANCE built, only on the first getInstance call, and JVM
     * class initialization makes that creation thread-safe.
     */
    private static class SingletonHolder
    {
        private static final AppComponent INSTANCE = new AppComponent();
    }

    private AppComponent()
    {
    }

    public synchronized PreferenceStore getPreferences()
    {
        if(preferences == null)
            preferences = new PreferenceStore();
        return preferences;
    }

    public synchronized FirebaseRemoteConfig getRemoteConfig()
    {
        if(remoteConfig == null)
        {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();
            remoteConfig.setConfigSettings(configSettings);
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
            // With developer mode set off just above, the expiration is 12 * 60 * 60 = 43200
            // seconds, so cached values younger than twelve hours are reused instead of refetched.
            final long cacheExpiration = remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 12 * 60 * 60;
            // The fetch runs asynchronously, so callers get defaults or earlier activated values
            // until it succeeds; a failed fetch leaves the current values in place.
            remoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(Task<Void> task)
                {
                    if(task.isSuccessful())
                        remoteConfig.activateFetched();
                }
            });
        }
        return remoteConfig;
    }
}
