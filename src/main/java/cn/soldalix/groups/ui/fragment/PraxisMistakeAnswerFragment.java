/*
 * Loads a practice sheet of earlier mistakes, lets the user answer it in a list, and submits the
 * answers. onActivityCreated calls loadMistakes, and the reply fills mLoadedSheet and mItems.
 * showItems binds them to a PraxisAdapter whose callbacks all write into mAnswers, a map from
 * question id string to answer items whose first item carries text content and media. Photos,
 * recordings and detail edits come back through onActivityResult under request codes 1, 4 and 3,
 * using mCurrentKey and mEditMediaView set just before each launch. Submitting runs confirmSubmit,
 * then submitAnswers builds mSubmitSheet with collectAnswers, uploads local files through
 * RelationLoader, and rewrites their paths in onResultsLoaded before posting; a successful reply
 * opens the result page.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.model.Audio;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.PraxisResp;
import cn.soldalix.groups.logic.transport.data.PraxisSubmitBody;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.adapter.PraxisAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.CompletionInputView;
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
import cn.soldalix.groups.utils.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 错题本－练习－答题
 */
@FragmentName("PraxisMistakeAnswerFragment")
public class PraxisMistakeAnswerFragment extends BaseFragment implements View.OnClickListener,
        PraxisOptionsView.OptionSelectListener,
        QuestionAnswerMediaView.AnswerMediaListener,
        AbsListView.OnScrollListener,
        CompletionInputView.CompletionInputListener,
        PraxisSingleImageView.ImageClickListener,
        PraxisMatchView.PraxisMatchListener,
        PraxisView.TextSortListener,
        RelationLoader.ResultCallback
{

    /**
     * 试卷数据
     */
    private PushContent mLoadedSheet;

    /**
     * 要提交的试卷数据。是根据返回的试卷数据 根据用户作答生成的
     */
    private PushContent mSubmitSheet;

    /**
     * 视图: 空消息提示视图
     */
    private View mEmptyView;

    /**
     * 视图: 进度视图
     */
    private ProgressBar mLoadProgress;

    /**
     * 视图: 习题列表
     */
    private ListView mListView;

    /**
     * Created lazily by getDataService; both the load request and the submit request go through
     * it, and their replies come back to onResponse.
     */
    private PraxisRequestService mDataService;

    /**
     * Kept in a field so onDestroyView can dismiss it if it is still showing when the view goes
     * away.
     */
    private MessageDialog mConfirmDialog;

    /**
     * 数据: 课文试题对应的适配器
     */
    private PraxisAdapter mAdapter;

    /**
     * Top-level questions shown by the list; set in showItems and rebuilt in onActivityResult when
     * the detail page returns an edited question. Its size is the total that confirmSubmit
     * compares against.
     */
    private List<Question> mItems;

    /**
     * Answers keyed by question id as a string; sub-question answers use the sub-question's own
     * id. Handlers read and write only the first AnswerItem of a list for content and media, so a
     * stored list must not be empty when its key is present. Created together with the adapter in
     * getPraxisAdapter, which is handed this same map.
     */
    private HashMap<String, List<AnswerItem>> mAnswers;

    /**
     * Recordings per question key, stored by handleAudioResult and passed back to the recorder in
     * onTakeAudio so it opens with the earlier clips.
     */
    private HashMap<String, List<Audio>> mAudios;

    /**
     * Descriptions returned by the detail page, keyed by question id; collectAnswers attaches them
     * to questions that are submitted on their own.
     */
    private HashMap<String, String> mDescriptions;

    private HashMap<String, MessageDetail> mReplies;

    /**
     * 数据: 对应题的类型。如 选择填空、简答等
     */
    private HashMap<String, String> mIdType;

    /**
     * 上传文件的结果
     */
    private HashMap<String, FileResp.FileInfo> mMedia;

    /**
     * 要上传文件的路径列表
     */
    private HashMap<String, String> mUploadLists;

    /**
     * 当前操作的媒体答题视图
     */
    private QuestionAnswerMediaView mEditMediaView;

    /**
     * Key of the question that a pending photo or audio result belongs to; set by onTakeAudio and
     * onTakeImage before the picker or recorder starts, and read when its result arrives.
     */
    private String mCurrentKey;

    /**
     * 返回试卷数据
     */
    private void loadMistakes() {
        ensureHandler();
        // The reply is handled in onResponse, which stores the sheet in mLoadedSheet and shows its
        // questions through showItems.
        getDataService().getMistakeAnswerQuiz("5", new WeakRefResponseListener(this));
    }

    // ============================================================以下为提交答案=========================================================================================

    /**
     * 提交
     */
    private void confirmSubmit() {
        // Counts top-level questions only, while doneCount below counts entries of mAnswers, so
        // the dialog shows whenever the two differ. Example: five questions with answers stored
        // for four gives 4 != 5, and the user is asked to confirm.
        final int count = mItems.size();
        int doneCount = 0;
        if (mAnswers != null && (!mAnswers.isEmpty())) {
            for (Map.Entry<String, List<AnswerItem>> entry : mAnswers.entrySet()) {
                String key = entry.getKey();
                String type = null;
                if (mIdType != null && mIdType.containsKey(key)) {
                    type = mIdType.get(key);
                }
                // For types 12, 9 and 8 an entry counts only if some item has non-empty content or
                // media. Any other type counts as soon as the entry exists, and so does a key with
                // no type at all, since mIdType holds only top-level ids.
                if ("12".equals(type) || "9".equals(type) || "8".equals(type)) {
                    List<AnswerItem> list = entry.getValue();
                    if (list == null || list.isEmpty()) {
                        continue;
                    }
                    boolean done = false;
                    for (AnswerItem item : list) {
                        if (!StringUtils.isEmpty(item.getContent()) || (item.getMedias() != null && (!item.getMedias().isEmpty()))) {
                            done = true;
                            break;
                        }
                    }
                    if (done) {
                        doneCount++;
                    }
                } else {
                    doneCount++;
                }
            }
        }
        boolean confirm = (doneCount != count);

        if (confirm) {
            String message = getString(R.string.praxis_confirm_title);
            // A new dialog is built on each submit attempt and replaces the one held in
            // mConfirmDialog.
            mConfirmDialog = UIAction.createCommonDialog((Context) getActivity());
            mConfirmDialog.setTitle(R.string.tip);
            mConfirmDialog.setMessage(message);

            // The negative button has no listener, so only the positive button goes on to
            // submitAnswers.
            mConfirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.praxis_confirm_yes), (DialogInterface.OnClickListener) null);
            mConfirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.praxis_confirm_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submitAnswers();
                }
            });

            mConfirmDialog.show();
        } else {
            submitAnswers();
        }
    }

    /**
     * 提交答案
     */
    private void submitAnswers() {
        mSubmitSheet = collectAnswers();
        if (mSubmitSheet == null) {
            return;
        }
        // The loading shown here is closed by dismissProgress in the submit branch of onResponse
        // or in onFailed.
        showLoadingWithId(R.string.submitting_data, true);

        // Collects each media URI that names an existing local file. The map is used as a set, so
        // a file referenced by several answers is uploaded once; media whose URI is not an
        // existing file is left out.
        HashMap<String, String> localMedia = new HashMap<String, String>();
        List<Question> list = mSubmitSheet.getQuestions();
        if (list != null && (!list.isEmpty())) {
            for (Question question : list) {

                // Answers nested under sub-questions are scanned first and then the question's own
                // answers, since collectAnswers puts answers at either level.
                List<Question> questions = question.getQuestions();
                if (questions != null && (!questions.isEmpty())) {
                    for (Question question2 : questions) {
                        List<AnswerItem> ia = question2.getAnswers();
                        if (ia != null && (!ia.isEmpty())) {
                            for (AnswerItem i : ia) {
                                List<Media> imgs = i.getMedias();
                                if (imgs != null && (!imgs.isEmpty())) {
                                    for (Media m : imgs) {
                                        String uri = m.getUri();
                                        File file = new File(uri);
                                        if (file.exists() && !localMedia.containsKey(uri)) {
                                            localMedia.put(uri, uri);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }

                List<AnswerItem> ia = question.getAnswers();
                if (ia != null && (!ia.isEmpty())) {
                    for (AnswerItem i : ia) {
                        List<Media> imgs = i.getMedias();
                        if (imgs != null && (!imgs.isEmpty())) {
                            for (Media m : imgs) {
                                String uri = m.getUri();
                                File file = new File(uri);
                                if (file.exists() && !localMedia.containsKey(uri)) {
                                    localMedia.put(uri, uri);
                                }
                            }
                        }
                    }
                }
            }
        }

        // With nothing to upload the sheet is posted at once; otherwise posting waits for
        // onResultsLoaded.
        if (localMedia.isEmpty()) {
            ensureHandler();
            PraxisSubmitBody body = new PraxisSubmitBody();
            body.setPraxis(mSubmitSheet);
            getDataService().submitMistakeAnswer(body, new WeakRefResponseListener(this));
        } else {
            uploadMedia(localMedia);
        }
    }

    /**
     * tip: 收集并解析答案。是根据用户提交的答案封装成提交的数据
     */
    private PushContent collectAnswers() {
        // Returns a new sheet on every path; when mAnswers is null or empty, no question list is
        // set on it.
        PushContent sheet = new PushContent();
        if (mAnswers != null && (!mAnswers.isEmpty())) {
            ArrayList<Question> data = new ArrayList<Question>();
            // Copy of mAnswers; whatever is still in it after the nesting pass is sent as
            // standalone questions.
            HashMap<String, List<AnswerItem>> remaining = new HashMap<String, List<AnswerItem>>(mAnswers);
            List<Question> questions = mLoadedSheet.getQuestions();
            if (questions != null && (!questions.isEmpty())) {
                for (Question q : questions) {
                    if (q.getId() == null) {
                        continue;
                    }
                    // Lookups use String.valueOf of the id, the same form showItems uses for the
                    // keys of mIdType.
                    String resultKey = String.valueOf(q.getId());
                    Question question = new Question();
                    question.setId(q.getId());

                    // Only questions with sub-questions are added in this pass, each with just the
                    // sub-questions that have a stored answer. A question whose sub-questions have
                    // no answers is still sent, with an empty list.
                    List<Question> subQuestions = q.getQuestions();
                    if (subQuestions != null && (!subQuestions.isEmpty())) {
                        List<Question> questionList = new ArrayList<Question>();
                        for (Question question1 : subQuestions) {
                            String pid = question1.getParentId();
                            if (question1.getId() == null) {
                                continue;
                            }
                            String key = String.valueOf(question1.getId());
                            // A sub-question is nested only when its parent id matches this
                            // question's id, as StringUtils.matches decides, and an answer is
                            // stored under the sub-question's own id.
                            if (StringUtils.matches(resultKey, pid) && mAnswers.containsKey(key)) {
                                List<AnswerItem> items = mAnswers.get(key);
                                // Sub-question answers are taken out of the remaining copy as they
                                // are nested, so the loop below does not send them again as
                                // standalone questions. mAnswers itself keeps them.
                                remaining.remove(key);
                                // Each nested entry carries only the id and the stored answer
                                // list, none of the loaded sub-question's other fields.
                                List<Question> stepList = new ArrayList<Question>();
                                Question step = new Question();
                                step.setId(Long.valueOf(key));
                                step.setAnswers(items);

                                stepList.add(step);
                                questionList.addAll(stepList);
                            }
                        }
                        question.setQuestions(questionList);
                        data.add(question);
                    }
                }
                // 剩余的答案作为独立题目提交
                for (Map.Entry<String, List<AnswerItem>> entry : remaining.entrySet()) {
                    String k = entry.getKey();
                    List<AnswerItem> v = entry.getValue();
                    // Empty or null answer lists are not submitted.
                    if (v == null || v.isEmpty()) {
                        continue;
                    }
                    Question question = new Question();
                    // Keys reaching this point must be decimal numbers, or parseLong throws
                    // NumberFormatException and the submission stops. Example: key "102" becomes
                    // id 102.
                    question.setId(Long.valueOf(Long.parseLong(k)));
                    if (mDescriptions != null && mDescriptions.containsKey(k)) {
                        question.setDescribe(mDescriptions.get(k));
                    }
                    question.setAnswers(v);

                    data.add(question);
                }
                sheet.setQuestions(data);
            }
        }
        return sheet;
    }

    /**
     * 成功提交试卷答案后跳转到结果页
     */
    private void openResult(PushContent pushContent) {
        // A null sheet in the reply leaves the user on the page with no further message.
        if (pushContent != null) {
            // The result page is opened with the whole result from the reply, which it shows. The
            // activity is finished so Back does not return to the submitted sheet.
            String tipId = pushContent.toJson();
            startActivity(NormalActivity.getPraxisResultIntent(getActivity(), tipId));
            getActivity().finish();
        }
    }


    /**
     * 在提交答案的时候，先进行资源上传
     *
     * @param localMedia 上传列表
     */
    private void uploadMedia(HashMap<String, String> localMedia) {
        // The upload list is kept in mUploadLists, and the loader reports its results to this
        // fragment through onResultsLoaded.
        mUploadLists = localMedia;
        new RelationLoader(getActivity(), this, localMedia, this);
    }

    /**
     * 资源上传。回调
     *
     * @param result 本地路径对应的上传结果
     */
    @Override
    public void onResultsLoaded(HashMap<String, FileResp.FileInfo> result) {
        // The result map is keyed by local path, the same keys that submitAnswers put in the
        // upload list.
        mMedia = result;
        if (mSubmitSheet == null) {
            return;
        }
        // Submission continues even when the result map is null or empty; in that case every media
        // URI is sent as the local path.
        if (mMedia != null && !mMedia.isEmpty()) {
            List<Question> questions = mSubmitSheet.getQuestions();
            if (questions != null && (!questions.isEmpty())) {
                for (Question question : questions) {
                    List<Question> questions1 = question.getQuestions();
                    if (questions1 != null && (!questions1.isEmpty())) {
                        for (Question question2 : questions1) {
                            List<AnswerItem> ia = question2.getAnswers();
                            if (ia != null && (!ia.isEmpty())) {
                                for (AnswerItem i : ia) {
                                    List<Media> imgs = i.getMedias();
                                    if (imgs != null && (!imgs.isEmpty())) {
                                        for (Media m : imgs) {
                                            String uri = m.getUri();
                                            File file = new File(uri);
                                            // A URI is replaced with the uploaded file's view path
                                            // only when the local file still exists and a non-null
                                            // result is stored for it; any other URI is sent
                                            // unchanged.
                                            if (file.exists() && mMedia.containsKey(uri) && mMedia.get(uri) != null) {
                                                m.setUri(mMedia.get(uri).getViewpath());
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }

                    List<AnswerItem> ia = question.getAnswers();
                    if (ia != null && (!ia.isEmpty())) {
                        for (AnswerItem i : ia) {
                            List<Media> imgs = i.getMedias();
                            if (imgs != null && (!imgs.isEmpty())) {
                                for (Media m : imgs) {
                                    String uri = m.getUri();
                                    File file = new File(uri);
                                    if (file.exists() && mMedia.containsKey(uri) && mMedia.get(uri) != null) {
                                        m.setUri(mMedia.get(uri).getViewpath());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Posts the same way as the no-upload branch of submitAnswers.
        ensureHandler();
        PraxisSubmitBody body = new PraxisSubmitBody();
        body.setPraxis(mSubmitSheet);
        getDataService().submitMistakeAnswer(body, new WeakRefResponseListener(this));
    }


    /**
     * 显示试题列表
     *
     * @param items 试题数据
     */
    private void showItems(List<Question> items) {

        this.mItems = items;
        // Both null and empty lists show the empty view; the failed-load branch of onResponse
        // passes null here.
        if (mItems == null || mItems.isEmpty()) {
            ViewUtil.setVisible(mEmptyView);
            ViewUtil.setGone(mListView);
        } else {
            ViewUtil.setGone(mEmptyView);
            ViewUtil.setVisible(mListView);

            PraxisAdapter adapter = getPraxisAdapter();
            adapter.setItems(mItems);

            // The adapter gets the same mAnswers map, so rows can show answers that are already
            // stored.
            adapter.setOptionSelectMap(mAnswers);
            adapter.notifyDataSetChanged();

            // Rebuilt from top-level question ids only; confirmSubmit looks up types by answer
            // key.
            mIdType = new HashMap<String, String>();
            for (Question question : mItems) {
                if (question.getId() == null) {
                    continue;
                }
                mIdType.put(String.valueOf(question.getId()), question.getType());
            }
        }
    }

    /**
     * 初始化
     *
     * @param view 根视图
     */
    private void initViews(View view) {

        // Created only if missing; onDestroyView sets it to null, so a new view starts with an
        // empty map.
        if (mAudios == null) {
            mAudios = new HashMap<String, List<Audio>>();
        }

        mEmptyView = view.findViewById(R.id.empty_view);
        mLoadProgress = (ProgressBar) view.findViewById(R.id.load_progress);
        mListView = (ListView) view.findViewById(R.id.list);

        UIAction.setTitleRes(this, R.string.praxis_consolidation);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        ListView lv = mListView;
        // getPraxisAdapter also creates mAnswers on its first call, so this line runs before any
        // answer callback can reach the fragment.
        lv.setAdapter(getPraxisAdapter());
        lv.setOnItemClickListener(null);
        lv.setOnScrollListener(this);

        // The progress stays visible until onResponse hides it on the first reply.
        ViewUtil.setVisible(mLoadProgress);
    }

    /**
     * 处理音频视图
     *
     * @param data 录音页返回的数据
     */
    private void handleAudioResult(Intent data) {
        // Only a result for a recording started by onTakeAudio is handled, since mEditMediaView is
        // set there.
        if (mEditMediaView == null) {
            return;
        }
        if (data == null) {
            return;
        }
        if (data.hasExtra("audio_list")) {
            ArrayList<Audio> audioList = (ArrayList<Audio>) data.getSerializableExtra("audio_list");
            // An empty list from the recorder returns early, so the earlier recordings and the
            // stored answer stay as they were.
            if (audioList == null || audioList.isEmpty()) {
                return;
            }
            List<Media> mediaList = new ArrayList<Media>();
            Media media;
            // Clips without a local file are skipped; each kept clip becomes an audio Media whose
            // size field holds the clip duration.
            for (Audio audio : audioList) {
                String uri = audio.getLocalUri();
                if (StringUtils.isEmpty(uri)) {
                    continue;
                }
                File file = new File(uri);
                if (!file.exists()) {
                    continue;
                }
                media = new Media();
                media.setType("audio");
                media.setUri(file.getPath());
                media.setFileName(file.getName());
                media.setSize(String.valueOf(audio.getDuration()));
                mediaList.add(media);
            }
            // 加载适配器
            PraxisAdapter adapter = getPraxisAdapter();
            // The adapter is notified before the answer below is updated; the map passed to it is
            // the same object that is updated afterwards.
            adapter.notifyDataSetChanged();
            adapter.setOptionSelectMap(mAnswers);

            List<AnswerItem> answerItems = null;

            // The current answer's photos are copied in after the new audio, while its earlier
            // audio entries are dropped. Example: stored media [photo A, audio old] and a result
            // with [audio new] give [audio new, photo A].
            if (mAnswers != null && mAnswers.containsKey(mCurrentKey)) {
                answerItems = mAnswers.get(mCurrentKey);
                AnswerItem ii = answerItems.get(0);
                if (ii != null) {
                    List<Media> imgs = ii.getMedias();
                    if (imgs != null && (!imgs.isEmpty())) {
                        for (Media m : imgs) {
                            if (m.getType().equals("photo")) {
                                media = new Media();
                                media.setType("photo");
                                media.setUri(m.getUri());
                                media.setFileName(m.getFileName());
                                media.setSize(String.valueOf(m.getSize()));

                                mediaList.add(media);
                            }
                        }
                    }
                }
            }
            if (answerItems == null || answerItems.isEmpty()) {
                answerItems = new ArrayList<AnswerItem>();
                AnswerItem answerItem = new AnswerItem();
                answerItems.add(answerItem);
            }

            // The list is cut down to its first item, which now holds the combined media, and
            // stored again under mCurrentKey.
            AnswerItem answerItem = answerItems.get(0);
            answerItem.setMedias(mediaList);

            if (!answerItems.isEmpty()) {
                answerItems.clear();
            }
            answerItems.add(answerItem);
            mAnswers.put(mCurrentKey, answerItems);

            // Saved so the next onTakeAudio for this key hands these clips back to the recorder.
            mAudios.put(mCurrentKey, audioList);

            List<Audio> list = mAudios.get(mCurrentKey);
            mAudios.put(mCurrentKey, list);
        }
    }

    // ========================================================获得“答案列表视配器”对象=================================================================

    /**
     * 创建并获取 习题列表视配器
     *
     * @return 错题本中习题列表视配器
     */
    private PraxisAdapter getPraxisAdapter() {
        // mAnswers is created together with the adapter and handed to it; onCompletionChanged and
        // onTextChanged2 use the map without a null check, so they depend on this having run.
        if (mAdapter == null) {
            mAdapter = new PraxisAdapter(getActivity(), false, false, false, null, null);
            mAnswers = new HashMap<String, List<AnswerItem>>();
            mAdapter.setShowDragView(true);
            // The fragment is registered for every answer callback set here, so each of these
            // answer changes ends up in mAnswers.
            mAdapter.setOptionSelectListener((PraxisOptionsView.OptionSelectListener) PraxisMistakeAnswerFragment.this);
            mAdapter.setAnswerListener((QuestionAnswerMediaView.AnswerMediaListener) PraxisMistakeAnswerFragment.this);
            mAdapter.setCompletionInputListener((CompletionInputView.CompletionInputListener) PraxisMistakeAnswerFragment.this);
            mAdapter.setSingleImageListener((PraxisSingleImageView.ImageClickListener) PraxisMistakeAnswerFragment.this);
            mAdapter.setPraxisMatchListener((PraxisMatchView.PraxisMatchListener) PraxisMistakeAnswerFragment.this);
            mAdapter.setPraxisTextSortListener((PraxisView.TextSortListener) PraxisMistakeAnswerFragment.this);

            mAdapter.setOptionSelectMap(mAnswers);
        }
        return mAdapter;
    }

    // ========================================================习题列表中所用的一系列事件=================================================================

    /**
     * 一道题查看更多跳转事件
     *
     * @param question 对应的习题数据
     */
    @Override
    public void onImageClick(Question question) {
        if (question == null) {
            return;
        }
        // Opens the question detail with the question as JSON; request code 3 is handled in
        // onActivityResult, which takes back the edited question and its answers.
        startActivityForResult(NormalActivity.getQuestionDetailIntent(getActivity(), question.toJson(), true), 3);
    }

    /**
     * 音频视图 mic按钮
     *
     * @param praxisView 习题视图
     * @param question   对应的习题数据
     */
    @Override
    public void onTakeAudio(QuestionAnswerMediaView praxisView, Question question, String itemId) {
        // Remembered so that handleAudioResult knows which view and key the recording belongs to.
        this.mEditMediaView = praxisView;
        mCurrentKey = itemId;

        ArrayList<Audio> audios = null;
        if (mAudios != null && mAudios.containsKey(itemId)) {
            audios = (ArrayList<Audio>) mAudios.get(itemId);
        }

        // Needs mLoadedSheet, which is set only when the load reply succeeds.
        String title = mLoadedSheet.getTitle();
        String subTitle = question.getTitle();
        Intent intent = NormalActivity.getAudioRecordIntent(getActivity(), title, subTitle);
        // Earlier clips for this key are passed in so the recorder opens with them; the extra is
        // null when there are none.
        intent.putExtra("audio_list", audios);

        startActivityForResult(intent, 4);
    }

    /**
     * 点击拍照按钮，进入拍照功能
     *
     * @param praxisView 习题视图
     * @param itemId     对应的课文习题ID
     */
    @Override
    public void onTakeImage(QuestionAnswerMediaView praxisView, String itemId) {

        this.mEditMediaView = praxisView;
        mCurrentKey = itemId;

        List<String> selectPaths = null;

        List<AnswerItem> answerItem = null;
        List<Media> imgs = null;
        AnswerItem ii = null;
        // The current answer's photos are preselected because the result of this selection
        // replaces all photos of the answer in handleImageResult.
        if (mAnswers != null && mAnswers.containsKey(itemId)) {
            answerItem = mAnswers.get(itemId);
            ii = answerItem.get(0);
            if (ii != null) {
                imgs = ii.getMedias();
                selectPaths = new ArrayList<String>();
                if (imgs != null && (!imgs.isEmpty())) {
                    for (Media m : imgs) {
                        if ("photo".equals(m.getType())) {
                            selectPaths.add(m.getUri());
                        }
                    }
                }
            }
        }
        String[] img = null;
        if (selectPaths != null && !selectPaths.isEmpty()) {
            img = selectPaths.toArray(new String[selectPaths.size()]);
        }

        Intent intent = SelectImages.createIntentWithPaths(getActivity(), img);
        SelectImages.setMultiSelect(intent, true);
        // Multiple selection of up to 9 images; request code 1 leads to handleImageResult.
        SelectImages.setMaxCount(intent, 9);

        startActivityForResult(intent, 1);
    }

    /**
     * 选择填空 回调
     *
     * @param itemId  ‘选择 填空’ 中 对应的课文习题ID
     * @param answers 用户已回答的答案
     */
    @Override
    public void onPairsChanged(String itemId, List<AnswerItem> answers) {
        if (mAnswers == null) {
            mAnswers = new HashMap<String, List<AnswerItem>>();
        }
        // The list from the view replaces any stored list for the key, and the map is then handed
        // to the adapter again.
        if (mAnswers.containsKey(itemId)) {
            mAnswers.remove(itemId);
        }
        mAnswers.put(itemId, answers);
        getPraxisAdapter().setOptionSelectMap(mAnswers);
    }

    /**
     * 简答 回调
     *
     * @param itemId  ‘简答’ 中 对应的课文习题ID
     * @param answers 用户已回答的答案
     */
    @Override
    public void onOptionsChanged(String itemId, List<AnswerItem> answers) {
        if (mAnswers == null) {
            mAnswers = new HashMap<String, List<AnswerItem>>();
        }
        // Same replacement as onPairsChanged, for the option views.
        if (mAnswers.containsKey(itemId)) {
            mAnswers.remove(itemId);
        }
        mAnswers.put(itemId, answers);
        getPraxisAdapter().setOptionSelectMap(mAnswers);
    }

    /**
     * 填空 回调
     *
     * @param itemId  ‘填空’ 中 对应的 课文id
     * @param content 填空的答案
     */
    @Override
    public void onCompletionChanged(String itemId, String content) {

        // A missing key gets a list with one empty item, so the content always lands in the first
        // item, next to any media stored there.
        if (!mAnswers.containsKey(itemId)) {
            AnswerItem item = new AnswerItem();
            List<AnswerItem> items = new ArrayList<AnswerItem>();
            items.add(item);
            mAnswers.put(itemId, items);
        }
        List<AnswerItem> items = mAnswers.get(itemId);
        AnswerItem first = items.get(0);
        first.setContent(content);

        getPraxisAdapter().setOptionSelectMap(mAnswers);
    }

    /**
     * 处理拍照或选图的结果，把图片放入当前习题的答案
     *
     * @param data 拍照或选图页返回的数据
     */
    protected void handleImageResult(Intent data) {
        if (mEditMediaView == null) {
            return;
        }
        if (data == null) {
            return;
        }
        // A capture result adds one photo to the current answer; any other result is read as a
        // gallery selection under "selected_paths".
        if (data.hasExtra("capture_path")) {
            String file = data.getStringExtra("capture_path");
            if (!StringUtils.isEmpty(file) && new File(file).exists()) {

                ArrayList<Image> imgList = new ArrayList<Image>();
                Image image;
                List<AnswerItem> answerItems = null;
                AnswerItem ii = null;
                List<Media> imgs = null;
                // The view is refilled with the earlier photos plus the new one, so the earlier
                // photos are collected first.
                if (mAnswers != null && mAnswers.containsKey(mCurrentKey)) {
                    answerItems = mAnswers.get(mCurrentKey);
                    ii = answerItems.get(0);
                    if (ii != null) {
                        imgs = ii.getMedias();
                        if (imgs != null && (!imgs.isEmpty())) {
                            for (Media m : imgs) {
                                if (m.getType().equals("photo")) {
                                    image = new Image();
                                    image.setLocalUri(m.getUri());
                                    imgList.add(image);
                                }
                            }
                        }
                    }
                }
                if (answerItems == null) {
                    answerItems = new ArrayList<AnswerItem>();
                }
                if (ii == null) {
                    ii = new AnswerItem();
                    answerItems.add(ii);
                }
                if (imgs == null) {
                    imgs = new ArrayList<Media>();
                }
                // setMedias runs on every path so that a newly created list is attached to the
                // item before the photo is added.
                ii.setMedias(imgs);
                Media m = new Media();
                m.setUri(file);
                File f = new File(file);
                m.setType("photo");
                m.setFileName(f.getName());
                m.setSize(String.valueOf(f.length()));

                imgs.add(m);


                // Put only when the key was absent; a present key already maps to answerItems.
                if (!mAnswers.containsKey(mCurrentKey)) {
                    mAnswers.put(mCurrentKey, answerItems);
                }
                image = new Image();
                image.setLocalUri(file);
                imgList.add(image);
                mEditMediaView.setImages(imgList);

            } else {
                // A missing or empty capture path shows an error and leaves the answer and the
                // list unchanged.
                showShortToast(R.string.action_failed);
                return;
            }

        } else {
            // The selection replaces all photos, and files that no longer exist are skipped.
            // Example: stored [photo A, audio R] and selection [A, B] give [A, B, R], since the
            // audio media of the first item are copied after the new photos.
            String[] filePaths = data.getStringArrayExtra("selected_paths");
            if (filePaths == null || filePaths.length <= 0) {
                return;
            }

            ArrayList<Image> imgList = new ArrayList<Image>();
            Image image;
            List<Media> imgs = new ArrayList<Media>();
            Media m;
            for (String file : filePaths) {
                File fil = new File(file);
                if (fil.exists()) {
                    image = new Image();
                    image.setLocalUri(file);
                    imgList.add(image);

                    m = new Media();
                    m.setType("photo");
                    m.setUri(file);
                    m.setFileName(fil.getName());
                    m.setSize(String.valueOf(fil.length()));
                    imgs.add(m);
                }
            }
            mEditMediaView.setImages(imgList);

            List<AnswerItem> answerItems = null;

            if (mAnswers != null && mAnswers.containsKey(mCurrentKey)) {
                answerItems = mAnswers.get(mCurrentKey);
                AnswerItem ii = answerItems.get(0);
                if (ii != null) {
                    List<Media> im = ii.getMedias();
                    if (im != null && (!im.isEmpty())) {
                        for (Media mt : im) {
                            if (mt.getType().equals("audio")) {
                                m = new Media();
                                m.setUri(mt.getUri());
                                m.setType("audio");
                                m.setFileName(mt.getFileName());
                                m.setSize(String.valueOf(mt.getSize()));

                                imgs.add(m);
                            }
                        }
                    }
                }
            }
            if (answerItems == null || answerItems.isEmpty()) {
                answerItems = new ArrayList<AnswerItem>();
                AnswerItem answerItem = new AnswerItem();
                answerItems.add(answerItem);
            }

            // As with audio, the answer is cut down to its first item holding the combined media.
            AnswerItem answerItem = answerItems.get(0);
            answerItem.setMedias(imgs);

            if (!answerItems.isEmpty()) {
                answerItems.clear();
            }
            answerItems.add(answerItem);
            mAnswers.put(mCurrentKey, answerItems);
        }

        // Both branches that change the answer end here, refreshing the list and handing it the
        // map.
        PraxisAdapter adapter = getPraxisAdapter();
        adapter.notifyDataSetChanged();
        adapter.setOptionSelectMap(mAnswers);
    }

    @Override
    public void onFailed() {
        // Shows a failure toast and closes the progress indicator, as the submit branch of
        // onResponse does.
        showShortToast(R.string.action_failed);
        dismissProgress();
    }

    /**
     * 点击返回或确定按钮，进行相应处理
     *
     * @param view 接收到点击事件的实例
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_img_btn:
                // Hides the keyboard after leaving so an open input does not keep it on screen.
                getActivity().onBackPressed();
                KeyboardUtils.hideSoftInput(getActivity(), getView());
                break;
            case R.id.title_right_img_btn:
            case R.id.submit:
                // Submitting needs loaded questions; with none loaded the button does nothing.
                if (mItems != null && (!mItems.isEmpty())) {
                    confirmSubmit();
                }
                break;
        }
    }

    /**
     * 滚动时，隐藏软键盘
     *
     * @param view        列表视图
     * @param scrollState 滚动状态
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Hides the keyboard as soon as the list starts moving, whether by touch or by fling.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            KeyboardUtils.hideSoftInput(getActivity(), getView());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onResponse(Response response) {
        // Replies can arrive after the fragment has been detached; they are dropped then.
        if (!isAdded()) {
            return;
        }

        // The load progress is hidden for every reply, including the submit reply.
        ViewUtil.setGone(mLoadProgress);
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 4372:
                PraxisResp resp = (PraxisResp) response.getData();
                List<Question> items = null;
                // Only code 1 counts as success. Otherwise UIAction.showResponseMessage reports
                // the reply, and showItems(null) displays the empty view.
                if (resp != null && resp.getCode() == 1) {
                    mLoadedSheet = resp.getPraxis();
                    if (mLoadedSheet != null) {
                        items = mLoadedSheet.getQuestions();
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }

                showItems(items);
                break;
            case 4374:
                // Closes the loading opened by submitAnswers.
                dismissProgress();
                resp = (PraxisResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    openResult(resp.getPraxis());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                // Other request ids go to the base class.
                super.onResponse(response);
                break;
        }
    }

    /**
     * 选中某一项
     *
     * @param position 选中的位置
     */
    @Override
    public void onOptionSelected(int position) {
        // Selecting a position sets the adapter's view mode and clears its source with -1 and an
        // empty key; onOptionChecked does the reverse.
        getPraxisAdapter().setViewMode(position);
        getPraxisAdapter().setSource(-1, "");
    }

    /**
     * 选择题回调
     *
     * @param itemId   对应习题的id
     * @param position 选中的位置
     */
    @Override
    public void onOptionChecked(String itemId, int position) {
        // Resets the view mode to -1 and records the checked position together with the question
        // id as the source.
        getPraxisAdapter().setViewMode(-1);
        getPraxisAdapter().setSource(position, itemId);
    }

    /**
     * 简答题
     *
     * @param itemId  对应习题的id
     * @param content 输入的内容
     */
    @Override
    public void onTextChanged2(String itemId, String content) {
        // Same as onCompletionChanged, with an extra guard for a stored list that is null or
        // empty.
        if (!mAnswers.containsKey(itemId)) {
            AnswerItem item = new AnswerItem();
            List<AnswerItem> items = new ArrayList<AnswerItem>();
            items.add(item);
            mAnswers.put(itemId, items);
        }
        List<AnswerItem> items = mAnswers.get(itemId);
        if (items == null || items.isEmpty()) {
            return;
        }
        AnswerItem first = items.get(0);
        first.setContent(content);

        getPraxisAdapter().setOptionSelectMap(mAnswers);
    }

    /**
     * 图片删除
     *
     * @param image 对应习题的id
     * @param file  被删除图片的路径
     */
    @Override
    public void onImageDeleted(String image, String file) {
        // The image parameter holds the question key, and only the first answer item's media are
        // searched.
        if (mAnswers == null || mAnswers.isEmpty()) {
            return;
        }
        if (!mAnswers.containsKey(image)) {
            return;
        }
        List<AnswerItem> answerItems = mAnswers.get(image);
        List<Media> imgs = answerItems.get(0).getMedias();
        if (imgs == null || imgs.isEmpty()) {
            return;
        }
        // Only the first media with this path is looked at, and it is removed only if it is a
        // photo. The loop breaks right after the removal, since continuing a for-each over a list
        // changed inside it throws ConcurrentModificationException.
        for (Media m : imgs) {
            if (StringUtils.isEqual(m.getUri(), file)) {
                if ("photo".equals(m.getType())) {
                    imgs.remove(m);
                }
                break;
            }
        }
        PraxisAdapter adapter = getPraxisAdapter();
        adapter.notifyDataSetChanged();
        adapter.setOptionSelectMap(mAnswers);
    }

    /**
     * 匹配图片的回调
     *
     * @param key          对应习题的id
     * @param matchContent 用户已回答的答案
     */
    @Override
    public void onSortChanged(String key, List<AnswerItem> matchContent) {
        if (mAnswers == null) {
            mAnswers = new HashMap<String, List<AnswerItem>>();
        }
        // Stores without a separate remove step; put replaces any earlier value for the key.
        mAnswers.put(key, matchContent);

        getPraxisAdapter().setOptionSelectMap(mAnswers);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The sheet is requested once the activity exists; the reply fills the list already set up
        // in onViewCreated.
        loadMistakes();
    }

    /**
     * 操作对应控件请求后，获取相关数据
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回的数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after detachment are ignored.
        if (!isAdded()) {
            return;
        }

        // Any result other than RESULT_OK goes to the base class, so cancelling a picker, recorder
        // or detail page leaves the answers unchanged.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 3:
                    // The detail page returns the whole question as JSON under "text".
                    String text = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }
                    Question question = Question.parse(text);
                    if (question == null) {
                        return;
                    }
                    List<Question> items = mItems;
                    if (items == null || items.isEmpty()) {
                        return;
                    }

                    if (mAnswers == null) {
                        mAnswers = new HashMap<String, List<AnswerItem>>();
                    }
                    // A null id yields an empty key, and the result is then dropped.
                    String key = question.getId() == null ? "" : String.valueOf(question.getId());
                    if (StringUtils.isEmpty(key)) {
                        return;
                    }
                    if (mAnswers.containsKey(key)) {
                        mAnswers.remove(key);
                    }
                    // The detail page's answers replace any earlier answer for this question; when
                    // they are null, the earlier answer is only removed.
                    if (question.getAnswers() != null) {
                        mAnswers.put(key, question.getAnswers());
                    }

                    if (mDescriptions == null) {
                        mDescriptions = new HashMap<String, String>();
                    }
                    if (mDescriptions.containsKey(key)) {
                        mDescriptions.remove(key);
                    }
                    // The description is stored even when null and overwrites any earlier one;
                    // collectAnswers attaches it when this question is submitted on its own.
                    mDescriptions.put(key, question.getDescribe());
                    List<Question> questions = new ArrayList<Question>();
                    // The returned question takes the place of the item with the same id, keeping
                    // the list order; all other items stay. The adapter then gets the new list.
                    for (Question question1 : mItems) {
                        if (question.getId() != null && question.getId().equals(question1.getId())) {
                            questions.add(question);
                        } else {
                            questions.add(question1);
                        }
                    }
                    mItems = questions;
                    PraxisAdapter adapter = getPraxisAdapter();
                    adapter.setItems(mItems);
                    adapter.notifyDataSetChanged();

                    break;
                case 4:
                    handleAudioResult(data);
                    break;
                case 1:
                    handleImageResult(data);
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 销毁视图，清空相应数据集
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing here keeps the dialog from outliving the window it was shown in.
        if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            mConfirmDialog.dismiss();
        }

        // Answer, recording, description and upload state is cleared and dropped along with the
        // view.
        if (mAnswers != null) {
            mAnswers.clear();
            mAnswers = null;
        }
        if (mAudios != null) {
            mAudios.clear();
            mAudios = null;
        }
        if (mDescriptions != null) {
            mDescriptions.clear();
            mDescriptions = null;
        }
        if (mReplies != null) {
            mReplies.clear();
            mReplies = null;
        }
        if (mItems != null) {
            mItems.clear();
            mItems = null;
        }
        if (mMedia != null) {
            mMedia.clear();
            mMedia = null;
        }
        if (mUploadLists != null) {
            mUploadLists.clear();
            mUploadLists = null;
        }

    }

    /**
     * 获取错题本中习题数据服务的对象
     *
     * @return 《错题本》 习题数据服务
     */
    private PraxisRequestService getDataService() {
        if (mDataService == null) {
            // Built on the application context instead of the activity.
            mDataService = new PraxisRequestService(getActivity().getApplicationContext());
        }
        return mDataService;
    }

    /**
     * @return 当前 fragment 对应的xml布局文件的id
     */
    private int getLayoutId() {
        return R.layout.pref_input_list_view;
    }

    /**
     * 创建视图
     *
     * @param inflater           inflater
     * @param container          container
     * @param savedInstanceState savedInstanceState
     * @return 显示的视图
     */
    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is returned without being attached to the container.
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * 显示视图
     *
     * @param view               view
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs before onActivityCreated, so the list, adapter and progress are in place before
        // loadMistakes sends its request.
        initViews(view);
    }

}
