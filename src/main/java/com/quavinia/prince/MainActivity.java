/*
 * Drives the launcher screen from its lifecycle, EventBus events and incoming intents. onCreate
 * registers on the default EventBus, which onDestroy undoes. It then either shows the privacy
 * dialog or runs setUp, and finally routes the launching intent through handleIntent, as
 * onNewIntent does for each later one. setUp asks for storage permission before choosing an input
 * folder, either at once or through onRequestPermissionsResult. updateViews alone renders the
 * monitor state and the overlay button, and is fed by onResume and both event handlers.
 */
package com.quavinia.prince;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavinia.prince.events.FeatureStateEvent;
import com.quavinia.prince.events.ServiceStateEvent;
import com.quavinia.prince.service.MonitorService;
import com.quavinia.prince.widget.FolderSettings;
import com.quavinia.prince.widget.FolderViewerActivity;
import com.quavinia.prince.widget.ScreenshotFolderFinder;
import com.quavinia.prince.widget.SettingsActivity;
import com.quavinia.prince.widget.TutorialPage2;
import com.quavinia.prince.widget.file.Folder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The launcher screen: the privacy dialog until it is agreed to, then the storage permission, the
 * input folder and the one-time tutorial; controls to start and stop monitoring, to allow the
 * floating window and to open the settings and the output folder.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    private TextView stateView, toggleButton;
    private View overlayButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UiUtils.setTransparentStatusBar(this);

        stateView = findViewById(R.id.monitor_state);
        toggleButton = findViewById(R.id.monitor_toggle);
        overlayButton = findViewById(R.id.overlay_permission);
        // All four buttons share this activity as listener and onClick tells them apart by view
        // id, so an id added here also needs a case there.
        for(int id : new int[]{ R.id.monitor_toggle, R.id.overlay_permission, R.id.open_output_folder, R.id.open_settings })
            findViewById(id).setOnClickListener(this);

        // EventBus keeps a reference to the subscriber until onDestroy unregisters it, so the two
        // calls must stay paired.
        EventBus.getDefault().register(this);

        // The flag defaults to true, so the dialog appears until its agree button stores false;
        // only later launches reach setUp directly.
        if(AppComponent.getInstance().getPreferences().getFlag("toggle_show_privacy_dialog", true))
            showPrivacyDialog();
        else
            setUp();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent handled here instead
        // of the one that first created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshed on every return because the service may have started or stopped, and the
        // overlay permission may have changed in system settings, while the activity was hidden.
        updateViews(MonitorService.isRunning());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ServiceStateEvent event)
    {
        updateViews(event.started);
    }

    // Posted by the DelayedTask that waits for the overlay permission.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FeatureStateEvent event)
    {
        // Re-reads the running state instead of using the event's fields; the refresh matters for
        // the overlay button, whose visibility follows canDrawOverlays.
        updateViews(MonitorService.isRunning());
    }

    private void updateViews(boolean running)
    {
        stateView.setText(running ? R.string.monitor_state_on : R.string.monitor_state_off);
        toggleButton.setText(running ? R.string.monitor_stop : R.string.monitor_start);
        // The button stays visible only while the overlay permission is missing, so a grant made
        // on the settings screen hides it at the next refresh.
        overlayButton.setVisibility(OverlayHelper.canDrawOverlays() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.monitor_toggle:
                if(MonitorService.isRunning())
                    MonitorService.stop(this);
                else
                    MonitorService.start(this);
                break;
            case R.id.overlay_permission:
                UiUtils.startActivitySafely(this, OverlayHelper.getOverlayPermissionIntent());
                // Started together with the settings screen so this screen can learn of a grant
                // through onEvent(FeatureStateEvent), not only at onResume.
                MainApplication.getInstance().runTask(new DelayedTask("floating_window", 60000L));
                break;
            case R.id.open_output_folder:
                // The source string tells the folder viewer where it was opened from: main here,
                // notification and tutorial elsewhere in this class.
                openOutputFolder("main");
                break;
            case R.id.open_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
    }

    private void handleIntent(Intent intent)
    {
        // String.valueOf turns a missing action into the text null, which falls to default; a
        // switch on a null String would throw NullPointerException.
        switch(String.valueOf(intent.getAction()))
        {
            case "action_open_output_folder":
                openOutputFolder("notification");
                break;
            case "action_show_disable_license_check_dialog":
                // MessagingUtils sends the data Uri as the text true or false; anything else,
                // including no data, which String.valueOf turns into null, shows the not-disabled
                // message.
                showMessageDialog(getString(R.string.app_name), getString("true".equals(String.valueOf(intent.getData())) ?
                        R.string.license_check_disabled : R.string.license_check_not_disabled));
                break;
            default:
                // Every other action, the launcher's included, goes to MessagingUtils, which acts
                // only when the extras carry a messaging_action it handles.
                MessagingUtils.handleIntent(intent);
        }
    }

    private void openOutputFolder(String source)
    {
        FolderSettings settings = AppComponent.getInstance().getPreferences().loadMonitorData();
        if(settings.hasOutput(false))
            FolderViewerActivity.start(this, settings.outputDir.toUri(), source);
    }

    private void showMessageDialog(String title, String message)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(UiUtils.createTitleSpan(title))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        UiUtils.styleDialog(dialog, R.color.dialog_btn_color_gray, R.color.dialog_btn_color_green);
    }

    private void showPrivacyDialog()
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(UiUtils.createTitleSpan(getString(R.string.terms_and_privacy_policy)))
                .setMessage(R.string.privacy_dialog_message)
                .setCancelable(false)
                .setNeutralButton(R.string.privacy_dialog_read, null)
                .setNegativeButton(R.string.privacy_dialog_exit, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                })
                .setPositiveButton(R.string.privacy_dialog_agree, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AppComponent.getInstance().getPreferences().setFlag("toggle_show_privacy_dialog", false);
                        setUp();
                    }
                })
                .create();
        UiUtils.styleDialog(dialog, R.color.dialog_btn_color_gray, R.color.dialog_btn_color_green);
        // Given its own listener after show, so that opening the policy keeps the dialog up.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UiUtils.openCustomTab("http://www.appmaker.example/redirect.php?action=pinsync&type=policy");
            }
        });
    }

    private void setUp()
    {
        // With storage access already granted the input folder is set up now; otherwise request
        // code 1 asks for it and onRequestPermissionsResult continues after the answer.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            setUpInputFolder();
        else
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        showTutorial();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked, as this class makes only one request; grantResults is
        // empty when the request is interrupted, hence the length test.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setUpInputFolder();
    }

    /**
     * Without a saved input folder, the first system screenshot folder becomes the input; when
     * there is none, the screenshot folders found on the storage roots are offered in a list.
     */
    private void setUpInputFolder()
    {
        final FolderSettings settings = AppComponent.getInstance().getPreferences().loadMonitorData();
        // An input folder already saved is kept, so repeated setUp calls never override an earlier
        // choice.
        if(settings.hasInput(false))
            return;

        ScreenshotFolderFinder finder = new ScreenshotFolderFinder();
        settings.inputDir = finder.findFirstScreenshotDir();
        if(settings.inputDir != null)
        {
            settings.save();
            return;
        }

        final ArrayList<Folder> folders = finder.findScreenshotFolders(settings.outputDir);
        // With no candidates the input stays unset and no dialog appears; the next setUp call
        // tries again.
        if(folders.isEmpty())
            return;
        String[] names = new String[folders.size()];
        // names follows the order of folders, so the index which passed to the click maps back to
        // the same Folder.
        for(int i = 0; i < names.length; i++)
            names[i] = folders.get(i).getFullPath();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(UiUtils.createTitleSpan(getString(R.string.pick_input_folder)))
                .setItems(names, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        settings.inputDir = folders.get(which);
                        settings.save();
                    }
                })
                .create();
        UiUtils.styleDialog(dialog, R.color.dialog_btn_color_gray, R.color.dialog_btn_color_green);
    }

    /**
     * Shown once: spotlights the button that opens the output folder; tapping the spotlight opens
     * the folder and ends the tutorial.
     */
    private void showTutorial()
    {
        if(!AppComponent.getInstance().getPreferences().getFlag("toggle_show_tutorial", true))
            return;
        // Cleared before the page is built, so the tutorial is not shown twice even if the
        // activity goes away mid-tutorial.
        AppComponent.getInstance().getPreferences().setFlag("toggle_show_tutorial", false);

        final ViewGroup root = findViewById(android.R.id.content);
        // Inflating with root but without attaching gives the page layout params from the content
        // frame; addView then places it above the screen's layout.
        final TutorialPage2 tutorial = (TutorialPage2)getLayoutInflater().inflate(R.layout.tutorial_page2, root, false);
        root.addView(tutorial);
        final View target = findViewById(R.id.open_output_folder);
        // Posted so the position and size are read after layout; before that getLocationInWindow
        // and getWidth report zeros.
        target.post(new Runnable()
        {
            @Override
            public void run()
            {
                int[] rootLocation = new int[2], targetLocation = new int[2];
                root.getLocationInWindow(rootLocation);
                target.getLocationInWindow(targetLocation);
                // The target's position is taken relative to the content frame: a target at (40,
                // 900) in the window with the frame at (0, 75) is highlighted at (40, 825).
                tutorial.setupHighlight(0, targetLocation[0] - rootLocation[0], targetLocation[1] - rootLocation[1],
                        target.getWidth(), target.getHeight(), new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                root.removeView(tutorial);
                                openOutputFolder("tutorial");
                            }
                        });
            }
        });
    }
}
