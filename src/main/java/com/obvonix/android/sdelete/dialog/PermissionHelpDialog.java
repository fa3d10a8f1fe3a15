/*
 * Shows the permission help layout without a title. When OK is pressed, it dismisses itself and
 * reopens the dialog it came from: the confirm dialog in MainActivity, or the permission dialog in
 * DeleteFreeSpaceActivity. Any other context just gets the dismissal.
 */
package com.obvonix.android.sdelete.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import com.obvonix.android.sdelete.R;
import com.obvonix.android.sdelete.activity.DeleteFreeSpaceActivity;
import com.obvonix.android.sdelete.activity.MainActivity;

public class PermissionHelpDialog extends AlertDialog {
    public PermissionHelpDialog(Context context) {
        super(context);
        setButton(BUTTON_POSITIVE, context.getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (context instanceof MainActivity) {
                    ((MainActivity)context).showConfirmDialog();
                } else if (context instanceof DeleteFreeSpaceActivity) {
                    ((DeleteFreeSpaceActivity)context).showPermissionDialog();
                }
            }
        });
        setView(getLayoutInflater().inflate(R.layout.permission_help_layout, null));
        // The title feature is removed here in the constructor, before the dialog is first shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
