/*
 * Shows one questionnaire, loaded for msgId, in a ListView with a title and explanation header. It
 * keeps answers in a map keyed by question id, and the adapter's row views write into that same
 * map. On submit, answers are checked, and every question must have an entry. Picked images and
 * files are then uploaded one at a time, chained through onResponse: processNextItem, startUpload,
 * uploadMedia, then the next FileResp reply. After that, submit runs again and sends a new
 * QuestionInfo with only question ids and options. Subclasses can change behaviour through
 * onQuestionsLoaded, applyStartValue, showAttachments, isSupervisor, validateAnswers and
 * submitAnswers.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.BaseSearchLocation;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.QuestionMediaView;
import cn.soldalix.groups.ui.view.QuestionScoreGridView;
import cn.soldalix.groups.ui.view.QuestionStaticInputView;
import cn.soldalix.groups.ui.view.QuestionnaireEssayInputView;
import cn.soldalix.groups.ui.view.QuestionnaireMediaView;
import cn.soldalix.groups.ui.view.QuestionnaireOptionSelectView;
import cn.soldalix.groups.ui.view.GridItemViews.EssayItemHolder;
import cn.soldalix.groups.ui.view.GridItemViews.MapItemHolder;
import cn.soldalix.groups.ui.view.GridItemViews.RemarkViewHolder;
import cn.soldalix.groups.ui.view.GridItemViews.ScoreItemHolder;
import cn.soldalix.groups.ui.view.GridItemViews.SingleItemHolder;
import cn.soldalix.groups.ui.view.GridItemViews.StaticItemHolder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment implements the row views' listener interfaces, so each input, option, score and
 * media view in the list reports changes straight to it.
 */
@FragmentName("QuestionnaireAnswerFragment")
public class QuestionnaireAnswerFragment extends BaseFragment implements View.OnClickListener,
        QuestionStaticInputView.InputImproveListener, QuestionnaireEssayInputView.AnswerChangeListener, QuestionnaireOptionSelectView.OptionSelectListener, QuestionScoreGridView.OnScoreSelectListener, Selectable, QuestionMediaView.OnMediaViewClickListener {

    protected ListView listView;

    /**
     * Read from the arguments and passed on to the result screen after a successful submit.
     */
    protected String groupNumber;

    /**
     * Shown as the subtitle and also passed on to the result screen.
     */
    private String groupName;

    /**
     * Required: if it is empty, onActivityCreated finishes the fragment before any request is
     * made.
     */
    protected String msgId;

    /**
     * A LinkedHashMap of questions that have picked media, keyed by question id and filled only by
     * saveSelectedMedia. Its insertion order sets the order in which processNextItem uploads. It
     * is created anew in onActivityCreated.
     */
    protected Map<Long, QuestionInfo.QuestionItem> questionItems;
    /**
     * 题目答案
     * key 问题id
     * value 回答选项
     *
    */
    protected HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> answers = new HashMap<>();

    /**
     * Set only by showQuestionnaire. While it is null, submit and saveSelectedMedia return without
     * doing anything.
     */
    protected QuestionInfo.Questionnaire questionnaire;

    /**
     * Created lazily by getAdapter, which also wires in the answers map and the listeners; read it
     * through getAdapter.
     */
    private AnswerAdapter adapter;

    private View headerView;

    private TextView titleView;
    private TextView contentView;

    /**
     * Optional title from the arguments. It replaces the default screen title and is passed on to
     * the result screen.
     */
    private String title;

    /**
     * The last media view that reported a media type choice. While it is set, onActivityResult
     * passes every result to it.
     */
    private QuestionMediaView mediaView;
    /**
     * In saveSelectedMedia, 257 stores the view's images on the item and 258 stores its files; any
     * other value stores neither.
     */
    private int mediaRequestCode;
    /**
     * This is the adapter position, not the ListView position that counts the header; it is read
     * when the location result arrives.
     */
    private int clickedPosition;//标记点击的列表item的位置
    /**
     * Created once in submit and never cleared, so items already uploaded are skipped if submit
     * runs again.
     */
    protected List<QuestionInfo.QuestionItem> finishedItems;//上传多媒体已完成的数据（上传多媒体成功后的数据）
    /**
     * The question whose media are being uploaded; the FileResp branch of onResponse reads it.
     */
    private QuestionInfo.QuestionItem currentItem;
    /**
     * Index into currentItem.answerMedias of the upload in flight; it is reset to 0 for each new
     * item.
     */
    private int mediaIndex;

    /**
     * The confirm dialog shown on back; onDestroyView dismisses it.
     */
    private MessageDialog dialog;

    /**
     * Returning true consumes the back press, so the dialog appears instead of leaving when at
     * least one answer exists; false lets the host handle back as usual.
     */
    @Override
    public boolean onBackPressed() {
        if (hasAnswers()) {
            dialog = UIAction.createSettingsDialog(getActivity(), this);
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Called by validateAnswers whenever a type "4" answer is missing or below its start value.
     */
    public void showStaticsInputTip() {
        showShortToast(R.string.questionnaire_statics_input_tip);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_input_list_view, container, false);
    }

    /**
     * The arguments title wins over the default string. The right title button submits and the
     * left one goes back through the activity.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String t = StringUtils.isNotEmpty(title) ? title : getString(R.string.questionnaire_detail_title);
        UIAction.setTitleText(this, t);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setSubTitleText(this, groupName);

        listView = (ListView) view.findViewById(R.id.list);
        // The header must be added before setAdapter, which older ListView versions require.
        initHeaderView();
        listView.setAdapter(getAdapter());
    }

    private void initHeaderView() {
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.questionnaire_detail_header_view, listView, false);
        titleView = (TextView) headerView.findViewById(R.id.title);
        contentView = (TextView) headerView.findViewById(R.id.content);
        // The third argument, false, makes the header unselectable. The header takes ListView
        // position 0, so adapter positions are one lower.
        listView.addHeaderView(headerView, listView, false);
        listView.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.page_padding_top));
    }

    /**
     * Only one pending media pick is remembered: a later call overwrites both the view and the
     * request code that onActivityResult and saveSelectedMedia rely on.
     */
    @Override
    public void onMediaTypeSelected(int requestCode, View v, QuestionMediaView mediaView) {
        this.mediaView = mediaView;
        mediaRequestCode = requestCode;
    }

    /**
     * Three sources share this handler: the two title buttons and the map row layout. The map
     * row's tag holds its adapter position, set in getItemView.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (viewId == R.id.title_right_img_btn) {
            submit();
        } else if (viewId == R.id.item) {
            clickedPosition = (Integer) v.getTag();

            Intent locationIntent = BaseSearchLocation.createIntent(getActivity());
            locationIntent.putExtra("extra_support_search", true);
            // Request code 100 is matched in onActivityResult to read the chosen place.
            startActivityForResult(locationIntent, 100);
        }
    }

    /**
     * Media results are handled first, whatever their request or result code; only after that are
     * non-OK results passed to super. Location data is used only for request 100 with RESULT_OK
     * and a non-null intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result can arrive after the fragment is detached; then views and getActivity() are not
        // usable, so it is dropped.
        if (!isAdded()) {
            return;
        }

        //处理附件
        if (mediaView != null) {
            // mediaView is not reset here, so every later result, including a location result, is
            // also passed to it and saved again.
            mediaView.onActivityResult(requestCode, resultCode, data);
            saveSelectedMedia();
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode == 100) {
            if (data == null) {
                return;
            }
            // The "address" extra goes into mapInfo.title and the "name" extra into
            // mapInfo.address. A missing coordinate defaults to 0.
            String title = data.getStringExtra("address");
            double latitude = data.getDoubleExtra("latitude", 0);
            double longitude = data.getDoubleExtra("longitude", 0);
            String locationName = data.getStringExtra("name");

            QuestionInfo.MapInfo mapInfo = new QuestionInfo.MapInfo();
            mapInfo.address = locationName;
            mapInfo.title = title;
            mapInfo.point = new QuestionInfo.MapPointInfo();
            mapInfo.point.lat = latitude;
            mapInfo.point.lng = longitude;

            // clickedPosition is an adapter position, so getItem returns the tapped question
            // directly.
            QuestionInfo.QuestionItem item = adapter.getItem(clickedPosition);
            // The item's own option list must be an ArrayList for this cast. It is cleared and
            // reused, so the item's options and answers[id] become the same list, holding one
            // option whose content is the map JSON.
            ArrayList<QuestionInfo.QuestionOption> options = (ArrayList<QuestionInfo.QuestionOption>) item.getOptions();
            if (options == null) {
                options = new ArrayList<>(1);
                item.setOptions(options);
            }
            options.clear();
            QuestionInfo.QuestionOption option = new QuestionInfo.QuestionOption();
            option.setContent(mapInfo.toJson());
            options.add(option);
            answers.put(item.getId(), options);
            // Rebinding shows the chosen place's title and address in the map row instead of the
            // link-colored prompt.
            adapter.notifyDataSetChanged();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Stores the media view's current picks on the matching question and registers that question
     * for upload. The view's tag is position + 1, set in getItemView, so subtracting 1 gives the
     * index into the questionnaire's list, the same list the adapter shows. For example, the third
     * row has tag 3 and maps to index 2.
     */
    private void saveSelectedMedia() {
        // Unboxing the tag requires getItemView to have tagged the view with an Integer before any
        // result comes back.
        int index = (int) mediaView.getTag();
        if (questionnaire == null) {
            return;
        }
        List<QuestionInfo.QuestionItem> items = questionnaire.getQuestions();
        if (Utility.isEmpty(items)) {
            return;
        }
        index -= 1;
        QuestionInfo.QuestionItem item = items.get(index);
        item.getOptions();

        if (mediaRequestCode == 257) {
            item.selectImages = mediaView.getImages();
        } else if (mediaRequestCode == 258) {
            item.selectFiles = mediaView.getFiles();
        }

        // Keying by id means picking again for the same question replaces the entry but keeps its
        // place in the LinkedHashMap order.
        questionItems.put(item.getId(), item);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a message id nothing can be loaded, so the fragment closes itself.
        if (StringUtils.isEmpty(msgId)) {
            finishCurrent();
            return;
        }
        // Created before loading so that saveSelectedMedia and submit always find a map.
        questionItems = new LinkedHashMap<>();
        ensureHandler();
        loadQuestionnaire();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are assumed to exist. Missing keys leave the fields null, and only msgId
        // is checked later.
        Bundle arguments = getArguments();
        groupNumber = arguments.getString("group_number");
        groupName = arguments.getString("group_name");
        msgId = arguments.getString("msg_id");
        title = arguments.getString("title");
    }

    protected void loadQuestionnaire() {
        //获取问卷
        MessageManager.getInstance(getActivity()).getQuestionnaireDetail2(getCurrentUserId(), msgId, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // Dispatches on the request id of the reply; ids not listed here go to super.
        switch (response.getRequestInfo().getRequestId()) {
            case 1077:
                // A reply without a QuestionInfo shows the server message and leaves the list
                // empty.
                QuestionInfo questionInfo = (QuestionInfo) response.getData();
                if (questionInfo != null) {
                    showQuestionnaire(questionInfo.getQuestionnaire());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            case 1060:
                dismissProgress();
                BaseResp submitResp = (BaseResp) response.getData();
                // Only code 1 counts as success. Then a local broadcast with this action is sent,
                // the result screen is opened with the group, message and optional title, and this
                // screen closes. Any other reply only shows its message.
                if (submitResp != null && submitResp.getCode() == 1) {
                    Intent intent = new Intent("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    Intent result = NormalActivity.getQuestionnaireResultIntent(getActivity(), groupNumber, groupName, msgId);
                    if (StringUtils.isNotEmpty(title)) {
                        result.putExtra("title", title);
                    }
                    startActivity(result);
                    finishCurrent();
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            case 768:
                FileResp fileResp = (FileResp) response.getData();
                List<Media> medias;
                Media media;
                // Each successful upload replaces the media's local path with the returned file
                // id. When the last media of the current item is done, the item counts as finished
                // and the next unfinished item starts. Otherwise the next media of the same item
                // is sent. A response without code 1 or without a file id starts no further step
                // and closes the progress dialog.
                if (fileResp != null && fileResp.getCode() == 1) {
                    FileResp.FileInfo fileInfo = fileResp.getFile();
                    if (fileInfo != null && !StringUtils.isEmpty(fileInfo.getId())) {
                        medias = currentItem.answerMedias;
                        media = medias.get(mediaIndex);
                        media.setPath(fileInfo.getId());
                        media.setRemark(fileInfo.getRemark());
                        // Worked example: for an item with three medias, replies at index 0 and 1
                        // each advance mediaIndex and upload again. The reply at index 2 adds the
                        // item to finishedItems and moves to the next item.
                        if (mediaIndex == medias.size() - 1) {
                            finishedItems.add(currentItem);
                            processNextItem(questionItems);
                        } else {
                            mediaIndex += 1;
                            uploadMedia(currentItem);
                        }
                        break;
                    }
                }
                // Both a failed reply and a successful one without a file id end here, which stops
                // the upload chain with the dialog closed.
                dismissProgress();
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * A null questionnaire removes the header and leaves the list empty. Otherwise, an empty title
     * or explanation hides its view.
     */
    protected void showQuestionnaire(QuestionInfo.Questionnaire questionnaire) {
        if (questionnaire == null) {
            listView.removeHeaderView(headerView);
        } else {
            this.questionnaire = questionnaire;
            String title = questionnaire.getTitle();
            String content = questionnaire.getExplain();
            if (StringUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
            if (StringUtils.isEmpty(content)) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(content);
            }
            List<QuestionInfo.QuestionItem> list = questionnaire.getQuestions();
            // The hook runs before the list reaches the adapter, so a subclass can adjust the
            // questions before any row is bound.
            onQuestionsLoaded(list);
            AnswerAdapter adapter = getAdapter();
            // The adapter holds the questionnaire's own list object, which keeps
            // saveSelectedMedia's index lookup lined up with the rows.
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Empty hook for subclasses; the base class does nothing with the loaded questions.
     */
    protected void onQuestionsLoaded(List<QuestionInfo.QuestionItem> list) {
    }

    /**
     * The answers map is shared by reference, so edits from either side are seen by the other.
     * Media view listeners are set per row in getItemView, not here.
     */
    protected AnswerAdapter getAdapter() {
        if (adapter == null) {
            adapter = new AnswerAdapter(getActivity());
            adapter.setAnswers(answers);
            adapter.setInputImproveListener(this);
            adapter.setEssayListener(this);
            adapter.setOptionListener(this);
            adapter.setScoreListener(this);
        }
        return adapter;
    }

    /**
     * By default the mode from onInputChanged becomes the option's start value, which
     * validateAnswers later treats as the minimum allowed.
     */
    protected void applyStartValue(int startValue, QuestionInfo.QuestionOption option) {
        option.setStartValue(startValue);
    }

    /**
     * The steps run in order: validate, check that every question is answered, upload any media,
     * then build and send the request. After the last upload, processNextItem calls this method
     * again. By then finishedItems has as many entries as questionItems, so the second run goes
     * straight to building the request.
     */
    protected void submit() {
        if (questionnaire == null) {
            return;
        }
        List<QuestionInfo.QuestionItem> list = questionnaire.getQuestions();
        if (list != null && !list.isEmpty()) {
            // validateAnswers returns true when submission must stop; it has already shown the
            // tip.
            if (validateAnswers(list)) {
                return;
            }

            int quesCount = list.size();
            int usersCount = (answers != null && !answers.isEmpty()) ? answers.size() : 0;
            if (quesCount != usersCount) {
                // Worked example: with 5 questions and 3 answer entries, the message reports 2
                // unanswered.
                showMessage(getString(R.string.questionnaire_submit_tip, quesCount - usersCount));
            } else {
                showProgressDialog(R.string.submitting_data, false);
                if (finishedItems == null) {
                    finishedItems = new ArrayList<>(questionItems.size());
                }
                // When no question has picked media, the map is empty and the request is built at
                // once.
                if (Utility.isMapNotEmpty(questionItems) && finishedItems.size() != questionItems.size()) {
                    processNextItem(questionItems);
                } else {
                    // New objects are built so only the questionnaire id, question ids and chosen
                    // options are sent.
                    QuestionInfo questionInfo = new QuestionInfo();
                    QuestionInfo.Questionnaire questionnaire = new QuestionInfo.Questionnaire();
                    questionnaire.setId(this.questionnaire.getId());
                    List<QuestionInfo.QuestionItem> mQuestions = new ArrayList<>();
                    // Iteration follows HashMap order, so the questions in the request are not in
                    // display order.
                    for (Map.Entry<Long, ArrayList<QuestionInfo.QuestionOption>> entry : answers.entrySet()) {
                        QuestionInfo.QuestionItem question = new QuestionInfo.QuestionItem();

                        //将多媒体拼接到答案中
                        Long questionId = entry.getKey();
                        // Only questions with picked media are in questionItems. Their uploaded
                        // medias, whose paths now hold returned file ids, are attached to the
                        // first option. Every answer list has at least one option, because each
                        // listener either puts one or more options or removes the entry.
                        QuestionInfo.QuestionItem questionItem = questionItems.get(questionId);
                        if (questionItem != null) {
                            List<Media> medias = questionItem.answerMedias;
                            if (Utility.isNotEmpty(medias)) {
                                ArrayList<QuestionInfo.QuestionOption> options = entry.getValue();
                                QuestionInfo.QuestionOption option = options.get(0);
                                option.answerMedias = medias;
                            }

                        }
                        question.setId(questionId);
                        question.setOptions(entry.getValue());
                        mQuestions.add(question);
                    }
                    questionnaire.setQuestions(mQuestions);
                    questionInfo.setQuestionnaire(questionnaire);
                    ensureHandler();
                    submitAnswers(questionInfo);
                }
            }
        }
    }

    /**
     * Returns true when input is invalid. The first pass checks type "4" options in the adapter's
     * answer map, parsing content as a double and comparing it with the start value: content "2.5"
     * with start value 3 shows the tip. Once any type "4" answer has content and passes, stop is
     * set and the second pass is skipped. The second pass reads each type "4" question's own first
     * option; Integer.parseInt there accepts only whole-number text, and empty content shows the
     * tip.
     */
    protected boolean validateAnswers(List<QuestionInfo.QuestionItem> list) {
        HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> cache = getAdapter().getAnswers();
        Collection<ArrayList<QuestionInfo.QuestionOption>> answers = cache.values();
        boolean stop = false;
        // 先从缓存中检查是否有违法的情况
        for (ArrayList<QuestionInfo.QuestionOption> cacheAnswers : answers) {
            if (Utility.isEmpty(cacheAnswers)) {
                continue;
            }
            QuestionInfo.QuestionOption option = cacheAnswers.get(0);
            if ("4".equals(option.getType())) {
                String content = option.getContent();
                if (StringUtils.isNotEmpty(content)) {
                    double value = Double.parseDouble(content);
                    if (value < option.getStartValue()) {
                        showStaticsInputTip();
                        return true;
                    }
                    stop = true;
                }
            }
        }
        // 向选项中的数据验证
        if (!stop) {
            for (QuestionInfo.QuestionItem questionItem : list) {

                List<QuestionInfo.QuestionOption> options = questionItem.getOptions();
                if (Utility.isEmpty(options)) {
                    continue;
                }
                if ("4".equals(questionItem.getType())) {
                    QuestionInfo.QuestionOption option = options.get(0);
                    String content = option.getContent();

                    if (!StringUtils.isEmpty(content)) {
                        int value = Integer.parseInt(content);
                        if (value < option.getStartValue()) {
                            showStaticsInputTip();
                            return true;
                        }
                    } else {
                        showStaticsInputTip();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Hook that sets whether essay rows show their attachment controls; the base class always
     * shows them.
     */
    protected boolean showAttachments() {
        return true;
    }

    private boolean hasAnswers() {
        return answers != null && !answers.isEmpty();
    }

    private void ensureAnswers() {
        if (answers == null) {
            answers = new HashMap<>();
        }
    }

    /**
     * The application context is used for the manager so the request does not depend on this
     * fragment's activity.
     */
    protected void submitAnswers(QuestionInfo questionInfo) {
        MessageManager.getInstance(getActivity().getApplicationContext()).
                submitQuestionnaire2(getCurrentUserId(),
                        questionInfo, new WeakRefResponseListener(this));
    }

    /**
     * Takes the first question in insertion order that is not yet in finishedItems; the contains
     * check relies on QuestionItem equality. When none is left, the dialog closes and submit runs
     * again to send the answers. A question with no media is finished inside startUpload, which
     * calls back here, so runs of such questions are handled in one synchronous chain.
     */
    protected void processNextItem(Map<Long, QuestionInfo.QuestionItem> questionItems) {
        // 找到下一个需要处理的item
        for (Map.Entry<Long, QuestionInfo.QuestionItem> entry : questionItems.entrySet()) {
            QuestionInfo.QuestionItem item = entry.getValue();
            if (!finishedItems.contains(item)) {
                mediaIndex = 0;
                startUpload(entry.getValue());
                return;
            }
        }
        //不存在需要处理的questionitem，直接提交
        dismissProgress();
        submit();
    }

    /**
     * Selected images and files are turned into Media only when answerMedias is empty; an existing
     * list is reused as it is. Photos come before files in the upload order. The selections are
     * cleared afterwards so they are not collected twice.
     */
    private void startUpload(QuestionInfo.QuestionItem item) {
        currentItem = item;
        if (Utility.isEmpty(currentItem.answerMedias)) {
            ArrayList<Media> medias = new ArrayList<>();
            if (Utility.isNotEmpty(currentItem.selectImages)) {
                collectMedias(medias, currentItem.selectImages, null, "photo");
            }
            if (Utility.isNotEmpty(currentItem.selectFiles)) {
                collectMedias(medias, null, currentItem.selectFiles, "file");
            }
            currentItem.selectImages = null;
            currentItem.selectFiles = null;
            currentItem.answerMedias = medias;
        }
        // Nothing left to upload, either because nothing was picked or because every file was
        // skipped, so the item counts as finished straight away.
        if (Utility.isEmpty(currentItem.answerMedias)) {
            finishedItems.add(currentItem);
            processNextItem(questionItems);
            return;
        }
        uploadMedia(currentItem);
    }

    /**
     * Uploads the media at mediaIndex using its local path and type. The FileResp branch of
     * onResponse continues the chain.
     */
    private void uploadMedia(QuestionInfo.QuestionItem item) {
        List<Media> medias = item.answerMedias;
        Media media = medias.get(mediaIndex);
        ensureHandler();
        FileTransferManager.getInstance(getActivity()).upload(media.getPath(), media.getType(), null, null, getWeakListener());
    }

    /**
     * The type argument decides which list is read; the other may be null. Entries with an empty
     * path or a missing file are skipped. For example, three images where compression fails for
     * one give two Media. Size is stored as the byte length in text.
     */
    private void collectMedias(List<Media> medias, List<Image> images, List<FileData.FileItem> files, String type) {

        if ("photo".equals(type)) {
            if (Utility.isEmpty(images)) {
                return;
            }
            for (Image image : images) {
                String imageLocalPath = image.getLocalUri();
                // Photos are uploaded from the path that ImageUtils returns, not from the original
                // local URI.
                String uploadPath = ImageUtils.compressImageFile(getActivity(), imageLocalPath);

                if (StringUtils.isEmpty(uploadPath)) {
                    continue;
                }
                File uploadTemp = new File(uploadPath);
                if (!uploadTemp.exists()) {
                    continue;
                }
                Media media = new Media();
                media.setType(type);
                media.setPath(uploadTemp.getPath());
                media.setFileName(uploadTemp.getName());
                media.setSize(String.valueOf(uploadTemp.length()));
                media.setStatus("1");
                medias.add(media);
            }
        } else if ("file".equals(type)) {
            if (Utility.isEmpty(files)) {
                return;
            }
            for (FileData.FileItem fileItem : files) {
                String path = fileItem.getPath();
                if (StringUtils.isEmpty(path)) {
                    continue;
                }
                File uploadTemp = new File(path);
                if (!uploadTemp.exists()) {
                    continue;
                }
                Media media = new Media();
                media.setType(type);
                media.setPath(uploadTemp.getPath());
                media.setFileName(uploadTemp.getName());
                media.setSize(String.valueOf(uploadTemp.length()));
                media.setStatus("1");
                medias.add(media);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here stops the dialog from outliving the view's window.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * Type "4" is set so that validateAnswers' first pass recognises this answer. The value is
     * stored as text, so 12 becomes "12.0", and mode becomes the start value.
     */
    @Override
    public void onInputChanged(Long questionId, Long answerId, double currentValue, int mode) {
        ensureAnswers();
        removeAnswer(questionId);
        QuestionInfo.QuestionOption answer = new QuestionInfo.QuestionOption();
        answer.setType("4");
        answer.setId(answerId);
        answer.setContent(String.valueOf(currentValue));
        applyStartValue(mode, answer);
        ArrayList<QuestionInfo.QuestionOption> options = new ArrayList<>();
        options.add(answer);
        answers.put(questionId, options);
        // The same map is passed again; the adapter and the fragment keep sharing one instance.
        getAdapter().setAnswers(answers);
    }

    /**
     * Removing the entry makes the question count as unanswered in submit's completeness check.
     */
    @Override
    public void onInputCleared(Long questionId) {
        if (answers == null) {
            return;
        }
        removeAnswer(questionId);
        getAdapter().setAnswers(answers);
    }

    @Override
    public void onScoreSelected(Long quesId, Long answerId, int score) {
        ensureAnswers();
        removeAnswer(quesId);
        QuestionInfo.QuestionOption option = new QuestionInfo.QuestionOption();
        option.setId(answerId);
        option.setContent(String.valueOf(score));
        ArrayList<QuestionInfo.QuestionOption> options = new ArrayList<>();
        options.add(option);
        answers.put(quesId, options);
        getAdapter().setAnswers(answers);
    }

    @Override
    public void onAnswerChanged(Long quesId, Long answerId, String content) {
        ensureAnswers();
        removeAnswer(quesId);
        QuestionInfo.QuestionOption option = new QuestionInfo.QuestionOption();
        option.setId(answerId);
        option.setContent(content);
        ArrayList<QuestionInfo.QuestionOption> options = new ArrayList<>();
        options.add(option);
        answers.put(quesId, options);
        getAdapter().setAnswers(answers);
    }

    @Override
    public void onSelectionCleared(Long quesId) {
        if (answers == null) {
            return;
        }
        removeAnswer(quesId);
        getAdapter().setAnswers(answers);
    }

    @Override
    public void onAnswerCleared(Long quesId) {
        if (answers == null) {
            return;
        }
        removeAnswer(quesId);
        getAdapter().setAnswers(answers);
    }

    @Override
    public void onSelectionChanged(Long quesId, ArrayList<Long> answersId) {
        ensureAnswers();
        removeAnswer(quesId);
        if (answersId == null || answersId.isEmpty()) {
            return;
        }
        ArrayList<QuestionInfo.QuestionOption> options = new ArrayList<>();
        for (Long answerId : answersId) {
            QuestionInfo.QuestionOption option = new QuestionInfo.QuestionOption();
            option.setId(answerId);
            options.add(option);
        }
        answers.put(quesId, options);
        getAdapter().setAnswers(answers);
    }

    @Override
    public void onPositionSelected(int position) {
        getAdapter().setSelectedPosition(position);
    }

    /**
     * The map must be non-null; every caller first calls ensureAnswers or returns on null.
     */
    private void removeAnswer(Long quesId) {
        if (answers.containsKey(quesId)) {
            answers.remove(quesId);
        }
    }

    /**
     * Maps each question type to one of five row layouts and binds the shared answer map into each
     * input view, so a recycled row shows the answer cached for its question.
     */
    public class AnswerAdapter extends BaseListAdapter2<QuestionInfo.QuestionItem> {

        private HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> answers;

        /**
         * Passed to essay and static input rows; -1 until onPositionSelected sets it.
         */
        private int selectedPosition = -1;

        private QuestionStaticInputView.InputImproveListener inputImproveListener;

        private QuestionnaireEssayInputView.AnswerChangeListener essayListener;

        private QuestionnaireOptionSelectView.OptionSelectListener optionListener;

        private QuestionScoreGridView.OnScoreSelectListener scoreListener;

        private QuestionStaticInputView.InputListener inputListener;

        public AnswerAdapter(Context context) {
            super(context);
        }

        /**
         * Uses the view holder pattern: a view is inflated and its holder stored only when
         * convertView is null. Binding runs on every call, with position + 1 as the 1-based
         * question number.
         */
        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {

            QuestionInfo.QuestionItem item = getItem(position);
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 0: {
                    SingleItemHolder holder;
                    if (convertView == null) {
                        convertView = getInflater().inflate(R.layout.questionnaire_answer_single_item, parent, false);
                        holder = new SingleItemHolder();
                        holder.questionnaireMediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        holder.optionSelectView = (QuestionnaireOptionSelectView) convertView.findViewById(R.id.option_select_view);
                        convertView.setTag(holder);
                    } else {
                        holder = (SingleItemHolder) convertView.getTag();
                    }
                    bindMediaView(item, holder, position + 1);
                    holder.optionSelectView.setCacheData(answers);
                    holder.optionSelectView.setListener(optionListener);
                    holder.optionSelectView.setQuestionInfo(item);
                    break;
                }

                case 1: {
                    EssayItemHolder holder;
                    if (convertView == null) {
                        convertView = getInflater().inflate(R.layout.questionnaire_answer_essay_item_with_image_file, parent, false);
                        holder = new EssayItemHolder();
                        holder.questionnaireMediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        holder.essayInputView = (QuestionnaireEssayInputView) convertView.findViewById(R.id.essay_input_view);
                        holder.mediaView = (QuestionMediaView) convertView.findViewById(R.id.options_medias_view);
                        convertView.setTag(holder);
                    } else {
                        holder = (EssayItemHolder) convertView.getTag();
                    }

                    bindMediaView(item, holder, position + 1);

                    holder.essayInputView.setListener(essayListener);
                    holder.essayInputView.setCacheData(answers);
                    holder.essayInputView.bind(item, position + 1, selectedPosition);
                    holder.mediaView.bindEditableQuestion(QuestionnaireAnswerFragment.this, item);
                    holder.mediaView.setOnClickListener(QuestionnaireAnswerFragment.this);
                    // The fragment receives the media type choice through onMediaTypeSelected,
                    // which later lets onActivityResult save the picks.
                    holder.mediaView.setOnMediaViewClikcListener(QuestionnaireAnswerFragment.this);
                    // saveSelectedMedia reads this tag and subtracts 1 to find the question.
                    holder.mediaView.setTag(position + 1);
                    // The attachment controls follow the showAttachments hook.
                    holder.mediaView.setAttachmentsVisible(showAttachments());
                    break;
                }

                case 2: {
                    RemarkViewHolder holder;
                    if (convertView == null) {
                        convertView = getInflater().inflate(R.layout.questionnaire_answer_statics_item, parent, false);
                        holder = new RemarkViewHolder();
                        holder.questionnaireMediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        holder.staticInputView = (QuestionStaticInputView) convertView.findViewById(R.id.statics_input_view);

                        convertView.setTag(holder);
                    } else {
                        holder = (RemarkViewHolder) convertView.getTag();
                    }
                    bindMediaView(item, holder, position + 1);

                    holder.staticInputView.setCacheData(answers);
                    holder.staticInputView.setInputListener(inputListener);
                    List<QuestionInfo.QuestionOption> options = item.getOptions();
                    // A static row without options hides its input, and nothing is bound to it.
                    if (options == null || options.isEmpty()) {
                        holder.staticInputView.setVisibility(View.GONE);
                    } else {
                        bindStaticInput(position + 1, holder, options.get(0));
                    }
                    break;
                }

                case 3: {
                    ScoreItemHolder holder;
                    if (convertView == null) {
                        convertView = getInflater().inflate(R.layout.questionnaire_answer_score_item, parent, false);
                        holder = new ScoreItemHolder();
                        holder.questionnaireMediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        holder.scoreGridView = (QuestionScoreGridView) convertView.findViewById(R.id.grid);
                        convertView.setTag(holder);
                    } else {
                        holder = (ScoreItemHolder) convertView.getTag();
                    }
                    bindMediaView(item, holder, position + 1);
                    holder.scoreGridView.setCacheData(answers);
                    holder.scoreGridView.setListener(scoreListener);
                    holder.scoreGridView.setQuestionInfo(item);
                    break;
                }
                case 4: {
                    MapItemHolder holder;
                    if (convertView == null) {
                        convertView = getInflater().inflate(R.layout.questionnaire_answer_map_item, parent, false);
                        holder = new MapItemHolder();
                        holder.questionnaireMediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item);
                        // The click listener is set once at inflation; the tag below is reset on
                        // every bind because rows are recycled.
                        holder.itemLayout.setOnClickListener(QuestionnaireAnswerFragment.this);
                        holder.keyView = (TextView) convertView.findViewById(R.id.key);
                        convertView.setTag(holder);
                    } else {
                        holder = (MapItemHolder) convertView.getTag();
                    }
                    // The raw adapter position, not position + 1, because onActivityResult passes
                    // it straight to getItem.
                    holder.itemLayout.setTag(position);//用来记录列表item的位置
                    bindMediaView(item, holder, position + 1);

                    List<QuestionInfo.QuestionOption> options = item.getOptions();
                    String title = QuestionnaireAnswerFragment.this.getString(R.string.location_map);
                    int color = QuestionnaireAnswerFragment.this.getResources().getColor(R.color.link_text);
                    if (Utility.isNotEmpty(options)) {
                        QuestionInfo.QuestionOption option = options.get(0);
                        String content = option.getContent();
                        if (StringUtils.isNotEmpty(content)) {
                            // A saved answer is shown as "title\naddress" in the normal text
                            // color, with null parts turned into empty text; with no saved
                            // content, the link-colored prompt stays.
                            QuestionInfo.MapInfo mapInfo = QuestionInfo.MapInfo.fromJson(content);
                            title = StringUtils.nullToEmpty(mapInfo.title) + "\n" + StringUtils.nullToEmpty(mapInfo.address);
                            color = QuestionnaireAnswerFragment.this.getResources().getColor(R.color.first_text_color);
                        }
                    }

                    holder.keyView.setText(title);
                    holder.keyView.setTextColor(color);
                    break;
                }
            }
            return convertView;
        }

        /**
         * Supervisors get the editable input with the improve listener and no input check;
         * everyone else gets the range input.
         */
        protected void bindStaticInput(int questionIndex, RemarkViewHolder holder, QuestionInfo.QuestionOption option) {
            if (isSupervisor()) {
                holder.staticInputView.showInput(option, questionIndex, selectedPosition);
                holder.staticInputView.setCheckInput(false);
                holder.staticInputView.setInputImproListener(inputImproveListener);
            } else {
                holder.staticInputView.showRangeInput(option, questionIndex, selectedPosition);
            }
        }

        /**
         * 绑定多媒体附件样式
         *
         * @param item          题目内容
         * @param holder        绑定多媒体的view 来源于item的view
         * @param questionIndex 题目所在列表中的位置
         */
        private void bindMediaView(QuestionInfo.QuestionItem item, StaticItemHolder holder, int questionIndex) {
            // For supervisors, type four questions get a different label before the question is
            // bound.
            if (isSupervisor()) {
                holder.questionnaireMediaView.setTypeFourStrResId(R.string.data_collection_ques);
            }
            holder.questionnaireMediaView.bindQuestion(item, questionIndex);
        }

        public void setScoreListener(QuestionScoreGridView.OnScoreSelectListener scoreListener) {
            this.scoreListener = scoreListener;
        }

        public void setInputImproveListener(QuestionStaticInputView.InputImproveListener inputImproveListener) {
            this.inputImproveListener = inputImproveListener;
        }

        public void setEssayListener(QuestionnaireEssayInputView.AnswerChangeListener essayListener) {
            this.essayListener = essayListener;
        }

        public void setOptionListener(QuestionnaireOptionSelectView.OptionSelectListener optionListener) {
            this.optionListener = optionListener;
        }

        /**
         * Replaces the map reference; the fragment passes the same instance each time.
         */
        public void setAnswers(HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> answers) {
            this.answers = answers;
        }


        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        public HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> getAnswers() {
            return answers;
        }

        /**
         * Must match the number of values getItemViewType returns, 0 to 4, or ListView recycling
         * fails.
         */
        @Override
        public int getViewTypeCount() {
            return 5;
        }

        /**
         * Types "1" and "2" share view type 0, "3" gives 1, "4" gives 2, "5" gives 3 and "19"
         * gives 4. Any other or null type falls back to 0.
         */
        @Override
        public int getItemViewType(int position) {
            QuestionInfo.QuestionItem item = getItem(position);
            String type = item.getType();
            if ("1".equals(type) || "2".equals(type)) {
                return 0;
            } else if ("3".equals(type)) {
                return 1;
            } else if ("4".equals(type)) {
                return 2;
            } else if ("5".equals(type)) {
                return 3;
            } else if ("19".equals(type)) {
                return 4;
            }
            return 0;
        }
    }

    /**
     * Hook that switches static rows to the editable input and changes the type four label when a
     * subclass returns true.
     */
    protected boolean isSupervisor() {
        return false;
    }

}
