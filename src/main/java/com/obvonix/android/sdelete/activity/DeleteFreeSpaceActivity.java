/*
 * Lets the user pick a storage volume, shows its used and free space, and after two confirmations
 * starts a FreeSpaceTask that wipes that volume's free space. The wipe goes through a plain File
 * path, or, for a removable volume without direct read access, through a persisted document-tree
 * grant. A chain of dialogs drives this: the wipe button opens confirmDialog, Yes opens
 * warningDialog, and Continue calls startWipe. A missing grant opens permissionDialog, whose
 * Select button launches the folder picker and resumes in onActivityResult. onWipeProgress and
 * onWipeResult take progress and outcome, updating the progress dialog and a single notification
 * with id 0.
 */
package com.obvonix.android.sdelete.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvonix.android.sdelete.R;
import com.obvonix.android.sdelete.collection.StorageMap;
import com.obvonix.android.sdelete.dialog.ConfirmDialog;
import com.obvonix.android.sdelete.dialog.PermissionHelpDialog;
import com.obvonix.android.sdelete.dialog.ProgressDialog;
import com.obvonix.android.sdelete.dialog.ResultDialog;
import com.obvonix.android.sdelete.exception.ShredException;
import com.obvonix.android.sdelete.task.FreeSpaceTask;
import com.obvonix.android.sdelete.util.ActionBarHelper;
import com.obvonix.android.sdelete.util.StorageUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;

public class DeleteFreeSpaceActivity extends AppCompatActivity {

	private Spinner storageSpinner;
	private TextView usedSpaceText;
	private TextView availableSpaceText;
	private ProgressBar storageProgressBar;
	private Button wipeButton;
	private ConfirmDialog confirmDialog;
	private ResultDialog errorDialog;
	private ResultDialog infoDialog;
	private ConfirmDialog warningDialog;
	private AlertDialog permissionDialog;
	private ProgressDialog progressDialog;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Maps each spinner label to its storage path. loadStorageList replaces it, and every path
	 * lookup goes through the selected spinner item.
	 */
	private StorageMap storagePaths = new StorageMap<>();

	/**
	 * Time of the last notification update, in milliseconds.
	 */
	private long lastNotifyTime = 0;
	/**
	 * Starts above the 500 ms threshold, so the first progress call posts a notification at once.
	 */
	private long notifyElapsed = 501;

	/**
	 * progressStatus[0] is treated as the total and progressStatus[1] as what remains, so their
	 * difference is what has been wiped. For 1000 total and 250 left, wiped is 750 and percent is
	 * 75.
	 */
	public void onWipeProgress(Long[] progressStatus) {
		long wiped = progressStatus[0] - progressStatus[1];
		String wipedStr = StorageUtils.formatSize(wiped);
		int percent = 0;
		// A zero total makes the long division throw, which leaves percent at 0.
		try {
			percent = (int) (Math.floor(wiped * 100 / progressStatus[0]));
		} catch (Exception ignore) {

		}
		progressDialog.setMessage(MessageFormat.format("Wiped space: {0}\nOverall progress: {1}%\n\nAppreciate your patience.", wipedStr, percent));
		// The dialog text updates on every call, but the notification is throttled. Elapsed time
		// is measured only on calls that skip the update, and the update is posted on the first
		// call after one that saw more than 500 ms.
		if (notifyElapsed > 500) {
			notificationBuilder.setProgress(100, percent, false);
			notificationManager.notify(0, notificationBuilder.build());
			lastNotifyTime = System.currentTimeMillis();
			notifyElapsed = 0;
		} else {
			notifyElapsed = System.currentTimeMillis() - lastNotifyTime;
		}
	}

	/**
	 * A null result means success and a ShredException means failure. Either way the space figures
	 * are refreshed first, and the notification's progress bar is then removed.
	 */
	public void onWipeResult(Object result) {
		updateSpaceInfo();
		if (result != null) {
			if (result instanceof ShredException) {
				ShredException exception = (ShredException)result;
				showErrorMessage(exception.getHint(), exception.getDetail());
				notificationBuilder.setContentText("Wiping free space failed.");
			}
		} else {
			showInfoMessage("Secure wipe", "Your free space is now securely wiped. Files deleted cannot be recovered.\n\nThanks for being patient.");
			notificationBuilder.setContentText("Your free space is now securely wiped.");
		}
		// A max of 0 removes the progress bar, and reusing id 0 replaces the notification posted
		// during the wipe.
		notificationBuilder.setProgress(0, 0, false);
		notificationManager.notify(0, notificationBuilder.build());
	}

	/**
	 * progressDialog may still be null here, because loadStorageList can call this from initViews
	 * before the progress dialog is created.
	 */
	public void showErrorMessage(String title, String msg) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		errorDialog.setTitle(title);
		errorDialog.setMessage(msg);
		// Any exception from show is swallowed, so a dialog that cannot be shown is simply
		// skipped.
		try {
			errorDialog.show();
		} catch (Exception e) {

		}
	}

	public void showInfoMessage(String title, String msg) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		infoDialog.setTitle(title);
		infoDialog.setMessage(msg);
		try {
			infoDialog.show();
		} catch (Exception e) {

		}
	}

	/**
	 * Reuses the shared permissionDialog, putting the volume path into its message before showing
	 * it.
	 */
	private void showSdCardPermissionDialog(String path) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
        permissionDialog.setTitle("No SD card permission");
        permissionDialog.setMessage(MessageFormat.format("Please select the root directory SDCARD ({0}) of external SD card to grant write permission for SDelete.", path));
        permissionDialog.show();
	}

	/**
	 * Shows permissionDialog with whatever title and message it last had. PermissionHelpDialog
	 * calls this when its OK button is pressed.
	 */
	public void showPermissionDialog() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		permissionDialog.show();
	}

    /**
     * Opens the system folder picker with request code 2, which onActivityResult matches. The
     * persistable flag lets the chosen grant be kept, and only local documents are offered.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static void openDocumentTree(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        activity.startActivityForResult(intent, 2);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // On a successful pick the grant is persisted so it outlasts the process. The wipe then
        // resumes for the currently selected volume, using an empty path if nothing is selected,
        // and checks that path against the full list of persisted grants.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Object value = storageSpinner.getSelectedItem();
                String path = value != null ? (String) storagePaths.get(value) : "";
                wipeStorage(path, StorageUtils.getPersistedTreeUris(this));
            }
        }
    }

	/**
	 * Does nothing when the spinner has no selection.
	 */
	private void startWipe() {
		Object value = storageSpinner.getSelectedItem();
		if (value != null) {
			String path = (String) storagePaths.get(value);
			wipePath(path);
		}
	}

	/**
	 * The removable-storage check runs only from Lollipop on. Earlier releases and non-removable
	 * volumes are wiped through a plain File.
	 */
	private void wipePath(String path) {
		boolean external = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// isExternalStorageRemovable throws IllegalArgumentException for a path that is not on
			// a storage volume, which leaves external false.
			try {
				File p = new File(path);
				external = Environment.isExternalStorageRemovable(p);
			} catch (IllegalArgumentException e) {

			}
			if (external) {
		        File file = new File(path);
                // A removable volume that is readable without extra permission is wiped as a File.
                // Otherwise a persisted tree grant is needed, and with none the user is asked to
                // pick one.
                if (StorageUtils.isReadableWithoutPermission(file)) {
					wipeFreeSpace(path);
				} else {
					List<Uri> permUris = StorageUtils.getPersistedTreeUris(this);
					if (permUris.size() == 0) {
						showSdCardPermissionDialog(path);
					} else {
						wipeStorage(path, permUris);
					}
				}
			} else {
				wipeFreeSpace(path);
			}
		} else {
			wipeFreeSpace(path);
		}
	}

	/**
	 * Falls back to the permission dialog when no persisted grant is a root grant for this volume.
	 */
	private void wipeStorage(String path, List<Uri> persistedUris) {
		DocumentFile tree = findTreeUri(this, path, persistedUris);
		if (tree != null) {
			wipeDocumentTree(path, tree);
		} else {
			showSdCardPermissionDialog(path);
		}
	}

	/**
	 * The prefix is the second ':'-separated segment of the URI path, the folder inside the volume.
	 * Only a root grant, "/tree/X:" with an empty prefix, of the volume named X like the path
	 * matches. The first match wins, and null means no match.
	 */
	static DocumentFile findTreeUri(Context context, String deviceStoragePath, List<Uri> uris) {
		DocumentFile volumeTree = null;
		for (Uri uri : uris) {
            // The volume id is the last path segment, so "/storage/ABCD" gives "ABCD". A grant
            // with URI path "/tree/ABCD:" then matches, because split drops the trailing empty
            // segment and leaves the prefix empty. "/tree/ABCD:DCIM" has prefix "DCIM" and is
            // skipped.
            String id = new File(deviceStoragePath).getName();
            String[] parts = uri.getPath().split(":");
            String prefix = "";
            if (parts.length > 1) {
                prefix = parts[1];
            }
            if (prefix.isEmpty() && parts[0].equals("/tree/" + id)) {
				volumeTree = DocumentFile.fromTreeUri(context, uri);
                break;
			}
		}
		return volumeTree;
	}

	/**
	 * Shows the progress dialog and notification, then runs the task against the document tree,
	 * passing the device path along with it.
	 */
	private void wipeDocumentTree(String deviceStoragePath, DocumentFile documentTree) {
		showWipeProgress();
		FreeSpaceTask deleteTask = new FreeSpaceTask(this);
		deleteTask.execute(deviceStoragePath, documentTree);
	}

	/**
	 * Same as wipeDocumentTree, but hands the task a File for the path.
	 */
	private void wipeFreeSpace(String path) {
		showWipeProgress();
		FreeSpaceTask deleteTask = new FreeSpaceTask(this);
		deleteTask.execute(path, new File(path));
	}

	/**
	 * Order matters here. errorDialog must exist before loadStorageList, which reports failures
	 * through it, and the adapter must be set before updateSpaceInfo reads the selection.
	 */
	private void initViews() {
		storageSpinner = (Spinner) findViewById(R.id.storageSpinner);
		usedSpaceText = (TextView) findViewById(R.id.usedSpaceTV);
		availableSpaceText = (TextView) findViewById(R.id.availableSpaceTV);
		storageProgressBar = (ProgressBar) findViewById(R.id.storageProgressBar);
		Drawable drawable = getResources().getDrawable(R.drawable.storage_progressbar);
		storageProgressBar.setProgressDrawable(drawable);
		wipeButton = (Button) findViewById(R.id.wipeFreeSpaceBtn);
		errorDialog = new ResultDialog(this, true);
		infoDialog = new ResultDialog(this);
		loadStorageList();
		updateSpaceInfo();
		// Refreshes the space figures whenever another volume is chosen.
		storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateSpaceInfo();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Ignore
			}
		});
		// Second confirmation; only its Continue button starts the wipe.
		warningDialog = new ConfirmDialog(this);
		warningDialog.setTitle("Secure wipe");
		warningDialog.setMessage("This operation will take more time. Please close all apps and continue.");
		warningDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startWipe();
			}
		});
		// First confirmation; Yes leads on to warningDialog rather than wiping.
		confirmDialog = new ConfirmDialog(this);
		confirmDialog.setTitle("Secure wipe");
		confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				warningDialog.show();
			}
		});

		wipeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The message is rebuilt with the volume's current free space on each click. With
				// no selection, the dialog shows its previous message.
				Object value = storageSpinner.getSelectedItem();
				if (value != null) {
					String path = (String) storagePaths.get(value);
					File pathFile = new File(path);
					String freeSpace = StorageUtils.formatSize(pathFile.getFreeSpace());
					confirmDialog.setMessage(MessageFormat.format("Do you want to securely wipe your free space of size {0}?\n\nStorage: {1}", freeSpace, path));
				}
				confirmDialog.show();
			}
		});
		final PermissionHelpDialog permissionHelpDialog = new PermissionHelpDialog(this);
		// showSdCardPermissionDialog fills in the title and message. Select launches the folder
		// picker and Help opens PermissionHelpDialog, and the dialog cannot be dismissed by back
		// or by an outside touch.
		permissionDialog = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						openDocumentTree(DeleteFreeSpaceActivity.this);
					}
				}).setCancelable(false)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						permissionDialog.dismiss();
					}
				}).setNeutralButton("Help", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						permissionHelpDialog.show();
					}
				}).setIcon(android.R.drawable.ic_dialog_info).create();

		// Created last, after loadStorageList has already had its chance to report errors.
		progressDialog = new ProgressDialog(this);
	}

	/**
	 * If this fails, the spinner gets no adapter and storagePaths stays empty. getSelectedItem
	 * then returns null, and the null checks elsewhere skip their work.
	 */
	private void loadStorageList() {
		try {
			storagePaths = StorageUtils.getStorageMap(this);
			ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, R.layout.spinner_freespace_layout, storagePaths.keyList());
			storageSpinner.setAdapter(spinnerArrayAdapter);
		} catch (ShredException e) {
			showErrorMessage(e.getHint(), e.getDetail());
		}
	}

	private void updateSpaceInfo() {
		Object value = storageSpinner.getSelectedItem();
		if (value != null) {
			File filePath = new File(storagePaths.get(value).toString());
			long totalSpace = filePath.getTotalSpace();
			long freeSpace = filePath.getFreeSpace();
			long usedSpace = totalSpace - freeSpace;
			// Float math keeps the fraction: with 200 total and 50 free, used is 150 and percent
			// is 75. A zero total gives NaN, which casts to 0.
			final int percent = (int) (usedSpace * 100.0f / totalSpace);
			availableSpaceText.setText(StorageUtils.formatSize(freeSpace));
			usedSpaceText.setText(StorageUtils.formatSize(usedSpace));
			// The progress bar is set on a later pass of this thread's message loop rather than
			// immediately.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					storageProgressBar.setProgress(percent);
				}
			});
		}
	}

	/**
	 * Needs initNotification to have run, since it posts through notificationBuilder.
	 */
	private void showWipeProgress() {
		progressDialog.setTitle("Securely wiping free space");
		progressDialog.setMessage("Analyzing storage..");
		try {
			progressDialog.show();
		} catch (Exception e) {

		}
		notificationBuilder.setContentTitle("Wiping free space");
		notificationBuilder.setContentText("Securely wiping free space. Appreciate your patience");
		notificationManager.notify(0, notificationBuilder.build());
	}

	private void loadAds() {
		// Google Ads
		final AdView adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
		// The ad view is made visible only once an ad loads; a failed load leaves it as the layout
		// set it.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {

			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * CLEAR_TOP with SINGLE_TOP makes a tap on the notification return to an existing instance of
	 * this activity instead of stacking a new one. Every update reuses this builder, so title,
	 * text and progress carry over between notify calls.
	 */
	private void initNotification() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
		notificationBuilder.setProgress(100, 0, false);
		notificationBuilder.setAutoCancel(true);
		Intent notificationIntent = new Intent(this, DeleteFreeSpaceActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pending = PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pending);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_free_space);
		// initViews runs before initNotification; no notification is posted until a wipe starts.
		initViews();
		initNotification();
		loadAds();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Hides the menu entry for this screen and the sort entry.
		getMenuInflater().inflate(R.menu.menu_main, menu);
        // Show/hide menu option(s)
        ActionBarHelper.setMenuItemVisible(menu, R.id.action_deleteFreeSpace, false);
        ActionBarHelper.setMenuItemVisible(menu, R.id.action_sortFiles, false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // ActionBarHelper gets the first chance at the item, and the superclass handles the rest.
        boolean handled = ActionBarHelper.handleOptionsItem(item, this);
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ActionBarHelper.trackScreen(this, getClass().getName());
	}
}
