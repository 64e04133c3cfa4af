/*
 * Shows the current user's own messages as a card list, below a header with an avatar, a name and
 * a close button. When the activity is created, it resets pageFlag to 1, sends a "down" query for
 * the first page through MessageManager, and starts loader 1. Each load-more request raises
 * pageFlag and sends an "up" query. Every query and the loader use the same mcSUri content uri.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.ui.fragment.CardMessageListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.NormalActivityIntents;

@FragmentName("YDPersonSpaceFragment")
public class PersonSpaceFragment extends CardMessageListFragment {

    /**
     * This is the page number sent with each query. It is set to 1 before the first "down" query
     * and raised by one just before each "up" query, so successive load-more calls send 2, 3, 4
     * and so on.
     */
    private int pageFlag;

    public static Intent newIntent(Context context) {
        return NormalActivityIntents.createIntent(context, PersonSpaceFragment.class);
    }

    @Override
    protected void onAddHeaders() {
        ListView listView = getListView();
        // The header is inflated with the list as parent but not attached, so it gets the list's
        // layout params while addHeaderView does the attaching.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.per_header_layout, listView, false);
        ImageView icon = (ImageView) header.findViewById(R.id.header);
        // The avatar is keyed by the department name from UserInfo, while the text below shows the
        // role name.
        ImageLoader.loadAvatar(getActivity(), UserInfo.getInstance().getDepartmentName(), icon);
        TextView name = (TextView) header.findViewById(R.id.name);
        name.setText(UserInfo.getInstance().getRoleName());
        listView.addHeaderView(header);
        View cbtn = header.findViewById(R.id.title_left_img_btn);
        // The fragment handles this button itself, and onClick finishes the host activity for it.
        cbtn.setOnClickListener(this);
        listView.setBackgroundResource(R.drawable.bg_content);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.per_space_layout;
    }

    @Override
    protected void loadMoreMessages() {
        // Paging "up" asks for the page after pageFlag, using the same page size and session uri
        // as the first "down" query.
        MessageManager.getInstance(getAppContext()).queryMySelfMessage2("up", getCurrentUserId(), getPageSize(), getMessagesUri(), ++pageFlag, getWeakListener());
    }

    @Override
    protected void applyRefreshOptions(GetMessageListOptions options) {

    }

    @Override
    protected void applyLoadMoreOptions(GetMessageListOptions options) {

    }

    @Override
    protected int getPageSize() {
        // Three messages are requested each time, both for the first "down" query and for each
        // later "up" query.
        return 3;
    }

    @Override
    protected void refreshMessages() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // pageFlag is reset before the query because its value is passed in it, so paging starts
        // over at page 1 whenever the activity is created again.
        pageFlag = 1;
        MessageManager.getInstance(getAppContext()).queryMySelfMessage2("down", getCurrentUserId(), getPageSize(), getMessagesUri(), pageFlag, getWeakListener());
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onClick(View v) {
        int itemId = v.getId();
        switch (itemId) {
            case R.id.title_left_img_btn:
                getActivity().finish();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The id argument is not checked. The loader uses the same getMessagesUri value as the
        // queries, filtered by the base class's types, excluded types and pending ids.
        MessageListLoader2.FilteredMessageListLoader l = new MessageListLoader2.FilteredMessageListLoader(getActivity(), groupId, groupNumber,
                getCurrentUserId(),
                false, false, false, false, getMessagesUri());
        // Result, progress and error callbacks all go back to this fragment, and group mode is
        // off.
        l.setLoadAll(canLoadLocal());
        l.setResultCallback(this);
        l.setProgressCallback(this);
        l.setErrorCallback(this);
        l.setTypes(getFilterTypes());
        l.setExcludedTypes(getNotifyArgs());
        l.setGroupMode(false);
        l.setPendingIds(pendingIds);
        return l;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        super.onLoadFinished(loader, data);
    }

    @Override
    protected Uri getMessagesUri() {
        return ClassTreeContract.McUris.mcSUri;
    }
}
