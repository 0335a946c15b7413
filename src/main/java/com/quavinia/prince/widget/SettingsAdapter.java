/*
 * Feeds the settings list with five fixed rows and renders each one from the folder settings read
 * from the app preferences. The static list holds entries built from 1 to 5 in order, and renderItem
 * branches on the same values: 1 and 2 show the input and output folders, 3 and 4 are plain links,
 * and 5 shows the version. The settings object is loaded when the adapter is built and is replaced
 * only by reloadFolders, which SettingsActivity calls after a folder picker succeeds.
 */
package com.quavinia.prince.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quavinia.prince.AppComponent;
import com.quavinia.prince.MainApplication;
import com.quavinia.prince.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseQuickAdapter<IntBox, BaseViewHolder> {

	/**
	 * Snapshot of the stored folders; changes saved elsewhere are not seen until reloadFolders
	 * runs.
	 */
	private FolderSettings settings = AppComponent.getInstance().getPreferences().loadMonitorData();

	public SettingsAdapter() {
		// The rows come from the static items list, which the static initializer fills once before
		// any adapter is built.
		super(R.layout.settings_list_item, items);
	}

	@Override
	protected void convert(BaseViewHolder baseViewHolder, IntBox integerBox) {
		renderItem(baseViewHolder, integerBox);
	}

	public void reloadFolders() {
		settings = AppComponent.getInstance().getPreferences().loadMonitorData();
		// Adapter indexes 0 and 1 hold the rows for values 1 and 2, so a range of two redraws only
		// the folder rows.
		notifyItemRangeChanged(0, 2);
	}

	protected void renderItem(BaseViewHolder holder, IntBox item) {
		Context context = MainApplication.getInstance();
		switch (item.value) {
			case 1: {
				holder.setText(R.id.title, Html.fromHtml(context.getString(R.string.settings_input_directory, "<B>", "</B>")));
				// hasInput(false) only checks that a folder is set, not that it still exists on
				// disk, so the path of a deleted folder is still shown.
				holder.setText(R.id.description, settings.hasInput(false) ? settings.inputDir.getFullPath() :
						context.getString(R.string.settings_click_to_setup));
				holder.setGone(R.id.description, true);
				holder.setTextColor(R.id.description, Color.parseColor("#71bf89"));
				holder.itemView.setBackgroundResource(R.drawable.ripple_rectangle);
				break;
			}
			case 2: {
				holder.setText(R.id.title, Html.fromHtml(context.getString(R.string.settings_output_directory, "<B>", "</B>")));
				holder.setText(R.id.description, settings.hasOutput(false) ? settings.outputDir.getFullPath() :
						context.getString(R.string.settings_click_to_setup));
				holder.setGone(R.id.description, true);
				holder.setTextColor(R.id.description, Color.parseColor("#71bf89"));
				holder.itemView.setBackgroundResource(R.drawable.ripple_rectangle);
				break;
			}
			case 3: {
				holder.setText(R.id.title, R.string.terms_and_privacy_policy);
				holder.setGone(R.id.description, false);
				holder.itemView.setBackgroundResource(R.drawable.ripple_rectangle);
				break;
			}
			case 4: {
				holder.setText(R.id.title, R.string.settings_contact_us);
				holder.setGone(R.id.description, false);
				holder.itemView.setBackgroundResource(R.drawable.ripple_rectangle);
				break;
			}
			case 5: {
				String version = "1.4.180902 GENERIC RELEASE";
				// The license-check key defaults to true, so only an explicit false appends the
				// flag text to the version.
				if (!AppComponent.getInstance().getPreferences().getBoolean("toggle_license_check", true)) {
					version += " " + MainApplication.getInstance().getString(R.string.disable_license_check_flag);
				}
				holder.setText(R.id.title, R.string.settings_version);
				holder.setText(R.id.description, version);
				holder.setGone(R.id.description, true);
				holder.setTextColor(R.id.description, Color.parseColor("#8e8e8e"));
				// No ripple is set because this is the only row the activity does not react to
				// when tapped.
				holder.itemView.setBackground(null);
				break;
			}
		}
	}

	private static List<IntBox> items = new ArrayList<>();

	static {
		items.add(IntBox.of(1));
		items.add(IntBox.of(2));
		items.add(IntBox.of(3));
		items.add(IntBox.of(4));
		items.add(IntBox.of(5));
	}
}
