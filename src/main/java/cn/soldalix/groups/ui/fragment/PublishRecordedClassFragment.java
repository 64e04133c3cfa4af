/*
 * Publishes a recorded video as a course message of type "1074". onCreate reads the group, the
 * video path, its duration and its orientation from the arguments, and onViewCreated wires up the
 * title bar, the title and description fields and, for group type "23", a column picker.
 * onActivityCreated closes the screen when the video file is missing; otherwise it fills in the
 * category, the duration text and the thumbnail. The confirm button calls popFragment, which
 * validates the form; a VideoSaveTask then renames or copies the video to a timestamped file off
 * the main thread, and sendVideo saves the message through MessageManager and queues it with
 * SendMessageProcess. The submitted and uploading flags stop a second submit while one is pending
 * or after one has succeeded.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.MediaUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TaskRunner;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.FixedAspectRelativeLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * 发表录制的课程。
 *
 */
@FragmentName("PublishRecordedClassFragment")
public class PublishRecordedClassFragment extends BaseFragment implements View.OnClickListener,
        Selectable {

    private String groupNumber;
    private String groupName;
    private String videoPath;
    private String chapterInfoText;
    /**
     * When true, onViewCreated sets the video layout's aspect to the screen's width over height.
     */
    private boolean landscape;
    /**
     * Duration in milliseconds, from the "time" argument; 0 when it is absent.
     */
    private long duration;
    /**
     * Set once in onActivityCreated and used to name the saved file, so every save attempt uses
     * the same name.
     */
    private long recordTime;
    private MessageDialog cancelEditDialog;
    private FixedAspectRelativeLayout videoLayout;
    private ImageView thumbView;
    private TextView timeView;
    private EditText titleEdit;
    private EditText descEdit;
    /**
     * Set only after saveMessage succeeds, and never cleared.
     */
    private boolean submitted;
    /**
     * True from the moment the save task is queued until a save or send step fails.
     */
    private boolean uploading;
    /**
     * Loaded from the cached category, then replaced by chapter info or by the picker's result;
     * group type "23" cannot submit without it.
     */
    private CategoryResp.Category category;
    private TextView courseValueView;
    /**
     * Group type "23" turns on the column picker and the required category.
     */
    private String groupType;
    private String messageType;

    @Override
    public boolean onBackPressed() {
        // Back always opens the cancel-edit dialog and returns true; the dialog is dismissed in
        // onDestroyView.
        cancelEditDialog =
                UIAction.createCancelEditDialogFor(getActivity(), this);
        cancelEditDialog.show();
        return true;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_recorded_class, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing path or a missing file closes the screen before any view setup is done.
        if (StringUtils.isEmpty(videoPath) || !FileUtil.isFileExists(videoPath)) {
            finishCurrent();
            return;
        }
        // Loads the cached category for this user and group under type "1074"; courseValueView
        // exists only for group type "23", hence the null check.
        category = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), groupNumber, "1074");
        if (category != null && courseValueView != null) {
            courseValueView.setText(StringUtils.nullToEmpty(category.getName()));
        }
        // Chapter info overrides the cached category only for group type "23", which is also the
        // only case where courseValueView is set. If the JSON does not parse, the cached category
        // stays.
        if (!StringUtils.isEmpty(chapterInfoText) && "23".equals(groupType)) {
            CategoryResp.Category chapterCategory = CategoryResp.Category.fromJson(chapterInfoText);
            if (chapterCategory != null) {
                category = chapterCategory;
                courseValueView.setText(StringUtils.nullToEmpty(category.getName()));
            }
        }
        // Milliseconds are rounded to whole seconds: 125600 ms gives 125.6, which rounds to 126 s
        // and shows as "02:06". From 100 minutes on, the minutes take more than two digits, as in
        // 6000 s showing "100:00".
        int total = Math.round(duration / 1000.0f);
        int mi = total / 60;
        int se = total % 60;
        timeView.setText(String.format("%02d:%02d", mi, se));

        recordTime = System.currentTimeMillis();

        String thumbFile = MediaUtils.getThumbnailPath(videoPath);
        // The thumbnail is shown only when external storage is mounted and the file exists;
        // otherwise the view is left as it was.
        if (FileUtil.isExternalStorageMounted()) {
            if (FileUtil.isFileExists(thumbFile)) {
                ImageLoaderUtils.displayImageWithoutOptions(thumbView, thumbFile);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }

        // Cancelled or failed results go to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // 4101 is the request code used by the column picker in onClick. Its "text" extra is
            // category JSON; empty or unparseable text keeps the current category.
            case 4101:
                if (data != null && data.hasExtra("text")) {
                    String result = data.getStringExtra("text");
                    if (!StringUtils.isEmpty(result)) {
                        CategoryResp.Category category = CategoryResp.Category.fromJson(result);
                        if (category != null) {
                            this.category = category;
                            courseValueView.setText(StringUtils.nullToEmpty(this.category.getName()));
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // Confirm presses within 1000 ms of the last accepted one are ignored. For example, a
            // press at t is accepted, one at t+400 is ignored and one at t+1200 is accepted.
            synchronized (this) {
                long currentTime = System.currentTimeMillis();
                if((currentTime-lastClickTime)>1000){
                    lastClickTime = currentTime;
                    popFragment();
                }
            }
        } else if (id == R.id.course) {
            Intent intent;
            // For group type "23" the picker gets this screen's message type, and the group type
            // travels as an extra; otherwise the group type and "1074" go in as arguments. Both
            // paths reply with request code 4101.
            if("23".equals(groupType)){
                intent = NormalActivity.getSelectColumnIntent(getActivity(), groupNumber, groupName, "",
                        messageType, "", "");
                intent.putExtra("group_type", groupType);
            }else {
                intent = NormalActivity.getSelectColumnIntent(getActivity(), groupNumber, groupName, groupType,
                        "1074", "", "");
            }
            startActivityForResult(intent, 4101);
        } else if (id == R.id.video_layout) {
            // The preview plays the local file and is forced into landscape.
            Intent intent = VideoPlayer.newLocalIntent(getActivity(), videoPath,
                    getString(R.string.publish_recorded_class_preview));
            VideoPlayer.putLandscape(intent, true);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments every field keeps its default, and onActivityCreated then closes the
        // screen because videoPath is empty.
        if (bundle != null) {
            groupNumber = bundle.getString("group_number");
            groupName = bundle.getString("group_name");
            videoPath = bundle.getString("video_path");
            landscape = bundle.getBoolean("landscape", false);
            duration = bundle.getLong("time", 0L);
            groupType = bundle.getString("group_type");
            messageType = bundle.getString("message_type");
            if (bundle.containsKey("chapter_info_text"))
                chapterInfoText = bundle.getString("chapter_info_text");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed and dropped so it does not outlive the destroyed view.
        if (cancelEditDialog != null) {
            if (cancelEditDialog.isShowing()) {
                cancelEditDialog.dismiss();
            }
            cancelEditDialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.publish_recorded_class_title);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        titleEdit = (EditText) view.findViewById(R.id.class_title);
        titleEdit.setHint(R.string.publish_recorded_class_hint_title);

        View courseView = view.findViewById(R.id.course);
        // The course row appears only for group type "23"; for any other type it is hidden and
        // courseValueView stays null.
        if("23".equals(groupType)){
            courseView.setOnClickListener(this);
            courseValueView = (TextView) courseView.findViewById(R.id.value);
            UIAction.setKeyTextRes(courseView, R.string.course_group_add_column);
            TextView key = (TextView)courseView.findViewById(R.id.key);
            key.setText(R.string.course_group_add_column);
            UIAction.setValueHintRes(courseView, R.string.course_group_add_column_hit);
        }else{
            courseView.setVisibility(View.GONE);
        }

        descEdit = (EditText) view.findViewById(R.id.input_desc);

        videoLayout = (FixedAspectRelativeLayout) view.findViewById(R.id.video_layout);
        videoLayout.setOnClickListener(this);

        timeView = (TextView) view.findViewById(R.id.time);

        if (landscape) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            // The aspect is width over height, so display metrics of 1080 by 1920 give 0.5625.
            videoLayout.setAspect((float) width / height);
        }

        thumbView = (ImageView) view.findViewById(R.id.video_thumb);
    }

    protected void popFragment() {
        // Does nothing while a save is running or after a message has been submitted.
        if (submitted || uploading) {
            return;
        }

        // Group type "23" needs a category before it can publish.
        if("23".equals(groupType) && category == null){
            showShortToast(R.string.resource_type_catalog);
            return;
        }

        if (StringUtils.isEmpty(titleEdit.getText().toString().trim())) {
            showShortToast(R.string.publish_recorded_class_err_empty_title);
            return;
        }

        showLoadingWithId(R.string.please_wait, false);
        TaskRunner.execute(new VideoSaveTask(), new Void[0]);
        // Set right after the task is queued; onPostExecute and sendVideo clear it when a step
        // fails, so the user can try again.
        uploading = true;
    }

    /**
     * Returns 0 when the video was moved or copied to outputFile, 1 when the source is missing,
     * unreadable or empty, and 2 when both the rename and the copy failed.
     */
    private class VideoSaveTask extends AsyncTask<Void, Void, Integer> {

        private File outputFile;

        @Override
        protected Integer doInBackground(Void... params) {
            File file = new File(videoPath);
            if (!file.exists() || !file.canRead() || file.length() < 1) {
                return 1;
            }

            // The new name sits in the same folder as the recording: a recordTime of 1234567 gives
            // "1234567.mp4". Renaming is tried first, and copying is used only when the rename
            // fails.
            outputFile = new File(file.getParentFile(), String.format("%d.mp4", recordTime));
            if (file.renameTo(outputFile)) {
                return 0;
            }

            if (FileUtil.copyFile(file, outputFile)) {
                return 0;
            }

            return 2;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Codes 1 and 2 show a toast, clear uploading and hide the progress so the user can
            // retry; code 0 continues on the main thread in sendVideo, which handles the flags
            // itself.
            switch (integer) {
                case 2:
                    showLongToast(R.string.action_failed);
                    uploading = false;
                    dismissProgress();
                    break;
                case 1:
                    showLongToast(R.string.file_not_found);
                    uploading = false;
                    dismissProgress();
                    break;
                case 0:
                    sendVideo(outputFile);
                    break;
            }
        }
    }

    /**
     * Builds the message that publishSend saves: type "1074", the trimmed title, and the
     * description only when it is not empty. Category id and name are set only when the category
     * has a non-null id.
     */
    private void sendVideo(File file) {
        Message message = new Message();
        message.setType("1074");
        message.setTitle(titleEdit.getText().toString().trim());
        if (!StringUtils.isEmpty(descEdit.getText().toString().trim())) {
            message.setContent(descEdit.getText().toString().trim());
        }
        if (category != null) {
            Long id = category.getId();
            if (id != null) {
                message.setCategoryId(id);
                message.setCategoryName(category.getName());
            }
        }

        ArrayList<Media> medias = new ArrayList<Media>(1);
        Media media = new Media();
        media.setType("video");
        // The media entry points to the local saved file, with its size in bytes given as a
        // string.
        media.setFileId(file.getPath());
        media.setSize(String.valueOf(file.length()));
        media.setDuration(duration);
        // The file name is the title plus ".mp4", so the title "Lesson 1" gives "Lesson 1.mp4".
        media.setFileName(String.format("%s.mp4", message.getTitle()));
        medias.add(media);
        message.setMedias(medias);

        message.setGroupId(groupNumber);

        // Sender and user details are filled in before saving, so the stored record carries them.
        Utility.fillSenderInfo(message);
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());

        MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
        String userId = getCurrentUserId();
        // A non-null record means the message was stored: it is then marked submitted, sent
        // asynchronously by its message id, and the screen finishes with a null result.
        ContentQueries.ContentRecord result = manager.saveMessage(message, userId);
        if (result != null) {
            submitted = true;
            SendMessageProcess.getInstance(getActivity()).sendMessageAsync(result.getMsgId(), message.getGroupIdAlias(), userId);
            setResultAndFinish(null);
        } else {
            // On failure videoPath points to the renamed file, so a retry reads from there instead
            // of the original path.
            videoPath = file.getPath();
            uploading = false;
            dismissProgress();
        }
    }


    /**
     * Time of the last accepted confirm press; it starts at 0, so the first press is always
     * accepted.
     */
    protected long lastClickTime = 0;
}
