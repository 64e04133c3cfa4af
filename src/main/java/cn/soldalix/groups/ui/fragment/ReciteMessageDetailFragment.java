/*
 * Shows a parent message and lets the user record spoken recitations as audio clips, play them
 * back, delete them and submit them as a reply. Each finished recording is added to audioList and
 * shown in audiosView. Playback goes through one shared AudioPlayController, with playingUri and
 * playingBubble marking the clip now playing; popFragment stops playback and clears both.
 * Submitting builds a Message from the recorded files and hands it to a MediaUploader, which
 * reports progress and results back here. After upload the message is saved, and a success
 * response closes this screen and opens the message search list filtered to this parent.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.model.Audio;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.DetectKeyboardFooterPanel;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.MessageHeaderView;
import cn.soldalix.groups.ui.view.RecordImageButton;
import cn.soldalix.groups.ui.view.SwipeGestureDetector;
import cn.soldalix.groups.utils.Cancelable;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MediaUploader;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;

@FragmentName("ReciteMessageDetailFragment")
public class ReciteMessageDetailFragment extends BaseFragment implements View.OnClickListener,
										    MessageAudiosView.AudioClickListener,
										    MessageAudiosView.AudioDeleteListener,
										    AudioBubbleView.AudioPlayController.PlayListener,
										    DetectKeyboardFooterPanel.OnPanelInflateListener,
										    AudioRecorder.SimpleRecordCallback,
										    SwipeGestureDetector.SwipeListener,
										    DetectKeyboardFooterPanel.OnInflateListener,
										    DialogInterface.OnDismissListener,
										    Cancelable,
										    MediaUploader.UploadCallback {

	private String groupId;
	private String groupNumber;
	private String groupName;
	private String groupType;
	private String msgId;
	private boolean fromVc;
	
	private MessageHeaderView headerView;
	private MessageAudiosView audiosView;
    private ArrayList<Audio> audioList;
	private AudioBubbleView.AudioPlayController audioPlayCtrl;
	/**
	 * Local file path of the clip now playing, or null when nothing plays; tapping the same clip
	 * again compares against it to stop instead of restarting.
	 */
	private String playingUri;
	/**
	 * Bubble whose animation runs for the current clip, reset when playback stops.
	 */
	private AudioBubbleView playingBubble;
	private DetectKeyboardFooterPanel footerPanel;
    private View sectionView;
    private ScrollView scrollView;
    private MessageDialog submitDialog;
	private MediaUploader submitTask;
    /**
     * Message being submitted, and its upload position; the upload callbacks keep both so a later
     * submit task can be built from them.
     */
    private Message message;
    private int position = 0;
	private View recordPanelView;


	@Override
	public boolean onBackPressed() {
        // Only asks for confirmation when at least one recording exists; with an empty or null
        // list, false lets the default back handling run.
        if (finishActivity()) {
			submitDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
			submitDialog.show();
			return true;
		} 
		return false;
	}

    private boolean finishActivity() {
        return audioList != null && !audioList.isEmpty();
    }


	@Override
	@Nullable
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recite_message,container,false);
	}
	
	@Override
	public void onUploadComplete(Message msg, int position) {
        this.message = msg;
        this.position = position;
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext()).
                saveMessage(this.message, getCurrentUserId(), new WeakRefResponseListener(this));
	}

	private void createSubmitTask() {
        // Releases any previous uploader first, so only one submit task holds the message at a
        // time.
        if (this.submitTask != null) {
            this.submitTask.release();
        }
        this.submitTask = new MediaUploader(getActivity(), this.message,
                this.position, this);
	}
	
	@Override
	public void onPlayError(AudioBubbleView.AudioPlayController controller, String uri) {
		// Only an error on the clip now playing stops playback; errors for other URIs are ignored.
		if (StringUtils.isEqual(uri, playingUri)) {
            popFragment();
        }
	}

	@Override
	public void onDownloadFailed(AudioBubbleView.AudioPlayController controller, String uri, String msg) {

	}

	@Override
	public void onPanelShown(DetectKeyboardFooterPanel detectKeyboardFooterPanel, View view, int i) {

	}

	@Override
	public void onDownloadSucceeded(AudioBubbleView.AudioPlayController controller,
			String uri, String localUri, String msg) {
	}

	@Override
	public void onPanelInflated(DetectKeyboardFooterPanel detectKeyboardFooterPanel, View view,
			int type, int inflatedId) {
		// Only the record panel stub is configured; other inflated panels are left as they are.
		if (inflatedId == R.id.record_panel_stub) {
			recordPanelView = view;
			RecordImageButton b = (RecordImageButton) view.findViewById(R.id.record_btn);
            b.setFragment(this);
			b.setSimpleRecordCallback(this);
            b.setViewCallback(this);
            // Recording is capped at 10 * 60 = 600 seconds.
            b.setMaxSeconds(10 * 60);
            b.setStartText(getString(R.string.action_start_recite));
            b.setTipText(getString(R.string.action_end_tip_text));
            b.setEndText(getString(R.string.action_end_recite));
		}
	}
	
	@Override
	public void onAudioClick(MessageAudiosView audiosView, View bubble, View body, Object obj) {
		Audio audio = (Audio) obj;
        // A null item still stops whatever is playing.
        if (audio == null) {
            popFragment();
			return;
		}

		String uri = audio.getLocalUri();
        // Stops and returns when the path is empty, the file is gone, or the clip is already
        // playing, so a second tap on the same bubble acts as stop.
        if (StringUtils.isEmpty(uri) || (uri.equals(playingUri)) || (!FileUtil.isFileExists(uri))) {
            popFragment();
			return;
		}

		if (audioPlayCtrl == null) {
			audioPlayCtrl = new AudioBubbleView.AudioPlayController(getActivity(), this);
		}

        // Stops the previous clip and resets its bubble before the new one starts, so only one
        // bubble animates.
        popFragment();

        audioPlayCtrl.play(uri, null, null, null);
        playingUri = uri;
		playingBubble = (AudioBubbleView) body;
        playingBubble.startAnimation();
	}
	
	@Override
	public void onAudioDelete(MessageAudiosView audiosView, View bubble, Object obj) {
        if (obj == null) {
            return;
        }

        Audio audio = (Audio) obj;
		// Deleting the clip now playing stops playback before its view is removed.
		if (playingUri != null && playingUri.equals(audio.getLocalUri())) {
            popFragment();
		}

		if (this.audioList != null) {
			this.audioList.remove(audio);
        }

        this.audiosView.removeAudioView(bubble);
	}
	
	
	@Override
	public void onGestureEnd(SwipeGestureDetector d) {
	}
	
	@Override
	public void onTap(SwipeGestureDetector d, long down) {
       
	}
	
	@Override
	public void onRecordStop(AudioRecorder manager, String filePath, long duration, boolean cancel) {
		
		File file = new File(filePath);
		// A missing or zero-length file means nothing usable was recorded, so the clip is not
		// added.
		if (!file.exists() || (file.length() < 1)) {
			showShortToast(R.string.chat_record_file_incorrect);
			return;
		}
		
		Audio audio = new Audio();
		audio.setLocalUri(filePath);
		audio.setDuration(duration);
		if (this.audioList == null) {
			this.audioList = new ArrayList<Audio>();
		}
		
		audioList.add(audio);
		// The whole list is passed again, so the view shows every recording, the new one included.
		audiosView.setAudios(audioList, true, false);
		Handler handler = new Handler();
        // Posting defers the scroll to a later pass of the main loop, so the new bubble is in
        // place before scrolling to the bottom.
        handler.post(new Runnable() {

					@Override
					public void run() {
						if (scrollView != null) {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					}
				});
        sectionView.setVisibility( View.VISIBLE);
	}
	
	@Override
	public void onUploadFailed(Message message, int position) {
		// Keeps the failed message and position so another submit can reuse them.
		showShortToast(R.string.action_failed);
		dismissProgress();
		this.position = position;
		this.message = message;
	}
	
	@Override
	public void onPlayComplete(AudioBubbleView.AudioPlayController controller, String uri) {
        popFragment();
	}
	
	
	@Override
	public boolean onGestureStart(SwipeGestureDetector d) {
        // Any new gesture on the record button stops playback first.
        popFragment();

        final int audioListSize = 18;
        final  int recordLimit = 5;
        // With exactly five recordings a toast is shown and true is returned; with fewer, false is
        // returned.
        if ((audioList != null) && (audioList.size() == recordLimit)) {
            showShortToast(R.string.rectite_message_over_load);
            return true;
        }
        if ((audioList != null) && (audioList.size() >= audioListSize)) {
            KeyboardUtils.hideSoftInput((ViewGroup) recordPanelView);
            return true;
        }
        return false;
	}

	@Override
	public void onResponse(Response r) {
		// Responses arriving after the fragment is detached are dropped.
		if(!isAdded())
			return;
		
		if(r.getRequestInfo().getRequestId() != R.id.submit_message) {
			super.onResponse(r);
			return;
		}
		
		dismissProgress();
		
		BaseResp resp = (MessageResp) r.getData();
		// Only code 1 counts as success; any other code or a missing body just leaves the screen
		// open with the progress dismissed.
		if (resp == null || resp.getCode() != 1) {
			return;
		}
		setResultAndFinish(new Intent());
        SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
        // Opens the search list for category 7 under the same parent message.
        options.setCategory(7);
        options.setParentId(msgId);
        Intent intent = null;
        // When opened from the VC path, a local broadcast announces the submit and the VC variant
        // of the search screen is used.
        if (fromVc) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS"));
            intent = NormalActivity.getVcSearchMessageIntent(getActivity(), options);
        } else {
            intent = NormalActivity.getSearchMessageIntent(getActivity(), options);
        }
        startActivity(intent);
	}

	@Override
	public void onSwipeUp(SwipeGestureDetector d) {

	}

	@Override
	public void onProgress(int progress) {
        // The uploader's progress value fills the format string of the progress dialog.
        showProgress(getString(R.string.submitting_data_fmt, progress), false);
	}

	@Override
	public void onSwipeDown(SwipeGestureDetector d) {

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Header content is bound here, after onViewCreated has set headerView and onCreate has
		// read the ids.
		headerView.bindFromLocal(this, getCurrentUserId(), msgId, groupId, groupNumber, groupName, groupType);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
		}else if(id == R.id.title_right_img_btn) {
			// Submitting with no recordings does nothing.
			if(audioList == null || audioList.isEmpty()) {
				return;
			}
			if (audioList == null || audioList.isEmpty()) {
				return;
			}

			ArrayList<Media> mediaList = new ArrayList<Media>();
            Message msg = new Message();

			// Entries whose path is empty or whose file no longer exists are skipped, so mediaList
			// may hold fewer items than audioList.
			for (Audio audio : audioList) {
				String filePath = audio.getLocalUri();
                if (StringUtils.isEmpty(filePath)) {
                    continue;
                }
				File file = new File(filePath);
                if (!file.exists()) {
                    continue;
                }
                Media img = new Media();
                img.setType("audio");
                img.setFileId(file.getPath());
                img.setFileName(file.getName());
                // The size field carries the clip duration as text.
                img.setSize(String.valueOf(audio.getDuration()));
                mediaList.add(img);
			}
            msg.setMedias(mediaList);
            msg.setType("1060");
            // Long.parseLong throws NumberFormatException if msgId is null or not numeric, so the
            // arguments must carry a numeric msg_id.
            msg.setParentId(Long.parseLong(msgId));
            Utility.fillSenderInfo(msg);
            msg.setGroupId(groupNumber);
            Utility.fillSenderInfo(msg);
            Utility.fillUserInfo(getActivity(), msg, groupNumber, getCurrentUserId());
            this.message = msg;
			// The loading dialog stays until onUploadFailed or the submit response dismisses it.
			showLoadingWithId(R.string.submitting_data, false);
			createSubmitTask();
		}
	}
 

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are required; a missing bundle makes the reads below throw.
		Bundle b = getArguments();
		groupId = b.getString("group_id");
		groupNumber = b.getString("group_number");
		groupName = b.getString("group_name");
		groupType = b.getString("group_type");
		msgId = b.getString("msg_id");
		// from_vc defaults to false when absent.
		fromVc = b.getBoolean("from_vc", false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(audioPlayCtrl != null)
			audioPlayCtrl.release();
		if (headerView != null) {
			headerView.releaseResources();
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (headerView != null) {
			headerView.releaseResources();
		}
		if (audioList != null) {
			audioList.clear();
		}
        if (submitTask != null) {
            submitTask.release();
        }
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {

	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.home_work_online_recite);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(this.groupName));
		UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
		UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
		scrollView = (ScrollView)view.findViewById(R.id.scroll_view);
		headerView = (MessageHeaderView)view.findViewById(R.id.message_header_view);
		// Reuses a controller that already exists, so the header and the audio list share one
		// player.
		if (audioPlayCtrl == null) {
			audioPlayCtrl = new AudioBubbleView.AudioPlayController(getActivity(), this);
		}
		headerView.setAudioPlayCtrl(audioPlayCtrl);
        sectionView = headerView.findViewById(R.id.section);
		audiosView = (MessageAudiosView)view.findViewById(R.id.audios);
		// The audio list reads each item's value through this getter, which gives the clip
		// duration.
		audiosView.setValueGetter(new DurationValueGetter());
		audiosView.setDeleteListener(this);
		audiosView.setClickListener(this);
		
		footerPanel = (DetectKeyboardFooterPanel)view.findViewById(R.id.panels);
		footerPanel.setOnInflateListener(this);
		footerPanel.init();
		footerPanel.showPanel(0);
        sectionView.setVisibility(View.VISIBLE);
	}
	
	// Stops the current playback and resets the playing bubble
	protected synchronized void popFragment() {
		if(this.audioPlayCtrl != null) {
			audioPlayCtrl.release();
		}
		this.playingUri = null;
		if(this.playingBubble != null) {
			playingBubble.resetPlayback();
		}
		this.playingBubble = null;

	}
	
	/**
	 * Supplies each Audio's duration as the value the audio list displays for it.
	 */
	private class DurationValueGetter implements MessageAudiosView.AudioValueGetter<Audio> {
		@Override
		public long getValue(Audio obj) {
			return obj.getDuration();
		}
	}

}
