/*
 * Builds a non-cancelable alert with a warning icon and a No button that dismisses it, leaving the
 * positive button, title and message to the caller. Back still dismisses it through onBackPressed,
 * and onCreate tints the title, divider and icon orange.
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

public class ConfirmDialog extends AlertDialog {

	public ConfirmDialog(Context context) {
		super(context);
		Resources resources = context.getResources();
		setCancelable(false);
		setButton(BUTTON_NEGATIVE, resources.getText(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ConfirmDialog.this.dismiss();
					}
				});
		setIcon(android.R.drawable.ic_dialog_alert);
	}

	@Override
	public void onBackPressed() {
		dismiss();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources r = getContext().getResources();
        final int orange = r.getColor(android.R.color.holo_orange_dark);
        // Framework view ids are looked up by name at run time, and the null checks skip any view
        // the platform's dialog layout lacks.
        View title = findViewById(r.getIdentifier("alertTitle", "id", "android"));
        if (title != null && title instanceof TextView) {
        	((TextView) title).setTextColor(orange);
        }

        View titleDivider = findViewById(r.getIdentifier("titleDivider", "id", "android"));
        if (titleDivider != null) {
        	titleDivider.setBackgroundColor(orange);
        }

        //apply For Icon
        View icon = findViewById(r.getIdentifier("icon", "id", "android"));
        // MULTIPLY tints the icon's colors toward orange instead of replacing them.
        if (icon != null && icon instanceof ImageView) {
            ((ImageView) icon).setColorFilter(orange, android.graphics.PorterDuff.Mode.MULTIPLY);
        }
    }
}
