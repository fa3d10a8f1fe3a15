/*
 * Sets up the platform progress dialog as an indeterminate spinner that Back and outside taps
 * can't close. Whoever shows it must also dismiss it.
 */
package com.obvonix.android.sdelete.dialog;

import android.content.Context;

/**
 * Modal spinner for long work. Callers set the title and the message; only their dismiss closes it.
 */
public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context) {
		super(context);
		setCancelable(false);
		setIndeterminate(true);
		setProgressStyle(STYLE_SPINNER);
	}
}
