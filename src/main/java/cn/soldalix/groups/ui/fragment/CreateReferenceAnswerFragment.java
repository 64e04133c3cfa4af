/*
 * Composes a reference answer made of text, images, recorded audio clips and files or videos, and
 * returns it to the calling activity as a serialized MediaContent plus a short summary string.
 * Arguments read in onCreate may carry an earlier answer, which restoreMessage rebuilds once the
 * views from onViewCreated exist. Images come from the SelectImages picker (request 1), files from
 * FileChooseMainTab (request 2), and audio from a record panel that the footer panel inflates on
 * demand. The image adapter's list, audios and messageFiles are shared state: the pickers and the
 * recorder fill them, the views show them, and attachMedia turns them into Media entries when the
 * Done button is pressed. Keyboard and footer-panel events are relayed between
 * DetectKeyboardRelativeLayout and DetectKeyboardFooterPanel.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.model.Audio;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.ui.FileChooseMainTab;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.DetectKeyboardFooterPanel;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.LongPressRecordImageButton;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.MessageFileListView;
import cn.soldalix.groups.ui.view.SwipeGestureDetector;
import cn.soldalix.groups.ui.view.EmojiSpanHelper.FaceParserFactory;
import cn.soldalix.groups.ui.view.BorderedImageSpan.ImageSpanTextWatcher;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridItemViewFactory;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.TopicSpans.TopicTextWatcher;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImageUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the single listener for the image grid, keyboard layout, footer panels, recorder, swipe
 * gestures, audio list and audio playback, so most of its methods are callbacks wired up in
 * onViewCreated and onPanelInflated.
 */
@FragmentName("CreateReferenceAnswerFragment")
public class CreateReferenceAnswerFragment extends BaseFragment implements View.OnClickListener,
        MemberGridView.OnGridItemClickListener, KeyboardCallback,
        DetectKeyboardFooterPanel.OnPanelInflateListener,
        DetectKeyboardFooterPanel.OnInflateListener, DetectKeyboardFooterPanel.OnPanelHideListener,
        AudioRecorder.SimpleRecordCallback, SwipeGestureDetector.SwipeListener, MessageAudiosView.AudioClickListener, MessageAudiosView.AudioDeleteListener, AudioBubbleView.AudioPlayController.PlayListener {


    /**
     * Local uri of the clip that is playing now, or null when nothing plays; onAudioClick compares
     * against it to toggle playback, and onAudioDelete uses it to stop a clip before removing it.
     */
    private String playingAudioUri;
    /**
     * Bubble whose animation was started for the current clip; stopAudioPlayback resets it and
     * clears this reference.
     */
    private AudioBubbleView audioBubbleView;
    /**
     * Created lazily on the first playable click; stopAudioPlayback releases it but keeps the
     * reference, and only onDestroyView sets it back to null.
     */
    private AudioBubbleView.AudioPlayController audioBubblePlayer;

    /**
     * Bound in onPanelInflated, so it stays null until the record panel has been opened once;
     * onPause cancels any recording through it.
     */
    private LongPressRecordImageButton recordButton;
    private TextView recordTipView;

    private FrameLayout opacityLayout;

    protected ScrollView scrollView;

    /**
     * Copy of keyboardVisible taken in onPause, so onStart can reopen the soft keyboard the user
     * had open.
     */
    private boolean keyboardShownOnPause;
    private boolean keyboardVisible;

    private View fileButton;

    /**
     * Parsed from the "text" argument in onCreate and consumed once by restoreMessage; it stays
     * null when the argument is missing or empty.
     */
    private cn.soldalix.groups.logic.transport.data.Message.MediaContent initialMessage;
    /**
     * Returned as the "json_string" extra; it holds the typed text when there is any, otherwise
     * the media labels that attachMedia concatenated.
     */
    private String jsonContent;

    protected FaceEditText editText;
    private MemberGridExtGridView imageGrid;
    private ImageGridAdapter imageAdapter;

    public String groupName;

    private View recordPanelView;
    private DetectKeyboardFooterPanel footerPanel;
    private DetectKeyboardRelativeLayout keyboardLayout;

    protected View voiceButton;

    private MessageAudiosView audioView;

    private MessageFileListView fileListView;
    /**
     * Files and videos chosen through the file picker or restored from initialMessage; an item
     * with type 1 is treated as video, any other type as a plain file.
     */
    private List<FileData.FileItem> messageFiles;

    /**
     * Recorded clips in recording order; null until the first recording or restore, and
     * onGestureStart refuses new recordings at 18 entries.
     */
    private ArrayList<Audio> audios;

    /**
     * Lets MessageAudiosView read each clip's duration as the value it displays.
     */
    private class AudioDurationGetter implements MessageAudiosView.AudioValueGetter<Audio> {

        @Override
        public long getValue(Audio o) {
            return o.getDuration();
        }
    }

    /**
     * Any message scrolls the ScrollView to the bottom so newly added audio or files become
     * visible; returning false lets the Handler's own handleMessage run as well.
     */
    public Handler scrollHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (scrollView != null) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
            return false;
        }
    });

    /**
     * Text is set only when non-empty, so an answer that has only attachments serializes without
     * content. attachMedia also refreshes jsonContent as a side effect, which onClick reads right
     * after this call.
     */
    private String buildTextContent() {
        cn.soldalix.groups.logic.transport.data.Message.MediaContent content =
                new cn.soldalix.groups.logic.transport.data.Message.MediaContent();
        if (!StringUtils.isEmpty(editText.getText().toString())) {
            content.setContent(StringUtils.nonNull(editText.getText().toString()));
        }
        attachMedia(content);
        String json = content.toJsonString();
        // An empty serialization collapses to "", which onClick treats as nothing to send.
        if(!StringUtils.isEmpty(json)){
            return json;
        }
        return "";
    }

    /**
     * Collects images, audio clips and files into one medias list in that order, skipping any
     * entry whose path is empty or whose file no longer exists. Each category present adds its
     * label string to builder, and that text becomes jsonContent.
     */
    private void attachMedia(cn.soldalix.groups.logic.transport.data.Message.MediaContent content) {
        StringBuilder builder = new StringBuilder();
        ArrayList<Media> medias = null;
        ArrayList<Image> images = null;
        if (imageAdapter != null) {
            images = imageAdapter.getImages();
        }
        // The image label is appended as soon as the list is non-empty, even if every image is
        // later skipped because its file is missing.
        if (images != null && !images.isEmpty()) {
            builder.append(getString(R.string.media_image));
            medias = new ArrayList<>();
            for (Image image : images) {
                // Image uris are resolved to real file paths through ImageUtils before existence
                // is checked.
                String path = ImageUtils.getFilePath(getActivity(), image.getLocalUri());
                if (StringUtils.isEmpty(path)) {
                    continue;
                }
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }
                Media media = new Media();
                media.setType("photo");
                media.setFilePath(file.getPath());
                media.setFileName(file.getName());
                // For photos and files the size field is the byte length as a decimal string.
                media.setSize(String.valueOf(file.length()));
                medias.add(media);
            }
            content.setMedias(medias);
        }
        if (audios != null && !audios.isEmpty()) {
            // Reusing the list created for images keeps every category in one list; setMedias is
            // called again with the same growing list.
            if (medias == null) {
                medias = new ArrayList<>();
            }
            builder.append(getString(R.string.media_audio));
            for (Audio audio : audios) {
                String localUri = audio.getLocalUri();
                if (StringUtils.isEmpty(localUri)) {
                    continue;
                }
                File file = new File(localUri);
                if (!file.exists()) {
                    continue;
                }
                Media media = new Media();
                media.setType("audio");
                media.setFilePath(file.getPath());
                media.setFileName(file.getName());
                // For audio the size field carries the recorded duration, not a byte count;
                // restoreMessage parses it back with Long.parseLong to rebuild the clip's
                // duration.
                media.setSize(String.valueOf(audio.getDuration()));
                media.setLocal("1");
                medias.add(media);
            }
            content.setMedias(medias);
        }
        if (messageFiles != null && !messageFiles.isEmpty()) {
            if (medias == null) {
                medias = new ArrayList<>();
            }
            // These flags are set only for files that exist, so a label appears only when at least
            // one file of that kind survives the filter.
            boolean hasVideo = false;
            boolean hasFile = false;
            for (FileData.FileItem fileItem : messageFiles) {
                String path = fileItem.getPath();
                if (StringUtils.isEmpty(path)) {
                    continue;
                }
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }
                Media media = new Media();
                if (fileItem.getType() == 1) {
                    media.setType("video");
                    hasVideo = true;
                } else {
                    media.setType("file");
                    hasFile = true;
                }
                media.setFilePath(file.getPath());
                media.setFileName(file.getName());
                media.setSize(String.valueOf(file.length()));
                media.setLocal("1");
                medias.add(media);
            }
            // Example: one existing video plus one existing document appends the video label and
            // then the file label; two documents append only the file label once.
            builder.append(hasVideo ? getString(R.string.media_video) : "");
            builder.append(hasFile ? getString(R.string.media_file) : "");
            content.setMedias(medias);
        }
        // When no label was added, jsonContent keeps whatever value it had before, which is null
        // on first use.
        if (!StringUtils.isEmpty(builder.toString())) {
            jsonContent = builder.toString();
        }
    }

    /**
     * Gives focus to editText when no EditText holds focus, then shows the soft keyboard 50 ms
     * later for whatever view is focused at that moment. The runnable checks getView again because
     * the fragment's view may have been destroyed during the delay.
     */
    private void showInputDelayed() {

        final View v = getView();
        if (v == null) {
            return;
        }

        View focusedView = v.findFocus();
        // If editText is also null, focusedView stays a non-EditText and no keyboard request is
        // scheduled.
        if (!(focusedView instanceof EditText)) {
            if (editText != null) {
                editText.requestFocus();
                focusedView = editText;
            }
        }

        if (focusedView instanceof EditText) {
            final View finalFocusView = focusedView;
            finalFocusView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View vw = getView();
                    if (vw == null) {
                        return;
                    }
                    View focusView = vw.findFocus();
                    if (focusView != null) {
                        focusView.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            }, 50);
        }
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController ap, String error) {
        // Playback stops only when the string reported as the error equals the uri that is
        // currently playing.
        if (StringUtils.isEqual(error, playingAudioUri)) {
            stopAudioPlayback();
        }
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController ap, String key, String error) {

    }

    /**
     * Synchronized with onAudioClick, so a click and a stop cannot interleave. Clearing
     * playingAudioUri lets the next click on the same clip start it again instead of toggling it
     * off, and the method is harmless to call when nothing is playing.
     */
    private synchronized void stopAudioPlayback() {
        if (audioBubblePlayer != null) {
            audioBubblePlayer.release();
        }

        playingAudioUri = null;

        if (audioBubbleView != null) {
            audioBubbleView.resetPlayback();
        }

        audioBubbleView = null;
    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController ap, String key, String id, String localUri) {

    }

    @Override
    public void onPanelShown(DetectKeyboardFooterPanel panel, View contentView, int dimension) {
        // Panel 2 is the one onPermissionsDenied opens together with the voice button, so the
        // button appears selected exactly while that panel is shown.
        voiceButton.setSelected(dimension == 2);
    }

    @Override
    public void onPanelInflated(DetectKeyboardFooterPanel panel, View panelView, int dimension, int viewStubId) {
        // The record panel is inflated from its stub on first use, so the button, its callbacks
        // and the tip view can only be bound here, not in onViewCreated.
        if (viewStubId == R.id.record_panel_stub) {
            recordPanelView = panelView;
            LongPressRecordImageButton button = (LongPressRecordImageButton) panelView.findViewById(R.id.press_to_record);

            // The button reports recording results to onRecordStop and its gestures to the swipe
            // callbacks of this fragment.
            button.setFragment(this);
            button.initTouchHelper();

            button.setSimpleRecordCallback(this);
            button.setViewCallback(this);
            recordButton = button;
            recordTipView = (TextView) panelView.findViewById(R.id.record_tip);
        }
    }

    /**
     * Plays the clicked audio, or stops playback when it is already playing or cannot be played.
     */
    @Override
    public synchronized void onAudioClick(MessageAudiosView messageView, View parent, View contentId, Object audioUri) {

        // The object passed as audioUri is the Audio item itself, as supplied to audioView through
        // setAudios.
        Audio audio = (Audio) audioUri;
        if (audio == null) {
            stopAudioPlayback();
            return;
        }
        String uri = audio.getLocalUri();
        // Clicking the clip that is already playing stops it, and an empty uri or a missing file
        // stops whatever plays instead of starting anything.
        if (StringUtils.isEmpty(uri) || uri.equals(playingAudioUri)
                || !FileUtil.isFileExists(uri)) {
            stopAudioPlayback();
            return;
        }

        if (audioBubblePlayer == null) {
            audioBubblePlayer = new AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        // One controller is reused for every clip; the uri and bubble are recorded after play so
        // later callbacks and clicks can match them.
        audioBubblePlayer.play(uri, null, null, null);
        playingAudioUri = uri;
        audioBubbleView = (AudioBubbleView) contentId;
        audioBubbleView.startAnimation();
    }


    @Override
    public void onAudioDelete(MessageAudiosView messageView, View parent, Object audioUri) {
        if (audioUri == null)
            return;
        Audio audio = (Audio) audioUri;

        // Stop before removing, otherwise playback would continue for a clip that no longer
        // appears in the list.
        if (playingAudioUri != null && playingAudioUri.equals(audio.getLocalUri())) {
            stopAudioPlayback();
        }

        if (audios != null)
            audios.remove(audio);

        audioView.removeAudio(parent);
    }

    @Override
    public void onGestureEnd(SwipeGestureDetector detector) {
        if (recordTipView != null) {
            recordTipView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTap(SwipeGestureDetector detector, long duration) {
        if (recordTipView != null) {
            recordTipView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSwipeDown(SwipeGestureDetector detector) {

    }

    @Override
    public void onSwipeUp(SwipeGestureDetector detector) {

    }

    @Override
    public void onRecordStop(AudioRecorder recordManager, String filepath, long recordTime, boolean success) {
        File file = new File(filepath);
        // The success flag is not consulted; a missing or zero-length file is the only reason a
        // recording is rejected.
        if (!file.exists() || file.length() < 1) {
            showShortToast(R.string.chat_record_file_incorrect);
            return;
        }

        Audio audio = new Audio();
        audio.setLocalUri(filepath);
        audio.setDuration(recordTime);

        if (audios == null) {
            audios = new ArrayList<Audio>();
        }
        // Appended to the end, so clips keep recording order; the view is refreshed from the whole
        // list and then scrolled to the bottom.
        audios.add(audio);

        audioView.setAudios(audios, true, false);
        scrollHandler.sendEmptyMessage(0);
    }

    @Override
    public void onLayoutChanged(boolean editTextHasText, int l, int t, int r, int b) {
        if (footerPanel != null) {
            // Layout changes are forwarded so the footer panel can resize itself against the
            // keyboard.
            footerPanel.onLayoutChanged(editTextHasText, l, t, r, b);
        }
    }

    @Override
    public boolean onKeyboardHidden(int originalKeyCode) {
        keyboardVisible = false;
        // Reports the event as handled when there is no footer panel; otherwise the panel decides.
        return footerPanel == null || footerPanel.onKeyboardHidden(originalKeyCode);
    }

    /**
     * action 1 switches to edit mode, 0 opens the image picker,
     * 2 views the images or, in edit mode, removes the clicked one.
     */
    @Override
    public boolean onGridItemClick(MemberGridView view, int position, int action, View itemView, Object extra) {
        // Bit 4 of the grid flags marks edit mode, in which the adapter shows delete badges; bit 2
        // is set by updateImages while images exist. The chosen value is applied at the end by
        // setFlags.
        int flag;
        if (action == 1) {
            flag = view.getFlags();
            flag |= 4;
        } else if (action == 0) {
            pickImages();
            return false;
        } else if (action == 2) {
            flag = view.getFlags();
            // Outside edit mode, a click on an item opens the full-screen viewer at that position,
            // built from every image's local uri.
            if ((flag & 4) == 0) {
                ArrayList<Image> images = null;
                if (imageAdapter != null) {
                    images = imageAdapter.getImages();
                }
                if (images != null && !images.isEmpty()) {
                    ArrayList<ViewImage> viewImages = new ArrayList<ViewImage>();
                    for (Image image : images) {
                        ViewImage viewImage = new ViewImage();
                        viewImage.setLocalUri(image.getLocalUri());
                        viewImages.add(viewImage);
                    }
                    startActivity(ViewImages.newIntentForImages(getActivity(), viewImages, position));
                    return true;
                }
                return false;
            }
            if (imageAdapter == null) {
                return false;
            }
            ArrayList<Image> images = imageAdapter.getImages();
            if (images == null) {
                return false;
            }
            // In edit mode, extra is the clicked image and is removed from the adapter's own list.
            // Example: with two images, deleting one leaves one and only refreshes the grid;
            // deleting the last clears bits 2 and 4, leaving edit mode.
            images.remove(extra);
            if (images.size() >= 1) {
                view.refresh();
                return false;
            }
            flag &= ~2;
            flag &= ~4;
        } else {
            return false;
        }
        view.setFlags(flag);
        return false;
    }

    @Override
    public void onKeyboardShown(int height) {
        // Tracked so onPause can remember whether the keyboard was open.
        keyboardVisible = true;
        if (footerPanel != null) {
            footerPanel.onKeyboardShown(height);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // When the record panel is on screen the keyboard is brought back; otherwise the keyboard
        // is hidden and panel 2 is opened with the voice button selected.
        if (recordPanelView != null && recordPanelView.getVisibility() == View.VISIBLE) {
            showSoftInputForFocus();
        } else {
            KeyboardUtils.hideSoftInput(getActivity(), getView());
            footerPanel.hidePanels();
            footerPanel.showPanel(2);
            voiceButton.setSelected(true);
        }
    }

    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController ap, String audioId) {
        // Playback end resets the bubble and clears the current uri, so the same clip can be
        // played again with one click.
        stopAudioPlayback();
    }

    @Override
    public void onPanelHidden(DetectKeyboardFooterPanel panel, View contentView, int dimension) {
        if (dimension == 2) {
            voiceButton.setSelected(false);
        }
    }

    @Override
    public boolean onGestureStart(SwipeGestureDetector detector) {
        // Any playing clip is stopped before a new recording can start.
        stopAudioPlayback();
        // At 18 clips the gesture returns true after the limit notice; otherwise the tip is hidden
        // while recording and false is returned.
        if (audios != null && audios.size() >= 18) {
            KeyboardUtils.notifyLimitReached((ViewGroup) recordPanelView);
            return true;
        }
        if (recordTipView != null)
            recordTipView.setVisibility(View.INVISIBLE);
        return false;
    }

    /**
     * Appends newly selected picker paths to the current image list, skipping paths already
     * present and files that no longer exist. Paths the user deselected in the picker are not
     * removed here; only additions are made.
     */
    protected void handleSelectedImages(Intent intent) {
        if (intent == null) {
            return;
        }

        String[] selectedPaths = intent.getStringArrayExtra("selected_paths");

        ArrayList<Image> list = null;
        if (imageAdapter != null) {
            list = imageAdapter.getImages();
        }

        if (selectedPaths != null && selectedPaths.length > 0) {
            // noEmpty is computed once: when the list started empty, paths in this batch are not
            // compared with one another; otherwise each path is checked against the growing list.
            boolean noEmpty = list != null && !list.isEmpty();
            for (String path : selectedPaths) {
                if (noEmpty) {
                    boolean isSelect = false;
                    for (Image image : list) {
                        if (image.getLocalUri().equals(path)) {
                            isSelect = true;
                            break;
                        }
                    }

                    if (isSelect) {
                        continue;
                    }
                }

                File f = new File(path);
                if (f.exists()) {
                    Image image = new Image();
                    image.setLocalUri(path);
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(image);
                }
            }
        }
        // With no adapter yet and nothing to show, the grid is left untouched rather than getting
        // an empty adapter.
        if (imageAdapter == null && (list == null || list.isEmpty())) {
            return;
        }

        updateImages(list);
    }

    /**
     * The first non-null call creates the adapter and attaches it to the grid; later calls swap
     * the list and refresh. Flags are then synced: an empty list clears bits 2 and 4, and a
     * non-empty list in neither mode gets bit 2. Without imageGrid nothing is stored at all.
     */
    private synchronized void updateImages(ArrayList<Image> images) {
        if (imageGrid == null) {
            return;
        }
        if (imageAdapter == null) {
            imageAdapter = new ImageGridAdapter(getActivity());
            imageAdapter.setImages(images);
            imageGrid.setMembers(imageAdapter);

        } else {
            imageAdapter.setImages(images);
            imageGrid.refresh();
        }

        int flags = imageGrid.getFlags();
        if (images == null || images.isEmpty()) {
            if ((flags & 4) != 0
                    || (flags & 2) != 0) {
                flags &= ~4;
                flags &= ~2;
                imageGrid.setFlags(flags);
            }
        } else {
            if ((flags & 4) == 0
                    && (flags & 2) == 0) {
                flags |= 2;
                imageGrid.setFlags(flags);
            }
        }
        if (editText != null) {
            // Focus returns to the text field 50 ms later, once the grid has been updated.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    editText.requestFocus();
                }
            }, 50);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only when the footer panel handles it, for example by closing an open
        // panel.
        return footerPanel != null && footerPanel.onBackPressed();
    }

    /**
     * Opens the image picker with the current paths preselected, camera capture enabled and at
     * most 9 images; the result returns through onActivityResult with request code 1.
     */
    private void pickImages() {
        ArrayList<Image> images = null;
        if (imageAdapter != null) {
            images = imageAdapter.getImages();
        }

        List<String> list = null;
        if (images != null && !images.isEmpty()) {
            list = new ArrayList<>();
            for (Image image : images) {
                list.add(image.getLocalUri());
            }
        }

        // An empty selection is passed as null rather than as an empty array.
        String[] selectedImages = list == null || list.isEmpty() ? null : list.toArray(new String[list.size()]);
        Intent intent = SelectImages.createIntentWithPaths(getActivity(), selectedImages);
        SelectImages.setCaptureEnabled(intent, true);
        SelectImages.setMaxCount(intent, 9);
        startActivityForResult(intent, 1);
    }

    /**
     * Rebuilds text, images, audio clips and files from initialMessage. Each media's getFileId
     * value is used as its local path, and entries that are null, have an empty path or do not
     * point to an existing regular file are dropped.
     */
    private void restoreMessage() {
        if (initialMessage != null) {
            editText.setText(StringUtils.nonNull(initialMessage.getContent()));
            List<Media> medias = initialMessage.getMedias();
            if (medias != null && !medias.isEmpty()) {
                if (medias != null && !medias.isEmpty()) {
                    ArrayList<Image> imageList = null;
                    ArrayList<Audio> audioList = null;
                    ArrayList<FileData.FileItem> fileItemList = null;
                    for (Media m : medias) {
                        if (m == null) {
                            continue;
                        }
                        String path = m.getFileId();
                        if (StringUtils.isEmpty(path)) {
                            continue;
                        }
                        File file = new File(path);
                        if (!file.exists() || !file.isFile()) {
                            continue;
                        }
                        String type = m.getType();
                        String filePath = m.getFileId();
                        if ("photo".equals(type)) {
                            if (imageList == null) {
                                imageList = new ArrayList<Image>();
                            }
                            Image image = new Image();
                            image.setLocalUri(filePath);
                            imageList.add(image);
                        } else if ("audio".equals(type)) {
                            if (audioList == null) {
                                audioList = new ArrayList<Audio>();
                            }
                            Audio audio = new Audio();
                            audio.setLocalUri(filePath);
                            if (!StringUtils.isEmpty(m.getSize())) {
                                // The stored size is parsed as the clip duration; a non-numeric
                                // value makes Long.parseLong throw NumberFormatException.
                                audio.setDuration(Long.parseLong(m.getSize()));
                            }
                            audioList.add(audio);
                        } else if ("video".equals(type) || "file".equals(type)) {
                            if (fileItemList == null) {
                                fileItemList = new ArrayList<FileData.FileItem>();
                            }
                            FileData.FileItem fileItem = new FileData.FileItem();
                            fileItem.setPath(path);
                            fileItem.setName(file.getName());

                            // Only a video gets type 1; a plain file keeps the default type of a
                            // new FileItem.
                            fileItem.setSize(m.getLocalFileSize());
                            if ("video".equals(type)) {
                                fileItem.setType(1);
                            }
                            fileItemList.add(fileItem);
                        }
                    }
                    // Each restored list is applied only when its view exists, so a missing view
                    // silently drops that kind of media.
                    if (imageList != null && imageGrid != null) {
                        updateImages(imageList);
                    }
                    if (audioList != null && audioView != null) {
                        audios = audioList;
                        audioView.setAudios(audios, true, false);
                    }

                    if (fileItemList != null && fileListView != null) {
                        messageFiles = fileItemList;
                        fileListView.setDataList(messageFiles);
                    }
                }
            }
        }
    }

    /**
     * Shows the keyboard immediately for editText, but only while it is enabled.
     */
    private void showInputMethod() {
        if (editText != null && editText.isEnabled()) {
            if (!editText.isFocused()) {
                editText.requestFocus();
            }

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Same focus rule as showInputDelayed, but the keyboard is requested at once instead of after
     * a delay.
     */
    private void showSoftInputForFocus() {
        final View v = getView();
        if (v == null) {
            return;
        }

        View focusedView = v.findFocus();
        if (!(focusedView instanceof EditText)) {
            if (editText != null) {
                editText.requestFocus();
                focusedView = editText;
            }
        }

        if (focusedView instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(focusedView, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_message, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated has bound editText, imageGrid, audioView and fileListView,
        // which restoreMessage depends on.
        restoreMessage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are left to the base class without touching any list.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1:
                handleSelectedImages(data);
                break;
            case 2:
                // The file picker returns its whole selection as FileItemList JSON in "text"; an
                // empty result leaves messageFiles unchanged and only reopens the keyboard.
                String result = data.getStringExtra("text");
                if (StringUtils.isEmpty(result)) {
                    showInputDelayed();
                    return;
                }
                FileData.FileItemList list = FileData.FileItemList.fromJson(result);
                // Unlike images, the file list is replaced wholesale, since the picker was given
                // the current selection when it was opened.
                messageFiles = list == null ? null : list.getItems();
                if (fileListView != null)
                    fileListView.setDataList(messageFiles);

                scrollHandler.sendEmptyMessage(0);
                showInputDelayed();
                if (editText != null) {
                    editText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            editText.requestFocus();
                        }
                    }, 50);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // While the opacity layer is visible, the first click anywhere only dismisses it and shows
        // the keyboard.
        if (opacityLayout != null && opacityLayout.getVisibility() == View.VISIBLE) {
            opacityLayout.setVisibility(View.GONE);
            showSoftInputForFocus();
            return;
        }
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:
                // Done: an empty serialization sends nothing. Otherwise "text" carries the JSON
                // and "json_string" the typed text, or the media summary that buildTextContent has
                // just refreshed when the text field is empty.
                String result = buildTextContent();
                if (StringUtils.isEmpty(result)) {
                    return;
                }
                Intent data = new Intent();
                data.putExtra("text", result);

                if (!StringUtils.isEmpty(editText.getText().toString())) {
                    jsonContent = editText.getText().toString();
                }
                data.putExtra("json_string", jsonContent);

                setResultAndFinish(data);
                break;
            case R.id.pick_image:
                pickImages();
                break;
            case R.id.record:
                // Requests microphone permission before recording; a refusal comes back through
                // onPermissionsDenied.
                PermissionManager pm = PermissionManager.getInstance();
                pm.setFinishOnCancel(false);
                pm.requestPermissionsFragment(this, "android.permission.RECORD_AUDIO");
                break;
            case R.id.text_wrapper:
                showInputMethod();
                break;
            case R.id.content:
                // Taps on the content area open the keyboard only while the answer has no images,
                // audio or files.
                if (imageAdapter != null && imageAdapter.getCount() >= 1) {
                    return;
                }
                if (audios != null && !audios.isEmpty()) {
                    return;
                }
                if (messageFiles != null && !messageFiles.isEmpty()) {
                    return;
                }
                showInputMethod();
                break;
            case R.id.file:
                String text = null;
                // The current files are passed as JSON so the picker can preselect them; the
                // result arrives with request code 2.
                if (messageFiles != null && !messageFiles.isEmpty()) {
                    FileData.FileItemList l = new FileData.FileItemList();
                    l.setItems(messageFiles);
                    text = l.toJson();
                }

                Intent fileIntent = FileChooseMainTab.newIntent(getActivity(), getString(R.string.select_file_title), text);
                startActivityForResult(fileIntent, 2);
                break;
            case R.id.opacity_view:
                if (opacityLayout != null && opacityLayout.getVisibility() == View.VISIBLE) {
                    opacityLayout.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Only group_name and text are kept: the group name becomes the subtitle, and text is
        // parsed into initialMessage.
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupName = bundle.getString("group_name");
            bundle.getString("group_type");
            bundle.getString("message_type");

            String text = bundle.getString("text");
            if (!StringUtils.isEmpty(text)) {
                initialMessage = cn.soldalix.groups.logic.transport.data.Message.MediaContent.fromJsonString(text);
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the same list instance that audioView was given, then releases and drops the
        // player so a recreated view starts fresh.
        if (audios != null) {
            audios.clear();
        }

        if (audioBubblePlayer != null) {
            audioBubblePlayer.release();
            audioBubblePlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (recordButton != null) {
            // Cancels any recording that is in progress so it does not keep running while the
            // fragment is paused.
            recordButton.cancelRecording();
        }

        keyboardShownOnPause = keyboardVisible;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (keyboardShownOnPause) {
            showInputDelayed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback is stopped whenever the fragment leaves the screen.
        stopAudioPlayback();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adjust-resize lets the keyboard shrink the layout, and the hidden state keeps it closed
        // when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        UIAction.setTitleRes(this,R.string.publish_homework_reference_answer);
        UIAction.setSubTitleText(this,StringUtils.nonNull(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        keyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        keyboardLayout.setCallback(this);

        // Keyboard detection switches to measure passes before KitKat, without translucent status,
        // or when no notch adjustment applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !AppConfig2.TRANSLUCENT_STATUS || !shouldAdjustNotch()) {
            keyboardLayout.setDetectOnMeasure(true);
        }
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        editText = (FaceEditText) view.findViewById(R.id.text);
        editText.setFaceSize(FaceParserFactory.getFaceSize(getActivity()));
        editText.addTextChangedListener(new ImageSpanTextWatcher(getActivity()));
        editText.addWatcher();
        editText.addTextChangedListener(new TopicTextWatcher(getActivity()));
        editText.addTextChangedListener(new MentionUtils.MentionTextWatcher(getActivity()));
        editText.setHint(R.string.publish_homework_reference_answer_hint);

        imageGrid = (MemberGridExtGridView) view.findViewById(R.id.image_grid);
        if (imageGrid != null) {
            // Grid item factory: view type 1 uses the delete icon, type 0 the add icon, and any
            // other type gets no icon (0).
            imageGrid.setOtherItemViewFactory(new MemberGridItemViewFactory() {
                @Override
                protected int getLayoutRes(int viewType) {
                    return R.layout.publish_message_images_grid_image_item;
                }

                @Override
                protected int getIconRes(int viewType) {
                    if (viewType == 1) {
                        return R.drawable.ic_images_edit_grid_delete;
                    } else if (viewType == 0) {
                        return R.drawable.ic_images_edit_grid_add;
                    }
                    return 0;
                }

                @Override
                protected ImageView getImageView(android.view.View v) {
                    return (ImageView) v.findViewById(R.id.image);
                }
            });
            imageGrid.setOnGridItemClickListener(this);
            imageGrid.setInScrollContainer(true);
            imageGrid.setClickable(true);
        }

        View v = view.findViewById(R.id.text_wrapper);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = view.findViewById(R.id.content);
        if (v != null) {
            v.setOnClickListener(this);
        }
        opacityLayout = (FrameLayout) view.findViewById(R.id.opacity_view);
        if (opacityLayout != null)
            opacityLayout.setOnClickListener(this);

        // The shared publish layout's face, mention, tag, apps and visibility controls are hidden
        // because this screen only offers images, files and voice.
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        view.findViewById(R.id.apps).setVisibility(View.GONE);
        view.findViewById(R.id.visual_range).setVisibility(View.GONE);
        view.findViewById(R.id.pick_image).setOnClickListener(this);
        fileButton = view.findViewById(R.id.file);
        if (fileButton != null) {
            fileButton.setOnClickListener(this);

        }
        voiceButton = view.findViewById(R.id.record);
        voiceButton.setOnClickListener(this);
        footerPanel = (DetectKeyboardFooterPanel) view.findViewById(R.id.panels);
        footerPanel.setOnInflateListener(this);
        footerPanel.setOnShowListener(this);
        footerPanel.setOnHideListener(this);

        footerPanel.setDetectKeyboardRelativeLayout(keyboardLayout);

        audioView = (MessageAudiosView) view.findViewById(R.id.audios);
        if (audioView != null) {
            audioView.setValueGetter(new AudioDurationGetter());
            audioView.setDeleteListener(this);
            audioView.setClickListener(this);
        }

        fileListView = (MessageFileListView) view.findViewById(R.id.file_list);
        if (fileListView != null) {
            fileListView.setInScrollContainer(true);
        }
    }

    /**
     * Holds the image list by reference: getImages returns the very list that handleSelectedImages
     * and onGridItemClick modify. A delete badge is shown on every item while grid flag bit 4
     * (edit mode) is set.
     */
    private class ImageGridAdapter extends MemberGridAdapter {

        private LayoutInflater inflater;
        private ArrayList<Image> images;

        public ImageGridAdapter(Context context) {
            // getView inflates with this inflater, not with the one the grid passes in.
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {

            ImageViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.publish_message_images_grid_image_item, parent, false);
                holder = new ImageViewHolder();
                convertView.setTag(holder);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.deleteView = (ImageView) convertView.findViewById(R.id.del);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }
            Image image = (Image) getItem(position);

            ImageLoaderUtils.displayImageWithoutOptions(holder.imageView, image.getLocalUri());
            if ((getFlags() & 4) != 0) {
                holder.deleteView.setVisibility(View.VISIBLE);
            } else {
                holder.deleteView.setVisibility(View.GONE);
            }
            return convertView;
        }

        public void setImages(ArrayList<Image> images) {
            this.images = images;
        }

        public ArrayList<Image> getImages() {
            return images;
        }

        @Override
        public int getCount() {
            // A null list counts as zero items, so getItem is never reached before setImages is
            // called.
            return images != null ? images.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        /**
         * Caches an item's image and delete badge views so recycled cells skip findViewById.
         */
        class ImageViewHolder {
            public ImageView imageView;
            public ImageView deleteView;
        }
    }
}
