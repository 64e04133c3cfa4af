package cn.soldalix.groups.ui.view;

import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;

/**
 * Recycler view Adapter item ui
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    private ViewStub stub;
    private final ViewStub signatureStub;
    public ImagesView imagesView;
    public SingleImageView singleImageView;
    private SignatureView signatureView;
    private View bodyView;

    public View contentView;
    public TextView nameText;
    public TextView secondaryText;
    public RatingBar ratingBar;
    public ImageView imageView;
    public TextView contentText;
    public ImageButton actionButton;
    public ImageButton moreButton;
    public TextView extraText;
    public TextView detailText;

    public ViewStub singleImageStub;
    public ViewStub ballotStub;
    public ViewStub imagesStub;
    public ViewStub videoStub;
    public VideoView videoView;
    public ReturnView returnView;
    public ViewStub returnStub;
    private TextView screenRangeText;
    private ViewStub screenRangeStub;
    private View footerView;
    private ViewStub footerStub;
    public ViewStub approvalStub2;
    private ViewStub actionSignStub;
    private View actionItemView;
    private TextView keyText;
    private TaskTimeView taskTimeView;
    private ViewStub taskTimeStub;
    private MeetingTimeView meetingTimeView;
    private ViewStub meetingTimeStub;
    private final ViewStub evrovexStub;
    public EvroVexCardVideoView evrovexCardVideoView;

    /**
     * Shows the name text when the item's name is visible, hides it otherwise.
     * Returns true when the name text was hidden.
     */
    public boolean updateVisibility(MessageDetail item) {

        item.getType();
        boolean vis;
        if (isNameVisible(item)) {
            nameText.setVisibility(View.VISIBLE);
            vis = false;
        } else {
            // INVISIBLE rather than GONE keeps the name's space in the layout, so the rows below
            // do not shift up.
            nameText.setVisibility(View.INVISIBLE);
            vis = true;
        }

        return vis;
    }

    /**
     * Lazy accessor pattern shared by the getters below: with create false it never inflates and
     * returns null until the section has been inflated once. The cached field matters because a
     * ViewStub can be inflated only once; it leaves the hierarchy after the first inflate.
     */
    public ReturnView getReturnView(boolean create) {
        if (create && returnView == null && returnStub != null) {
            returnView = (ReturnView) returnStub.inflate();
        }
        return returnView;
    }

    public TextView getScreenRangeText(boolean create) {
        if (create && screenRangeText == null && screenRangeStub != null) {
            // The text view sits inside the inflated layout, not at its root.
            View view = screenRangeStub.inflate();
            screenRangeText = (TextView) view.findViewById(R.id.v_screen_rang_text);
        }
        return screenRangeText;
    }

    public View getFooterView(boolean create) {
        if (create && footerView == null) {
            if (footerStub != null) {
                footerView = footerStub.inflate();
            }
        }
        return footerView;
    }

    public TextView getKeyText(boolean create) {
        if (create && actionItemView == null) {
            if (actionSignStub != null) {
                View view = actionSignStub.inflate();
                keyText = (TextView) view.findViewById(R.id.key);
            }
        }
        return keyText;
    }

    /**
     * Inflates the action-sign stub and keeps both the action item and the key text from that
     * single inflate, so getKeyText can return the same TextView afterwards.
     */
    public View getActionItemView(boolean create) {
        if (create && actionItemView == null) {
            if (actionSignStub != null) {
                View view = actionSignStub.inflate();
                actionItemView = view.findViewById(R.id.action_item);
                keyText = (TextView) view.findViewById(R.id.key);
            }
        }
        return actionItemView;
    }

    public SignatureView getSignatureView(boolean create) {
        if (create && signatureView == null && signatureStub != null) {
            signatureView = (SignatureView) signatureStub.inflate();
        }
        return signatureView;
    }

    public SingleImageView getSingleImageView(boolean create) {
        if (create && singleImageView == null && singleImageStub != null) {
            singleImageView = (SingleImageView) singleImageStub.inflate();
        }
        return singleImageView;
    }

    public TaskTimeView getTaskTimeView(boolean create) {
        if (create && taskTimeView == null && taskTimeStub != null) {
            taskTimeView = (TaskTimeView) taskTimeStub.inflate();
        }
        return taskTimeView;
    }

    public MeetingTimeView getMeetingTimeView(boolean create) {
        if (create && meetingTimeView == null && meetingTimeStub != null) {
            meetingTimeView = (MeetingTimeView) meetingTimeStub.inflate();
        }
        return meetingTimeView;
    }

    public EvroVexCardVideoView getEvroVexCardVideoView(boolean create) {
        if (create && evrovexCardVideoView == null && evrovexStub != null) {
            // The stub's inflated root is not the video view itself, so the video view is found by
            // id inside it.
            View view = evrovexStub.inflate();
            evrovexCardVideoView = (EvroVexCardVideoView) view.findViewById(R.id.evrovex_video_view);
        }
        return evrovexCardVideoView;
    }

    public VideoView getVideoView(boolean create) {
        if (create && videoView == null && videoStub != null) {
            videoView = (VideoView) videoStub.inflate();
        }
        return videoView;
    }

    public static class GroupNameSpan extends ClickableSpan {
        private String groupName;
        private String groupId;

        public interface GroupNameListener {
            void onGroupNameClick(String groupName, String groupId);
        }

        public GroupNameSpan(String groupName, String groupId) {
            this.groupName = groupName;
            this.groupId = groupId;
        }

        @Override
        public void onClick(View widget) {
            // The listener comes from a tag on the clicked TextView, so one span works for any
            // host. Without that tag the click does nothing, and a tag of another type fails the
            // cast.
            GroupNameListener tag = (GroupNameListener) widget.getTag(R.id.tag_on_group_name_listener);
            if (tag != null) {
                tag.onGroupNameClick(groupName, groupId);
            }
        }

        /**
         * Left empty so the default link colour and underline are not applied; the group name
         * keeps the TextView's own paint.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
        }
    }

    public static class CategoryNameSpan extends ClickableSpan {
        private MessageDetail category;

        public interface CategoryNameListener {
            void onCategoryNameClick(MessageDetail category);
        }

        public CategoryNameSpan(MessageDetail category) {
            this.category = category;
        }

        @Override
        public void onClick(View widget) {
            CategoryNameListener tag = (CategoryNameListener) widget.getTag(R.id.tag_on_category_name_listener);
            // A span built with a null category stays clickable but never reports a click.
            if (tag != null && category != null) {
                tag.onCategoryNameClick(category);
            }
        }

        /**
         * Left empty so the category name is drawn without link styling.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
        }
    }

    public interface TextFormatter {
        CharSequence format2(MessageDetail item, CharSequence src);
    }

    public static interface KeyWordSource {
        String[] split(MessageDetail item, String keyWord);
    }
}
