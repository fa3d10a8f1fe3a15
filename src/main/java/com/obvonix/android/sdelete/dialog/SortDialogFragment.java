package com.obvonix.android.sdelete.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.obvonix.android.sdelete.R;
import com.obvonix.android.sdelete.activity.MainActivity;
import com.obvonix.android.sdelete.util.PreferenceUtils;

/**
 * Picks a sort field and a direction. Both are stored as string preferences, then
 * activity.refresh() is called.
 */
public class SortDialogFragment extends DialogFragment {

	MainActivity activity;
	
	public SortDialogFragment() {
		
	}
	
    /**
     * activity is set only for a MainActivity. The no-arg constructor, which the framework uses on
     * recreation, leaves it null until onCreateDialog takes the host activity.
     */
    public SortDialogFragment(Context context) {
    	if (context instanceof MainActivity) {
    		this.activity = (MainActivity)context;
    	}
		
	}

	private void applySort(DialogInterface dialog, int sortorder) {
		// User clicked descending/ascending so save the result
		AlertDialog alertDialog = (AlertDialog)dialog;
		ListView lv = alertDialog.getListView();
		// The stored value is the row index: 0 file name, 1 modified date, 2 size.
		int sortBy = lv.getCheckedItemPosition();
        
        PreferenceUtils.putStoredString(activity, "sortby", String.valueOf(sortBy));
        // Stored sortorder is 1 for descending and 0 for ascending.
        PreferenceUtils.putStoredString(activity, "sortorder", String.valueOf(sortorder));
        activity.refresh();
        dialog.dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.sortBy);
		String[] options = {"File name", "File modified date", "File Size"};
		int sortBy = 0;
		String value = PreferenceUtils.getStoredString(activity, "sortby");
		// A missing or non-numeric stored value keeps 0, so sorting is by file name.
		try {
			sortBy =  Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Ignore
		}
		// Tapping a row saves nothing. applySort reads the checked row only when a direction
		// button is pressed.
		builder.setSingleChoiceItems(options, sortBy, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});  
		builder.setPositiveButton(R.string.descending_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				applySort(dialog, 1);
			}
		});
		builder.setNegativeButton(R.string.ascending_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				applySort(dialog, 0);
			}
		});
		// Build the dialog and return it
		return builder.create();
	}
}
