/*
 * Shows the parent members of a group as a vertical list of rows and reports which parent was
 * tapped. bind queries the members for the given group, course and user type, moves existing rows
 * into a reuse pool, and adds one row per parent. When there are no parents it hides the whole
 * view. Each row's clickable item holds its member as a tag, so onClick can hand that member's
 * person id to the listener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

public class ParentView extends LinearLayout implements View.OnClickListener {

    /**
     * Created on first use by getInflater and kept for later inflations.
     */
    private LayoutInflater inflater;

    /**
     * Rows removed by recycleChildViews. addParentItem takes from the front of this list before it
     * inflates anything new.
     */
    private ArrayList<View> recycledViews;

    private OnParentSelectListener listener;

    private String userType;
    private String groupId;

    public ParentView(Context context) {
        super(context);
    }

    public ParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ParentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Rows come from the front of the pool, so reuse follows the old on-screen order. Every row,
     * reused or new, gets its text, tag, click listener and divider background set again, so no
     * state from an earlier member carries over.
     */
    private void addParentItem(ContentQueries.GroupMember parent, boolean isLast) {
        View view;
        if (recycledViews == null || recycledViews.isEmpty()) {
            view = getInflater().inflate(R.layout.pref_item_a, this, false);
        } else {
            view = recycledViews.remove(0);
        }

        TextView keyView = (TextView) view.findViewById(R.id.key);
        TextView valueView = (TextView) view.findViewById(R.id.value);

        keyView.setText(getContext().getString(R.string.group_members_parent));
        valueView.setText(StringUtils.nullToEmpty(parent.getName()));
        View item = view.findViewById(R.id.item);
        item.setTag(parent);
        item.setOnClickListener(this);
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider);
        addView(view);
    }

    private LayoutInflater getInflater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }
        return inflater;
    }

    /**
     * Always removes index 0, so detached rows join the pool in their display order. The pool list
     * is created on first use.
     */
    public void recycleChildViews() {
        while (getChildCount() > 0) {
            View view = getChildAt(0);
            removeViewAt(0);
            if (recycledViews == null) {
                recycledViews = new ArrayList<>();
            }
            recycledViews.add(view);
        }
    }

    public void bind(String type, String groupNumber, String courseId, OnParentSelectListener listener) {
        setOrientation(VERTICAL);
        this.listener = listener;
        this.userType = type;
        this.groupId = groupNumber;
        // Rows are pooled before the query runs, so an empty result leaves the view both hidden
        // and empty.
        recycleChildViews();

        // The group, course and user type passed to bind select which members are listed.
        ArrayList<ContentQueries.GroupMember> parents = ContentQueries.GroupMember.listByParentGroup(getContext(),
                groupId, courseId, userType);

        if (parents == null || parents.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        int i = 0;
        boolean last;
        for (ContentQueries.GroupMember parent : parents) {
            last = (i == parents.size() - 1);
            addParentItem(parent, last);
            i++;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item) {
            if (listener == null) {
                return;
            }
            ContentQueries.GroupMember parent = (ContentQueries.GroupMember) v.getTag();
            if (parent == null) {
                return;
            }
            // Only the person id leaves this view. Taps are ignored when no listener was given or
            // the row has no tag.
            listener.onParentSelected(parent.getPersonId());
        }
    }

    public interface OnParentSelectListener {
        void onParentSelected(String parentId);
    }

}
