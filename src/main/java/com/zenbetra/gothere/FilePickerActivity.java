/*
 * Lets the user browse folders and either pick a file to open or name a file to save, then returns
 * the chosen path to the calling activity as its result. onCreate reads the caller's extras. If
 * the type, a nonzero request code or the initial folder is missing, it finishes at once with
 * RESULT_ERR. Otherwise it wires the buttons and calls chdirThread, which runs chdir on a new
 * thread to list a folder, then swaps the shared files list, the current folder here and a fresh
 * MyAdapter on the UI thread. Row clicks and the save button end in returnFile, which checks
 * access, sets the result and finishes.
 */
package com.zenbetra.gothere;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/***
 * FilePickerActivity is a file-system browser. It can open or save files.
 * It is also able to create folders on the fly (very convenient feature).
 * 
 */
public class FilePickerActivity extends Activity
{
	/**
	 * Preference key holding the last shown folder when the caller asks for sticky behaviour;
	 * onCreate starts from it and chdir rewrites it on every folder change.
	 */
	private final static String STICKY_PREF = "fpa.prefs.stickyDir";
	
	/**
	 * Keys shared with callers: they supply TYPE, REQUEST_CODE and INITIAL_DIR, and optionally
	 * EXTENSION, DEF_FILE and STICKY; results come back under RESULT_FILE and OVR_CONFIRM, or
	 * ERROR and ERROR_MSG on missing input.
	 */
	public interface Client
	{
		String ERROR_MSG = "fpa.client.errorMsg";

		String ERROR = "fpa.client.error";

		String DEF_FILE = "fpa.client.defFile";

		String RESULT_FILE = "fpa.client.resultFile";

		String OVR_CONFIRM = "fpa.client.ovrConfirm";

		String STICKY = "fpa.client.sticky";

		String REQUEST_CODE = "fpa.client.requestCode";

		String EXTENSION = "fpa.client.extension";

		String INITIAL_DIR = "fpa.client.iniDir";

		String TYPE = "fpa.client.type";
		/**
		 * These are the only two TYPE values onCreate recognises; any other value sets neither
		 * isSave nor isOpen, so tapping a file row then does nothing.
		 */
		String TYPE_SAVE = TYPE + ".save";
		String TYPE_OPEN = TYPE + ".open";

		/**
		 * Result code used when input is missing; it differs from RESULT_OK (-1) and
		 * RESULT_CANCELED (0), so callers can tell the cases apart.
		 */
		int RESULT_ERR = 100;
	}

	/**
	 * Folders come before files, then names are ordered with String.compareTo, which is
	 * case-sensitive: "B" sorts before "b", and folder "z" comes before file "a".
	 */
	private static final Comparator<? super File> SORT_FILES = new Comparator<File>()
	{
		@Override
		public int compare(File one, File two)
		{
			if (one.isDirectory() != two.isDirectory()) {
				return one.isDirectory() ? -1 : 1;
			}
			else {
				return one.getName().compareTo(two.getName());
			}
		}
	};
	
	/**
	 * Kept so anonymous listeners and the adapter can pass the activity as a Context.
	 */
	private Activity THIS = this;
	private RelativeLayout pickerBottom;
	private ImageButton pickerFolder, pickerHome, pickerBack;
	private TextView pickerCurrent;
	private Button pickerButton;
	private EditText pickerFileInput;
	private ListView pickerList;
	/**
	 * Backing list for every MyAdapter; chdir changes it only on the UI thread, just before
	 * setting a new adapter.
	 */
	private List<File> files = new ArrayList<>();
	private boolean isSave, isSticky;
	private boolean isOpen;
	/**
	 * Zero means absent, because Bundle.getInt returns 0 for a missing key; onCreate treats 0 as
	 * missing input.
	 */
	private int requestCode = 0;
	private String defaultFilename = null;
	/**
	 * Folder currently shown; null until the first chdir update runs, which goUp checks for.
	 */
	private File here;
	private String initialDir = null;
	private String extension = null;
	/**
	 * Stays null when no extension is given, so listFiles shows everything and the save button
	 * appends no extension.
	 */
	private FileFilter filter = null;
	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filepicker);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(THIS);
		String type = null;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			type = bundle.getString(Client.TYPE);
			if (type != null) {
				isSave = type.equals(Client.TYPE_SAVE);
				isOpen = type.equals(Client.TYPE_OPEN);
			}
			initialDir = bundle.getString(Client.INITIAL_DIR);
			extension = bundle.getString(Client.EXTENSION);
			// A leading dot is stripped, so ".gpx" and "gpx" behave the same; the filter keeps
			// every folder and lowercases only the file name, so "Trip.GPX" matches extension
			// "gpx".
			if (extension != null && extension.length() > 0) {
				if (extension.charAt(0) == '.')
					extension = extension.substring(1);
				filter = new FileFilter()
				{
					@Override
					public boolean accept(File file)
					{
						boolean ok = true;
						if (! file.isDirectory()) {
							String filename = file.getName();
							if (! filename.toLowerCase().endsWith("." + extension))
								ok = false;
						}
						return ok;
					}
				};
			}

			if (isSave)
				defaultFilename = bundle.getString(Client.DEF_FILE);
			// getBoolean and getInt yield false and 0 for keys the caller did not set.
			isSticky = bundle.getBoolean(Client.STICKY);

			requestCode = bundle.getInt(Client.REQUEST_CODE);
		}
		// Any missing input ends the activity; the message names the first missing item, checked
		// in the order request code, initial folder, type.
		if (type == null || requestCode == 0 || initialDir == null) {
			Intent data = new Intent();
			Exception e = new Exception("Missing input");
			data.putExtra(Client.ERROR, e);
			String msg;
			if (requestCode == 0)
				msg = "requestCode";
			else if (initialDir == null)
				msg = "initialDir";
			else if (type == null)
				msg = "type";
			else
				msg = "???";
			Util.log("putting error %s", msg);
			data.putExtra(Client.ERROR_MSG, msg);
			setResult(Client.RESULT_ERR, data);
			finish();
		}
		else {
			pickerFolder = (ImageButton) findViewById(R.id.picker_folder);
			pickerHome = (ImageButton) findViewById(R.id.picker_home);
			pickerBack = (ImageButton) findViewById(R.id.picker_back);
			pickerCurrent = (TextView) findViewById(R.id.picker_current);
			pickerBottom = (RelativeLayout) findViewById(R.id.picker_bottom);
			pickerButton = (Button) findViewById(R.id.picker_button);
			pickerFileInput = (EditText) findViewById(R.id.picker_filename);
			pickerList = (ListView) findViewById(R.id.picker_list);

			// The file name row and the new-folder button exist only in save mode.
			Util.setVisibleOrGone(pickerBottom, isSave);
			Util.setVisibleOrGone(pickerFolder, isSave);

			if (isSave) {
				pickerFileInput.setText(defaultFilename);
				String hint = getString(R.string.picker_hint_ext, extension);
				pickerFileInput.setHint(hint);
				pickerFileInput.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						/* do nothing */
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
						/* do nothing */
					}

					@Override
					public void afterTextChanged(Editable s)
					{
						// Save is enabled only for a name with non-blank text; typing "  " leaves
						// it disabled.
						pickerButton.setEnabled(pickerFileInput.getText().toString().trim().length() > 0);
					}
				});
				pickerButton.setEnabled(defaultFilename != null && defaultFilename.length() > 0);

				pickerButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String name = pickerFileInput.getText().toString();
						// The extension is appended when the typed name does not end with it, as the
						// filter reads names. For example, "trip" with extension "gpx" becomes
						// "trip.gpx", and "Trip.GPX" stays.
						if (filter != null && ! name.toLowerCase().endsWith("." + extension)) {
							name = name + "." + extension;
							pickerFileInput.setText(name);
							pickerButton.setEnabled(true);
						}
						// The name is joined to the current folder as typed, so a name containing
						// separators points into subfolders, which returnFile then creates.
						final String path = here.getPath() + File.separator + name;
						File file = new File(path);
						// An existing folder is refused with an alert; an existing file needs
						// confirmation, and the result then carries OVR_CONFIRM.
						if (file.exists()) {
							if (file.isDirectory()) {
								String str = getString(R.string.picker_directory, path);
								Util.showAlert(THIS, str);
							}
							else {
								String str = getString(R.string.picker_overwrite, path);
								ConfirmDialog.confirmDialog(THIS, str, R.string.picker_exists, android.R.string.yes, android.R.string.no,
										new ConfirmDialog.ConfirmDialogListener()
										{
											@Override
											public void action()
											{
												returnFile(path, true, true);
											}

											@Override
											public void cancel()
											{
												/* do nothing */
											}
										});
							}
						}
						else
							returnFile(path, true, false);
					}
				});

				pickerFolder.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// mkdirs also creates missing parents; on success the picker moves into
						// the new folder, otherwise it stays where it is.
						PromptDialog.promptDialog(THIS, R.string.picker_create, 1, "", new PromptDialog.PromptDialogListener()
						{
							@Override
							public void action(String v)
							{
								File folder = new File(here, v);
								boolean sts = folder.mkdirs();
								if (sts)
									chdirThread(folder.getPath());
								else
									Util.showAlert(THIS, R.string.picker_create_err);
							}

							@Override
							public void cancel()
							{
								/* do nothing */
							}
						});
					}
				});
			}
			pickerHome.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A short press returns to the caller's initial folder, a long press to the
					// external storage root.
					chdirThread(initialDir);
				}
			});
			pickerHome.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					chdirThread(Environment.getExternalStorageDirectory().getPath());
					return true;
				}
			});
			pickerBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					goUp();
				}
			});

			String dir;
			// With sticky on, the saved folder wins and INITIAL_DIR is only the fallback when
			// nothing was saved yet.
			if (isSticky)
				dir = mPrefs.getString(STICKY_PREF, initialDir);
			else
				dir = initialDir;
			chdirThread(dir);
		}
	}

	/**
	 * Fill in result and finish
	 * 
	 * @param path
	 * @param wrt
	 */
	public void returnFile(String path, boolean wrt, boolean ovr)
	{
		File file = new File(path);
		Util.log("returnFile, file: %s", file);

		// For saving, the parent folder is created if needed and must be writable; for opening,
		// the file itself must be readable. On failure an alert shows and the picker stays open.
		File parent = file.getParentFile();
		if (wrt)
			parent.mkdirs();
		boolean check = wrt ? parent.canWrite() : file.canRead();
		Util.log("returnFile, check: %b", check);
		if (! check) {
			int i = wrt ? R.string.picker_nowrite : R.string.picker_noread;
			Util.showAlert(THIS, i);
		}
		else {
			Intent data = new Intent();
			data.putExtra(Client.RESULT_FILE, path);
			if (ovr) {
				data.putExtra(Client.OVR_CONFIRM, true);
			}
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Change current directory to a given path. This is a synchronous call.
	 * 
	 * @param path
	 */
	public void chdir(String path)
	{
		// This does file I/O on the calling thread, then sets the folder, the shown list and the
		// adapter on the UI thread, so the list never changes under the adapter.
		// If the path cannot be listed, listFiles returns null and the list shows empty.
		final File dir = new File(path);
		final File[] list = dir.listFiles(filter);
		if (list != null) {
			Arrays.sort(list, SORT_FILES);
		}

		// here, files and the adapter change together in one UI-thread step, so a row never reads
		// a list from another folder.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				here = dir;
				files.clear();
				if (list != null)
					files.addAll(Arrays.asList(list));
				String path = here.getPath();
				pickerCurrent.setText(path);
				pickerList.setAdapter(new MyAdapter());
				// Saving every shown folder lets the next sticky launch resume in the last folder
				// visited.
				if (isSticky)
					mPrefs.edit().putString(STICKY_PREF, path).apply();
			}
		});
	}
	
	/**
	 * Change current directory to a given path. This is an asynchronous call.
	 * 
	 * @param path
	 */
	public void chdirThread(String path)
	{
		// Folder listing runs off the UI thread; chdir posts the view update back itself.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				chdir(path);
			}
		}).start();
	}

	/**
	 * Navigate to the parent of current directory (if it's not null)
	 */
	private void goUp()
	{
		// At the file system root getParent returns null and the back button does nothing.
		if (here == null) {
			Util.toast(THIS, R.string.picker_no_here);
		}
		else {
			String parent = here.getParent();
			if (parent != null)
				chdirThread(parent);
		}
	}

	private class MyAdapter extends ArrayAdapter<File>
	{
		public MyAdapter()
		{
			// The base class fills R.id.picker_filename from the shared files list; getView then
			// overwrites it with the plain name instead of the full path from File.toString.
			super(THIS, R.layout.item_filepicker, R.id.picker_filename, files);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			
			final File it = getItem(position);

			ImageButton pickerIcon = (ImageButton) view.findViewById(R.id.picker_icon);
			TextView pickerFilename = (TextView) view.findViewById(R.id.picker_filename);
			TextView pickerFiletime = (TextView) view.findViewById(R.id.picker_filetime);
			TextView pickerFilesize = (TextView) view.findViewById(R.id.picker_filesize);

			int res;
			if (it.isDirectory()) {
				res = R.drawable.fpa_folder;
				pickerFilesize.setText(null);
			}
			else {
				res = R.drawable.fpa_file;
				// File size is shown as a raw byte count; folders show no size.
				pickerFilesize.setText(Long.toString(it.length()));
			}
			pickerIcon.setBackgroundResource(res);

			pickerFilename.setText(it.getName());

			long time = it.lastModified();
			pickerFiletime.setText(DateFormat.getDateTimeInstance().format(new Date(time)));

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Folders are entered by canonical path, which resolves links and dot
					// segments; a file fills the save name in save mode or is returned at once in
					// open mode.
					if (it.isDirectory()) {
						try {
							final String path = it.getCanonicalPath();
							chdirThread(path);
						} catch (IOException e) {
							e.printStackTrace();
							Util.showAlert(THIS, e.getMessage(), e);
						}
					}
					else
						if (isSave) {
							pickerFileInput.setText(it.getName());
							pickerButton.setEnabled(true);
						}
						else
							if (isOpen) {
								returnFile(it.getPath(), false, false);
							}
				}
			});

			return view;
		}
	}
}
