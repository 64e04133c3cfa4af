/*
 * Shows a homework message's header and its list of replies, and lets the viewer grade each reply.
 * Setup runs in order: onCreate reads the arguments, initHeaderView adds the message header,
 * onActivityCreated binds it, adds an answer card and requests the homework settings. The settings
 * response (id 6659) picks the score mode and, in option mode, asks for score categories, which
 * arrive as response 1280. Tapping a reply opens the input for that mode, and every mode ends in
 * submitScore. onLoadFinished splits the loaded replies into flagged and normal groups, each under
 * a title row, or falls back to an empty-answer header.
 */
package app.homework;

import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.HomeWorkService;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Homework;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.MessageListAdapter;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.AnswerCardView;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.MessageHeaderView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PercentHelper;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

@FragmentName("ReciteMessageFragment")
public class ReciteMessageFragment extends SearchMessageFragment {

    /**
     * One list object is handed to both the header view and the answer card, so their remembered
     * image-expansion state is shared; it is cleared in onDestroyView.
     */
    private ArrayList<String> expandImageMsgIds;
    private SearchBar searchBar;
    private View answerCardContainer;
    private MessageHeaderView headerView;
    private String messageId;
    private String sourceName;
    /**
     * Guards showEmptyAnswerView so the empty headers are added at most once; onLoadFinished
     * resets it when it removes them.
     */
    private boolean emptyViewAdded;
    /**
     * Message type read from the options in initHeaderView; it chooses the section title, the
     * answer card, the redirect rules and which course-info loading runs.
     */
    private String messageType5;
    /**
     * Score mode key from the 6659 settings response; it stays null until that arrives, and until
     * then onItemClicked only shows a loading toast.
     */
    private String homeworkScoreType;
    private OptionPicker categoryPicker;
    /**
     * Score categories from response 1280; their list index is used as the option id in
     * categoryPicker.
     */
    private ArrayList<CategoryResp.Category> categories;
    /**
     * Reply tapped most recently; it is the target of the picker, the dialog and the star rating
     * when they submit.
     */
    private MessageDetail selectedMessage;

    private Dialog evaluateDialog;
    private EditText evaluateInput;
    /**
     * Message taken from headerView after binding; its msgId becomes the graded homework's id in
     * submitScore.
     */
    private MessageDetail simpleMessage;
    private View emptyHeaderView;
    private View sectionHeaderView;
    /**
     * Numeric category id string from the settings response; submitScore parses it with
     * Long.valueOf, so it must be set before any score is sent.
     */
    private String scoreTypeValue;
    private View messageHeaderContainer;

    @Override
    protected String getFromUserId() {
        // Null until initHeaderView has created the header.
        return headerView != null ? headerView.getFromUserId() : null;
    }

    @Override
    protected void initHeaderView() {
        // Without options or a group id no header is built, so headerView stays null and the
        // methods that check it do nothing.
        if (options == null || StringUtils.isEmpty(groupId)) {
            return;
        }
        messageId = options.getParentId();
        sourceName = options.getGroupNumber();
        messageType5 = options.getMessageType();

        messageHeaderContainer = LayoutInflater.from(getActivity()).inflate(R.layout.message_header_view, getListView(), false);
        headerView = (MessageHeaderView) messageHeaderContainer.findViewById(R.id.message_header_view);
        //题目文字跟音频标题赋值
        if("1075".equals(messageType5)){
            ((TextView) headerView.findViewById(R.id.section_title)).setText(getString(R.string.voice_content_section_title));
        }else if("1129".equals(messageType5)){//背诵
            ((TextView) headerView.findViewById(R.id.section_title)).setText(getString(R.string.publish_task_content_hint));
        }else if("1208".equals(messageType5)) {//听写
            ((TextView) headerView.findViewById(R.id.section_title)).setText(R.string.dictation_content);
        }
        // Created lazily; addAnswerCardHeader checks the same field, so both views share one
        // player.
        if (audioPlayController == null) {
            audioPlayController = new AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        // The inflated header is wrapped in a vertical LinearLayout with AbsListView layout
        // params, the params type a list row uses, and added as a non-selectable list header.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(messageHeaderContainer);
        getListView().addHeaderView(linearLayout, getListView(), false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.search_recite_detail_message;
    }

    @Override
    protected boolean isSearchable() {
        return true;
    }

    @Override
    protected boolean isRefreshable() {
        // Pull-to-refresh is enabled only for type "1129", and this reads the inherited
        // messageType rather than messageType5.
        return "1129".equals(messageType);
    }

    /**
     * Sends one grade for one reply. The homework's category is scoreTypeValue and its msgId is
     * the header's message; the single answer carries the score, the replier's user id and the
     * reply's msg id. Star and free-input scores pass optionId 0, and only a positive optionId is
     * attached, so only picker choices carry one. Nothing is sent when simpleMessage or its id is
     * missing. The result returns through the WeakRefResponseListener to handleResponse.
     */
    public void submitScore( MessageDetail selectedMessage, String value, long optionId, String optionContent) {
        if (simpleMessage != null && !StringUtils.isEmpty(simpleMessage.getMsgId())) {
            showLoadingWithId(R.string.submitting_data, true);
            Homework homework = new Homework();
            homework.setCategoryId(Long.valueOf(scoreTypeValue));
            homework.setMsgId(Long.valueOf(simpleMessage.getMsgId()));
            List<Homework.Answer> answers = new ArrayList<>();
            Homework.Answer answer = new Homework.Answer();
            answer.setScore(value);
            if(optionId>0) {
                answer.setOptionId(Long.valueOf(optionId));
            }
            answer.setUserId(Long.valueOf(selectedMessage.getFromUserId()));
            answer.setAnswerMsgId(Long.valueOf(selectedMessage.getMsgId()));
            answers.add(answer);
            homework.setDatas(answers);

            MessageManager.getInstance(getActivity().getApplicationContext()).publishHomeworkGradeWithAttach(getCurrentUserId(), groupId, true, homework, new WeakRefResponseListener(this));
        }
    }

    @Override
    protected void bindAdapter(MessageListAdapter adapter) {
        if (adapter != null) {
            // The adapter gets the group number read from the options in initHeaderView.
            adapter.setExtraParam(sourceName);
        }
    }

    /**
     * Builds the answer card only for type "1002". The reference answer is JSON nested inside the
     * appraise JSON held in options.getRemark(). No card is added when either is missing or when
     * the answer has neither text nor media.
     */
    private void addAnswerCardHeader() {
        Message.Appraise appraise = null;
        String answerJson = null;
        if ("1002".equals(messageType5)) {
            String courseInfoJson = options.getRemark();
            if (!StringUtils.isEmpty(courseInfoJson)) {
                appraise = Message.Appraise.fromJsonString(courseInfoJson);
                answerJson = appraise.getAnswer();
            }
        }

        Message.MediaContent mediaContent = null;
        if (!StringUtils.isEmpty(answerJson)) {
            mediaContent = Message.MediaContent.fromJsonString(answerJson);
        }

        if (mediaContent == null) {
            return ;
        }

        if (!StringUtils.isEmpty(mediaContent.getContent()) || (mediaContent.getMedias() != null && !mediaContent.getMedias().isEmpty())) {
            String answerContent;
            List<Media> medias;
            answerContent = mediaContent.getContent();
            medias = mediaContent.getMedias();
            if(StringUtils.isEmpty(answerContent) && (medias==null||medias.isEmpty())){
                return ;
            }
            Message answerMsg = new Message();
            if (!StringUtils.isEmpty(messageId)) {
                answerMsg.setId(Long.valueOf(messageId));
            }
            answerMsg.setContent(StringUtils.nullToEmpty(answerContent));
            answerMsg.setMedias(medias);
            answerMsg.setType(messageType5);
            answerMsg.setGroupId(groupId);
            // The answer is turned into a draft-style MessageDetail so AnswerCardView can bind it
            // like a normal message.
            MessageDetail detail = fillCategoryParams(answerMsg);
            if (detail == null) {
                return ;
            }

            // The answer's media rows are written to the attachment store before the card binds,
            // so the card can resolve its attachments locally.
            fillPraiseParams(answerMsg);
            answerCardContainer = LayoutInflater.from(getActivity()).inflate(R.layout.answer_card_view, getListView(), false);
            AnswerCardView answerCardView = (AnswerCardView) answerCardContainer.findViewById(R.id.answer_card__view);
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.addView(answerCardContainer);
            getListView().addHeaderView(linearLayout, getListView(), false);
            answerCardView.setFromEvaluate(true);
            answerCardView.setRememberExpandImagesMsgIds(expandImageMsgIds);
            if (audioPlayController == null) {
                audioPlayController = new AudioBubbleView.AudioPlayController(getActivity(), this);
            }
            answerCardView.setAudioPlayCtrl(audioPlayController);
            answerCardView.bind( this, detail, getCurrentUserId(),messageId, "", groupId, groupNumber, "");

        }
    }

    /**
     * Returns null only for a null message; otherwise Utility.fillDraftFromMessage fills a new
     * MessageDetail.
     */
    private MessageDetail fillCategoryParams( Message answerMsg) {
        if (answerMsg == null) {
            return null;
        }
        MessageDetail detail = new MessageDetail();
        Utility.fillDraftFromMessage(getActivity(), detail, answerMsg);
        return detail;
    }

    /**
     * Syncs the media list into the attachment table for the current user as one batch. First
     * pass: collect the unique ids of media not marked "d" and query which of them already have
     * rows. Second pass: "d" media get a delete, existing ids get an update, and new ids get an
     * insert. For example, ids 5 ("d"), 7 (stored) and 9 (new) give delete 5, update 7 and insert
     * 9. Media with a null id are skipped, and batch failures are only printed.
     */
    private void fillPraiseParams(Message answerMsg) {
        List<Media> medias = answerMsg.getMedias();
        if (medias != null && !medias.isEmpty()) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentValues values = new ContentValues();
            List<String> deleteIds = new ArrayList<String>();
            List<String> ids = new ArrayList<String>();
            for (Media media : medias) {
                if (media == null) {
                    continue;
                }

                Long mId = media.getId();
                if (mId == null || "d".equals(media.getStatus())) {
                    continue;
                }
                String mediaId = String.valueOf(mId);
                if (!ids.contains(mediaId)) {
                    ids.add(mediaId);
                }
            }
            List<String> attachmentIds = null;
            if (!ids.isEmpty()) {
                // Only ids that are present are looked up, so an all-deleted list skips the query.
                attachmentIds = ContentQueries.Attachment.queryAttachIds(getActivity(),
                        ClassTreeContract.AttaUris.attaUri,
                        ids.toArray(new String[ids.size()]),
                        getCurrentUserId());
                ids.clear();
            }

            // One Attachment object is refilled for each media, and values is cleared before each
            // fill so fields from the previous row do not carry over.
            ContentQueries.Attachment attachment = new ContentQueries.Attachment();
            attachment.setPayload(getCurrentUserId());
            for (Media media : medias) {
                if (media == null) {
                    continue;
                }

                Long mId = media.getId();
                if (mId == null) {
                    continue;
                }

                String mediaId = String.valueOf(mId);

                if ("d".equals(media.getStatus())) {
                    operations.add(ContentProviderOperation.newDelete(ClassTreeContract.AttaUris.attaUri)
                            .withSelection("aId=? AND userId=?", new String[]{mediaId, getCurrentUserId()})
                            .build());

                    if (!deleteIds.contains(mediaId)) {
                        deleteIds.add(mediaId);
                    }

                    continue;
                }

                // An id counts as existing only if it was stored and not deleted earlier in this
                // same pass.
                boolean exist = (attachmentIds != null && attachmentIds.contains(mediaId)
                        && !deleteIds.contains(mediaId));

                Utility.fillMediaDraft(getActivity(), media, attachment);

                values.clear();
                if (exist) {
                    attachment.setAttachId((String) null);
                    attachment.fillValues(values);
                    operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.AttaUris.attaUri)
                            .withValues(values)
                            .withSelection("aId=? AND userId=?", new String[]{mediaId, getCurrentUserId()})
                            .build());
                } else {
                    // Inserts with no status get "1".
                    if (attachment.getStatus() == null) {
                        // 没有状态时使用默认状态
                        attachment.setStatus("1");
                    }
                    attachment.fillValues(values);
                    operations.add(ContentProviderOperation.newInsert(ClassTreeContract.AttaUris.attaUri)
                            .withValues(values)
                            .build());

                    if (attachmentIds == null) {
                        attachmentIds = new ArrayList<String>();
                    }

                    // Adding the new id means a later duplicate of the same media in the list
                    // becomes an update rather than a second insert.
                    if (!attachmentIds.contains(mediaId)) {
                        attachmentIds.add(mediaId);
                    }
                }

                deleteIds.remove(mediaId);

            }
            if (attachmentIds != null) {
                attachmentIds.clear();
            }
            try {
                // All operations are applied in one applyBatch call to the provider authority
                // given here.
                getActivity().getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds an answers section title and an empty-state row as list headers. Each view is created
     * only if its field is null, and the flag stops repeat calls. Load-more is turned off, since
     * there is nothing to page.
     */
    private void showEmptyAnswerView() {
        if (!emptyViewAdded) {
            if (sectionHeaderView == null) {
                sectionHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_item, getListView(), false);
                TextView textView = (TextView) sectionHeaderView.findViewById(R.id.section_title);
                textView.setText(R.string.home_work_answer_title);
                getListView().addHeaderView(sectionHeaderView, getListView(), false);
            }

            if (emptyHeaderView == null) {
                emptyHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.list_empty_view, getListView(), false);
                ImageView imageView = (ImageView) emptyHeaderView.findViewById(R.id.empty_icon);
                TextView textView = (TextView) emptyHeaderView.findViewById(R.id.empty_text);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // A top margin of 50 pixels pushes the empty icon down inside the header row.
                params.setMargins(0, 50, 0, 0);
                imageView.setLayoutParams(params);
                textView.setText(R.string.homework_no_answer);
                emptyHeaderView.setBackgroundColor(getResources().getColor(R.color.bg_item_normal));
                emptyHeaderView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                getListView().addHeaderView(emptyHeaderView, getListView(), false);
            }

            this.refreshListView.setCanLoadMore(false);
            emptyViewAdded = true;
        }
    }

    /**
     * The picker is built on first use and reused afterwards. If the categories have not arrived
     * yet, it shows a loading toast and builds nothing, so a later tap can try again.
     */
    private void showCategoryPicker() {
        if (categoryPicker == null) {
            if (Utility.isEmpty((Collection<?>) categories)) {
                showShortToast(R.string.loading_data);
                return;
            }

            categoryPicker = new OptionPicker(getActivity());
            for(int i=0;i<categories.size();i++){
                // Option ids are list indexes, which the listener uses to look the category back
                // up.
                categoryPicker.addOption(i, categories.get(i).getName());
            }
            categoryPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(OptionPicker widget, OptionPicker.OptionItem item) {
                    int i=item.getId();
                    CategoryResp.Category category = categories.get(i);
                    // A picked category submits its value as the score and its id as the option
                    // id.
                    submitScore(selectedMessage, category.getValue(), category.getId(), category.getName());
                }
            });
        }
        categoryPicker.show();
    }

    @Override
    protected void updateEmptyView(ArrayList<MessageDetail> result, View header) {
        // The list empty state is never used here; the given header is simply hidden, since
        // showEmptyAnswerView handles empty results.
        if (header != null) {
            header.setVisibility(View.GONE);
        }
    }

    @Override
    protected void submitStarRating(MessageDetail selectedMessage, int selectedScore) {
        // The star count is converted to a score with PercentHelper.scaledValue against the bar's
        // total stars, and no option id is sent.
        submitScore(selectedMessage,
                String.valueOf(PercentHelper.scaledValue(ratingBar.getNumStars(), selectedScore)),
        0,"");
    }

    @Override
    protected void getCourseInfoStore() {
        // The parent loader runs only when messageType5 is empty or is neither "1002" nor "1208";
        // for those two types this method does nothing.
        if (!(StringUtils.isEmpty(messageType5)||!"1002".equals(messageType5) && !"1208".equals(messageType5) )) {
        } else {
            super.getCourseInfoStore();
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses arriving after the fragment is detached are dropped, because the handlers need
        // getActivity().
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            // For 1075 the progress is dismissed, and only a failed response produces a message.
            case 1075:
                dismissProgress();
                BaseResp baseResp=(MessageResp)response.getData();
                if (baseResp != null && baseResp.getCode() == 1) {
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                return;
            case 1280:
                {
                    CategoryResp resp = (CategoryResp) response.getData();
                    if (resp != null && resp.getCode() == 1) {
                        // Stored for showCategoryPicker; a failure leaves the old list in place.
                        categories = resp.getCategorys();//题目分类
                    } else {
                        UIAction.showResponseMessage(this, getActivity(), response, 0);
                    }
                }
                return;
            case 6659:
                {
                    CategoryResp resp = (CategoryResp) response.getData();
                    if (resp != null && resp.getCode() == 1) {
                        List<MetaData> metaDataList=resp.getMetaDatas();
                        if(Utility.isNotEmpty((Collection<?>) metaDataList)){
                            for(MetaData metaData:metaDataList){
                                // Only metadata of the homework score-type kind is used; its key
                                // is the mode and its obj is the category id string.
                                if("m_homework_score_type".equals(metaData.getMetaType())){
                                    homeworkScoreType = metaData.getKey();
                                    scoreTypeValue = metaData.getObj();
                                    // A changed mode is saved to preferences and the list is
                                    // redrawn, so rows render for the new mode.
                                    if(!AppPrefs.getHomeWorkLastScoreType(getActivity()).equals(homeworkScoreType)){
                                        AppPrefs.setHomeWorkLastScoreType(getActivity(),homeworkScoreType);
                                        adapter.notifyDataSetChanged();
                                    }
                                    // In option mode the categories are requested with
                                    // scoreTypeValue as the parent id, and the return leaves
                                    // handleResponse entirely, skipping any remaining metadata and
                                    // the super call.
                                    if("1".equals(homeworkScoreType)){
                                        openResourceMain(scoreTypeValue);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                return;
        }
        // Only request ids not matched above reach the parent handler.
        super.handleResponse(response);
    }

    @Override
    protected void handleMessageResponse(Response response) {
        if (headerView == null) {
            return;
        }
        MessageResp resp = (MessageResp) response.getData();
        if (resp != null && resp.getCode() == 1) {
            List<Message> list = resp.getMessages();

            if (list == null || list.isEmpty()) {
                return;
            }

            // Only the first returned message is examined.
            Message message = list.get(0);

            String binStatus = message.getStatus();
            ContentQueries.ContentRecord record = ContentQueries.ContentRecord
                    .findRecord(getActivity(), MessageManager.buildMessageUri(groupId),
                            messageId, getCurrentUserId());
            if (record != null && StringUtils.isSameId(record.getUserId(), getCurrentUserId())) {
                return ;
            }
            boolean isTeacher = ContentQueries.GroupMember
                    .hasTeacherMember(getActivity(), getCurrentUserId(), getCurrentUserId());
            if (!StringUtils.isEmpty(messageType5)&&isTeacher &&("1002".equals(messageType5) || "1208".equals(messageType5))) {
                return;
            } else {
                if (!"d".equals(binStatus)) {
                    return;
                }
                if (!StringUtils.matchesId(String.valueOf(message.getFromUserId()), getCurrentUserId())) {
                    return;
                }
            }

            Intent intent ;
            // Both branches build the same detail intent; the message type travels as an extra,
            // and this fragment's activity finishes.
            if("1067".equals(headerView.getMsgType())) {
                 intent = NormalActivity.newDetailIntent(getActivity(), groupNumber, groupId, messageId, getFromUserId(), groupName);
            }else{
                 intent = NormalActivity.newDetailIntent(getActivity(), groupNumber, groupId, messageId, getFromUserId(), groupName);
            }
            intent.putExtra("message_type", messageType5);
            startActivityAndFinish(intent);

        }
    }

    @Override
    protected void onItemClicked(MessageDetail message) {
        // Scoring needs the mode from the settings response first.
        if(StringUtils.isEmpty(homeworkScoreType)){
            showShortToast(R.string.loading_data);
            return;
        }

        this.selectedMessage=message;
        // Scoring runs only when the reply's remark allows it; an unknown mode value does nothing.
        if(app.ui.recite.RecitationScoreUtils.isScoreEnabled(selectedMessage.getRemark())) {
            switch (homeworkScoreType) {
                //0 自定义输入 1 选项 2 星级
                case "0":
                    showEvaluateDialog();
                    break;
                case "1":
                    showCategoryPicker();
                    break;
                case "2":
                    showStarRating(message);
                    break;
            }
        }
    }

    @Override
    protected void hideFooter() {
        // Only the subtitle is hidden; there is no other footer here.
        if (ViewUtil.isNotNull(subTitleText)) {
            subTitleText.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the group number for the current user and loads the homework settings for type
     * "1002" through HomeWorkService. The reply comes back to handleResponse, which fills
     * homeworkScoreType and scoreTypeValue.
     */
    public void unregisterReceivers() {
        String fromUserId = GroupManager.queryGroupNumber(getActivity(), groupId, getCurrentUserId());
        HomeWorkService homeWorkService = new HomeWorkService(getActivity().getApplicationContext());
        homeWorkService.loadHomeWorkSetting(fromUserId, "1002", "1", new WeakRefResponseListener(this));
    }

    /**
     * Free-input scoring dialog, built once and reused. OK and Cancel share one listener, which
     * tells them apart by view id. Cancel just dismisses. OK with empty input shows a toast and
     * stays open; otherwise it submits the text as the score without an option id. The input is
     * limited by PercentHelper, and the field is prefilled with the reply's current score or blank
     * each time.
     */
    public void showEvaluateDialog() {
        if (evaluateDialog == null) {
            evaluateDialog = new Dialog(getActivity(), R.style.dialog);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.evaluate_input_course, null);
            evaluateInput = (EditText) view.findViewById(R.id.edit);
            PercentHelper.limitToPercent(evaluateInput);
            View ok = view.findViewById(R.id.ok);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(R.id.cancel!=v.getId()) {
                        String message = evaluateInput.getText().toString();
                        if (StringUtils.isEmpty(message)) {
                            showShortToast(R.string.principal_mail_box_content_empty);
                            return;
                        }
                        submitScore(selectedMessage, message, 0, "");
                    }
                    evaluateDialog.dismiss();
                }
            };
            ok.setOnClickListener(listener);
            view.findViewById(R.id.cancel).setOnClickListener(listener);
            Resources resources = getActivity().getResources();
            // The dialog width is capped at the screen width: a 400px dimension on a 360px-wide
            // screen gives 360.
            int max = resources.getDisplayMetrics().widthPixels;
            int width = resources.getDimensionPixelSize(R.dimen.options_dialog_width);
            if (width > max) {
                width = max;
            }
            evaluateDialog.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        String courseInfo =selectedMessage.getScore();
        if(!StringUtils.isNotEmpty(courseInfo)){
            courseInfo="";
        }
        evaluateInput.setText(courseInfo);
        evaluateDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Needs headerView from initHeaderView and stops on the same options and group checks.
        super.onActivityCreated(savedInstanceState);
        if (options == null || StringUtils.isEmpty(groupId)) {
            return;
        }
        messageId = options.getParentId();
        // The shared list must reach headerView before binding so the binding can use it.
        expandImageMsgIds = new ArrayList<String>();
        headerView.setRememberExpandImagesMsgIds(expandImageMsgIds);
        // With "from_vc" set and text given, the header is parsed from that text instead of read
        // from local storage; text that fails to parse leaves the header unbound.
        if (fromViewCode && !StringUtils.isEmpty(initialText)) {
            MessageDetail detail = MessageDetail.parse(initialText);
            if (detail != null) {
                headerView.bindMessage(this, detail, getCurrentUserId(), messageId, groupId, groupNumber, groupName, groupType);
            }
        } else {
            headerView.bindFromLocal(this, getCurrentUserId(), messageId, groupId, groupNumber, groupName, groupType);
        }
        // Read after binding, because submitScore depends on it.
        simpleMessage = headerView.getSimpleMessage();
        addAnswerCardHeader();
        // Starts the settings request that enables scoring.
        unregisterReceivers();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_btn) {
            // The right title button opens the resource screen for this message and group number.
            startActivity(NormalActivity.newResourceIntent(getActivity(), messageId, groupId, sourceName));
        } else {
            super.onClick(v);
        }
    }

    /**
     * Both are set in onCreate from the "from_vc" and "text" arguments and read in
     * onActivityCreated.
     */
    private boolean fromViewCode;
    private String initialText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            fromViewCode = args.getBoolean("from_vc", false);
            if (args.containsKey("text")) {
                initialText = args.getString("text");
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Loads replies for this group's content URI, with the type filters and group mode taken
        // from the parent's settings.
        MessageListLoader2.ReplyMessageListLoader loader = new MessageListLoader2.ReplyMessageListLoader(getActivity(), groupId, groupNumber, getCurrentUserId(),
                false, true, false, false, getContentUri());
        loader.setLoadAll(canLoadLocal());
        loader.setResultCallback(this);
        loader.setProgressCallback(this);
        loader.setErrorCallback(this);
        loader.setTypes(getFilterTypes());
        loader.setExcludedTypes(getExcludedTypes());
        loader.setGroupMode(groupMode);
        if (options != null) {
            int category = options.getMode();
            // Mode 2 with type "1057", and mode 17 with any type, switch the loader to last-count
            // ordering.
            if (category == 2) {
                if ("1057".equals(options.getMessageType())) {
                    loader.setLastCountOrder(true);
                }
            } else if (category == 17) {
                loader.setLastCountOrder(true);
            }
        }
        return loader;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (headerView != null) {
            // The header's resources are released when the view goes, and the shared expand list
            // is cleared.
            headerView.releaseResources();
        }
        if (expandImageMsgIds != null) {
            expandImageMsgIds.clear();
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Only loader id 1 is reshaped; other loaders go straight to super.
        if (loader.getId() == 1) {
            ArrayList<MessageDetail> list = (ArrayList<MessageDetail>) data;
            if (list != null && !list.isEmpty()) {

                // Real data replaces the empty-state headers, and the flag is reset so they can be
                // added again later.
                if (emptyHeaderView != null) {
                    getListView().removeHeaderView(emptyHeaderView);
                    getListView().removeHeaderView(sectionHeaderView);
                    emptyHeaderView.setVisibility(View.GONE);
                    emptyHeaderView = null;
                    sectionHeaderView = null;
                    emptyViewAdded = false;
                }

                ArrayList<MessageDetail> messages = new ArrayList<MessageDetail>();
                // The reshaped list replaces data, so super receives the grouped rows and not the
                // raw list.
                data = messages;
                ArrayList<MessageDetail> starMessages = new ArrayList<MessageDetail>();
                ArrayList<MessageDetail> normalMessages = new ArrayList<MessageDetail>();

                String starFlag = String.valueOf(Constants.ToggleFlag.ENABLED);
                for (MessageDetail msg : list) {
                    // Only replies whose parent id matches this message are kept. Those with the
                    // enabled flag go first, and the rest follow.
                    if (StringUtils.matchesId(messageId, msg.getParentId())) {
                        String flag = msg.getFlag();
                        if (starFlag.equals(flag)) {
                            starMessages.add(msg);
                        } else {
                            normalMessages.add(msg);
                        }
                    }
                }

                if (!starMessages.isEmpty()) {
                    //加优秀回答
                    MessageDetail detail = new MessageDetail();
                    detail.setTitle(getString(R.string.home_work_excellent_title));
                    // Type "-1001" marks a section title row and not a reply. Two flagged replies
                    // and three normal ones give seven rows: title, 2, title, 3.
                    detail.setType("-1001");
                    messages.add(detail);
                    if (!normalMessages.isEmpty()) {
                        // The last flagged reply is marked only when a normal section follows it.
                        starMessages.get(starMessages.size() - 1).setLastRecommend(true);
                    }
                    messages.addAll(starMessages);
                }

                if (!normalMessages.isEmpty()) {
                    //加答案title
                    MessageDetail detail = new MessageDetail();
                    //1075 类型使用语音内容标题
                    detail.setTitle(getString("1075".equals(options.getMessageType()) ? R.string.voice_content_section_title : R.string.home_work_answer_title));
                    detail.setType("-1001");
                    messages.add(detail);
                    messages.addAll(normalMessages);
                }

                // A load where no reply matches this message still shows the empty view, and super
                // gets the empty list.
                if (messages.isEmpty()) {
                    showEmptyAnswerView();
                }
            } else {
                showEmptyAnswerView();
                if (adapter != null) {
                    // The raw, possibly null, data is also given to the adapter directly.
                    adapter.setData((ArrayList<MessageDetail>) data);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onResume() {
        // A pending resume refresh is cleared before super runs, so it is dropped here.
        if (resumeRefresh) {
            resumeRefresh = false;
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen is kept on while the fragment is started; onStop clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (options == null || StringUtils.isEmpty(groupId)) {
            return ;
        }
        String type = options.getMessageType();

        // Types "1002" and "1208" set up the grade title button with this fragment as its listener
        // and hide rightBtn.
        if ("1002".equals(type) || "1208".equals(type)) {
            UIAction.setRightTitleButton(view, R.string.home_work_grade_title, this);
            ViewUtil.hideIfVisible(rightBtn);
        }
        // Only "1002" shows the search bar, which searches by name.
        if ("1002".equals(type)) {
            View searchBarLayout = view.findViewById(R.id.search_bar_layout);
            ViewUtil.setVisibleIfHidden(searchBarLayout);
            searchBar = (SearchBar) view.findViewById(R.id.search_bar);

            if (searchBar != null) {
                searchBar.setOnSearchListener(this);
                searchBar.getEditText().setHint(getString(R.string.search_name_keyword_hint));
            }
        }
    }

    @Override
    protected boolean changeKeyword(String key) {
        // While a keyword is active, the header and answer card are hidden so only matches show;
        // clearing it restores them.
        if (!StringUtils.isEmpty(key)) {
            ViewUtil.hideIfVisible(headerView);
            ViewUtil.hideIfVisible(answerCardContainer);
        } else {
            ViewUtil.setVisibleIfHidden(headerView);
            ViewUtil.setVisibleIfHidden(answerCardContainer);
        }
        if (!super.changeKeyword(key)) {
            return false;
        }
        // The search request is scoped by parent id only when the parent accepted the keyword.
        request.setExtension("parentId");
        return true;
    }

    @Override
    protected void applyTitleFor(String title) {
        super.applyTitleFor(title);
        // Falls back to the dictation detail title when the parent left the title empty.
        if (StringUtils.isEmpty(titleText.getText().toString())) {
            UIAction.setTitleRes(this, R.string.dictation_detail_title);
        }
    }
    /**
     * Requests type "34" non-default categories under the given parent id, with the result
     * delivered to this fragment.
     */
    public void openResourceMain(String parentId){
        HashMap<String, String> predicates = new HashMap<>();
        predicates.put("type", "34");
        predicates.put("parentId", parentId);
        predicates.put("isDefault", "0");
        new CategoryRequestManager(getActivity().getApplicationContext()).getCategoryNewListByMap(predicates, getCurrentUserId(), 0, "34", true, new WeakRefResponseListener(this));
    }

}
