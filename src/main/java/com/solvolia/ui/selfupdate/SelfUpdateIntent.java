/*
 * An Intent with the fixed self-update action; the copy constructor rewraps an existing Intent as
 * this type.
 */
package com.solvolia.ui.selfupdate;

import android.annotation.SuppressLint;
import android.content.Intent;

@SuppressLint("ParcelCreator")
public class SelfUpdateIntent extends Intent {

	public static final String ACTION_SHOW_SELF_UPDATE = "com.solvolia.droidtv.SHOW_SELF_UPDATE";

	public SelfUpdateIntent() {
		super(ACTION_SHOW_SELF_UPDATE);
	}

	public SelfUpdateIntent(Intent intent) {
		super(intent);
	}

}
