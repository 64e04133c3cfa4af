package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.ui.base.BaseFragment;

/**
 * The menu in the main screen's left drawer, from which the user picks the group to show.
 */
public abstract class LeftMenuFragment extends BaseFragment {

    /** The group to select once the menu has its groups; null when none was asked for. */
    protected String pendingGroupNumber;

    /**
     * Selects the group with this number, now if the menu shows it, else as soon as it does.
     */
    public void selectGroup(String groupNumber) {
        pendingGroupNumber = groupNumber;
        if (isAdded()) {
            applyPendingSelection();
        }
    }

    /**
     * Selects {@link #pendingGroupNumber} among the groups shown.
     */
    protected abstract void applyPendingSelection();

    /** The drawer is being dragged. */
    public void onSlide() {
    }

    /** The drawer was opened. */
    public void onOpened() {
    }
}
