package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import cn.soldalix.groups.logic.NoticeManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;

/**
 * The content of the main screen: the messages of the group picked in the left menu. This one
 * shows them with a {@link CardMessageListFragment} inside it; the group screens that extend it
 * ({@link GroupFragment}) show the group themselves.
 */
public class MainContentFragment extends BaseFragment implements ScrollableFragment {

    private DrawerLayout drawerLayout;
    private FrameLayout container;
    private CardMessageListFragment listFragment;
    private String shownGroupId;
    private String shownGroupNumber;
    private String groupIcon;
    private String groupIntro;
    private String groupCategory;
    private String groupNotice;
    /** How many notifications the screen that opened the main screen showed already. */
    private int notifyOffset;
    private String titleLogo;

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    public void setGroupIcon(String groupIcon) {
        this.groupIcon = groupIcon;
    }

    public void setGroupIntro(String groupIntro) {
        this.groupIntro = groupIntro;
    }

    public void setGroupCategory(String groupCategory) {
        this.groupCategory = groupCategory;
    }

    public void setGroupNotice(String groupNotice) {
        this.groupNotice = groupNotice;
    }

    public void setNotifyOffset(int notifyOffset) {
        this.notifyOffset = notifyOffset;
    }

    /** The logo the screen was opened with: shown for a group that brings none of its own. */
    public void setTitleText(String logo) {
        this.titleLogo = logo;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = new FrameLayout(inflater.getContext());
        this.container.setId(View.generateViewId());
        return this.container;
    }

    /**
     * Shows the group's messages. The list is made for the first group; each group, the first too,
     * is then switched to in place.
     *
     * @param publicStatus the group's public status, the sub type of the list
     * @param addGroup     true when the group was just joined; the list is then loaded again
     */
    public void showGroup(String id, String number, String name, String type, String publicStatus, boolean addGroup,
                          ArrayList<ContentQueries.GroupInfo2> groupItems, String logo) {
        shownGroupId = id;
        shownGroupNumber = number;
        if (logo == null) {
            logo = titleLogo;
        }
        if (listFragment == null) {
            listFragment = new CardMessageListFragment();
            getChildFragmentManager().beginTransaction().replace(container.getId(), listFragment).commitNow();
        }
        // The group's parent (its school), as switching to it left it in the group session.
        listFragment.setParentId(GroupSessionFacade.getParentId());
        listFragment.switchGroup(id, number, name, type, publicStatus, addGroup, null, logo);
    }

    @Override
    public void scrollToTop() {
        if (listFragment != null && listFragment.refreshListView != null) {
            listFragment.getListView().setSelection(0);
        }
    }

    /** The drawer starts to move: the soft keyboard goes away. */
    public void onDrawerSettling() {
        if (listFragment != null && listFragment.isAdded()) {
            listFragment.hideSoftInput();
        }
    }

    public void onDrawerShown() {
        onDrawerSettling();
    }

    public void onOpenDrawer() {
        onDrawerSettling();
    }

    /** The title's right button opens the group's information. */
    public void onRightButtonClick() {
        if (shownGroupNumber != null) {
            startActivity(NormalActivity.newGroupInfoIntent(getActivity(), shownGroupId, shownGroupNumber));
        }
    }

    /** A notice update came in: the group's messages are loaded again. */
    public void applyUpdate(NoticeManager.NoticeUpdate info) {
        if (listFragment != null && listFragment.isAdded()) {
            listFragment.refresh();
        }
    }
}
