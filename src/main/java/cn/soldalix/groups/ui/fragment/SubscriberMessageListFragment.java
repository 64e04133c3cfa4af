/*
 * Shows the message list of one group as an extension of the card message list, and keeps the
 * title and cover in step with the group's stored data. onCreate copies group_id, group_number,
 * group_name and group_type from the arguments into inherited fields, which the message URI, the
 * loader and the contacts intent all read. onActivityCreated sets up the adapter, starts loader 1,
 * loads data and registers a content observer on the group URI. Changes reported by that observer
 * reach handleMessage through a Handler on this fragment, and onDestroyView unregisters the
 * observer.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.LoadImage;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.ProgressView;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 订阅号
 */
@FragmentName("SubscriberMessageListFragment")
public class SubscriberMessageListFragment extends CardMessageListFragment implements Handler.Callback {

    private TextView titleText;
    /**
     * Handler created with this fragment as its callback, so messages posted to it land in
     * handleMessage.
     */
    private Handler handler = new Handler(this);

    private HandlerContentObserver contentObserver;

    /**
     * Registers at most once. The observer also fires for URIs below the group URI, because the
     * descendants flag is true, and it is built with the handler and the value 1, which matches
     * the case in handleMessage.
     */
    private void registerGroupObserver() {
        if (contentObserver != null) {
            return;
        }
        contentObserver = new HandlerContentObserver(handler, 1);
        getActivity().getContentResolver().registerContentObserver(ClassTreeContract.GUris.gUri, true, contentObserver);
    }


    /**
     * Unregisters and clears the observer so a later registerGroupObserver can register again; a
     * second call does nothing.
     */
    private void adjustNotchMargin() {
        if (contentObserver == null) {
            return;
        }
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        contentObserver = null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case 1:
                // Re-reads the group for the current user, and nothing is updated if the group is
                // gone. The title is reset from the groupName argument, while the logo and cover
                // come from the fresh record and load only if the inherited loadImage exists.
                ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByGId(getActivity(), ClassTreeContract.GUris.gUri, groupId, getCurrentUserId());
                if (groupInfo == null) {
                    return false;
                }
                titleText.setText(StringUtils.nullToEmpty(groupName));
                LoadImage loadImage = this.loadImage;
                if (loadImage != null) {
                    loadImage.loadCover(groupInfo.getLogo(), groupInfo.getCover());
                }
                break;
        }
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.person_space;
    }

    @Override
    protected boolean useLinkColorNotify() {
        return false;
    }

    @Override
    public boolean isProgressShowing() {
        ProgressView p = getProgressView();
        // Progress counts as showing only when the progress view exists and is visible.
        return p != null && p.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleText.setText(StringUtils.nullToEmpty(groupName));
        getCourseInfoStore();
        hideProgress();
        initAdapter();
        // Loader arguments carry the group id and number; this fragment is passed as the loader
        // callbacks.
        Bundle b = new Bundle(2);
        b.putString("group_id", groupId);
        b.putString("group_number", groupNumber);
        getLoaderManager().initLoader(1, b, this);
        onLoadData();
        // Registered last, after the first load has started.
        registerGroupObserver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // An OK result with data from the contacts screen (request 28672) is passed straight back
        // as this screen's result, and this screen closes. Everything else goes to the superclass.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 28672:
                    setResultAndFinish(data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            startActivityForResult(NormalActivity.createGroupContactsIntent(getActivity(), groupId, groupNumber), 28672);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Arguments must be present, because getArguments is used without a null check.
        groupId = b.getString("group_id");
        groupNumber = b.getString("group_number");
        groupName = b.getString("group_name");
        groupType = b.getString("group_type");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adjustNotchMargin();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        titleText = (TextView) view.findViewById(R.id.title_text_1);
        UIAction.setRightImageButton(view, R.drawable.ic_title_bar_contact, this);
    }

    @Override
    protected Uri getContentUri() {
        return MessageManager.buildMessageUri(groupNumber);
    }

    @Override
    protected boolean useLocalCache() {
        // No local cache is used, and onLoadData always refreshes from the source.
        return false;
    }

    @Override
    protected void onLoadData() {
        refresh();
    }
}
