/*
 * Lets a dialog tell its host which of three buttons was pressed.
 */
package com.solvolia.ui.selfupdate;

public interface DialogClickCallback {
	void onPositiveClick();

	void onNeutralClick();

	void onNegativeClick();
}
