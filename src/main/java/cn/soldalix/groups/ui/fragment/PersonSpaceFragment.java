/*
 * Shows one member's messages within a group: a search header, a title bar that switches between
 * translucent and opaque, and a right button that publishes in your own space or starts a chat in
 * someone else's. onCreate reads the contact and group arguments and prefers the latest stored
 * member record for name and avatar. onActivityCreated registers a content observer whose changes
 * post message 1 to the handler, which re-reads that record. It then picks the message URI,
 * refreshes, and starts the loader. Search changes push the keyword into the same loader and
 * reload from the newest messages. Refresh and load-more requests are both filtered by group
 * number, contact id and keyword. Tapping the summary fetches a message id and opens a report page
 * for it.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.logic.transport.data.TsData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.view.ReplyListView;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.InputPanel;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 个人空间模块
 */
@FragmentName("PersonSpaceFragment")
public class PersonSpaceFragment extends CardMessageListFragment implements Handler.Callback,
        SearchBar.OnSearchListener {

    /**
     * Required: an empty value closes the screen, and every request parses it as a long user id.
     */
    private String contactId;
    private String contactTitle;
    private String contactAvatar;

    /**
     * Message 2 switches to the opaque title bar only while this is false, then sets it; message 3
     * switches to the translucent bar and clears it.
     */
    private boolean titleTransparent;

    private TextView titleText;
    private EditText searchEdit;
    private View titleBar;
    /**
     * Latest member record, read in onCreate and read again each time the handler gets message 1.
     */
    private ContentQueries.GroupMember groupMember;
    /**
     * Created once with what = 1, so any change observed under the group tree URI refreshes the
     * title; unregistered in onDestroyView.
     */
    private HandlerContentObserver contentObserver;
    private Uri memberUri;
    protected DatePickerBase datePicker;


    /**
     * Current search text, or null after clearing; refresh and load-more requests send an empty
     * keyword as null.
     */
    private String keyword;
    private boolean replyOpened;
    private boolean isTypeOneMember;
    /**
     * Built once in onCreateLoader and reused, so keyword and time resets apply to the same
     * instance.
     */
    private MessageListLoader2.FuMessageListLoader loader;
    /**
     * Bound to this fragment as callback, so observer notifications and title-bar messages end up
     * in handleMessage.
     */
    private Handler handler = new Handler(this);

    @Override
    protected void onLoadStart() {
        // Inflated against the list for layout params but not attached, then added as a list
        // header; the summary view inside it routes clicks to onClick.
        View searchRoot =
                LayoutInflater.from(getActivity()).inflate(R.layout.search_bar_with_summary, getListView(), false);
        SearchBar searchBar = (SearchBar) searchRoot.findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(this);
        searchEdit = searchBar.getEditText();
        getListView().addHeaderView(searchRoot);
        searchRoot.findViewById(R.id.summary).setOnClickListener(this);
    }

    @Override
    protected void onInitView(View view) {
        super.onInitView(view);
        // Hidden at start; the picker is assigned before super.onViewCreated, so it is already set
        // if the parent's view setup reaches this method.
        if (datePicker != null){
            datePicker.hide();
        }
    }

    @Override
    protected boolean canLoadLocal() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.person_space;
    }

    @Override
    protected boolean useBlueBackground() {
        return false;
    }

    @Override
    protected void applyRefreshOptions(GetMessageListOptions options) {
        options.setGroupNumber(groupNumber);
        options.setFilterType("groupId");
        // Throws if contactId is not numeric; onCreate only checks that it is non-empty.
        options.setUserId(Long.valueOf(Long.parseLong(contactId)));
        options.setKeyword(StringUtils.isEmpty(keyword) ? null : keyword);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Checked again because onCreate only asks the activity to finish; this fragment's
        // lifecycle still continues.
        if (StringUtils.isEmpty(contactId)) {
            finishCurrent();
            return;
        }
        ContentResolver cr = getActivity().getContentResolver();
        if (contentObserver == null) {
            contentObserver = new HandlerContentObserver(handler, 1);
        }
        // Descendant notifications are on, so a change to any URI under the group tree URI posts
        // message 1.
        cr.registerContentObserver(ClassTreeContract.GrUris.contentUri, true, contentObserver);
        ensureHandler();
        initAdapter();
        // Must be set before initLoader and loadFromServer, because onCreateLoader and
        // getMessagesUri read it. Your own space uses the group message URI; anyone else's uses the
        // member URI.
        memberUri = (StringUtils.isSelf(contactId, getCurrentUserId()))?
                MessageManager.buildMessageUri(groupNumber):
                ClassTreeContract.MUris.mPsUri;
        // Runs after memberUri is set, because the refresh reads it through getMessagesUri.
        refreshMessages();
        ensureHandler();
        Bundle args = new Bundle(2);
        args.putString("group_id", groupId);
        args.putString("group_number", groupNumber);
        getLoaderManager().initLoader(1, args, this);
        refreshListView.onRefreshComplete();
    }

    public void openNormalPage(String fragment, String title) {
        // Without a group number there is nothing to open. Pages open with request code 1, and an
        // OK result that carries data closes this screen.
        if (groupNumber == null) {
            return;
        }
        Intent intent = NormalActivity.createPersonSpaceIntent(getActivity(), fragment, groupNumber,
                title, true);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        keyword = null;
        // Before the loader exists, the keyword is only stored, and onCreateLoader picks it up.
        if (loader != null) {
            loader.setKeyword(keyword);
            loader.setMinTime(null, -1);//重新加载，去最新的数据
            loader.onContentChanged();
        }
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String query) {
        keyword = query;
        // Clearing the minimum time and flagging a content change makes the loader run the search
        // again from the newest messages.
        if (loader != null) {
            loader.setKeyword(keyword);
            loader.setMinTime(null, -1);//重新加载，去最新的数据
            loader.onContentChanged();
        }
    }

    public void onReplyClicked(String name, String id, ReplyListView listView) {
        replyOpened = true;
        openNormalPage(name, id);
        hideInputPanels();
    }

    protected void openMessageDetail(String fragmentName, String groupType, String groupName, String messageType, String id, String status, String rid) {
        // Only the fragment name and message id are used. Like openNormalPage, it uses request
        // code 1.
        Intent intent = NormalActivity.createPersonSpaceDetailIntent(getActivity(), fragmentName, groupNumber, id, true);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void updateEmptyView(ArrayList<MessageDetail> messages, View view) {
        super.updateEmptyView(messages, view);
        if (view == null) {
            return;
        }
        UIAction.setEmptyTextRes(view, R.string.empty_list);
        // The empty view shows only when there are no messages, including when the list is null.
        view.setVisibility((messages == null || messages.isEmpty()) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void applyLoadMoreOptions(GetMessageListOptions options) {
        options.setGroupNumber(groupNumber);
        options.setFilterType("groupId");
        options.setUserId(Long.valueOf(Long.parseLong(contactId)));
        options.setKeyword(StringUtils.isEmpty(keyword) ? null : keyword);
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            case 1045:
                TsData tsData = (TsData) response.getData();
                // A failed reply shows the server's message; a successful one without a timestamp
                // opens nothing.
                if (tsData == null || tsData.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response,
                            0);
                    return;
                }
                if (tsData.getTs() == null) {
                    return;
                }
                // The returned timestamp is used as the message id in the report URL, together
                // with the contact's user id.
                String url = UrlHelper.ApiUrls.formatUrl("/rest/message/report?userId=%1$s&mid=%2$s",
                        contactId, String.valueOf(tsData.getTs()));
                startActivity(ViewWebPage.newIntent(getActivity(), null, url));
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    protected boolean shouldAdjustNotch() { return true; }

    @Override
    public boolean handleMessage(Message msg) {
        // Observer messages can arrive while the fragment is not attached; they are ignored. Every
        // path returns false.
        if (!isAdded()) {
            return false;
        }

        switch (msg.what) {
            case 1:// 处理显示数据
                // The avatar is replaced only by a non-empty value, while the name is always
                // replaced; nullToEmpty keeps a null name from reaching the TextView.
                groupMember = ContentQueries.GroupMember.findLatestMember(
                        getActivity(), groupNumber, contactId, getCurrentUserId());
                if (groupMember != null) {
                    if (!StringUtils.isEmpty(groupMember.getAvatar())) {
                        contactAvatar = groupMember.getAvatar();
                    }
                    contactTitle = groupMember.getName();
                    titleText.setText(StringUtils.nullToEmpty(contactTitle));
                }
                break;
            case 2://显示标题栏
                // Only the first message 2 after a message 3 changes the bar; repeated 2s do
                // nothing until a 3 resets the flag.
                if (!titleTransparent) {
                    titleBar.setBackgroundResource(R.drawable.bg_title_bar);
                    titleTransparent = !titleTransparent;
                    titleText.setVisibility(View.VISIBLE);
                }
                break;
            case 3://隐藏标题栏
                titleBar.setBackgroundResource(R.drawable.bg_title_transculent);
                titleText.setVisibility(View.GONE);
                titleTransparent = false;
                break;
        }
        return false;
    }

    protected int getLoaderId() {
        return 2;
    }

    @Override
    protected Uri getMessagesUri() {
        return memberUri;
    }

    public boolean isPanelVisible() {
        InputPanel inputPanel = getInputPanel();
        return inputPanel != null && inputPanel.getVisibility() == View.VISIBLE;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The first call builds the loader with this fragment's callbacks, filters, keyword and
        // the chosen message URI, so memberUri must already be set. Later calls update the keyword
        // and force a reload instead of building a new loader.
        if (loader == null) {
            loader = new MessageListLoader2.FuMessageListLoader(getActivity(), groupId, groupNumber, getCurrentUserId(),
                    false, true, false, false, contactId,
                    memberUri);
            loader.setGroupMode(canLoadLocal());
            loader.setResultCallback(this);
            loader.setProgressCallback(this);
            loader.setErrorCallback(this);
            loader.setPendingIds(pendingIds);
            loader.setTypes(getFilterTypes());
            loader.setExcludedTypes(getExcludedTypes());
            loader.setKeyword(keyword);
        } else {
            loader.setKeyword(keyword);
            loader.onContentChanged();
        }

        return loader;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Only RESULT_OK with data for request 1 closes this screen; every other combination goes
        // to the parent.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (data == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                switch (requestCode){
                    case 1:
                        finishCurrent();
                        break;
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onViewCreated(View view,  @Nullable Bundle savedInstanceState) {
        // Assigned before the parent's view setup so that onInitView can already hide it.
        datePicker = (DatePickerBase) view.findViewById(R.id.date_picker);
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        titleBar = view.findViewById(R.id.title_bar);
        titleText = (TextView) view.findViewById(R.id.title_text_1);
        titleText.setTextColor(getResources().getColor(R.color.first_text_color));
        titleText.setText(StringUtils.nullToEmpty(contactTitle));

        if (groupName != null) {
            TextView subTitle = (TextView) view.findViewById(R.id.sub_title_text);
            subTitle.setText(groupName);
        }

        StringUtils.isSelf(contactId, getCurrentUserId());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (contentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        // Destroys the same loader id that onActivityCreated started.
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        // Any scroll state change closes the keyboard opened by the search field.
        KeyboardUtils.hideKeyboard(getActivity(), searchEdit);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        contactId = bundle.getString("contact_id");
        // Closes the host activity; the other fields stay null, and onActivityCreated makes the
        // same check again.
        if (StringUtils.isEmpty(contactId)) {
            getActivity().finish();
            return;
        }

        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        groupType = bundle.getString("group_type");
        contactAvatar = bundle.getString("contact_avatar");
        contactTitle = bundle.getString("title");
        // A stored member record overrides the passed title. Its avatar is used only when
        // non-empty, and its type "1" sets isTypeOneMember.
        groupMember = ContentQueries.GroupMember.findLatestMember(
                getActivity(), groupNumber, contactId, getCurrentUserId());
        if (groupMember != null) {
            contactTitle = groupMember.getName();
            if (!StringUtils.isEmpty(groupMember.getAvatar())) {
                contactAvatar = groupMember.getAvatar();
            }
            isTypeOneMember = "1".equals(groupMember.getType());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;

            case R.id.title_right_btn:
            case R.id.title_right_img_btn:
                // In your own space the button opens the publisher; in anyone else's it opens a
                // chat with that contact, using type "1".
                startActivity(StringUtils.isSelf(contactId, getCurrentUserId())
                        ? PublishMessage.createIntent(getActivity(), groupId, groupNumber, groupName, groupType)
                        : Chat.createIntent(getActivity(), contactId, "1", contactTitle,
                        contactAvatar, groupNumber, null, false));
                break;
            case R.id.summary:
                if (StringUtils.isEmpty(contactId)) {
                    return;
                }
                ensureHandler();
                // The reply comes back through onResponse on the weak listener.
                MessageManager.getInstance(getActivity().getApplicationContext())
                        .getMessageMid2(groupNumber, null, contactId, new WeakRefResponseListener(this));
                break;

            default:
                super.onClick(v);
                break;
        }
    }
}
