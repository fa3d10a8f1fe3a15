/*
 * Shows a non-cancelable result alert with a single OK button. The error flag, fixed at
 * construction, styles it as an error or as information, and back still dismisses it.
 */
package com.obvonix.android.sdelete.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ResultDialog extends AlertDialog {

	/**
	 * When true, the dialog uses red and the alert icon; when false, blue and the info icon. The
	 * one-argument constructor passes false.
	 */
	private boolean error = false;

	public ResultDialog(Context context) {
		this(context, false);
	}

	public ResultDialog(Context context, boolean error) {
		super(context);
		this.error = error;
		Resources resources = context.getResources();
		setCancelable(false);
		setButton(BUTTON_POSITIVE, resources.getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ResultDialog.this.dismiss();
					}
				});

		// The icon is chosen here, while the colors are applied in onCreate, once the dialog's
		// views exist.
		if (error) {
			setIcon(android.R.drawable.ic_dialog_alert);
		} else {
			setIcon(android.R.drawable.ic_dialog_info);
		}
	}

	@Override
	public void onBackPressed() {
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Resources r = getContext().getResources();
		// Framework view ids are looked up by name at run time, and each view missing from the
		// platform's dialog layout is skipped by its null check.
		View title = findViewById(r.getIdentifier("alertTitle", "id", "android"));
		if (title != null && title instanceof TextView) {
			TextView t = (TextView) title;
			if (error) {
				t.setTextColor(r.getColor(android.R.color.holo_red_light));
			} else {
				t.setTextColor(r.getColor(android.R.color.holo_blue_light));
			}
		}
		View titleDivider = findViewById(r.getIdentifier("titleDivider", "id", "android"));
		if (titleDivider != null) {
			if (error) {
				titleDivider.setBackgroundColor(r.getColor(android.R.color.holo_red_light));
			} else {
				titleDivider.setBackgroundColor(r.getColor(android.R.color.holo_blue_light));
			}
		}
		//apply For Icon
		View icon = findViewById(r.getIdentifier("icon", "id", "android"));
		// MULTIPLY tints the icon toward the chosen color without replacing its shape.
		if (icon != null && icon instanceof ImageView) {
			ImageView i = (ImageView) icon;
			if (error) {
				i.setColorFilter(r.getColor(android.R.color.holo_red_light),
						android.graphics.PorterDuff.Mode.MULTIPLY);
			} else {
				i.setColorFilter(r.getColor(android.R.color.holo_blue_light),
						android.graphics.PorterDuff.Mode.MULTIPLY);
			}

		}
	}
}
