/*
 * Shows a homework submission's attachment images in a swipeable pager and, when the "flag"
 * argument is true, lets the user correct the current image in a separate editor, restore an image
 * to its original, and submit the corrected set. onCreate parses the MessageDetail from the
 * arguments. loadImages turns its attachments into ViewImage pages. A correction result marks the
 * page's local path, and prepareSubmit builds a Message with one Media per image for
 * MediaUploader. The upload callbacks send that message through MessageManager, and handleResponse
 * either closes the screen or loads the next answer. The fields message and uploadState carry a
 * partly finished upload between attempts and are reset to null and 0 whenever an image changes.
 */
package app.homework;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.ui.review.PinchImagePagerAdapter;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.IoUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MediaUploader;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 作业批改(多图)
 */
@FragmentName("HomeWorkMultiImgCorrectFragment")
public class HomeWorkMultiImgCorrectFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener,
        OptionPicker.OnOptionSelectedListener, MediaUploader.UploadCallback, Selectable, DialogInterface.OnClickListener {

    /**
     * Built in loadImages; later clicks, restores and correction results read and update images
     * through it using the pager's current index.
     */
    private PinchImagePagerAdapter imageAdapter;
    private ViewPager viewPager;

    private Button restoreButton;
    private ImageButton correctingButton;

    /**
     * One ViewImage per attachment with a non-empty media id; popFragment and prepareSubmit
     * iterate it, and clearState sets it back to null.
     */
    private ArrayList<ViewImage> images;

    /**
     * Page being shown, starting from the "curr_index" argument; updatePage keeps it in step with
     * the pager and clearState resets it to 0.
     */
    private int currentIndex;

    /**
     * Read from the "flag" argument; when true the correcting, submit and restore controls are
     * shown and updatePage manages the restore button, otherwise they stay hidden.
     */
    private boolean readOnly;

    private MessageDetail homeWork;
    /**
     * Upload message kept between attempts so a retry after onUploadFailed can resume with the
     * saved uploadState instead of rebuilding.
     */
    private Message message;

    /**
     * Zero makes prepareSubmit build a fresh message; other values come back from the uploader
     * callbacks and are passed into the next MediaUploader.
     */
    private int uploadState = 0;
    private MediaUploader uploader;
    /**
     * Set by the submit menu; when true a successful submit asks for the next answer under the
     * same parent instead of closing.
     */
    private boolean submitNext;

    private String title;
    private MessageDialog restoreDialog;
    private MessageDialog exitDialog;

    /**
     * Without a usable "json" argument the host activity is finished. With no arguments at all
     * homeWork stays null and onActivityCreated skips loading.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (null != bundle) {
            String json = bundle.getString("json");
            if (StringUtils.isNotEmpty(json)) {
                homeWork = MessageDetail.parse(json);
            }
            currentIndex = bundle.getInt("curr_index", 0);
            readOnly = bundle.getBoolean("flag");
            if (null == homeWork) {
                getActivity().finish();
            }
        }
    }

    /**
     * If any image carries a local edit (status not "3"), a cancel-edit dialog is shown and the
     * press is consumed. Otherwise temp files are cleared in the background and false lets normal
     * back handling continue.
     */
    @Override
    public boolean onBackPressed() {
        if (!"3".equals(popFragment())) {
            exitDialog = UIAction.createCancelEditDialog((Context) getActivity(), (DialogInterface.OnClickListener) this);
            exitDialog.show();
            return true;
        }
        finishActivity();
        return false;
    }

    @Override
    protected boolean setTitleBarColor(View view, int position) {
        return false;
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homework_multi_correct_images, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Styles the title bar for the dark image viewer and wires every button to this fragment's
     * onClick.
     */
    private void initViews(View v) {
        UIAction.setRightImageButton(v, R.drawable.home_work_ok, this);
        UIAction.setLeftImageButton(v, R.drawable.home_work_back, this);
        TextView tv = (TextView) v.findViewById(R.id.title_text);
        if (tv != null) {
            tv.setTextColor(getResources().getColor(R.color.white));
        }
        tv = (TextView) v.findViewById(R.id.sub_title_text);
        if (null != tv) {
            tv.setTextColor(getResources().getColor(R.color.second_text_color));
        }

        View view = v.findViewById(R.id.title_bar);
        if (null != view) {
            view.setBackgroundColor(getResources().getColor(R.color.black));
        }
        restoreButton = (Button) v.findViewById(R.id.restore_btn);
        restoreButton.setOnClickListener(this);

        correctingButton = (ImageButton) v.findViewById(R.id.correcting_btn);
        correctingButton.setOnClickListener(this);

        viewPager = (ViewPager) v.findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(this);
        // Keeps one page on each side of the current one alive in the pager.
        viewPager.setOffscreenPageLimit(1);

        if (!readOnly) {
            ViewUtil.setGone(restoreButton);
            ViewUtil.setGone(correctingButton);
            ViewUtil.setGone(v.findViewById(R.id.title_right_img_btn));
        } else {
            ViewUtil.setVisible(correctingButton);
            ViewUtil.setVisible(v.findViewById(R.id.title_right_img_btn));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (null != homeWork) {
            loadImages();
        }
    }

    /**
     * Builds the page list from the attachments. An attachment with an empty media id is skipped,
     * so three attachments with one empty id give two pages and a subtitle of "1/2". The
     * attachment size fills both size and initialSize so a restore can revert a locally edited
     * size. The media JSON supplies the source URL and size used to restore a replaced remote
     * image.
     */
    private void loadImages() {
        images = new ArrayList<>();
        List<ContentQueries.Attachment> attachments = homeWork.getAttachments();
        if (Utility.isNotEmpty(attachments)) {
            for (ContentQueries.Attachment attachment : attachments) {
                ViewImage image = new ViewImage();
                String mediaId = attachment.getMediaId();
                if (StringUtils.isEmpty(mediaId)) {
                    continue;
                }
                image.setAttachmentId(Long.valueOf(mediaId));
                image.setRemoteUri(attachment.getUrl());
                Media media = Media.fromJson(attachment.getMediaJson());
                if (null != media) {
                    image.setSourceImgUri(media.getUrl());
                    String size = media.getSize();
                    if (StringUtils.isNotEmpty(size)) {
                        image.setSourceImgSize(Long.valueOf(size));
                    }
                }
                String attachSize = attachment.getSize();
                if (StringUtils.isNotEmpty(attachSize)) {
                    image.setSize(Long.valueOf(attachSize));
                    image.setInitialSize(Long.valueOf(attachSize));
                }
                image.setFileName(attachment.getName());
                images.add(image);
            }
        }
        // No usable image means nothing to show, so the screen closes with an empty result intent.
        if (Utility.isEmpty(images)) {
            setResultAndFinish(new Intent());
            return;
        }

        title = StringUtils.nullToEmpty(homeWork.getTitle());
        UIAction.setTitleText(this, title);

        imageAdapter = new PinchImagePagerAdapter(getActivity());
        viewPager.setAdapter(imageAdapter);
        imageAdapter.setImages(images);
        // updatePage is also called directly so the subtitle and restore button are set even when
        // setCurrentItem does not trigger onPageSelected, as when the index already equals the
        // pager's current item.
        viewPager.setCurrentItem(currentIndex);
        updatePage(currentIndex);
    }

    @Override
    public void onClick(View v) {
        // Handles the title bar's back and submit buttons and the restore and correcting buttons.
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            // The back button follows the same rule as onBackPressed: a dialog while edits exist,
            // otherwise clean up and close.
            if (!"3".equals(popFragment())) {
                exitDialog = UIAction.createCancelEditDialog((Context) getActivity(), (DialogInterface.OnClickListener) this);
                exitDialog.show();
                return;
            }
            finishActivity();
            finishCurrent();

        } else if (id == R.id.title_right_img_btn) {
            showSubmitMenu(popFragment());
        } else if (id == R.id.restore_btn) {
            showRestoreDialog();
        } else if (id == R.id.correcting_btn) {
            // The editor's result comes back to onActivityResult under request code 100; a page
            // with no image path opens nothing.
            String imagePath = imageAdapter.getImagePath(viewPager.getCurrentItem());
            if (StringUtils.isNotEmpty(imagePath)) {
                startActivityForResult(NormalActivity.createCorrectImageIntent(getActivity(), imagePath), 100);
            }
        }
    }

    /**
     * The dialog is created once and reused. Its positive listener reads the pager's current item
     * when pressed, so it acts on whichever page is shown at that time.
     */
    private void showRestoreDialog() {
        if (null == restoreDialog) {
            restoreDialog = UIAction.createDialog((Context) getActivity());
            restoreDialog.setMaxProgress(R.string.home_work_restore_tips);
            restoreDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);
            restoreDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // First drop any local correction: delete its file and return the size
                            // to the attachment's initial size.
                            int index = viewPager.getCurrentItem();
                            ViewImage vi = imageAdapter.getImage(index);
                            String path = vi.getLocalUri();
                            if (!StringUtils.isEmpty(path)) {
                                vi.setLocalUri(null);
                                vi.setSize(vi.getInitialSize());
                                FileUtil.deleteFile(path);
                            }

                            // 修改远程图片
                            String remoteUri = vi.getSourceImgUri();
                            boolean submit = false;
                            if (StringUtils.isNotEmpty(remoteUri)) {
                                submit = !StringUtils.isEqual(remoteUri, vi.getRemoteUri());
                                vi.setRemoteUri(remoteUri);
                                vi.setSize(vi.getSourceImgSize());
                            }
                            imageAdapter.updateImagePath(null, index);
                            // Clearing the cached message and upload state forces the next submit
                            // to rebuild from the restored image list.
                            message = null;
                            uploadState = 0;
                            if (submit) {
                                submitImage(vi);
                            } else {
                                ViewUtil.setGone(restoreButton);
                            }
                        }
                    });
        }
        if (!restoreDialog.isShowing()) {
            restoreDialog.show();
        }
    }

    /**
     * Sends a one-media message for the restored page, built in a local Message rather than the
     * message field, and marked as a restore. handleResponse checks that mark and only hides the
     * restore button instead of closing the screen.
     */
    private void submitImage(ViewImage vi) {
        showProgress(R.string.submitting_data, false);
        List<Media> list = new ArrayList<>();
        Message message = new Message();
        message.setId(Long.parseLong(homeWork.getMsgId()));
        message.setLocalId(MessageManager.randomId());
        message.setGroupNumber(homeWork.getGroupNumber());
        message.setType("1067");
        Media media = new Media();
        media.setId(vi.getAttachmentId());
        media.setPath(vi.getRemoteUri());
        media.setFileName(vi.getFileName());
        media.setType("photo");
        media.setSize(String.valueOf(vi.getSize()));
        media.setFlag("1");
        list.add(media);
        message.setMedias(list);
        message.setRestore(true);
        sendMessage(message);
    }

    /**
     * The response listener holds this fragment weakly and routes the server reply to
     * handleResponse.
     */
    private void sendMessage(Message message) {
        MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage4(message,
                getCurrentUserId(), 3, new WeakRefResponseListener(this), ClassTreeContract.McUris.mcSUri);
    }

    @Override
    protected void handleResponse(Response response) {

        // Replies that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        int requestCode = request.getRequestId();
        switch (requestCode) {
            // A successful reply with messages replaces all state with the first message as the
            // new homework and reloads the pages. An empty list shows a tip, and any failure or
            // empty list closes with an empty result intent.
            case 1069: {
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                if (null != resp && resp.getCode() == 1) {
                    List<Message> messages = resp.getMessages();
                    if (Utility.isNotEmpty(messages)) {
                        clearState();
                        Message homeWork = messages.get(0);
                        this.homeWork = new MessageDetail();
                        Utility.fillDraftFromMessage(getActivity(), this.homeWork, homeWork);
                        loadImages();
                        return;
                    } else {
                        showShortToast(R.string.uncorrect_doodle_tips);
                    }
                }
                setResultAndFinish(new Intent());
                break;
            }
            // A failed reply hides the progress and reports the error. A successful restore only
            // hides the restore button. Any other success clears temp files and broadcasts a
            // search change. It then either requests the next answer, handled again by this
            // method, or closes.
            case 1027: {
                BaseResp resp = (MessageResp) response.getData();
                if (null == resp || resp.getCode() != 1) {
                    dismissProgress();
                    onResponseError(response);
                    break;
                }
                MessageManager.MessageDraft requestData = (MessageManager.MessageDraft) request.getData();
                if (null != requestData && null != requestData.getMessage() && requestData.getMessage().isRestore()) {
                    ViewUtil.setGone(restoreButton);
                    dismissProgress();
                    break;
                }
                finishActivity();
                Utility.sendSearchChangedBroadcast(getActivity());
                if (submitNext && StringUtils.isNotEmpty(homeWork.getParentId())) {
                    MessageManager.getInstance(getActivity().getApplicationContext()).getNextHomeWorkAnswer2(homeWork.getParentId(),
                            homeWork.getMsgId(), new WeakRefResponseListener(this));
                    return;
                }
                dismissProgress();
                setResultAndFinish(new Intent());
                break;
            }
            default:
                super.handleResponse(response);
        }
    }

    /**
     * Empties the image list, recycles and clears the adapter, and drops the homework and cached
     * message so loadImages can start over.
     */
    private void clearState() {
        if (null != images) {
            images.clear();
            images = null;
        }
        if (null != imageAdapter) {
            imageAdapter.recycle();
            imageAdapter.setImages(null);
        }
        homeWork = null;
        message = null;
        currentIndex = 0;
    }


    /**
     * With no corrected image (status "3") the screen is cleaned up and closed instead of offering
     * options. With some images corrected (status "2") the picker also shows a tip before the
     * submit, submit-and-next and cancel options.
     */
    private void showSubmitMenu(String type) {
        OptionPicker picker = new OptionPicker(getActivity());
        picker.setOnOptionSelectedListener(this);
        if ("3".equals(type)) {
            finishActivity();
            finishCurrent();
        } else {
            if ("2".equals(type)) {
                picker.setShowTips(true);
                picker.setTips(getString(R.string.home_work_un_correct_tips, ""));
            }
            picker.addOption(1, getString(R.string.home_work_sumbit_option));
            picker.addOption(2, getString(R.string.home_work_sumbit_next_option));
            picker.addOption(3, getString(R.string.cancel));
        }
        picker.show();
    }

    // 在后台清理临时文件
    private void finishActivity() {
        // The emitted value is not used; the observer only moves the temp-file cleanup onto an IO
        // thread and ignores its outcome.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                IoUtil.clearTempFiles();
                emitter.onNext(true);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean value) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        int id = item.getId();
        switch (id) {
            case 1:
                submitNext = false;
                prepareSubmit();
                break;
            case 2:
                submitNext = true;
                prepareSubmit();
                break;
        }
    }

    /**
     * A fresh message is built only when there is no cached message or the upload state is 0;
     * otherwise the cached one is resumed. A page with a local correction uses that file's name
     * and length and is skipped if the file no longer exists. An unedited page sends its remote
     * URI with the stored size and file name.
     */
    private void prepareSubmit() {
        showProgress(R.string.submitting_data, false);
        if (null == message || uploadState == 0) {
            message = new Message();
            message.setId(Long.parseLong(homeWork.getMsgId()));
            message.setLocalId(MessageManager.randomId());
            message.setGroupNumber(homeWork.getGroupNumber());
            message.setType("1067");

            List<Media> list = new ArrayList<Media>();
            for (ViewImage image : images) {
                Media media = new Media();
                String path = image.getLocalUri();
                long size;
                String name;
                if (!StringUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (!file.exists()) {
                        continue;
                    }
                    name = file.getName();
                    size = file.length();

                } else {
                    size = image.getSize();
                    name = image.getFileName();
                    path = image.getRemoteUri();
                }
                media.setPath(path);
                media.setId(image.getAttachmentId());
                media.setFileName(name);
                media.setType("photo");
                media.setSize(String.valueOf(size));
                media.setFlag("1");
                list.add(media);
            }
            message.setMedias(list);
        }
        // This fragment is the uploader's callback, so the result arrives at onUploadComplete or
        // onUploadFailed.
        uploader = new MediaUploader(getActivity(), message, uploadState, this);
    }

    // 标识:1:全部批改完成,2:部分批改完成,3:全部未改
    public String popFragment() {
        // Example: four images with two local edits gives "2". An empty list makes total and count
        // both 0 and gives "1".
        int total = images.size();
        int correctCount = 0;
        for (ViewImage img : images) {
            if (StringUtils.isNotEmpty(img.getLocalUri())) {
                correctCount++;
            }
        }
        if (total == correctCount) {
            return "1";

        } else if (correctCount > 0) {
            return "2";

        }
        return "3";
    }

    @Override
    public void onProgress(int value) {


    }

    /**
     * Keeps the message and state returned by the uploader, then sends the message so
     * handleResponse can finish the submit.
     */
    @Override
    public void onUploadComplete(Message message, int uploadState) {
        this.message = message;
        this.uploadState = uploadState;
        sendMessage(this.message);
    }

    /**
     * Saving the message and state here lets the next prepareSubmit resume from the failed point
     * when the state is not 0.
     */
    @Override
    public void onUploadFailed(Message message, int uploadState) {
        this.message = message;
        this.uploadState = uploadState;
        showShortToast(R.string.action_failed);
        dismissProgress();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != uploader) {
            uploader.release();
        }
    }

    /**
     * Only successful results that carry data are handled here; everything else goes to the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (Activity.RESULT_OK == resultCode && null != data) {
            switch (requestCode) {
                case 100: {
                    // The editor's output path becomes the page's local URI, with its size taken
                    // from the file when it exists. The adapter is told to show the new path, and
                    // updatePage refreshes the restore button. The cached message and state are
                    // reset so the next submit includes this edit.
                    String path = data.getStringExtra("path");
                    if (!StringUtils.isEmpty(path)) {
                        int index = viewPager.getCurrentItem();
                        ViewImage vi = imageAdapter.getImage(index);
                        File file = new File(path);
                        if (file.exists()) {
                            vi.setSize(file.length());
                        }
                        vi.setLocalUri(path);
                        imageAdapter.updateImagePath(path, index);
                        updatePage(index);
                        message = null;
                        uploadState = 0;
                    }
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);

            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Confirmation from the cancel-edit dialog discards edits by clearing temp files and closing,
     * without checking which button was pressed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        finishActivity();
        finishCurrent();
    }

    /**
     * Sets the subtitle as position over count, so index 2 of five images shows "3/5". When the
     * "flag" argument is true the restore button is shown for a page with a local edit, or for one
     * whose remote URL differs from its source URL.
     */
    private void updatePage(int index) {
        currentIndex = index;
        if (images != null) {
            UIAction.setSubTitleText(this, String.format("%d/%d", currentIndex + 1, images.size()));
            ViewImage vi = images.get(currentIndex);
            if (!readOnly) {
                return;
            }
            // 若有本地地址,显示还原按钮
            if (StringUtils.isNotEmpty(vi.getLocalUri())) {
                ViewUtil.setVisible(restoreButton);

            } else { // 否则查看是否需要显示还原按钮
                String remoteUri = vi.getSourceImgUri();
                // 没有远程地址,不显示还原按钮
                if (StringUtils.isEmpty(remoteUri)) {
                    ViewUtil.setGone(restoreButton);

                } else {
                    // 如果原地址和当前地址相同,则不显示还原按钮
                    if (StringUtils.isEqual(remoteUri, vi.getRemoteUri())) {
                        ViewUtil.setGone(restoreButton);
                        // 否则显示,
                    } else {
                        ViewUtil.setVisible(restoreButton);
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Each settled page refreshes the subtitle and restore button through updatePage.
     */
    @Override
    public void onPageSelected(int position) {
        updatePage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
