/*
 * Lets the user browse external storage for files of one kind and pick some of them, with folders
 * shown as an expandable tree in a RecyclerView. On start it shows the listing cached by
 * UserPrefsCache for the current user and type, then posts message 2 to its own Handler, which
 * runs SdCardScanTask to list the storage root again, cache the result and replace the adapter
 * data. Clicking a folder row with no loaded children posts message 1 or 3, whose handler starts
 * TreeScanTask or ItemScanTask to scan that folder on a background thread and expand the row when
 * done. Clicking a file row toggles its id in selectedPaths and reports the change to the
 * FileChooseListener, while the icon and play buttons open the file in another app. The adapter
 * renders three view types and creates cached video thumbnails through ThumbnailTask.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.transport.data.ContactItem;
import cn.soldalix.groups.logic.transport.data.EntityListResp;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TaskRunner;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as the adapter's item click listener and as the callback of handler10, so every scan
 * task is started from handleMessage on the thread that created handler10.
 */
@FragmentName("FileChooseDocumentNewFragment")
public class FileChooseDocumentNewFragment extends TitleBarFragment implements BaseQuickAdapter.OnItemClickListener, Handler.Callback {

    /**
     * Shared lookup table used by getMimeType to map a lower-case extension to a MIME type.
     */
    public static MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
    private RecyclerView recyclerView;
    private FileAdapter adapter;
    /**
     * When true, file rows whose name lacks "ppt" are refused on click with a tip instead of being
     * selected.
     */
    private boolean pptOnly;
    /**
     * Holds ids (the absolute path with every '/' removed) of the selected files; the same list
     * object is handed to the adapter, so toggling it in onItemClick changes the checkboxes after
     * the next redraw.
     */
    private ArrayList<String> selectedPaths;
    /**
     * Latest task of each kind; handleMessage cancels the previous one before starting a new one,
     * and onDestroy cancels all three.
     */
    private TreeScanTask folderTask;
    private SdCardScanTask sdCardTask;
    private ItemScanTask itemTask;
    /**
     * Selects which files match: 0 uses Utility.isAudioFile, 1 Utility.isVideoFile, 2
     * Utility.isDocumentFile, and any other value matches no file. Must be set before the view is
     * created, since onViewCreated picks the empty-view icon and text from it.
     */
    private int fileType;
    /**
     * Receives select and unselect events; while it is null, taps on file rows do nothing.
     */
    private FileChooseListener listener;
    /**
     * Created in onActivityCreated; carries message 1 (scan a top-level group), 2 (scan the
     * storage root) and 3 (scan a nested folder), each sent with a 200 ms delay.
     */
    private Handler handler10;
    /**
     * Last clicked tree row: case 1 of onItemClick sets rootTreeItem and clears currentItem, case
     * 2 does the reverse, so at most one of them is non-null.
     */
    private ContactItem rootTreeItem;
    private FileData.FileItem currentItem;
    /**
     * Adapter position of the last clicked tree row.
     */
    private int clickedPosition;

    /**
     * Types 1 and 2 get their own icon; 0 and any other value fall through to ico_music.
     */
    private int getEmptyIconRes() {
        int emptyIconRes;
        if (1 == fileType) {
            emptyIconRes = R.drawable.ico_vedio;
        } else if (2 == fileType) {
            emptyIconRes = R.drawable.ico_documet;
        } else {
            emptyIconRes = R.drawable.ico_music;
        }
        return emptyIconRes;
    }

    /**
     * 搜集所有指定类型等文件
     *
     * @param sdcardFile 文件目录
     * @param files      文件
     * @param dirs       目录
     */
    private void collectFiles(File sdcardFile, List<File> files, List<File> dirs) {
        // listFiles gives null for an unreadable path, hence the null check, which leaves both
        // lists unchanged.
        File[] files1 = sdcardFile.listFiles();
        if (files1 != null && files1.length > 0) {
            for (File fi : files1) {
                if (fi.isDirectory()) {
                    // A subdirectory is listed only if its subtree holds at least one matching
                    // file, so empty branches never show up in the tree.
                    if (!hasNoMatches(fi)) {
                        dirs.add(fi);
                    }
                } else {
                    final String name = fi.getName();
                    if (2 == getFileType()) {
                        if (Utility.isDocumentFile(name)) {
                            files.add(fi);
                        }
                    } else if (1 == getFileType()) {
                        if (Utility.isVideoFile(name)) {
                            files.add(fi);
                        }
                    } else if (getFileType() == 0) {
                        if (Utility.isAudioFile(name)) {
                            files.add(fi);
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断目录下是否没有指定格式的文件
     *
     * @param v 目录
     * @return 没有指定格式的文件时返回 true
     */
    private boolean hasNoMatches(File v) {
        // Walks the whole subtree depth first and returns false at the first matching file, so a
        // folder with a match near the top answers quickly while one with no match is read
        // completely.
        File[] tempList = v.listFiles();
        if (tempList != null && tempList.length > 0) {
            for (File temp : tempList) {
                if (temp.isDirectory()) {
                    // One matching file anywhere below makes every parent up the chain report a
                    // match.
                    if (!hasNoMatches(temp)) {
                        return false;
                    }
                } else {
                    String name = temp.getName();
                    if (2 == getFileType()) {
                        if (Utility.isDocumentFile(name)) {
                            return false;
                        }
                    } else if (1 == getFileType()) {
                        if (Utility.isVideoFile(name)) {
                            return false;
                        }
                    } else if (getFileType() == 0) {
                        if (Utility.isAudioFile(name)) {
                            return false;
                        }
                    }
                }
            }
        }
        // Also reached for an empty or unreadable directory, so such folders are hidden.
        return true;
    }

    /**
     * 获取类型
     *
     * @return 文件类型
     */
    protected int getFileType() {
        return fileType;
    }

    /**
     * Needs the adapter from onViewCreated; before it exists nothing happens.
     */
    public void showEmptyView() {
        if (adapter != null) {
            adapter.setEmptyView(R.layout.list_empty_view, recyclerView);
        }
    }

    /**
     * Expects showEmptyView to have run first, since it reads views out of the empty view the
     * adapter holds; onViewCreated calls them in that order.
     */
    protected void updateEmptyView() {
        final View emptyView = adapter.getEmptyView();

        final ImageView iconView = (ImageView) emptyView.findViewById(R.id.empty_icon);
        iconView.setImageResource(getEmptyIconRes());
        final TextView textView = (TextView) emptyView.findViewById(R.id.empty_text);
        textView.setText(getEmptyTitleRes());

        final View v = emptyView.findViewById(R.id.empty_view);
        // Shown only after icon and text are filled in.
        ViewUtil.setVisibleIfHidden(v);
    }

    public void setFileType(int type) {
        fileType = type;
    }

    public void setListener(FileChooseListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false only when no activity can show the file; a missing file gives a toast but
     * still returns true.
     */
    public boolean openFile(Context context, File file) {
        if (file == null || !file.exists()) {
            showShortToast(R.string.file_not_found);
            return true;
        }

        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from any Context, not only an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        // Read grant and data type are set before resolving, so the lookup matches the same intent
        // that is later started.
        Utility.grantUriRead(intent);
        // The type comes from getMimeType on the file name, e.g. "notes.PDF" is looked up as
        // "pdf".
        intent.setDataAndType(Utility.getFileUri(file.getPath()), getMimeType(file.getName()));
        // MATCH_DEFAULT_ONLY finds only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit startActivity can reach; a null result means nothing can view this type.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            showShortToast(R.string.file_can_not_open);
            return false;
        } else {
            // The try still covers the window between resolving and starting, in which the
            // resolved activity can become unavailable.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showShortToast(R.string.file_can_not_open);
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    /**
     * Lists only the first level of external storage: directories with a match become group rows,
     * and matching loose files are gathered under one extra group placed first.
     */
    public class SdCardScanTask extends AsyncTask {

        /**
         * Captures the Activity when the task is created and uses that one for strings, caching
         * and UI posts for the whole run.
         */
        private final Activity activity = getActivity();

        @Override
        protected Object doInBackground(Object... params) {
            // Any state other than MEDIA_MOUNTED, such as read-only or removed, counts as no card.
            Boolean isSdCardState = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isSdCardState) {
                File mFile = Environment.getExternalStorageDirectory();
                File[] files = mFile.listFiles();
                if (files != null && files.length > 0) {
                    final List<ContactItem> items = new ArrayList<>();
                    List<File> sdcardFiles = new ArrayList<>();
                    for (File file : files) {
                        if (file.isDirectory()) {
                            if (hasNoMatches(file)) {
                                continue;
                            }
                            FileData.FileItem si = new FileData.FileItem();
                            si.setFolder(true);
                            si.setName(file.getName());
                            si.setPath(file.getAbsolutePath());
                            si.setLastModified(file.lastModified());
                            ContactItem contactItem = new ContactItem(si);
                            // View type 1 makes the adapter draw this as a group row; its children
                            // stay empty until TreeScanTask fills them on click.
                            contactItem.itemtype = 1;
                            items.add(contactItem);
                        } else {
                            final String name = file.getName();
                            if (2 == getFileType()) {
                                if (!Utility.isDocumentFile(name)) {
                                    continue;
                                }
                            } else if (1 == getFileType()) {
                                if (!Utility.isVideoFile(name)) {
                                    continue;
                                }
                            } else if (getFileType() == 0) {
                                if (!Utility.isAudioFile(name)) {
                                    continue;
                                }
                            } else {
                                // With fileType outside 0 to 2 no loose file counts.
                                continue;
                            }
                            sdcardFiles.add(file);
                        }
                    }

                    // This group has a title but no path, and its children are filled here, so a
                    // click on it expands directly instead of scanning.
                    if (!sdcardFiles.isEmpty()) { // 内存卡
                        FileData.FileItem si = new FileData.FileItem();
                        si.setFolder(true);
                        si.setName(activity.getString(R.string.file_sdcard));
                        final ContactItem contactItem = new ContactItem(si);
                        contactItem.itemtype = 1;
                        // Index 0 keeps the loose-file group above the folders.
                        items.add(0, contactItem);

                        for (File file : sdcardFiles) {
                            final FileData.FileItem i = new FileData.FileItem();
                            i.setPath(file.getAbsolutePath());
                            i.setName(file.getName());
                            i.setSize(String.valueOf(file.length()));
                            i.setFolder(false);
                            // The id is the absolute path with all '/' removed, e.g.
                            // "/storage/emulated/0/a.mp3" becomes "storageemulated0a.mp3";
                            // selection and thumbnail file names are keyed by it.
                            String id = file.getAbsolutePath().replaceAll("/", "");
                            i.setId(id);
                            i.setFileType(getFileType());
                            i.setLastModified(file.lastModified());
                            contactItem.addSubItem(i);
                        }
                    }

                    dismissProgress();
                    final EntityListResp result = new EntityListResp();
                    result.setEntities(items);
                    // Cached per user id and fileType; onActivityCreated shows this listing next
                    // time before the new scan finishes.
                    UserPrefsCache.saveUserDir(activity, MGApp.getUserId(activity), getFileType(), result);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Replaces the adapter data with the fresh items, none of them
                            // expanded.
                            adapter.setNewData(items);
                        }
                    });
                } else {
                    // An empty or unreadable root leaves the current list as it is and only hides
                    // the progress.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    });
                    return false;
                }
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        showShortToast("没有Sd卡");
                    }
                });
                return false;
            }
            return null;
        }
    }

    /**
     * Stores the list and, once the adapter exists, shares it and redraws every row so checkboxes
     * match; calling it before the adapter exists only stores it in the fragment.
     */
    public void setSelectedPaths(ArrayList<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
        if (adapter != null) {
            adapter.setSelectedPaths(this.selectedPaths);
            adapter.notifyDataSetChanged();
        }
    }

    public void setPptOnly(boolean pptOnly) {
        this.pptOnly = pptOnly;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each case cancels the running task of its kind before starting a fresh one, so only the
        // latest request of that kind goes on filling the tree.
        switch (msg.what) {
            case 1: {
                showLoadingRes(R.string.loading_data);
                if (folderTask != null) {
                    Utility.cancelTask(folderTask);
                    folderTask = null;
                }
                folderTask = new TreeScanTask();
                // msg.obj is the ContactItem group from onItemClick; the task reads the path from
                // group.item and adds children to the group.
                ContactItem group = (ContactItem) msg.obj;
                folderTask.setGroup(group);
                folderTask.setItem(group.item);
                TaskRunner.execute(folderTask);
                break;
            }
            // No loading text here: onActivityCreated already shows it when no cached listing
            // exists.
            case 2: {
                if (sdCardTask != null) {
                    Utility.cancelTask(sdCardTask);
                    sdCardTask = null;
                }
                sdCardTask = new SdCardScanTask();
                TaskRunner.execute(sdCardTask);
                break;
            }
            case 3: {
                showLoadingRes(R.string.loading_data);
                if (itemTask != null) {
                    Utility.cancelTask(itemTask);
                    itemTask = null;
                }
                itemTask = new ItemScanTask();
                // msg.obj is a nested folder row; the task adds children to that FileItem itself.
                FileData.FileItem item = (FileData.FileItem) msg.obj;
                itemTask.setItem(item);
                TaskRunner.execute(itemTask);
                break;
            }
        }
        return false;
    }

    /**
     * Works on the last dot: "report.final.PDF" gives "pdf", while ".nomedia" (dot at index 0),
     * "a." (empty extension) and names without a dot all give "*".
     */
    public String getMimeType(String filePath) {
        if (StringUtils.isEmpty(filePath) || (!filePath.contains("."))) {
            return "*";
        }
        int dotPos = filePath.lastIndexOf('.');
        if (dotPos < 1) {
            return "*";
        }
        String ext = filePath.substring(dotPos + 1).toLowerCase();
        if ("".equals(ext)) {
            return "*";
        }
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);
        // flv gets its own fallback type when the platform table has none for it.
        if (StringUtils.isEmpty(mimeType) && "flv".equalsIgnoreCase(ext)) {
            mimeType = "flv-application/octet-stream";
        }
        return mimeType;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the cached listing at once if one exists; otherwise the loading text stays until
        // SdCardScanTask fills the list. Relies on the adapter built in onViewCreated, which runs
        // before this.
        final EntityListResp result = UserPrefsCache.loadUserDir(getActivity(), MGApp.getUserId(getActivity()), getFileType());
        if (result != null) {
            adapter.setNewData(result.getEntities());
        } else {
            showLoadingRes(R.string.loading_data);
        }
        // The rescan follows in every case, 200 ms later, and replaces both the shown and the
        // cached data.
        handler10 = new Handler(this);
        handler10.sendEmptyMessageDelayed(2, 200);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.play:
            case R.id.icon_wrapper: {
                // The item was set as the plain tag by the adapter's convert; the path under
                // R.id.tag_file_bitmap is a separate keyed tag.
                final Object tag = v.getTag();
                if (tag == null) {
                    return;
                }
                FileData.FileItem item = (FileData.FileItem) tag;

                String path = item.getPath();
                File file = new File(path);
                openFile(getActivity(), file);
            }
            break;
            default:
                // Other ids go to the title bar's own handling.
                super.onClick(v);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending scan requests so none starts after destruction, then hands each task that
        // was started to Utility.cancelTask.
        handler10.removeMessages(1);
        handler10.removeMessages(2);
        handler10.removeMessages(3);
        if (itemTask != null) {
            Utility.cancelTask(itemTask);
        }
        if (folderTask != null) {
            Utility.cancelTask(folderTask);
        }
        if (sdCardTask != null) {
            Utility.cancelTask(sdCardTask);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The view type picks the branch: 0 is a file row, 1 a top-level group, 2 a nested folder.
        final int pos = adapter.getItemViewType(position);
        Object object = adapter.getItem(position);
        switch (pos) {
            case 0: {
                FileData.FileItem item = (FileData.FileItem) object;
                if (listener == null) {
                    return;
                }
                if (item == null) {
                    return;
                }

                String path = item.getPath();
                if (StringUtils.isEmpty(path)) {
                    return;
                }

                File file = new File(path);
                if (!file.exists()) {
                    return;
                }

                int resid = -1;
                // 256 * 1024 * 1024 = 268,435,456 bytes; files of that size or larger get
                // select_file_limit_size instead of being selected.
                if (file.length() < 256 * 1024 * 1024) {
                    // The name test is a plain substring check, so "deck.pptx" passes through
                    // "ppt" while "notes.pdf" gets the tip; a null or empty name is let through.
                    if (pptOnly) {
                        String mimeType = item.getName();
                        if (!StringUtils.isEmpty(mimeType) &&
                                !(mimeType.contains("ppt") || mimeType.contains("pptx"))) {
                            // 选取本地文件要求必须是ppt文件
                            resid = R.string.select_local_ppt_file_tip;
                        }
                    }
                    if (resid == -1) {
                        String id = item.getId();
                        if (selectedPaths == null) {
                            selectedPaths = new ArrayList<>();
                        }
                        // A tap toggles: an id already present is removed and reported unselected,
                        // otherwise it is added and reported selected.
                        if (selectedPaths.contains(id)) {
                            selectedPaths.remove(id);
                            listener.onFileUnselected(item);
                        } else {
                            selectedPaths.add(id);
                            listener.onFileSelected(item);
                        }
                        // Redraws all rows so the checkbox shows the new state; the adapter shares
                        // this list.
                        setSelectedPaths(selectedPaths);
                        return;
                    }
                } else {
                    resid = R.string.select_file_limit_size;
                }
                // Reached only with resid set to either the ppt tip or the size limit.
                showShortToast(resid);
                return;
            }
            case 1: {
                ContactItem item = (ContactItem) object;
                // TreeScanTask fills the group passed in the message and looks up its row when it
                // finishes, so a further click before then does not change which row it fills.
                clickedPosition = position;
                rootTreeItem = item;
                currentItem = null;
                final List<FileData.FileItem> subItems = rootTreeItem.getSubItems();
                // Three outcomes: an open group collapses, a group with loaded children expands at
                // once, and one with no children yet is scanned first and then expanded by
                // TreeScanTask.
                if (rootTreeItem.isExpanded()) {
                    adapter.collapse(position, true);
                } else if (subItems == null || subItems.isEmpty()) {
                    showLoadingRes(R.string.loading_data);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = rootTreeItem;
                    handler10.sendMessageDelayed(msg, 200);
                } else {
                    adapter.expand(position, true);
                }
                return;
            }
            case 2: {
                clickedPosition = position;
                FileData.FileItem item = (FileData.FileItem) object;
                rootTreeItem = null;
                currentItem = item;
                final List<FileData.FileItem> subItems = currentItem.getSubItems();
                // Same three outcomes for a nested folder, scanned by ItemScanTask through message
                // 3; its loading text is shown in handleMessage.
                if (currentItem.isExpanded()) {
                    adapter.collapse(position, true);
                } else if (subItems == null || subItems.isEmpty()) {
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = currentItem;
                    handler10.sendMessageDelayed(msg, 200);
                } else {
                    adapter.expand(position, true);
                }
                return;
            }
            default:
                return;
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A null data list starts the adapter empty, so the empty view shows until data arrives.
        adapter = new FileAdapter(null);
        // clickListener serves the icon and play buttons, which reach onClick; the item listener
        // serves taps on whole rows.
        adapter.setClickListener(this);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        // showEmptyView must come before updateEmptyView, which reads the empty view it installs.
        showEmptyView();
        updateEmptyView();
    }

    @Override
    protected int popFragment() {
        return R.layout.recycler_view_no_title;
    }

    /**
     * 获取空数据时显示的主要文字
     *
     * @return 资源 ID
     */
    protected int getEmptyTitleRes() {
        // Mirrors getEmptyIconRes: 1 and 2 have their own text, any other type uses
        // empty_music_title.
        final int emptyTitleRes;
        if (1 == fileType) {
            emptyTitleRes = R.string.empty_video_title;
        } else if (2 == fileType) {
            emptyTitleRes = R.string.empty_file_title;
        } else {
            emptyTitleRes = R.string.empty_music_title;
        }
        return emptyTitleRes;
    }

    /**
     * Scans one top-level group's folder on a background thread; setGroup and setItem must both be
     * called before execution, and handleMessage passes the group and its item.
     */
    private class TreeScanTask extends AsyncTask {

        private final Activity activity = getActivity();
        private FileData.FileItem item;
        private ContactItem group;

        public void setGroup(ContactItem group) {
            this.group = group;
        }

        public void setItem(FileData.FileItem item) {
            this.item = item;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Folders and files come from one level of the folder; only subfolders holding a match
            // somewhere below are kept.
            FileData.FileItem item1 = item;
            String id = item1.getPath();
            File root = new File(id);
            if (root.exists()) {
                List<File> files = new ArrayList<File>();
                List<File> dirs = new ArrayList<File>();
                collectFiles(root, files, dirs);

                if (!dirs.isEmpty()) {
                    for (File f : dirs) {
                        final FileData.FileItem i = new FileData.FileItem();
                        i.setPath(f.getAbsolutePath());
                        i.setId(f.getAbsolutePath().replaceAll("/", ""));
                        i.setName(f.getName());
                        i.setSize(String.valueOf(f.length()));
                        i.setFolder(true);
                        i.setFileType(getFileType());
                        // Folder children sit one level deeper than the parent, which the adapter
                        // turns into indentation; file children get no level set here.
                        i.setLevel(item1.getLevel() + 1);
                        i.setLastModified(f.lastModified());
                        // Children go onto the group this task was given, whose item is item.
                        // Folders are added before files, so they list first.
                        group.addSubItem(i);
                    }
                }

                if (!files.isEmpty()) {
                    for (File f : files) {
                        final FileData.FileItem i = new FileData.FileItem();
                        i.setPath(f.getAbsolutePath());
                        i.setId(f.getAbsolutePath().replaceAll("/", ""));
                        i.setName(f.getName());
                        i.setSize(String.valueOf(f.length()));
                        i.setFolder(false);
                        i.setFileType(getFileType());
                        i.setLastModified(f.lastModified());
                        group.addSubItem(i);
                    }
                }

                // Children are added on the background thread; expanding, which changes the
                // adapter's list, is posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // indexOf returns -1 when a rescan has replaced the data since the click,
                        // and then nothing is expanded.
                        int groupPosition = adapter.getData().indexOf(group);
                        if (groupPosition >= 0 && Utility.isNotEmpty(group.getSubItems())) {
                            adapter.expand(groupPosition, true);
                        }
                        dismissProgress();
                    }
                });
            }

            return null;
        }
    }

    /**
     * Same scan as TreeScanTask for a nested folder row, except that children go onto the FileItem
     * itself and that item's row is expanded on the UI thread.
     */
    private class ItemScanTask extends AsyncTask {

        private final Activity activity = getActivity();
        private FileData.FileItem item;

        public void setItem(FileData.FileItem item) {
            this.item = item;
        }

        @Override
        protected Object doInBackground(Object... params) {
            FileData.FileItem item1 = item;
            String id = item1.getPath();
            File root = new File(id);
            if (root.exists()) {
                List<File> files = new ArrayList<File>();
                List<File> dirs = new ArrayList<File>();
                collectFiles(root, files, dirs);

                if (!dirs.isEmpty()) {
                    for (File f : dirs) {
                        final FileData.FileItem i = new FileData.FileItem();
                        i.setPath(f.getAbsolutePath());
                        i.setId(f.getAbsolutePath().replaceAll("/", ""));
                        i.setName(f.getName());
                        i.setSize(String.valueOf(f.length()));
                        i.setFolder(true);
                        i.setFileType(getFileType());
                        // A folder at level 1 gives children at level 2, which convert draws with
                        // four spaces before "└".
                        i.setLevel(item1.getLevel() + 1);
                        i.setLastModified(f.lastModified());
                        item1.addSubItem(i);
                    }
                }

                if (!files.isEmpty()) {
                    for (File f : files) {
                        final FileData.FileItem i = new FileData.FileItem();
                        i.setPath(f.getAbsolutePath());
                        i.setId(f.getAbsolutePath().replaceAll("/", ""));
                        i.setName(f.getName());
                        i.setSize(String.valueOf(f.length()));
                        i.setFolder(false);
                        i.setFileType(getFileType());
                        i.setLastModified(f.lastModified());
                        item1.addSubItem(i);
                    }
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Looked up by indexOf in the adapter data; -1 means the row is no longer
                        // listed and nothing expands.
                        int itemPosition = adapter.getData().indexOf(item);
                        if (itemPosition >= 0 && Utility.isNotEmpty(item.getSubItems())) {
                            adapter.expand(itemPosition, true);
                        }
                        dismissProgress();
                    }
                });
            }

            return null;
        }
    }

    /**
     * Draws three view types from one flat list of MultiItemEntity rows: 0 file rows with checkbox
     * and icon, 1 group rows and 2 nested folder rows with an arrow; expand and collapse come from
     * BaseMultiItemQuickAdapter.
     */
    public class FileAdapter<E extends MultiItemEntity> extends BaseMultiItemQuickAdapter<E, BaseViewHolder> {

        /**
         * Set to the fragment, which handles taps on icon_wrapper and play.
         */
        private View.OnClickListener clickListener;
        /**
         * Same list object as the fragment's selectedPaths; checked in convert for each file row.
         */
        private ArrayList<String> selectedPaths;
        /**
         * Options for showing video thumbnails: the bg_course_doc color stands in while loading,
         * for an empty uri and on failure, and images are scaled exactly to the view.
         */
        com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
        private Resources resources;
        /**
         * Thumbnail size in pixels, read once from the dimensions list_icon_large_width and
         * list_icon_large_size.
         */
        private int thumbWidth;
        private int thumbHeight;

        /**
         * init layout
         */
        public FileAdapter(List<E> data) {
            super(data);
            // Types 1 and 2 share one layout with a key text and an arrow; type 0 uses the file
            // row layout.
            addItemType(1, R.layout.pref_item_a);
            addItemType(2, R.layout.pref_item_a);
            addItemType(0, R.layout.choose_file_item);
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
            builder.resetViewBeforeLoading(true);
            builder.cacheInMemory(true);
            builder.considerExifParams(true);
            builder.imageScaleType(ImageScaleType.EXACTLY);
            builder.showImageOnLoading(R.color.bg_course_doc);
            builder.showImageForEmptyUri(R.color.bg_course_doc);
            builder.showImageOnFail(R.color.bg_course_doc);
            imageOptions = builder.build();
            resources = getResources();
            thumbWidth = resources.getDimensionPixelOffset(R.dimen.list_icon_large_width);
            thumbHeight = resources.getDimensionPixelOffset(R.dimen.list_icon_large_size);
        }

        /**
         * Takes a frame of the video at the given kind, then crops and scales it to width by
         * height; OPTIONS_RECYCLE_INPUT frees the full-size frame after scaling.
         */
        private Bitmap createThumbnail(String filePath, int width, int height, int kind) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            return bitmap;
        }

        /**
         * Cache file name for a video's thumbnail, keyed by item id, e.g. id "sdcardclip.mp4"
         * gives "video_thumb_sdcardclip.mp4" inside MGApp.getFileDir().
         */
        private String thumbnailFileName(String fileName) {
            return "video_thumb_" + fileName;
        }

        /**
         * Uses MICRO_KIND for the frame and the list icon size for the result; called from the
         * ThumbnailTask background thread.
         */
        public Bitmap loadThumbnail(String filePath) {
            return createThumbnail(filePath, thumbWidth, thumbHeight, Images.Thumbnails.MICRO_KIND);
        }

        public void setClickListener(View.OnClickListener listener) {
            clickListener = listener;
        }

        /**
         * load data by multi layout
         */
        @Override
        protected void convert(BaseViewHolder helper, E item) {
            switch (item.getItemType()) {
                case 0: {
                    FileData.FileItem view = (FileData.FileItem) item;
                    CheckBox checkBox = (CheckBox) helper.getView(R.id.checkbox);
                    ImageView imageView = (ImageView) helper.getView(R.id.icon_wrapper);
                    ImageView playView = (ImageView) helper.getView(R.id.play);
                    TextView fileTypeView = (TextView) helper.getView(R.id.file_type);
                    TextView textView = (TextView) helper.getView(R.id.file_name);
                    TextView timeTextView = (TextView) helper.getView(R.id.time);

                    int ft = view.getFileType();
                    String name = view.getName();
                    String ext = Utility.getFileExtension(name);
                    // The path goes under a keyed tag so ThumbnailTask can later tell whether this
                    // recycled ImageView still shows the same file.
                    imageView.setTag(R.id.tag_file_bitmap, view.getPath());

                    String s = null;
                    // Size must be a decimal string, as the scan tasks store file.length(); an
                    // empty size shows no size.
                    if (!StringUtils.isEmpty(view.getSize())) {
                        s = Utility.bytesToSize(Long.parseLong(view.getSize()));
                    }
                    String timeTemp = null;
                    // A lastModified of 0 means no time is shown.
                    if (view.getLastModified() != 0) {
                        timeTemp = TimeFormatUtil.formatDateMinute(view.getLastModified());
                    }
                    textView.setText(StringUtils.nullToEmpty(name));
                    String texts = "";
                    // Meta line: time alone, size alone, or both through file_size_time_fmt with
                    // time first and size second.
                    if (!StringUtils.isEmpty(timeTemp) && (StringUtils.isEmpty(s))) {
                        texts = StringUtils.nullToEmpty(timeTemp);
                        timeTextView.setText(texts);
                    } else if (StringUtils.isEmpty(timeTemp) && !StringUtils.isEmpty(s)) {
                        texts = s;
                        timeTextView.setText(texts);
                    } else if (!(StringUtils.isEmpty(timeTemp) || StringUtils.isEmpty(timeTemp))) {
                        texts = getString(R.string.file_size_time_fmt, timeTemp, s);
                        timeTextView.setText(texts);
                    } else {
                        texts = "";
                        timeTextView.setText(texts);
                    }

                    int defaultRes = R.color.bg_course_doc;
                    // Type 1 rows show a thumbnail: a cached file from an earlier run is reused,
                    // otherwise ThumbnailTask makes and saves one and the placeholder shows
                    // meanwhile.
                    if (1 == ft) {
                        if (StringUtils.isEmpty(view.getThumbnail())) {
                            File file = new File(MGApp.getFileDir(), thumbnailFileName(view.getId()));
                            if (file.exists()) {
                                view.setThumbnail(MGApp.getFileDir() + "/" + thumbnailFileName(view.getId()));
                            } else {
                                new ThumbnailTask(imageView, view.getPath(), view.getId()).execute();
                            }
                        }
                        ImageLoaderUtils.displayImageOrPlaceholder(imageView, view.getThumbnail(), imageOptions, null, defaultRes);
                        playView.setVisibility(View.VISIBLE);
                        fileTypeView.setVisibility(View.GONE);
                    } else {
                        // Other types get a color block chosen by extension with the extension
                        // text over it, e.g. extension "pdf" gives bg_course_ppt and the label
                        // "PDF".
                        if ("doc".equals(ext) || "docx".equals(ext) || "mp3".equals(ext)) {
                            defaultRes = R.color.bg_course_doc;
                        } else if ("pdf".equals(ext) || "avi".equals(ext) || "ppt".equals(ext)) {
                            defaultRes = R.color.bg_course_ppt;
                        } else if("xlsx".equals(ext) || "amr".equals(ext) || "aac".equals(ext)){
                            defaultRes = R.color.bg_course_aac;    
                        } else if ("jpeg".equals(ext) || "jpg".equals(ext) || "txt".equals(ext) || "png".equals(ext) || "gif".equals(ext)) {
                            defaultRes = R.color.bg_course_jpg;
                        } else if ("zip".equals(ext) || "apk".equals(ext) || "rar".equals(ext) || "zip".equals(ext)) {
                            defaultRes = R.color.bg_course_zip;
                        } else {
                            defaultRes = R.color.bg_course_other;
                        }
                        imageView.setImageResource(defaultRes);
                        playView.setVisibility(View.GONE);
                        fileTypeView.setVisibility(View.VISIBLE);
                        fileTypeView.setText(StringUtils.isEmpty(ext) ? "" : ext.toUpperCase());
                    }

                    // The plain tag holds the item for onClick and leaves the keyed path tag set
                    // above untouched.
                    imageView.setOnClickListener(clickListener);
                    imageView.setTag(view);

                    playView.setOnClickListener(clickListener);
                    playView.setTag(view);

                    // Checked only when selectedPaths holds this item's id.
                    checkBox.setChecked(selectedPaths != null && selectedPaths.contains(view.getId()));
                }
                break;
                case 1: {
                    ContactItem contactItem = (ContactItem) item;
                    helper.setText(R.id.key, contactItem.item.getName());
                    int resId = R.drawable.ic_bottom_arrow;
                    // Arrow points down while the group is expanded and up while collapsed.
                    if (!contactItem.isExpanded()) {
                        resId = R.drawable.ic_up_arrow;
                    }
                    helper.setImageResource(R.id.arrow, resId);
                }
                break;
                case 2: {
                    FileData.FileItem fileItem = (FileData.FileItem) item;
                    StringBuilder spaceStringBuilder = new StringBuilder();
                    // Two spaces per level, then "└", e.g. level 2 gives "    └name".
                    for (int i = 0; i < fileItem.getLevel(); i++) {
                        spaceStringBuilder.append("  ");
                    }
                    helper.setText(R.id.key, spaceStringBuilder.append("└").append(StringUtils.nullToEmpty(fileItem.getName())).toString());
                    int resId = R.drawable.ic_bottom_arrow;
                    if (!fileItem.isExpanded()) {
                        resId = R.drawable.ic_up_arrow;
                    }
                    helper.setImageResource(R.id.arrow, resId);
                }
                break;
                default:
                    break;
            }
        }

        public void setSelectedPaths(ArrayList<String> selectedPaths) {
            this.selectedPaths = selectedPaths;
        }

        /**
         * Makes one video thumbnail off the main thread and hands the bitmap to a Handler that
         * saves and shows it.
         */
        class ThumbnailTask extends AsyncTask {

            /**
             * The Handler binds to the thread that creates the task, the one running convert, so
             * handleMessage runs there.
             */
            Handler handler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    // Skips the work once the fragment is no longer added.
                    if (!isAdded()) {
                        return false;
                    }
                    // Rows are recycled: if the ImageView now shows a different path, this bitmap
                    // is neither saved nor shown.
                    final String old = (String) imageView.getTag(R.id.tag_file_bitmap);
                    if (StringUtils.isEqual(old, filePath)) {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        // Saved first, then shown from the saved file, because saveBitmap recycles
                        // the bitmap.
                        saveBitmap(bitmap, thumbnailFileName(fileName));
                        ImageLoaderUtils.displayImageOrPlaceholder(imageView, MGApp.getFileDir() + "/" + thumbnailFileName(fileName), imageOptions, null, R.color.bg_course_doc);
                    }
                    return true;
                }
            });
            ImageView imageView;
            String filePath;
            String fileName;

            public ThumbnailTask(ImageView imageView, String filePath, String fileName) {
                this.imageView = imageView;
                this.filePath = filePath;
                this.fileName = fileName;
            }

            /**
             * Replaces any older file with the same name, writes the bitmap as PNG and recycles it
             * in finally, so bm must not be used after this call.
             */
            public void saveBitmap(Bitmap bm, String fileName) {
                File f = new File(MGApp.getFileDir(), fileName);
                if (f.exists()) {
                    f.delete();
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(f);
                    bm.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Covers the paths where an exception skipped the close inside try.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    bm.recycle();
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // A null bitmap, when no frame could be read, ends the task without sending a
                // message.
                Bitmap bitmap = loadThumbnail(filePath);
                if (bitmap == null) {
                    return null;
                }

                Message msg = handler.obtainMessage();
                msg.obj = bitmap;
                handler.sendMessage(msg);

                return null;
            }
        }

    }
}
