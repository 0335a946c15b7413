/*
 * Holds the input folder watched for screenshots and the output folder they are moved to, and
 * converts them to and from JSON under the keys i and o as absolute paths. A missing or empty path
 * becomes a null folder. save stores the settings in the app preferences, posts a ReloadEvent so
 * listeners reload, and records the pair for analytics only when the input exists on disk and an
 * output is set.
 */
package com.quavinia.prince.widget;

import android.text.TextUtils;

import com.quavinia.prince.AppComponent;
import com.quavinia.prince.Logger;
import com.quavinia.prince.analytics.AnalyticsTracker;
import com.quavinia.prince.events.ReloadEvent;
import com.quavinia.prince.widget.file.Folder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderSettings {

	public Folder inputDir, outputDir;

	public static FolderSettings fromJson(JSONObject json) {
		return fromPaths(json.optString("i", ""), json.optString("o", ""));
	}

	public static FolderSettings fromPaths(String input, String output) {
		return create(TextUtils.isEmpty(input) ? null : new Folder(input),
				TextUtils.isEmpty(output) ? null : new Folder(output));
	}

	public static FolderSettings create(Folder input, Folder output) {
		FolderSettings settings = new FolderSettings();
		settings.inputDir = input;
		settings.outputDir = output;
		return settings;
	}

	private FolderSettings() {
	}

	public boolean hasInput(boolean testFileSystem) {
		// With testFileSystem false this only checks that a folder is set; true also requires the
		// folder to exist.
		return (inputDir != null) && (!testFileSystem || inputDir.exists());
	}

	public boolean hasOutput(boolean testFileSystem) {
		return (outputDir != null) && (!testFileSystem || outputDir.exists());
	}

	public void save() {
		AppComponent.getInstance().getPreferences().saveMonitorData(this);
		EventBus.getDefault().post(new ReloadEvent());

		if (hasInput(true) && hasOutput(false)) {
			AnalyticsTracker.trackEvent("settings_folder",
					inputDir.getRelativePath().toString(),
					outputDir.getRelativePath().toString(),
					1L);
		}
	}

	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			// Null folders are left out, so fromJson reads them back as empty strings and restores
			// null.
			if (inputDir != null) {
				json.put("i", inputDir.toUri().getPath());
			}
			if (outputDir != null) {
				json.put("o", outputDir.toUri().getPath());
			}
			return json;
		} catch (JSONException e) {
			Logger.reportException("PrinceLogCommon", e);
		}
		// Reached only after a JSONException, so callers must handle a null result.
		return null;
	}
}
