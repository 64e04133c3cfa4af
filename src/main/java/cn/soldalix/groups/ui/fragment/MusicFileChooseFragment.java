/*
 * Lists local files from a FileLoader2 as checkable rows and reports each tap as an add or a
 * remove to a FileChooseTabFragment callback. onActivityCreated starts loader id 1 and binds the
 * adapter that finishActivity creates lazily; onLoadFinished hands the loaded list to that adapter
 * and keeps it in items, which the search bar filters by name. The selection is a list of item ids
 * shared with the adapter, which checks a row when its id is in that list. For rows of type 1 the
 * adapter shows a video thumbnail, taken from a cached PNG in the app file directory or generated
 * by a background task that writes that PNG.
 */
package cn.soldalix.groups.ui.fragment;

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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.loader.FileData.FileItem;
import cn.soldalix.groups.logic.loader.FileData.FileLoader2;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择音乐文件
 */
@FragmentName("FileChooseMusicFragment")
public class MusicFileChooseFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<FileItem>>, View.OnClickListener {


    /**
     * Shared singleton that getMimeType uses to map extensions to MIME types.
     */
    public static MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

    /**
     * 文件加载器
     * */
    private FileLoader2 fileLoader;
    /**
     * 文件列表适配器
     * */
    private FileAdapter adapter;
    /**
     * 选中的文件列表
     * */
    private ArrayList<String> selectedPaths;

    /**
     * Full list from the last load; search reads from it and clearing the search restores it,
     * while the adapter may hold a filtered subset.
     */
    private ArrayList<FileItem> items;

    /**
     * When true, onItemClick only accepts items whose names contain "ppt".
     */
    private boolean pptOnly;

    private ListView listView;

    /**
     * 文件列表适配器.
     * */
    public class FileAdapter extends BaseListAdapter2<FileItem> {

        /**
         * Built once per adapter; the same placeholder colour shows while loading, for an empty
         * uri and on failure.
         */
        DisplayImageOptions displayOptions;

        private View.OnClickListener clickListener;

        /**
         * Target thumbnail size in pixels, read from dimens in the constructor.
         */
        private int thumbWidth;
        private int thumbHeight;
        private Resources resources;

        /**
         * Ids (not paths) of checked items; after setSelectedPaths this is the same list object as
         * the fragment's selectedPaths.
         */
        private ArrayList<String> checkedPaths;

        /**
         * 初始化文件列表适配器.
         *
         * @param context       {@link android.content.Context}
         * @param clickListener {@link android.view.View.OnClickListener}
         */
        public FileAdapter(Context context, View.OnClickListener clickListener) {
            super(context);
            this.clickListener = clickListener;
            DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
            builder.resetViewBeforeLoading(true);
            builder.cacheInMemory(true);
            builder.considerExifParams(true);
            builder.imageScaleType(ImageScaleType.EXACTLY);
            builder.showImageOnLoading(R.color.bg_course_doc);
            builder.showImageForEmptyUri(R.color.bg_course_doc);
            builder.showImageOnFail(R.color.bg_course_doc);
            displayOptions = builder.build();

            // Uses the enclosing fragment's resources, so the adapter has to be created while the
            // fragment is attached.
            resources = MusicFileChooseFragment.this.getResources();
            thumbWidth = resources.getDimensionPixelOffset(R.dimen.list_icon_large_width);
            thumbHeight = resources.getDimensionPixelOffset(R.dimen.list_icon_large_size);
        }

        /**
         * For example, id "42" gives "video_thumb_42"; getItemView and CacheThumbnailTask both use
         * this so the cache lookup and the save use the same file name.
         */
        private String thumbFileName(String fileName) {
            String prefix = "video_thumb_";
            return prefix + fileName;
        }

        /**
         * 在后台生成视频封面图, 缓存到文件后显示.
         */
        class CacheThumbnailTask extends AsyncTask<Object, Object, Object> {

            /**
             * imageView is the row icon, path is the video file, and thumbName is the item id used
             * to name the cache file.
             */
            public CacheThumbnailTask(ImageView imageView, String path, String thumbName) {
                this.imageView = imageView;
                this.path = path;
                this.thumbName = thumbName;

            }

            /**
             * Created as a field while the task is constructed in getItemView on the main thread,
             * so messages are handled on that thread and the callback can touch views.
             */
            Handler handler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message message) {
                    // Once the fragment is detached, the bitmap is neither saved nor displayed.
                    if (!isAdded()) {
                        return false;
                    }
                    Object tag = imageView.getTag(R.id.tag_file_bitmap);
                    // The row may have been recycled for another item while the frame was being
                    // extracted; the path tag set in getItemView is compared with this task's
                    // path, so only a view still showing this file is updated.
                    if (StringUtils.isEqual((String) tag, path)) {
                        // 能缓存则缓存
                       Bitmap bitmap=(Bitmap) message.obj;
                        saveBitmap(bitmap, thumbFileName(thumbName));
                        // Displays from the saved file path because saveBitmap recycles the
                        // bitmap; if the save failed, the loader falls back to the placeholder
                        // colour.
                        ImageLoaderUtils.displayImageOrPlaceholder(imageView,
                                String.valueOf(MGApp.getFileDir()) + "/" + thumbFileName(thumbName), displayOptions, null, R.color.bg_course_doc);
                    }
                    return true;
                }

            });

            // 视频封面图
            public void saveBitmap(Bitmap bitmap, String thumbFileName) {
                // An existing file with the same name is deleted and written again.
                File file = new File(MGApp.getFileDir(), thumbFileName);
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Recycled in every case, so after this call the bitmap cannot be shown
                    // directly.
                    bitmap.recycle();
                }
            }
            ImageView imageView;
            String path;
            String thumbName;
            @Override
            protected Object doInBackground(Object... params) {
                // When no frame can be extracted, nothing is posted and the icon keeps the
                // placeholder shown by displayImageOrPlaceholder.
                Bitmap bitmap = getVideoThumbnail(path);
                if (bitmap == null) {
                    return null;
                }
                Message message = handler.obtainMessage();
                message.obj=bitmap;
                handler.sendMessage(message);
                return null;
            }

        }

        /**
         * Extracts a frame of the given kind, then fits it to width x height;
         * OPTIONS_RECYCLE_INPUT frees the intermediate frame.
         */
        private Bitmap createVideoThumbnail(String uri, int width, int height, int kind) {
            return ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(uri, kind), width, height,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }

        public Bitmap getVideoThumbnail(String path) {
            return createVideoThumbnail(path, thumbWidth,
                    thumbHeight, MediaStore.Video.Thumbnails.MICRO_KIND);
        }
        @SuppressWarnings({"SuspiciousMethodCalls"})
        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a row is inflated only when convertView is null, and its child
            // views are cached in a ViewHolder set as its tag.
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = getInflater().inflate(
                        R.layout.choose_file_item, parent, false);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.icon = (ImageView) view.findViewById(R.id.icon_wrapper);
                holder.playButton = (ImageView)view.findViewById(R.id.play);
                holder.fileType=(TextView)view.findViewById(R.id.file_type);
                holder.fileName = (TextView) view.findViewById(R.id.file_name);
                holder.time = (TextView) view.findViewById(R.id.time);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            FileItem fileItem = getItem(position);
            int iconId;
            int fileType = fileItem.getType();
            String filePath = fileItem.getName();
            String subName = Utility.getFileExtension(filePath);
            // The path stored under tag_file_bitmap is what CacheThumbnailTask compares to detect
            // a recycled row; the plain tag set further down holds the FileItem used by clicks.
            holder.icon.setTag(R.id.tag_file_bitmap,fileItem.getPath());
            String fileSize = null;
            // The size string is parsed as a byte count, for example "2048", before bytesToSize
            // formats it; a non-numeric string makes Long.parseLong throw NumberFormatException.
            if (!StringUtils.isEmpty(fileItem.getSize())) {
                fileSize = Utility.bytesToSize(Long.parseLong(fileItem.getSize()));
            }

            String time = null;
            // A duration of 0 means no time text.
            if (fileItem.getDuration() != 0) {
                time = TimeFormatUtil.formatPlaybackTime(fileItem.getDuration());
            }

            holder.fileName.setText(StringUtils.emptyIfNull(filePath));
            // Time and size combine as follows: duration only shows the time, size only shows the
            // size, neither shows empty text, and both go through file_size_time_fmt.
            if (!StringUtils.isEmpty(time) && StringUtils.isEmpty(fileSize)) {
                holder.time.setText(StringUtils.emptyIfNull(time));
            } else if (StringUtils.isEmpty(time) && !StringUtils.isEmpty(fileSize)) {
                holder.time.setText(fileSize);
            } else if (StringUtils.isEmpty(time) || StringUtils.isEmpty(time)) {
                holder.time.setText("");
            } else {
                holder.time.setText(getString(R.string.file_size_time_fmt, time, fileSize));
            }

            // A row of any other type gets a colour block chosen by case-sensitive match of its
            // extension against the listed lowercase names, plus the extension as an upper-case
            // label. For example, "report.pdf" gives bg_course_ppt with "PDF", and an unlisted
            // extension gives bg_course_other.
            if (1 != fileType) {// 非视频文件
                if ("doc".equals(subName) || "docx".equals(subName)) {
                    iconId = R.color.bg_course_doc;
                } else if ("mp3".equals(subName)) {
                    iconId = R.color.bg_course_doc;
                } else if ("pdf".equals(subName)) {
                    iconId = R.color.bg_course_ppt;
                } else if ("avi".equals(subName)) {
                    iconId = R.color.bg_course_ppt;
                } else if ("ppt".equals(subName)) {
                    iconId = R.color.bg_course_ppt;
                } else if ("xlsx".equals(subName)) {
                    iconId = R.color.bg_course_aac;
                } else if ("amr".equals(subName)) {
                    iconId = R.color.bg_course_aac;
                } else if ("aac".equals(subName)) {
                    iconId = R.color.bg_course_aac;
                } else if ("jpeg".equals(subName)) {
                    iconId = R.color.bg_course_jpg;
                } else if ("jpg".equals(subName)) {
                    iconId = R.color.bg_course_jpg;
                } else if ("txt".equals(subName)) {
                    iconId = R.color.bg_course_jpg;
                } else if ("png".equals(subName)) {
                    iconId = R.color.bg_course_jpg;
                } else if ("gif".equals(subName)) {
                    iconId = R.color.bg_course_jpg;
                } else if ("zip".equals(subName)) {
                    iconId = R.color.bg_course_zip;
                } else if ("apk".equals(subName)) {
                    iconId = R.color.bg_course_zip;
                } else if ("rar".equals(subName)) {
                    iconId = R.color.bg_course_zip;
                } else if ("zip".equals(subName)) {
                    iconId = R.color.bg_course_zip;
                } else {
                    iconId = R.color.bg_course_other;
                }
                holder.icon.setImageResource(iconId);
                holder.playButton.setVisibility(View.GONE);

                // 文件类型
                holder.fileType.setVisibility(View.VISIBLE);
                holder.fileType.setText(!StringUtils.isEmpty(subName) ? subName.toUpperCase() : "");
            } else {
                // The lookup runs only while the item has no thumbnail; once the cached file is
                // found, its path is stored on the item, so later binds skip the file check.
                if(StringUtils.isEmpty(fileItem.getThumbnail())){
                        File mediaStorageDir = new File(MGApp.getFileDir(), thumbFileName(fileItem.getId()));
                    if (mediaStorageDir.exists()) {
                        fileItem.setThumbnail(MGApp.getFileDir() + "/" + thumbFileName(fileItem.getId()));
                    } else {
                        // With no cached file, each such bind starts a task until the PNG exists;
                        // the display call below shows the placeholder until the task finishes.
                        new CacheThumbnailTask(holder.icon, fileItem.getPath(), fileItem.getId()).execute();
                    }
                }
                ImageLoaderUtils.displayImageOrPlaceholder(holder.icon, fileItem.getThumbnail(), displayOptions, null, R.color.bg_course_doc);

                holder.playButton.setVisibility(View.VISIBLE);
                holder.fileType.setVisibility(View.GONE);
            }

            // The icon and the play button both route to the fragment's onClick, which opens the
            // file from the FileItem tag.
            holder.icon.setOnClickListener(clickListener);
            holder.icon.setTag(fileItem);

            holder.playButton.setOnClickListener(clickListener);
            holder.playButton.setTag(fileItem);

            // Checked when the item's id is in checkedPaths; a null list leaves every row
            // unchecked.
            holder.checkBox.setChecked(checkedPaths != null && checkedPaths.contains(fileItem.getId()));
            return view;
        }

        class ViewHolder {
            CheckBox checkBox;
            ImageView icon;
            ImageView playButton;
            TextView fileType;
            TextView fileName;
            TextView time;
        }

        /**
         * Stores the reference as given; callers call notifyDataSetChanged afterwards to redraw.
         */
        public void setCheckedPaths(ArrayList<String> checkedPaths) {
            this.checkedPaths = checkedPaths;
        }
    }

    /**
     * 所选文件列表器.
     * */
    private FileChooseTabFragment callback;

    /**
     * Overridable layout; the default one contains the search bar that onViewCreated looks up.
     */
    protected int getLayoutId() {
        return R.layout.list_view_with_searchbar;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        setupEmptyView(listView, getActivity());
        // popFragment decides whether the search bar gets a listener; when it returns false,
        // typing does not filter.
        if (popFragment()) {
            SearchBar searchBar = (SearchBar) view.findViewById(R.id.search_bar);
            searchBar.setOnSearchListener(new SearchBar.OnSearchListener() {
                @Override
                public void onSearchTextChanged(SearchBar view, String text) {
                    // Empty text or no loaded items leaves the list as it is. Matching is a
                    // case-sensitive substring test on the name, so "live" matches "live_01.mp3"
                    // but not "Live.mp3".
                    if (!StringUtils.isEmpty(text) && !Utility.isEmpty(items)) {
                        List<FileItem> tempItems = new ArrayList<FileItem>();
                        for (FileItem item : items) {
                            if (StringUtils.isNotEmpty(item.getName()) && item.getName().contains(text))
                                tempItems.add(item);
                        }
                        adapter.setData(tempItems);
                    }
                }

                @Override
                public void onSearchCleared(SearchBar view) {
                    // Restores the full list from the last load.
                    adapter.setData(items);
                }
            });
        }
    }

    protected boolean popFragment() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager loaderManager = getLoaderManager();
        // Id 1 is the only id onCreateLoader handles, and onDestroyView destroys the same id.
        loaderManager.initLoader(1, null, this);
        // Binds the lazily created adapter, the same instance onLoadFinished fills.
        listView.setAdapter(finishActivity());
    }

    /**
     * Also called after each tap to push the updated selection into the adapter and redraw the
     * checkboxes.
     */
    public void setSelectedPaths(ArrayList<String> paths) {
        this.selectedPaths = paths;
        if (adapter != null) {
            adapter.setCheckedPaths(selectedPaths);
            adapter.notifyDataSetChanged();
        }
    }

    public void setPptOnly(boolean pptOnly) {
        this.pptOnly = pptOnly;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<FileItem>> loader, ArrayList<FileItem> files) {
        FileAdapter adapter = finishActivity();
        adapter.setData(files);
        // Kept as the unfiltered source for search.
        items=files;
        if (selectedPaths != null) {
            adapter.setCheckedPaths(selectedPaths);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<FileItem>> loader) {

    }

    @Override
    public Loader<ArrayList<FileItem>> onCreateLoader(int i, Bundle bundle) {
        switch (i) {
            case 1: {
                // The first call builds the loader; a later call reuses it and marks its content
                // changed so that it loads again.
                if (fileLoader == null) {
                    fileLoader = new FileLoader2(getActivity());
                } else {
                    fileLoader.onContentChanged();
                }
                return fileLoader;
            }
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroyed along with the view, so the next onActivityCreated starts a new load through
        // onCreateLoader.
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // Taps on header rows are ignored.
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }

        // Without a callback, taps do not change the selection.
        if (callback == null) {
            return;
        }
        FileItem item = (FileItem) parent.getItemAtPosition(position);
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
        // 256 * 1024 * 1024 = 268,435,456 bytes; a file of that size or larger is refused with a
        // toast.
        if (file.length() >= 256 * 1024 * 1024) {// 不能超过256M
            showShortToast(R.string.select_file_limit_size);
            return;
        }
        // Checked against the display name: "slides.pptx" passes because it contains "ppt",
        // "notes.pdf" is refused, and an empty name skips the check.
        if (pptOnly) {
            String fileType = item.getName();
            if (!StringUtils.isEmpty(fileType)) {
                if (!fileType.contains("ppt") && !fileType.contains("pptx"))
                {
                    showShortToast(R.string.select_local_ppt_file_tip);
                    return;
                }
            }
        }
        // The selection is keyed by item id, the same key the adapter uses for its checkboxes.
        String name = item.getId();
        if (selectedPaths == null) {
            selectedPaths = new ArrayList<String>();
        }

        // Tapping a selected item deselects it and tells the callback to remove it; otherwise the
        // item is added and reported once.
        if (selectedPaths.contains(name)) {
            selectedPaths.remove(name);
            callback.removeSelectedFile(item);
        } else {
            selectedPaths.add(name);
            callback.addSelectedFile(item);
        }
        // Applies the list to the adapter again and redraws the checkboxes.
        setSelectedPaths(selectedPaths);
    }

    /**
     * Adds an empty view as a sibling of the list, filling the parent, and registers it so the
     * list shows it when the adapter has no rows. Returns without change when the list, its parent
     * or the inflated view is null.
     */
    public void setupEmptyView(ListView listView, Context context) {
        if (listView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) listView.getParent();
        if (parent == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View emptyView = LayoutInflater.from(context).inflate(R.layout.list_empty_view, listView, false);
        if (emptyView == null) {
            return;
        }
        UIAction.setEmptyIcon(emptyView, getEmptyIcon());
        UIAction.setEmptyTextRes(emptyView, getEmptyTitle());
        parent.addView(emptyView, layoutParams);
        listView.setEmptyView(emptyView);
    }

    /**
     * Overridable icon and title for the empty view.
     */
    protected int getEmptyIcon() {
        return R.drawable.ico_music;
    }

    protected int getEmptyTitle() {
        return R.string.empty_music_title;
    }

    protected ListView getListView() {
        return listView;
    }

    public void setCallback(FileChooseTabFragment tabFrgment) {
        this.callback = tabFrgment;
    }

    /**
     * Lazy getter for the single adapter; on first call it creates the adapter with this fragment
     * as click listener.
     */
    public FileAdapter finishActivity() {

        if (adapter == null) {
            adapter = new FileAdapter(getActivity(), this);
        }
        return adapter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_wrapper:
            case R.id.play: {
                // FileItem tag set in getItemView.
                FileItem item = (FileItem) v.getTag();
                if (item == null) {
                    return;
                }
                String name = item.getPath();
                File file = new File(name);
                openFile(getActivity(), file);
                break;
            }
        }
    }

    /**
     * After the toast, returns true for a null or missing file; returns false when no activity can
     * show the file, and true once the viewer is started. The intent takes its URI from
     * Utility.getFileUri and its type from getMimeType, with read permission granted.
     */
    public boolean openFile(Context context, File file) {
        if (file == null) {
            showShortToast(R.string.file_not_found);
            return true;
        } else if(!file.exists()){
            showShortToast(R.string.file_not_found);
            return true;
        }
        Intent filesIntent = new Intent();
        filesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        filesIntent.setAction(Intent.ACTION_VIEW);
        Utility.grantUriRead(filesIntent);
        filesIntent.setDataAndType(Utility.getFileUri(file.getPath()), getMimeType(file.getName()));
        PackageManager pm = context.getPackageManager();
             // Resolving first skips the launch when nothing handles the intent; the catch still
             // turns an ActivityNotFoundException from startActivity into the same toast.
             ResolveInfo  files = pm.resolveActivity(filesIntent,    PackageManager.MATCH_DEFAULT_ONLY);

        if (files == null) {
            showShortToast(R.string.file_can_not_open);
            return false;
        }
        try {
            context.startActivity(filesIntent);
        } catch (ActivityNotFoundException ex) {
            showShortToast(R.string.file_can_not_open);
            return false;
        }
        return true;
    }

    /**
     * Derives the type from the text after the last dot, lowercased. "Song.MP3" is looked up as
     * "mp3"; "noext", ".hidden" (dot at index 0) and "name." all give "*". "clip.flv" gets
     * "flv-application/octet-stream" when the map has no entry, and any other unknown extension
     * returns null.
     */
    public String getMimeType(String url) {
        if (StringUtils.isEmpty(url) || !url.contains("."))
            return "*";
        int start = url.lastIndexOf('.');
        if (start < 1)
            return "*";

        String typw = url.substring(start + 1).toLowerCase();
        if ("".equals(typw))
            return "*";
        String type;
        type = mimeTypeMap.getMimeTypeFromExtension(typw);
        if (StringUtils.isEmpty(type)) {
            if ("flv".equalsIgnoreCase(typw)) {
                type = "flv-application/octet-stream";
            }
        }
        return type;
    }

}
