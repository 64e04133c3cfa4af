/*
 * Shows one message's detail screen: a header bound from the local store, a two-page pager of
 * replies and likes whose tab titles carry the counts, and a reply input footer. onCreate reads
 * the ids and content URI from the arguments. onViewCreated picks a stub layout from the stored
 * record, builds the pager only if that record already exists, and registers a content observer on
 * the single-message URI. Each change notice reaches handleMessage, whose refreshCounts builds the
 * pager once the record appears and updates the titles. Replies and approvals go through the
 * MessageManager with this fragment as a weak-reference response listener, and answers come back
 * to onResponse.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RatingBar;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ClientDeliverInfo;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.TabPagerAdapter;
import cn.soldalix.groups.ui.view.ApprovalView;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.ImFooterPanel;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.MediaPanel;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.MessageHeaderView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.PagerSlidingTabStrip;
import cn.soldalix.groups.ui.view.ReplyFooterPanel;
import cn.soldalix.groups.ui.view.ScrollChecker;
import cn.soldalix.groups.ui.view.ScrollableLayout;
import cn.soldalix.groups.ui.view.ShowMessageHeaderView;
import cn.soldalix.groups.utils.ChatInputPanel;
import cn.soldalix.groups.utils.ClickSpan;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.NewFragmentUtil;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 说说详细内容界面
 */
@FragmentName("ShowMessageDetailFragment")
public class ShowMessageDetailFragment extends BaseMessageFragment implements View.OnClickListener,
        Handler.Callback, ClickSpan.OnSpanClickListener,
        ChatInputPanel.MediaPanelCallback,
        AudioRecorder.RecordStopListener,
        FaceEditText.FaceInputListener, KeyboardCallback, ApprovalView.CustomActionListener {

    /**
     * Read from the "group_type" argument and only passed on, to the header binding and to the
     * message search.
     */
    private String groupType8;

    //来源
    private static String sourceCode;

    /**
     * Found in onViewCreated after one of the stubs is inflated, so it is null before the view
     * exists.
     */
    private ShowMessageHeaderView messageHeaderView;

    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private String[] tabTitles;
    private ScrollableLayout scrollableLayout;
    /**
     * Replies page at index 0 and likes page at index 1, so an index equals a ViewPager position
     * and the page listener can look the page up directly.
     */
    private ArrayList<Fragment> fragments;
    /**
     * Non-null exactly while registered, which is how registerObserver avoids registering twice.
     */
    private HandlerContentObserver contentObserver;
    /**
     * Comes from the "group_id" argument, while groupId comes from "group_number".
     */
    private String schoolId;
    private String groupName;

    /**
     * Kept as a string; sendReply parses it to a long and gives up if it is not numeric.
     */
    private String msgId;

    /*
    是否超过群人数
     */
    private boolean isOverGroupNum;

    /**
     * Set by updateManagerState from the group member table for the current user.
     */
    private boolean isManager2;

    /**
     * Never null after onCreate, which falls back to the group's message URI.
     */
    private Uri contentUri;
    /**
     * Obtained in onActivityCreated and also handed to the base class through getMessageService.
     */
    private MessageManager replySender;

    /**
     * Taken from the header each time the more button is tapped; the menu and its handler both
     * stop when it is null.
     */
    private MessageDetail simpleMessage;
    /**
     * Built once on first use, so its items reflect the user's role at that first opening.
     */
    private OptionPicker actionMenu3;

    private ChatInputPanel footerPanel;
    private FaceEditText editText;

    //评论fragment,用来刷新列表
    private ShowMessageReplyFragment replyFragment;

    /**
     * True for a manager, or when the group record's status is "1"; decides whether the reply
     * footer is shown.
     */
    private boolean hasPermission;

    /**
     * Only styling; it must run after tabStrip is found and before initPager attaches the pager.
     */
    private void initTabStrip() {
        tabStrip.setAllCaps(false);
        tabStrip.setShouldExpand(false);
        tabStrip.setDrawLine(false);

        Resources resources = getResources();
        tabStrip.setIndicatorColor(resources.getColor(R.color.tab_line_color));
        tabStrip.setIndicatorHeight(resources.getDimensionPixelOffset(R.dimen.tab_line_height));
        tabStrip.setTabTextSelectColor(resources.getColor(R.color.tab_line_color));
        tabStrip.setTextColor(resources.getColor(R.color.second_text_color));
        tabStrip.setTextSize(resources.getDimensionPixelSize(R.dimen.ts_30));
        int width = resources.getDimensionPixelOffset(R.dimen.show_tab_width);
        tabStrip.setTabWidth(width);
    }

    /**
     * Reads the stored record for msgId and does nothing until it exists. For example, 1500
     * comments and 3 likes give titles built from "1" through the thousands format and from "3".
     */
    private void refreshCounts() {
        Uri uri = contentUri == null ? MessageManager.buildMessageUri(groupId) : contentUri;
        ContentQueries.ContentRecord record =
                ContentQueries.ContentRecord.findByMsgId(getActivity(), uri, msgId, getCurrentUserId());
        if (record == null) {
            return;
        }

        // The pager is made here the first time a notice shows the record stored; initPager does
        // not use its argument.
        if (pagerAdapter == null) {
            initPager(getArguments());
        }
        int commentCount = record.getCommentCount();
        int likeCount = record.getLikeCount();

        tabTitles = new String[]{getString(R.string.v_show_comment_count_fmt, formatCount(commentCount)),
                getString(R.string.v_show_like_count_fmt, formatCount(likeCount))};

        // initPager (above or in onViewCreated) has made the adapter by now.
        if (pagerAdapter != null) {
            pagerAdapter.setTitles(tabTitles);
            pagerAdapter.notifyDataSetChanged();
            tabStrip.notifyDataSetChanged();
        }
    }

    private void registerObserver() {
        if (contentObserver != null) {
            return;
        }

        // handleMessage answers code 1 by calling refreshCounts, and the Handler runs it on the
        // thread that made it.
        contentObserver = new HandlerContentObserver(new Handler(this), 1);
        ContentResolver resolver = getActivity().getContentResolver();
        // The true flag also reports changes to URIs below the single-message URI.
        resolver.registerContentObserver(MessageManager.buildSingleUri(groupId, msgId), true, contentObserver);
    }

    private void showMessageMenu() {
        if (simpleMessage == null) {
            return;
        }
        if (actionMenu3 != null && actionMenu3.isShowing()) {
            return;
        }

        // Share is always offered; delete is offered only to the message's author or a group
        // manager.
        if (actionMenu3 == null) {
            actionMenu3 = new OptionPicker(getActivity());
            actionMenu3.setOnOptionSelectedListener(this);

            actionMenu3.addItem(1, R.string.card_message_list_share);

            String userId = getCurrentUserId();
            if (StringUtils.isSameUser(simpleMessage.getFromUserId(), userId)
                    || ContentQueries.GroupMember.isManager(getActivity(), groupId, userId, userId)) {
                actionMenu3.addItem(3, R.string.delete);
            }
        }

        actionMenu3.show();
    }

    /**
     * Clearing the field lets registerObserver register again when the view is recreated.
     */
    private void unregisterObserver() {
        if (contentObserver != null) {
            ContentResolver resolver = getActivity().getContentResolver();
            resolver.unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    /**
     * Both pages get the same arguments. Both must implement ScrollableViewProvider, because the
     * scrollable layout follows whichever page is current: page 0 first, then each page the
     * listener reports.
     */
    private void initPager(Bundle savedInstanceState) {
        ArrayList<Fragment> fs = new ArrayList<>();
        replyFragment = NewFragmentUtil.newFragment(ShowMessageReplyFragment.class, getArguments());
        fs.add(replyFragment);
        fs.add(NewFragmentUtil.newFragment(PraiseListFragment.class, getArguments()));
        this.fragments = fs;

        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fs, tabTitles);
        viewPager.setAdapter(pagerAdapter);

        scrollableLayout.getHelper().setScrollableViewProvider((ScrollChecker.ScrollableViewProvider) fs.get(0));
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                scrollableLayout.getHelper().setScrollableViewProvider(
                        (ScrollChecker.ScrollableViewProvider) fragments.get(position));
            }
        });
    }

    /**
     * Static, so it affects every instance whose view is created after the call.
     */
    public static void setSourceCode(String sourceCode) {
        ShowMessageDetailFragment.sourceCode = sourceCode;
    }

    /**
     * 设置评课选项
     */
    private void isAllowShare(MessageDetail msg) {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View view = factory.inflate(R.layout.evaluate_course, null);
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        ratingBar.setNumStars(5);
        float rate = StringUtils.isEmpty(msg.getScore()) ? 0 : Float.parseFloat(msg.getScore());
        ratingBar.setRating(rate);
        ratingBar.setStepSize(1);
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        view.findViewById(R.id.cancel).setOnClickListener(closeListener);
        final View ok = view.findViewById(R.id.ok);
        // The message travels on the OK button's tag.
        ok.setTag(msg);
        ok.setOnClickListener(closeListener);
        dialog.setContentView(view);
        dialog.show();
    }


    /**
     * 999 stays "999"; 1000 to 9999 divide by 1000 (1500 gives 1) into the thousands format; 10000
     * and above divide by 10000 (25000 gives 2) into the other format.
     */
    protected String formatCount(int count) {
        if (count > 999 && count < 10000) {
            return getString(R.string.count_k_fmt, count / 1000);
        } else if (count >= 10000) {
            return getString(R.string.count_w_fmt, count / 10000);
        }
        return String.valueOf(count);
    }

    /**
     * Picks the group table for lookups: the og URI for an online (readOnly) group, the g URI
     * otherwise.
     */
    protected Uri showNotifyDialog() {
        return readOnly ? ClassTreeContract.GUris.ogUri : ClassTreeContract.GUris.gUri;
    }

    /**
     * 刷新用户是否是群的管理员
     */
    protected void updateManagerState() {
        if (StringUtils.isEmpty(groupId)) {
            isManager2 = false;
            return;
        }
        String userId = getCurrentUserId();
        isManager2 = ContentQueries.GroupMember.isManager(getActivity(), groupId, userId, userId);
        if (messageHeaderView != null) {
            messageHeaderView.setManager(isManager2);
        }
        if (isManager2) {
            hasPermission = true;
        } else {
            ContentQueries.GroupInfo2 groupInfo =
                    ContentQueries.GroupInfo2.findByNumber(getActivity(), showNotifyDialog(), groupId, getCurrentUserId());
            hasPermission = groupInfo != null && "1".equals(groupInfo.getStatus());
        }
        // The footer is shown only when the user has permission and UserInfo.isDefaultFlag() is
        // false.
        footerPanel.setVisibility(hasPermission && !UserInfo.isDefaultFlag() ? View.VISIBLE : View.GONE);
    }


    /**
     * Returns silently on empty trimmed text, a missing msgId or a non-numeric id. When
     * replyParentId is set, the reply targets that user and carries replyBody as the name. The
     * server's answer arrives at onResponse.
     */
    protected void sendReply() {
        if (editText == null) {
            return;
        }

        final Editable text = editText.getText();
        final String content = text.toString().trim();
        if (content.length() < 1) {
            return;
        }

        String id = msgId;
        if (StringUtils.isEmpty(id)) {
            return;
        }

        String userId = getCurrentUserId();
        final Reply reply = new Reply();
        ArrayList<String> notify = new ArrayList<>();

        // Mention spans become plain text and their user ids are collected into notify; a null
        // result falls back to the trimmed text, so "  hi " is sent as "hi".
        String replace = MentionUtils.spannableToPlainText(text, notify);
        String finalValue = replace == null ? content : replace.trim();

        if (!notify.isEmpty()) {
            reply.setNotify(notify);
        }

        // A non-numeric message or target id abandons the reply rather than sending a partial one.
        try {
            reply.setParentId(Long.parseLong(id));
            if (!StringUtils.isEmpty(replyParentId)) {
                reply.setUserId(Long.parseLong(replyParentId));
            }
        } catch (NumberFormatException nfe) {
            return;
        }

        if (reply.getUserId() != null) {
            reply.setUserName(replyBody);
        }

        reply.setGroupId(groupId);
        reply.setContent(finalValue);

        Utility.fillReplySender(reply);
        // The member's name and avatar are set after fillReplySender, so they replace any values
        // it set for those fields.
        ContentQueries.GroupMember member =
                ContentQueries.GroupMember.findLatestMember(getActivity(), groupId, getCurrentUserId(), getCurrentUserId());
        if (member != null) {
            reply.setFromUserName(member.getName());
            reply.setFromUserAvatar(member.getAvatar());
        }
        replySender.replyMessage(reply, userId, new WeakRefResponseListener(this));
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.show_message_detail, container, false);
    }

    @Override
    public void onOptionSelected(OptionPicker v, OptionPicker.OptionItem item) {
        // Only the detail menu is handled here; picks from any other menu go to the base class's
        // onMenuSelected.
        if (v == actionMenu3) {
            if (simpleMessage == null) {
                return;
            }
            handleMessageMenu(item, simpleMessage);
            return;
        }
        super.onMenuSelected(v, item);
    }

    @Override
    public void onMediaPanelAttached(ChatInputPanel chatInputPanel, MediaPanel mediaPanel) {
    }

    @Override
    public void onRecordStop(AudioRecorder source, String localPath, long duration, boolean isCanceled) {
    }

    @Override
    public void onSpanClick(Object value, View view, ClickSpan span) {
        // Span values on this screen must be MessageDetail objects, or the cast throws.
        MessageDetail msg = (MessageDetail) value;
        ResourceMessageHelper.startRecipients(this, getActivity(), msg);
    }

    /** The approval row's agree: the message is approved with action "4", its reply coming to onResponse. */
    @Override
    public void onSubmit(MessageDetail approvalInfo) {
        replySender.sendExecutorMessage(approvalInfo.getGroupNumber(), approvalInfo.getMsgId(), getCurrentUserId(), "4",
                approvalInfo.getType(), 0, new WeakRefResponseListener(this), contentUri);
    }

    /** The custom-action row (the types ApprovalView gives it) is the approver's agree too. */
    @Override
    public void onCustomClick(ApprovalView v, MessageDetail approvalInfo) {
        onSubmit(approvalInfo);
    }

    @Override
    public void onSubmitWithUsers(String defGroupId, String groupName, ArrayList<String> members, MessageDetail detail) {
        ArrayList<String> mutes = new ArrayList<>();
        mutes.add(getCurrentUserId());
        startActivityForResult(GroupMembers.newPickerIntent(getActivity(), schoolId, groupId, this.groupName, false, null, mutes), 5);
    }

    @Override
    public void onLayoutChanged(boolean changed, int l, int t, int r, int b) {
        if (footerPanel != null) {
            footerPanel.onLayoutChanged(changed, l, t, r, b);
        }
    }

    @Override
    public boolean onKeyEvent(int event) {
        // When no panel is open and the keyboard is hidden, the footer is hidden 100 ms later,
        // skipped if the fragment has been detached by then. The event counts as handled when
        // there is no footer.
        if (footerPanel != null) {
            boolean handled = footerPanel.onKeyEvent(event);
            if (footerPanel.getPanelsView().getShowViewIndex() < 0 && !footerPanel.isKeyboardVisible()) {
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        footerPanel.setVisibility(View.GONE);
                    }
                }, 100L);
            }
            return handled;
        }
        return true;
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        if (footerPanel != null) {
            footerPanel.onKeyboardShown(keyboardHeight);
        }
    }

    @Override
    public boolean shouldInterceptBack() {
        return false;
    }

    /**
     * The footer must be an ImFooterPanel for this cast to succeed.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        ((ImFooterPanel) footerPanel).toggleRecord(requestCode, perms);
    }

    @Override
    public void onResponse(Response response) {
        // Request 1029 clears the input and reloads the first page of replies, but only once the
        // replies page exists; every other request goes to the base class.
        int id = response.getRequestInfo().getRequestId();

        if (id == 1029) {
            if (replyFragment != null) {
                editText.setText("");
                replyFragment.loadReplies(1);
            }
        } else {
            super.onResponse(response);
        }
    }

    @Override
    protected boolean popFragment() {
        return false;
    }

    @Override
    protected int finishActivity() {
        return 1;
    }

    @Override
    protected MessageManager getMessageService() {
        return replySender;
    }

    @Override
    protected Uri getMessageUri() {
        return contentUri;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case 1:
                refreshCounts();
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        updateManagerState();
        replySender = MessageManager.getInstance(getActivity().getApplicationContext());

        messageHeaderView.setMsgHeaderViewOnClicKListener(this);
        messageHeaderView.setApprovalListener(this);
        messageHeaderView.setSpanClickListener(this);
        messageHeaderView.setContentUri(contentUri);
        messageHeaderView.setIsOnlineGroup(readOnly);
        if (msgId != null) {
            messageHeaderView.bindFromLocal(this, getCurrentUserId(), msgId, schoolId, groupId, groupName, groupType8);
        }
        refreshCounts();
    }

    @Override
    public void onClick(View v) {
        // Two independent chains follow: the first handles back, category and item-action taps,
        // the second handles live, rating, more and send taps.
        final int id = v.getId();

        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.category_name) {
            final MessageDetail detail = (MessageDetail) v.getTag();
            final String msgType = detail.getType();
            // For these message types the category opens a client detail; any other type opens a
            // message search instead.
            if ("106501".equals(msgType) || "1081".equals(msgType) || "1084".equals(msgType)
                    || "1083".equals(msgType) || "1098".equals(msgType) || "108501".equals(msgType)
                    || "1095".equals(msgType) || "1119".equals(msgType) || "1126".equals(msgType)) {
                String clientId = detail.getClientId();
                String json = detail.getDeliverJson();
                // For type 1126, a client id in the deliver JSON replaces the message's own client
                // id.
                if ("1126".equals(msgType) && !StringUtils.isEmpty(json)) {

                    ClientDeliverInfo deliverInfo = ClientDeliverInfo.parseJson(json);
                    if (deliverInfo != null && deliverInfo.getClientId() != null) {
                        clientId = String.valueOf(deliverInfo.getClientId());
                    }
                }
                // An empty client id or "0" means there is no client to open.
                if (StringUtils.isEmpty(clientId) || "0".equals(clientId)) {
                    return;
                }

                final String viewCrmCooperationChanceId = clientId;
                // A client found in the local group table opens at once. Otherwise a loading
                // indicator shows and the client info is requested from the server, with the
                // answer going to onResponse.
                ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByGId(getActivity(), showNotifyDialog(), clientId, getCurrentUserId());
                if (groupInfo != null) {
                    String crmId = groupInfo.getNumber();
                    String cName = groupInfo.getName();
                    startActivity(NormalActivity.newClientDetailIntent(getActivity(), viewCrmCooperationChanceId, crmId, cName, groupId));
                } else {
                    showLoadingWithId(R.string.loading_data, false);
                    ensureHandler();
                    CrmManager mManager = new CrmManager(getActivity().getApplication());
                    mManager.getClientInfo(viewCrmCooperationChanceId, getCurrentUserId(), 0L, new WeakRefResponseListener(this));
                }

            } else {
                ResourceMessageHelper.startSearchMessage(this, getActivity(), detail, schoolId, groupId, groupName,
                        groupType8);
            }
        } else if (id == R.id.action_item) {
            showItemActions(v, popFragment());
        }

        if (id == R.id.live_icon || id == R.id.live_small_icon) {
            openChannel(v);
            return;
        } else if (id == R.id.rating_count) {
            final MessageDetail msg = (MessageDetail) v.getTag();
            if (msg == null) {
                return;
            }
            isAllowShare(msg);
        } else if (id == R.id.title_right_img_btn) {
            MessageHeaderView headerView = messageHeaderView;
            if (headerView == null) {
                return;
            }
            // Re-read on every tap so the menu acts on the header's current message.
            simpleMessage = headerView.getSimpleMessage();
            if (simpleMessage == null) {
                return;
            }
            showMessageMenu();
        } else if (id == R.id.btn_ok) {
            sendReply();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        schoolId = args.getString("group_id");
        groupId = args.getString("group_number");
        groupName = args.getString("group_name");
        groupType8 = args.getString("group_type");
        msgId = args.getString("msg_id");
        isOverGroupNum = args.getBoolean("is_Over_Group_Num");

        contentUri = (Uri) args.getParcelable("content_uri");
        readOnly = args.getBoolean("group_online", false);

        if (contentUri == null) {
            contentUri = MessageManager.buildMessageUri(groupId);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterObserver();
        if (messageHeaderView != null) {
            messageHeaderView.releaseResources();
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final DetectKeyboardRelativeLayout relativeLayout =
                (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        relativeLayout.setCallback(this);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.view_message_title);
        // When the static source code is "1048", the more button is never added, so the message
        // menu cannot be opened.
        if (!"1048".equals(sourceCode)) {
            UIAction.setRightImageButton(view, R.drawable.ic_more, this);
        }


        ViewStub showStub = (ViewStub) view.findViewById(R.id.v_show_stub);
        ViewStub overGroupNumeStub = (ViewStub) view.findViewById(R.id.over_group_num_stub);
        ViewStub styleStub = (ViewStub) view.findViewById(R.id.style_stub);
        scrollableLayout = (ScrollableLayout) view.findViewById(R.id.root_view);

        // Styles 1163 and 1161 inflate the style stub; otherwise the over-group flag chooses
        // between the over-group and normal stubs. Whichever is inflated must contain the header,
        // tabs and pager ids.
        ContentQueries.ContentRecord record = ContentQueries.ContentRecord.findByMsgId(getActivity(), contentUri, msgId, getCurrentUserId());
        if (record != null && ("1163".equals(record.getStyle()) || "1161".equals(record.getStyle()))) {
            styleStub.inflate();
        } else {
            if (isOverGroupNum) {
                overGroupNumeStub.inflate();
            } else {
                showStub.inflate();
            }
        }

        messageHeaderView = (ShowMessageHeaderView) view.findViewById(R.id.message_header_view);
        messageHeaderView.setRootView(((DetectKeyboardRelativeLayout) view.findViewById(R.id.window)));
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        // Placeholder titles with zero counts until refreshCounts reads the record.
        tabTitles = new String[]{getString(R.string.v_show_comment_count_fmt, formatCount(0)),
                getString(R.string.v_show_like_count_fmt, formatCount(0))};
        initTabStrip();
        // The pages read the stored message (the replies page closes the screen without it), so a message the
        // header still fetches gets them from refreshCounts once its change notice says it is stored.
        if (record != null) {
            initPager(getArguments());
        }
        registerObserver();

        // The footer view must be both a ReplyFooterPanel and a ChatInputPanel, since both casts
        // are applied to it here and at the end.
        footerPanel = (ReplyFooterPanel) view.findViewById(R.id.footer_panel_stub);
        footerPanel = (ChatInputPanel) view.findViewById(R.id.footer_panel_stub);
        footerPanel.init();

        footerPanel.setMediaPanelCallback(this);
        footerPanel.setDetectKeyboardRelativeLayout(relativeLayout);
        footerPanel.hideMediaPanel();
        footerPanel.showEmojiPanel();
        footerPanel.setRecordCallback(this);

        editText = footerPanel.getEditText();
        editText.addWatcher();
        editText.setInputListener(this);
        editText.addTextChangedListener(new MentionUtils.MentionTextWatcher(getActivity()));
        // Replies are capped at 1000 characters of input.
        editText.setMaxLength(1000);

        footerPanel.getOkBtn().setOnClickListener(this);

        footerPanel.startRecording();
        ((ReplyFooterPanel) footerPanel).setClosePanel(true);
    }

    @Override
    public void onMentionInput(int delta) {

    }

    @Override
    public void onTopicInput(int delta) {

    }
}
