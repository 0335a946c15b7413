/*
 * Shows the settings list and routes row taps. Rows 1 and 2 open FolderPickerActivity with the row
 * value as EXTRA_TYPE, row 3 opens a web page in a custom tab, and row 4 starts a feedback email.
 * When a picker returns RESULT_OK under request code 1, the adapter re-reads the stored folder
 * settings and the dynamic shortcuts are rebuilt, so both the list and the shortcuts show the new
 * choice.
 */
package com.quavinia.prince.widget;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.quavinia.prince.R;
import com.quavinia.prince.UiUtils;

public class SettingsActivity extends AppCompatActivity {

	private SettingsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		UiUtils.setTransparentStatusBar(this);

		findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.adapter = new SettingsAdapter();
		this.adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
				// Branches on the item's own value, not on the adapter index; row 5, or any other
				// value, does nothing on tap.
				IntBox item = SettingsActivity.this.adapter.getItem(position);
				switch (item.value) {
					case 1: {
						launchFolderPicker(FolderPickerActivity.TYPE_SOURCE);
						break;
					}
					case 2: {
						launchFolderPicker(FolderPickerActivity.TYPE_TARGET);
						break;
					}
					case 3: {
						UiUtils.openCustomTab("http://www.appmaker.example/redirect.php?action=pinsync&type=policy");
						break;
					}
					case 4: {
						UiUtils.sendFeedbackEmail(SettingsActivity.this, "", "");
						break;
					}
				}
			}

			private void launchFolderPicker(int type) {
				Intent intent = new Intent(SettingsActivity.this, FolderPickerActivity.class);
				intent.putExtra(FolderPickerActivity.EXTRA_TYPE, type);
				// Both folder rows use request code 1 and the type travels only in the extra, so
				// onActivityResult cannot tell which folder changed and refreshes both.
				startActivityForResult(intent, 1);
			}
		});

		RecyclerView recyclerView = findViewById(R.id.recycle_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		recyclerView.setAdapter(adapter);
		adapter.bindToRecyclerView(recyclerView);

		// This is set up front, so the caller always receives RESULT_OK whether or not anything
		// was changed.
		setResult(RESULT_OK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK) {
			adapter.reloadFolders();
			UiUtils.updateDynamicShortcuts(this);
		}
	}
}
