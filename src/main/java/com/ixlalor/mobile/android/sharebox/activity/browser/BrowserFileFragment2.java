/*
 * Lets the user browse the device's file system, starting at external storage, and pick either any
 * number of files or one single directory, handing the picked set back as the activity result.
 * onViewCreated builds the custom action bar, binds the views and attaches FileAdapter before the
 * first loadFiles, since later steps write to mAbDoneTv and the adapter. loadFiles lists and sorts
 * a directory inside runInBackground, then onFileLoaded updates the path label and the adapter
 * inside runOnUiThread. Row taps, checkbox clicks and back presses all share mSelection and
 * currentDirectory, and each selection change refreshes the list and the ADD count.
 */
package com.ixlalor.mobile.android.sharebox.activity.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseSherlockFragment;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class BrowserFileFragment2 extends BaseSherlockFragment {
	public static final String EXTRA_FILES = "EXTRA_FILES";

	private TextView mAbDoneTv;
	private TextView mCurrentDirTv;
	private ListView mListViewFiles;
	private FileAdapter mFileAdapter;
	/**
	 * Set only inside loadFiles, so after the view is recreated onViewCreated reopens the last
	 * browsed directory instead of the storage root.
	 */
	private File currentDirectory;
	/**
	 * Holds either any number of plain files or exactly one directory, never a mix;
	 * selectOrDeselect keeps this rule.
	 */
	private HashSet<File> mSelection = new HashSet<File>();

	public BrowserFileFragment2() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_file_browser2, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setCustomActionBar();
		bindViews();
		initFilesLv();

		if (currentDirectory != null) {
			loadFiles(currentDirectory);
		} else {
			loadFiles(Environment.getExternalStorageDirectory());
		}
		updateAbDoneCount();
	}

	@SuppressLint("InflateParams")
	private void setCustomActionBar() {
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		View customAb = ((LayoutInflater) actionBar.getThemedContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_ab_upload_discard, null);

		customAb.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnSelection();
			}
		});
		mAbDoneTv = (TextView) customAb.findViewById(R.id.actionbar_done).findViewById(R.id.text);
		mAbDoneTv.setText(R.string.ADD);
		customAb.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(customAb, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

	}

	/**
	 * Sets the selection as result of the activity and calls finish(),
	 * or shows a warning when nothing is selected.
	 */
	private void returnSelection() {
		if (!mSelection.isEmpty()) {
			Intent i = new Intent();
			// A HashSet is Serializable, so the whole set travels as one extra under EXTRA_FILES.
			i.putExtra(EXTRA_FILES, mSelection);
			getActivity().setResult(Activity.RESULT_OK, i);
			getActivity().finish();
		} else {
			BasicDialogFragment.warning(getString(R.string.MSG_ERROR_FILE_SELECTION_NOT_ALLOWED)).show(getFragmentManager(),
					"selection_not_allowed");
		}
	}

	private void bindViews() {
		mListViewFiles = (ListView) findView(R.id.files);
		mCurrentDirTv = (TextView) findView(R.id.current_dir);
	}

	private void reload() {
		if (currentDirectory != null)
			loadFiles(currentDirectory);
	}

	/**
	 * Both null checks keep the existing selection and adapter when the view is recreated, so the
	 * list and checked rows survive.
	 */
	private void initFilesLv() {
		// init selection
		if (mSelection == null) {
			mSelection = new HashSet<File>();
		}

		// init list view
		if (mFileAdapter == null) {
			mFileAdapter = new FileAdapter();
		}

		mListViewFiles.setAdapter(mFileAdapter);
		mListViewFiles.setEmptyView(findView(R.id.empty));
		mListViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				itemClick((File) parent.getAdapter().getItem(position));

			}
		});
	}

	/**
	 * Tapping a directory row navigates into it and drops the selection, so a directory can only
	 * be picked through its checkbox.
	 */
	private void itemClick(File file) {
		if (file.isDirectory()) {
			clearSelection();
			loadFiles(file);
		} else {
			selectOrDeselect(file);
		}
	}

	private void updatePath() {
		if (currentDirectory != null)
			mCurrentDirTv.setText(currentDirectory.getPath());
	}

	/**
	 * Check a file when checking the check box
	 */
	public void setFileCheckListener(CheckBox checkBox, final File file) {
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectOrDeselect(file);
			}
		});
	}

	private void selectOrDeselect(File file) {
		if (mSelection.contains(file)) {
			mSelection.remove(file);
		} else {
			// Example: selection {a.txt, b.txt}, checking directory D clears it to {D}; checking
			// c.txt next finds one directory alone, clears it again and leaves {c.txt}.
			if (file.isDirectory() || selectionContainsOneDir()) {
				mSelection.clear();
			}
			mSelection.add(file);
		}
		onSelectionChanged();
	}

	private boolean selectionContainsOneDir() {
		return mSelection.size() == 1 && mSelection.iterator().next().isDirectory();
	}

	@SuppressWarnings("WeakerAccess")
	protected void clearSelection() {
		mSelection.clear();
		onSelectionChanged();
	}

	private boolean isSelected(File file) {
		return mSelection.contains(file);
	}

	private void onSelectionChanged() {
		mFileAdapter.notifyDataSetChanged();
		updateAbDoneCount();
	}

	/**
	 * With three items selected the label reads the ADD string followed by " (3)"; with none it is
	 * the bare ADD string.
	 */
	private void updateAbDoneCount() {
		String countStr = "";
		if (!mSelection.isEmpty()) {
			countStr = " (" + mSelection.size() + ")";
		}
		mAbDoneTv.setText(getString(R.string.ADD) + countStr);
	}

	private boolean back() {
		// At the filesystem root getParentFile() is null, and so is the parent before the first
		// load sets currentDirectory: false is returned and the back press is left to the caller.
		final File parent = currentDirectory == null ? null : currentDirectory.getParentFile();
		if (parent == null) {
			return false;
		}
		clearSelection();
		loadFiles(parent);
		return true;
	}

	private void loadFiles(final File parent) {
		runInBackground(new Runnable() {
			@Override
			public void run() {
				if (parent == null) {
					onFileLoaded(Collections.<File>emptyList());
				} else {
					// If the directory being opened is itself the selected item it is deselected
					// first, so the browsed directory is never also the pick.
					if (isSelected(parent)) {
						selectOrDeselect(parent);
					}
					currentDirectory = parent;
					// listFiles returns null when the path is not a readable directory, and that
					// case is shown as an empty list.
					File[] allFiles = parent.listFiles();
					if (allFiles == null || allFiles.length <= 0) {
						allFiles = new File[] {};
					}
					// Arrays.asList wraps the array in a fixed-size list, which sort can reorder
					// in place.
					List<File> files = Arrays.asList(allFiles);
					onFileLoaded(sort(files));
				}
			}
		});
	}

	/**
	 * Directories come before files, then names compare by their lower-case form; for example
	 * A.txt, b.txt and folder z sort as z, A.txt, b.txt.
	 */
	private List<File> sort(List<File> files) {
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				if (lhs.isDirectory() && !rhs.isDirectory()) {
					return -1;
				} else if (!lhs.isDirectory() && rhs.isDirectory()) {
					return 1;
				}
				return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
			}
		});
		return files;
	}

	private void onFileLoaded(final List<File> files) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updatePath();
				// Scrolling back to the first row keeps the old directory's scroll position from
				// carrying over.
				mFileAdapter.popuplate(files);
				mListViewFiles.setSelection(0);
			}
		});

	}

	@Override
	public boolean onBackPressed() {
		// True when the view moved up one directory, false at the root or before anything has
		// loaded.
		return back();
	}

	/**
	 * Holds its own copy of the current listing, which popuplate replaces all at once.
	 */
	private final class FileAdapter extends BaseAdapter {
		private List<File> files;

		public FileAdapter() {
			files = new ArrayList<File>();
		}

		public void popuplate(List<File> files) {
			this.files.clear();
			this.files.addAll(files);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return files == null ? 0 : files.size();
		}

		@Override
		public File getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_disk_filedir, parent, false);
			}

			// The ViewHolder stored as the row's tag saves repeated findViewById calls when a
			// recycled row is bound again.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
				holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				holder.textViewDetail = (TextView) convertView.findViewById(R.id.textViewDetail);
				holder.checkBoxItem = (CheckBox) convertView.findViewById(R.id.checkBoxItem);
				holder.cbxContainer = convertView.findViewById(R.id.cbx_container);
				convertView.setTag(holder);
			}

			final File file = getItem(position);
			if (file != null) {
				final String formattedDate = FileUtils.getFormattedDate(getActivity(), file);
				if (file.isDirectory()) {
					holder.imageViewIcon.setImageResource(R.drawable.ic_type_folder);
					holder.textViewDetail.setText(formattedDate);
				} else {
					// The icon carries the file path as its tag only for plain files; directory
					// rows keep whatever tag the recycled view had.
					holder.imageViewIcon.setTag(file.getPath());
					holder.imageViewIcon.setImageResource(FileUtils.getIconResourceByExtension(file.getName()));
					String formattedSize = FormatUtils.formatLength(getActivity(), file.length());
					holder.textViewDetail.setText(formattedSize + ", " + formattedDate);
				}
				holder.textViewName.setText(file.getName());
				holder.checkBoxItem.setChecked(isSelected(file));

				// Both click listeners are set again on each bind so a recycled row never toggles
				// the file it showed before.
				setFileCheckListener(holder.checkBoxItem, file);
				final CheckBox checkBoxItem = holder.checkBoxItem;
				holder.cbxContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectOrDeselect(file);
						// The box is set here straight from the new selection state, because a
						// click on the container does not toggle the checkbox itself.
						checkBoxItem.setChecked(isSelected(file));
					}
				});
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView imageViewIcon;
			TextView textViewName;
			TextView textViewDetail;
			CheckBox checkBoxItem;
			View cbxContainer;
		}
	}

}
