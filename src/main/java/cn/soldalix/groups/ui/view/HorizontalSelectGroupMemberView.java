/*
 * Horizontal strip of selected group members that also sets a section indexer's padding and a
 * select-all control. onFinishInflate finds the RecyclerView and gives it a horizontal layout
 * manager, so setAdapter must be called after inflation. updateMembers passes the members to the
 * adapter, shows or hides the strip, and sets the indexer's bottom padding to the strip's height
 * or to 0. updateSelectAll removes one name from the checked list and sets the select-all label
 * and check box from how many names remain.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.adapter.HorizontalMemberAdapter;
import cn.soldalix.groups.ui.fragment.SelectGroupMembersFragment;

import java.util.List;

public class HorizontalSelectGroupMemberView extends LinearLayout{

    public HorizontalMemberAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Height of the strip, measured once and then reused as the indexer's bottom padding; 0 means
     * it has not been measured yet.
     */
    private int bottomPadding;

    public HorizontalSelectGroupMemberView(Context context) {
        super(context);
    }

    public HorizontalSelectGroupMemberView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalSelectGroupMemberView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(HorizontalMemberAdapter adapter) {
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
    }

    public void updateMembers(List<GroupRelationInfo> members, SectionIndexerView sectionIndexerView) {
        // Until an adapter is set, this does nothing at all, not even the visibility or padding
        // changes.
        if (adapter != null) {
            adapter.setItems(members);
            if (members != null && !members.isEmpty()) {
                setVisibility(View.VISIBLE);
                if (bottomPadding == 0) {
                    // Measures with unspecified sizes to get the natural height before any layout
                    // pass; the result is cached, so later content changes do not update it.
                    measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    bottomPadding = getMeasuredHeight();
                }
                sectionIndexerView.setPadding(getResources().getDimensionPixelSize(R.dimen.list_padding_left), 0, getResources().getDimensionPixelSize(R.dimen.list_padding_right), bottomPadding);
            } else {
                setVisibility(View.GONE);
                // Both branches use the same left and right padding dimensions; only the bottom
                // padding differs.
                sectionIndexerView.setPadding(getResources().getDimensionPixelSize(R.dimen.list_padding_left), 0,
                        getResources().getDimensionPixelSize(R.dimen.list_padding_right), 0);
            }
        }
    }


    public boolean updateSelectAll(View selectAllContainer, TextView selectAllTV, CheckBox selectAllCB, List<String> checkedItems, String name, int nameSize,SelectGroupMembersFragment.MemberSelectAdapter adapter) {

        if (selectAllContainer == null) {
            return false;
        }


        selectAllContainer.setVisibility(View.VISIBLE);
        // Changes the caller's list: List.remove(Object) drops only the first entry equal to name.
        if (checkedItems != null && !checkedItems.isEmpty() && checkedItems.contains(name)) {
            checkedItems.remove(name);
        }
        boolean isSelected = false;
        // The state counts as all selected only when the remaining count equals nameSize. For
        // example, nameSize 3 with 4 checked items that include name leaves 3 and shows
        // un-select-all. An empty list never counts as all selected, even when nameSize is 0.
        if (checkedItems != null && !checkedItems.isEmpty() && checkedItems.size() == nameSize) {
            selectAllTV.setText(R.string.un_select_all);
            selectAllCB.setChecked(true);
            isSelected = true;
        } else {
            selectAllTV.setText(R.string.select_all);
            selectAllCB.setChecked(false);
        }

        // The adapter passed in, not this view's adapter field, receives the updated checked list.
        if (adapter != null) {
            adapter.setCheckedIds(checkedItems);
            adapter.notifyDataSetChanged();
        }
        // true exactly when the un-select-all state was shown.
        return isSelected;
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = (RecyclerView) this.findViewById(R.id.list);
        recyclerView.setHorizontalScrollBarEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
    }
}
