/*
 * Shows the message list of one course group as the main card, on top of CardMessageListFragment.
 * onCreate reads the group id, number, name, type, avatar and online flag from the arguments.
 * onActivityCreated then shows the list, starts loader 1 with the group id and number, and
 * requests the group info. getRequestUri points the loads at that group's messages. In an online
 * group, item taps and action taps only show a no-permission toast. The new-count notice uses
 * views that the host supplies through setEmptyViews, which has to be called before onViewCreated.
 */
package cn.soldalix.groups.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.view.ScrollChecker;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 课程消息列表
 */
@FragmentName("CourseMessageListFragment")
public class CourseMessageListFragment extends CardMessageListFragment implements ScrollChecker.ScrollableViewProvider {

    private TextView emptyTextView;
    private View emptyView;

    @Override
    protected boolean isMainCardFragment() {
        return true;
    }

    @Override
    protected boolean useBlueBackground() {
        // The blue background is used only while the fragment is attached to an activity.
        return isAdded();
    }

    // point the new-count views at the views supplied through setEmptyViews
    protected void addNotifyEntryHeader() {
        // If setEmptyViews has not run yet, both notice fields become null here.
        newCountNotifyView = emptyView;
        newCountNotifyText = emptyTextView;
    }

    @Override
    public View getScrollableView() {
        // ScrollChecker is given the list view held by the base class.
        return getListView();
    }

    @Override
    protected void onLoadStart() {
        // Each load starts by clearing any new-count notice before the header is added.
        hideNewCountNotify();
        // 增加消息头
        addSysMessageHeader();
    }

    public void setEmptyViews(View newCountView, TextView emptyTextView) {
        this.emptyView = newCountView;
        this.emptyTextView = emptyTextView;
    }

    @Override
    protected void onMessageItemClick(View view, MessageDetail item) {
        // Online groups block opening a message; other groups fall through to the base behaviour.
        if (isOnline) {
            showShortToast(R.string.no_permission);
        } else {
            super.onMessageItemClick(view, item);
        }
    }

    @Override
    protected void onActionClick(View view) {
        if (isOnline) {
            showShortToast(R.string.no_permission);
        } else {
            super.onActionClick(view);
        }
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        ensureHandler();

        hideProgress();

        showMessageList();
        loadGroupInfo();

        ensureHandler();

        // Capacity 2 matches the two keys put below; the loader receives this bundle, with this
        // fragment as its callbacks.
        Bundle b = new Bundle(2);
        b.putString("group_id", groupId);
        b.putString("group_number", groupNumber);
        getLoaderManager().initLoader(1, b, this);

        onStartLoad();

        refreshListView.onRefreshComplete();
        handler.sendEmptyMessage(4);
        requestGroupInfo(getUserId(), groupNumber);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        groupType = bundle.getString("group_type");
        groupImage = bundle.getString("group_avatar");
        // A missing "group_online" defaults to false, which leaves clicks enabled.
        isOnline = bundle.getBoolean("group_online", false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addNotifyEntryHeader();
    }

    @Override
    protected Uri getRequestUri() {
        return MessageManager.buildMessageUri(groupNumber);
    }
}
