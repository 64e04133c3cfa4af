/*
 * Shows the detail screen for a dictation or homework message. It has a header bound to the parent
 * message, an optional answer card parsed from the tip text, and a reply list filtered to that
 * parent and split into recommended and ordinary answers. initHeaderView reads the ids and type
 * from options and adds the header view. onActivityCreated then binds that header and builds the
 * answer card, so it relies on headerView already being set. Replies from loader id 1 are
 * regrouped in onLoadFinished, and mapSearchType adds the empty-state headers at most once. The
 * window keeps the screen on between onStart and onStop.
 */
package app.dictation;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.AnswerCardView;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.MessageHeaderView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 听写
 */
@FragmentName("DictationDetailFragment")
public class DictationDetailFragment extends SearchMessageFragment {
    /**
     * Parent message id from options; replies are matched against it, and it becomes the parent id
     * of the answer-card message.
     */
    private String messageId;
    private String schoolId;
    /**
     * fromVc and textContent come from the fragment arguments. When both are set, the header is
     * bound from the parsed text instead of the local store.
     */
    private boolean fromVc;
    private String textContent;
    private String msgType;
    /**
     * Guards mapSearchType so the title and empty-view headers are added once per fragment
     * instance, even if several loads come back empty.
     */
    private boolean emptyShown;
    /**
     * One list is shared by the header and the answer card. It is created in onActivityCreated and
     * cleared in onDestroyView.
     */
    private ArrayList<String> expandedImageIds;
    private MessageHeaderView headerView;

    /**
     * The options travel as JSON under the "options" extra. FLAG_ACTIVITY_CLEAR_TOP closes any
     * activities above an already running host activity instead of stacking a new copy on top.
     */
    public static Intent newIntent(Context context, SearchOptions params) {
        return NormalActivity.createIntent(context, DictationDetailFragment.class)
                .putExtra("options", params.toJson())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Returns null for a null message; otherwise returns a new MessageDetail filled by
     * Utility.fillDraftFromMessage.
     */
    private MessageDetail fillCategoryParams(Message message) {
        if (message == null) {
            return null;
        }

        MessageDetail detail = new MessageDetail();
        Utility.fillDraftFromMessage(getActivity(), detail, message);
        return detail;
    }

    /**
     * Writes the message's media into the attachment table for the current user in one batch.
     * Entries with status "d" become deletes, ids already stored become updates, and the rest
     * become inserts. For example, ids 5 ("d"), 7 (stored) and 9 (new) give: delete 5, update 7,
     * insert 9.
     */
    private void fillPraiseParams(Message msg) {
        List<Media> medias = msg.getMedias();
        if (medias == null || medias.isEmpty()) {
            return;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentValues values = new ContentValues();
        List<String> deletedIds = new ArrayList<>();
        List<String> toQueryIds = new ArrayList<>();
        for (Media media : medias) {
            if (media == null) {
                continue;
            }
            Long aid = media.getId();
            // Only live media with an id are looked up; "d" entries are deleted later without a
            // lookup.
            if (aid == null || "d".equals(media.getStatus())) {
                continue;
            }
            String id = String.valueOf(aid);
            // Ids are de-duplicated so each one is queried only once.
            if (!toQueryIds.contains(id)) {
                toQueryIds.add(id);
            }
        }

        ArrayList<String> existsIds = null;
        if (!toQueryIds.isEmpty()) {
            // existsIds holds the ids the query returns and stays null when nothing needed
            // querying; the later code handles both cases.
            existsIds = ContentQueries.Attachment.queryExistingIds(getActivity(), ClassTreeContract.AttaUris.attaUri,
                    toQueryIds.toArray(new String[toQueryIds.size()]), getUserId());
            toQueryIds.clear();
        }

        // One Attachment object is reused for every media entry. fillMediaDraft overwrites it on
        // each pass and values is cleared before each fill, so no fields carry over between rows.
        ContentQueries.Attachment attachment = new ContentQueries.Attachment();
        attachment.setUserId(getUserId());
        for (Media media : medias) {
            if (media == null) {
                continue;
            }
            Long aid = media.getId();
            if (aid == null) {
                continue;
            }
            String id = String.valueOf(aid);
            if ("d".equals(media.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(ClassTreeContract.AttaUris.attaUri).
                        withSelection("aId=? AND userId=?",
                                new String[]{id, getUserId()})
                        .build());
                if (!deletedIds.contains(id)) {
                    deletedIds.add(id);
                }
                continue;
            }
            // An id deleted earlier in this same list counts as not stored, so it is inserted
            // again rather than updated.
            boolean exists = existsIds != null && existsIds.contains(id);
            if (exists && !deletedIds.contains(id)) {
                exists = true;
            } else {
                exists = false;
            }
            Utility.fillMediaDraft(getActivity(), media, attachment);

            values.clear();
            if (exists) {
                // The local path is set to null on the reused attachment before its values are
                // copied into an update.
                attachment.setLocalPath(null);
                attachment.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.AttaUris.attaUri)
                        .withValues(values)
                        .withSelection("aId=? AND userId=?",
                                new String[]{id, getUserId()})
                        .build());
            } else {
                // Status defaults to "1" only for inserts; updates keep whatever fillMediaDraft
                // set.
                if (attachment.getStatus() == null) {
                    attachment.setStatus("1");
                }
                attachment.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(ClassTreeContract.AttaUris.attaUri)
                        .withValues(values)
                        .build());

                // Recording the inserted id makes a later duplicate of the same id in the list
                // produce an update, not a second insert. For example, ids 9, 9 give insert then
                // update.
                if (existsIds == null) {
                    existsIds = new ArrayList<>();
                }
                if (!existsIds.contains(id)) {
                    existsIds.add(id);
                }
            }
            deletedIds.remove(id);
        }

        if (existsIds != null) {
            existsIds.clear();
        }
        try {
            // Any failure is only printed, so the screen goes on even if the attachments were not
            // written.
            getActivity().getContentResolver().applyBatch("cn.soldalix.classtree", operations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only for message type 1002: it parses the tip text as an Appraise and its answer string as a
     * MediaContent. If that content has text or media, it builds a child message and adds an
     * answer card header. It returns quietly on empty tip text, an empty answer or nothing to
     * show.
     */
    private void unregisterReceivers() {
        Message.MediaContent mc = null;
        if (("1002".equals(msgType))) {
            String content = options.getTipText();
            if (!StringUtil.isEmpty(content)) {
                Message.Appraise gxhApp = Message.Appraise.fromJsonString(content);
                String gxh = gxhApp.getAnswer(); // 家庭作业answer是以字符串存的
                if (!StringUtil.isEmpty(gxh)) {
                    mc = Message.MediaContent.fromJsonString(gxh);
                }
            }
        }
        if (mc == null) {
            return;
        }

        String content = mc.getContent();
        List<Media> medias = mc.getMedias();
        if (!StringUtil.isEmpty(content) || (medias != null && !medias.isEmpty())) {

            if (StringUtil.isEmpty(content) && (medias == null || medias.isEmpty())) {
                return;
            }
            // The child message takes messageId as its parent. A messageId that is not numeric
            // would make Long.valueOf throw NumberFormatException.
            Message message = new Message();
            if (!StringUtil.isEmpty(messageId)) {
                message.setParentId(Long.valueOf(messageId));
            }

            message.setContent(StringUtil.emptyIfNull(content));
            message.setMedias(medias);
            message.setMessageType(msgType);
            message.setGroupNumber(groupNumber);

            MessageDetail messageDetail = fillCategoryParams(message);
            if (messageDetail == null) {
                return;
            }
            // Stores the card's media locally before the card is bound.
            fillPraiseParams(message);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.answer_card_view, getListView(), false);
            AnswerCardView answerCardView = (AnswerCardView) view.findViewById(R.id.answer_card__view);
            // Added after the message header from initHeaderView, so the card sits below it in the
            // list and cannot be selected.
            getListView().addHeaderView(view, getListView(), false);
            answerCardView.setFromEvaluate(true);
            answerCardView.setRememberExpandImagesMsgIds(expandedImageIds);
            // The audio controller is created lazily and shared with the header, so both use the
            // same player.
            if (audioPlayController == null) {
                audioPlayController = new AudioBubbleView.AudioPlayController(getActivity(), this);
            }
            answerCardView.setAudioPlayCtrl(audioPlayController);
            answerCardView.bind(this, messageDetail, getUserId(), messageId, "", groupNumber, groupName, "");
        }
    }

    /**
     * Adds the answer section title and an empty-state view as list headers, then turns off
     * load-more so the empty list does not keep paging.
     */
    private void mapSearchType() {
        // 如果暂时没有数据显示提示信息
        if (!emptyShown) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_item, getListView(), false);
            TextView tv = (TextView) view.findViewById(R.id.section_title);
            tv.setText(R.string.home_work_answer_title);
            getListView().addHeaderView(view, getListView(), false);

            View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.list_empty_view, getListView(), false);
            ImageView emptyIcon = (ImageView) emptyView.findViewById(R.id.empty_icon);
            TextView text = (TextView) emptyView.findViewById(R.id.empty_text);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so this 50 is a raw pixel offset above the icon.
            lp.setMargins(0, 50, 0, 0);
            emptyIcon.setLayoutParams(lp);
            text.setText(R.string.homework_no_answer);
            emptyView.setBackgroundColor(getResources().getColor(R.color.bg_item_normal));
            View emptyContent = emptyView.findViewById(R.id.empty_view);
            emptyContent.setVisibility(View.VISIBLE);
            getListView().addHeaderView(emptyView, getListView(), false);
            refreshListView.setCanLoadMore(false);
            emptyShown = true;
        }
    }

    @Override
    protected String getSenderId() {
        // Null until initHeaderView has created the header.
        return null != headerView ? headerView.getFromUserId() : null;
    }

    @Override
    protected void initHeaderView() {
        // Without options or a group number no header is made. headerView then stays null, so
        // onResponse returns at once and getSenderId returns null.
        if (options == null || StringUtil.isEmpty(groupNumber)) {
            return;
        }

        messageId = options.getParentId();
        schoolId = options.getSourceId();
        msgType = options.getMessageType();

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.message_header_view, getListView(), false);
        headerView = (MessageHeaderView) view.findViewById(R.id.message_header_view);


        // Types 1075, 1129 and 1208 each replace the section title; any other type keeps the
        // layout's default title.
        if ("1075".equals(msgType)) {
            TextView sectionTitle = (TextView) headerView.findViewById(R.id.section_title);
            sectionTitle.setText(getString(R.string.voice_content_section_title));
        } else if ("1129".equals(msgType)) {
            TextView sectionTitle = (TextView) headerView.findViewById(R.id.section_title);
            sectionTitle.setText(getString(R.string.publish_task_content_hint));
        } else if("1208".equals(msgType)) {
            TextView sectionTitle = (TextView) headerView.findViewById(R.id.section_title);
            sectionTitle.setText(R.string.dictation_content);
        }

        if (audioPlayController == null) {
            audioPlayController = new AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        getListView().addHeaderView(view, getListView(), false);
    }

    @Override
    protected boolean shouldLoadOnCreate() {
        return true;
    }

    @Override
    protected boolean isRefreshable() {
        return false;
    }

    /**
     * Only hides the load-more view; the empty state is handled by mapSearchType instead.
     */
    @Override
    protected void updateEmptyView(ArrayList<MessageDetail> datas, View loadMoreView) {
        if (loadMoreView != null) {
            loadMoreView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void getCourseInfoStore() {
        // The parent's course info lookup is skipped for types 1002 and 1208 and runs for every
        // other type.
        if (!StringUtil.isEmpty(msgType) && ("1002".equals(msgType)
                || "1208".equals(msgType))) {

        } else {
            super.getCourseInfoStore();
        }
    }

    @Override
    public void onResponse(Response response) {
        // Handles a single-message response. It returns on a missing header, a code other than 1
        // or an empty list, and otherwise looks only at the first message.
        if (headerView == null) {
            return;
        }
        MessageResp resp = (MessageResp) response.getData();
        if (resp == null || resp.getCode() != 1) {
            return;
        }
        List<Message> list = resp.getMessages();
        if (list == null || list.isEmpty()) {
            return;
        }
        Message message = list.get(0);
        String isDelete = message.getStatus();

        ContentQueries.ContentRecord record = ContentQueries.ContentRecord.find(getActivity(),
                MessageManager.getGroupMessageUri(groupNumber), messageId, getUserId());
        // Stops if a local record for messageId exists and belongs to the current user.
        if ((record != null && StringUtil.isEqual(record.getUserId(), getUserId()))) {
            return;
        }

        boolean isTeacher = ContentQueries.GroupMember.isTeacher(getActivity(),
                getUserId(), getUserId());
        // For types 1002 and 1208, a user who is a teacher is not sent to the reply screen.
        if ((!StringUtil.isEmpty(msgType)) && isTeacher && ("1002".equals(msgType)
                || "1208".equals(msgType))) {
            return;
        }
        // The reply screen opens only when the fetched message has status "d" and its sender id,
        // as a string, equals the current user id.
        if ("d".equals(isDelete) && StringUtil.equals(String.valueOf(message.getUserId()), getUserId())) {
            Intent intent;
            if ("1067".equals(headerView.getMsgType())) {
                intent = NormalActivity.createReplyIntent(getActivity(), groupId, groupNumber, groupType, groupName, messageId);
            } else {
                intent = NormalActivity.createReplyIntent(getActivity(), groupId, groupNumber, groupType, groupName, messageId);
            }
            intent.putExtra("message_type", msgType);
            startActivity(intent);
        }
    }

    /**
     * Empty on purpose so the parent's footer-hiding does nothing on this screen.
     */
    @Override
    protected void hideFooter() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Same guard as initHeaderView, so past this point headerView is expected to be set.
        if (options == null || StringUtil.isEmpty(groupNumber)) {
            return;
        }
        messageId = options.getParentId();
        expandedImageIds = new ArrayList<>();
        headerView.setRememberExpandImagesMsgIds(expandedImageIds);

        // If the text cannot be parsed, the header is left unbound; there is no fallback to the
        // local store.
        if (fromVc && !StringUtil.isEmpty(textContent)) {
            MessageDetail messageDetail = MessageDetail.parse(textContent);
            if (messageDetail != null) {
                headerView.bindMessage(this, messageDetail, getUserId(), messageId, groupId, groupNumber,
                        groupName, groupType);
            }
        } else {
            headerView.bindFromLocal(this, getUserId(), messageId, groupId, groupNumber, groupName, groupType);
        }
        // Runs after the header is bound, so the answer card header follows it.
        unregisterReceivers();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right_btn) {
            // schoolId was filled from the options' source id in initHeaderView.
            startActivity(NormalActivity.createGradeIntent(getActivity(), messageId, groupNumber, schoolId));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // "from_vc" defaults to false; textContent stays null unless the "text" key is
            // present.
            fromVc = args.getBoolean("from_vc", false);
            if (args.containsKey("text")) {
                textContent = args.getString("text");
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        MessageListLoader2.ReplyMessageListLoader loader = new MessageListLoader2.ReplyMessageListLoader(getActivity(),
                groupId, groupNumber, getUserId(), false, true, false, false, getContentUri());
        // Load-all starts from canLoadLocal() and is then forced on for option type 17, or for
        // type 2 with message type 1057. Type 2 with any other message type keeps the canLoadLocal
        // value.
        loader.setLoadAll(canLoadLocal());
        loader.setResultCallback(this);
        loader.setProgressCallback(this);
        loader.setErrorCallback(this);
        loader.setTypes(getFilterTypes());
        loader.setExcludedTypes(getExcludedTypes());
        loader.setGroupMode(groupMode);
        if (options != null) {
            switch (options.getType()) {
                case 2:
                    if ("1057".equals(options.getMessageType())) {
                        loader.setLoadAll(true);
                    }
                    break;
                case 17:
                    loader.setLoadAll(true);
                    break;
            }
        }
        return loader;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != headerView) {
            headerView.releaseResources();
        }
        if (expandedImageIds != null) {
            expandedImageIds.clear();
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Only loader id 1 is regrouped; data from any other loader goes to super unchanged.
        if (loader.getId() == 1) {
            ArrayList<MessageDetail> datas = (ArrayList<MessageDetail>) data;
            if (datas != null && !datas.isEmpty()) {
                ArrayList<MessageDetail> newDatas = new ArrayList<>();
                // data now points at the regrouped list, so super receives the sections instead of
                // the raw rows.
                data = newDatas;
                ArrayList<MessageDetail> recommendedDatas = new ArrayList<>();
                ArrayList<MessageDetail> answerDatas = new ArrayList<>();
                String publicStr = String.valueOf(Constants.ToggleFlag.ENABLED);
                for (MessageDetail md : datas) {
                    // Replies to other parents are dropped.
                    if (!StringUtil.equals(messageId, md.getParentId())) {
                        continue;
                    }
                    // A reply counts as recommended when its flag equals the string form of
                    // ToggleFlag.ENABLED.
                    if (publicStr.equals(md.getRecommendFlag())) {
                        recommendedDatas.add(md);
                    } else {
                        answerDatas.add(md);
                    }
                }

                if (!recommendedDatas.isEmpty()) {
                    MessageDetail recommendTitle = new MessageDetail();
                    recommendTitle.setTitle(getString(R.string.home_work_recommend));
                    newDatas.add(recommendTitle);
                    if (!answerDatas.isEmpty()) {
                        // A divider goes on the last recommended row only when ordinary answers
                        // follow. For example, 2 recommended and 3 answers give 7 rows: title, r1,
                        // r2 with divider, title, a1, a2, a3.
                        recommendedDatas.get(recommendedDatas.size() - 1).setShowDivider(true);
                    }
                    newDatas.addAll(recommendedDatas);
                }

                if (!answerDatas.isEmpty()) {
                    MessageDetail answerTitle = new MessageDetail();
                    answerTitle.setTitle(getString("1075".equals(options.getMessageType()) ? R.string.voice_content_section_title : R.string.home_work_answer_title));
                    // Marks the answer title row with view type "-1001", which the recommend title
                    // row does not get.
                    answerTitle.setViewType("-1001");
                    newDatas.add(answerTitle);
                    newDatas.addAll(answerDatas);
                }

                // 如果暂时没有数据显示提示信息
                if (newDatas.isEmpty()) {
                    // Reached when every row had a different parent; super then receives an empty
                    // list.
                    mapSearchType();
                }

            } else {
                // 如果暂时没有数据显示提示信息
                mapSearchType();
            }
        }
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the screen on while the fragment is started; onStop clears the flag again.
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (options == null || StringUtil.isEmpty(groupNumber)) {
            return;
        }

        UIAction.setTitleRes(this, R.string.dictation_detail_title);
        String type = options.getMessageType();
        // Types 1002 and 1208 get a grade button in the title bar, handled by onClick, and
        // rightBtn is hidden if it is visible.
        if ("1002".equals(type) || "1208".equals(type)) {
            UIAction.setRightTitleButton(view, R.string.home_work_grade_title, this);
            ViewUtil.hideIfVisible(rightBtn);
        }
    }
}
