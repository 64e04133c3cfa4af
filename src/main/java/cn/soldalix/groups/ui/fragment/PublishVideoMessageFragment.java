/*
 * Lets the user pick one video from a file list and publish it as a group message, with an
 * optional start and end time, an optional set of places, classes and groups to receive it, and a
 * visibility range. Tapping the right title button runs a chain of steps. First a compressed copy
 * is looked for, then compression may run on a worker thread, then buildMessage checks the input,
 * and finally MediaUploader takes the message. When the upload completes, the message is saved
 * through MessageManager. The videoFile field is shared by list selection, compression and message
 * building. The selection and visibility fields are filled from the results of activities this
 * fragment starts.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.publish_to_vscreen.SelectPublishToVscreenFragment;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.VScreenManager;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ClickableOption;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.logic.transport.data.GroupSelection2;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.MediaUploader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements its own click, picker, upload and keyboard callbacks, so every event updates the
 * fields below directly and no other object holds this screen's state.
 */
@FragmentName("PublishVideoMessageFragment")
public class PublishVideoMessageFragment extends FileChooseVideoFragment implements View.OnClickListener, PickerBase.PickerEventListener, MediaUploader.UploadCallback, KeyboardCallback {

    /**
     * Its label is rewritten in onItemClick to show the size of the chosen file.
     */
    private Button sendButton;
    /**
     * All five group values are read once from the arguments in onCreate. groupType is then
     * compared against literal codes to decide which rows show and how recipients are built.
     */
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private String messageType;

    //显示可见范围
    private View visualRangeView;
    private TextView visualRangeDesc;
    private ImageView visualRangeIcon;
    /**
     * Written only by showVisualRange. buildMessage reads it to set privacy and recipients, and
     * null is treated as public.
     */
    private ClickableOption visualRange;

    //选择发布对象，默认全部
    private GroupSelection2 placeSelection;//场所
    private GroupSelection2 endClassSelection;//群组
    private GroupSelection2 openClassSelection;//班级

    //开始、结束时间
    private Date startTime;
    private Date endTime;
    /**
     * Set by setStartTime and setEndTime so that onConfirm, which serves the one shared picker,
     * knows which time to write.
     */
    private boolean pickingStartTime;

    private TextView startTimeValue;
    private TextView endTimeValue;
    private TextView rangeValue;
    private DateHourPicker datePicker;
    private DetectKeyboardRelativeLayout keyboardLayout;

    //待发的消息
    private Message pendingMessage;
    //视频文件
    private File videoFile;

    /**
     * Becomes true in onUploadComplete, after which submitMessage no longer creates a new
     * uploader.
     */
    private boolean messageSent;

    /**
     * Holds the active MediaUploader. It is released before a replacement is created and again in
     * onDestroyView.
     */
    private MediaUploader videoCompressor;

    /**
     * Created with the looper of the thread that builds the fragment. The compression thread posts
     * here so that dialogs, toasts and submitMessage run on that thread. A what of 1 reports
     * failure; 2 reports success and continues with submitMessage, which then reads the compressed
     * file already stored in videoFile.
     */
    private Handler compressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    dismissProgress();
                    showShortToast(R.string.compress_fail);
                    break;
                case 2:
                    dismissProgress();
                    showShortToast(R.string.compress_success);
                    submitMessage();
                    break;
            }
            return false;
        }
    });

    @Override
    protected int getLayoutId() {
        return R.layout.pub_video_list_view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The shared layout carries composer buttons that this screen does not use, so they are
        // hidden and only the video list and title actions remain.
        view.findViewById(R.id.options).setVisibility(View.GONE);
        view.findViewById(R.id.pick_image).setVisibility(View.GONE);
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        view.findViewById(R.id.record).setVisibility(View.GONE);
        view.findViewById(R.id.file).setVisibility(View.GONE);
        view.findViewById(R.id.apps).setVisibility(View.GONE);

        visualRangeDesc = (TextView) view.findViewById(R.id.visual_range_desc);
        visualRangeIcon = (ImageView) view.findViewById(R.id.visual_rang_ico);
        visualRangeView = view.findViewById(R.id.visual_range);
        visualRangeView.setOnClickListener(this);

        // For group types "5" and "9" the visibility row and the footer are hidden.
        // onActivityCreated still fills in the row's text even though it is not shown.
        if ("5".equals(groupType) || "9".equals(groupType)) {
            visualRangeView.setVisibility(View.GONE);
            View footer = view.findViewById(R.id.footer);
            footer.setVisibility(View.GONE);
        } else {
            visualRangeView.setVisibility(View.VISIBLE);
        }

        UIAction.setTitleRes(this, R.string.publish_video_message_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        sendButton = UIAction.setRightTitleButton(view, R.string.ok, this);

        // Single choice mode keeps at most one video marked in the list.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(this.groupName));
        // The target-range header exists only for group types other than "1" and "2". buildMessage
        // skips the range block for the same two types, so rangeValue is never used when it was
        // not created.
        if (!("1".equals(groupType) || "2".equals(groupType))) {
            addRangeHeader();
        }
        // Headers appear in the order they are added, so the range row, when present, sits above
        // the two time rows.
        addTimeHeaders();

        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);

        keyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        keyboardLayout.setCallback(this);
    }

    /**
     * 添加目标班级班级组头部
     */
    private void addRangeHeader() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Passing the list as parent while not attaching gives the row list-appropriate layout
        // params. addHeaderView attaches it afterwards.
        View item = inflater.inflate(R.layout.pref_item_a, getListView(), false);

        View i = item.findViewById(R.id.item);
        TextView keyView = (TextView) i.findViewById(R.id.key);
        keyView.setText(R.string.publish_marquee_message_to);
        rangeValue = (TextView) i.findViewById(R.id.value);
        rangeValue.setText(R.string.publish_vscreen_rang_all);

        i.setOnClickListener(this);
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider_full);
        // The header is added as not selectable. Its taps reach onClick through the inner view
        // with id item, not through onItemClick.
        getListView().addHeaderView(item, getListView(), false);
    }

    /**
     * 添加开始、结束时间头部
     */
    private void addTimeHeaders() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View item = inflater.inflate(R.layout.pub_video_msg, getListView(), false);

        View i = item.findViewById(R.id.pub_video_item);
        TextView keyView = (TextView) i.findViewById(R.id.key);
        keyView.setText(R.string.meeting_start_time);
        startTimeValue = (TextView) i.findViewById(R.id.value);

        UIAction.setValueHintRes(i, R.string.v_screen_time_hint);
        i.setOnClickListener(this);
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider_full);
        getListView().addHeaderView(item, getListView(), false);

        // The end-time row uses a different layout and its own item id, pub_time_item, so onClick
        // can tell the two time rows apart.
        inflater = LayoutInflater.from(getActivity());
        item = inflater.inflate(R.layout.publish_video_time, getListView(), false);
        i = item.findViewById(R.id.pub_time_item);
        keyView = (TextView) i.findViewById(R.id.key);
        keyView.setText(R.string.meeting_end_time);
        endTimeValue = (TextView) i.findViewById(R.id.value);

        UIAction.setValueHintRes(i, R.string.v_screen_time_hint);
        i.setOnClickListener(this);
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider_full);
        getListView().addHeaderView(item, getListView(), false);
    }


    @Override
    public void onClick(View v) {
        // Dispatches on view id. Any id not handled here, such as those of the inherited chooser
        // controls, goes to the base class.
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            if (videoFile == null || !videoFile.exists()) {
                showShortToast(R.string.publish_video_empty_tip);
                return;
            }

            // The compressed copy keeps the source file name inside the app video directory. For
            // example, choosing a.mp4 from a camera folder maps to videoDir/a.mp4. If that file
            // already exists, it is reused and compression is skipped.
            String compressedVideoPath = MGApp.getVideoDir() + "/" + videoFile.getName();
            //先判断是否存在 压缩后的文件,存在防止重复压缩浪费时间
            File compressedVideoFile = new File(compressedVideoPath);
            if (compressedVideoFile.exists()) {
                videoFile = compressedVideoFile;
                submitMessage();
                return;
            }

            // Compression runs only on SDK levels up to Lollipop and only for files over 5242880
            // bytes, which is 5 MiB. A 6,000,000-byte file on API 19 is compressed first, while
            // the same file on API 23, or a 3 MB file on API 19, goes straight to submitMessage.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP && videoFile.length() > 5242880L) {
                showLoadingWithId(R.string.compress_loading, false);
                File sourceFile = videoFile;
                String targetFileName = sourceFile.getName();
                compressVideo(sourceFile, targetFileName);
            } else {
                submitMessage();
            }
        } else if (id == R.id.item) {
            // Each list stays null when its category has no data, and the three lists are passed
            // to the selector as the current choices.
            ArrayList openClass = null;
            ArrayList endClass = null;
            ArrayList place = null;
            if (openClassSelection != null && Utility.isNotEmpty(openClassSelection.data)) {
                openClass = Utility.extractGroupIdList(openClassSelection.data);
            }
            if (endClassSelection != null && Utility.isNotEmpty(endClassSelection.data)) {
                endClass = Utility.extractGroupIdList(endClassSelection.data);
            }
            if (placeSelection != null && Utility.isNotEmpty(placeSelection.data)) {
                place = Utility.extractGroupIdList(placeSelection.data);
            }

            // Request code 1. The callback rebuilds all three selections from the result extras,
            // and a missing extra sets that category back to null. The count sums the data sizes:
            // 2 open classes, no groups and 3 places give 5 for the format string, and 0 shows the
            // all-targets text.
            startActivityWithCallback(SelectPublishToVscreenFragment.newIntent(getActivity(), messageType, groupNumber,
                            openClass, endClass, place), 1,
                    new BaseFragment.ResultCallback() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent data) {
                            Gson gson = GsonUtil.getGson();
                            openClassSelection = parseTargets(data, gson, "class_is_open_anonymous");
                            endClassSelection = parseTargets(data, gson, "end_class_initiative ");
                            placeSelection = parseTargets(data, gson, "in_class_select_stu_push ");

                            int totalCount = countTargets(openClassSelection, 0);
                            totalCount = countTargets(endClassSelection, totalCount);
                            totalCount = countTargets(placeSelection, totalCount);
                            if (totalCount == 0) {
                                rangeValue.setText(R.string.publish_vscreen_rang_all);
                            } else {
                                rangeValue.setText(getString(R.string.select_obj_fmt, totalCount));
                            }
                        }
                    });
        } else if (id == R.id.visual_range) {
            // Request code 206 is handled in onActivityResult, which turns the returned text into
            // the option that is shown.
            startActivityForResult(NormalActivity.newVisualRangeIntent(getActivity(), groupId, groupNumber, groupName,
                    groupType, messageType), 206);

        } else if (id == R.id.pub_video_item) {
            setStartTime();
        } else if (id == R.id.pub_time_item) {
            setEndTime();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (visualRangeView != null) {
            // This local shadows the field, so the field changes only through showVisualRange. A
            // saved choice is looked up per user, group number and message type.
            ClickableOption visualRange = UserPrefsCache.loadVisualRange(getActivity(), getCurrentUserId(),
                    groupNumber, messageType);
            if (visualRange == null) {
                // When nothing is saved and the message type is "1001" or "1235", private becomes
                // the default and is saved. Every other type with nothing saved shows as public.
                if ("1001".equals(messageType) || "1235".equals(messageType)) {
                    visualRange = new ClickableOption();
                    visualRange.setValue("visual_private");
                    visualRange.setName(getString(R.string.message_visual_private));
                    UserPrefsCache.saveVisualRange(getActivity(), getCurrentUserId(),
                            groupNumber, messageType, visualRange);
                }
            }
            showVisualRange(visualRange);
        }
        // The handler is ensured before the auth check starts, because the reply comes back
        // asynchronously through the weak listener.
        ensureHandler();
        VScreenManager vScreenManager = new VScreenManager(getAppContext());
        vScreenManager.checkAuth(groupNumber, getCurrentUserId(), getWeakListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result can arrive after the fragment is detached, so views and resources are not
        // touched in that case.
        if (!isAdded()) {
            return;
        }

        // Results that are not OK go to the base class unchanged, whatever their request code.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 206:
                if (data == null) {
                    return;
                }
                // The "text" extra carries a serialized ClickableOption, and an empty value leaves
                // the current visibility as it is.
                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    return;
                }

                ClickableOption item = ClickableOption.fromString(text);
                showVisualRange(item);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, since getString is called on them without a check. These
        // values are in place before onViewCreated reads groupType.
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        messageType = bundle.getString("message_type");
        groupType = bundle.getString("group_type");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases any uploader still held when the view is torn down.
        if (videoCompressor != null) {
            videoCompressor.release();
        }
    }

    /**
     * A null item shows the public label and icon but leaves the visualRange field as it was.
     */
    private void showVisualRange(ClickableOption item) {
        if (item == null) {
            visualRangeDesc.setText(getString(R.string.message_visual_public));
            visualRangeIcon.setImageResource(R.drawable.bg_message_open);
            return;
        }

        // Public options show their own name. Private options show a fixed tip. Any other value is
        // treated as a partial range built from its selection.
        String itemVisualRange = item.getValue();
        if ("visual_public".equals(itemVisualRange)) {
            visualRangeDesc.setText(item.getName());
            visualRangeIcon.setImageResource(R.drawable.bg_message_open);
        } else if ("visual_private".equals(itemVisualRange)) {
            visualRangeDesc.setText(getString(R.string.message_visual_private_tip));
            visualRangeIcon.setImageResource(R.drawable.bg_message_private);
        } else {
            GroupSelection range = item.getSelection();
            // An early return here, or on an empty list below, leaves both the label and the
            // visualRange field unchanged.
            if (range == null) {
                return;
            }

            if ("5".equals(groupType) || "9".equals(groupType)) {
                List<GroupInfo> gids = range.getGroups();
                if (gids == null || gids.isEmpty()) {
                    return;
                }
                visualRangeDesc.setText(getString(R.string.group_count_fmt, gids.size()));
            } else {
                List<GroupRelationInfo> members = range.getMembers();
                if (members == null || members.isEmpty()) {
                    return;
                }
                // ug counts members that have a group id, and gm counts the rest, but gm is
                // counted only when ug is positive. With 5 members of whom 2 have a group id, ug
                // is 2 and gm is 3, so the combined format is used. With 4 members and no group
                // ids, ug is 0 and the plain count of 4 is shown.
                int ug = 0;
                int gm = 0;
                for (GroupRelationInfo gri : members) {
                    if (!StringUtils.isEmpty(gri.getGroupId())) {
                        ug++;
                    }
                }
                if (ug > 0) {
                    gm = members.size() - ug;
                }
                if (gm > 0 && ug > 0) {
                    visualRangeDesc.setText(getString(R.string.group_and_mem_info_count_fmt, ug, gm));
                } else if (gm == 0 && ug > 0) {
                    visualRangeDesc.setText(getString(R.string.group_oney_info_count_fmt, ug));
                } else if (ug == 0) {
                    visualRangeDesc.setText(getString(R.string.group_info_count_fmt, members.size()));
                }
            }

            // The eye icon tells "private_part_publish" apart from other partial values.
            if ("private_part_publish".equals(item.getValue())) {
                visualRangeIcon.setImageResource(R.drawable.bg_message_see);
            } else {
                visualRangeIcon.setImageResource(R.drawable.bg_message_see_no);
            }
        }
        // Reached only when the label has been updated, which keeps the stored option in line with
        // what is displayed.
        visualRange = item;
    }

    @Override
    protected boolean popFragment() {
        return false;
    }

    @Override
    public boolean isKeyboardListening() {
        return false;
    }

    //压缩视频文件
    private void compressVideo(final File videoFile, final String fileName) {
        new Thread() {
            @Override
            public void run() {
                compress();
            }

            private void compress() {
                String path = MGApp.getVideoDir() + "/" + fileName;
                final File targetFile = new File(path);
                try {
                    // The controller is given the app's data directory as its working location.
                    File cmds = new File(getActivity().getApplicationInfo().dataDir);
                    org.ffmpeg.android.FfmpegController ffmpegWrapper = new org.ffmpeg.android.FfmpegController(getActivity(), cmds);
                    ffmpegWrapper.compressVideo(videoFile.getCanonicalPath(), targetFile.getCanonicalPath(),
                            0, 0, new org.ffmpeg.android.ShellCallback() {
                        @Override
                        public void shellOut(String message) {

                        }

                        @Override
                        public void processComplete(int status) {
                            // Success requires both a zero exit status and an output file. Any
                            // other outcome deletes the partial output, so onClick will not
                            // mistake it for a finished copy.
                            if (status == 0 && targetFile.exists()) {
                                // Qualified with the outer class because the parameter of the same
                                // name shadows the field.
                                PublishVideoMessageFragment.this.videoFile = targetFile;
                                compressHandler.sendEmptyMessage(2);
                                return;
                            } else {
                                //删除调失败的临时文件
                                if (targetFile.exists()) {
                                    targetFile.delete();
                                }
                            }
                            compressHandler.sendEmptyMessage(1);
                        }
                    });
                } catch (Exception e) {
                    // Exceptions, including those from resolving canonical paths, report failure
                    // through the same handler message as a failed run.
                    e.printStackTrace();
                    compressHandler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    //提交消息
    private void submitMessage() {
        // buildMessage has already shown a toast when it returns null, so nothing more is done
        // here.
        pendingMessage = buildMessage();
        if (pendingMessage == null) {
            return;
        }

        ensureHandler();
        showLoadingRes(R.string.please_wait);
        List<Media> medias = pendingMessage.getMedias();
        // buildMessage always adds exactly one media, so whether a new uploader is created depends
        // on messageSent. Completion comes back through onUploadComplete.
        if (Utility.isNotEmpty(medias) && !messageSent) {
            if (videoCompressor != null) {
                videoCompressor.release();
            }
            videoCompressor = new MediaUploader(
                    getActivity(), pendingMessage, 0, this);
        }
    }

    /**
     * Validates in a fixed order: times first, then the video file. The times are optional, so a
     * start time set 10:00 with end 09:00, an equal end, or no end at all is rejected. With no
     * start time, no times are checked or added.
     */
    private Message buildMessage() {
        if (startTime != null) {
            if (endTime == null) {
                showShortToast(R.string.meeting_end_time_toast);
                return null;
            }

            if ((startTime.equals(endTime)) || endTime.before(startTime)) {
                showShortToast(R.string.meeting_end_before_start_toast);
                return null;
            }
        }

        if (videoFile == null || !videoFile.exists()) {
            showShortToast(R.string.publish_video_empty_tip);
            return null;
        }

        Message out = new Message();
        out.setType(messageType);
        out.setGroupNumber(groupNumber);

        // A random ref id identifies this message locally before the server assigns anything.
        out.setRefId(MessageManager.randomId());
        Utility.fillUserInfo(getActivity(), out, groupNumber, getCurrentUserId());

        out.setStatus("3");
        Utility.fillSenderInfo(out);

        List<Media> medias = new ArrayList<Media>();

        // The video travels as a single media of type "file". Its size is the byte length written
        // as a string, for example "6000000".
        Media media = new Media();
        media.setType("file");
        media.setPath(videoFile.getPath());
        media.setFileName(videoFile.getName());
        media.setSize(String.valueOf(videoFile.length()));
        medias.add(media);
        out.setMedias(medias);

        // The range extension is built only for group types that have the range header. If every
        // category is null or selectAll, the extension text is the all-targets wording.
        if (!("1".equals(groupType) || "2".equals(groupType))) {
            GroupSelection2 place = placeSelection;
            GroupSelection2 end = endClassSelection;
            GroupSelection2 open = openClassSelection;
            String desc;
            if ((place == null || place.selectAll)
                    && (end == null || end.selectAll)
                    && (open == null || open.selectAll)) {
                ActivityData data = new ActivityData();
                data.setContent(getString(R.string.publish_v_screen_rang_fmt, getString(R.string.publish_vscreen_rang_all)));
                desc = data.toJson();
            } else {
                // A partial range marks the message private. Recipients are listed with places
                // first, then open classes, then ended groups, and typed "place", "class" and
                // "group".
                out.setPrivacy("1");
                List<PraiseInfo> targets = CollectionFactory.newList();
                if (place != null) {
                    targets.addAll(buildTargets(place.data, "place"));
                }
                if (open != null) {
                    targets.addAll(buildTargets(open.data, "class"));
                }
                if (end != null) {
                    targets.addAll(buildTargets(end.data, "group"));
                }
                out.setToUsers(targets);

                desc = joinTargetNames(targets);
                ActivityData data = new ActivityData();
                data.setContent(getString(R.string.publish_v_screen_rang_fmt, desc));
                desc = data.toJson();
            }
            out.setExtension(desc);
        }

        //设置消息可见范围
        ClickableOption option = visualRange;
        if (option == null || "visual_public".equals(option.getValue())) {
            //公开
            out.setPrivacy(null);
        } else {
            out.setPrivacy("1");
            if ("private_part_publish".equals(option.getValue())) {
                List<PraiseInfo> praiseInfos = new ArrayList<>();
                GroupSelection select = option.getSelection();
                if (select != null) {
                    if ("5".equals(groupType) || "9".equals(groupType)) {
                        List<GroupInfo> gids = select.getGroups();
                        if (gids != null && !gids.isEmpty()) {
                            for (GroupInfo gi : gids) {
                                PraiseInfo info = new PraiseInfo();
                                praiseInfos.add(info);
                                // Group ids are parsed with Long.parseLong, which throws
                                // NumberFormatException for a non-numeric id. Group type "2" maps
                                // to "class" and every other type maps to "group".
                                info.setId(Long.valueOf(Long.parseLong(gi.getGroupId())));
                                info.setName(gi.getName());
                                info.setMode("cc");
                                String type = null;
                                if ("2".equals(gi.getGroupType())) {
                                    type = "class";
                                } else {
                                    type = "group";
                                }
                                info.setType(type);
                            }
                        }
                    } else {
                        List<GroupRelationInfo> members = select.getMembers();
                        if (members != null && !members.isEmpty()) {
                            for (GroupRelationInfo info : members) {
                                PraiseInfo i = new PraiseInfo();
                                praiseInfos.add(i);
                                i.setId(info.getUserIdLong());
                                i.setName(info.getName());
                                i.setAvatar(info.getAvatar());
                                i.setMode("cc");
                                i.setType(info.getType());
                            }
                        }
                    }
                    // toUsers is replaced only when a selection exists. Plain private keeps any
                    // recipients from the range block.
                    out.setToUsers(praiseInfos);
                }
            }
        }

        //开始时间、结束时间
        if (startTime != null) {
            List<MsgTime> times = new ArrayList<>();
            MsgTime time = new MsgTime();
            time.setType("start");
            time.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), startTime));
            times.add(time);

            time = new MsgTime();
            time.setType("end");
            time.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), endTime));
            times.add(time);
            out.setTimes(times);
        }
        return out;
    }

    @NonNull
    private List<PraiseInfo> buildTargets(List<GroupInfo> groups, String type) {
        List<PraiseInfo> out = CollectionFactory.newList();
        if (Utility.isNotEmpty(groups)) {
            for (GroupBaseInfo gi : groups) {
                PraiseInfo info = new PraiseInfo();
                out.add(info);
                info.setId(gi.getId());
                info.setName(gi.getName());
                info.setMode("cc");
                info.setType(type);
            }
        }

        return out;
    }

    /**
     * 解析班群组
     *
     * @param data 选完对象返回的数据
     * @param key  需要哪个选完对象的key
     * @return 班群组对象
     */
    private GroupSelection2 parseTargets(Intent data, Gson gson, String key) {
        GroupSelection2 bean = null;
        // A missing key gives null, which clears that category in the caller.
        if (data.hasExtra(key)) {
            bean = gson.fromJson(data.getStringExtra(key), GroupSelection2.class);
        }
        return bean;
    }

    /**
     * 累加已选对象数量
     */
    private int countTargets(GroupSelection2 selection, int originCount) {
        // Adds the size of a non-empty selection to the running total. A null or empty selection
        // leaves the total as passed in.
        if (selection != null) {
            if (Utility.isNotEmpty(selection.data)) {
                originCount += selection.data.size();
            }
        }
        return originCount;
    }

    public void onItemClick(AdapterView<?> aView, View view, int posi, long id) {
        // 上边有若干个headView，过滤他们
        if (aView instanceof ListView) {
            int hcount = ((ListView) aView).getHeaderViewsCount();
            int pv = posi - hcount;
            if (pv < 0) {
                return;
            }
        }
        FileData.FileItem item = (FileData.FileItem) aView.getItemAtPosition(posi);
        if (item == null) {
            return;
        }

        File file = new File(item.getPath());
        if (!file.exists()) {
            return;
        }
        videoFile = file;
        // An empty file still becomes videoFile but only resets the label. A non-empty file shows
        // its size and makes this item's id the only selected path.
        if (videoFile.length() <= 0) {
            sendButton.setText(getString(R.string.ok));
        } else {
            String fileSize = Utility.bytesToSize(videoFile.length());
            sendButton.setText(getString(R.string.ok_with_size, fileSize));
            ArrayList<String> compressedImagePaths = new ArrayList<String>();
            compressedImagePaths.add(item.getId());
            setSelectedPaths(compressedImagePaths);
        }
    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
        switch (response.getRequestInfo().getRequestId()) {
            // Code 1 puts the send button back, and code 16 hides it. Other codes leave it as it
            // is.
            case 5635:
                BaseResp resp = (BaseResp) response.getData();
                if (resp == null) {
                    return;
                }
                if (resp.getCode() == 1) {
                    UIAction.setRightTitleButton(getView(), R.string.ok, this);
                } else if (resp.getCode() == 16) {
                    //隐藏发送按钮
                    ViewUtil.hideViews(getView(), new int[]{R.id.title_right_btn});
                }
                break;
            // Closes the progress dialog and returns an empty OK intent to the caller.
            case 1026:
                dismissProgress();
                setResultAndFinish(new Intent());
                break;
            default:
                break;
        }
    }

    /**
     * Closes the date picker when the soft keyboard appears.
     */
    @Override
    public void onKeyboardShown(int id) {
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    public boolean onKeyboardHidden(int id) {
        return false;
    }

    @Override
    public void onLayoutChanged(boolean left, int left1, int top, int right, int bottom) {

    }

    @Override
    public void onConfirm() {
        Date s = datePicker.getDate();
        if (s == null) {
            return;
        }
        // A start time is rejected if it falls after an existing end or before now. Once accepted,
        // the end row shows a hint. An end equal to the start passes here but is still rejected
        // later by buildMessage.
        if (pickingStartTime) {
            //如果结束时间不为空，且结束时间在所选时间之前不合法
            if ((endTime != null && endTime.before(s))) {
                showShortToast(R.string.meeting_start_before_end_toast);
                return;
            } else if (new Date().after(s)) {
                showShortToast(R.string.meeting_start_before_now_toast);
                return;
            }
            datePicker.hide();
            startTime = s;
            startTimeValue.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), startTime.getTime()));
            // 开始时间选择后，结束时间显示提示文字。
            endTimeValue.setHint(R.string.hint_should);
        } else {
            //如果开始时间不为空，且所选时间在开始时间之前则不合法
            if (startTime != null && s.before(startTime)) {
                showShortToast(R.string.meeting_end_before_start_toast);
                return;
            }
            datePicker.hide();
            endTime = s;
            endTimeValue.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), endTime.getTime()));
        }
    }

    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    /**
     * Opens the picker at the current start time, or at now if none is set yet.
     */
    private void setStartTime() {
        pickingStartTime = true;
        Date targetTime = new Date();
        if (startTime == null) {
            datePicker.setDate(targetTime);
        } else {
            datePicker.setDate(startTime);
        }
        datePicker.setTitleText(getString(R.string.meeting_start_time));
        datePicker.show();
    }

    /**
     * The end picker opens only after a start time exists. It starts at the current end time, or
     * at the start time if no end is set.
     */
    private void setEndTime() {
        if (startTime != null) {
            pickingStartTime = false;
            Date targetTime = startTime;
            if (endTime != null) {
                targetTime = endTime;
            }
            datePicker.setTitleText(getString(R.string.meeting_end_time));
            datePicker.setDate(targetTime);
            datePicker.show();
        } else {
            showShortToast(R.string.meeting_start_time_toast);
        }
    }

    /**
     * Sets messageSent first so that another tap cannot start a second upload, then saves the
     * uploaded message. Its reply arrives through the weak listener.
     */
    @Override
    public void onUploadComplete(Message msg, int weight) {
        messageSent = true;
        MessageManager m = MessageManager.getInstance(this.getActivity());
        m.saveMessage(msg, getCurrentUserId(), getWeakListener());
    }

    @Override
    public void onUploadFailed(Message msg, int weight) {
    }

    @Override
    public void onProgress(int progress) {
    }

    /**
     * 发布到数屏 返回分组名称
     */
    private String joinTargetNames(List<PraiseInfo> targets) {
        StringBuilder sb = new StringBuilder();
        if (Utility.isNotEmpty(targets)) {
            for (PraiseInfo t : targets) {
                sb.append(t.getUserName());
                sb.append("、");
            }

            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            if (sb.length() == 0) {
                sb.append("");
            }
        }
        return sb.toString();
    }
}
