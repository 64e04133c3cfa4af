package cn.soldalix.groups.logic.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.Loader;

import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.GsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Files picked on the device: the item and list types the choosers pass around as JSON, and the
 * loaders that read documents, videos and music from the media store.
 */
public class FileData {

    /** Type values of FileItem, as the pickers and forms read them: 1 a video (3 a video inserted by a form). */
    public static final int TYPE_FILE = 0;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 0;

    public static class FileItem {
        public String id;
        private String name;
        private String path;
        /** Size in bytes as decimal text. */
        private String size;
        private int type;
        /** Length of audio or video in milliseconds. */
        private long duration;
        private String fileId;
        private String fileName;
        private String fileSize;
        private int fileType;
        private boolean folder;
        private long lastModified;
        private int level;
        private boolean expanded;
        private String thumbnail;
        private String thumbPath;
        private String json;
        private String mediaJson;
        private String cover;
        private String title;
        private String url;
        private transient List<FileItem> subItems;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        /** The local file of the item: its path. */
        public String getLocalPath() {
            return path;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileSize() {
            return fileSize;
        }

        public void setFileSize(String fileSize) {
            this.fileSize = fileSize;
        }

        public int getFileType() {
            return fileType;
        }

        public void setFileType(int fileType) {
            this.fileType = fileType;
        }

        public boolean isFolder() {
            return folder;
        }

        public void setFolder(boolean folder) {
            this.folder = folder;
        }

        public long getLastModified() {
            return lastModified;
        }

        public void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        /** Children of a folder item, in the order they were added. */
        public List<FileItem> getSubItems() {
            return subItems;
        }

        public void addSubItem(FileItem item) {
            if (subItems == null) {
                subItems = new ArrayList<FileItem>();
            }
            subItems.add(item);
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        public String getThumbPath() {
            return thumbPath != null ? thumbPath : cover;
        }

        public String getJson() {
            return json;
        }

        public void setJson(String json) {
            this.json = json;
        }

        public String getMediaJson() {
            return mediaJson;
        }

        public void setMediaJson(String mediaJson) {
            this.mediaJson = mediaJson;
        }

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /** A list of picked files with an optional text, passed between screens as JSON. */
    public static class FileItemList {
        private String content;
        private ArrayList<FileItem> items;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public ArrayList<FileItem> getItems() {
            return items;
        }

        public void setItems(List<FileItem> items) {
            this.items = items == null || items instanceof ArrayList ? (ArrayList<FileItem>) items
                    : new ArrayList<FileItem>(items);
        }

        public String toJson() {
            return GsonUtil.getGson().toJson(this);
        }

        public String serialize() {
            return toJson();
        }

        /** Null for empty or malformed text. */
        public static FileItemList fromJson(String json) {
            if (json == null || json.length() == 0) {
                return null;
            }
            try {
                return GsonUtil.getGson().fromJson(json, FileItemList.class);
            } catch (RuntimeException e) {
                return null;
            }
        }

        public static FileItemList parse(String text) {
            return fromJson(text);
        }
    }

    /**
     * Reads files of the external media store. Subclasses choose the rows; every row whose file
     * exists becomes an item, newest first.
     */
    abstract static class MediaLoader extends ListLoader<FileItem> {

        MediaLoader(Context context) {
            super(context);
        }

        abstract Uri getUri();

        abstract String getSelection();

        abstract String[] getSelectionArgs();

        abstract int getItemType();

        @Override
        protected Loader<ArrayList<FileItem>>.ForceLoadContentObserver createObserver() {
            ForceLoadContentObserver observer = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(getUri(), true, observer);
            return observer;
        }

        @Override
        public ArrayList<FileItem> loadInBackground() {
            ArrayList<FileItem> list = new ArrayList<FileItem>();
            Cursor c = null;
            try {
                c = getContext().getContentResolver().query(getUri(), null, getSelection(), getSelectionArgs(),
                        MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
                while (c != null && c.moveToNext()) {
                    String path = string(c, MediaStore.MediaColumns.DATA);
                    if (path == null || !new File(path).exists()) {
                        continue;
                    }
                    FileItem item = new FileItem();
                    item.setId(string(c, MediaStore.MediaColumns._ID));
                    item.setPath(path);
                    String name = string(c, MediaStore.MediaColumns.DISPLAY_NAME);
                    item.setName(name != null ? name : new File(path).getName());
                    item.setSize(String.valueOf(new File(path).length()));
                    item.setLastModified(new File(path).lastModified());
                    item.setType(getItemType());
                    int i = c.getColumnIndex("duration");
                    if (i >= 0 && !c.isNull(i)) {
                        item.setDuration(c.getLong(i));
                    }
                    list.add(item);
                }
            } catch (RuntimeException e) {
                // No readable media store (no permission): an empty list.
            } finally {
                ContentQueries.closeQuietly(c);
            }
            return list;
        }

        private static String string(Cursor c, String column) {
            int i = c.getColumnIndex(column);
            return i < 0 || c.isNull(i) ? null : c.getString(i);
        }
    }

    /** Office documents, PDF and text files. */
    public static class FileLoader extends MediaLoader {

        private static final String[] EXTENSIONS = {"%.doc", "%.docx", "%.xls", "%.xlsx", "%.ppt", "%.pptx", "%.pdf", "%.txt"};

        public FileLoader(Context context) {
            super(context);
        }

        @Override
        Uri getUri() {
            return MediaStore.Files.getContentUri("external");
        }

        @Override
        String getSelection() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < EXTENSIONS.length; i++) {
                sb.append(i == 0 ? "" : " OR ").append(MediaStore.MediaColumns.DATA).append(" LIKE ?");
            }
            return sb.toString();
        }

        @Override
        String[] getSelectionArgs() {
            return EXTENSIONS;
        }

        @Override
        int getItemType() {
            return TYPE_FILE;
        }
    }

    public static class VideoLoader extends MediaLoader {

        public VideoLoader(Context context) {
            super(context);
        }

        @Override
        Uri getUri() {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        @Override
        String getSelection() {
            return null;
        }

        @Override
        String[] getSelectionArgs() {
            return null;
        }

        @Override
        int getItemType() {
            return TYPE_VIDEO;
        }
    }

    /** Music files. */
    public static class FileLoader2 extends MediaLoader {

        public FileLoader2(Context context) {
            super(context);
        }

        @Override
        Uri getUri() {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        @Override
        String getSelection() {
            return MediaStore.Audio.Media.IS_MUSIC + "!=0";
        }

        @Override
        String[] getSelectionArgs() {
            return null;
        }

        @Override
        int getItemType() {
            return TYPE_AUDIO;
        }
    }
}
