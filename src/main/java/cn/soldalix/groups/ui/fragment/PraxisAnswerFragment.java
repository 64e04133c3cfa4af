/*
 * Shows a praxis's header content and its list of questions for answering, gathers the answers by
 * question id, and submits them. Content comes from the fragment arguments or the local message
 * database. When a task id is given, it comes instead from a remote request answered in
 * handleResponse. refreshViews then binds the questions and the shared answers map to the adapter
 * and the header. Adapter listeners and results from child screens write into that map, keyed by
 * question id. Submission goes checkAndSubmit, then submitPraxis, then an optional upload of local
 * media through RelationLoader, then onResultsLoaded, which swaps in the returned file ids and
 * sends the request.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BookManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.Audio;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageData;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraxisResp;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.adapter.PraxisAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.CompletionInputView;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.PostilView;
import cn.soldalix.groups.ui.view.PraxisOptionsView;
import cn.soldalix.groups.ui.view.PraxisSingleImageView;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.ui.view.QuestionAnswerMediaView;
import cn.soldalix.groups.ui.view.praxismatch.PraxisMatchView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.RelationLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Screen that answers a praxis; it acts as the listener for every answer widget in PraxisAdapter,
 * for the list's scrolling, for the web header's bridge messages and for file uploads.
 */
@FragmentName("PraxisAnswerFragment")
public class PraxisAnswerFragment extends BaseFragment implements View.OnClickListener, PraxisOptionsView.OptionSelectListener,
        QuestionAnswerMediaView.AnswerMediaListener, AbsListView.OnScrollListener, CompletionInputView.CompletionInputListener, Handler.Callback, PraxisSingleImageView.ImageClickListener, PraxisMatchView.PraxisMatchListener, PraxisView.TextSortListener, RelationLoader.ResultCallback {
    /**
     * Group the message belongs to; used for the message database URI, postil binding and the
     * submit request.
     */
    protected String groupNumber;

    /**
     * Message id as a string; buildSubmitData parses it with Long.parseLong, so it must hold a
     * number when submitting or saving a draft.
     */
    protected String msgId;

    protected ListView listView;

    protected PraxisAdapter adapter;

    /**
     * Question id to question type, rebuilt by buildQuestionTypes on refresh and read by
     * checkAndSubmit to decide which answers count.
     */
    private HashMap<String, String> questionTypes;

    /**
     * Local file path to uploaded file info, as delivered to onResultsLoaded.
     */
    private HashMap<String, FileResp.FileInfo> uploadResults;

    private View headerItem;

    private TextView titleView;

    /**
     * Postil details keyed by message type, filled by loadPostils and looked up with the content
     * of a bridge message.
     */
    private HashMap<String, MessageDetail> postilMap;

    /**
     * Stays null when the layout has no postil stub.
     */
    private PostilView postilView;

    /**
     * Question id string to its answer items, shared with the adapter through setOptionSelectMap.
     * For text and media answers, the first item carries the content and the media list.
     */
    protected HashMap<String, List<AnswerItem>> answers;

    /**
     * Question id to the merge logo returned from the question detail screen, copied into the
     * submitted question by buildSubmitData.
     */
    private HashMap<String, String> remarks;


    /**
     * True when the praxis JSON was read from the message database rather than from the "text"
     * argument; it is passed along with the submit request.
     */
    private boolean fromDatabase;

    private MGWebView webView;

    /**
     * Parsed praxis. Most flows return early while it is null, so nothing is shown or submitted
     * until it is set.
     */
    protected PushContent praxis;

    protected List<Question> questions;

    /**
     * A non-empty task id switches the fragment into the mode where the praxis is loaded through
     * BookManager instead of from local data.
     */
    private String taskId;

    private String bookId;

    private String bookName;

    private String messageType;

    /**
     * Media view and question key saved by onTakeImage and onTakeAudio, so the activity result can
     * be applied to the right question.
     */
    private QuestionAnswerMediaView mediaView;

    private String currentMediaKey;

    /**
     * Bridge handed to the web view under the name "jsObj"; it is built with this fragment's
     * handler and message code 2, which handleMessage handles.
     */
    private MGWebView.ActionBridge jsInterface;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must not be null here. Every flow reads "group_number" and "msg_id", and
        // the task and book fields are read only when "task_id" is present.
        final Bundle arguments = getArguments();
        groupNumber = arguments.getString("group_number");
        msgId = arguments.getString("msg_id");

        if (arguments.containsKey("task_id")) {
            taskId = arguments.getString("task_id");
            bookId = arguments.getString("book_id");
            bookName = arguments.getString("book_name");
        }

        if (arguments.containsKey("message_type")) {
            messageType = arguments.getString("message_type");
        }

        // In task mode the message id can arrive later with the loaded praxis, so an empty msg_id
        // is accepted.
        if (!StringUtils.isEmpty(taskId)) {
            return;
        }
        // Without a task id, the message id is the only way to find the praxis, so the screen
        // closes when it is missing.
        if (StringUtils.isEmpty(msgId)) {
            finishCurrent();
        }
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * Subclasses can override this to supply another layout, which must still provide a ListView
     * with id list.
     */
    protected int getLayoutId() {
        return R.layout.pref_input_list_view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // audioLists is set to null in onDestroyView, so it is recreated here when the view is
        // rebuilt.
        if (audioLists == null) {
            audioLists = new HashMap<>();
        }
        listView = (ListView) view.findViewById(R.id.list);

        // The title shows the answering text when there is no task id, and the reading text in
        // task mode.
        UIAction.setTitleRes(this, StringUtils.isEmpty(taskId) ? R.string.praxis_start_answer_title : R.string.read_praxis_anser_title);
        UIAction.setRightTitleButton(view, R.string.submit, this);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);


        // The header must be added before setAdapter, because older ListView versions throw when
        // addHeaderView is called after an adapter is set.
        popFragment();
        addHeaderView();

        listView.setAdapter(finishActivity());
        // Item clicks are cleared, because answer widgets inside the rows handle their own input.
        listView.setOnItemClickListener(null);
        listView.setOnScrollListener(this);

        // Layouts without the postil stub return here, which leaves postilView null and registers
        // no JavaScript bridge.
        ViewStub stub = (ViewStub) view.findViewById(R.id.postil_stub);
        if (stub == null) {
            return;
        }
        View viewContainer = stub.inflate();
        if (viewContainer == null) {
            return;
        }
        postilView = (PostilView) viewContainer.findViewById(R.id.postil_view);
        // The bridge is registered only once the postil view exists, because handleMessage shows
        // postils in that view.
        jsInterface = new MGWebView.ActionBridge(handler, 2);
        webView.addJavascriptInterface(jsInterface, "jsObj");

    }

    /**
     * Empty hook that subclasses may override; it runs after the title bar is set up and before
     * the header and adapter are attached.
     */
    protected void popFragment() {
    }

    /**
     * Despite its name, this lazily creates and returns the PraxisAdapter. It also creates the
     * answers map at the same time and wires this fragment in as every answer listener. When the
     * adapter already exists, it is returned as is and answers is left untouched.
     */
    protected PraxisAdapter finishActivity() {
        if (adapter == null) {
            adapter = new PraxisAdapter(getActivity(), false, false, false, null, null);
            answers = new HashMap<>();
            adapter.setShowDragView(true);
            adapter.setOptionSelectListener(this);
            adapter.setAnswerListener(this);
            adapter.setCompletionInputListener(this);
            adapter.setSingleImageListener(this);
            adapter.setPraxisMatchListener(this);
            adapter.setPraxisTextSortListener(this);
            adapter.setOptionSelectMap(answers);
        }
        return adapter;
    }

    /**
     * Question key to the Audio list last returned by the recorder, given back to the recorder
     * screen so earlier recordings are shown again.
     */
    protected HashMap<String, List<Audio>> audioLists;

    /**
     * Handler that routes messages to this fragment's handleMessage, which is where the web bridge
     * delivers its actions.
     */
    private Handler handler = new Handler(this);

    /**
     * 添加网页查看的头
     */
    private void addHeaderView() {
        // The header holds a title and a web view for the praxis URL or HTML. It stays hidden
        // until updateHeaderView finds something to show.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.read_detail_heder_view, listView, false);
        headerItem = header.findViewById(R.id.item);
        titleView = (TextView) header.findViewById(R.id.title);
        webView = (MGWebView) header.findViewById(R.id.webview);
        // Here the JavaScript bridge is registered only if postilView is left from an earlier view;
        // onViewCreated registers it once the postil stub is inflated.
        if (postilView != null) {
            jsInterface = new MGWebView.ActionBridge(handler, 2);
            webView.addJavascriptInterface(jsInterface, "jsObj");
        }

        Utility.setupWebView(webView, getActivity());
        headerItem.setVisibility(View.GONE);
        // headerItem is passed as the header's data and marked not selectable, so tapping the
        // header does nothing as a list item.
        listView.addHeaderView(header, headerItem, false);
    }

    /**
     * Restores a draft saved when leaving with the back button. It reads only the top-level
     * questions of the saved content and adds their options for ids not already in answers.
     * Answers entered in this session therefore win over the draft.
     */
    private void loadCachedAnswers() {
        ContentQueries.MessageContentRecord record = ContentQueries.MessageContentRecord.findByMsgId(getActivity(), getCurrentUserId(), msgId);
        if (record != null && !StringUtils.isEmpty(record.getContent())) {

            PushContent content = PushContent.parse(record.getContent());
            if (content == null) {
                return;
            }
            List<Question> questions = content.getQuestions();
            if (questions != null && !questions.isEmpty()) {
                for (Question ques : questions) {
                    if (ques.getId() == null) {
                        continue;
                    }
                    String key = String.valueOf(ques.getId());
                    List<AnswerItem> options = ques.getOptions();
                    if (options != null && !options.isEmpty()) {
                        // A key that already has answers keeps them; for example, when the draft
                        // holds question 5 but answers already has 5, the draft's options for 5
                        // are ignored.
                        if (!answers.containsKey(key)) {
                            answers.put(key, options);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the header when there is no praxis, or when URL, HTML and title are all empty.
     * Otherwise it shows the header and picks the web content, URL first and then HTML, with the
     * title handled on its own.
     */
    private void updateHeaderView() {
        if (praxis == null) {
            headerItem.setVisibility(View.GONE);
        } else {
            String html = praxis.getContent();
            String title = praxis.getTitle();
            if (StringUtils.isEmpty(praxis.getUrl()) && StringUtils.isEmpty(html) && StringUtils.isEmpty(title)) {
                headerItem.setVisibility(View.GONE);
                return;
            }
            headerItem.setVisibility(View.VISIBLE);
            //头布局
            if (!StringUtils.isEmpty(praxis.getUrl())) { // url
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(praxis.getUrl());
                // Postils are only loaded for URL content, because the bridge messages that open
                // them come from the loaded page.
                loadPostils(praxis.getMessages());
            } else if (StringUtils.isEmpty(html)) { // html
                webView.setVisibility(View.GONE);
            } else {
                webView.setVisibility(View.VISIBLE);
                // Trailing empty paragraphs are removed before the HTML is loaded with the praxis
                // style path.
                html = Utility.removeTrailingEmptyParagraphs(html);
                Utility.loadHtml(webView, html, Constants.PRAXIS_CLASS_PATH);
            }
            if (StringUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
        }
    }


    /**
     * When questions is null or empty, this returns without resetting questionTypes, so a map from
     * an earlier refresh is left in place.
     */
    private void buildQuestionTypes() {
        if (questions == null || questions.isEmpty()) {
            return;
        }
        // Questions without an id are skipped, so they never get a type; checkAndSubmit then
        // treats their answers as untyped.
        questionTypes = new HashMap<>();
        for (Question question : questions) {
            if (question.getId() == null) {
                continue;
            }
            questionTypes.put(String.valueOf(question.getId()), question.getType());
        }
    }

    /**
     * Local paths handed to the running upload, kept until onDestroyView.
     */
    private HashMap<String, String> pendingUploads;

    /**
     * Starts the upload of the given local paths. This fragment is passed as the RelationLoader
     * ResultCallback, so the flow continues in onResultsLoaded on success or onFailed on error.
     */
    private void uploadFiles(HashMap<String, String> files) {

        pendingUploads = files;
        new RelationLoader(getActivity(), this, files, this);
    }

    /**
     * Confirmation dialog for incomplete answers, kept so onDestroyView can dismiss it if it is
     * still showing.
     */
    private MessageDialog dialog;

    /**
     * Sends the praxis answers with PraxisRequestService. The request is built from the fragment's
     * fields msgId, messageType, groupNumber, fromDatabase and submitData, and the response
     * arrives in handleResponse through a weak-reference listener.
     */
    protected void submitToServer(Context context, String userId, String messageId, String type, String groupNum,
                                  boolean fromDB, PushContent content) {
        PraxisRequestService service = new PraxisRequestService(getActivity().getApplicationContext());
        service.submitPraxis(getActivity(), getCurrentUserId(), msgId, messageType,
                groupNumber, fromDatabase, submitData, new WeakRefResponseListener(this));
    }

    /**
     * Payload built by submitPraxis and kept so onResultsLoaded can replace local file paths with
     * uploaded ids before sending it.
     */
    private PushContent submitData;

    /**
     * Counts the answered questions and compares that count with the number of questions. When
     * they differ, it asks for confirmation before submitting.
     */
    protected void checkAndSubmit() {
        // questions must be non-null here; onClick only calls this after checking that the list is
        // not empty.
        int num = questions.size();
        int count = 0;
        if (answers != null && !answers.isEmpty()) {
            for (Map.Entry<String, List<AnswerItem>> map : answers.entrySet()) {
                String key = map.getKey();
                String type = null;
                if (questionTypes != null && questionTypes.containsKey(key)) {
                    type = questionTypes.get(key);
                }

                // these types only count as answered when some answer has text or media
                if ("12".equals(type) || "9".equals(type) || "8".equals(type)) {
                    List<AnswerItem> list = map.getValue();
                    if (list == null || list.isEmpty()) {
                        continue;
                    }
                    AnswerItem answerItem = null;
                    for (AnswerItem answer : list) {
                        if (!StringUtils.isEmpty(answer.getDisplayContent())) {
                            answerItem = answer;
                            break;
                        }
                        if (answer.getMedias() != null && !answer.getMedias().isEmpty()) {
                            answerItem = answer;
                            break;
                        }
                    }
                    if (answerItem == null) {
                        continue;
                    }
                }
                // Entries of other types count as soon as their key exists in answers, even with
                // an empty list.
                count++;
            }
        }

        // Example: 5 questions and 4 answer keys, one of type "9" whose items have neither text
        // nor media, give count 3, not 5, so the dialog is shown.
        if (count != num) {
            String title = getString(R.string.praxis_confirm_title);
            dialog = UIAction.createCommonDialog(getActivity());
            dialog.setTitle(R.string.tip);
            dialog.setMessage(title);
            // The negative button has no listener and only closes the dialog. Submitting happens
            // only through the positive button.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.praxis_confirm_yes), null);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.praxis_confirm_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    submitPraxis();
                }
            });
            dialog.show();
        } else {
            submitPraxis();
        }
    }

    /**
     * Builds the payload, shows a loading indicator and collects the local media files that need
     * uploading. If there are none, it submits straight away; otherwise it uploads first and
     * submits from onResultsLoaded.
     */
    public void submitPraxis() {
        submitData = buildSubmitData();
        if (submitData == null) {
            return;
        }
        // The progress shown here is dismissed in onFailed or in handleResponse.
        showLoadingWithId(R.string.submitting_data, true);

        // Map keyed by file path, so a file used by several answers is uploaded once.
        HashMap<String, String> files = new HashMap<>();
        List<Question> questions = submitData.getQuestions();
        if (questions != null && !questions.isEmpty()) {
            // Media can sit in sub-question options nested under a parent, as buildSubmitData
            // produces them, or in top-level options. Both places are scanned.
            for (Question question : questions) {
                List<Question> subQuestions = question.getQuestions();
                if (subQuestions != null && !subQuestions.isEmpty()) {
                    for (Question subQuestion : subQuestions) {
                        List<AnswerItem> subOptions = subQuestion.getOptions();
                        if (subOptions != null && !subOptions.isEmpty()) {
                            for (AnswerItem optionItem : subOptions) {
                                List<Media> medias = optionItem.getMedias();
                                if (medias != null && !medias.isEmpty()) {
                                    for (Media media : medias) {
                                        String filePath = media.getFileId();
                                        // Media file ids must not be null here, since new
                                        // File(null) throws NullPointerException. Ids that do not
                                        // name an existing local file are taken to be already
                                        // uploaded and are skipped.
                                        File tmpFile = new File(filePath);
                                        if (!tmpFile.exists()) {
                                            continue;
                                        }
                                        if (files.containsKey(filePath)) {
                                            continue;
                                        }
                                        files.put(filePath, filePath);
                                    }
                                }
                            }
                        }
                    }
                }

                // Top-level options are scanned the same way as the nested ones above.
                List<AnswerItem> options = question.getOptions();
                if (options != null && !options.isEmpty()) {
                    for (AnswerItem optionItem : options) {
                        List<Media> medias = optionItem.getMedias();
                        if (medias != null && !medias.isEmpty()) {
                            for (Media media : medias) {
                                String filePath = media.getFileId();
                                File tmpFile = new File(filePath);
                                if (!tmpFile.exists()) {
                                    continue;
                                }
                                if (files.containsKey(filePath)) {
                                    continue;
                                }
                                files.put(filePath, filePath);
                            }
                        }
                    }
                }
            }
        }

        // ensureHandler is called before each request that reports back to this fragment, here and
        // in the task-mode load.
        if (files.isEmpty()) {
            ensureHandler();
            submitToServer(getActivity(), getCurrentUserId(), msgId, messageType, groupNumber, fromDatabase, submitData);
        } else {
            uploadFiles(files);
        }
    }

    /**
     * Returns null when there is no message id or no praxis, which callers treat as nothing to
     * submit or save. With no answers, or no questions in the praxis, it returns only the praxis
     * id and message id. Otherwise it groups answers by parent question first, then adds the
     * remaining answers as top-level questions.
     */
    protected PushContent buildSubmitData() {
        if (StringUtils.isEmpty(msgId) || praxis == null) {
            return null;
        }
        PushContent postData = new PushContent();
        postData.setId(praxis.getId());
        // Long.parseLong throws NumberFormatException when msgId is not numeric.
        postData.setMsgId(Long.parseLong(msgId));
        if (answers == null || answers.isEmpty()) {
            return postData;
        }

        List<Question> questions = new ArrayList<>();
        List<String> nestedIds = new ArrayList<>();
        List<Question> origQuestions = praxis.getQuestions();
        if (origQuestions == null || origQuestions.isEmpty()) {
            return postData;
        }


        // Example: question 10 has sub-questions 11 and 12 whose parent ids match 10, and answers
        // is {11:[a], 13:[b]}. The result holds Q10 with the nested Q11 holding [a], followed by
        // Q13 holding [b].
        for (Question question : origQuestions) {
            if (question.getId() == null) {
                continue;
            }
            String parentId = String.valueOf(question.getId());
            Question content = new Question();
            content.setId(question.getId());

            List<Question> subQuestions = question.getQuestions();
            // Questions without sub-questions are skipped in this pass; their answers, if any, are
            // added by the loop over answers below.
            if (subQuestions == null || subQuestions.isEmpty()) {
                continue;
            }
            List<Question> items = new ArrayList<>();
            for (Question subQuestion : subQuestions) {
                String subParentId = subQuestion.getParentId();
                if (subQuestion.getId() == null) {
                    continue;
                }
                String subId = String.valueOf(subQuestion.getId());
                // A sub-question is nested only when its parent id matches the id of the question
                // it is listed under.
                if (!StringUtils.isParentMatch(parentId, subParentId)) {
                    continue;
                }
                if (!answers.containsKey(subId)) {
                    continue;
                }

                // Each matched sub-question id is recorded in nestedIds, so its answer is sent
                // once, nested under its parent, and is skipped by the top-level pass below.
                // The AnswerItem lists are passed by reference, not copied.
                List<AnswerItem> subAnswers = answers.get(subId);
                nestedIds.add(subId);

                List<Question> subs = new ArrayList<>();
                Question item = new Question();
                item.setId(Long.valueOf(subId));
                item.setOptions(subAnswers);
                subs.add(item);
                items.addAll(subs);
            }
            content.setQuestions(items);
            // The parent is added even when none of its sub-questions has an answer, in which case
            // it carries an empty list.
            questions.add(content);
        }


        // The order of these top-level entries follows HashMap iteration, so it does not follow
        // the question order. Empty lists are dropped.
        Iterator<Map.Entry<String, List<AnswerItem>>> it = answers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<AnswerItem>> map = it.next();
            String id = map.getKey();
            List<AnswerItem> list = map.getValue();
            if (list == null || list.isEmpty() || nestedIds.contains(id)) {
                continue;
            }

            Question content = new Question();
            // Keys must be numeric strings, or parseLong throws.
            content.setId(Long.parseLong(id));
            if (remarks != null && remarks.containsKey(id)) {
                content.setMergeLogo(remarks.get(id));
            }
            content.setOptions(list);
            questions.add(content);
        }
        // The answer lists are placed in the payload as they are, so their media file ids are
        // still local paths until onResultsLoaded replaces them.
        postData.setQuestions(questions);
        return postData;
    }

    /**
     * Binds the current questions and answers to the adapter, then updates the header. Question
     * types are rebuilt last, and only checkAndSubmit reads them.
     */
    protected void refreshViews() {
        PraxisAdapter adapter = finishActivity();
        adapter.setItems(questions);
        adapter.setOptionSelectMap(answers);
        adapter.notifyDataSetChanged();
        updateHeaderView();
        buildQuestionTypes();
    }

    /**
     * Reads the praxis JSON from the "text" argument when present, otherwise from the group's
     * message database row for msgId. It leaves praxis null when nothing is found or the JSON does
     * not parse, and callers check for that.
     */
    protected void loadPraxisData() {
        String praxisJson = null;
        Bundle args = getArguments();
        // JSON passed in the arguments takes precedence over the database copy.
        if (args.containsKey("text")) {
            praxisJson = args.getString("text");
            fromDatabase = false;
        } else {
            Uri uri = MessageManager.buildMessageUri(groupNumber);
            ContentQueries.ContentRecord record = ContentQueries.ContentRecord.query(getActivity(), uri, msgId, getCurrentUserId());
            if (record == null) {
                return;
            }
            // fromDatabase is set only once a database record exists; on an early return it keeps
            // its previous value.
            fromDatabase = true;
            praxisJson = record.getContent();
        }

        if (StringUtils.isEmpty(praxisJson)) {
            return;
        }
        PushContent content = PushContent.parse(praxisJson);
        if (content == null) {
            return;
        }
        questions = content.getQuestions();
        praxis = content;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Task mode waits for the network response and refreshes in handleResponse. The local path
        // loads and refreshes synchronously.
        if (!StringUtils.isEmpty(taskId)) {
            ensureHandler();
            BookManager manager = new BookManager(getActivity().getApplicationContext());
            manager.loadReadPraxisList(getCurrentUserId(), taskId, new WeakRefResponseListener(this));
        } else {
            // This runs after onViewCreated, so the answers map created by finishActivity already
            // exists when loadCachedAnswers writes into it.
            loadPraxisData();
            if (praxis == null) {
                return;
            }
            loadCachedAnswers();
            refreshViews();
        }
    }

    /**
     * Builds postilMap from the praxis messages, keyed by the message type of each filled-in
     * MessageDetail. When several messages share a type, the first one is kept. Messages without
     * an id take the praxis message id.
     */
    private void loadPostils(List<Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        if (postilMap == null) {
            postilMap = new HashMap<>();
        }
        postilMap.clear();
        for (Message message : messages) {
            // praxis must be non-null here; updateHeaderView only calls this after checking it.
            if (message.getId() == null && praxis.getMsgId() != null) {
                message.setId(praxis.getMsgId());
            }
            MessageDetail msgDetail = new MessageDetail();
            Utility.fillDraftFromMessage(getActivity(), msgDetail, message);
            String key = msgDetail.getMsgType();
            if (postilMap.containsKey(key)) {
                continue;
            } else {
                postilMap.put(key, msgDetail);
            }
        }
    }

    /**
     * Needs postilView, which exists only when the layout has the postil stub.
     */
    private void showPostil(MessageDetail detail) {
        postilView.bind(this, getCurrentUserId(), groupNumber, detail);
    }

    /**
     * Back saves the current answers as a draft, inserting when no record exists, but only when
     * the praxis id is known.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_img_btn: {
                if (praxis != null) {
                    ContentQueries.MessageContentRecord record = ContentQueries.MessageContentRecord.findByMsgId(getActivity(), getCurrentUserId(), msgId);
                    // A null payload means there is no message id, so the screen is left without
                    // saving a draft.
                    PushContent postData = buildSubmitData();
                    if (postData == null) {
                        getActivity().onBackPressed();
                        return;
                    }
                    // An existing draft is overwritten with the current answers. A new draft is
                    // inserted only when the praxis id is known.
                    if (record == null) {
                        if (praxis.getId() != null) {
                            ContentQueries.MessageContentRecord.insertMessage(getActivity(), msgId, String.valueOf(praxis.getId()), postData.toJson(), getCurrentUserId());
                        }
                    } else {
                        ContentQueries.MessageContentRecord.updateContent(getActivity(), msgId, postData.toJson(), getCurrentUserId());
                    }
                }
                // The keyboard is hidden after the back press so it does not stay open over the
                // previous screen.
                getActivity().onBackPressed();
                KeyboardUtils.hideSoftInput(getActivity(), getView());
                break;
            }
            // The title submit button and the in-page submit button both go through
            // checkAndSubmit; nothing happens while there are no questions.
            case R.id.title_right_btn:
            case R.id.submit: {
                if (questions == null || questions.isEmpty()) {
                    return;
                }
                checkAndSubmit();
                break;
            }
        }
    }

    /**
     * Handles bridge messages with what 2. A "POSTIL" message whose content matches a message type
     * in postilMap shows that postil; a null message, an empty map or no match hides the postil
     * view. Other types are ignored. It returns false in every case.
     */
    @Override
    public boolean handleMessage(android.os.Message msg) {
        // Messages can arrive after the fragment is detached, when getActivity and the views are
        // no longer usable.
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case 2:
                MessageData data = (MessageData) msg.obj;
                if (data == null) {
                    postilView.setVisibility(View.GONE);
                    return false;
                }
                if (!"POSTIL".equals(data.getType())) {
                    return false;
                }
                if (postilMap == null || postilMap.isEmpty()) {
                    postilView.setVisibility(View.GONE);
                    return false;
                }
                // The bridge message content is used as the message type key that loadPostils
                // stored.
                MessageDetail detail = postilMap.get(data.getContent());
                if (detail == null) {
                    postilView.setVisibility(View.GONE);
                    return false;
                }
                showPostil(detail);
                return false;
        }
        return false;
    }

    /**
     * Choosing a position sets the adapter's view mode and resets its source to -1 with an empty
     * key. onOptionChecked does the reverse.
     */
    @Override
    public void onOptionSelected(int position) {
        finishActivity().setViewMode(position);
        finishActivity().setSource(-1, "");
    }

    /**
     * Removes the photo with the given path from the first answer item of the question. Nothing
     * changes when the key has no answers or the first item has no media.
     */
    @Override
    public void onImageDeleted(String key, String filePath) {
        if (answers == null || answers.isEmpty()) {
            return;
        }
        if (!answers.containsKey(key)) {
            return;
        }
        List<AnswerItem> list = answers.get(key);
        // Only the first AnswerItem holds media, matching how handleCaptureResult and
        // handleAudioResult store them.
        List<Media> medias = list.get(0).getMedias();
        if (medias == null || medias.isEmpty()) {
            return;
        }

        for (Media media : medias) {
            if (!StringUtils.isEqual(media.getFileId(), filePath)) {
                continue;
            }
            // A matching non-photo media ends the search without removing anything.
            if ("photo".equals(media.getType())) {
                medias.remove(media);
            }
            // Stopping right after the removal avoids the ConcurrentModificationException that
            // continuing the for-each over a modified list would throw.
            break;
        }
        PraxisAdapter adapter = finishActivity();
        adapter.notifyDataSetChanged();
        adapter.setOptionSelectMap(answers);
    }

    @Override
    public void onOptionChecked(String key, int option) {
        finishActivity().setViewMode(-1);
        finishActivity().setSource(option, key);
    }

    /**
     * Opens the image picker with the question's current photos preselected. The picker allows
     * capture and up to 9 images, and the result comes back with request code 1 to
     * handleCaptureResult.
     */
    @Override
    public void onTakeImage(QuestionAnswerMediaView view, String key) {
        mediaView = view;
        currentMediaKey = key;
        // filePathsList stays null when the question has no answer yet, and the picker then
        // receives null rather than an empty array.
        ArrayList<String> filePathsList = null;
        if (answers != null && answers.containsKey(key)) {
            List<AnswerItem> answerItemList = answers.get(key);
            AnswerItem answerItem = answerItemList.get(0);
            if (answerItem != null) {
                List<Media> mediaList = answerItem.getMedias();
                filePathsList = new ArrayList<>();
                if (mediaList != null && !mediaList.isEmpty()) {
                    for (Media media : mediaList) {
                        if ("photo".equals(media.getType())) {
                            filePathsList.add(media.getFileId());
                        }
                    }
                }
            }
        }
        Intent intent = SelectImages.createIntentWithPaths(getActivity(), filePathsList == null || filePathsList.isEmpty() ?
                null : filePathsList.toArray(new String[filePathsList.size()]));
        SelectImages.setCaptureEnabled(intent, true);
        SelectImages.setMaxCount(intent, 9);
        startActivityForResult(intent, 1);
    }

    /**
     * Replaces any earlier match pairs for the key with the new list, and gives the map back to
     * the adapter.
     */
    @Override
    public void onPairsChanged(String key, List<AnswerItem> optionsList) {
        if (answers == null) {
            answers = new HashMap<>();
        }
        if (answers.containsKey(key)) {
            answers.remove(key);
        }
        answers.put(key, optionsList);
        finishActivity().setOptionSelectMap(answers);
    }

    /**
     * Same replacement as onPairsChanged, for option lists.
     */
    @Override
    public void onOptionsChanged(String key, List<AnswerItem> optionsList) {
        if (answers == null) {
            answers = new HashMap<>();
        }
        if (answers.containsKey(key)) {
            answers.remove(key);
        }
        answers.put(key, optionsList);
        finishActivity().setOptionSelectMap(answers);
    }

    /**
     * Opens the audio recorder with the praxis title and the question title, passing the
     * recordings kept for this key. The result comes back with request code 4 to
     * handleAudioResult. praxis must be non-null here.
     */
    @Override
    public void onTakeAudio(QuestionAnswerMediaView view, Question question, String key) {
        mediaView = view;
        currentMediaKey = key;
        ArrayList<Audio> lists = null;
        if (audioLists != null && audioLists.containsKey(key)) {
            // audioLists stores the list passed in by handleAudioResult, which comes from the
            // recorder result.
            lists = (ArrayList<Audio>) audioLists.get(key);
        }
        String title = praxis.getTitle();
        String rule = question.getTitle();
        Intent intent = NormalActivity.createAudioRecordIntent(getActivity(), title, rule);
        intent.putExtra("audio_list", lists);
        startActivityForResult(intent, 4);
    }

    /**
     * Replaces local media paths in submitData with the ids returned by the upload, then sends the
     * request. A path with no result, or a null result, keeps its local value. Example: a result
     * mapping "/sd/a.jpg" to a FileInfo with id "f1" turns that media's file id into "f1".
     */
    @Override
    public void onResultsLoaded(HashMap<String, FileResp.FileInfo> result) {
        uploadResults = result;
        // submitData is null when no submission is under way, and then nothing is sent.
        if (submitData == null) {
            return;
        }
        if (uploadResults != null && !uploadResults.isEmpty()) {
            List<Question> questions = submitData.getQuestions();
            if (questions != null && !questions.isEmpty()) {
                for (Question question : questions) {
                    List<Question> subQuestions = question.getQuestions();
                    if (subQuestions != null && !subQuestions.isEmpty()) {
                        for (Question subQuestion : subQuestions) {
                            List<AnswerItem> subOptions = subQuestion.getOptions();
                            if (subOptions != null && !subOptions.isEmpty()) {
                                for (AnswerItem optionItem : subOptions) {
                                    List<Media> medias = optionItem.getMedias();
                                    if (medias != null && !medias.isEmpty()) {
                                        for (Media media : medias) {
                                            String filePath = media.getFileId();
                                            // Paths that no longer exist locally were not part of
                                            // the upload set and are left as they are.
                                            if (!new File(filePath).exists()) {
                                                continue;
                                            }
                                            if (uploadResults.containsKey(filePath)) {
                                                if (uploadResults.get(filePath) == null) {
                                                    continue;
                                                }
                                                media.setFileId(uploadResults.get(filePath).getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    List<AnswerItem> options = question.getOptions();
                    if (options != null && !options.isEmpty()) {
                        for (AnswerItem optionItem : options) {
                            List<Media> medias = optionItem.getMedias();
                            if (medias != null && !medias.isEmpty()) {
                                for (Media media : medias) {
                                    String filePath = media.getFileId();
                                    if (!new File(filePath).exists()) {
                                        continue;
                                    }

                                    if (uploadResults.containsKey(filePath)) {
                                        if (uploadResults.get(filePath) == null) {
                                            continue;
                                        }
                                        media.setFileId(uploadResults.get(filePath).getId());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // An empty or null result still submits, with the payload unchanged.
        ensureHandler();
        submitToServer(getActivity(), getCurrentUserId(), msgId, messageType, groupNumber, fromDatabase, submitData);
    }

    /**
     * Upload failures end the submission: the progress from submitPraxis is dismissed and nothing
     * is sent.
     */
    @Override
    public void onFailed() {
        showShortToast(R.string.action_failed);
        dismissProgress();
    }

    /**
     * Handles the task-mode praxis load (7942) and the MessageResp response (4353). Other request
     * ids go to the base class.
     */
    @Override
    protected void handleResponse(Response response) {
        // Responses can arrive after the fragment is detached; they are dropped then.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Code 1 means success. On failure, the server message is shown and the screen stays
            // as it is.
            case 7942: {
                PraxisResp resp = (PraxisResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                praxis = resp.getPraxis();
                if (praxis == null) {
                    return;
                }
                // The loaded praxis may carry the message id that task mode started without; later
                // submit and draft code need it.
                msgId = praxis.getMsgId() == null ? msgId : String.valueOf(praxis.getMsgId());
                questions = praxis.getQuestions();
                refreshViews();
                break;
            }
            // The progress is dismissed before the result is checked. A failure shows the message
            // and closes this screen; success opens the result page.
            case 4353: {
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    finishCurrent();
                    return;
                }
                openNextPage();
                break;
            }
            default: {
                super.handleResponse(response);
                break;
            }
        }
    }

    /**
     * Closes this screen and opens the result page. Task mode passes the task, book and message
     * type extras; otherwise the message type is added only when it is set.
     */
    protected void openNextPage() {
        finishCurrent();
        Intent intent;
        if (!StringUtils.isEmpty(taskId)) {
            intent = NormalActivity.createTaskPraxisResultIntent(getActivity(), msgId, groupNumber, taskId, bookId, bookName);
            intent.putExtra("message_type", messageType);
        } else {
            intent = NormalActivity.createPraxisResultIntent(getActivity(), msgId, groupNumber);
            if (!StringUtils.isEmpty(messageType)) {
                intent.putExtra("message_type", messageType);
            }
        }
        startActivity(intent);
    }

    /**
     * The dialog is dismissed so it does not outlive the window, and the answer, audio, postil,
     * question and upload maps are cleared and dropped with the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (answers != null) {
            answers.clear();
            answers = null;
        }
        if (audioLists != null) {
            audioLists.clear();
            audioLists = null;
        }
        if (remarks != null) {
            remarks.clear();
            remarks = null;
        }

        if (postilMap != null) {
            postilMap.clear();
            postilMap = null;
        }

        if (questions != null) {
            questions.clear();
            questions = null;
        }
        if (uploadResults != null) {
            uploadResults.clear();
            uploadResults = null;
        }
        if (pendingUploads != null) {
            pendingUploads.clear();
            pendingUploads = null;
        }
    }

    /**
     * Handles results only while the fragment is attached and only for RESULT_OK. Code 1 is the
     * image picker, 3 the question detail screen and 4 the audio recorder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    handleCaptureResult(data);
                    break;
                }
                case 3: {
                    // The detail screen returns the edited question as JSON under "text". It
                    // replaces that question's answers and merge logo, and the question itself in
                    // the list.
                    String json = data.getStringExtra("text");
                    if (StringUtils.isEmpty(json)) {
                        return;
                    }
                    Question question = Question.parse(json);
                    if (question == null) {
                        return;
                    }
                    if (questions == null || questions.isEmpty()) {
                        return;
                    }
                    if (answers == null) {
                        answers = new HashMap<>();
                    }

                    // A question without an id cannot be matched to an answer key, so the result
                    // is dropped.
                    String id = question.getId() == null ? "" : String.valueOf(question.getId());
                    if (StringUtils.isEmpty(id)) {
                        return;
                    }
                    if (answers.containsKey(id)) {
                        answers.remove(id);
                    }
                    answers.put(id, question.getOptions());

                    if (remarks == null) {
                        remarks = new HashMap<>();
                    }
                    if (remarks.containsKey(id)) {
                        remarks.remove(id);
                    }
                    remarks.put(id, question.getMergeLogo());

                    // Builds a new list rather than editing in place. Example: questions [1,2,3]
                    // and an edited question 2 give [1, edited 2, 3].
                    List<Question> list = new ArrayList<>();
                    for (Question content : questions) {
                        if (question.getId() != null && question.getId().equals(content.getId())) {
                            list.add(question);
                        } else {
                            list.add(content);
                        }
                    }
                    questions = list;
                    PraxisAdapter adapter = finishActivity();
                    adapter.setItems(questions);
                    adapter.notifyDataSetChanged();
                    break;
                }
                case 4: {
                    handleAudioResult(data);
                    break;
                }
                default: {
                    super.onActivityResult(requestCode, resultCode, data);

                    break;
                }
            }
        } else {
            // Results that are not RESULT_OK go to the base class unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Applies an image-picker result to the question saved in currentMediaKey. A "capture_path"
     * extra adds one new photo to the existing media. Otherwise "selected_paths" replaces the
     * photos with the selection while keeping existing audio. Results are dropped when no media
     * view was saved.
     */
    protected void handleCaptureResult(Intent data) {
        if (mediaView == null) {
            return;
        }
        if (data == null) {
            return;
        }
        if (data.hasExtra("capture_path")) {
            String path = data.getStringExtra("capture_path");
            // A capture whose file is missing is reported as a failure and not stored.
            if (StringUtils.isEmpty(path) || !new File(path).exists()) {
                showShortToast(R.string.action_failed);
                return;
            }
            ArrayList<Image> images = new ArrayList<>();
            List<Media> photos = null;
            List<AnswerItem> answerList = null;
            AnswerItem answerItem = null;
            if (answers != null && answers.containsKey(currentMediaKey)) {
                answerList = answers.get(currentMediaKey);
                answerItem = answerList.get(0);
                if (answerItem != null) {
                    photos = answerItem.getMedias();
                    if (photos != null && !photos.isEmpty()) {
                        for (Media media : photos) {
                            // Existing photos are collected so the view shows them together with
                            // the new capture.
                            if (media.getType().equals("photo")) {
                                Image image = new Image();
                                image.setLocalUri(media.getFileId());
                                images.add(image);
                            }
                        }
                    }
                }
            }

            // Missing containers are created, so the first capture for a question produces one
            // AnswerItem holding one photo.
            if (answerList == null) {
                answerList = new ArrayList<>();
            }
            if (answerItem == null) {
                answerItem = new AnswerItem();
                answerList.add(answerItem);
            }
            if (photos == null) {
                photos = new ArrayList<>();
            }
            answerItem.setMedias(photos);
            Media media = new Media();
            media.setFileId(path);
            File photoFile = new File(path);
            media.setType("photo");
            media.setFileName(photoFile.getName());
            media.setSize(String.valueOf(photoFile.length()));
            // The photo is added to the same list that setMedias was given, so any earlier audio
            // media stay in it.
            photos.add(media);
            // An existing key already holds answerList, so only a new list needs to be put.
            if (!answers.containsKey(currentMediaKey)) {
                answers.put(currentMediaKey, answerList);
            }

            Image image = new Image();
            image.setLocalUri(path);
            images.add(image);
            mediaView.setImages(images);
        } else {
            // The selection is the complete set of wanted photos; paths whose files are missing
            // are dropped.
            String[] paths = data.getStringArrayExtra("selected_paths");
            if (paths == null || paths.length <= 0) {
                return;
            }

            ArrayList<Image> images = new ArrayList<>();
            List<Media> medias = new ArrayList<>();
            for (String path : paths) {
                File file = new File(path);
                // Example: selecting "a.jpg" and "b.jpg" when the answer held photo "a.jpg" and
                // audio "v.amr" gives media [a.jpg, b.jpg, v.amr].
                if (file.exists()) {
                    Image image = new Image();
                    image.setLocalUri(path);
                    images.add(image);

                    Media media = new Media();
                    media.setType("photo");
                    media.setFileId(path);
                    media.setFileName(file.getName());
                    media.setSize(String.valueOf(file.length()));
                    medias.add(media);
                }
            }
            mediaView.setImages(images);

            List<AnswerItem> answerList = null;
            AnswerItem answerItem = null;
            if (answers != null && answers.containsKey(currentMediaKey)) {
                answerList = answers.get(currentMediaKey);
                answerItem = answerList.get(0);
                if (answerItem != null) {
                    List<Media> audios = answerItem.getMedias();
                    if (audios != null && !audios.isEmpty()) {
                        for (Media media : audios) {
                            // Audio entries are copied into the new media list so that replacing
                            // the photos does not drop recordings.
                            if (media.getType().equals("audio")) {
                                Media audio = new Media();
                                audio.setFileId(media.getFileId());
                                audio.setType("audio");
                                audio.setFileName(media.getFileName());
                                audio.setSize(String.valueOf(media.getSize()));
                                medias.add(audio);
                            }
                        }
                    }
                }
            }

            // When the question has no answer yet, a list with one empty AnswerItem is created to
            // carry the media.
            if (answerList == null || answerList.isEmpty()) {
                answerList = new ArrayList<>();
                AnswerItem item = new AnswerItem();
                answerList.add(item);
            }
            // The list is reduced to its first item, which now holds the combined media, because
            // this code keeps media in the first item.
            AnswerItem answer = answerList.get(0);
            answer.setMedias(medias);
            if (!answerList.isEmpty()) {
                answerList.clear();
            }
            answerList.add(answer);
            answers.put(currentMediaKey, answerList);
        }

        // The adapter is redrawn so the rows show the changed media.
        PraxisAdapter adapter = finishActivity();
        adapter.notifyDataSetChanged();
        adapter.setOptionSelectMap(answers);
    }

    /**
     * Applies a recorder result to the question in currentMediaKey. The new recordings replace the
     * earlier audio, and existing photos are kept after them. The Audio list is also stored in
     * audioLists for the next recording session.
     */
    private void handleAudioResult(Intent data) {
        if (mediaView == null) {
            return;
        }
        if (data == null) {
            return;
        }
        if (data.hasExtra("audio_list")) {
            ArrayList<Audio> audios = (ArrayList<Audio>) data.getSerializableExtra("audio_list");
            if (audios == null || audios.isEmpty()) {
                return;
            }

            // Recordings without a path or whose file is missing are left out of the media list.
            List<Media> medias = new ArrayList<>();
            for (Audio audio : audios) {
                String filePath = audio.getLocalUri();
                if (StringUtils.isEmpty(filePath)) {
                    continue;
                }
                File file = new File(filePath);
                if (!file.exists()) {
                    continue;
                }
                Media media = new Media();
                media.setType("audio");
                media.setFileId(file.getPath());
                String fileName = file.getName();
                media.setFileName(fileName);
                // For audio media the size field holds the recording duration, not the file
                // length.
                media.setSize(String.valueOf(audio.getDuration()));
                medias.add(media);
            }

            PraxisAdapter adapter = finishActivity();
            adapter.notifyDataSetChanged();
            adapter.setOptionSelectMap(answers);

            List<AnswerItem> answerList = null;
            // Photos are copied after the new audio, giving, for example, [v1.amr, v2.amr, a.jpg].
            if (answers != null && answers.containsKey(currentMediaKey)) {
                answerList = answers.get(currentMediaKey);
                AnswerItem answerItem = answerList.get(0);
                if (answerItem != null) {
                    List<Media> photos = answerItem.getMedias();
                    if (photos != null && !photos.isEmpty()) {
                        for (Media media : photos) {
                            if (media.getType().equals("photo")) {
                                Media photo = new Media();
                                photo.setType("photo");
                                photo.setFileId(media.getFileId());
                                photo.setFileName(media.getFileName());
                                photo.setSize(String.valueOf(media.getSize()));
                                medias.add(photo);
                            }
                        }
                    }
                }
            }

            // As with photos, the list is reduced to a single first item holding the combined
            // media.
            if (answerList == null || answerList.isEmpty()) {
                answerList = new ArrayList<>();
                AnswerItem item = new AnswerItem();
                answerList.add(item);
            }
            AnswerItem answer = answerList.get(0);
            answer.setMedias(medias);
            if (!answerList.isEmpty()) {
                answerList.clear();
            }
            answerList.add(answer);
            answers.put(currentMediaKey, answerList);

            // The raw Audio list is kept so onTakeAudio can pass it back to the recorder.
            audioLists.put(currentMediaKey, audios);
            List<Audio> lists = audioLists.get(currentMediaKey);
            audioLists.put(currentMediaKey, lists);
        }
    }

    /**
     * Stores fill-in text in the first answer item of the key, creating a one-item list for a new
     * key. answers must be non-null here.
     */
    @Override
    public void onCompletionChanged(String key, String content) {
        if (!answers.containsKey(key)) {
            AnswerItem answerItem = new AnswerItem();
            List<AnswerItem> itemList = new ArrayList<>();
            itemList.add(answerItem);
            answers.put(key, itemList);
        }
        answers.get(key).get(0).setContent(content);
        finishActivity().setOptionSelectMap(answers);
    }

    /**
     * Opens the question detail screen with the question as JSON. The edited question returns with
     * request code 3 to onActivityResult.
     */
    @Override
    public void onImageClick(Question question) {
        if (question == null) {
            return;
        }
        Intent intent = NormalActivity.createPraxisDetailIntent(getActivity(), question.toJson(), true);
        startActivityForResult(intent, 3);
    }

    /**
     * Any scroll that is not idle hides the keyboard, so it does not cover rows while the list
     * moves.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            KeyboardUtils.hideSoftInput(getActivity(), getView());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Same as onCompletionChanged, but it skips the update when the stored list for the key is
     * empty.
     */
    @Override
    public void onTextChanged2(String key, String content) {
        if (!answers.containsKey(key)) {
            AnswerItem answerItem = new AnswerItem();
            List<AnswerItem> itemList = new ArrayList<>();
            itemList.add(answerItem);
            answers.put(key, itemList);
        }
        List<AnswerItem> answerItemList = answers.get(key);
        if (answerItemList != null && !answerItemList.isEmpty()) {
            answerItemList.get(0).setContent(content);
            finishActivity().setOptionSelectMap(answers);
        }
    }

    /**
     * Stores the new order as the question's answer list, replacing any earlier order.
     */
    @Override
    public void onSortChanged(String key, List<AnswerItem> sortList) {
        if (answers == null) {
            answers = new HashMap<>();
        }
        answers.put(key, sortList);
        finishActivity().setOptionSelectMap(answers);
    }
}
