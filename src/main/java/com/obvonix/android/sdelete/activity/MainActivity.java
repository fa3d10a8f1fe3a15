/*
 * Browses the storage volumes and their folders, and shreds the checked files. With currentDir
 * null the list shows the volume labels from StorageUtils.getStorageMap. Tapping a folder sets
 * currentDir, and refresh rebuilds names, the list that backs the multiple-choice adapter. A Shred
 * tap runs startShredding, then confirmShredding, then mapSdCardFiles. That leads either to the
 * confirm dialog, whose Yes starts ShredFilesTask on pickedPaths, or to the permission dialog,
 * whose tree pick comes back as request 2 and retries confirmShredding. Request 1 is the lock
 * screen, which must let the user in before the volumes are loaded.
 */
package com.obvonix.android.sdelete.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvonix.android.sdelete.R;
import com.obvonix.android.sdelete.collection.StorageMap;
import com.obvonix.android.sdelete.comparator.CaseInsensitiveComparator;
import com.obvonix.android.sdelete.comparator.FileSizeComparator;
import com.obvonix.android.sdelete.comparator.ModifiedTimeComparator;
import com.obvonix.android.sdelete.dialog.ConfirmDialog;
import com.obvonix.android.sdelete.dialog.PermissionHelpDialog;
import com.obvonix.android.sdelete.dialog.ProgressDialog;
import com.obvonix.android.sdelete.dialog.ResultDialog;
import com.obvonix.android.sdelete.exception.DeletionResult;
import com.obvonix.android.sdelete.exception.ShredException;
import com.obvonix.android.sdelete.task.ShredFilesTask;
import com.obvonix.android.sdelete.util.ActionBarHelper;
import com.obvonix.android.sdelete.util.BitmapUtils;
import com.obvonix.android.sdelete.util.PreferenceUtils;
import com.obvonix.android.sdelete.util.StorageUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the storage volumes, their folders and files, and shreds the files the user picks. Files on
 * a removable volume that can't be written directly are reached through a persisted document-tree
 * grant.
 */
public class MainActivity extends AppCompatActivity {

	private TextView pathText;
	private ListView fileList;
	private Button shredButton;
	private ArrayAdapter<String> fileAdapter;
	private ConfirmDialog confirmDialog;
	private ResultDialog errorDialog;
	private ResultDialog infoDialog;
	private AlertDialog permissionDialog;
	private ProgressDialog progressDialog;
	/**
	 * Decoded once in initViews; getIcon hands these same bitmaps back for folders and for files
	 * without a thumbnail.
	 */
	private Bitmap fileIcon;
	private Bitmap folderIcon;

	/**
	 * Volume label to absolute path, in the order the volumes were added; loadStorageList replaces
	 * it. It is a raw type, so values come back as Object and are cast to String in getFile and
	 * getVolumePath.
	 */
	private StorageMap storagePaths = new StorageMap<>();
	/**
	 * The folder listed; null lists the storage volumes.
	 */
	private File currentDir;
	/**
	 * Final because the adapter holds this exact list: refresh changes it in place and then
	 * notifies the adapter. A position in names is the same position used by getFile and the
	 * checked-item array.
	 */
	private final List<String> names = new ArrayList<>();
	/**
	 * Replaced on every Shred tap. It is the list handed to ShredFilesTask and the paths given to
	 * the media scanner when the run finishes.
	 */
	private ArrayList<String> pickedPaths = new ArrayList<>();
	/**
	 * Filled only by mapSdCardFiles, which clears it first, so it never keeps entries from an
	 * earlier run.
	 */
	private final Map<String, DocumentFile> sdCardUris = new HashMap<>();

	/**
	 * Picked path to its document, for the files that are shredded through a document tree.
	 */
	public Map<String, DocumentFile> getSdCardUris() {
		return sdCardUris;
	}

	/**
	 * values are the file index, the file count, the file name and the overall percent.
	 */
	public void onDeletionProgress(Object[] values) {
		// MessageFormat fills {0} to {3} from the array in order; for example {2, 5, "a.jpg", 40}
		// gives "Shredding file 2 of 5", then "a.jpg", then "Overall progress: 40%".
		progressDialog.setMessage(MessageFormat.format("Shredding file {0} of {1}\n{2}\n\nOverall progress: {3}%", values));
	}

	/**
	 * refresh runs in both cases, so the shredded files leave the list and all checks are cleared.
	 */
	public void onDeletionFinished(DeletionResult result, boolean mediaFound) {
		if (mediaFound) {
			// Lets the media scanner drop the shredded images and videos.
			MediaScannerConnection.scanFile(this, pickedPaths.toArray(new String[0]), null, null);
		}
		if (result.isError()) {
			// The hint becomes the dialog title and the exception message becomes its text.
			showErrorMessage(result.getHint(), result.getMessage());
		} else {
			showInfoMessage("Secure delete", "Selected files are securely shredded. They cannot be recovered.");
		}
		refresh();
	}

	public void showErrorMessage(String title, String msg) {
		// The spinner cannot be cancelled by the user, so it is closed here; otherwise it would
		// stay over the result dialog.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		errorDialog.setTitle(title);
		errorDialog.setMessage(msg);
		errorDialog.show();
	}

	public void showInfoMessage(String title, String msg) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		infoDialog.setTitle(title);
		infoDialog.setMessage(msg);
		infoDialog.show();
	}

	/**
	 * Asks for the document tree of the removable SD card.
	 */
	public void showConfirmDialog() {
		// Shows permissionDialog, not confirmDialog. confirmShredding calls it when a picked file
		// has no document in the granted trees.
		permissionDialog.show();
	}

	/**
	 * Lists the current folder again, in the stored sort field and order.
	 */
	public void refresh() {
		// names is cleared first, and clearChoices below runs because the old checked positions
		// would now point at different entries.
		names.clear();
		if (currentDir == null) {
			names.addAll(storagePaths.keyList());
			pathText.setText(R.string.storage);
		} else {
			boolean showHidden = PreferenceUtils.isHiddenFilesEnabled(this);
			// list is null when the folder can't be read; the listing then stays empty instead of
			// failing.
			String[] list = currentDir.list();
			if (list != null) {
				for (String name : list) {
					// With hidden files off, any name starting with a dot is left out.
					if (showHidden || !name.startsWith(".")) {
						names.add(name);
					}
				}
			}
			// Only folder listings are sorted; the volume list keeps the map's insertion order.
			Collections.sort(names, getComparator(currentDir.getAbsolutePath()));
			pathText.setText(currentDir.getAbsolutePath());
		}
		fileList.clearChoices();
		fileAdapter.notifyDataSetChanged();
	}

	/**
	 * sortby 0 is the name, 1 the modified date, 2 the size; sortorder 1 is descending.
	 */
	private Comparator getComparator(String directory) {
		// A missing or unknown sortby falls back to the case-insensitive name order. For example,
		// sortby "2" with sortorder "1" gives FileSizeComparator's order reversed.
		Comparator comparator;
		String sortBy = PreferenceUtils.getStoredString(this, "sortby");
		if ("1".equals(sortBy)) {
			comparator = new ModifiedTimeComparator(directory);
		} else if ("2".equals(sortBy)) {
			comparator = new FileSizeComparator(directory);
		} else {
			comparator = new CaseInsensitiveComparator();
		}
		if ("1".equals(PreferenceUtils.getStoredString(this, "sortorder"))) {
			comparator = Collections.reverseOrder(comparator);
		}
		return comparator;
	}

	private File getFile(int position) {
		String name = names.get(position);
		// At the volume list the name is a label, and its path comes from storagePaths; inside a
		// folder it is a child of currentDir.
		return currentDir == null ? new File((String) storagePaths.get(name)) : new File(currentDir, name);
	}

	/**
	 * An image shows its thumbnail centred on the file icon.
	 */
	private Bitmap getIcon(File file) {
		// Runs on every getView, so an image's thumbnail is decoded each time its row is drawn.
		// The type is judged from the file extension only.
		if (file.isDirectory()) {
			return folderIcon;
		}
		String mimeType = StorageUtils.getMimeType(file.getName());
		if (mimeType != null && mimeType.startsWith("image/")) {
			Bitmap thumbnail = BitmapUtils.decodeThumbnail(file.getAbsolutePath());
			if (thumbnail != null) {
				return BitmapUtils.overlayBitmap(fileIcon, thumbnail);
			}
		}
		return fileIcon;
	}

	/**
	 * Only checked entries that are regular files are collected; checked folders are skipped, so
	 * nothing can be picked at the volume list.
	 */
	private ArrayList<String> getCheckedFiles() {
		ArrayList<String> paths = new ArrayList<>();
		SparseBooleanArray checked = fileList.getCheckedItemPositions();
		for (int i = 0; i < names.size(); i++) {
			File file = getFile(i);
			if (checked.get(i) && file.isFile()) {
				paths.add(file.getAbsolutePath());
			}
		}
		return paths;
	}

	private String getVolumePath(String path) {
		for (Object volume : storagePaths.values()) {
			// Adding the separator keeps a volume at /storage/card from matching /storage/card2/x.
			// The first matching volume in map order wins, and null means the path is on no listed
			// volume.
			if (path.startsWith(volume + File.separator)) {
				return (String) volume;
			}
		}
		return null;
	}

	/**
	 * Maps each picked file on a removable volume that can't be written directly to its document in
	 * the persisted tree grant. False when such a file has no document there.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean mapSdCardFiles() {
		// Cleared first, so a retry after a new grant rebuilds the map from scratch. Before
		// Lollipop there are no tree grants, so every file is shredded directly.
		sdCardUris.clear();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return true;
		}
		for (String path : pickedPaths) {
			String volume = getVolumePath(path);
			boolean external = false;
			try {
				// isExternalStorageRemovable throws for a path on no known volume; such a file is
				// treated as not removable and left out of the map.
				external = volume != null && Environment.isExternalStorageRemovable(new File(volume));
			} catch (IllegalArgumentException e) {

			}
			if (external && !StorageUtils.isReadableWithoutPermission(new File(path))) {
				DocumentFile document = DeleteFreeSpaceActivity.findTreeUri(this, volume, StorageUtils.getPersistedTreeUris(this));
				// Walks the tree one name at a time. For volume /storage/card and path
				// /storage/card/DCIM/a.jpg, the part "DCIM/a.jpg" is split, then findFile("DCIM")
				// and findFile("a.jpg") are called in turn. A missing step leaves document null
				// for the rest of the walk.
				for (String name : path.substring(volume.length() + 1).split(File.separator)) {
					if (document != null) {
						document = document.findFile(name);
					}
				}
				if (document == null) {
					// Returns at the first file with no document, leaving sdCardUris only partly
					// filled; confirmShredding then asks for a grant instead of confirming.
					return false;
				}
				sdCardUris.put(path, document);
			}
		}
		return true;
	}

	private void startShredding() {
		// Replaced even when the result is empty, and before mapSdCardFiles reads it.
		pickedPaths = getCheckedFiles();
		if (pickedPaths.isEmpty()) {
			Toast.makeText(this, "Select the files to shred.", Toast.LENGTH_SHORT).show();
		} else {
			confirmShredding();
		}
	}

	private void confirmShredding() {
		// Also called again from onActivityResult after a new tree grant, which maps every picked
		// file again.
		if (mapSdCardFiles()) {
			confirmDialog.setMessage(MessageFormat.format("Do you want to securely shred {0} selected file(s)?\n\nThey cannot be recovered.", pickedPaths.size()));
			confirmDialog.show();
		} else {
			showConfirmDialog();
		}
	}

	private void shredFiles() {
		progressDialog.setTitle("Securely shredding files");
		progressDialog.setMessage("Analyzing files..");
		// The spinner is shown before the task starts. It can only be closed by showErrorMessage
		// or showInfoMessage.
		progressDialog.show();
		new ShredFilesTask(this).execute(pickedPaths);
	}

	/**
	 * A result with request code 2 and RESULT_OK is handled as the document-tree pick; a cancelled
	 * pick for request 2 does nothing.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		if (requestCode == 1) {
			// The lock screen lets the main screen go on only on a successful login.
			if (resultCode == Activity.RESULT_OK && resultData != null && resultData.getBooleanExtra("loginSuccess", false)) {
				loadStorageList();
			} else {
				// Any result other than a confirmed login closes the main screen.
				finish();
			}
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK && resultData != null) {
			// Persisting the grant makes it show up in StorageUtils.getPersistedTreeUris on later
			// runs, not just this one.
			getContentResolver().takePersistableUriPermission(resultData.getData(),
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			confirmShredding();
		}
	}

	private void initViews() {
		pathText = (TextView) findViewById(R.id.pathTV);
		fileList = (ListView) findViewById(R.id.fileList);
		shredButton = (Button) findViewById(R.id.shredBtn);
		fileIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_file);
		folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder);
		fileAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				// Puts the icon on the left of the row text each time a row is built or reused.
				view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), getIcon(getFile(position))), null, null, null);
				return view;
			}
		};
		fileList.setAdapter(fileAdapter);
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A folder opens; a file only toggles its check.
				File file = getFile(position);
				if (file.isDirectory()) {
					currentDir = file;
					refresh();
				}
			}
		});
		errorDialog = new ResultDialog(this, true);
		infoDialog = new ResultDialog(this);
		confirmDialog = new ConfirmDialog(this);
		confirmDialog.setTitle("Secure delete");
		confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				shredFiles();
			}
		});
		shredButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startShredding();
			}
		});
		// Its OK calls showConfirmDialog, which reopens permissionDialog.
		final PermissionHelpDialog permissionHelpDialog = new PermissionHelpDialog(this);
		// setCancelable(false) means Back and outside taps don't close it; only Select, Cancel or
		// Help do.
		permissionDialog = new AlertDialog.Builder(this)
				.setTitle("No SD card permission")
				.setMessage("Please select the root directory of the external SD card to grant write permission for SDelete.")
				.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DeleteFreeSpaceActivity.openDocumentTree(MainActivity.this);
					}
				}).setCancelable(false)
				.setNegativeButton(android.R.string.cancel, null)
				.setNeutralButton("Help", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						permissionHelpDialog.show();
					}
				}).setIcon(android.R.drawable.ic_dialog_info).create();
		progressDialog = new ProgressDialog(this);
	}

	private void loadStorageList() {
		try {
			// If this throws, storagePaths keeps its old value and refresh still lists whatever
			// that holds.
			storagePaths = StorageUtils.getStorageMap(this);
		} catch (ShredException e) {
			showErrorMessage(e.getHint(), e.getDetail());
		}
		refresh();
	}

	@Override
	public void onBackPressed() {
		if (currentDir == null) {
			// At the volume list, Back takes the normal path and leaves the activity.
			super.onBackPressed();
		} else {
			// From a volume's root Back goes to the list of volumes.
			currentDir = storagePaths.containsValue(currentDir.getAbsolutePath()) ? null : currentDir.getParentFile();
			refresh();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initViews();
		// With the PIN lock on, the files are listed only after the lock screen lets the user in.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_security_lock", false)) {
			Intent intent = new Intent(this, LockScreenActivity.class);
			intent.putExtra("intentType", "2");
			startActivityForResult(intent, 1);
		} else {
			loadStorageList();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items go to ActionBarHelper first; the platform handler runs only for items it
		// doesn't know.
		boolean handled = ActionBarHelper.handleOptionsItem(item, this);
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onResume() {
		// onResume also runs right after onCreate. With the lock on, storagePaths is still empty
		// at that point, so the list stays empty until the login result arrives.
		super.onResume();
		// Settings such as hidden files apply when the user comes back.
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// trackScreen only writes a log line.
		ActionBarHelper.trackScreen(this, getClass().getName());
	}
}
