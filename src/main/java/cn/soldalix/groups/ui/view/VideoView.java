/*
 * Builds a vertical list of video items from a content's attachments and forwards taps on them to
 * a VideoClickListener along with the source id. showAttachments stores the listener and id in
 * fields, filters the attachments down to video-like ones, and inflates one item per match. Each
 * attachment is stored as a tag on both its thumbnail and its play button, and onClick reads that
 * tag back to report which one was tapped.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

/**
 * 视频展示页
 */

public class VideoView extends LinearLayout implements View.OnClickListener {

    public interface OnPlayListener {
        void onPlayVideo(cn.soldalix.groups.logic.content.ContentQueries.Attachment attachment, String url);
    }

    private VideoClickListener listener;
    private String sourceId;

    /**
     * Context given at construction, used to obtain the LayoutInflater.
     */
    private Context context;

    public VideoView(Context context) {
        super(context);
        this.context = context;
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Only a non-empty list clears the old items. A null or empty list hides the view but keeps
     * earlier children, and a later non-empty call makes it visible again.
     */
    public void showAttachments(List<ContentQueries.Attachment> attachments, VideoClickListener listener, String sourceId) {
        this.sourceId = sourceId;
        this.listener = listener;
        if (attachments != null && !attachments.isEmpty()) {
            setOrientation(LinearLayout.VERTICAL);
            setVisibility(VISIBLE);
            removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout;
            // If no attachment passes the filter, the view stays visible with no children.
            for (ContentQueries.Attachment attachment : attachments) {
                String type = attachment.getType();
                // 排除 当url时 extra 其中是 audioID等具体值 的情况
                if ("video".equals(type) || "mp4".equals(attachment.getExtra()) ||
                        ("url".equals(type) && ("video".equals(attachment.getExtra()) || "audio".equals(attachment.getExtra())))) {
                    // Kept attachments are those with type video, extra mp4, or type url with an
                    // extra of exactly video or audio. Items are inflated with attachToRoot false
                    // and added explicitly by addView below.
                    layout = inflater.inflate(R.layout.attachment_video_item, this, false);
                    ScaleFixedImageView icon = (ScaleFixedImageView) layout.findViewById(R.id.video_item);
                    ImageView playButton = (ImageView) layout.findViewById(R.id.play);
                    playButton.setTag(R.id.tag_id, attachment);
                    playButton.setOnClickListener(this);
                    icon.setTag(R.id.tag_id, attachment);
                    icon.setOnClickListener(this);
                    icon.setMode(1);
                    icon.setHeightScale(9);
                    icon.setWidthScale(16);
                    ImageLoader.loadImage(getContext(), attachment.getRemark(), icon, R.drawable.bg_mp4);

                    TextView attachmentName = (TextView) layout.findViewById(R.id.name);
                    TextView watchCount = (TextView) layout.findViewById(R.id.watch_count);
                    // 如果只是视频链接不显示播放数量
                    watchCount.setText(getResources().getString(R.string.watch_count_fmt, attachment.getDownloadCount()));
                    if ("url".equals(type)) {
                        watchCount.setVisibility(GONE);
                    }

                    String attachmentNameStr = attachment.getName();
                    // An empty name hides the label. Otherwise the part before the first dot is
                    // shown (lesson.mp4 gives lesson), except that a name with exactly three parts
                    // shows the middle one (a.lesson.mp4 gives lesson), and a.b.c.d gives a.
                    if (StringUtils.isEmpty(attachmentNameStr)) {
                        attachmentName.setVisibility(GONE);
                    } else {
                        attachmentNameStr = StringUtils.nullToEmpty(attachmentNameStr);
                        String[] split = attachmentNameStr.split("\\.");
                        String name;
                        if (split.length == 3) { // 名称形如 xxx.mp4.conf 时取中间部分
                            name = split[1];
                        } else {
                            name = split[0];
                        }
                        attachmentName.setText(name);
                        attachmentName.setVisibility(VISIBLE);
                    }
                    addView(layout);
                }
            }
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the play button and thumbnail carry the tag; a missing tag or listener makes the
        // click do nothing.
        if (viewId == R.id.play || viewId == R.id.video_item) {
            ContentQueries.Attachment attachment = (ContentQueries.Attachment) v.getTag(R.id.tag_id);
            if (attachment == null) {
                return;
            }
            if (listener != null) {
                listener.onVideoClick(attachment, sourceId);
            }
        }
    }

    /**
     * Receives the tapped attachment and the sourceId from the latest showAttachments call.
     */
    public interface VideoClickListener {
        public void onVideoClick(ContentQueries.Attachment attachment, String sourceId);
    }
}
