/*
 * Shows a message title and a row of medal icons, but only for messages whose type
 * Utility.isOnlineCourseCode accepts; for any other type the whole view is hidden. The title and
 * icon container are found in onFinishInflate, so the view must come from a layout with those
 * child ids before bindData is called.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

public class VShowTitleView extends LinearLayout {
    private TextView titleView;
    private LinearLayout iconsContainer;

    public VShowTitleView(Context context) {
        super(context);
    }

    public VShowTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VShowTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VShowTitleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Adds a right padding equal to the map_view_rounded dimension to every icon except the last,
     * so space appears only between icons.
     */
    private void addIcon(String url, boolean isLastIcon) {
        ImageView iconView = new ImageView(getContext());
        ImageLoaderUtils.displayImage(iconView, url);
        if (!isLastIcon) {
            int padding = this.getResources().getDimensionPixelOffset(R.dimen.map_view_rounded);
            iconView.setPadding(0, 0, padding, 0);
        }
        iconsContainer.addView(iconView);
    }

    public void bindData(MessageDetail messageDetail, String currentUserId) {
        final String typeCode = messageDetail.getType();
        if (!Utility.isOnlineCourseCode(typeCode)) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        titleView.setText(StringUtils.toDisplayText(messageDetail.getTitle()));
        // Old icons are cleared before parsing, so a message with empty JSON, unparseable JSON or
        // no medals shows no icons from an earlier binding.
        iconsContainer.removeAllViews();

        String json = messageDetail.getMsgJson();
        if (StringUtils.isEmpty(json)) {
            return;
        }
        ActivityData activityData = ActivityData.parse(json);
        if (activityData == null) {
            return;
        }
        List<String> icons = activityData.getMedal();
        if (icons == null || icons.isEmpty()) {
            return;
        }
        // The counter is 1-based, so with three icons it counts 1, 2, 3 and only the third is
        // added without padding.
        int currentIndex = 1;
        for (String icon : icons) {
            addIcon(icon, currentIndex == icons.size());
            currentIndex += 1;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.title);
        iconsContainer = findViewById(R.id.show_icons);
    }
}
