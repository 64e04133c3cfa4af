/*
 * Shows a list of file attachments, one row per FileItem with an icon, a name, an optional size
 * and a delete button. setDataList keeps a reference to the caller's list and hands it to a lazily
 * created adapter. Each row's delete button routes back to this view's onClick, which removes the
 * tagged item from that same list, notifies the FileDeleteListener and refreshes the adapter.
 * Whether rows get a delete button at all is fixed when the adapter is first created.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.ExtendListView;

import java.util.List;

/**
 * 文件列表
 */
public class MessageFileListView extends ExtendListView implements View.OnClickListener {

    private Context context;
    /** 文件信息列表 */
    private List<FileData.FileItem> fileInfos;
    private FileAdapter fileAdapter;
    private boolean deletedEnabled = true;
    /**
     * Optional; when it is null, a delete still removes the item and refreshes the list.
     */
    FileDeleteListener deleteListener;

    public MessageFileListView(Context context) {
        super(context);
        this.context = context;
    }

    public MessageFileListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MessageFileListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Created once, and deletedEnabled is read only here, so setDeletedEnable has to be called
     * before the first setDataList to take effect. With deletion disabled the adapter gets a null
     * click listener and hides every delete button.
     */
    private FileAdapter getFileAdapter() {
        if (fileAdapter == null) {
            fileAdapter = deletedEnabled ? new FileAdapter(context, this) : new FileAdapter(context, null);
        }

        return fileAdapter;
    }

    public List<FileData.FileItem> getFileInfos() {
        return fileInfos;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.del) {
            FileData.FileItem tag = (FileData.FileItem) v.getTag();
            if (tag == null)
                return;

            if (fileInfos == null)
                return;

            // This removes the item from the very list passed to setDataList, so the caller sees
            // the same change; the listener is then given the removed item.
            fileInfos.remove(tag);
            if (deleteListener != null) {
                deleteListener.onFileDelete(tag);
            }

            FileAdapter adapter = getFileAdapter();
            adapter.setData(fileInfos);
            adapter.notifyDataSetChanged();
        }
    }

    public void setDataList(List<FileData.FileItem> fileDataList) {
        this.fileInfos = fileDataList;
        // setAdapter runs on every call, but getFileAdapter returns the same instance each time.
        setAdapter(getFileAdapter());
        FileAdapter adapter = getFileAdapter();
        adapter.setData(fileInfos);
        adapter.notifyDataSetChanged();
    }

    public void setDeletedEnable(boolean enable) {
        this.deletedEnabled = enable;
    }

    public void setFileDeleteEvent(FileDeleteListener listener) {
        this.deleteListener = listener;
    }

    private class FileAdapter extends BaseListAdapter2<FileData.FileItem> {

        private View.OnClickListener clickListener;

        public FileAdapter(Context context, View.OnClickListener clickListener) {
            super(context);
            this.clickListener = clickListener;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v;
            if (convertView == null) {
                holder = new ViewHolder();
                // Listener wiring and button visibility are set only on freshly inflated rows;
                // recycled rows keep them, and they stay correct because the adapter's listener
                // never changes.
                v = getInflater().inflate(R.layout.publish_message_file_item, parent, false);
                holder.icon = (ImageView) v.findViewById(R.id.icon);
                holder.title = (TextView) v.findViewById(R.id.title);
                holder.size = (TextView) v.findViewById(R.id.size);
                holder.deleteButton = (ImageView) v.findViewById(R.id.del);

                if (clickListener != null) {
                    holder.deleteButton.setOnClickListener(clickListener);
                } else {
                    holder.deleteButton.setVisibility(GONE);
                }
                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                v = convertView;
            }
            FileData.FileItem item = getItem(position);
            // 3 表示视频
            if (3 == item.getType()) {
                String thumbnailPath = item.getThumbnail();
                if (StringUtils.isNotEmpty(thumbnailPath)) {
                    ImageLoader.displayImage(getContext(), thumbnailPath, holder.icon);
                } else {
                    ImageLoader.displayResource(getContext(), R.drawable.ic_video_default, holder.icon);
                }
                holder.title.setText(item.getName());
                holder.size.setVisibility(GONE);
            } else {
                // Other files get an icon picked from the extension of their name.
                String fileExtension = Utility.getFileExtension(item.getName());
                ImageLoader.displayResource(getContext(), Utility.getFileTypeIcon(fileExtension), holder.icon);
                holder.title.setText(item.getName());

                String sizeStr = null;
                // The size string must be a decimal byte count for Long.parseLong; bytesToSize
                // turns it into readable text, and an empty result hides the size field.
                if (!StringUtils.isEmpty(item.getSize())) {
                    sizeStr = Utility.bytesToSize(Long.parseLong(item.getSize()));
                }

                if (!StringUtils.isEmpty(sizeStr)) {
                    holder.size.setText(StringUtils.nullToEmpty(sizeStr));
                    holder.size.setVisibility(VISIBLE);
                } else {
                    holder.size.setVisibility(GONE);
                }
            }

            // The button is re-tagged on every bind, so a recycled row deletes the item it
            // currently shows.
            holder.deleteButton.setTag(item);

            return v;
        }

        public class ViewHolder {
            ImageView icon;
            TextView title;
            TextView size;
            ImageView deleteButton;
        }
    }

    public interface FileDeleteListener {

        void onFileDelete(FileData.FileItem item);

    }
}
