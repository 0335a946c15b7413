package com.quavinia.prince.shortcut;

import android.app.Activity;
import android.os.Bundle;

import com.quavinia.prince.AppComponent;
import com.quavinia.prince.widget.FolderSettings;
import com.quavinia.prince.widget.FolderViewerActivity;

/**
 * Target of the dynamic and pinned shortcuts: opens the saved output folder in the folder viewer,
 * then finishes.
 */
public class ShortcutFolderViewerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FolderSettings settings = AppComponent.getInstance().getPreferences().loadMonitorData();
        if(settings.hasOutput(false))
            FolderViewerActivity.start(this, settings.outputDir.toUri(), getIntent().getAction());
        finish();
    }
}
