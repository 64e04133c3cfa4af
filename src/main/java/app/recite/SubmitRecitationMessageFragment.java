/*
 * Lets a user record one audio recitation in reply to a message, optionally fetch an attached
 * audio file first, and submit the recording. onCreate reads the group and message arguments and
 * may turn a JSON "text" argument into an attachment via fillMedia. onViewCreated wires the
 * header, audio list and record button, and shows the back view only when prepareLocalFile finds
 * no local copy of that attachment; tapping it runs uploadAudio, which may warn about mobile data
 * before uploadFile starts a download answered in onResponse. A finished recording replaces the
 * audio list, and the right title button builds a Message from it for a MediaUploader whose
 * completion callback saves the message. The playback fields bubblePlayer, playingUri and
 * playingBubble are shared by the audio callbacks and reset together in popFragment.
 */
package app.recite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.Audio;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ReciteContent;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.DetectKeyboardFooterPanel;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.ModelEssayMessageHeaderView;
import cn.soldalix.groups.ui.view.RecordImageButton;
import cn.soldalix.groups.ui.view.SwipeGestureDetector;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.MediaUploader;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@FragmentName("SubmitRectionMessageFragment")
public class SubmitRecitationMessageFragment extends BaseFragment
        implements View.OnClickListener,
        MessageAudiosView.AudioClickListener,
        MessageAudiosView.AudioDeleteListener,
        AudioBubbleView.AudioPlayController.PlayListener,
        AudioRecorder.RecordStopListener,
        SwipeGestureDetector.SwipeListener,
        DetectKeyboardFooterPanel.OnInflateListener,
        DialogInterface.OnDismissListener ,
        Selectable, MediaUploader.UploadCallback,
        FileTransferManager.ProgressCallback,
        RecordImageButton.GetMusicClickListener,
        AudioRecorder.RecordCallback{
    /**
     * Filled from the fragment arguments in onCreate and reused when binding the header, building
     * the outgoing message and opening the result screen.
     */
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private String msgId;
    private String messageType;
    private String fromUserId;
    private String userId;
    private String textJson;

    private ScrollView scrollView;
    private ModelEssayMessageHeaderView headerView;
    private View sectionView;
    private MessageAudiosView audiosView;
    /**
     * onRecordStop clears this list before adding, so it holds at most the latest recording; an
     * empty or null list means there is nothing to submit.
     */
    private ArrayList<Audio> audios;
    /**
     * Created lazily and released in popFragment and onDestroyView; playingUri and playingBubble
     * describe what it is currently playing.
     */
    private AudioBubbleView.AudioPlayController bubblePlayer;
    private AudioBubbleView playingBubble;
    private String playingUri;
    /**
     * Passed to MediaUploader and overwritten with the index returned by the upload callbacks.
     */
    private int messageIndex = 0;
    private Message message;
    /**
     * Attachment built from the "text" argument; stays null when that argument is empty or carries
     * no URL, which disables uploadAudio and prepareLocalFile.
     */
    private ContentQueries.Attachment media;
    private RecordImageButton recordButton;

    private MediaUploader mediaUploader;
    private MessageDetail simpleMessage;
    private cn.soldalix.groups.utils.BaseAlertDialog runoffDialog;
    /**
     * Target path of the attachment under MGApp.getFileDir(), set by prepareLocalFile and handed
     * to the record button in onGetMusicClick.
     */
    private String localPath;
    /**
     * Expected attachment size in bytes; stays 0 when the attachment has no size, which makes
     * uploadAudio always download.
     */
    private long fileSize;
    private View backView;
    /**
     * True only when the parent message's extension marks its content as hidden ("1"); the header
     * is then hidden while recording.
     */
    private boolean showHeader = false;
    /**
     * Set once the user accepts the mobile-data warning so later calls to uploadAudio skip the
     * dialog.
     */
    private boolean runoffConfirmed = false;

    /**
     * Confirmation dialog shown by onBackPressed; dismissed and cleared in onDestroyView.
     */
    private MessageDialog progressDialog2;

    /**
     * 显示下载流量提醒对话框
     */
    private void showRunOffDialog() {
        // Touching outside cannot close it, so only the buttons or the back key decide; cancelling
        // (negative button or back) leaves the screen, while the positive button sets
        // runoffConfirmed and re-runs uploadAudio, which then skips the dialog.
        runoffDialog = UIAction.createCommonDialog(getActivity());
        runoffDialog.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
        runoffDialog.setMessage(getString(R.string.view_file_download_runoff_alert, Utility.bytesToSize(fileSize)));
        runoffDialog.setCanceledOnTouchOutside(false);
        runoffDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SubmitRecitationMessageFragment.this.getActivity().onBackPressed();
            }
        });
        runoffDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runoffConfirmed = true;
                        uploadAudio();
                    }
                });
        runoffDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        runoffDialog.show();
    }

    /**
     * Runs only when there is an attachment and prepareLocalFile reports that no local file
     * exists; prepareLocalFile also refreshes fileSize and localPath before they are read here.
     */
    private void uploadAudio(){
        boolean download = false;
        if (media!=null && prepareLocalFile()){
            String name = media.getName();
            String url = media.getRemoteUri();
            if (!StringUtils.isEmpty(url)) {
                url = UrlHelper.ApiUrls.getFullUrl(url);
            }
            if (StringUtils.isEmpty(localPath)) {
                String ext = Utility.getFileExtension(name);
                if(StringUtils.isEmpty(ext)) {
                    ext = media.getExtra();
                }
                localPath = new File(MGApp.getFileDir(), name).getPath();
                if (!StringUtils.isEmpty(ext)) {
                    localPath = String.format("%s.%s", localPath, ext);
                }
            }
            File file = new File(localPath);
            // A download is needed when the size is unknown or the local length differs; since
            // prepareLocalFile has just reported no file, file.length() is 0, so an expected
            // 500000-byte file gives download = true.
            download = fileSize == 0 || fileSize != file.length();

            boolean isOk = true;
            // An existing file larger than expected is deleted first; isOk stays true unless that
            // delete fails, and the result is passed on to the download call.
            if (fileSize > 0 && file.length() > fileSize) {
                isOk = file.delete();
            }
            if (download) {
                // The warning appears only off Wi-Fi or Ethernet, before confirmation, and for
                // files of at least 102400 bytes (100 KiB): a 2000000-byte file on mobile data
                // shows the dialog, a 50000-byte one downloads at once.
                if (!runoffConfirmed && !Utility.isWifiOrEthernetConnected(getActivity()) &&fileSize >= 102400L) {
                    showRunOffDialog();
                } else {
                    uploadFile(isOk, url);
                }
            }
        }

    }
    /**
     * Copies a transport Media into an attachment; create and modify times that are missing or
     * unparseable, and a missing owner or record id, are stored as -888L instead of being left
     * unset.
     */
    private static void fillMedia(Context context,Media media, ContentQueries.Attachment dr) {
        dr.setId(String.valueOf(media.getId()));
        dr.setType(media.getFileType());
        dr.setUrl(media.getUrl());
        dr.setMimeType(media.getContentType());
        dr.setSize(media.getSize());
        dr.setExtension(media.getExtension());
        dr.setThumbnail(media.getThumbnail());
        dr.setDuration(media.getDuration());
        dr.setName(media.getFileName());

        Date date;
        String createTime = media.getCreateTime();
        if (createTime != null && (date = TimeFormatUtil.parseDate(context, createTime)) != null) {
            dr.setCreateTime(date.getTime());
        } else {
            dr.setCreateTime(-888L);
        }

        String modifyTime = media.getModifyTime();
        if (modifyTime != null && (date = TimeFormatUtil.parseDate(context, modifyTime)) != null) {
            dr.setModifyTime(date.getTime());
        } else {
            dr.setModifyTime(-888L);
        }

        Long value = media.getOwnerId();
        if (value != null) {
            dr.setOwnerId(value);
        } else {
            dr.setOwnerId(-888L);
        }

        value = media.getRecordId() == null ? null : Long.valueOf(media.getRecordId());
        if (value != null) {
            dr.setRecordId(value);
        } else {
            dr.setRecordId(-888L);
        }
    }
    /**
     * Builds download parameters for localPath and starts a download with request id 0X301, keyed
     * by the attachment id or, without an attachment, by the URL; the result arrives in
     * onResponse, which closes the progress dialog opened here.
     */
    private void uploadFile( boolean isOk,String url) {
        FileTransferManager.DownloadParams params = new FileTransferManager.DownloadParams();
        params.setUrl(url);
        params.setTargetPath(localPath);
        params.setSize(fileSize);
        params.setUserId(UserInfo.getInstance().getUserId());

        ensureHandler();
        showProgress(R.string.recitation_music_loading, true);
        FileTransferManager  fileTransferManager= FileTransferManager.getInstance(getActivity());
        fileTransferManager.download(params, 0X301, this, null,false, isOk,
                media != null ? String.valueOf(media.getId()) : url, new WeakRefResponseListener(this));
    }


    /**
     * 判断是否已经录制了音频或正在录音。
     *
     * @return 如果已经录制了音频或正在录音，返回true。否则返回false
     */
    private boolean hasRecordedAudio() {
        // A recording in progress is detected by the record button's tip text matching the
        // end-recite string, the same text set as its end text in onViewCreated.
        return !(audios == null || audios.isEmpty())
                ||(recordButton!=null && recordButton.getTipView()!=null
                &&StringUtils.textEquals(recordButton.getTipView().getText().toString(), getString(R.string.action_end_recite)));
    }
    /**
     * Parses the attachment size into fileSize and builds localPath from the name without its
     * extension plus the extension taken from the name or, failing that, from getExtra: "song.mp3"
     * gives <fileDir>/song.mp3, and "song" with extra "aac" gives <fileDir>/song.aac. Returns true
     * only when no regular file exists there; a size that fails to parse returns false before
     * localPath is touched, and a null attachment returns false.
     */
    private boolean prepareLocalFile() {
        if (media != null) {
            String size = media.getSize();
            String ext = Utility.getFileExtension(media.getName());
            if (StringUtils.isEmpty(ext)) {
                ext = media.getExtra();
            }

            if (!StringUtils.isEmpty(size)) {
                try {
                    fileSize = Long.parseLong(size);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            localPath = new File(MGApp.getFileDir(), StringUtils.nullToEmpty(Utility.removeFileExtension(media.getName()))).getPath();
            if (!StringUtils.isEmpty(ext)) {
                localPath = String.format("%s.%s", localPath, ext);
            }
            File file = null;
            if (!StringUtils.isEmpty(localPath)) {
                file = new File(localPath);
            }
            return !(file != null && file.exists() && file.isFile());
        }
        return false;

    }

    /**
     * With a recording present or in progress, back is consumed (true) and a cancel-edit dialog is
     * shown instead; otherwise false is returned.
     */
    @Override
    public boolean onBackPressed() {
        // 如果已经录制了语音，那么弹出对话框
        if (hasRecordedAudio()) {
            progressDialog2 = UIAction.createCancelEditDialogFor(getActivity(), this);
            progressDialog2.show();
            return true;
        }
        return false;
    }
    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.submit_rection_message_view, container, false);
    }
    /**
     * Constructs the uploader with the current message, index and this as callback; the outcome
     * comes back through onUploadComplete or onUploadFailed.
     */
    private void startSending() {
        mediaUploader = new MediaUploader(getActivity(), message, messageIndex,this);
    }
    @Override
    public void onUploadComplete(Message message, int messageIndex) {
        // The uploader hands back the message and index; the user id is taken from the "userId"
        // argument, parsed as a long, before the message is saved through MessageManager with a
        // weak listener on this fragment.
        this.message = message;

        this.message.setUserId(Long.valueOf(userId));
        this.messageIndex = messageIndex;
        ensureHandler();
        MessageManager.getInstance(this.getActivity().getApplicationContext()).
                saveMessage(this.message, UserInfo.getInstance().getUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController controller, String uri) {
        // Only an error for the bubble currently playing resets playback; errors for other URIs
        // are ignored.
        if (StringUtils.equals(uri, playingUri)) {
            popFragment();
        }
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController controller, String message, String uri) {

    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController controller, String message, String uri, String localUri) {

    }

    @Override
    public void onPanelShown(DetectKeyboardFooterPanel view, View item, int index) {

    }

    @Override
    public void onAudioClick(MessageAudiosView view, View item, View targetView, Object data) {
        // A tap acts as a toggle: a null item, an empty or missing file, or the bubble already
        // playing only stops playback.
        Audio audio = (Audio) data;
        if (audio == null) {
            popFragment();
            return;
        }
        String uri = audio.getLocalUri();
        if (StringUtils.isEmpty(uri) || uri.equals(playingUri) || !FileUtil.isFileExists(uri)) {
            popFragment();
            return;
        }
        // The controller may be null after onDestroyView, so it is recreated before use.
        if (bubblePlayer == null) {
            bubblePlayer = new AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        // Stops any earlier playback before starting the new URI so only one bubble animates at a
        // time.
        popFragment();
        bubblePlayer.play(uri, null, null, null);
        playingUri = uri;
        playingBubble = (AudioBubbleView) targetView;
        playingBubble.startAnimation();
    }

    @Override
    public void onAudioDelete(MessageAudiosView view, View item, Object data) {
        if (data == null) {
            return;
        }
        Audio audio = (Audio) data;
        // Deleting the item being played stops playback first so the controller does not keep
        // playing a removed entry.
        if (playingUri != null && playingUri.equals(audio.getLocalUri())) {
            popFragment();
        }
        if (audios != null) {
            audios.remove(audio);
        }
        audiosView.removeItemView(item);
    }
    @Override
    public void onGetMusicClick(RecordImageButton v) {
        // localPath is set by prepareLocalFile in onViewCreated even when the file already exists,
        // so the button gets the path whenever the attachment size parsed.
        if (!StringUtils.isEmpty(localPath)){
            v.setLocalUri(localPath);
        }

    }

    @Override
    public void onGestureEnd(SwipeGestureDetector detector) {

    }

    @Override
    public void onTap(SwipeGestureDetector detector, long time) {

    }

    @Override
    public boolean onGestureStart(SwipeGestureDetector detector) {
        // Any swipe stops playback; returning false leaves the gesture to other handling.
        popFragment();
        return false;
    }

    @Override
    public void onRecordStart(AudioRecorder recordManager) {
        // INVISIBLE hides the header while keeping its layout space; onRecordStop makes it visible
        // again.
        if (showHeader){
            headerView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onRecordTick(AudioRecorder recordManager, int i) {

    }

    @Override
    public void onRecordCancel(AudioRecorder recordManager, String s) {

    }

    @Override
    public void onRecordError(AudioRecorder recordManager, String s, boolean b) {

    }

    @Override
    public void onRecordStop(AudioRecorder recordManager, String path, long duration, boolean autoClose) {
        // The header is restored before the file check so it reappears even when the recording is
        // rejected.
        if (showHeader) {
            headerView.setVisibility(View.VISIBLE);
        }
        File file = new File(path);
        // Only an existing, non-empty file is accepted; it replaces any earlier recording as the
        // single list entry.
        if (file.exists() && file.length()>=1){
            Audio audio =new Audio();
            audio.setLocalUri(path);
            audio.setDuration(duration);
            if (audios==null){
                audios = new ArrayList<>();
            }
            audios.clear();
            audios.add(audio);
            audiosView.setAudios(audios, true, false);
            // Posting the scroll lets it run after the new audio item has been laid out, so
            // FOCUS_DOWN reaches it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (scrollView != null) {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }

                }
            });
        }else {
            showShortToast(R.string.chat_record_file_incorrect);
        }
    }

    @Override
    public void onProgress(Object data, long current, int rate, long total) {

    }

    @Override
    public void onUploadFailed(Message message, int messageIndex) {
        // The returned message and index are kept after the progress dialog closes; the right
        // title button builds a new message on the next attempt.
        showShortToast(R.string.action_failed);
        dismissProgress();
        this.messageIndex = messageIndex;
        this.message = message;
    }

    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController controller, String uri) {
        popFragment();
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped so no UI work is done
        // on a missing activity.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId){
            case 0X301:
                dismissProgress();
                FileTransferManager.DownloadResponse resp =(FileTransferManager.DownloadResponse)response;
                // A code of 2 counts as a finished download; the back view is then hidden since
                // the file is now local.
                if (2 == resp.getCode()) {
                    showShortToast(R.string.recitation_music_load_finish);
                    backView.setVisibility(View.GONE);
                } else {
                    showShortToast(R.string.recitation_music_load_failed);
                }
                break;
            case 0X402:
                dismissProgress();
                MessageResp messageResp = (MessageResp) response.getData();
                // Only a response code of 1 continues; an empty message list stops without leaving
                // the screen.
                if (messageResp != null && messageResp.getCode() == 1){
                    dismissProgress();
                    List<Message> list = messageResp.getMessages();
                    if (list == null || list.isEmpty()) {
                        return;
                    }
                    Message message = list.get(0);

                    // Sets an empty result and finishes, then opens the search-message screen in
                    // display mode 7 for the parent msgId, with CLEAR_TOP so it comes to the top
                    // of the task.
                    setResultAndFinish(new Intent());
                    SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                    params.setDisplayMode(7);
                    if (!StringUtils.isEmpty(messageType)) {
                        params.setMessageType(messageType);
                    }
                    params.setMsgId(msgId);
                    params.setTitle(getString(R.string.recitation_detial_title));
                    Intent intent = NormalActivity.getSearchMessageIntent(getActivity(), params);
                    intent.putExtra("messaeg_from_user_id", fromUserId);
                    // The "remark" extra is added only when the first returned message's getReaded
                    // value equals ToggleFlag.ENABLED.
                    if (message != null && Constants.ToggleFlag.ENABLED.equals(message.getReaded())) {
                        intent.putExtra("remark", true);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            default:
                // Any other request id is left to the base fragment.
                super.onResponse(response);
                break;
        }

    }

    @Override
    public void onSwipeDown(SwipeGestureDetector detector) {

    }

    @Override
    public void onProgress(int progress) {
        // Shows the progress value formatted into the submitting-data text.
        showProgress(getString(R.string.submitting_data_fmt, progress), false);
    }

    @Override
    public void onSwipeUp(SwipeGestureDetector detector) {

    }

    /**
     * Supplies each Audio's duration to the audio list view, set in onViewCreated.
     */
    private class DurationGetter implements MessageAudiosView.AudioValueGetter<Audio> {
        @Override
        public long getValue(Audio data) {
            return data.getDuration();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so headerView is already found; the header's simple message,
        // bound to the parent msgId, supplies the extension JSON.
        super.onActivityCreated(savedInstanceState);
        headerView.setMessageType(messageType);
        headerView.setShowSection(true);
        headerView.bind(this, UserInfo.getInstance().getUserId(), msgId, groupId, groupNumber, groupName, groupType);
        simpleMessage = headerView.getSimpleMessage();
        String json = simpleMessage.getExtension();
        if (StringUtils.isNotEmpty(json)) {
           ReciteContent content =  ReciteContent.parse(json);
            String showContent = content.getIsHideContent();
            // showHeader is true only when the parsed value equals "1"; any other value, or no
            // extension at all, keeps it false.
            showHeader = "1".equals(showContent);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Left button goes through the activity's back handling; right button submits the
        // recording; back view starts fetching the attachment.
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // Submitting needs at least one recording; otherwise the tap is ignored.
            if (audios == null || audios.isEmpty()) {
                return;
            }
            if (audios != null && !audios.isEmpty()) {

                ArrayList<Media> mediaList = new ArrayList<Media>();

                Message msg = new Message();
                // Entries with an empty URI or a file no longer on disk are skipped; each
                // remaining file becomes an audio Media whose file id is its local path.
                for (Audio item : audios) {
                    String localUri = item.getLocalUri();
                    if (StringUtils.isEmpty(localUri)) {
                        continue;
                    }
                    File file = new File(localUri);
                    if (!file.exists()) {
                        continue;
                    }
                    Media media  = new Media();
                    media.setFileType("audio"); // 只能是音频
                    media.setLocalPath(file.getPath());
                    media.setFileId(file.getPath());
                    media.setFileName(file.getName());
                    media.setDuration(String.valueOf(item.getDuration()));
                    mediaList.add(media);
                }
                msg.setMedias(mediaList);
                // The reply is typed "1187" and linked to the parent by parsing msgId as a long,
                // with a random client id.
                msg.setType("1187");
                msg.setParentId(Long.parseLong(msgId));
                Utility.fillSenderInfo(msg);
                msg.setGroupNumber(groupNumber);
                msg.setClientId(MessageManager.randomId());

                // Both fillSenderInfo overloads are applied; this second call also gets the
                // activity, group number and current user id.
                Utility.fillSenderInfo(getActivity(), msg, groupNumber, UserInfo.getInstance().getUserId());
                message = msg;

                // The progress dialog opened here is closed by onUploadFailed or by the 0X402
                // branch of onResponse.
                showProgress(R.string.submitting_data, true);
                startSending();
            }

        } else if (id == R.id.back_view) {
            uploadAudio();
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments bundle; the key "messaeg_from_user_id" is used as it stands and
        // is passed on under the same key in onResponse.
        Bundle data = getArguments();
        groupId = data.getString("group_id");
        groupNumber = data.getString("group_number");
        groupName = data.getString("group_name");
        groupType = data.getString("group_type");
        msgId = data.getString("msg_id");
        messageType = data.getString("message_type");
        fromUserId = data.getString("messaeg_from_user_id");
        userId = data.getString("userId");
        textJson = data.getString("text");
        if (!StringUtils.isEmpty(textJson)) {
            // The "text" argument is JSON for a Media; it becomes the attachment only when it
            // parses and has a non-empty URL.
            Media attachment = GsonUtil.getGson().fromJson(textJson, Media.class);
            if (attachment != null && !StringUtils.isEmpty(attachment.getUrl())) {
                media = new ContentQueries.Attachment();
                fillMedia(getActivity(), attachment, media);
            }
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases players, dialogs and the uploader with the view; fields are nulled so later
        // callbacks' null checks skip them, while the audio list is only cleared.
        if (bubblePlayer != null) {
            bubblePlayer.release();
            bubblePlayer = null;
        }
        if (headerView!=null){
            headerView.release();
            headerView=null;
        }
        if(audios!=null){
            audios.clear();
        }
        if (runoffDialog!=null){
            if (runoffDialog.isShowing()) {
                runoffDialog.dismiss();
            }
            runoffDialog=null;
        }
        if (progressDialog2!=null) {
            if (progressDialog2.isShowing()) {
                progressDialog2.dismiss();
            }
            progressDialog2=null;
        }
        if (mediaUploader!=null){
            mediaUploader.release();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The record button caps recordings at 10*60 = 600 seconds and reports start, stop and
        // errors back to this fragment.
        UIAction.setTitleRes(this, R.string.recitation_submit_title);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        headerView = (ModelEssayMessageHeaderView) view.findViewById(R.id.model_essay_message_header_view);
        if (bubblePlayer == null) {
            bubblePlayer = new AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        // The section title is hidden while the section body stays visible.
        sectionView = headerView.findViewById(R.id.section);
        headerView.findViewById(R.id.section_title).setVisibility(View.GONE);
        sectionView.setVisibility(View.VISIBLE);

        audiosView = (MessageAudiosView) view.findViewById(R.id.audios);
        audiosView.setValueGetter(new SubmitRecitationMessageFragment.DurationGetter());
        audiosView.setDeleteListener(this);
        audiosView.setClickListener(this);


        recordButton = (RecordImageButton) view.findViewById(R.id.record_btn);
        recordButton.setFragment(this);
        recordButton.setRecordCallback(this);
        recordButton.setViewCallback(this);
        recordButton.setMaxSeconds(10*60);
        recordButton.setStartText(getString(R.string.action_start_recite));
        recordButton.setTipText(getString(R.string.action_end_tip_text));
        recordButton.setEndText(getString(R.string.action_end_recite));
        recordButton.setGetMusicClickListener(this);
        // backView is found and shown only when prepareLocalFile reports no local copy; otherwise
        // it stays null.
        if(prepareLocalFile()){
            backView = view.findViewById(R.id.back_view);
            backView.setOnClickListener(this);
            backView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Releases the play controller without clearing the field, forgets the playing URI and resets
     * the bubble's playback display; each step is guarded so it can run when nothing is playing.
     */
    protected synchronized void popFragment() {
        if (bubblePlayer != null) {
            bubblePlayer.release();
        }
        playingUri = null;
        if (playingBubble != null) {
            playingBubble.resetPlayback();
        }
        playingBubble = null;
    }
}
