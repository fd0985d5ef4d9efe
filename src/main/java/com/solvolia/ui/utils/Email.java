/*
 * Builds an ACTION_SEND intent with the recipient, subject and body, then starts it through a
 * system chooser so the user picks the mail app.
 */
package com.solvolia.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

public class Email {

	/**
	 * Send an Email, letting the user pick the app to use.
	 */
	public static void sendEmail(Context context, String subject,
			@NonNull String body, String emailTo) {
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// When emailTo is null, no intent is built or started, so the call does nothing and the
		// subject and body are dropped.
		if (emailTo != null) {
			String[] aEmailList = { emailTo };
			emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_TEXT, body);
			context.startActivity(Intent.createChooser(emailIntent,
					"App to Use"));
		}
	}

}
