/*
 * Shows a course's related media files in a RecyclerView, each card with a cover, the file name
 * and a read count. setItems swaps the backing list and redraws everything. The holders bind by
 * position into that same list. Tapping a card routes on the file's type string: photos open an
 * image viewer, audio, url and video open the media player, and files open a download viewer.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.MediaFile;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewFile;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

//关联资源
public class CourseRelatedAdapter extends RecyclerView.Adapter<CourseRelatedAdapter.CourseRelatedViewHolder> {

    /**
     * Starts as an empty list so getItemCount is 0 before setItems is called.
     */
    private List<MediaFile> items =new ArrayList<>();

    @Override
    public void onBindViewHolder(@NonNull CourseRelatedViewHolder holder, int position) {
        holder.bind(position);
    }


    public void setItems(List<MediaFile> list) {
        // The given list is stored by reference, not copied, and a null list would make
        // getItemCount fail.
        this.items = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public CourseRelatedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view is inflated without attaching it to parent; RecyclerView adds it itself.
        return new CourseRelatedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_course_related, parent, false));
    }

    class CourseRelatedViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final TextView countView;
        private final ImageView picView;

        private final View view;

        CourseRelatedViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            nameView = (TextView) view.findViewById(R.id.tv_name);
            countView = (TextView) view.findViewById(R.id.tv_count);
            picView = (ImageView) view.findViewById(R.id.iv_pic);
        }

        void bind(int position) {
            final MediaFile item = items.get(position);

            // The cover comes from the remark field, except for photos, whose own file id is used
            // as the image. The drawable is the placeholder while the image loads.
            String url = item.getRemark();
            if ("photo".equals(item.getType())) {
                url = item.getFileId();
            }
            ImageLoader.displayImage(itemView.getContext(), url, picView, R.drawable.bg_default_class_cover_image);
            // A new listener is set on each bind and captures the final item. A recycled card
            // therefore opens the file it currently shows, not the one it was first created for.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // Starts at a value no case below uses, so an unlisted type string falls
                    // through to the default branch and the tap does nothing.
                    char c = 65535;
                    // 1.根据附件类型选择跳转路由
                    String type = item.getType();
                    switch (type) {
                        case "photo":
                            c = 0;
                            break;
                        case "audio":
                            c = 1;
                            break;
                        case "url":
                            c = 2;
                            break;
                        case "video":
                            c = 3;
                            break;
                        case "file":
                            c = 4;
                            break;
                    }
                    switch (c) {
                        case 0:
                            // 查看图片
                            final ViewImage i = new ViewImage();
                            i.setRemoteUri(item.getFileId());
                            final ArrayList<ViewImage> images = new ArrayList<>();
                            images.add(i);
                            // The viewer gets a one-element list and opens at index 0, with saving
                            // allowed through the intent flag.
                            intent = ViewImages.newIntentForImages(view.getContext(), images, 0);
                            ViewImages.putSaveEnabled(intent, true);
                            view.getContext().startActivity(intent);
                            break;
                        case 3:
                        case 2:
                        case 1:
                            // 跳转到媒体播放
                            String fileId = item.getFileId();
                            // Ids that are not already full http addresses are turned into paths
                            // and resolved through ApiUrls; for example "a.mp4" becomes "/a.mp4"
                            // before getFileUrl builds the address.
                            if (!fileId.startsWith("http")) {
                                fileId = "/" + fileId;
                                fileId = ApiUrls.getFileUrl(fileId);
                            }
                            fileId = StringUtil.emptyIfNull(fileId);
                            intent = VideoPlayer.newLocalIntent(view.getContext(), fileId, item.getFileName());
                            // This extra tells the player the playback started from a
                            // related-course item.
                            intent.putExtra("form_course_related", true);
                            view.getContext().startActivity(intent);
                            break;
                        case 4:
                            // 文件查看
                            intent = ViewFile.newIntentWithDownload(view.getContext(), null, null, ApiUrls.getFullUrl(item.getFileId()), null, item.getFileName(), 0L);
                            view.getContext().startActivity(intent);
                            break;
                        default:
                            break;
                    }
                }
            });

            nameView.setText(item.getFileName());
            // String.valueOf turns the read count into text; setText with a number alone would be
            // taken as a resource id.
            countView.setText(String.valueOf(item.getReadCount()));
        }
    }
}
