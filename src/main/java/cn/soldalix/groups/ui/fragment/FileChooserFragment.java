/*
 * Lets the user browse the device's file system and either pick a file or choose a folder to save
 * into. The chosen path goes back to the caller through setResultAndFinish. loadFiles turns one
 * directory into FileAdapter rows: an optional back row, then sorted folders, then sorted files.
 * onItemClick goes into a folder and pushes a HistoryEntry onto mHistory, and onBackPressed pops
 * that entry to reopen the parent and restore the scroll position. onCreate reads mode, fileName
 * and filterType from the arguments; they decide which buttons show, whether tapping a file
 * returns it and whether images are listed.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

@FragmentName("FileChooserFragment")
public class FileChooserFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, Selectable {

	/**
	 * Directory most recently entered, or its parent after going back. In save mode the right
	 * title button returns its absolute path. It is null until a folder is opened, except in mode
	 * 2, where it starts at the storage root.
	 */
	private File mCurrentFile;
	/**
	 * Holds one entry per folder entered through onItemClick, with the list position and pixel
	 * offset to restore on return. It is cleared whenever the tab changes, so back presses never
	 * lead into the other tree.
	 */
	private Stack<HistoryEntry> mHistory;

	/**
	 * One list row. type is a FileItemType constant and picks both the row layout and what a tap
	 * does. details holds the formatted modification time, plus a tab and the size for files.
	 */
	private static class FileItem implements Comparable<FileItem> {
		private String details;
		private String name;
		private String path;
		private int type;

		public FileItem(String details, String name, String path, int type) {
			this.details = details;
			this.name = name;
			this.path = path;
			this.type = type;
		}

		/**
		 * Orders by name with case-sensitive String.compareTo, so "Zip" sorts before "apk"; an
		 * item with a null name sorts after the other.
		 */
		@Override
		public int compareTo(@NonNull FileItem o) {
			if (this.name != null) {
				return this.name.compareTo(o.getName());
			}
			return 1;
		}

		public String getName() {
			return name;
		}

		public String getPath() {
			return path;
		}

		public String getDetails() {
			return details;
		}

		public int getType() {
			return type;
		}

	}

	/**
	 * position and offset are handed back to setSelectionFromTop. filePath is the folder that was
	 * entered, not the one that was left.
	 */
	private static class HistoryEntry {
		private int position;
		private int offset;

		private String filePath;

		public HistoryEntry(int position, int offset, String filePath) {
			this.position = position;
			this.offset = offset;
			this.filePath = filePath;
		}

		public String getFilePath() {
			return filePath;
		}

		public int getOffset() {
			return offset;
		}

		public int getPosition() {
			return position;
		}
	}

	private ListView listView;
	private FileAdapter adapter;
	/**
	 * 1, the default, means choosing a file; any other value is treated as saving, and 2 also
	 * starts mCurrentFile at the storage root.
	 */
	private int mode;

	/**
	 * Name of the file being saved. When it is set, the right button returns the current folder
	 * and taps on files do nothing.
	 */
	private String fileName;

	private View backView;

	private Button cancelView;
	private String rootPath;
	private View emptyView;
	private TextView systemView;
	private TextView sdcardView;
	private LinearLayout bottomLayout;
	/**
	 * True while the storage tab is active. Tab clicks check it, so tapping the tab that is
	 * already active does nothing.
	 */
	private boolean sdcardSelected;

	public static FileChooserFragment newInstance(int mode) {
		FileChooserFragment instance = new FileChooserFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		instance.setArguments(args);
		return instance;
	}

	/**
	 * -1 when not supplied; 1 hides image files from every listing.
	 */
	private int filterType;

	public static FileChooserFragment newInstanceWithFilter(int mode, int filterType) {
		FileChooserFragment instance = new FileChooserFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		args.putInt("file_filter_type", filterType);
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Builds on the bundle from newInstance, so mode is kept alongside the file name and length.
	 */
	public static FileChooserFragment newInstanceWithFile(int mode, String fileName, long length) {
		FileChooserFragment instance = newInstance(mode);
		Bundle args = instance.getArguments();
		args.putString("file_name", fileName);
		args.putLong("file_length", length);
		instance.setArguments(args);
		return instance;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.file_chooser, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		UIAction.setTitleRes(this, R.string.file_choose_title);
		cancelView = UIAction.setRightTitleButton(view, R.string.cancel, this);
		backView = UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
		initViews(view);
		// Choose mode keeps the storage/system tab bar and hides the title back button. Save mode
		// relabels the right button as save and hides the tab bar, so browsing stays under
		// external storage.
		if (mode == 1) {
			cancelView.setText(R.string.cancel);
			backView.setVisibility(View.GONE);
		} else {
			cancelView.setText(R.string.save);
			bottomLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		mode = bundle.getInt("mode", 1);
		fileName = bundle.getString("file_name");
		filterType = bundle.getInt("file_filter_type", -1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// When external storage is not mounted, nothing is listed and rootPath stays null, so the
		// storage tab later leaves the list unchanged.
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (mode == 2) {
				mCurrentFile = new File(rootPath);
			}
			openDirectory(rootPath);
		}
	}

	private void initViews(View view) {
		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		adapter = new FileAdapter(getActivity());
		listView.setAdapter(adapter);

		bottomLayout = (LinearLayout) view.findViewById(R.id.choose_bottom);
		systemView = (TextView) view.findViewById(R.id.system);
		systemView.setOnClickListener(this);

		sdcardView = (TextView) view.findViewById(R.id.sdcard);
		sdcardView.setOnClickListener(this);
		sdcardSelected = true;
		updateTabSelection();
		// Only the first call creates the history stack and the empty view; later calls keep them.
		if (mHistory == null) {
			mHistory = new Stack<HistoryEntry>();
		}

		if (emptyView == null) {
			emptyView = view.findViewById(R.id.content).findViewById(R.id.empty_view);
			listView.setEmptyView(emptyView);
			TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(R.string.empty_list);
		} else {
			// On later calls, the stored empty view is attached again if the list points to a
			// different one.
			View emptyView = listView.getEmptyView();
			if (emptyView != this.emptyView) {
				listView.setEmptyView(this.emptyView);
			}
		}
	}

	private void updateTabSelection() {
		if (sdcardSelected) {
			systemView.setSelected(false);
			sdcardView.setSelected(true);
		} else {
			systemView.setSelected(true);
			sdcardView.setSelected(false);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_left_img_btn) {
			getActivity().onBackPressed();
		} else if (id == R.id.title_right_btn) {
			// When saving, a confirm dialog appears only if an entry in the current listing has
			// exactly that name; otherwise the current folder path is returned at once. Without a
			// file name, the button acts as cancel.
			if (fileName != null) {
				if (adapter.containsPath(fileName)) {
					showConfirmDialog();
				} else {
					returnFilePath(getCurrentFilePath());
				}
			} else {
				finishCurrent();
			}
		} else if (id == R.id.system) {
			if (!sdcardSelected) {
				return;
			}
			sdcardSelected = false;
			updateTabSelection();
			// History is cleared before switching roots so that back presses cannot walk into the
			// tree just left.
			mHistory.clear();
			openDirectory("/system");
		} else if (id == R.id.sdcard) {
			if (sdcardSelected) {
				return;
			}
			sdcardSelected = true;
			updateTabSelection();
			mHistory.clear();
			if (rootPath != null) {
				openDirectory(rootPath);
			}
		}
	}

	private void showConfirmDialog() {
		MessageDialog a = UIAction.createCommonDialog((Context) getActivity());
		a.setTitle(R.string.tip);
		a.setMaxProgress(R.string.file_tip);
		a.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
		a.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				returnFilePath(getCurrentFilePath());
			}
		});

		a.show();
	}

	private void showMaxSizeDialog() {
		MessageDialog a = UIAction.createCommonDialog((Context) getActivity());
		a.setTitle(R.string.tip);
		a.setMaxProgress(R.string.file_max_tip);
		a.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), null);
		a.show();

	}

	public String getCurrentFilePath() {
		if (mCurrentFile != null) {
			return mCurrentFile.getAbsolutePath();
		}
		return null;
	}

	private void returnFilePath(String filePath) {
		Intent i = new Intent();
		i.putExtra("file_path", filePath);
		setResultAndFinish(i);
	}

	private void openDirectory(String path) {
		loadFiles(path, null);
	}

	/**
	 * A missing directory leaves the list as it was, while a null from listFiles, such as for an
	 * unreadable folder, empties it. Hidden entries are skipped, folders and files are sorted
	 * separately and folders come first. An exception during the scan is printed, and the rows
	 * gathered so far are still shown.
	 */
	private void loadFiles(String path, FileFilter filter) {
		File directory = new File(path);
		if (!directory.exists()) {
			return;
		}
		File[] files;
		if (filter != null) {
			files = directory.listFiles(filter);
		} else {
			files = directory.listFiles();
		}
		if (files == null) {
			adapter.setItems(null);
			adapter.notifyDataSetChanged();
			return;
		}

		List<FileItem> directories = new ArrayList<FileItem>();
		List<FileItem> filesList = new ArrayList<FileItem>();
		try {
			long lastModified;
			for (File f : files) {
				lastModified = f.lastModified();

				if (f.isDirectory() && !f.isHidden()) {
					directories.add(new FileItem(TimeFormatUtil.formatDateMinute(lastModified),
							f.getName(), f.getAbsolutePath(), FileItemType.DIR));
				} else {
					if (!f.isDirectory() && !f.isHidden()) {
						// filter type 1 leaves image files out
						if (filterType != 1 || !Utility.isImageFile(f.getPath())) {
							filesList.add(new FileItem(TimeFormatUtil.formatDateMinute(lastModified) + "\t" + Utility.bytesToSize(f.length())
									, f.getName(), f.getAbsolutePath(), FileItemType.FILE));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Collections.sort(directories);
		Collections.sort(filesList);
		directories.addAll(filesList);
		// A back row goes first, except at folders whose name matches the storage root's or
		// "system" (compared by name only, ignoring case) and at the file-system root, which has
		// no parent.
		if (!directory.getName().equalsIgnoreCase(Environment.getExternalStorageDirectory().getName())
				&& !directory.getName().equalsIgnoreCase("system")) {
			if (directory.getParentFile() != null) {
				directories.add(0, new FileItem("", getString(R.string.file_return, directory.getName()),
						directory.getParent(), FileItemType.BACK));
			}
		}
		// The title back button hides at either tab's root but always shows while saving.
		String path2 = directory.getPath();
		if ((rootPath != null && rootPath.equals(path2)) || "/system".equals(path2)) {
			backView.setVisibility(View.GONE);
		} else {
			backView.setVisibility(View.VISIBLE);
		}
		if (fileName != null) {
			backView.setVisibility(View.VISIBLE);
		}
		adapter.setItems(directories);
		adapter.notifyDataSetChanged();
		// Each newly opened folder starts scrolled to the top.
		listView.setSelectionAfterHeaderView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping a folder records the current scroll spot before the list contents are replaced,
		// so onBackPressed can return to the same row.
		FileItem item = adapter.getItem(position);
		if (item.getType() == FileItemType.DIR) {
			mCurrentFile = new File(item.getPath());
			int headerViewsCount = listView.getHeaderViewsCount();
			int firstPosition = listView.getFirstVisiblePosition();
			// The position comes back as the first visible row, or 1 when that row is 0; the
			// header count is then added back when the entry is stored.
			position = calcPosition(adapter.getCount(), firstPosition);
			mHistory.push(new HistoryEntry(position + headerViewsCount, getTopOffset(firstPosition), item.getPath()));
			openDirectory(item.getPath());
		} else if (item.getType() == FileItemType.BACK) {
			onBackPressed();
		} else {
			// In save mode, tapping a file does nothing.
			if (fileName == null) {
				File f = new File(item.getPath());
				// Files of 30 MiB (1024 * 1024 * 30 = 31,457,280 bytes) or more are refused with a
				// dialog instead of being returned.
				if (f.length() >= 1024 * 1024 * 30) {
					showMaxSizeDialog();
					return;
				}
				Intent i = new Intent();
				i.putExtra("file_path", item.getPath());
				setResultAndFinish(i);
			}
		}
	}

	/**
	 * 返回
	 *
	 * @return 如果处理了返回事件返回
	 */
	@Override
	public boolean onBackPressed() {
		// Returns false when there is nothing to go back to, leaving the back press to the caller.
		// Otherwise the popped entry is the folder being left: its parent is reopened and the
		// saved row and offset are restored.
		if (mHistory.isEmpty()) {
			return false;
		}
		HistoryEntry entry = mHistory.pop();
		if (entry != null) {
			KeyboardUtils.hideKeyboard(listView);
			mCurrentFile = new File(entry.getFilePath());
			if (!mCurrentFile.getName().equals(Environment.getExternalStorageDirectory()
					.getName())
					&& !mCurrentFile.getName().equals("system")
					&& mCurrentFile.getParentFile() != null) {
				mCurrentFile = mCurrentFile.getParentFile();
				openDirectory(mCurrentFile.getPath());
				listView.setSelectionFromTop(entry.getPosition(),
						entry.getOffset());
				return true;
			}
			// Reached when the folder left is named like the storage root or "system", or has no
			// parent. The result is set to cancelled, mCurrentFile keeps the popped path and false
			// is returned.
			getActivity().setResult(Activity.RESULT_CANCELED);
		}
		return false;
	}

	/**
	 * count is adapter.getCount() at the only call, so the result reduces to firstPos minus the
	 * header rows, with firstPos 0 treated as 1. Example: with no headers and row 0 first visible,
	 * it returns 1, and the caller stores 1 + 0.
	 */
	private int calcPosition(int count, int firstPos) {
		if (firstPos == 0) {
			firstPos += 1;
		}
		int headerViewsCount = listView.getHeaderViewsCount();
		return count - adapter.getCount() + firstPos - headerViewsCount;
	}

	/**
	 * Matches calcPosition: when row 0 is first visible, the child at index 1 gives the offset, so
	 * the stored position and offset describe the same row. A missing child gives 0.
	 */
	private int getTopOffset(int firstPos) {
		if (firstPos == 0) {
			View child = listView.getChildAt(1);
			return (child != null) ? child.getTop() : 0;
		} else {
			View child = listView.getChildAt(0);
			return (child != null) ? child.getTop() : 0;
		}
	}

	/**
	 * 文件类型 文件夹,返回,文件
	 */
	private static class FileItemType {
		/**
		 * These values double as adapter view types, so they must stay 0, 1 and 2 to fit within
		 * getViewTypeCount.
		 */
		public static final int DIR = 0;
		public static final int BACK = 1;
		public static final int FILE = 2;

	}

	/**
	 * Shows FileItem rows with recycled views. A null item list counts as empty, and the row
	 * layouts come from methods that subclasses can override.
	 */
	protected static class FileAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<FileItem> items;

		public FileAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		static class FileHolder {
			ImageView iconView;
			TextView nameView;
		}

		static class FileDetailHolder extends FileHolder {
			TextView detailsView;
		}

		protected LayoutInflater getInflater() {
			return inflater;
		}

		public void setItems(List<FileItem> items) {
			this.items = items;
		}

		/**
		 * Compares the argument with each item's display name, not its path, so a bare file name
		 * matches an entry in the current folder.
		 */
		public boolean containsPath(String path) {
			if (path != null && items != null) {
				for (FileItem item : items) {
					String name = item.getName();
					if (path.equals(name)) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public FileItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns the same numbers as FileItemType; getView relies on this when it compares
		 * against those constants and casts a recycled view's holder.
		 */
		@Override
		public int getItemViewType(int position) {
			FileItem item = getItem(position);
			int type = item.getType();
			if (type == FileItemType.DIR) {
				return 0;
			} else if (type == FileItemType.BACK) {
				return 1;
			} else {
				return 2;
			}
		}

		protected int getFileRowLayout() {
			return R.layout.file_row;
		}

		protected int getBackRowLayout() {
			return R.layout.file_back_row;
		}

		private View createBackRow(ViewGroup parent) {
			View view = getInflater().inflate(getBackRowLayout(), parent, false);
			FileHolder holder = new FileHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.icon);
			holder.nameView = (TextView) view.findViewById(R.id.name);
			view.setTag(holder);
			return view;
		}

		private View createFileRow(ViewGroup parent) {
			View view = getInflater().inflate(getFileRowLayout(), parent, false);
			FileDetailHolder holder = new FileDetailHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.icon);
			holder.nameView = (TextView) view.findViewById(R.id.name);
			holder.detailsView = (TextView) view.findViewById(R.id.details);
			view.setTag(holder);
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 3; // 文件夹,返回,文件
		}

		private static void bindDetails(FileDetailHolder holder, FileItem item) {
			holder.nameView.setText(item.getName());
			holder.detailsView.setText(item.getDetails());
		}

		private static void bindFileRow(FileDetailHolder holder, FileItem item) {
			String name = item.getName();
			// With no dot, lastIndexOf gives -1 and the whole name is used as the extension. For
			// example, "notes.TXT" gives "TXT", lowercased to "txt" for the icon lookup.
			String ext = name.substring(name.lastIndexOf('.') + 1);
			ext = StringUtils.normalize(ext);
			holder.iconView.setImageResource(Utility.getFileTypeIcon(ext.toLowerCase()));
			bindDetails(holder, item);
		}

		private static void bindFolderRow(FileDetailHolder holder, FileItem item) {
			holder.iconView.setImageResource(R.drawable.ic_folder);
			bindDetails(holder, item);
		}

		private static void bindBackRow(FileHolder holder, FileItem item) {
			holder.iconView.setImageResource(R.drawable.ic_file_choose_back);
			holder.nameView.setText(item.getName());
		}

		/**
		 * ListView only passes back a convertView of the same view type, so its tag is the
		 * matching holder: back rows carry a plain FileHolder, and folder and file rows carry a
		 * FileDetailHolder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			View view = convertView;
			if (view == null) {
				if (type == FileItemType.BACK) {
					view = createBackRow(parent);
				} else {
					view = createFileRow(parent);
				}
			}
			FileItem item = getItem(position);
			Object tag = view.getTag();
			switch (type) {
			case FileItemType.DIR:
				bindFolderRow((FileDetailHolder) tag, item);
				break;
			case FileItemType.FILE:
				bindFileRow((FileDetailHolder) tag, item);
				break;
			case FileItemType.BACK:
				bindBackRow((FileHolder) tag, item);
				break;
			}
			return view;
		}
	}
}
