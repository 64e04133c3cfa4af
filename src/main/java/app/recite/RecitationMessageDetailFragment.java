/*
 * Lists the replies under one recitation section and lets the user score them in one of three
 * ways. onCreate reads the arguments, onViewCreated may show a submit button, and
 * onActivityCreated binds the header and starts the setting and count requests. Every response
 * comes back through handleResponse, which dispatches on request id: score-type metadata fills
 * scoreType and scoreTypeId, and type "1" goes on to fetch the option categories. onItemClicked
 * picks a text dialog, an option picker or a star rating from scoreType, and all three end in
 * submitScore. onLoadFinished regroups loader rows before the base class shows them.
 */
package app.recite;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Homework;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.SearchResultResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.ModelEssayMessageHeaderView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PercentHelper;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import app.ui.recite.RecitationScoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 背诵管理详情fragment
 */
@FragmentName("RecitationMessageDetailFragment")
public class RecitationMessageDetailFragment extends SearchMessageFragment {
    /**
     * Null unless initHeaderView ran with options set and a non-empty groupNumber; it supplies the
     * sender id, simpleMessage and the section text.
     */
    private ModelEssayMessageHeaderView headerView;
    /**
     * Parent id taken from options; onLoadFinished keeps only rows whose parent id equals it.
     */
    private String sectionId;
    /**
     * Message type copied from options in onCreate and passed to the header and to the submit
     * intent.
     */
    private String messageType2;
    /**
     * Argument flag; when true, onViewCreated never shows the create button.
     */
    private boolean remark;
    private Button createButton;
    private String text;
    /**
     * Guards against adding the empty header twice and tells onLoadFinished whether
     * emptyHeaderView must be removed.
     */
    private boolean emptyViewShown;
    private View emptyHeaderView;
    /**
     * Built once by mapSearchType and reused, together with inputEdit, on later clicks.
     */
    private Dialog evaluateDialog;
    private EditText inputEdit;
    /**
     * Empty until the score-type metadata arrives, and onItemClicked refuses to score until then;
     * "0", "1" and "2" choose the text, option and star paths.
     */
    private String scoreType;
    /**
     * Used both as the parentId when requesting categories and, parsed with Long.valueOf, as the
     * homework category id in submitScore.
     */
    private String scoreTypeId;
    /**
     * Taken from the header after bind; its message id becomes the homework message id of every
     * submitted score.
     */
    private MessageDetail simpleMessage;
    /**
     * Built lazily the first time categories are available and never rebuilt, so later category
     * changes do not reach it.
     */
    private OptionPicker optionPicker;
    private ArrayList<CategoryResp.Category> categories;
    /**
     * Set in onItemClicked before any scoring UI opens, because the dialog and picker callbacks
     * read it only when they fire later.
     */
    private MessageDetail selectedMessage;

    /**
     * Adds the empty-list view as a list header rather than relying on the base class empty view,
     * which updateEmptyView hides.
     */
    private void getMessageLogic() {
         if(!emptyViewShown) {
             View view = LayoutInflater.from(getActivity()).inflate(
                     R.layout.list_empty_view, getListView(), false);
             ImageView empty_icon = (ImageView)view.findViewById(R.id.empty_icon);
             TextView emptyText1 = (TextView) view.findViewById(R.id.empty_text);
             LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                     (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
             // setMargins takes pixels, so the top gap is 100 px whatever the screen density.
             layoutParams.setMargins(0, 100, 0, 0);
             empty_icon.setLayoutParams(layoutParams);
             emptyText1.setText(R.string.empty_list);
             view.setBackgroundColor(getResources().getColor(R.color.bg_item_normal));
             view.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
             // The final false makes the header non-selectable, so tapping it never reaches
             // onItemClicked.
             getListView().addHeaderView(view, getListView(), false);
             emptyHeaderView = view;
             // No further pages are loaded while the empty header is shown.
             refreshListView.setCanLoadMore(false);
             emptyViewShown = true;
         }
    }


    /**
     * Shows the category picker for option scoring; if categories have not arrived yet, it only
     * shows a loading toast and builds nothing.
     */
    private void registerReceivers2() {
        if(optionPicker == null) {
            if (Utility.isEmpty(categories)) {
                showShortToast(R.string.loading_data);
                return;
            }
            optionPicker = new OptionPicker(getActivity());
            // Each option id is its index in categories, so the listener maps back with
            // categories.get(index); with categories [A, B, C], choosing B gives id 1 and submits
            // B.
            for (int i = 0; i < categories.size(); i++) {
                optionPicker.addOption(i, categories.get(i).getName());
            }
            optionPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(OptionPicker optionPicker, OptionPicker.OptionItem optionItem) {
                    int index = optionItem.getId();
                    CategoryResp.Category category = categories.get(index);
                    // The category value becomes the score and its id the option id, which is
                    // positive, so submitScore records it.
                    submitScore(selectedMessage, category.getValue(), category.getId(), category.getName());
                }
            });
        }

        optionPicker.show();
    }



    @Override
    protected String getSenderId() {
        // Returns null while no header exists, for example when options or groupNumber were
        // missing.
        if(headerView != null) {
            return headerView.getFromUserId();
        }

        return null;
    }

    @Override
    protected void initHeaderView() {
        // The same condition gates onActivityCreated and onViewCreated, so the header only exists
        // when they go on to use it.
        if (options != null && !StringUtils.isEmpty(groupNumber)) {
            View headerView = LayoutInflater.from(getActivity()).
                    inflate(R.layout.model_essay_detial_message_header_view, getListView(), false);
            this.headerView = (ModelEssayMessageHeaderView)headerView.findViewById(R.id.model_essay_message_header_view);
            getListView().addHeaderView(headerView, getListView(), false);
        }
    }

    @Override
    protected boolean isRefreshable() {
        return false;
    }

    /**
     * Sends one Homework carrying a single Answer for the given reply; scoreTypeId,
     * simpleMessage's id and the reply's ids must be numeric strings, since Long.valueOf throws
     * NumberFormatException otherwise.
     */
    public void submitScore(MessageDetail selectedMessage, String score, long optionId, String name) {
        showProgress(R.string.submitting_data, true);
        Homework homework = new Homework();
        homework.setCategoryId(Long.valueOf(scoreTypeId));
        homework.setMsgId(Long.valueOf(simpleMessage.getMsgId()));
        List<Homework.Answer> answerList = new ArrayList<Homework.Answer>();
        Homework.Answer answer = new Homework.Answer();
        answer.setScore(score);
        // The text and star paths pass 0, so their answers carry no option id.
        if(optionId > 0) {
            answer.setOptionId(Long.valueOf(optionId));
        }
        answer.setUserId(Long.valueOf(selectedMessage.getFromUserId()));
        answer.setAnswerMsgId(Long.valueOf(selectedMessage.getMsgId()));
        answerList.add(answer);
        homework.setDatas(answerList);
        // The result returns through handleResponse; the progress shown at the start is hidden
        // there.
        MessageManager.getInstance(getActivity().getApplicationContext())
                .publishHomeworkGradeWithAttach(getUserId(), groupNumber, true, homework, new WeakRefResponseListener(this));
    }

    @Override
    protected void updateEmptyView(ArrayList<MessageDetail> messageDetails, View child) {
        // Always hides the supplied empty view, if any; emptiness is shown by the header that
        // getMessageLogic adds.
        if (child != null) {
            child.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onInputHidden(int id) {
        // The create button comes back when the input area hides and is hidden again in
        // onInputShown, so it never overlaps the keyboard input.
        if (ViewUtil.isNotNull(createButton)) {
            ViewUtil.setVisible(createButton);
        }
        return super.onInputHidden(id);
    }

    @Override
    public void onInputShown(int id) {
        super.onInputShown(id);
        if (ViewUtil.isNotNull(createButton)) {
            ViewUtil.hideIfVisible(createButton);
        }
    }

    @Override
    protected void submitStarRating(MessageDetail messageDetail, int rating) {
        // Converts the star count into a score with PercentHelper.scaledValue over the bar's total
        // stars, with no option id.
        submitScore(messageDetail, String.valueOf(PercentHelper.scaledValue(ratingBar.getNumStars(), rating)), 0, "");
    }

    @Override
    protected void getCourseInfoStore() {

    }

    @Override
    protected void handleResponse(Response response) {
        // Responses can arrive after the fragment is detached, and getString and getActivity below
        // need it attached.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // result of submitting a score
            case 1075:
                hideProgress();
                // On a failed code the server message is shown; a successful submit needs no
                // further handling here.
                BaseResp messgeResp = (MessageResp) response.getData();
                if (messgeResp == null || messgeResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                break;
            // submit count shown in the header
            case 1069:
                SearchResultResp searchResultResp = (SearchResultResp) response.getData();
                // The count is written only when the response succeeded and the header has a
                // section text view.
                if(searchResultResp != null && searchResultResp.getCode() == 1)
                if(headerView != null && headerView.getSectionText() != null) {
                    headerView.getSectionText().setText(getString(R.string.recitation_submit_count,searchResultResp.getCount()));
                }
                break;
            // score categories offered in the option picker
            case 1280:
                CategoryResp categoryResp = (CategoryResp) response.getData();
                if(categoryResp == null || categoryResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                // Replaces the list, but an optionPicker built earlier keeps its old options.
                categories = categoryResp.getCategorys();
                break;
            // score type setting
            case 6659:
                CategoryResp scoreCategoryResp = (CategoryResp) response.getData();
                if(scoreCategoryResp != null && scoreCategoryResp.getCode() == 1) {
                    List<MetaData> metaDatas = scoreCategoryResp.getMetaDatas();
                    if(Utility.isNotEmpty(metaDatas)) {
                        for(MetaData metaData : metaDatas) {
                            // Only the metadata entry with this type is used; its key is the score
                            // type and its obj the category id.
                            if("m_recite_score_type".equals(metaData.getMetaType())) {
                                scoreType = metaData.getKey();
                                scoreTypeId = metaData.getObj();
                                String reciteLastScoreType = AppPrefs.getReciteLastScoreType(getActivity());
                                // When the stored score type differs, it is saved and the adapter
                                // redraws so the rows reflect the new scoring mode.
                                if (!reciteLastScoreType.equals(scoreType)) {
                                    AppPrefs.setReciteLastScoreType(getActivity(), scoreType);
                                    adapter.notifyDataSetChanged();
                                }
                                // Option scoring needs its categories, so they are requested here
                                // and the base class never sees this response.
                                if("1".equals(scoreType)) {
                                    openResourceMain(scoreTypeId);
                                    return;
                                }
                            }
                        }
                    }
                }
                // For the other score types, and for failed or empty responses, the base class
                // still handles this response.
                super.handleResponse(response);
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }


    @Override
    protected void onItemClicked(MessageDetail data) {
        // 根据不同评分方式跳转不同的评分
        if(StringUtils.isEmpty(scoreType)) {
            showShortToast(R.string.loading_data);
            return;
        }


        selectedMessage = data;

        // Scoring is offered only when RecitationScoreUtils accepts the reply's remark; any other
        // scoreType value does nothing.
        if (RecitationScoreUtils.isScoreEnabled(data.getRemark())) {
            switch (scoreType) {
                case "0":
                    mapSearchType();
                    break;
                case "1":
                    registerReceivers2();
                    break;
                case "2":
                    showStarRating(data);
                    break;
            }
        }
    }

    /**
     * Looks up the group number for this user and loads a homework setting; its response arrives
     * through handleResponse like every other request here.
     */
    public void unregisterReceivers() {
        String userNumber = GroupManager.queryGroupNumber(getActivity(),groupNumber,getUserId());
        HomeWorkService hs = new HomeWorkService(getActivity().getApplicationContext());
        hs.loadHomeWorkSetting(userNumber,"1186", "1",new WeakRefResponseListener(this));
    }

    /**
     * Opens the percent-score input dialog, building it on the first call only.
     */
    public void mapSearchType() {
        if(evaluateDialog == null) {
            evaluateDialog = new Dialog(getActivity(), R.style.dialog);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.evaluate_input_course, null);
            inputEdit = (EditText) view.findViewById(R.id.edit);
            PercentHelper.limitToPercent(inputEdit);
            View ok = view.findViewById(R.id.ok);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ok and cancel share this listener; cancel skips submission, and an empty
                    // score returns before dismiss, so the dialog stays open.
                    if (R.id.cancel != v.getId()) {
                        String score = inputEdit.getText().toString();
                        if (StringUtils.isEmpty(score)) {
                            showShortToast(R.string.principal_mail_box_content_empty);
                            return;
                        }
                        submitScore(selectedMessage, score, 0, "");
                    }
                    evaluateDialog.dismiss();
                }
            };
            ok.setOnClickListener(listener);
            view.findViewById(R.id.cancel).setOnClickListener(listener);
            Resources resources = getActivity().getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // The dialog width is capped at the screen width; a 400 px dimension on a 360 px wide
            // screen gives 360.
            int maxWidth = metrics.widthPixels;
            int width = resources.getDimensionPixelSize(R.dimen.options_dialog_width);
            if (width > maxWidth) {
                width = maxWidth;
            }
            evaluateDialog.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Refilled from the selected reply's remark on every show, so text typed for another reply
        // does not carry over.
        String remark = selectedMessage.getRemark();
        inputEdit.setText(StringUtils.isNotEmpty(remark) ? remark : "");

       evaluateDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // headerView exists only under this condition, and the calls below depend on it.
        if (options == null || StringUtils.isEmpty(groupNumber)) {
            return;
        }

        String userId = getUserId();
        isManager = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, userId, userId);
        sectionId = options.getParentId();
        // The type and section must be set before bind, and simpleMessage can only be read after
        // bind.
        headerView.setMessageType(messageType2);
        headerView.setShowSection(true);
        headerView.bind(this, userId, sectionId, groupId, groupNumber, groupName, groupType);
        simpleMessage = headerView.getSimpleMessage();
        ensureHandler();
        // Starts the setting request whose response can set scoreType; until it arrives, clicks
        // only show a loading toast.
        unregisterReceivers();
        MessageManager.getInstance(getActivity().getApplicationContext())
                .getModelEssayReadedCounts2(userId, groupNumber, sectionId, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.create_btn) {
            Intent target = NormalActivity.createRecitationSubmitIntent(getActivity(), groupId, groupNumber, groupName, groupType, sectionId, messageType2, vcGroupId, text, getUserId());
            startActivity(target);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to be set; options is read after super.onCreate.
        Bundle bundle = getArguments();
        vcGroupId = bundle.getString("messaeg_from_user_id");
        text = bundle.getString("text");
        remark = bundle.getBoolean("remark");
        messageType2 = options.getMessageType();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Builds the reply loader; its results reach onLoadFinished through the callbacks
        // registered on it.
        MessageListLoader2.ReplyMessageListLoader listLoader = new MessageListLoader2.ReplyMessageListLoader(getActivity(), groupId, groupNumber, getUserId(),
                false, true, false, false, getContentUri());
        listLoader.setLoadAll(canLoadLocal());
        listLoader.setResultCallback(this);
        listLoader.setProgressCallback(this);
        listLoader.setErrorCallback(this);
        listLoader.setGroupMode(groupMode);
        // getNotifyArgs returns null here, so no excluded types are passed.
        listLoader.setExcludedTypes(getNotifyArgs());
        listLoader.setPendingIds(pendingIds);
        SearchMessageFragment.SearchOptions options = this.options;
        if (options != null) {
            final int category = options.getMode();
            // Count ordering applies for mode 2 only with message type "1057", and always for mode
            // 17.
            if (category == 2) {
                if ("1057".equals(this.options.getMessageType())) {
                    listLoader.setLastCountOrder(true);
                }
            } else if (category == 17) {
                listLoader.setLastCountOrder(true);
            }
        }
        return listLoader;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(headerView != null) {
            headerView.release();
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        int loaderId = loader.getId();
        // Only loader 1 is regrouped; data from any other loader goes to the base class unchanged.
        if(loaderId == 1) {
            ArrayList<MessageDetail> messages = (ArrayList<MessageDetail>) data;
            if (messages != null && !messages.isEmpty()) {
                ArrayList<MessageDetail> messageDetails = new ArrayList<>();
                // data now points at the regrouped list, so the base class receives it instead of
                // the raw messages.
                data = messageDetails;
                ArrayList<MessageDetail> review = new ArrayList<>();
                ArrayList<MessageDetail> other = new ArrayList<>();
                String enabled = String.valueOf(Constants.ToggleFlag.ENABLED);
                for (MessageDetail messageDetail : messages) {
                    // Rows from other sections are dropped; rows with the enabled flag go into
                    // review, the rest into other.
                    if (StringUtils.isEqual(sectionId, messageDetail.getParentId())) {
                        String flag = messageDetail.getFlag();
                        if (enabled.equals(flag)) {
                            review.add(messageDetail);
                        } else {
                            other.add(messageDetail);
                        }
                    }
                }
                if (!review.isEmpty()) {
                    // A synthetic row with type "-1001" and the recommend title heads the review
                    // group; five rows with three in the section and one flagged give the title
                    // row, the flagged row and two others.
                    MessageDetail categoryTemp = new MessageDetail();
                    categoryTemp.setTitle(getString(R.string.home_work_recommend));
                    categoryTemp.setType("-1001");
                    messageDetails.add(categoryTemp);
                    messageDetails.addAll(review);
                }
                if (!other.isEmpty()) {
                    messageDetails.addAll(other);
                }
                // With no rows left, the empty header is added; once rows return, an empty header
                // that was shown is removed.
                if(messageDetails.isEmpty()) {
                    getMessageLogic();
                } else if (emptyViewShown) {
                    getListView().removeHeaderView(emptyHeaderView);
                    emptyViewShown = false;
                }
            } else {
                getMessageLogic();
            }


        }
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (options == null || StringUtils.isEmpty(groupNumber)) {
            return;
        }
        String userType = ContentQueries.GroupMember.getLatestUserType(getActivity(), groupNumber, getUserId(), getUserId());
        // The submit button appears only when remark is false and the user's latest type is "2";
        // its clicks go to onClick.
        if (!remark && "2".equals(userType)) {
            createButton = (Button) view.findViewById(R.id.create_btn);
            createButton.setVisibility(View.VISIBLE);
            createButton.setText(R.string.recitation_submit_title);
            createButton.setOnClickListener(this);
        }
    }

    @Override
    protected String[] getNotifyArgs() {
        return null;
    }


    /**
     * Requests the categories whose parent is the given score type id; the response's category
     * list is stored by handleResponse for the option picker.
     */
    public void openResourceMain(String scoreTypeId) {

        HashMap<String,String> reqData = new HashMap<String, String>();
        reqData.put("type","34");
        reqData.put("parentId",scoreTypeId);
        reqData.put("isDefault","0");
        CategoryRequestManager requestManager = new CategoryRequestManager(getActivity().getApplicationContext());
        requestManager.getCategoryNewListByMap(reqData, getUserId(), 0, "34", true, new WeakRefResponseListener( this));
    }

}
