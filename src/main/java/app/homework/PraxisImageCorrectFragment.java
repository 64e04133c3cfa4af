/*
 * Lets a grader page through a student's photo answers to one question, mark up a page in a
 * separate image editor, and submit the result. bindPraxisData turns the photo media of the
 * current question's first answer into ViewImage entries that back the pager adapter.
 * onActivityResult records an edited file on the current image, and updateImageState decides
 * whether the restore button shows. Submitting runs from startCorrecting through MediaUploader to
 * onUploadComplete and submitMessage, then handleResponse either stays, loads the next question
 * from praxisList, or finishes. message and messageIndex carry upload progress between attempts
 * and are reset whenever an image changes.
 */
package app.homework;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraxisSubmitBody;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.IoUtil;
import cn.soldalix.groups.utils.MediaUploader;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import app.ui.review.PinchImagePagerAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 批改作业图片。
 */
@FragmentName("HomeWorkPraxisImgCorrectFragment")
public class PraxisImageCorrectFragment extends BaseFragment
        implements View.OnClickListener, ViewPager.OnPageChangeListener,
        OptionPicker.OnOptionSelectedListener,
        MediaUploader.UploadCallback, Selectable, DialogInterface.OnClickListener {

    /**
     * Questions parsed from the "json" argument in onCreate; used to find the current question by
     * id and, after a "submit next", the one that follows it.
     */
    private List<Question> praxisList;
    private Question currentPraxis;

    /**
     * Pager position; bindPraxisData resets it to 0 when it is past the last image.
     */
    private int currentIndex;
    private String userName;
    private String userId;
    private Long praxisId;
    private Long questionId;
    /**
     * Set to true in onCreate; when false, initViews and updateImageState hide the editing
     * controls.
     */
    private boolean editable;

    private TextView contentText;
    private MessageDialog restoreDialog;
    private MessageDialog exitDialog;
    /**
     * Set after a successful submit so onBackPressed returns a result to the caller.
     */
    private boolean submitted;
    private Button restoreButton;
    private ImageButton correctButton;
    private ViewPager viewPager;
    private PinchImagePagerAdapter imageAdapter;

    private ArrayList<ViewImage> images;

    /**
     * Released in onDestroyView so an upload does not outlive the view.
     */
    private MediaUploader submitTask;
    /**
     * Last message built or returned by the uploader; startCorrecting reuses it while messageIndex
     * is non-zero, so a failed upload resumes instead of starting over.
     */
    private Message message;
    private int messageIndex = 0;
    /**
     * Chosen in onOptionSelected; tells handleResponse whether to move on to the next question
     * after a successful submit.
     */
    private boolean submitNext;

    /**
     * Drops the current images and adapter content before another question is bound, and resets
     * both indices so the new question opens on page 0 and gets a freshly built message.
     */
    private void clearState() {
        if (images != null) {
            images.clear();
            images = null;
        }
        if (imageAdapter != null) {
            imageAdapter.recycle();
            imageAdapter.setImages(null);
        }

        message = null;
        currentIndex = 0;
        messageIndex = 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (submitTask != null) {
            submitTask.release();
        }
    }

    @Override
    public void onClick(View v) {
        // The right title button opens the submit menu with the edit-count code from popFragment;
        // the left one acts like back.
        int id = v.getId();
        switch (id) {
            case R.id.title_right_img_btn:
                showSubmitMenu(popFragment());
                break;
            case R.id.title_left_img_btn:
                if (!onBackPressed()) {
                    finishCurrent();
                }
                break;
            case R.id.restore_btn:
                showRestoreDialog();
                break;
            case R.id.correcting_btn:
                // Only an image with a path can be opened in the editor; its result returns with
                // request code 100 to onActivityResult.
                String path = imageAdapter.getImagePath(viewPager.getCurrentItem());
                if (StringUtils.isNotEmpty(path)) {
                    Intent intent = NormalActivity.createImageCorrectIntent(getActivity(), path);
                    startActivityForResult(intent, 100);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Built once and reused; the positive button undoes the local edit on the current page.
     */
    private void showRestoreDialog() {
        if (restoreDialog == null) {
            restoreDialog = UIAction.createCommonDialog(getActivity());
            restoreDialog.setMaxProgress(R.string.home_work_restore_tips);
            restoreDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);
            restoreDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int index = viewPager.getCurrentItem();
                    ViewImage image = imageAdapter.getImage(index);

                    // Deletes the edited file and restores the original size, so the page falls
                    // back to the student's image.
                    String path = image.getEditedPath();
                    if (!StringUtils.isEmpty(path)) {
                        image.setEditedPath((String) null);
                        image.setSize(image.getSourceImgSize());
                        IoUtil.deleteFile(path);
                    }

                    // When the server holds a correction URL that differs from the remote URI, the
                    // remote URI becomes that URL and the single image is resubmitted; for example
                    // correctUrl "b" with remoteUri "a" gives sumbit true.
                    path = image.getCorrectUrl();
                    boolean sumbit = false;
                    if (!StringUtils.isEmpty(path)) {
                        sumbit = !StringUtils.isEqual(path, image.getRemoteUri());
                        image.setRemoteUri(path);
                        image.setSize(image.getCorrectSize());
                    }

                    // Clears the adapter's edited path so the page redraws from the remote image.
                    imageAdapter.updateImagePath(null, index);
                    // Medias changed, so the cached upload message is no longer valid.
                    message = null;
                    messageIndex = 0;
                    if (sumbit) {
                        submitImage(image);
                    } else {
                        ViewUtil.hideIfVisible(restoreButton);
                    }
                }
            });
        }

        if (!restoreDialog.isShowing()) {
            restoreDialog.show();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing.
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing.
    }

    @Override
    public void onPageSelected(int position) {
        updateImageState(position);
    }

    /**
     * Nests the message medias as praxisId, then one Question with questionId, then one
     * StudentRecord for userId. Returns null for a null message or empty medias, which makes
     * submitMessage do nothing.
     */
    private PushContent buildSubmitBody(Message msg) {
        if (msg == null || Utility.isEmpty((Collection<?>) msg.getMedias())) {
            return null;
        }

        PushContent pushContent = new PushContent();
        pushContent.setPraxisId(praxisId);

        List<Question> questions = new ArrayList<>();
        pushContent.setQuestions(questions);

        Question question = new Question();
        question.setId(questionId);

        List<Question.StudentRecord> answers = new ArrayList<>();
        question.setStudentRecords(answers);

        questions.add(question);

        Question.StudentRecord answer = new Question.StudentRecord();
        answer.setUserId(userId);
        answer.setMedias(msg.getMedias());

        answers.add(answer);
        return pushContent;
    }

    /**
     * Stores the position even when there are no images. The subtitle shows one-based progress,
     * e.g. index 0 of 3 gives "1/3". The restore button shows only for a local edit, or for a
     * correction URL that differs from the remote URI.
     */
    private void updateImageState(int index) {
        currentIndex = index;
        if (images == null) {
            return;
        }

        UIAction.setSubTitleText(this, String.format("%d/%d", index + 1, images.size()));
        ViewImage image = images.get(index);
        if (!editable) {
            return;
        }

        if (StringUtils.isNotEmpty(image.getEditedPath())) {
            ViewUtil.setVisibleIfHidden(restoreButton);
            return;
        }

        String path = image.getCorrectUrl();
        if (StringUtils.isEmpty(path)) {
            // 没有批改状态
            ViewUtil.hideIfVisible(restoreButton);
            return;
        }
        if (StringUtils.isEqual(path, image.getRemoteUri())) {
            // 已经提交, 不显示还原按钮
            ViewUtil.hideIfVisible(restoreButton);
            return;
        }
        ViewUtil.setVisibleIfHidden(restoreButton);
    }

    /**
     * When any image is edited (code "1" or "2"), shows the cancel-edit dialog; its positive click
     * lands in onClick(DialogInterface). Otherwise temp files are cleared and true is returned
     * with a result only if something was submitted; false lets the caller finish the screen.
     */
    @Override
    public boolean onBackPressed() {
        String s = popFragment();
        if (!"3".equals(s)) {
            exitDialog = UIAction.createCancelEditDialog(getActivity(), this);
            exitDialog.show();
            return true;
        }
        boolean needResult = submitted;
        finishActivity();

        if (needResult) {
            setResultAndFinish(new Intent());
            return true;
        }

        return false;
    }

    /**
     * Counts images with an edited path: "1" when the count equals the list size, "2" when only
     * some are edited, "3" when none are or images is null. With 3 images and 2 edited the result
     * is "2".
     */
    public String popFragment() {
        if (images == null) {
            return "3";
        }
        int total = images.size();
        int num = 0;
        for (ViewImage image : images) {
            if (StringUtils.isNotEmpty(image.getEditedPath())) {
                num++;
            }
        }
        if (total == num) {
            return "1";
        } else if (num > 0) {
            return "2";
        }

        return "3";
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homework_multi_correct_images, container, false);
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    protected boolean setTitleBarColor(View title, int res) {
        return false;
    }

    /**
     * Only request id 4357 is handled here; the rest go to the base class. Responses that arrive
     * after the fragment is detached are ignored.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        Request r = response.getRequestInfo();
        if (r.getRequestId() != 4357) {
            super.handleResponse(response);
            return;
        }

        BaseResp resp = (BaseResp) response.getData();
        if (resp == null || resp.getCode() != 1) {
            dismissProgress();
            handleError(response);
            return;
        }
        // When the request data reports isCorrect, the page stays open and only the restore button
        // is hidden.
        submitted = true;
        PraxisRequestService.PraxisRequestData up = (PraxisRequestService.PraxisRequestData) r.getData();
        if (up != null && up.isCorrect()) {
            ViewUtil.hideIfVisible(restoreButton);
            dismissProgress();
            return;
        }

        finishActivity();

        // Finds the item after the one whose id equals questionId; with ids 5, 7, 9 and questionId
        // 7 it picks 9. When the current question is last, nothing is found, a toast shows and the
        // screen finishes.
        if (submitNext) {
            Question question = null;
            boolean find = false;
            for (Question item : praxisList) {
                if (find) {
                    question = item;
                    break;
                }

                if (item.getId() != null && item.getId().equals(questionId)) {
                    find = true;
                }
            }
            if (question != null) {
                currentPraxis = question;
                questionId = currentPraxis.getId();
                dismissProgress();
                // clearState and then bindPraxisData rebuild the images and the adapter for the
                // new question.
                clearState();
                bindPraxisData();
                return;
            }
            showShortToast(R.string.uncorrect_doodle_tips);
        }
        dismissProgress();
        setResultAndFinish(new Intent());
    }

    /**
     * Only deletes temp files through IoUtil.clearTempFiles on the IO scheduler; it does not
     * finish the activity, and the result on the main thread is ignored.
     */
    private void finishActivity() {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                IoUtil.clearTempFiles();
                emitter.onNext(true);
            }
        }).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {

                    }

                    @Override
                    public void onError(Throwable t) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding waits for this point because onCreate has already parsed the arguments and
        // onViewCreated has already found the views.
        bindPraxisData();
    }

    /**
     * Ignored after detach; results that are cancelled or carry no data go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (Activity.RESULT_OK != resultCode || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 100:
                // The editor returns the edited file as the "path" extra. The size comes from the
                // file when it exists, and the cached message is dropped so the next submit uses
                // the new file.
                String path = data.getStringExtra("path");
                if (!StringUtils.isEmpty(path)) {

                    int index = viewPager.getCurrentItem();
                    ViewImage image = imageAdapter.getImage(index);
                    File file = new File(path);
                    if (file.exists()) {
                        image.setSize(file.length());
                    }

                    image.setEditedPath(path);
                    imageAdapter.updateImagePath(path, index);
                    updateImageState(index);

                    message = null;
                    messageIndex = 0;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Builds a new message when none is cached or messageIndex is 0; otherwise the cached one is
     * reused so the upload resumes at messageIndex. The uploader gets this fragment as its
     * callback, and its outcome arrives in onUploadComplete or onUploadFailed.
     */
    private void startCorrecting() {
        showLoadingWithId(R.string.submitting_data, false);

        // This local hides the field of the same name; the field is set only once the medias are
        // complete.
        Message message = null;
        if (this.message == null || messageIndex == 0) {
            message = new Message();
            message.setParentId(questionId);
            message.setLocalId(MessageManager.randomId());
            message.setType("1067");

            List<Media> medias = new ArrayList<>();
            for (ViewImage image : images) {
                Media media = new Media();

                String path = image.getEditedPath();
                String url;
                String name;
                long size;
                // An edited image uploads its local file, and the image is skipped when that file
                // is gone. An unedited one reuses its remote URI and stored size.
                if (!StringUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (!file.exists()) {
                        continue;
                    }
                    name = file.getName();
                    size = file.length();
                    url = path;
                } else {
                    name = image.getFileName();
                    url = image.getRemoteUri();
                    size = image.getSize();
                }

                media.setUrl(url);
                media.setId(Long.valueOf(image.getAttachmentId()));
                media.setFileName(name);
                media.setType("photo");
                media.setSize(String.valueOf(size));
                media.setStatus("1");
                medias.add(media);
            }
            message.setMedias(medias);
            this.message = message;
        }

        submitTask = new MediaUploader(getActivity(), this.message, messageIndex, this);
    }

    /**
     * Returns quietly when the question has no answers. Only "photo" media from the first answer
     * are kept, and media with a null id are skipped.
     */
    private void bindPraxisData() {
        if (currentPraxis == null || Utility.isEmpty((Collection<?>) currentPraxis.getAnswers())) {
            return;
        }
        images = new ArrayList<>();

        List<Media> medias = currentPraxis.getAnswers().get(0).getMedias();

        List<Media> imageMedias = null;
        if (Utility.isNotEmpty(medias)) {
            imageMedias = new ArrayList<>();
            for (Media media : medias) {
                if ("photo".equals(media.getType())) {
                    imageMedias.add(media);
                }
            }
        }
        if (Utility.isEmpty((Collection<?>) imageMedias)) {
            return;
        }

        for (Media media : imageMedias) {
            ViewImage image = new ViewImage();

            if (media.getId() == null) {
                continue;
            }
            String sId = String.valueOf(media.getId());
            if (StringUtils.isEmpty(sId)) {
                continue;
            }
            image.setAttachmentId(Long.valueOf(sId));
            image.setRemoteUri(media.getUrl());

            // The extension holds JSON for a correction Media; its URL and size become the image's
            // correction state, which updateImageState and the restore dialog use.
            Media correct = Media.fromJson(media.getExtension());
            if (correct != null) {
                image.setCorrectUrl(correct.getUrl());

                String s = correct.getSize();
                if (StringUtils.isNotEmpty(s)) {
                    image.setCorrectSize(Long.valueOf(s));
                }
            }

            // The size string sets both the current size and the source size, so a restore can
            // bring the original back.
            String s = media.getSize();
            if (StringUtils.isNotEmpty(s)) {
                image.setSize(Long.valueOf(s));
                image.setSourceImgSize(Long.valueOf(s));
            }

            image.setFileName(media.getFileName());
            images.add(image);
        }

        // With no usable image the host activity is finished, since there is nothing to grade.
        if (Utility.isEmpty((Collection<?>) images)) {
            getActivity().finish();
            return;
        }

        imageAdapter = new PinchImagePagerAdapter(getActivity());
        viewPager.setAdapter(imageAdapter);
        imageAdapter.setImages(images);

        // A stale index is reset, e.g. curr_index 5 with 3 images gives 0.
        if (currentIndex >= images.size()) {
            currentIndex = 0;
        }
        viewPager.setCurrentItem(currentIndex);
        updateImageState(currentIndex);

        String content = currentPraxis.content;

        String analysis = currentPraxis.getExplain();
        // Prefers the question content, shown as HTML when it has tags, and falls back to the
        // explanation in the same way, or to an empty string.
        if (Utility.containsHtmlTag(content)) {
            contentText.setText(Html.fromHtml(content));
        } else if (StringUtils.isNotEmpty(content)) {
            contentText.setText(content);
        } else if (Utility.containsHtmlTag(analysis)) {
            contentText.setText(Html.fromHtml(analysis));
        } else {
            contentText.setText(StringUtils.nullToEmpty(analysis));
        }
    }

    /**
     * Sends one image's current remote URI with next set to true without uploading, because after
     * a restore that URI already points to the server's correction.
     */
    private void submitImage(ViewImage image) {
        showLoadingWithId(R.string.submitting_data, false);
        List<Media> medias = new ArrayList<>();
        Message msg = new Message();
        Media media = new Media();
        media.setId(image.getAttachmentId());
        media.setUrl(image.getRemoteUri());
        media.setFileName(image.getFileName());
        media.setType("photo");
        media.setSize(String.valueOf(image.getSize()));
        media.setStatus("1");
        medias.add(media);
        msg.setMedias(medias);
        submitMessage(msg, true);
    }

    /**
     * Does nothing for a null message or empty medias. The reply reaches handleResponse through a
     * weakly held listener; ensureHandler runs before the request.
     */
    private void submitMessage(Message msg, boolean next) {
        if (msg == null) {
            return;
        }
        PushContent content = buildSubmitBody(msg);
        if (content == null) {
            return;
        }

        PraxisSubmitBody body = new PraxisSubmitBody();
        body.setPraxis(content);
        showLoadingWithId(R.string.submitting_data, false);

        ensureHandler();
        new PraxisRequestService(getActivity().getApplicationContext())
                .submitCorrect(getCurrentUserId(), body, next, new WeakRefResponseListener(this));
    }

    /**
     * Returns the first question with a non-null id equal to id, or null; onCreate finishes the
     * activity on null.
     */
    private Question findPraxisById(Long id) {
        for (Question item : praxisList) {
            if (item.getId() == null || !item.getId().equals(id)) {
                continue;
            }
            return item;
        }
        return null;
    }

    /**
     * Styles the title bar for a dark screen and wires the buttons and the pager. An offscreen
     * limit of 1 keeps one neighbouring page on each side alive.
     */
    private void initViews(View view) {
        UIAction.setRightImageButton(view, R.drawable.home_work_ok, this);
        UIAction.setLeftImageButton(view, R.drawable.home_work_back, this);

        final TextView title = (TextView) view.findViewById(R.id.title_text);
        if (title != null) {
            title.setTextColor(getResources().getColor(R.color.white));
        }

        final TextView sub = (TextView) view.findViewById(R.id.sub_title_text);
        if (sub != null) {
            sub.setTextColor(getResources().getColor(R.color.second_text_color));
        }

        final View bar = view.findViewById(R.id.title_bar);
        if (bar != null) {
            bar.setBackgroundColor(getResources().getColor(R.color.black));
        }

        restoreButton = (Button) view.findViewById(R.id.restore_btn);
        restoreButton.setOnClickListener(this);

        correctButton = (ImageButton) view.findViewById(R.id.correcting_btn);
        correctButton.setOnClickListener(this);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setOffscreenPageLimit(1);

        if (!editable) {
            ViewUtil.hideIfVisible(restoreButton);
            ViewUtil.hideIfVisible(correctButton);
            ViewUtil.hideIfVisible(view.findViewById(R.id.title_right_img_btn));
        } else {
            ViewUtil.setVisibleIfHidden(correctButton);
            ViewUtil.setVisibleIfHidden(view.findViewById(R.id.title_right_img_btn));
        }

        UIAction.setTitleText(this, StringUtils.nullToEmpty(userName));
        contentText = (TextView) view.findViewById(R.id.praxis_content);
    }

    /**
     * The action code comes from popFragment. "3" (nothing edited) skips the menu and behaves like
     * back; "2" adds the partly-graded tip. Item ids 1 and 2 map to submitNext in
     * onOptionSelected.
     */
    private void showSubmitMenu(String action) {

        OptionPicker dialog = new OptionPicker(getActivity());
        dialog.setOnOptionSelectedListener(this);

        if ("3".equals(action)) {
            if (!onBackPressed()) {
                finishCurrent();
            }
            return;
        } else if ("2".equals(action)) {
            String sss = getString(R.string.home_work_un_correct_tips, "");
            dialog.setMessageVisible(true);
            dialog.setMessage(sss);
        }
        dialog.addItem(1, getString(R.string.home_work_sumbit_option));
        dialog.addItem(2, getString(R.string.home_work_sumbit_next_praxis));
        dialog.addItem(3, getString(R.string.cancel));
        dialog.showPicker();
    }

    /**
     * Cancel or any other id returns without submitting.
     */
    @Override
    public void onOptionSelected(OptionPicker dialog, OptionPicker.OptionItem item) {
        switch (item.getId()) {
            case 1:
                submitNext = false;
                break;
            case 2:
                submitNext = true;
                break;
            default:
                return;
        }
        startCorrecting();
    }

    /**
     * Positive button of the cancel-edit dialog: temp files are cleared and the screen closes,
     * dropping the unsent edits.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        finishActivity();
        finishCurrent();
    }

    /**
     * Keeps the message with its uploaded URLs and the index, then submits with next set to false.
     */
    @Override
    public void onUploadComplete(Message msg, int index) {
        message = msg;
        messageIndex = index;
        submitMessage(message, false);
    }

    /**
     * Keeping the message and index lets the next startCorrecting resume at the failed item rather
     * than rebuild the list.
     */
    @Override
    public void onUploadFailed(Message msg, int index) {
        message = msg;
        messageIndex = index;
        showShortToast(R.string.action_failed);
        dismissProgress();
    }

    @Override
    public void onProgress(int progress) {

    }

    /**
     * A JSON parse failure leaves praxisList null, which finishes the activity below. getLong
     * gives 0 when an id is missing, which then matches no question.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        String json = bundle.getString("json");
        if (StringUtils.isNotEmpty(json)) {
            try {
                Gson gson = GsonUtil.getGson();
                Type type = new TypeToken<List<Question>>() {
                }.getType();
                praxisList = gson.fromJson(json, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        currentIndex = bundle.getInt("curr_index");
        userName = bundle.getString("userName");
        userId = bundle.getString("userId");
        praxisId = bundle.getLong("praxis_id");
        questionId = bundle.getLong("question_id");

        editable = true;

        if (!Utility.isEmpty((Collection<?>) praxisList)) {
            currentPraxis = findPraxisById(questionId);
            if (currentPraxis == null) {
                getActivity().finish();
            }
        } else {
            getActivity().finish();
        }
    }
}
