/*
 * Lists the media files of one outline entry, each with its name, a type tag and colors that show
 * whether it has been read. A tap hands video, audio and url entries to the listener, opens photos
 * in the image viewer, and opens office files in a web page built from the file id. Whatever the
 * type, the item is then flagged read and its row is rebound.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.MediaFile2;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class CourseDirectoryDetailAdapter extends RecyclerView.Adapter<CourseDirectoryDetailAdapter.DetailViewHolder> {

    /**
     * Held by reference, so the read flag set on a tap changes the same MediaFile2 objects the
     * caller holds.
     */
    private List<MediaFile2> items;
    /**
     * Optional; video, audio and url taps do nothing when it is unset.
     */
    private OnDirectoryItemClickListener listener;

    public CourseDirectoryDetailAdapter(List<MediaFile2> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnDirectoryItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull DetailViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public DetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DetailViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_course_directory_detail, parent, false));
    }

    class DetailViewHolder extends RecyclerView.ViewHolder {

        private final View rootView;
        private final TextView nameView;
        private final TextView tagView;
        private final ConstraintLayout container;

        DetailViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            nameView = itemView.findViewById(R.id.tv_name);
            tagView = itemView.findViewById(R.id.tv_tag);
            container = itemView.findViewById(R.id.constraintLayout);
        }

        void bind(int position) {
            MediaFile2 item = items.get(position);
            String title = item.getFileName();
            // The listener is rebuilt on every bind and captures this bind's item and position.
            rootView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String remoteUrl;

                            // These three types are not opened here; the listener decides how to
                            // play or show them.
                            if (item.getType().equals("video") || item.getType().equals("audio") || (item.getType().equals("url"))) {
                                if (listener != null) {
                                    listener.onItemClick(item);
                                }
                            } else {
                                if (item.getType().equals("photo")) { // 图片
                                    ArrayList<ViewImage> vis = new ArrayList<>();
                                    ViewImage vi = new ViewImage();
                                    // Opens a one-image gallery whose remote uri is the file id,
                                    // starting at index 0, with saving enabled and the index bar
                                    // hidden.
                                    vi.setRemoteUri(item.getFileId());
                                    vis.add(vi);
                                    Intent intent = ViewImages.newIntentForImages(itemView.getContext(), vis, 0);
                                    ViewImages.putSaveEnabled(intent, true);
                                    ViewImages.putShowIndexBar(intent, false);
                                    itemView.getContext().startActivity(intent);
                                } else if (Utility.isOfficeFile(item.getType())) {
                                    // The file id fills the view path, and the same id and the
                                    // attachment uri are put on the intent.
                                    remoteUrl = ApiUrls.formatUrl("/commons/file/view/%1$s", item
                                            .getFileId());
                                    Intent intent = ViewWebPage.newIntent(v.getContext(), title, remoteUrl);
                                    ViewWebPage.putAttachmentId(intent, item.getFileId());
                                    ViewWebPage.putAttachmentUri(intent, ClassTreeContract.AttaUris.attaUri);
                                    v.getContext().startActivity(intent);
                                }
                            }
                            // Runs for every type, including types this handler opens nothing for,
                            // so any tap marks the item read.
                            item.setReaded("1");
                            // Rebinds only this row so its colors switch to the read scheme.
                            notifyItemChanged(position);
                        }
                    }
            );
            nameView.setText(title);
            // Only the exact value "0" counts as unread and gets the dark text on white; any other
            // value gets link_text colored text on the color_f5f5f5 background.
            nameView.setTextColor(item.getReaded().equals("0") ? rootView.getResources().getColor(R.color.text_333333_color) : rootView.getResources().getColor(R.color.link_text));
            container.setBackgroundColor(item.getReaded().equals("0")? rootView.getResources().getColor(R.color.white) : rootView.getResources().getColor(R.color.color_f5f5f5));
            // url entries share the video tag, while ppt and doc have their own; any other type
            // shows its extension, or nothing when that is null, on the doc tag shape.
            switch (item.getType()) {
                case "video":
                case "url":
                    tagView.setText(rootView.getContext().getResources().getString(R.string.file_video));
                    tagView.setBackgroundResource(R.drawable.bg_tag_video_shape);
                    break;
                case "audio":
                    tagView.setText(rootView.getContext().getResources().getString(R.string.content_audio));
                    tagView.setBackgroundResource(R.drawable.bg_tag_voice_shape);
                    break;

                case "ppt":
                    tagView.setText(rootView.getContext().getResources().getString(R.string.content_ppt));
                    tagView.setBackgroundResource(R.drawable.bg_tag_ppt_shape);
                    break;
                case "doc":
                    tagView.setText(rootView.getContext().getResources().getString(R.string.content_doc));
                    tagView.setBackgroundResource(R.drawable.bg_tag_doc_shape);
                    break;
                default:
                    tagView.setText(StringUtils.nullToEmpty(item.getExtension()));
                    tagView.setBackgroundResource(R.drawable.bg_tag_doc_shape);
                    break;

            }
        }
    }

    /**
     * Receives the video, audio and url items, which this adapter does not open itself.
     */
    public interface OnDirectoryItemClickListener {
        void onItemClick(MediaFile2 item);
    }
}
