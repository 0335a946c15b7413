/*
 * Lets the user browse storage roots and their subfolders, then pick one folder as the source or
 * the target, as chosen by the EXTRA_TYPE int in the launching intent. The picked folder is stored
 * into the loaded FolderSettings, which are then saved. The activity owns the header and buttons,
 * while FolderPickerAdapter owns the listing and the open and selected folders. updateViews is the
 * one path that changes both: it sets the selection, then the header and buttons, then loads the
 * listing. When a root lacks read-write access, tapping create or select first asks for a volume
 * access grant, and onActivityResult resumes that action once the granted tree proves writable.
 */
package com.quavinia.prince.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.quavinia.prince.AppComponent;
import com.quavinia.prince.MainApplication;
import com.quavinia.prince.R;
import com.quavinia.prince.UiUtils;
import com.quavinia.prince.widget.file.Folder;
import com.quavinia.prince.widget.file.StorageRoot;

import java.io.File;

public class FolderPickerActivity extends AppCompatActivity implements View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener, BaseQuickAdapter.OnItemClickListener {

    /**
     * Intent extra read in onCreate; TYPE_NONE is the default when it is absent and makes the
     * picker finish cancelled straight away.
     */
    static final String EXTRA_TYPE = "EXTRA_TYPE";
    static final int TYPE_NONE = 0;
    static final int TYPE_SOURCE = 1;
    static final int TYPE_TARGET = 2;

    private FolderPickerAdapter adapter;
    private TextView pathView;
    private TextView selectButton;
    /**
     * Shown only inside a folder; updateViews hides them while the storage-root list is on screen.
     */
    private View backButton, createFolderButton, titlePadding, buttonContainer;
    /**
     * Loaded in onCreate; finishWithResult writes the picked folder into inputDir or outputDir and
     * saves the settings.
     */
    private FolderSettings selection;

    private int pickerType;

    /**
     * Root whose access grant is in flight; set just before the access intent starts and cleared
     * in onActivityResult whatever the result.
     */
    private StorageRoot pendingRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_picker);
        UiUtils.setTransparentStatusBar(this);
        pathView = findViewById(R.id.path);
        titlePadding = findViewById(R.id.title_padding);
        buttonContainer = findViewById(R.id.btn_container);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);
        createFolderButton = findViewById(R.id.create_directory);
        createFolderButton.setOnClickListener(new View.OnClickListener() {

            // These belong to the listener rather than to one dialog and are replaced on each tap,
            // so the dialog callbacks refer to the latest dialog.
            EditText editText;
            TextView positiveButton;

            @Override
            public void onClick(View v) {
                // This button is visible only inside a folder, since updateViews hides it on the
                // root list, so the current directory is not null here.
                final StorageRoot root = adapter.getCurrentDirectory().getRoot();
                if (root.canReadWrite()) {
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_create_folder, null);
                    editText = dialogView.findViewById(R.id.edit_text);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}
                        @Override
                        public void afterTextChanged(Editable s) {
                            // positiveButton is fetched only after the dialog is built, so the
                            // watcher must allow for it being null; an empty name keeps Create
                            // disabled.
                            if (null != positiveButton){
                                positiveButton.setEnabled(!TextUtils.isEmpty(s.toString()));
                            }
                        }
                    });
                    AlertDialog dialog = new AlertDialog.Builder(FolderPickerActivity.this)
                            .setTitle(R.string.create_directory_dialog_title)
                            .setView(dialogView)
                            .setNegativeButton(R.string.btn_text_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // No-OP
                                }
                            })
                            .setPositiveButton(R.string.btn_text_create, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Creates the folder under the adapter's current directory;
                                    // the adapter reloads the listing only if creation succeeds.
                                    if (null != editText) {
                                        adapter.createDirectory(editText.getText().toString());
                                    }
                                }
                            })
                            .create();
                    UiUtils.styleDialog(dialog, R.color.dialog_btn_color_gray, R.color.dialog_btn_color_green);

                    positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // Starts disabled because the field starts empty; the watcher above enables it
                    // on the first character.
                    positiveButton.setEnabled(false);
                    // Posted so the keyboard request and focus run after the dialog's views are
                    // attached.
                    positiveButton.post(new Runnable() {
                        @Override
                        public void run() {
                            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                            editText.requestFocus();
                        }
                    });
                }

                else {
                    // Without write access, a volume grant is requested first; on success
                    // onActivityResult taps this button again to open the dialog.
                    requestAccess(root, REQUEST_DOCUMENT_TREE_FOR_CREATE_FOLDER);
                }
            }
        });
        findViewById(R.id.cancel).setOnClickListener(this);
        selectButton = findViewById(R.id.select);
        selectButton.setOnClickListener(this);

        // Loaded before the type check, so finishWithResult always has settings to write to.
        selection = AppComponent.getInstance().getPreferences().loadMonitorData();
        pickerType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_NONE);
        if (TYPE_NONE == pickerType) {
            finishWithResult(null);
            return;
        }

        ((TextView) findViewById(R.id.title)).setText(TYPE_SOURCE == pickerType ?
                R.string.folder_picker_source_folder : R.string.folder_picker_target_folder);
        adapter = new FolderPickerAdapter(pickerType, selection);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemChildClickListener(this);

        RecyclerView recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(getResources().getDrawable(R.drawable.folder_picker_list_divider)));
        recyclerView.setAdapter(adapter);
        // Starts on the storage-root list with nothing selected.
        updateViews(null, null);
    }

    /**
     * parent is the folder to list, or null for the storage-root list; picked is the folder whose
     * radio was tapped, or null to clear the selection. selectDirectory toggles, so tapping the
     * selected folder's radio again returns null and greys out Select. The selection is set before
     * loadDirectory, so the rows rebound by the new data show the new radio state.
     */
    private void updateViews(Folder parent, Folder picked) {
        boolean canSelect = null != adapter.selectDirectory(picked);
        if (null == parent) {
            backButton.setVisibility(View.GONE);
            titlePadding.setVisibility(View.VISIBLE);
            pathView.setVisibility(View.GONE);
            createFolderButton.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.GONE);
        }

        else {
            backButton.setVisibility(View.VISIBLE);
            titlePadding.setVisibility(View.GONE);
            pathView.setText(parent.getFullPath());
            pathView.setVisibility(View.VISIBLE);
            createFolderButton.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.VISIBLE);

            if (canSelect) {
                // Select is clickable and bold only while a folder is selected, so the select case
                // in onClick finds one.
                selectButton.setTextColor(Color.parseColor("#71bf89"));
                selectButton.setClickable(true);
                selectButton.setTypeface(null, Typeface.BOLD);
            }

            else {
                selectButton.setTextColor(Color.parseColor("#dcdddd"));
                selectButton.setClickable(false);
                selectButton.setTypeface(null, Typeface.NORMAL);
            }
        }

        adapter.loadDirectory(parent);
    }

    /**
     * A null folder ends with RESULT_CANCELED and leaves the settings untouched; otherwise the
     * folder goes into the slot for pickerType and the settings are saved before RESULT_OK.
     */
    private void finishWithResult(Folder folder) {
        if (null == folder) {
            setResult(AppCompatActivity.RESULT_CANCELED);
        }

        else {
            switch (pickerType) {
                case TYPE_SOURCE :
                    selection.inputDir = folder;break;
                case TYPE_TARGET :
                    selection.outputDir = folder;break;
            }
            selection.save();
            setResult(AppCompatActivity.RESULT_OK);
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        // The back button is visible only inside a folder, so system back walks up the tree and
        // leaves the activity only from the root list.
        if (View.VISIBLE == backButton.getVisibility()) {
            navigateUp();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                finishWithResult(null);break;
            case R.id.select:
                Folder folder = adapter.getSelectedDirectory();
                StorageRoot root = folder.getRoot();
                // Without read-write access the picker stays open and asks for a grant;
                // onActivityResult then finishes with the same selected folder if the grant proves
                // writable.
                if (root.canReadWrite()) {
                    finishWithResult(adapter.getSelectedDirectory());
                }
                else {
                    requestAccess(root, REQUEST_DOCUMENT_TREE_FOR_FINISH);
                }
                break;
            case R.id.back:
                navigateUp();break;
        }
    }

    private void navigateUp() {
        // Moving up clears the selection, since picked is null.
        updateViews(adapter.getCurrentDirectory().getParentFolder(), null);
    }

    /**
     * Request codes that tell onActivityResult which action to resume after the access grant.
     */
    private static final int REQUEST_DOCUMENT_TREE_FOR_FINISH = 1;
    private static final int REQUEST_DOCUMENT_TREE_FOR_CREATE_FOLDER = 2;

    /**
     * Does nothing below Android N or when no StorageVolume contains the root's path, and the tap
     * that led here then has no effect. The access intent is created with a null directory, which
     * asks for the whole volume.
     */
    private void requestAccess(StorageRoot root, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        StorageManager storageManager = (StorageManager) MainApplication.getInstance().getSystemService(Context.STORAGE_SERVICE);
        StorageVolume volume = storageManager.getStorageVolume(new File(root.toUri().getPath()));
        if (null == volume) {
            return;
        }

        Intent intent = volume.createAccessIntent(null);
        if (null != intent) {
            startAccessIntent(requestCode, root, intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void startAccessIntent(int requestCode, StorageRoot root, Intent intent) {
        // Remembered so onActivityResult knows which root receives the granted tree URI.
        pendingRoot = root;
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_DOCUMENT_TREE_FOR_FINISH == requestCode || REQUEST_DOCUMENT_TREE_FOR_CREATE_FOLDER == requestCode) {

            boolean success = false;
            // A cancelled grant or a missing pendingRoot counts as failure; for the finish request
            // this closes the picker with RESULT_CANCELED.
            if (null != pendingRoot && RESULT_OK == resultCode) {
                success = resolveGrantedUri(data);
            }

            pendingRoot = null;

            if (REQUEST_DOCUMENT_TREE_FOR_FINISH == requestCode) {
                finishWithResult(success ? adapter.getSelectedDirectory() : null);
            }

            if (REQUEST_DOCUMENT_TREE_FOR_CREATE_FOLDER == requestCode && success) {
                // Reopens the create-folder dialog now that the root has been given a writable
                // tree URI.
                createFolderButton.callOnClick();
            }

        }
    }

    /**
     * Grants the app read and write on the returned tree, then keeps that grant across restarts
     * only if a test write succeeds. The root's tree URI is set either way, to Uri.EMPTY on
     * failure, and the result is true only when a real URI was stored.
     */
    private boolean resolveGrantedUri(Intent data) {
        Uri selectedTreeUri = data.getData();
        grantUriPermission(getPackageName(), selectedTreeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri granted = Uri.EMPTY;
        if (canWriteTo(selectedTreeUri)) {
            // Only the read and write bits that the result intent carries are taken.
            int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(selectedTreeUri, takeFlags);
            granted = selectedTreeUri;
        }
        pendingRoot.setTreeUri(granted);
        return !Uri.EMPTY.equals(granted);
    }

    /**
     * Creates a probe directory through the document tree, then checks that pendingRoot's own
     * Folder view sees it; it must run while pendingRoot is set. Returns false if the tree cannot
     * be opened or the directory cannot be created.
     */
    private boolean canWriteTo(Uri treeUri) {
        DocumentFile documentFile = DocumentFile.fromTreeUri(this, treeUri);
        if (null == documentFile) {
            return false;
        }

        long time = System.currentTimeMillis();
        // Hidden, time-based probe name; if ".1000.check" already exists the loop tries
        // ".1001.check", and so on until a name is free.
        String name = "." + time + ".check";
        while (null != documentFile.findFile(name)) {
            name = "." + (++time) + ".check";
        }

        DocumentFile directory = documentFile.createDirectory(name);
        if (null == directory) {
            return false;
        }

        Folder testFolder = new Folder(pendingRoot, name);
        boolean canWrite = testFolder.exists();
        // Deleted whether or not the check passed, so the probe leaves nothing behind.
        directory.delete();
        return canWrite;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        FolderChoice choice = this.adapter.getItem(position);
        switch (choice.type) {
            case FolderChoice.TYPE_CHILD_DIRECTORY :
                // Only the radio selects; a tap elsewhere on the row goes to onItemClick and opens
                // the folder instead. Reloading the same directory refreshes the radios.
                if (R.id.radio == view.getId()) {
                    updateViews(this.adapter.getCurrentDirectory(), (Folder)choice.location);
                }
                break;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        FolderChoice choice = this.adapter.getItem(position);
        switch (choice.type) {
            case FolderChoice.TYPE_CHILD_DIRECTORY :
                openFolder((Folder)choice.location);break;
            case FolderChoice.TYPE_ROOT_DIRECTORY :
                // A storage root is opened as a Folder, like any child.
                openFolder((StorageRoot)choice.location);
                break;
        }
    }

    private void openFolder(final Folder folder) {
        // Posted with a 50 ms delay on the main handler, so the listing is replaced only after the
        // current click dispatch has returned.
        MainApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateViews(folder, null);
            }
        }, 50);
    }
}
