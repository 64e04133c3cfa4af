package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.VcGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.publishentry.adapter.CardMessageAdapter;
import cn.soldalix.architecture.vclib.VcSelectTeamActivity;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MediaDownloadManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UrlHolder;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VcMemberManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryDetailResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.PersonGroupUserInfo;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.InClass;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.ReadMember;
import cn.soldalix.groups.ui.ResourceMainTab;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.ResourceCardAdapter;
import cn.soldalix.groups.ui.view.AttachmentsView;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.ExpandTextLayout;
import cn.soldalix.groups.ui.view.ExpandTextView;
import cn.soldalix.groups.ui.view.ImagesView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.PraiseShowView;
import cn.soldalix.groups.ui.view.ReplyListView;
import cn.soldalix.groups.ui.view.TitleBar;
import cn.soldalix.groups.utils.DividerItemDecoration;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileViewLauncher;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Refreshable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.ui.comm_view.ExtendListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 同步教室详情页
 */
@FragmentName("VcMessageDetailFragment")
public class VcMessageDetailFragment2 extends SearchMessageFragment implements View.OnClickListener,
        ImagesView.ImageActionListener,
        ExpandTextLayout.ExpandListener, MessageAudiosView.AudioDeleteListener,
        AttachmentsView.AttachmentClickListener, MessageAudiosView.AudioClickListener2,
        Handler.Callback, AudioBubbleView.AudioPlayController.PlayListener, Refreshable,
        OptionPicker.OnOptionSelectedListener {

    /**
     * Its height is the scroll distance over which TitleFadeScrollListener fades the title and
     * subtitle in.
     */
    private View headerContainer;
    private View beforeClassView;
    private View classDesignView;
    private View afterClassView;
    private View rootView;
    /**
     * Built once in showSelectMenu from groupRelations and reused; onDestroyView dismisses it and
     * sets it to null.
     */
    private OptionPicker groupPicker;
    /**
     * Built once in showAddMenu, so relations are read only the first time the menu opens.
     */
    private OptionPicker addPicker;
    /**
     * Cleared and filled again each time showMoreDialog runs.
     */
    private OptionPicker moreMenuPicker;
    /**
     * Filled only in unregisterReceivers2, which runs only for the message's sender, so the
     * relation pickers have items only on the sender's page.
     */
    private List<GroupRelationInfo> groupRelations;
    /**
     * The value "23" switches openGroupTab and openResourceMain to ResourceMainTab and
     * PublishMessage intents instead of NormalActivity ones.
     */
    private String groupType;
    /**
     * Toggled by the class-design add button; while true the card adapter shows delete controls
     * and icon taps open the add menu instead of the media.
     */
    private boolean classDesignMode;
    /**
     * Set lazily by messageService(); read through that method.
     */
    private PainterManager messageService;
    /**
     * Index where new content goes: the tapped card's tag_position plus one. It is sent as the
     * "position" extra by every add intent.
     */
    private Integer position;

    private TextView nameText;
    private ImageView avatarView;
    private TextView vcNameText;
    private TextView titleText;
    private TextView subTitleText;
    private Button selfEvaluateButton;
    private Button evaluateButton;
    private TextView evaluateCountText;
    private View evaluateItem;

    /**
     * Created once in registerPraxisReceiver and unregistered in onDestroyView.
     */
    private PraxisSubmitReceiver praxisReceiver;

    /**
     * From the "from_where" argument, -1 when missing; 3 makes the local record come from mcSUri,
     * and 11 makes the exit broadcast close the page.
     */
    private int fromWhere;
    /**
     * From the arguments; it is set as the type of outgoing messages and as the main loader's type
     * code, and bindMessages and showEvaluateButton compare it with "1073".
     */
    private String messageType;
    /**
     * From the arguments, or, when that is empty, looked up in onActivityCreated ("1" when there
     * is no group number). Value "2" takes the sender's path in onActivityItemClick.
     */
    private String userType;
    /**
     * The one-item Copy menu built by onLongCopy.
     */
    private OptionPicker extraPicker;
    /**
     * Chooses the section sent by groupPicker choices: "1" for before class, "3" for after class.
     */
    private boolean beforeClassSelected;
    private String fromUserId;
    /**
     * Card messages rebuilt by filterMessages from fetchedMessages; bindMessages hands them to the
     * card adapter.
     */
    private List<Message> messages;
    /**
     * Created lazily in filterMessages; the id of each kept message is appended to it.
     */
    private List<String> messageIds;

    /**
     * Raw list from the last successful 1024 or 7427 response.
     */
    private List<Message> fetchedMessages;
    private CardMessageAdapter cardAdapter;

    /**
     * Before-class adapter, created lazily by applyTitleColor.
     */
    private ResourceCardAdapter beforeAdapter;
    /**
     * After-class adapter, created lazily by refreshTitleBar.
     */
    private ResourceCardAdapter afterAdapter;
    /**
     * Handed to both resource adapters and cleared in onDestroyView.
     */
    private ArrayList<View> viewList;
    /**
     * Shared with the resource adapters and the card adapter; cleared in onDestroyView.
     */
    private ArrayList<String> failedUrls;
    private ArrayList<View> footerViews;
    /**
     * True when the local record's sender is the current user; it decides the start button's
     * action, the add buttons, the action buttons in the resource lists and the "1"/"0" role sent
     * on connect and on leave.
     */
    private boolean isOwner;
    /**
     * The RecyclerView that shows the card grid, with the header and footer views moved into it.
     */
    private RecyclerView listView;
    private ExtendListView beforeList;
    private ExtendListView afterList;
    private TitleBar titleBar;
    private ContentQueries.ContentRecord messageRecord;
    private View footerSpace;
    /**
     * Set from hasNextPage on each 1076 response; MessageScrollListener asks for the next page
     * only while it is true.
     */
    private boolean hasMore = false;
    /**
     * Current page reported by the server; animateNewMsg(false) asks for the page after it.
     */
    private int pageIndex = 1;
    /**
     * Set once by registerReceivers2, so the leave notice goes out at most once per fragment.
     */
    private boolean loadingDone;
    private MessageDialog emptyTipDialog;
    private MessageDialog confirmDialog;
    /**
     * Card that the reply actions open the reply page for.
     */
    private MessageDetail replyItem;
    /**
     * Text that the Copy item puts on the clipboard.
     */
    private String copyText;
    // playing info
    private String currentAudioId;
    /**
     * Local file of the playing audio; playAudioItem compares it to detect a second tap on the
     * same item.
     */
    private String playingPath;
    /**
     * Remote URL of the playing audio, compared in the same way.
     */
    private String playingUrl;
    /**
     * Bubble that shows playback; it is reset before another starts so only one animates.
     */
    private View playingBubble;
    // expand info
    private String lastExpandedMsgId;
    /**
     * Height measured when a row collapsed; onBeforeToggle uses it to shift the list when that row
     * expands again.
     */
    private int expandedHeight;
    /**
     * Message id of the row being expanded.
     */
    private String lastSelectedId;
    /**
     * List position of the expanding row, restored by onAfterToggle.
     */
    private int savedScrollPos;
    /**
     * Row top before expansion; a negative value means the row started above the list's top edge.
     */
    private int savedTop;
    /**
     * True when a delete starts from a card's delete button; a successful 1027 reply then
     * re-queries with sendReply. The more-menu delete sets it false.
     */
    private boolean deleteRequested;
    /**
     * Item that the confirm dialog deletes.
     */
    private MessageDetail pendingDeleteItem;
    /**
     * When non-empty, it is used instead of groupNumber as the group for the connection.
     */
    private String userGroupNumber;
    /**
     * When true, filterMessages does not cache media ahead.
     */
    private boolean fromVcList;
    /**
     * Read from the record's extension; together with an empty class state and no team yet, the
     * start button opens the team picker first.
     */
    private boolean challengerMode;
    private String chapterName;
    private String fromUserName;
    private String fromUserAvatar;
    private MessageManager messageManager;
    private String groupName;
    private String groupId;
    private String groupNumber;
    private String msgId;
    /**
     * Connection key from the 7429 reply, or the user's email when that value is rejected;
     * connectMqtt needs it non-empty.
     */
    private String mqttUserKey;
    /**
     * Set after the 7429 reply is handled; onResume reconnects a non-sender only after that.
     */
    private boolean categoryLoaded;
    /**
     * Evaluation template from the record's extension; showEvaluateButton needs it non-empty.
     */
    private String templateId;
    /**
     * True while the connect thread runs; start taps then only show a toast.
     */
    private boolean mqttConnecting;
    /**
     * Set after the team picker returns OK, so the next start skips it.
     */
    private boolean teamSelected = false;
    /**
     * Online user ids from the VC_ONLINE_PERSON broadcast, passed to the team picker.
     */
    private ArrayList<String> onlineUserIds;
    /**
     * Set when start is tapped while disconnected; the connect thread then opens the class once
     * connected. onDestroyView clears it.
     */
    private boolean pendingInClass;
    /**
     * Created in onActivityCreated with this fragment as callback, so posted work and messages run
     * on the main thread.
     */
    private Handler uiHandler;
    private VcDispatchReceiver vcDispatchReceiver;
    /**
     * onActivityCreated sets it true for the sender, otherwise true only when the class state is
     * "1". When false, the after-class list, the evaluate item and the cards are hidden.
     */
    private boolean isTeacherOnline = true;
    /**
     * Set by the VC_EXIT_DETAIL broadcast; onResume then re-reads the class state.
     */
    private boolean classEnded;
    /**
     * Set when the exit broadcast carries the initiative extra; after that refresh closes the
     * page, onLoadFinished stops binding and onResume returns early.
     */
    private boolean classEndedByInitiative;

    /**
     * 是否已经加载完成，默认为 FALSE
     */
    private boolean loadFinished = false;

    public boolean isLoadFinished() {
        return loadFinished;
    }

    public void setLoadFinished(boolean finished) {
        loadFinished = finished;
    }

    @Override
    protected int getListType() {
        // This value goes into every message query and the evaluate intent; since it is 6, the
        // `getListType() == 3` branches below keep the group message URI.
        return 6;
    }

    @Override
    protected void adjustNotchMargin() {
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment framework adds the returned view.
        return inflater.inflate(R.layout.vc_message_detail, container, false);
    }

    @Override
    protected boolean setTitleBarColor(View containerView, int statusBarColor) {
        // The status-bar foreground is "#6A8EC4" unless the user profile has a non-empty link
        // color.
        UserInfo userInfo = UserInfo.getInstance();
        String foreColor = "#6A8EC4";
        if (userInfo != null) {
            if (!StringUtils.isEmpty(userInfo.getLinkColor())) {
                foreColor = userInfo.getLinkColor();
            }
        }
        return UIAction.addStatusBarSpace(containerView, statusBarColor, R.id.title_bar, foreColor);
    }

    /**
     * Sends the leave notice (once, through registerReceivers2) if it has not gone out yet, then
     * returns false so the back press is not consumed here.
     */
    @Override
    public boolean onBackPressed() {
        if (!loadingDone) {
            registerReceivers2();
        }
        return false;
    }

    /**
     * Closes the page only when the class was ended on the initiative flag; otherwise a refresh
     * does nothing.
     */
    @Override
    public void refresh() {
        if (classEndedByInitiative) {
            finishCurrent();
        }
    }

    @Override
    public void onOptionSelected(OptionPicker optionPicker, OptionPicker.OptionItem item) {
        int id = item.getId();
        if (optionPicker == moreMenuPicker) {
            // Cleared so a successful delete from this menu does not start the sendReply re-query
            // that card deletes use.
            if (id == 1) { // 删除
                deleteRequested = false;
                confirmDelete(pendingDeleteItem);
            }
        } else if (optionPicker == groupPicker) {
            // Item ids here are relation type codes that showSelectMenu parsed into ints, so each
            // id is compared with the same codes.
            String section = beforeClassSelected ? "1" : "3";
            if (id == Integer.parseInt("1072")) {
                openGroupTab(section, "1072");
            } else if (id == Integer.parseInt("1043")) {
                openGroupTab(section, "1043");
            } else if (id == Integer.parseInt("1156")) {
                openGroupTab(section, "1156");
            } else if (id == Integer.parseInt("1074")) {
                openGroupTab(section, "1074");
            } else if (id == Integer.parseInt("1151")) {
                openGroupTab(section, "1151");
            } else if (id == Integer.parseInt("1002")) {
                openGroupTab(section, "1002");
            } else if (id == Integer.parseInt("1069")) {
                openGroupTab(section, "1069");
            } else if (id == Integer.parseInt("1047")) {
                // Code "1047" opens the resource publisher instead of a group tab.
                openResourceMain(section);
            }
        } else if (optionPicker == extraPicker) {
            // Id 1 is the Copy item added in onLongCopy.
            if (id == 1 && copyText != null) {
                Utility.copyToClipboard(getActivity(), MentionUtils.toDisplayText(Utility.removeEmojiTags(copyText)));
            }
        } else if (optionPicker == addPicker) {
            // The add menu always sends section "2", the class-design section.
            if (id == Integer.parseInt("1072")) {
                openGroupTab("2", "1072");
            } else if (id == Integer.parseInt("1043")) {
                openGroupTab("2", "1043");
            } else if (id == Integer.parseInt("1156")) {
                openGroupTab("2", "1156");
            } else if (id == Integer.parseInt("1074")) {
                openGroupTab("2", "1074");
            } else if (id == Integer.parseInt("1151")) {
                openGroupTab("2", "1151");
            } else if (id == Integer.parseInt("1047")) {
                openResourceMain("2");
            } else if (id == 2) { // 图片
                // Single-image picking; the extras below tell the picker which message to edit and
                // where the new card goes.
                Intent intent = SelectImages.createIntent(getActivity());
                SelectImages.setMultiSelect(intent, false);
                intent.putExtra("is_edit_class", true);
                intent.putExtra("position", position);
                intent.putExtra("group_number", groupNumber);
                intent.putExtra("msg_id", msgId);
                startActivity(intent);
            } else if (id == 3) { // 网页
                // The add-URL screen gets the same four edit extras as the image picker.
                Intent intent = NormalActivity.createAddUrlIntent(getActivity());
                intent.putExtra("is_edit_class", true);
                intent.putExtra("position", position);
                intent.putExtra("group_number", groupNumber);
                intent.putExtra("msg_id", msgId);
                startActivity(intent);
            }

        }
    }

    private void openGroupTab(String section, String type) {
        // Builds the tab intent, marks it as a selection for editing this class, and sends the
        // section through setVcType.
        Intent intent;
        if ("23".equals(groupType)) {
            // For group type "23" the course tab needs the group number and name set again as
            // extras.
            intent = ResourceMainTab.createCourseIntent(getActivity(), "", type, groupType, groupType, groupNumber, groupName);
            ResourceMainTab.setGroupNumber(intent, groupNumber);
            intent.putExtra("group_name", groupName);
        } else {
            intent = NormalActivity.createGroupMessageIntent(getActivity(), groupId, groupNumber, groupName, groupType, type);
        }
        ResourceMainTab.setSelected(intent, true);
        // The message id is added only when present; position and the edit flag are always added.
        if (!StringUtils.isEmpty(msgId)) {
            intent.putExtra("msg_id", msgId);
        }
        intent.putExtra("position", position);
        intent.putExtra("is_edit_class", true);
        ResourceMainTab.setVcType(intent, section);
        startActivity(intent);
    }

    private void showMoreDialog(MessageDetail item) {
        // The item is stored before the showing check, so a tap while the menu is open still
        // changes which item Delete removes.
        if (item == null)
            return;
        pendingDeleteItem = item;
        if (moreMenuPicker != null && moreMenuPicker.isShowing())
            return;
        if (moreMenuPicker == null) {
            moreMenuPicker = new OptionPicker(getActivity());
            moreMenuPicker.setOnOptionSelectedListener(this);
        } else {
            // Cleared before re-adding so the items do not pile up across shows.
            moreMenuPicker.clear();
        }
        // Id 1 deletes; id 4 matches no branch in onOptionSelected, so it only cancels.
        moreMenuPicker.addItem(1, R.string.delete);
        moreMenuPicker.addItem(4, R.string.cancel);
        moreMenuPicker.show();
    }

    private void confirmDelete(final MessageDetail item) {
        // Returns without a dialog when the item or its message id is missing.
        if (item == null) {
            return;
        }
        // Id and type are copied into finals so the button listener uses the values from when the
        // dialog opened.
        final String id = item.getMsgId();
        final String type = item.getMsgType();
        if (StringUtils.isEmpty(id)) {
            return;
        }
        confirmDialog = UIAction.createDialog(getActivity());
        confirmDialog.setMaxProgress(R.string.view_group_image_avatar_delete_confirm_msg);
        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                (DialogInterface.OnClickListener) null);
        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMessage(id, type, item.getRefId());
                    }
                });
        confirmDialog.show();
    }

    private void openResourceMain(String creType) {
        // Same routing as openGroupTab, but with fixed type "1047" and the section sent as
        // "vc_type".
        Intent intent;
        if ("23".equals(groupType)) {
            intent = PublishMessage.createIntentWithMessageType(getActivity(), "", groupNumber, "", groupType, "1047");
        } else {
            intent = NormalActivity.createGroupMessageIntent(getActivity(), groupId, groupNumber, groupName, groupType, "1047");
        }
        intent.putExtra("is_selected", true);
        intent.putExtra("is_edit_class", true);
        intent.putExtra("position", position);
        if (!StringUtils.isEmpty(msgId)) {
            intent.putExtra("msg_id", msgId);
        }
        intent.putExtra("vc_type", creType);
        intent.putExtra("group_name", groupName);
        intent.putExtra("from_vc", true);
        startActivity(intent);
    }

    private void showSelectMenu() {
        // Returns while the picker is open, so fast double taps do not stack menus.
        if (groupPicker != null && groupPicker.isShowing())
            return;
        if (groupPicker == null) {
            groupPicker = new OptionPicker(getActivity());
            groupPicker.setOnOptionSelectedListener(this);
            // Discarding the new picker when there are no relations means the next tap builds it
            // again and picks up relations loaded later.
            if (groupRelations == null || groupRelations.isEmpty()) {
                groupPicker = null;
                return;
            }

            for (GroupRelationInfo gr : groupRelations) {
                // Relations with a null type or name are skipped; each type must be a numeric
                // string, since Integer.parseInt turns it into the item id.
                if (gr == null || gr.getType() == null || gr.getName() == null) {
                    continue;
                }

                groupPicker.addItem(Integer.parseInt(gr.getType()), gr.getName());
            }

            // Id 4 has no branch in onOptionSelected, so it just closes the menu.
            groupPicker.addItem(4, R.string.cancel);
        }
        groupPicker.show();
    }

    private void showAddMenu() {
        // Built once; later taps reuse the same items.
        if (addPicker != null && addPicker.isShowing())
            return;
        if (addPicker == null) {
            addPicker = new OptionPicker(getActivity());
            addPicker.setOnOptionSelectedListener(this);

            if (groupRelations != null && !groupRelations.isEmpty()) {
                for (GroupRelationInfo gr : groupRelations) {
                    if (gr == null || gr.getType() == null || gr.getName() == null) {
                        continue;
                    }
                    // Relations "1069" and "1002" are left out of the add menu, though the select
                    // menu offers them.
                    if ("1069".equals(gr.getType())) {
                        continue;
                    }
                    if ("1002".equals(gr.getType())) {
                        continue;
                    }
                    addPicker.addItem(Integer.parseInt(gr.getType()), gr.getName());
                }
            }

            // Picture (2), web page (3) and cancel (4) are added even when there are no relations.
            addPicker.addItem(2, R.string.add_resource_pic_title_short);
            addPicker.addItem(3, R.string.add_resource_url_title_short);
            addPicker.addItem(4, R.string.cancel);
        }
        addPicker.show();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw cast is done before the null check; casting null is allowed, and the check then
        // returns.
        ArrayList p = (ArrayList) data;
        if (data == null) {
            return;
        }
        // Loader 16 holds the class-design cards; any other loader's list feeds the before/after
        // sections.
        if (16 == loader.getId()) {
            cardAdapter.setMessages2((List) p);
        } else {
            // An empty list leaves the sections as they were, and once the class ended on the
            // initiative flag nothing is bound.
            if (!p.isEmpty()) {
                if (!classEndedByInitiative) {
                    bindMessages(p);
                }
            }
        }

    }


    /**
     * Splits the rows by sub type into before-class ("1") and after-class ("3") lists, then shows
     * or hides each section. Example: rows with sub types 1, 3, 1, 2 give two before rows and one
     * after row; the "2" row is dropped.
     */
    private void bindMessages(ArrayList<MessageDetail> items) {
        List<MessageDetail> beforeClass = null;
        List<MessageDetail> afterClass = null;
        if (items != null && !items.isEmpty()) {
            for (MessageDetail md : items) {
                // Rows with no id or with status "d" are left out.
                if (md == null || md.getMsgId() == null || "d".equals(md.getStatus())) {
                    continue;
                }
                String section = md.getSubType();
                if ("1".equals(section)) {
                    if (beforeClass == null) {
                        beforeClass = new ArrayList<MessageDetail>();
                    }
                    beforeClass.add(md);
                } else if ("3".equals(section)) {
                    if (afterClass == null) {
                        afterClass = new ArrayList<MessageDetail>();
                    }
                    afterClass.add(md);
                }
            }

            // An empty section passes null to its adapter rather than an empty list.
            if (beforeClass == null || beforeClass.isEmpty()) {
                beforeAdapter.setItems(null);
            } else {
                beforeAdapter.setItems(beforeClass);
            }

            beforeAdapter.notifyDataSetChanged();

            if (afterClass == null || afterClass.isEmpty()) {
                afterAdapter.setItems(null);
            } else {
                afterAdapter.setItems(afterClass);
            }
            afterAdapter.notifyDataSetChanged();
        }


            // This block also runs when items is empty; both lists are then null and both sections
            // are hidden.
            if (beforeClass != null && !beforeClass.isEmpty()) {
                beforeClassView.setVisibility(View.VISIBLE);
                beforeList.setVisibility(View.VISIBLE);
                // The class-design block gets a top margin only when the before-class section
                // above it is shown.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) classDesignView.getLayoutParams();
                params.topMargin = getResources().getDimensionPixelOffset(R.dimen.list_item_padding_top);
            } else {
                beforeClassView.setVisibility(View.GONE);
                beforeList.setVisibility(View.GONE);
            }

            // The after-class section needs both content and isTeacherOnline.
            if (afterClass != null && !afterClass.isEmpty() && isTeacherOnline) {
                afterClassView.setVisibility(View.VISIBLE);
                afterList.setVisibility(View.VISIBLE);
            } else {
                afterClassView.setVisibility(View.GONE);
                afterList.setVisibility(View.GONE);
            }

            // The evaluate item shows only for message type "1073" and only when isTeacherOnline
            // is true.
            if (isTeacherOnline && "1073".equals(messageType)) {
                evaluateItem.setVisibility(View.VISIBLE);
            } else {
                evaluateItem.setVisibility(View.GONE);
            }

            // When isTeacherOnline is false the cards are emptied, so the design block below is
            // hidden as well.
            if (!isTeacherOnline && messages != null && !messages.isEmpty()) {
                messages.clear();
            }

            boolean hasMessages = messages != null && !messages.isEmpty();

            if (hasMessages) {
                // With cards, the background turns white only after the class ended with
                // isTeacherOnline true; in other cases it is left as it was.
                if (classEnded && isTeacherOnline) {
                    listView.setBackgroundResource(R.color.white);
                }
            } else {
                listView.setBackgroundResource(R.drawable.bg_content);
            }

            // The design block and the footer spacer follow whether any card is left.
            classDesignView.setVisibility(hasMessages ? View.VISIBLE : View.GONE);


            footerSpace.setVisibility(hasMessages ? View.VISIBLE : View.GONE);

            cardAdapter.setMessages(messages);
            cardAdapter.notifyDataSetChanged();


        // Runs on every bind, so a missing key shows the re-login message each time.
        connectMqtt();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        MessageListLoader2.FilteredMessageListLoader loader;
        // Loader 16 keeps only "107301" messages and leaves out this message's own type and every
        // relation code, so the card grid shows only class-design items.
        if (id == 16) {
            loader = new MessageListLoader2.FilteredMessageListLoader(getActivity(),
                    groupId, groupNumber, getUserId(), isGroupByDay(), isAscending(), isShowAll(),
                    isUnreadOnly(), getContentUri());
            loader.setResultCallback(this);
            loader.setProgressCallback(this);
            loader.setErrorCallback(this);
            loader.setTypes(new String[]{"107301"});
            loader.setExcludedTypes(new String[]{
                    messageType,
                    "1072",
                    "1043",
                    "1156",
                    "1074",
                    "1151",
                    "1002",
                    "1069",
                    "1047"
            });
            loader.setExtraFilter(messageFilter);
            loader.setTypeCode("107301");
        } else {
            loader = new MessageListLoader2.FilteredMessageListLoader(getActivity(),
                    groupId, groupNumber, getUserId(), isGroupByDay(), isAscending(), isShowAll(),
                    isUnreadOnly(), getContentUri());
            loader.setResultCallback(this);
            loader.setProgressCallback(this);
            loader.setErrorCallback(this);
            // Other ids use the base class's include and exclude lists and this message's type as
            // the type code.
            loader.setTypes(getFilterTypes());
            loader.setExcludedTypes(getExcludedTypes());
            loader.setExtraFilter(messageFilter);
            loader.setTypeCode(messageType);
        }
        return loader;
    }

    @Override
    protected void fillNewerOptions(GetMessageListOptions options) {
    }

    @Override
    protected void fillOlderOptions(GetMessageListOptions options) {
    }

    @Override
    public void onResponse(Response response) {
        // The base class sees each response first; nothing is done here once the fragment is
        // detached.
        super.onResponse(response);
        if (!isAdded()) {
            // 已经detached
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 1027: {
                // The progress is hidden before the result is checked, so it goes away on failure
                // too.
                hideProgress();
                BaseResp r = (MessageResp) response.getData();
                // On success a re-query is sent only for card deletes, and no message is shown.
                if (r != null && r.getCode() == 1) {
                    if (deleteRequested) {
                        sendReply();
                    }
                    return;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                break;
            }
            case 1024:
            case 7427: {
                MessageResp r = (MessageResp) response.getData();
                // filterMessages rebuilds messages from this list; the cards show it on the next
                // bindMessages.
                if (r != null && r.getCode() == 1) {
                    fetchedMessages = r.getMessages();
                    filterMessages();
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }

            case 1076: {
                MessageResp r = (MessageResp) response.getData();
                // Loader 16 is started or restarted whatever the reply code, so the cards reload
                // from local data even after a failed page.
                LoaderManager lm = getLoaderManager();
                Loader l = lm.getLoader(16);
                if (l == null) {
                    lm.initLoader(16, null, this);
                } else {
                    lm.restartLoader(16, null, this);
                }
                if (r != null && r.getCode() == 1) {
                    Integer pageNumber = r.getCurrentPage();
                    Integer hasNext = r.getHasNextPage();
                    // A null field leaves the old value. Example: currentPage 2 with hasNextPage 1
                    // gives pageIndex 2 and hasMore true, so the next scroll to the end asks for
                    // page 3.
                    if (hasNext != null) {
                        hasMore = hasNext == 1;
                    }

                    if (pageNumber != null) {
                        pageIndex = pageNumber;
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                // Cleared after each page so the scroll listener may ask for the next one.
                setLoadFinished(false);
                break;
            }
            case 7429: {
                CategoryDetailResp r = (CategoryDetailResp) response.getData();
                String configUrl = null;
                if (r != null && r.getCode() == 1) {
                    CategoryResp.Category c = r.getData();
                    if (c != null) {
                        mqttUserKey = c.getValue();
                        configUrl = c.getUrl();
                    }
                }

                // A category value becomes the MQTT key only if it is non-empty and answers
                // Utility.pingHost. Otherwise the current user's own key is used. The server URL
                // from the category replaces the held one only when the category key was accepted.
                if (StringUtils.isEmpty(mqttUserKey) || !Utility.pingHost(mqttUserKey, 1)) {
                    mqttUserKey = UserInfo.getInstance().getEmail();
                } else if (!StringUtils.isEmpty(configUrl)) {
                    UrlHolder.getInstance().setUrl(configUrl);
                }

                // From here on onResume may reconnect a non-sender, and sendReply starts the first
                // query for the sections.
                categoryLoaded = true;
                sendReply();
                break;
            }

            case 7432: {
                BaseResp r = (BaseResp) response.getData();
                // Only a code 1 reply marks the class state "1" in the local record and refreshes
                // the report button.
                if (r == null || r.getCode() != 1) {
                    return;
                }
                Uri mcUri = MessageManager.getGroupMessageUri(groupNumber);
                if (mcUri == null) {
                    return;
                }
                ContentQueries.ContentRecord.updateClassState(getActivity(), mcUri, msgId,
                        getUserId(), "1");
                updateQualityReportButton();
                break;
            }

            // Looks for the quality-report setting among the returned metadata; the button is
            // refreshed only when that key is present.
            case 7433: {
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                List<MetaData> list = resp.getMetaDatas();
                if (!Utility.isNotEmpty(list)) {
                    return;
                }

                MetaData found = null;
                for (MetaData metaData : list) {
                    if ("m_allow_non_creator_query_quality_report".equals(metaData.getKey())) {
                        found = metaData;
                        break;
                    }
                }
                if (found == null) {
                    return;
                }
                found.getObj();
                updateQualityReportButton();
                break;
            }

            default:
                break;
        }
    }

    private void onActionItemClick(MessageDetail item) {
        // Opens the screen that fits the item's type, its sub or ref type, the user type and
        // whether the user already answered.
        String type = item.getType();
        String fromUserId = item.getFromUserId();
        int answerFlag = item.getAnswerFlag();
        // 1 when the item's answer flag equals the ENABLED flag value, 0 otherwise.
        int myAnswered = (Constants.ToggleFlag.ENABLED.intValue() == answerFlag) ? 1 : 0;
        Intent intent;
        // Type "1002" with sub type or ref type "1067" or "1002" opens results or search; other
        // "1002" items open the vote page or their link.
        if ("1002".equals(type)) {
            if ((!StringUtils.isEmpty(item.getSubType()) && ("1067".equals(item.getSubType()) ||
                    "1002".equals(item.getSubType())))
                    || (!StringUtils.isEmpty(item.getRefType()) && ("1067".equals(item.getRefType()) ||
                    "1002".equals(item.getRefType())))) {
                String question = item.getRemark();
                // A user not of type "2", who is not the sender and has not answered, gets the
                // vote result intent; everyone else gets the search intent in mode 7.
                if (!"2".equals(userType) && !StringUtils.isSame(fromUserId, getUserId()) && myAnswered == 0) {
                    if (!"1002".equals(item.getRefType()) && !"1067".equals(item.getRefType())
                            && !"1002".equals(item.getSubType()) && !"1067".equals(item.getSubType())) {
                        intent = null;
                    } else {
                        intent = NormalActivity.createVoteResultIntent(getActivity(), groupId, groupNumber, groupType, groupName, item.getMsgId());
                        intent.putExtra("message_type", type);
                        if (!StringUtils.isEmpty(question)) {
                            intent.putExtra("remark", question);
                        }
                    }
                } else {
                    SearchMessageFragment.SearchOptions so = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName, fromUserId);
                    so.setMode(7);
                    so.setMsgId(item.getMsgId());
                    so.setMessageType(type);
                    if (!StringUtils.isEmpty(question)) {
                        so.setRemark(question);
                    }
                    intent = NormalActivity.createSearchIntent(getActivity(), so);
                    intent.putExtra("message_type", type);
                }
                if (intent != null) {
                    // The item's cached spanned text is cleared before its plain content goes in
                    // the "text" extra.
                    item.setSpannedText((CharSequence) null);
                    if (!StringUtils.isEmpty(item.getContent())) {
                        intent.putExtra("text", item.getContent());
                    }
                    intent.putExtra("from_vc", true);
                    startActivity(intent);
                }
                return;
            }
            String weburl = item.getLink();
            // Without a link, user type "3" gets the parent vote page and others the vote page;
            // result 257 triggers sendReply.
            if (StringUtils.isEmpty(weburl)) {
                if ("3".equals(userType)) {
                    intent = NormalActivity.createParentVoteIntent(getActivity(), item.getMsgId(), groupNumber);
                } else {
                    intent = NormalActivity.createVoteIntent(getActivity(), item.getMsgId(), groupNumber);
                }
                intent.putExtra("from_vc", true);
                startActivityForResult(intent, 257);
                return;
            }
            intent = ViewWebPage.newIntent(getActivity(), null, weburl);
            ViewWebPage.putDisableCache(intent);
        } else {
            // Apart from "1002", only types "1047" and "1069" open anything.
            if (!"1047".equals(type) && !"1069".equals(type)) {
                return;
            }
            // A user not of type "2" who is not the sender and has not answered opens the answer
            // page; the same user after answering opens the read-only view.
            if (!"2".equals(userType) && !StringUtils.isEqual(fromUserId, getUserId())
                    && Constants.ToggleFlag.ENABLED.intValue() != answerFlag) {
                intent = NormalActivity.createPraxisAnswerIntent(getActivity(), groupNumber, item.getMsgId(), type);
                intent.putExtra("text", item.getLink());
            } else {
                if (!"2".equals(userType) && !StringUtils.isEqual(fromUserId, getUserId())) {
                    intent = NormalActivity.createPraxisViewIntent(getActivity(), item.getMsgId(), groupNumber);
                } else {
                    // The sender, or a user of type "2", opens a draft when status is "3" and the
                    // detail page otherwise.
                    if ("3".equals(item.getStatus())) {
                        startActivity(NormalActivity.createDraftIntent(getActivity(), item.getLink()));
                        return;
                    } else {
                        intent = NormalActivity.createPraxisDetailIntent(getActivity(), item.getMsgId(), groupNumber);
                        // Controller mode needs a praxis id other than empty or "0", and the
                        // current user as sender.
                        if (!StringUtils.isEmpty(item.getPraxisId()) && !"0".equals(item.getPraxisId()) &&
                                StringUtils.isEqual(item.getFromUserId(), getUserId())) {
                            NormalActivity.setControllerMode(intent, true);
                            NormalActivity.setPraxisId(intent, item.getPraxisId());
                            intent.putExtra("praxis_controller", true);
                        }

                        if ("1069".equals(item.getType())) {
                            intent.putExtra("text", item.getLink());
                        }
                    }
                }
            }
        }
        startActivity(intent);
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController controller, String key) {
        if (beforeAdapter != null) {
            beforeAdapter.notifyDataSetChanged();
        }
        if (afterAdapter != null) {
            afterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController controller, String key, String url) {
        // Events for keys other than the current audio are ignored; key must be non-null.
        if (!key.equals(currentAudioId)) {
            return;
        }
        resetAudio();
        if (beforeAdapter != null) {
            beforeAdapter.notifyDataSetChanged();
        }
        if (afterAdapter != null) {
            afterAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController controller, String key, String url, String path) {
        // Plays the downloaded file only if the user has not moved to another item; the URL goes
        // in as tag and the key stays the id. The bubble argument is null, so the old bubble is
        // reset and playingBubble becomes null.
        if (key.equals(currentAudioId)) {
            playAudio(path, null, url, key, false, null);
            if (beforeAdapter != null) {
                beforeAdapter.notifyDataSetChanged();
            }
            if (afterAdapter != null) {
                afterAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController controller, String key) {
        resetAudio();
        if (beforeAdapter != null) {
            beforeAdapter.notifyDataSetChanged();
        }
        if (afterAdapter != null) {
            afterAdapter.notifyDataSetChanged();
        }
    }

    private void filterMessages() {
        // Rebuilds the card list from fetchedMessages and keeps only state "2" messages of types
        // "1047", "1100" and "1101". A "1100" or "1101" message also needs a first media of type
        // photo, url, video, audio, or file with an office, PDF or text name. Example: three
        // state-2 messages, one "1047", one "1100" with a video and one "1101" with a zip file,
        // keep the first two.
        if (messages == null) {
            messages = new ArrayList<Message>();
        }
        // Cleared before the empty check, so an empty reply empties the cards.
        messages.clear();
        List<Message> list = this.fetchedMessages;
        if (list == null || list.isEmpty()) {
            return;
        }
        String my = getUserId();
        // True only when the page was not opened from the list and the device is on Wi-Fi or
        // Ethernet; only then is media cached ahead.
        final boolean downloadOnlyUseWifi = !fromVcList && Utility.isWifiOrEthernetConnected(getActivity());
        ArrayList<Media> photoMedia = null;
        for (Message msg : list) {
            if (msg == null || msg.getId() == null || "d".equals(msg.getStatus())) {
                continue;
            }
            if (messageIds == null) {
                messageIds = new ArrayList<String>();
            }
            // String.valueOf lets a boxed or primitive state be compared; a null state becomes
            // "null" and is skipped.
            if (!"2".equals(String.valueOf(msg.getState()))) {
                continue;
            }
            String messageType = msg.getMessageType();
            if ("1047".equals(messageType) || "1100".equals(messageType) ||
                    "1101".equals(messageType)) {
                if ("1100".equals(messageType) || "1101".equals(messageType)) {
                    List<Media> medium = msg.getMedias();
                    if (medium == null || medium.isEmpty()
                            || medium.get(0) == null) {
                        continue;
                    }
                    Media media = medium.get(0);
                    String contentType = media.getType();
                    if (!"photo".equals(contentType)
                            && !"url".equals(contentType)
                            && !"video".equals(contentType)
                            && !"audio".equals(contentType)
                            && !"file".equals(contentType)) {
                        continue;
                    }
                    if ("file".equals(contentType)) {
                        String fileName = media.getFileName();
                        if (!Utility.isOfficeFile(fileName) && !Utility.isPdfFile(fileName)
                                && !Utility.isTxtFile(fileName)) {
                            continue;
                        }
                    }
                    // Each kept media item is cached, and photos are also collected for a single
                    // batch download after the loop.
                    if (downloadOnlyUseWifi) {
                        MediaDownloadManager dm = MediaDownloadManager.getInstance(getActivity().getApplicationContext());
                        dm.cacheMedia(media, my);

                        if ("photo".equals(contentType)) {
                            if (photoMedia == null) {
                                photoMedia = new ArrayList<Media>();
                            }
                            photoMedia.add(media);
                        }
                    }
                }
                // "1047" messages are kept without any media check.
                messages.add(msg);
                messageIds.add(String.valueOf(msg.getId()));
            }
        }

        // Photos are downloaded in one call, then the temporary list is cleared.
        if (photoMedia != null && !photoMedia.isEmpty()) {
            MediaDownloadManager.getInstance(getActivity().getApplicationContext()).downloadMediaList(photoMedia);
            photoMedia.clear();
        }
    }

    protected void openReadMembers(View view) {
        // Picks the read-members screen by the tagged item's type; the view's tag must hold a
        // MessageDetail.
        MessageDetail detail;
        String type;
        String messageId;
        Intent intent;
        detail = (MessageDetail) view.getTag();
        if (detail == null) {
            return;
        }

        messageId = detail.getMsgId();
        type = detail.getType();

        // Type "1047" shows resource readers for the given sender, and type "1013" opens the
        // questionnaire result page with the message id filled into the path.
        if ("1047".equals(type)) {
            String senderId = detail.getFromUserId();
            intent = NormalActivity.createResourceReadIntent(getActivity(), groupNumber, messageId, senderId);
        } else if ("1013".equals(type)) {
            intent = ViewWebPage.newIntent(getActivity(), null,
                    UrlHelper.ApiUrls.format("/rest/questionnaire/query/result/%1$s", new Object[]{messageId}));
            ViewWebPage.putDisableCache(intent);
        } else {
            String subType = detail.getSubType();
            intent = ReadMember.createIntent(getActivity(), messageId, groupNumber, type);
            // For type "1002" the result view is on only when a sub type is present.
            if ("1002".equals(type)) {
                // 是否查看结果
                ReadMember.setShowResult(intent, !StringUtils.isEmpty(subType));
            }
            // Sub type "url" replaces the intent: the sub type becomes the read type and the
            // item's URL is attached when present.
            if ("url".equals(subType)) {
                intent = ReadMember.createIntent(getActivity(), messageId, groupNumber, subType);
                ActivityData data = detail.getMsgJsonObject();
                if (data != null) {
                    if (!StringUtils.isEmpty(data.getUrl())) {
                        ReadMember.setUrl(intent, data.getUrl());
                    }
                }
            }
        }
        startActivity(intent);
    }

    public boolean includeAllRelations() {
        // Passed to Utility.getGroupRelationList when the sender's relations load.
        return true;
    }

    private void animateNewMsg(boolean isAdding) {
        // Adding fetches page 1; otherwise the page after pageIndex. Example: pageIndex 3 asks for
        // page 4.
        int page = isAdding ? 0 : pageIndex;
        page++;

        MessageManager msgManager = MessageManager.getInstance(getActivity().getApplicationContext());
        msgManager.loadGroupMessages(groupNumber, msgId, getUserId(), getListType(), page, getContentUri(), this);
    }

    private void sendEnterMessage() {
        // Entry point 3 keeps records under mcSUri; others use the group's message URI.
        Uri dbUri = fromWhere == 3 ? ClassTreeContract.McUris.mcSUri : MessageManager.getGroupMessageUri(groupNumber);
        ContentQueries.ContentRecord messageRecord = ContentQueries.ContentRecord.query(getActivity(), dbUri, msgId, getUserId());

        if (messageRecord == null) {
            return;
        }
        String state = messageRecord.getClassState();
        // Nothing is sent when the record is missing or its class state is already "1".
        if ("1".equals(state)) {
            return;
        }

        final Message message = new Message();
        // Action "1" with read flag "1" goes out through sendModifyFlag; msgId must be numeric,
        // since Long.valueOf parses it.
        message.setAction("1");
        // 发送者
        if (!StringUtils.isEmpty(groupNumber)) {
            message.setGroupNumber(groupNumber);
            Utility.fillUserInfo(getActivity(), message, groupNumber, getUserId());
        }

        Utility.fillSenderInfo(message);
        message.setReadFlag("1");
        message.setMessageType(messageType);
        if (!StringUtils.isEmpty(msgId)) {
            message.setId(Long.valueOf(msgId));
        }

        final MessageWrapper wrapper = new MessageWrapper();
        wrapper.setMessage(message);

        showProgress();
        PainterManager.getInstance(getActivity().getApplicationContext()).sendModifyFlag(getUserId(), wrapper, new WeakRefResponseListener(this));
    }

    private void sendReply() {
        // Queries children of this message with parent id msgId; msgId must be numeric for
        // Long.parseLong.
        Message message = new Message();
        message.setExtension("parentId");
        message.setAction("down");
        Utility.fillSenderInfo(message);
        message.setGroupNumber(groupNumber);
        message.setParentId(Long.valueOf(Long.parseLong(msgId)));
        message.setType(messageType);

        // The manager is fetched once and cached in messageManager.
        if (messageManager == null) {
            messageManager = MessageManager.getInstance(getActivity().getApplicationContext());
        }
        messageManager.queryMessagesByDefault(message, getUserId(), 0, getListType(), getContentUri(), new WeakRefResponseListener(this));
    }

    private void enterClass() {
        // Sends the entry flag first, then opens the in-class screen with request 259, whose OK
        // result marks the class state "1" locally.
        hideProgress();
        sendEnterMessage();
        String uuid = MessageManager.getUuid(getActivity(), msgId);
        Intent intent = InClass.createIntent(getActivity(), groupNumber, msgId, uuid, challengerMode, messageType, userType);
        intent.putExtra("from_where", fromWhere);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_type", groupType);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        startActivityForResult(intent, 259);
    }

    private void connectMqtt() {
        // The key is copied so the thread uses the value from the time of the call.
        final String key = mqttUserKey;
        // An empty key shows the re-login message and no thread starts.
        if (StringUtils.isEmpty(key)) {
            showMessage(R.string.vc_message_detail_relogin);
            return;
        }
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // Set before the thread starts so start taps see the connect in progress at once.
        mqttConnecting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Connects in the sender role "1" or the member role "0", to userGroupNumber when
                // set or else groupNumber.
                boolean connected = messageService().connect(key,
                        StringUtils.isEmpty(userGroupNumber) ? groupNumber : userGroupNumber, msgId,
                        isOwner ? "1" : "0", fromWhere, messageType, userType);
                mqttConnecting = false;
                // A pending start goes ahead only for the sender, with the fragment still added
                // and the connect successful.
                if (pendingInClass && isAdded() && isOwner && connected) {
                    // enterClass hides the progress and opens the session, on the main thread
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            enterClass();
                        }
                    });
                }
            }
        }, "VC-MQTT-Service").start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads settings and page 1 first, then reads the local record; when the record is missing
        // the page closes before the dispatch receiver is registered.
        showProgress();
        // 群重要信息控制信息
        VcMemberManager vmm = new VcMemberManager(getAppContext());
        // Asks the server for three group settings; the reply comes back through onResponse.
        vmm.loadSettings(ContentQueries.GroupInfo2.queryGroupId(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getUserId())
                , new String[]{"m_classroom_question_background",
                        "m_classroom_show_expain",
                        "m_allow_non_creator_query_quality_report"}, new WeakRefResponseListener(this));
        animateNewMsg(true);

        registerPraxisReceiver();

        String myId = getUserId();
        // An empty user type is looked up from membership, or set to "1" when there is no group
        // number.
        if (StringUtils.isEmpty(userType)) {
            if (StringUtils.isEmpty(groupNumber)) {
                userType = "1";
            } else {
                userType = ContentQueries.GroupMember.queryUserType(getActivity(), groupNumber, myId, myId);
            }
        }

        // Reset here and set again below from the sender check or the record's class state.
        isTeacherOnline = false;
        Uri mcUri = fromWhere == 3 ? ClassTreeContract.McUris.mcSUri : MessageManager.getGroupMessageUri(groupNumber);
        messageRecord = ContentQueries.ContentRecord.query(getActivity(), mcUri, msgId, myId);

        if (messageRecord == null) {
            finishCurrent();
            return;
        }

        String msgExt = messageRecord.getExtension();
        // The extension supplies the template id, challenger mode ("1" means on) and the
        // evaluation count.
        if (StringUtils.isNotEmpty(msgExt)) {
            ActivityData data = ActivityData.parse(msgExt);
            templateId = data.getTemplateId();
            String challenger = data.getIsChallengerMode();
            challengerMode = challenger != null && "1".equals(challenger);
            evaluateCountText.setText(StringUtils.nullToEmpty(data.getEvaluateCount()));

        }

        // Created on the main thread, so work posted from the connect thread and the dispatch
        // receiver runs here.
        uiHandler = new Handler(this);
        fromUserId = messageRecord.getFromUserId();
        // Sender means the record's fromUserId equals the current user id.
        isOwner = StringUtils.isSame(messageRecord.getFromUserId(), myId);

        vcDispatchReceiver = new VcDispatchReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.soldalix.classtree.action.VC_DISPATCH");
        intentFilter.addAction("cn.soldalix.classtree.action.VC_EXIT_DETAIL");
        intentFilter.addAction("cn.soldalix.classtree.action.VC_ONLINE_PERSON");
        // Registered with the local broadcast manager and unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(vcDispatchReceiver, intentFilter);
        showEvaluateButton(messageRecord);
        // The sender gets add buttons, loaded relations and the start button; other users see
        // content only when the class state is "1".
        if (isOwner) {
            unregisterReceivers2();
            evaluateButton.setText(R.string.vc_message_detail_start);
            evaluateButton.setVisibility(View.VISIBLE);

            isTeacherOnline = true;
        } else {
            isTeacherOnline = "1".equals(messageRecord.getClassState());
        }

        // Created before the adapters below, which receive these same lists.
        viewList = new ArrayList<View>();
        failedUrls = new ArrayList<String>();
        footerViews = new ArrayList<View>();

        // Builds both resource adapters now that isOwner is known, since they read it for their
        // action buttons.
        beforeList.setAdapter(applyTitleColor());
        afterList.setAdapter(refreshTitleBar());


        nameText.setText(StringUtils.nullToEmpty(fromUserName));
        ImageLoaderUtils.displayAvatar(avatarView, fromUserAvatar);
        vcNameText.setText(StringUtils.nullToEmpty(chapterName));

        titleText.setText(StringUtils.nullToEmpty(fromUserName));
        subTitleText.setText(StringUtils.nullToEmpty(chapterName));

        // The same two instances, since the builders return the cached adapters.
        ResourceCardAdapter beforeAdapter = applyTitleColor();
        ResourceCardAdapter afterAdapter = refreshTitleBar();

        ArrayList<ContentQueries.GroupApp> all = ContentQueries.GroupApp.queryGroupApps(getActivity(), getUserId());
        if (all != null && !all.isEmpty()) {
            HashMap<String, ContentQueries.GroupApp> groupAppMap = new HashMap<String, ContentQueries.GroupApp>();

            // Only the first app per type is kept. Example: two apps of type "A" keep the first
            // one seen.
            for (ContentQueries.GroupApp groupApp : all) {
                String type = groupApp.getAppType();
                if (!groupAppMap.containsKey(type)) {
                    groupAppMap.put(type, groupApp);
                }
            }
            beforeAdapter.setItemInfoMap(groupAppMap);
            afterAdapter.setItemInfoMap(groupAppMap);
        }

        beforeAdapter.setUserRole(userType);
        afterAdapter.setUserRole(userType);

        // The category reply (7429) sets the connection key and then sends the first sendReply.
        loadCategories();
        ContentQueries.MessageExt.query(getActivity(), getUserId(), "m_allow_non_creator_query_quality_report");
        updateQualityReportButton();
    }

    private void loadCategories() {
        // Asks for the classroom place; the reply is the 7429 case in onResponse.
        PainterManager mm = PainterManager.getInstance(getActivity().getApplicationContext());
        mm.queryClassroomPlaceIp(getUserId(), groupNumber, new WeakRefResponseListener(this));
    }

    private void startSelfEvaluate() {
        // Request 258; an OK result reloads page 1 and records the evaluation as done.
        startActivityForResult(
                NormalActivity.createEvaluateIntent(getActivity(), templateId, msgId, groupNumber, groupName,
                        "107301", false, getListType(), groupId, groupType),
                258);
    }

    private void updateQualityReportButton() {
        // The report button is added only when the class state is "1"; the white text color is
        // then applied to whatever right button exists.
        if (messageRecord != null) {
            if (StringUtils.equalsText("1", messageRecord.getClassState())) {
                if (rootView != null) {
                    UIAction.setRightTitleButton(rootView, R.string.vc_quality_report, this);
                    ViewUtil.setVisible(rightBtn);
                }
            }
        }
        Button rightButton = (Button) rootView.findViewById(R.id.title_right_btn);
        if (rightButton != null) {
            rightButton.setTextColor(0xFFFFFFFF);
        }
    }

    private void openQualityReport() {
        // The user id and message id are filled into the report path before it becomes a full URL.
        String url = UrlHelper.ApiUrls.getFullUrl(String.format("/papers/qualityReport/index?userId=%1$s&msgId=%2$s", getUserId(), msgId));
        Intent intent = ViewWebPage.newIntent(getActivity(), getString(R.string.vc_teaching_quality_report), url);

        ViewWebPage.putDisableCache(intent);
        ViewWebPage.putGroupNumber(intent, groupNumber);
        ViewWebPage.putGroupInfo(intent, groupId, groupNumber, groupName, groupType, messageType);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            // Back sends the leave notice first if it has not gone out yet.
            if (!loadingDone) {
                registerReceivers2();
            }
            getActivity().onBackPressed();
        } else if (id == R.id.add_content) {
            // The section id was stored by unregisterReceivers2; untagged buttons do nothing.
            Integer section = (Integer) v.getTag(R.id.tag_id);
            if (section == null) {
                return;
            }

            // Before and after share one picker; the flag sets which section the choice goes to.
            if (R.id.before_class == section || R.id.after_class == section) {
                beforeClassSelected = R.id.before_class == section;
                showSelectMenu();
            } else if (R.id.class_design == section) {
                if (classDesignMode) {
                    if (cardAdapter != null) {
                        cardAdapter.setShowDelete(false);
                        cardAdapter.notifyDataSetChanged();
                    }
                    classDesignMode = false;
                } else {
                    if (cardAdapter != null) {
                        cardAdapter.setShowDelete(true);
                        cardAdapter.notifyDataSetChanged();
                    }
                    classDesignMode = true;
                }
            }
        } else if (id == R.id.title_right_btn2) {
            startSelfEvaluate();
        } else if (id == R.id.more) {
            MessageDetail item = (MessageDetail) v.getTag();
            if (item == null)
                return;
            showMoreDialog(item);
        } else if (id == R.id.delete) {
            // With exactly one card left a tip dialog is shown instead; otherwise the tapped card
            // is deleted after confirmation. Example: with 3 cards the tapped one is confirmed for
            // delete; with 1 the tip appears.
            if (messages == null || messages.isEmpty() || messages.size() != 1) {
                Message m = (Message) v.getTag();
                if (m == null || m.getId() == null) {
                    return;
                }

                pendingDeleteItem = new MessageDetail();
                pendingDeleteItem.setMsgType(StringUtils.nullToEmpty(m.getMessageType()));
                pendingDeleteItem.setMsgId(String.valueOf(m.getId()));
                pendingDeleteItem.setRefId(m.getRefId());
                // Marks a card delete so the success reply re-queries with sendReply.
                deleteRequested = true;
                confirmDelete(pendingDeleteItem);
                return;
            }
                if (emptyTipDialog == null) {
                    emptyTipDialog = UIAction.createDialog(getActivity());
                    emptyTipDialog.setMessage(getString(R.string.edit_vc_design_empty_tip));
                    emptyTipDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (DialogInterface.OnClickListener) null);
                }
                if (!emptyTipDialog.isShowing()) {
                    emptyTipDialog.show();
                }
        } else if (id == R.id.title_right_btn) {
            openQualityReport();
        } else if (id == R.id.start) {
            // Only the sender starts the class; for others this button opens self-evaluation.
            if (isOwner) {
                    if (mqttConnecting) {
                        showShortToast(R.string.vc_lib_connecting);
                        return;
                    }
                    String state = messageRecord.getClassState();
                    // The team picker appears only in challenger mode, with an empty class state
                    // and no team picked yet.
                    if (challengerMode && StringUtils.isEmpty(state) && !"1".equals(state) && !teamSelected) {
                        startActivityForResult(VcSelectTeamActivity.newIntent(getActivity(), msgId, groupId, groupNumber, groupType, groupName, onlineUserIds), 260);
                    } else {
                        showProgressDialog(R.string.please_wait, true);
                        // 如果mqtt 已经连接，则直接进入上课状态，不需要重新发起连接
                        if (messageService().isConnected()) {
                            enterClass();
                        } else {
                            // Sends the leave notice and turns reconnect off (once per fragment)
                            // before the new connection; the thread then opens the class.
                            registerReceivers2();
                            pendingInClass = true;
                            connectMqtt();
                        }
                    }

            } else {
                startSelfEvaluate();
            }
        } else if (id == R.id.vote_title) {
            openReadMembers(v);
        } else if (id == R.id.action_item) {
            // 投票
            MessageDetail md = (MessageDetail) v.getTag();
            if (md == null) {
                return;
            }
            onActionItemClick(md);
        } else if (id == R.id.like) {
            //点赞
            if (groupNumber != null) {
                // Praise needs a group number; the view's tag holds the item.
                togglePraise(v, (MessageDetail) v.getTag());
            }
        } else if (id == R.id.reply) {
            MessageDetail d = (MessageDetail) v.getTag();
            if (d == null) {
                return;
            }
            // Group type "22" and message types "1159", "1161" and "1163" go straight to the reply
            // page; others go through showReplyInput.
            if ("22".equals(groupType) || "1159".equals(d.getMsgType()) ||
                    "1161".equals(d.getMsgType()) || "1163".equals(d.getMsgType())) {
                openReplyPage(d);
            } else {
                if (groupNumber != null) {
                    showReplyInput(v);
                }
            }

        } else if (id == R.id.btn_ok) {
            if (groupNumber != null) {
                submitReply();
            }
        } else if (id == R.id.icon) {
            // New content goes after the tapped card. Example: tapping card 0 sets position 1.
            position = (Integer) v.getTag(R.id.tag_position) + 1;
            if (classDesignMode) {
                showAddMenu();
            } else {
                onMediaClick(v);
            }

        } else {
            super.onClick(v);
        }
    }


    private void onMediaClick(View v) {
        // Opens a card's content: the first question of a "1047" message, or else its first media
        // by type.
        Message m = (Message) v.getTag(R.id.tag_obj);
        if (m == null) {
            return;
        }

        // A "1047" card opens its first question from the push content; it returns at every
        // missing step.
        if (!StringUtils.isEmpty(m.getMessageType()) && StringUtils.equalsText(m.getMessageType(), "1047")) {
            String expContent = m.getExtContent();
            if (StringUtils.isEmpty(expContent)) {
                return;
            }
            PushContent push = PushContent.parse(expContent);
            if (push == null) {
                return;
            }
            if (!Utility.isEmpty(push.getQuestions()) && null != push.getQuestions().get(0)) {
                Question q = push.getQuestions().get(0);
                if (q == null) {
                    return;
                }
                Long questionId = q.getId();
                if (questionId == null) {
                    return;
                }
                String qId = String.valueOf(questionId);
                if (StringUtils.isEmpty(qId)) {
                    return;
                }
                Intent intent = NormalActivity.createQuestionIntent(getActivity(), qId, false, -1);
                intent.putExtra("text", q.getTitle());
                startActivity(intent);
            }
            return;
        }

        if (m.getMedias() != null && !m.getMedias().isEmpty()) {
            Media media = m.getMedias().get(0);
            if (media == null) {
                return;
            }
            String content = media.getPath();
            String t = media.getType();
            if (StringUtils.isEmpty(content) || StringUtils.isEmpty(t)) {
                return;
            }

            // A photo opens alone in the viewer with saving allowed.
            if ("photo".equals(t)) {
                ViewImage viewImage = new ViewImage();
                viewImage.setRemoteUri(content);
                ArrayList<ViewImage> viewImages = new ArrayList<ViewImage>();
                viewImages.add(viewImage);
                Intent intent = ViewImages.newIntentForImages(getActivity(), viewImages, 0);
                ViewImages.putSaveEnabled(intent, true);
                startActivity(intent);
            } else if ("url".equals(t)) {
                content = media.getPath();
                if (StringUtils.isEmpty(content)) {
                    return;
                }
                Intent intent = ViewWebPage.newIntent(getActivity(), "", content);
                startActivity(intent);
            } else if ("video".equals(t) || "audio".equals(t)) {
                // Video and audio play from the full URL built from the media path.
                content = UrlHelper.ApiUrls.getFullUrl(media.getPath());
                Intent intent = VideoPlayer.newIntentWithFileId(getActivity(), ClassTreeContract.AttaUris.attaUri,
                        null, content, media.getFileName(), String.valueOf(media.getId()),
                        true, media.getPath());
                startActivity(intent);
            } else if ("file".equals(t)) {
                content = media.getPath();
                String fileName = media.getFileName();
                // Office files open in the web file viewer; other files go through
                // FileViewLauncher with their size.
                if (Utility.isOfficeFile(fileName)) {
                    Intent intent = ViewWebPage.newIntent(getActivity(), fileName,
                            UrlHelper.ApiUrls.format("/commons/file/view/%1$s", new Object[]{content}));
                    ViewWebPage.putAttachmentId(intent, String.valueOf(media.getId()));
                    ViewWebPage.putAttachmentUri(intent, ClassTreeContract.AttaUris.attaUri);
                    startActivity(intent);
                    return;
                }
                if (!StringUtils.isEmpty(content)) {
                    content = UrlHelper.ApiUrls.getFullUrl(content);
                }
                String size = media.getSize();
                long fs = 0L;
                if (!StringUtils.isEmpty(size)) {
                    try {
                        // An unparsable size is logged and treated as 0.
                        fs = Long.parseLong(size);
                    } catch (Exception e) {
                        FileLogger.error("VcMessageDetailFragment", "Exception error", e);
                        fs = 0L;
                    }
                }
                FileViewLauncher.openFileForResult(this,
                        ClassTreeContract.AttaUris.attaUri, null, content, null, media.getFileName(), fs, true, 0);
            }
        }
    }

    private void showEvaluateButton(ContentQueries.ContentRecord messageRecord) {
        // Shows "evaluate class" only when the class state is "1", the record is not yet
        // evaluated, a template exists, the user type is not "2" and the message type is "1073".
        String state = messageRecord.getClassState();
        String usableFlag = messageRecord.getEvaluateState();

        if (StringUtils.isNotEmpty(state) && state.equals("1") &&
                (StringUtils.isEmpty(usableFlag) || !usableFlag.equals("1")) &&
                StringUtils.isNotEmpty(templateId)) {
            if (!"2".equals(userType) && "1073".equals(messageType)) {
                evaluateButton.setVisibility(View.VISIBLE);
                evaluateButton.setText(R.string.evaluate_class);
            }
        }
    }

    /**
     * 初始化课前内容
     */
    private ResourceCardAdapter applyTitleColor() {
        // Built once; it reads isOwner, groupType and the shared lists at creation, so it must run
        // after onActivityCreated sets them.
        if (beforeAdapter == null) {
            beforeAdapter = new ResourceCardAdapter(this, getActivity(), this, this, getUserId(), viewList);
            beforeAdapter.setShowTopPadding(true);
            beforeAdapter.setFailedUrls(failedUrls);
            beforeAdapter.setShowRecommendCount(true);
            beforeAdapter.setExpandListener(this);
            beforeAdapter.setAudioPlayListener((MessageAudiosView.AudioDeleteListener) this);
            beforeAdapter.setAudioClickListener((MessageAudiosView.AudioClickListener2) this);
            beforeAdapter.setFooterViews(footerViews);
            beforeAdapter.setAttachmentListener(this);
            beforeAdapter.setTradMode(false);
            beforeAdapter.setShowActionButton(isOwner);
            beforeAdapter.setManageMode(true);
            beforeAdapter.setKeyword(groupType);

            beforeAdapter.setReplyLongClickListener((ReplyListView.ExpandClickListener) this);
            beforeAdapter.setReplyListener((ReplyListView.ItemLongClickListener) this);
            beforeAdapter.setActionListener((MentionUtils.MentionSpan.MentionClickListener) this);
            beforeAdapter.setReplyItemListener((ReplyListView.BubbleClickListener) this);
            beforeAdapter.setReplyActionListener((ReplyListView.ValueBinder) this);
            beforeAdapter.setPraiseListener((PraiseShowView.PraiseClickableSpan.OnPraiseClickListener) this);
            beforeAdapter.setReplyClickListener((ReplyListView.ItemClickListener) this);
        }
        return beforeAdapter;
    }

    /**
     * 初始化课后内容
     */
    private ResourceCardAdapter refreshTitleBar() {
        // Built once like the before-class adapter, with the same settings.
        if (afterAdapter == null) {
            afterAdapter = new ResourceCardAdapter(this, getActivity(), this, this, getUserId(), viewList);
            afterAdapter.setShowTopPadding(true);
            afterAdapter.setFailedUrls(failedUrls);
            afterAdapter.setShowRecommendCount(true);
            afterAdapter.setExpandListener(this);
            afterAdapter.setAudioPlayListener((MessageAudiosView.AudioDeleteListener) this);
            afterAdapter.setAudioClickListener((MessageAudiosView.AudioClickListener2) this);
            afterAdapter.setFooterViews(footerViews);
            afterAdapter.setAttachmentListener(this);
            afterAdapter.setTradMode(false);
            afterAdapter.setShowActionButton(isOwner);
            afterAdapter.setManageMode(true);
            afterAdapter.setKeyword(groupType);

            afterAdapter.setReplyLongClickListener((ReplyListView.ExpandClickListener) this);
            afterAdapter.setReplyListener((ReplyListView.ItemLongClickListener) this);
            afterAdapter.setActionListener((MentionUtils.MentionSpan.MentionClickListener) this);
            afterAdapter.setReplyItemListener((ReplyListView.BubbleClickListener) this);
            afterAdapter.setReplyActionListener((ReplyListView.ValueBinder) this);
            afterAdapter.setPraiseListener((PraiseShowView.PraiseClickableSpan.OnPraiseClickListener) this);
            afterAdapter.setReplyClickListener((ReplyListView.ItemClickListener) this);

        }
        return afterAdapter;
    }


    private synchronized void registerReceivers2() {
        // The flag and synchronization make the notice go out at most once even if two callers
        // race.
        if (loadingDone) {
            return;
        }
        loadingDone = true;
        // Network work runs off the main thread; it sends the leave notice in the current role and
        // turns reconnect off.
        new Thread() {

            @Override
            public void run() {
                String userType = isOwner ? "1" : "0";
                messageService().sendLeaveNotice(msgId, userType);
                messageService().setReconnect(false);
            }

        }.start();
    }


    private void unregisterReceivers2() {
        // Shows the add buttons of all three sections and tags each with its section id for
        // onClick.
        beforeClassView.findViewById(R.id.add_content).setVisibility(View.VISIBLE);
        View addContent = beforeClassView.findViewById(R.id.add_content);
        addContent.setTag(R.id.tag_id, R.id.before_class);
        addContent.setOnClickListener(this);

        classDesignView.findViewById(R.id.add_content).setVisibility(View.VISIBLE);
        addContent = classDesignView.findViewById(R.id.add_content);
        addContent.setTag(R.id.tag_id, R.id.class_design);
        addContent.setOnClickListener(this);

        afterClassView.findViewById(R.id.add_content).setVisibility(View.VISIBLE);
        addContent = afterClassView.findViewById(R.id.add_content);
        addContent.setTag(R.id.tag_id, R.id.after_class);
        addContent.setOnClickListener(this);

        String myId = getUserId();
        // Loads the group relations that feed the select and add menus.
        groupRelations = Utility.getGroupRelationList(getActivity(), groupNumber, myId, includeAllRelations());
    }


    private PainterManager messageService() {
        // Fetched on first use from the application context.
        if (messageService == null) {
            messageService = PainterManager.getInstance(getActivity().getApplicationContext());
        }
        return messageService;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent and ref id arguments are read without being kept.
        Bundle args = getArguments();
        if (args != null) {
            groupNumber = args.getString("group_number");
            groupId = args.getString("group_id");
            groupName = args.getString("group_name");
            groupType = args.getString("group_type");
            msgId = args.getString("msg_id");
            args.getString("parent_id");
            args.getString("messaeg_ref_id");
            fromVcList = args.getBoolean("from_vc_list", false);
            fromUserName = args.getString("from_user_name");
            fromUserAvatar = args.getString("from_user_avatar");
            chapterName = args.getString("chapter_name");
            fromWhere = args.getInt("from_where", -1);
            messageType = args.getString("message_type");
            userType = args.getString("user_type");
            userGroupNumber = args.getString("user_group_number");
        }

        // 自己的姓名,头像，自己的群从属关系
        ArrayList<ContentQueries.GroupMember> myMembers = ContentQueries.GroupMember.queryMembers(getActivity(), groupNumber, getUserId());
        if (myMembers == null || myMembers.isEmpty()) {
            return;
        }
        ContentQueries.GroupMember me = myMembers.get(0);
        if (me != null) {
            PersonGroupUserInfo info = PersonGroupUserInfo.getInstance();
            info.setUserId(getUserId());
            info.setName(me.getName());
            info.setAvatar(me.getAvatar());
            info.setRelation(me.getRelation());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        titleBar = (TitleBar) view.findViewById(R.id.title_bar);
        // The bar starts transparent; TitleFadeScrollListener themes it once the header scrolls
        // away.
        titleBar.setBackgroundResource(R.drawable.transparent);
        UIAction.setLeftImageButton(view, R.drawable.ic_vc_back_normal, this);
        titleText = (TextView) view.findViewById(R.id.title_text);
        subTitleText = (TextView) view.findViewById(R.id.sub_title_text);
        selfEvaluateButton = (Button) view.findViewById(R.id.title_right_btn2);
        selfEvaluateButton.setText(R.string.self_evaluation);
        selfEvaluateButton.setVisibility(View.GONE);
        selfEvaluateButton.setOnClickListener(this);
        evaluateCountText = (TextView) view.findViewById(R.id.evaluate_count);
        evaluateItem = view.findViewById(R.id.evaluate_item);
        evaluateItem.setVisibility(View.GONE);
        evaluateButton = (Button) view.findViewById(R.id.start);
        evaluateButton.setVisibility(View.GONE);
        evaluateButton.setOnClickListener(this);
        headerContainer = view.findViewById(R.id.message_header_view);
        nameText = (TextView) headerContainer.findViewById(R.id.name);
        avatarView = (ImageView) headerContainer.findViewById(R.id.icon);
        vcNameText = (TextView) headerContainer.findViewById(R.id.vc_name);

        // The three sections start hidden and without add buttons; bindMessages and
        // unregisterReceivers2 show them later.
        beforeClassView = view.findViewById(R.id.before_class);
        ((TextView) beforeClassView.findViewById(R.id.title)).setText(R.string.before_class_resource);
        beforeClassView.findViewById(R.id.tip).setVisibility(View.GONE);
        beforeClassView.findViewById(R.id.add_content).setVisibility(View.GONE);
        beforeList = (ExtendListView) view.findViewById(R.id.before_list);
        beforeList.setInScrollContainer(true);
        beforeList.setVisibility(View.GONE);

        afterClassView = view.findViewById(R.id.after_class);
        afterClassView.setVisibility(View.GONE);
        footerSpace = view.findViewById(R.id.footer_space);
        ((ViewGroup.MarginLayoutParams) afterClassView.getLayoutParams()).topMargin = getResources()
                .getDimensionPixelOffset(R.dimen.pref_item_margin_v);
        ((TextView) afterClassView.findViewById(R.id.title)).setText(R.string.after_class_resource);
        afterClassView.findViewById(R.id.tip).setVisibility(View.GONE);
        afterClassView.findViewById(R.id.add_content).setVisibility(View.GONE);
        afterList = (ExtendListView) view.findViewById(R.id.after_list);
        afterList.setInScrollContainer(true);
        afterList.setVisibility(View.GONE);

        classDesignView = view.findViewById(R.id.class_design);
        classDesignView.setVisibility(View.GONE);
        ((TextView) classDesignView.findViewById(R.id.title)).setText(R.string.classroom_design);
        classDesignView.findViewById(R.id.tip).setVisibility(View.GONE);
        classDesignView.findViewById(R.id.add_content).setVisibility(View.GONE);

        listView = (RecyclerView) view.findViewById(R.id.list);
        listView.addOnScrollListener(new TitleFadeScrollListener());
        listView.addOnScrollListener(new MessageScrollListener());
        listView.setHasFixedSize(true);
        // Two spans, vertical, not reversed; CardSpanSizeLookup decides which items take full
        // width.
        GridLayoutManager manager = new VcGridLayoutManager(getActivity(), 2, 1, false);
        manager.setSpanSizeLookup(new CardSpanSizeLookup());
        listView.setLayoutManager(manager);
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));

        // 将头尾视图移入列表
        View header = view.findViewById(R.id.header);
        View footer = view.findViewById(R.id.footer);
        ((ViewGroup) header.getParent()).removeView(header);
        header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ((ViewGroup) footer.getParent()).removeView(footer);
        footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The card adapter shows the moved header and footer around the cards.
        cardAdapter = new CardMessageAdapter(getActivity(), getUserId(), true, this, this, this, viewList);
        cardAdapter.setItemClickListener((View.OnClickListener) this);
        cardAdapter.setClickableIcon(true);
        cardAdapter.setHeaderView(header);
        cardAdapter.setFooterView(footer);
        cardAdapter.setFailedImageUrls(failedUrls);
        cardAdapter.setExpandListener((ExpandTextLayout.ExpandCallback) this);
        cardAdapter.setAudioListener((MessageAudiosView.AudioDeleteListener) this);
        cardAdapter.setAudioPlayListener((MessageAudiosView.AudioClickListener2) this);
        cardAdapter.setClickableViews(footerViews);
        cardAdapter.setAttachmentsListener(this);
        cardAdapter.setGroupId(groupType);
        cardAdapter.setReplyActionListener((ReplyListView.ExpandClickListener) this);
        cardAdapter.setReplyLongClickListener((ReplyListView.ItemLongClickListener) this);
        cardAdapter.setCardListener((MentionUtils.MentionSpan.MentionClickListener) this);
        cardAdapter.setReplyAvatarListener((ReplyListView.BubbleClickListener) this);
        cardAdapter.setReplyMoreListener((ReplyListView.ValueBinder) this);
        cardAdapter.setPraiseListener((PraiseShowView.PraiseClickableSpan.OnPraiseClickListener) this);
        cardAdapter.setReplyListener((ReplyListView.ItemClickListener) this);
        listView.setAdapter(cardAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is refreshed once the class ended on the initiative flag.
        if (classEndedByInitiative) {
            return;
        }
        // After the class ended while isTeacherOnline was false, the state is re-read, and content
        // is queried again once it reads "1".
        if (classEnded && !isTeacherOnline) {
            Uri dbUri = fromWhere == 3 ? ClassTreeContract.McUris.mcSUri : MessageManager.getGroupMessageUri(groupNumber);
            ContentQueries.ContentRecord messageRecord = ContentQueries.ContentRecord.query(getActivity(), dbUri, msgId, getUserId());
            if (messageRecord == null) {
                return;
            }
            isTeacherOnline = "1".equals(messageRecord.getClassState());
            if (isTeacherOnline) {
                sendReply();
            }
        }

        // 被动加入上课，如果mqtt 未连接，则重新连接
        if (!isOwner && !messageService().isConnected() && categoryLoaded) {
            connectMqtt();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen stays on while the page is visible; onStop clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results that arrive after detach are dropped.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // Only OK results with data are handled here; all others go to the base class.
            if (data == null) {
                return;
            }

            switch (requestCode) {
                case 257:
                    // Vote or reply pages returned, so the content is queried again.
                    sendReply();
                    break;

                case 258:
                    if (resultCode == Activity.RESULT_OK) {
                        // 课程重新评价
                        animateNewMsg(true);
                        evaluateButton.setVisibility(View.GONE);
                        Uri mcSUri = MessageManager.getGroupMessageUri(groupNumber);
                        if (getListType() == 3) {
                            mcSUri = ClassTreeContract.McUris.mcSUri;
                        }
                        if (messageRecord != null) {
                            messageRecord.setEvaluateState("1");
                        }
                        ContentQueries.ContentRecord.updateEvaluateState(getActivity(), mcSUri, String.valueOf(messageRecord.getMessageId()), UserInfo.getInstance().getUserId(), "1");
                    }
                    break;

                case 259:
                    // The class session returned: the class state becomes "1" locally and the
                    // evaluate button is checked again.
                    if (messageRecord != null) {
                        messageRecord.setClassState("1");
                        Uri mcSUri = MessageManager.getGroupMessageUri(groupNumber);
                        if (getListType() == 3) {
                            mcSUri = ClassTreeContract.McUris.mcSUri;
                        }
                        ContentQueries.ContentRecord.updateClassState(getActivity(), mcSUri, String.valueOf(messageRecord.getMessageId()), UserInfo.getInstance().getUserId(), "1");
                        showEvaluateButton(messageRecord);
                    }
                    break;

                // 进课堂前选择小组
                case 260:
                    if (resultCode == Activity.RESULT_OK) {
                        // After a team is picked, the same start flow as the start button runs.
                        teamSelected = true;
                        if (mqttConnecting) {
                            showShortToast(R.string.vc_lib_connecting);
                            return;
                        }
                        showProgressDialog(R.string.please_wait, true);
                        // 如果mqtt 已经连接，则直接进入上课状态，不需要重新发起连接
                        if (messageService().isConnected()) {
                            enterClass();
                        } else {
                            registerReceivers2();
                            pendingInClass = true;
                            connectMqtt();
                        }
                    }
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the server URL that the 7429 reply may have set.
        super.onDestroyView();
        UrlHolder.getInstance().clear();
        if (vcDispatchReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(vcDispatchReceiver);
            vcDispatchReceiver = null;
        }
        unregisterPraxisReceiver();
        if (!messageService().isConnected()) {
            messageService().disconnect();
        }
        // Sends the leave notice on its own thread with the application context, so it does not
        // hold the activity.
        new Thread(new VcMessageDetailFragment2.CacheClearTask(getActivity().getApplicationContext(), msgId, isOwner ? "1" : "0")).start();
        if (viewList != null) {
            viewList.clear();
        }
        if (failedUrls != null) {
            failedUrls.clear();
        }
        if (footerViews != null) {
            footerViews.clear();
        }

        // Each open picker or dialog is dismissed and dropped so none outlives the view.
        if (extraPicker != null) {
            if (extraPicker.isShowing()) {
                extraPicker.dismiss();
            }
            extraPicker = null;
        }
        pendingInClass = false;
        if (groupPicker != null) {
            if (groupPicker.isShowing()) {
                groupPicker.dismiss();
            }
            groupPicker = null;
        }
        if (addPicker != null) {
            if (addPicker.isShowing()) {
                addPicker.dismiss();
            }
            addPicker = null;
        }
        if (moreMenuPicker != null) {
            if (moreMenuPicker.isShowing()) {
                moreMenuPicker.dismiss();
            }
            moreMenuPicker = null;
        }
        if (emptyTipDialog != null) {
            if (emptyTipDialog.isShowing())
                emptyTipDialog.dismiss();
            emptyTipDialog = null;
        }
        // Deletes this page's rows at the content URI so the next visit starts from fresh data.
        getActivity().getContentResolver().delete(getContentUri(), null, null);
    }

    /**
     * The delete of request 1027 marks the message deleted here and on the server.
     */
    private void deleteMessage(String id, String type, String refId) {
        // Progress stays up until a reply arrives in onResponse.
        showProgress();
        MessageManager.getInstance(getActivity().getApplicationContext()).sendMessage(getContentUri(), groupNumber,
                type, id, getUserId(), getListType(), new WeakRefResponseListener(this));
    }

    /**
     * The like button's selected state follows the toggled praise.
     */
    private void togglePraise(View v, MessageDetail item) {
        if (item == null) {
            return;
        }
        MessageManager.FlagHolder h = MessageManager.getInstance(getActivity().getApplicationContext())
                .togglePraise(item.getMsgId(), groupNumber, getUserId(), getListType(), getContentUri(),
                        new WeakRefResponseListener(this));
        // A null holder leaves the button's state as it was.
        if (h != null) {
            v.setSelected(h.isEnabled());
        }
    }

    private void openReplyPage(MessageDetail item) {
        // Request 257 triggers sendReply when the page returns OK.
        startActivityForResult(NormalActivity.createReplyIntent(getActivity(), groupId, groupNumber, groupType, groupName,
                item.getMsgId()), 257);
    }

    /**
     * A reply to a card is written on the reply page; the card is kept for submitReply.
     */
    private void showReplyInput(View v) {
        // The tapped view's tag must hold the card; without it nothing opens.
        replyItem = (MessageDetail) v.getTag();
        if (replyItem == null) {
            return;
        }
        openReplyPage(replyItem);
    }

    private void submitReply() {
        // Reopens the reply page for the card stored by showReplyInput.
        if (replyItem == null) {
            return;
        }
        openReplyPage(replyItem);
    }

    /**
     * Clears every playing field, so the next tap on the same item starts playback again.
     */
    private void resetAudio() {
        if (audioPlayController != null) {
            // The controller is released but kept, so playAudio reuses it.
            audioPlayController.release();
        }
        currentAudioId = null;
        playingPath = null;
        playingUrl = null;
        if (playingBubble != null) {
            ((AudioBubbleView) playingBubble).resetPlayback();
            playingBubble = null;
        }
    }

    /**
     * The previous bubble is reset first, so only one bubble shows as playing.
     */
    private void playAudio(String path, String url, String tag, String id, boolean autoPlay, View bubble) {
        if (playingBubble != null) {
            ((AudioBubbleView) playingBubble).resetPlayback();
        }
        // The id, path and URL are stored so playAudioItem can detect a second tap on the same
        // item.
        currentAudioId = id;
        playingPath = path;
        playingUrl = url;
        playingBubble = bubble;
        if (audioPlayController == null) {
            audioPlayController = new AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        audioPlayController.play(path, url, tag, id);
        if (bubble != null) {
            AudioBubbleView bubbleView = (AudioBubbleView) bubble;
            // Only the remote-URL path passes autoPlay true and animates; local playback resets
            // the bubble.
            if (autoPlay) {
                bubbleView.startAnimation();
            } else {
                bubbleView.resetPlayback();
            }
        }
    }

    /**
     * Tapping the item that is playing stops it. Otherwise a non-empty local file plays, then the
     * player's cached copy for the tag, then the remote URL.
     */
    private synchronized void playAudioItem(View view, ContentQueries.Attachment item, String tag) {
        String mediaId = item.getAttachId();
        String path = item.getLocalUri();
        String url = item.getRemoteUri();
        // A match on the id, path or URL of the playing item counts as the same item.
        if ((currentAudioId != null && currentAudioId.equals(mediaId))
                || (playingPath != null && playingPath.equals(path))
                || (playingUrl != null && playingUrl.equals(url))) {
            resetAudio();
            return;
        }
        File file;
        // A missing, absent or empty local file falls back to the player's mapped file for the
        // tag, then to the URL.
        if (StringUtils.isEmpty(path) || !(file = new File(path)).exists() || file.length() <= 0L) {
            if (StringUtils.isEmpty(url)) {
                resetAudio();
                return;
            }
            String localPath = audioPlayController != null ? audioPlayController.getMappedId(tag) : null;
            if (StringUtils.isEmpty(localPath) || !(file = new File(localPath)).exists() || file.length() <= 0L) {
                playAudio(null, url, tag, mediaId, true, view);
                return;
            }
            playAudio(localPath, null, tag, mediaId, false, view);
            return;
        }
        playAudio(path, null, tag, mediaId, false, view);
    }

    @Override
    public void onAudioClick(MessageAudiosView parent, View item, View view, Object o) {
        ContentQueries.Attachment attachment = (ContentQueries.Attachment) o;
        // A tap without an attachment stops playback.
        if (attachment == null) {
            resetAudio();
            return;
        }
        playAudioItem(view, attachment, (String) parent.getTag(R.id.tag_obj));
    }

    @Override
    public void onImageClick(ImagesView imagesView, View view) {
        // Opens every image of the tagged item, starting at the first.
        MessageDetail item = (MessageDetail) imagesView.getTag();
        if (item == null) return;

        ArrayList<ViewImage> photos = new ArrayList<>();
        for (ContentQueries.Attachment image : item.getImages()) {
            ViewImage photo = new ViewImage();
            photo.setRemoteUri(image.getRemoteUri());
            photos.add(photo);
        }
        Intent i = ViewImages.newIntentForImages(getActivity(), photos, 0);
        ViewImages.putSaveEnabled(i, true);
        startActivity(i);
    }

    @Override
    public void onImageItemClick(ImagesView imagesView, AdapterView<?> parent, View view, int position) {
        // Opens at the tapped index with the index bar shown.
        MessageDetail item = (MessageDetail) imagesView.getTag();
        if (item == null) return;

        ArrayList<ViewImage> photos = new ArrayList<>();
        for (ContentQueries.Attachment image : item.getImages()) {
            ViewImage photo = new ViewImage();
            photo.setRemoteUri(image.getRemoteUri());
            photos.add(photo);
        }
        Intent i = ViewImages.newIntentForImages(getActivity(), photos, position);
        ViewImages.putSaveEnabled(i, true);
        ViewImages.putShowIndexBar(i, true);
        startActivity(i);
    }

    @Override
    public void onItemClick7(AttachmentsView attachmentsView, View convertView, Object identify, Object data) {
        if (data == null) return;
        final ContentQueries.Attachment item = (ContentQueries.Attachment) data;
        String type = item.getType();
        if ("url".equals(type)) {
            String uri = item.getRemoteUri();
            if (!StringUtils.isEmpty(uri)) {
                startActivity(ViewWebPage.newIntent(getActivity(), StringUtils.nullToEmpty(item.getName()), uri));
            }
        } else if ("video".equals(type)) {
            String path = item.getLocalUri();
            // A local copy is played only when its status is 100 and the file still exists.
            String url = (100 == item.getLocalStatus() && !StringUtils.isEmpty(path) && new File(path).exists())
                    ? path : UrlHelper.ApiUrls.getFullUrl(item.getRemoteUri());
            startActivity(VideoPlayer.newIntent(getActivity(), ClassTreeContract.AttaUris.attaUri,
                    null, url, item.getName(), item.getAttachId(), true));
        } else {
            String url = item.getRemoteUri();
            String name = item.getName();
            // Document files open in the web viewer; other files are downloaded with their parsed
            // size, 0 when unparsable.
            if (Utility.isDocumentFile(name)) {
                Intent intent = ViewWebPage.newIntent(getActivity(), name,
                        UrlHelper.ApiUrls.formatUrl("/commons/file/view/%1$s", url));
                ViewWebPage.putAttachmentId(intent, item.getAttachId());
                ViewWebPage.putAttachmentUri(intent, ClassTreeContract.AttaUris.attaUri);
                startActivity(intent);
            } else {
                String fullUrl = !StringUtils.isEmpty(url) ? UrlHelper.ApiUrls.getFullUrl(url) : url;
                long size = 0L;
                String sizeValue = item.getSize();
                if (!StringUtils.isEmpty(sizeValue)) {
                    try {
                        size = Long.parseLong(sizeValue);
                    } catch (Exception ignored) {
                    }
                }
                FileViewLauncher.openFileForResult(this, ClassTreeContract.AttaUris.attaUri, null, fullUrl, null, name, size, true, 0);
            }
        }
    }

    @Override
    public void onLongCopy(ExpandTextLayout parent, ExpandTextView childView, String text) {
        // Returns while the menu is open; otherwise the keyboard is hidden and the text kept for
        // the Copy item.
        if (extraPicker != null && extraPicker.isShowing()) {
            return;
        }
        if (parent != null) {
            KeyboardUtils.hideKeyboard(parent);
        }
        copyText = text;
        if (extraPicker == null) {
            extraPicker = new OptionPicker(getActivity());
            extraPicker.setOnOptionSelectedListener(this);
        } else {
            extraPicker.clear();
        }
        extraPicker.addItem(1, R.string.copy);
        extraPicker.show();
    }

    /**
     * On expand, the row's place in the before-class list is saved; a row expanded before whose top
     * is above the list is shifted by the height difference right away.
     */
    @Override
    public void onBeforeToggle(ExpandTextLayout parent, ExpandTextView childView, View tagView, boolean collapsed) {
        // The layout's tag holds the row, and the row's tag_obj holds its item. Example: row top
        // -50, child height 200, earlier expanded height 500 gives offset -50 + (200 - 500) =
        // -350.
        View root = (View) parent.getTag();
        if (root == null) return;
        MessageDetail item = (MessageDetail) root.getTag(R.id.tag_obj);
        if (item == null) return;
        if (!collapsed) {
            lastSelectedId = item.getMsgId();
            savedTop = root.getTop();
            ListView list = beforeList;
            if (StringUtils.isEqual(lastSelectedId, lastExpandedMsgId) && expandedHeight > 0 && savedTop < 0) {
                list.setSelectionFromTop(list.getFirstVisiblePosition(), savedTop + (childView.getMeasuredHeight() - expandedHeight));
                savedTop = 0;
                return;
            }
            savedScrollPos = list.getPositionForView(root);
        } else {
            // On collapse the id and measured height are recorded for the next expand of the same
            // row.
            lastExpandedMsgId = item.getMsgId();
            expandedHeight = childView.getMeasuredHeight();
        }
    }

    @Override
    public void onAfterToggle(ExpandTextLayout parent, ExpandTextView childView, View tagView, boolean collapsed) {
        // Jumps back to the saved row only when its top was above the list top.
        if (!collapsed && savedTop < 0 && lastSelectedId != null) {
            // Restores the position saved in onBeforeToggle.
            beforeList.setSelection(savedScrollPos);
        }
    }

    private class CardSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        /**
         * View types 1, 2 and 5 take both spans and all others take one, so ordinary cards sit two
         * to a row.
         */
        @Override
        public int getSpanSize(int position) {
            // Before the adapter exists every item takes one span.
            if (cardAdapter == null) {
                return 1;
            }
            int type = cardAdapter.getItemViewType(position);
            return 1 == type
                    || 2 == type
                    || 5 == type
                    ? 2 : 1;
        }
    }

    private class TitleFadeScrollListener extends RecyclerView.OnScrollListener {

        private int scrollY = 0;

        @Override
        public void onScrolled(RecyclerView v, int dx, int dy) {
            super.onScrolled(v, dx, dy);
            scrollY += dy;
            // Without a measured header there is no fade range, so only the running total is
            // updated.
            if (headerContainer == null || headerContainer.getHeight() < 1) {
                return;
            }

            int top = headerContainer.getHeight();
            // Past the header: full alpha, themed bar and the normal back icon.
            if (scrollY >= top) {
                if (ViewCompat.getAlpha(titleText) < 1.0f) {
                    ViewCompat.setAlpha(titleText, 1.0f);
                }
                if (ViewCompat.getAlpha(subTitleText) < 1.0f) {
                    ViewCompat.setAlpha(subTitleText, 1.0f);
                }
                titleBar.refreshTheme();
                UIAction.setLeftImageButton(rootView, R.drawable.ic_back, VcMessageDetailFragment2.this);
            } else {
                // Example: header 400 px and scrollY 100 give alpha 0.25; negative totals clamp to
                // 0.
                float a = (float) scrollY / top;
                a = a < 0 ? 0 : a;
                ViewCompat.setAlpha(titleText, a);
                ViewCompat.setAlpha(subTitleText, a);
                titleBar.setBackgroundResource(R.drawable.transparent);
                UIAction.setLeftImageButton(rootView, R.drawable.ic_vc_back_normal, VcMessageDetailFragment2.this);
            }
        }

    }

    private class MessageScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            super.onScrollStateChanged(view, newState);
            // GridLayoutManager extends LinearLayoutManager, so the cast holds for this list.
            LinearLayoutManager llm = (LinearLayoutManager) view.getLayoutManager();
            // 当不滚动时
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // 判断是否滚动到底部
                if (llm.findLastVisibleItemPosition() == cardAdapter.getItemCount() - 1) {
                    if (!isLoadFinished() && hasMore) {
                        animateNewMsg(false);
                    }
                }
            }
        }
    }

    private class VcDispatchReceiver extends BroadcastReceiver {
        /**
         * Handles three local broadcasts, each ignored once the fragment is detached.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();
            if ("cn.soldalix.classtree.action.VC_DISPATCH".equals(action)) {
                // A dispatch counts only for this message and only when its cache file exists; it
                // then goes to handleMessage as what 1.
                ClassroomMessage info = ClassroomMessage.parse(intent.getStringExtra("text"));
                if (info == null) {
                    return;
                }

                String id = info.getMsgId();
                if (!StringUtils.isSame(msgId, id)) {
                    return;
                }

                String tempUuid = MessageManager.getUuid(context, id);
                if (!Utility.hasCacheFile(context, getUserId(), tempUuid)) {
                    return;
                }

                if (uiHandler != null) {
                    uiHandler.obtainMessage(1, info).sendToTarget();
                }
            } else if ("cn.soldalix.classtree.action.VC_EXIT_DETAIL".equals(action)) {
                // The class ended: state "1" is stored, the evaluate button re-checked, the
                // initiative flag read, and entry point 11 closes the page.
                classEnded = true;
                if (messageRecord != null) {
                    messageRecord.setClassState("1");
                    Uri mcSUri = MessageManager.getGroupMessageUri(groupNumber);
                    if (getListType() == 3) {
                        mcSUri = ClassTreeContract.McUris.mcSUri;
                    }
                    ContentQueries.ContentRecord.updateClassState(getActivity(), mcSUri, String.valueOf(messageRecord.getMessageId()), UserInfo.getInstance().getUserId(), "1");
                    showEvaluateButton(messageRecord);
                }

                if (intent.hasExtra("end_class_initiative ")) {
                    classEndedByInitiative = true;
                }

                if (fromWhere == 11) {
                    finishCurrent();
                }

            } else if ("cn.soldalix.classtree.action.VC_ONLINE_PERSON".equals(action)) {
                // Online ids are kept only for this message.
                ClassroomMessage info = ClassroomMessage.parse(intent.getStringExtra("text"));
                if (info != null && StringUtils.isSame(msgId, info.getMsgId())) {
                    onlineUserIds = info.getUserIds();
                }
            }
        }
    }

    private void unregisterPraxisReceiver() {
        // Unregisters from the same application-context manager used for registration.
        if (praxisReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(
                    praxisReceiver);
        }
    }

    private void registerPraxisReceiver() {
        // Registered once, with the application context.
        if (praxisReceiver == null) {
            praxisReceiver = new PraxisSubmitReceiver();
            IntentFilter infilter = new IntentFilter();
            infilter.addAction("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS");
            LocalBroadcastManager.getInstance(
                    getActivity().getApplicationContext()).registerReceiver(praxisReceiver, infilter);
        }
    }

    private class PraxisSubmitReceiver extends BroadcastReceiver {
        /**
         * On a successful submit the local rows are deleted and the content queried again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            if ("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS".equals(intent.getAction())) {
                getActivity().getContentResolver().delete(getContentUri(), null, null);
                sendReply();
            }
        }
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        if (!isAdded()) {
            return false;
        }
        if (msg.what == 1) {
            ClassroomMessage info = (ClassroomMessage) msg.obj;
            if (info == null) {
                return false;
            }

            String id = info.getMsgId();
            if (!StringUtils.isSame(msgId, id)) {
                return false;
            }
            String tempUuid = MessageManager.getUuid(getActivity(), id);
            if (!Utility.hasCacheFile(getActivity(), getUserId(), tempUuid)) {
                return false;
            }

            // 跳转到进行中界面
            Intent intent = InClass.createIntent(getActivity(), groupNumber, id, tempUuid,
                    challengerMode, messageType, userType);
            intent.putExtra("from_where", fromWhere);
            intent.putExtra("group_id", groupId);

            intent.putExtra("group_type", groupType);
            // The in-class screen is started with FLAG_ACTIVITY_NEW_TASK and the dispatch's info
            // text.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("messaeg_from_user_id", fromUserId);
            intent.putExtra("info", info.getInfo());
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Cancels any connect, sends the leave notice in the given role and turns reconnect off; it
     * keeps only the context, message id and role.
     */
    static class CacheClearTask implements Runnable {
        private Context context;

        private String msgId;

        private String containType;

        public CacheClearTask(Context context, String msgId, String containType) {
            this.context = context;
            this.msgId = msgId;
            this.containType = containType;
        }

        @Override
        public void run() {
            PainterManager messageService = PainterManager.getInstance(context);
            messageService.cancelConnect();
            messageService.sendLeaveNotice(msgId, containType);
            messageService.setReconnect(false);
        }
    }
}
