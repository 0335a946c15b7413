/*
 * Loads typefaces from assets once per path and keeps them in a process-wide Hashtable, whose
 * calls are individually synchronized. A failed load is not cached and returns Typeface.DEFAULT,
 * so the next call tries the asset again.
 */
package com.quavinia.prince.widget;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

class TypefaceCache {

	private static Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface loadTypeface(Context c, String assetPath) {
		Typeface t = cache.get(assetPath);
		if (t == null) {
			try {
				t = Typeface.createFromAsset(c.getAssets(), assetPath);
			} catch (Exception e) {
				return t == null ? Typeface.DEFAULT : t;
			}
			if (t != null) {
				try {
					cache.put(assetPath, t);
				} catch (Exception e) {
					// ignore cache failures
				}
			}
		}
		return t == null ? Typeface.DEFAULT : t;
	}
}
