package cn.soldalix.groups.ui.view.membergrid;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The member grid used in publish screens; refreshing it re-reads the members.
 */
public class MemberGridExtGridView extends MemberGridView {

    public MemberGridExtGridView(Context context) {
        super(context);
    }

    public MemberGridExtGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MemberGridExtGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void refreshItems() {
        refresh();
    }

    public void notifyMembersChanged() {
        refresh();
    }

    /**
     * Lays the grid out at its full height before it is expanded into view.
     */
    public void prepareForExpand() {
        setInScrollContainer(true);
    }
}
