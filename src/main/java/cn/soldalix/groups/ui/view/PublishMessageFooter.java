package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries.GroupApp;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewWebPage;

/**
 * The bar under a group's message list with the group's shown apps: a tap on one opens its
 * publish screen (or its page when the app has a url). Built in code: one row of text items.
 */
public class PublishMessageFooter extends LinearLayout implements View.OnClickListener {

    /** Told when the footer is shown (mode 1) or hidden (mode 0). */
    public interface OnDisplayListener {
        void onFooterModeChanged(int mode);
    }

    public static final int MODE_HIDDEN = 0;
    public static final int MODE_SHOWN = 1;

    private final LinearLayout itemsView;
    private OnDisplayListener displayListener;
    private Fragment fragment;
    private String messageType;
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private String userId;
    private String parentId;
    private boolean dualPanel;
    private boolean dutyPermission;
    private String categoryInfo;

    public PublishMessageFooter(Context context) {
        this(context, null);
    }

    public PublishMessageFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        itemsView = new LinearLayout(context);
        itemsView.setOrientation(HORIZONTAL);
        itemsView.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(itemsView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDisplayListener(OnDisplayListener listener) {
        this.displayListener = listener;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setDutyPerssion(boolean dutyPermission) {
        this.dutyPermission = dutyPermission;
    }

    /** Binds the footer to a group and lists the group's shown apps. */
    public void bind(Fragment fragment, String messageType, String groupId, String groupNumber, String groupName,
                     String groupType, boolean dualPanel, String userId) {
        this.fragment = fragment;
        this.messageType = messageType;
        this.groupId = groupId;
        this.groupNumber = groupNumber;
        this.groupName = groupName;
        this.groupType = groupType;
        this.dualPanel = dualPanel;
        this.userId = userId;
        bindApps(loadApps());
    }

    public void setup(Fragment fragment, String messageType, String groupId, String groupNumber, String groupName,
                      String groupType, boolean dualPanel, String userId) {
        bind(fragment, messageType, groupId, groupNumber, groupName, groupType, dualPanel, userId);
    }

    public void init(Fragment fragment, String messageType, String groupId, String groupNumber, String groupName,
                     String groupType, boolean dualPanel, String userId) {
        bind(fragment, messageType, groupId, groupNumber, groupName, groupType, dualPanel, userId);
    }

    private List<GroupApp> loadApps() {
        List<GroupApp> apps = new ArrayList<GroupApp>();
        if (groupNumber == null || userId == null) {
            return apps;
        }
        Cursor c = getContext().getContentResolver().query(ClassTreeContract.GarUris.garUri, null,
                "gId=? AND userId=? AND status=?", new String[]{groupNumber, userId, "1"}, "sort");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    apps.add(GroupApp.from(c));
                }
            } finally {
                c.close();
            }
        }
        return apps;
    }

    private void bindApps(List<GroupApp> apps) {
        itemsView.removeAllViews();
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (GroupApp app : apps) {
            if (!TextUtils.isEmpty(messageType) && !messageType.equals(app.getType())) {
                continue;
            }
            TextView item = new TextView(getContext());
            item.setText(app.getName() != null ? app.getName() : app.getAppTitle());
            item.setPadding(pad, pad, pad, pad);
            item.setTag(app);
            item.setOnClickListener(this);
            itemsView.addView(item);
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof GroupApp) {
            GroupApp app = (GroupApp) tag;
            handleItemClick(app, app.getUrl(), app.getType());
        }
    }

    /** Opens the app: its page when it has a url, else its publish screen in this group. */
    public void handleItemClick(GroupApp app, String url, String type) {
        Context context = fragment != null && fragment.getActivity() != null ? fragment.getActivity() : getContext();
        Intent intent;
        if (!TextUtils.isEmpty(url)) {
            intent = ViewWebPage.newIntent(context, app != null ? app.getName() : null, url);
        } else {
            intent = NormalActivity.getPublishIntent(context, groupNumber, null, type, parentId);
        }
        if (fragment != null) {
            fragment.startActivity(intent);
        } else {
            context.startActivity(intent);
        }
    }

    /** Shows the one app named by a notice, opening it at once. */
    public void showApp(GroupApp app, String appType, String appTitle) {
        if (app == null) {
            return;
        }
        show();
        handleItemClick(app, app.getUrl(), app.getType());
    }

    /** The chapter the published messages belong to. */
    public void setCatagoryInfo(String categoryInfo) {
        this.categoryInfo = categoryInfo;
    }

    public void toggle() {
        if (isShowing()) {
            hide();
        } else {
            show();
        }
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        if (isShowing()) {
            return;
        }
        setVisibility(VISIBLE);
        if (displayListener != null) {
            displayListener.onFooterModeChanged(MODE_SHOWN);
        }
    }

    public void hide() {
        if (!isShowing()) {
            return;
        }
        clearAnimation();
        setVisibility(GONE);
        if (displayListener != null) {
            displayListener.onFooterModeChanged(MODE_HIDDEN);
        }
    }

    public void hideWithAnimation() {
        if (!isShowing()) {
            return;
        }
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(300L);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(fade);
    }

    /** Drops the fragment and the app rows. */
    public void release() {
        clearAnimation();
        itemsView.removeAllViews();
        fragment = null;
        displayListener = null;
    }
}
