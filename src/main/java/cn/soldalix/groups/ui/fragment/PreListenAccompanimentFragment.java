/*
 * Audio pre-listen screen for one media item passed as JSON in the "text" argument; if no item can
 * be parsed it closes itself and skips all setup. Once the activity exists, it creates the
 * progress handler, registers for download-success broadcasts and calls loadAudio. loadAudio
 * either plays a non-empty local copy or asks MediaDownloadManager to cache it, and the broadcast
 * later routes the finished file into play. Each play creates a fresh MediaPlayer that reports
 * back through onPrepared, onCompletion and onError. A self-reposting what-0 Handler message
 * refreshes the time label and seek bar once per interval while audio plays, and the seek bar
 * works in percent of the duration (0 to 100), applying user drags on release.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MediaDownloadManager;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;

@FragmentName("PreListenAccompanimentFragment")
public class PreListenAccompanimentFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Handler.Callback {
    private ImageView mPlayPauseButton;
    private MediaPlayer mMediaPlayer;

    /**
     * Delay in milliseconds between the progress refreshes posted as what-0 messages.
     */
    private int mUpdateInterval = 1000;
    private Handler mProgressHandler;
    private TextView mCurrentTimeView;
    private SeekBar mSeekBar;
    /**
     * Last seek bar position set by the user, in percent of the duration; onStopTrackingTouch
     * turns it into a seek.
     */
    private int mSeekProgress;
    private TextView mTotalTimeView;
    private TextView mNameView;
    /**
     * True while the user drags the seek bar, so periodic refreshes don't move the thumb under the
     * finger.
     */
    private boolean mIsTracking;
    /**
     * Set once the current player reports prepared; the play/pause button only toggles playback
     * when this is true, and resetPlayer clears it.
     */
    private boolean mIsPrepared;
    /**
     * Set in onActivityCreated after the handler and receiver exist; loadAudio does nothing before
     * that.
     */
    private boolean mIsReady;

    private Media media;
    private String mediaJson;

    private MGReceiver receiver;


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.in_class_pager_audio_item, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The item arrives as Media JSON under "text"; an empty string leaves media null.
        mediaJson = getArguments().getString("text");
        if (!StringUtils.isEmpty(mediaJson)) {
            media = GsonUtil.getGson().fromJson(mediaJson, Media.class);
        }

        // A missing or unparsable item closes the screen; onViewCreated and onActivityCreated then
        // return early, so no view fields, handler or receiver get set up.
        if (null == media) {
            finishCurrent();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (null == media) {
            return;
        }
        View titleBar = view.findViewById(R.id.title_bar);
        titleBar.setVisibility(View.VISIBLE);
        String title = media.getFileName();
        if (!StringUtils.isEmpty(title)) {
            UIAction.setTitleText(this, StringUtils.nullToEmpty(Utility.removeFileExtension(title)));
        }
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        mPlayPauseButton = (ImageView) view.findViewById(R.id.play_or_pause);
        mPlayPauseButton.setOnClickListener(this);
        view.findViewById(R.id.fullscreen).setVisibility(View.GONE);
        mCurrentTimeView = (TextView) view.findViewById(R.id.current);
        mTotalTimeView = (TextView) view.findViewById(R.id.total);
        mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(this);
        // Progress is kept as a percentage, so the maximum is 100; seeking stays disabled until
        // onPrepared sees a positive duration.
        mSeekBar.setMax(100);
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        mSeekBar.setEnabled(false);

        mNameView = (TextView) view.findViewById(R.id.name);
    }

    /**
     * Rounds up to whole seconds and splits them: m ends up as hours, s as minutes and h as the
     * remaining seconds, and the hour field appears only when non-zero. For 3,725,400 ms, 3725.4
     * rounds up to 3726, giving 1 hour, 2 minutes and 6 seconds, so "1:02:06"; 61,001 ms rounds up
     * to 62 seconds and gives "01:02".
     */
    private String formatTime(long millis, boolean showHour) {
        float d = (float) millis / 1000;
        int h = (int) Math.ceil(d);
        int m = h / 60 / 60;
        h -= m * 60 * 60;
        int s = h / 60;
        h -= s * 60;
        if (m > 0) {
            return String.format("%d:%02d:%02d", m, s, h);
        }
        return String.format("%02d:%02d", s, h);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (null == media) {
            return;
        }
        // The handler runs on the main thread and delivers the what-0 ticks to handleMessage on
        // this fragment.
        mProgressHandler = new Handler(this);
        mNameView.setText(StringUtils.nullToEmpty(media.getFileName()));
        // mIsReady must be set before the loadAudio call below, which returns immediately without
        // it.
        mIsReady = true;
        // Listens for the download-success action, so a media file cached after loadAudio starts
        // playing once it lands.
        receiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {

            @Override
            public void onIntentReceived(Intent intent, int command) {
                // The path comes from the download-success broadcast and is passed to play() only
                // when it is this media's file.
                String filePath = intent.getStringExtra("path");
                File file = MediaDownloadManager.getLocalMediaFile(media, getCurrentUserId());
                if (StringUtils.isEmpty(filePath) || null == file || !file.getAbsolutePath().equals(new File(filePath).getAbsolutePath())) {
                    return;
                }
                play(filePath);
            }

        }, "cn.soldalix.classtree.action.DOWNLOAD_VC_MEDIA_SUCCESSFUL");
        // Passing true lets loadAudio start a download when no local copy exists yet.
        loadAudio(true);
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.play_or_pause:
                // Until a player is prepared, a tap only shows the downloading toast.
                if (null == mMediaPlayer || !mIsPrepared) {
                    showShortToast(R.string.version_update_downloading);
                } else if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    // Ticks stop while paused; starting playback posts the next one after a full
                    // interval.
                    mProgressHandler.removeMessages(0);
                } else {
                    mMediaPlayer.start();
                    mProgressHandler.sendEmptyMessageDelayed(0, mUpdateInterval);
                }
                // Refreshes the icon from the player's actual state after every branch.
                popFragment();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the pause icon while the player is playing, and the play icon otherwise, including
     * when there is no player.
     */
    private void popFragment() {
        mPlayPauseButton.setImageResource((null != mMediaPlayer && mMediaPlayer.isPlaying()) ? R.drawable.ic_video_player_pause :R.drawable.ic_video_player_play);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are recorded, so the programmatic setProgress calls in finishActivity
        // never overwrite the pending seek target.
        if (fromUser) {
            mSeekProgress = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mIsTracking = false;
        MediaPlayer p = mMediaPlayer;
        if (null != p) {
            long duration = p.getDuration();
            // Maps the percentage back to milliseconds in long arithmetic; with a 200,000 ms
            // duration and progress 25, the player seeks to 50,000 ms.
            p.seekTo((int) (duration * mSeekProgress / 100));
        }
        // Refreshes the labels right away, then restarts the tick chain from now so the next
        // update comes a full interval later.
        finishActivity();
        mProgressHandler.removeMessages(0);
        mProgressHandler.sendEmptyMessageDelayed(0, mUpdateInterval);
    }

    /**
     * Writes the current position to the time label and converts it to a percentage for the seek
     * bar; for example, 50,000 ms of 200,000 ms gives 25.
     */
    private void finishActivity() {
        long position = mMediaPlayer.getCurrentPosition();
        mCurrentTimeView.setText(formatTime(position, true));
        mSeekBar.setProgress((int) (position * 100 / mMediaPlayer.getDuration()));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When playback ends the player is released and the UI returns to its initial state, so
        // the play button only shows the downloading toast until play runs again.
        resetPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors get the same cleanup as completion; returning false reports the error as not
        // handled.
        resetPlayer();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // getDuration can be negative when no duration is known, so it is clamped to zero, and
        // then neither ticks nor seeking are enabled.
        long duration = mMediaPlayer.getDuration();
        if (duration < 0) {
            duration = 0;
        }
        mTotalTimeView.setText(formatTime(duration, false));
        mCurrentTimeView.setText(formatTime(0, true));
        mPlayPauseButton.setImageResource(R.drawable.ic_video_player_pause);
        if (duration > 0) {
            mProgressHandler.sendEmptyMessageDelayed(0, mUpdateInterval);
            mSeekBar.setEnabled(true);
        }
        mIsPrepared = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // what 0 is the progress tick; any other message is reported as not handled.
        if (msg.what == 0) {
            // A tick that arrives after the fragment is detached ends the chain instead of
            // touching views.
            if (!isAdded()) {
                return false;
            }

            // When the player is paused or released the tick is not reposted, which ends the chain
            // until playback restarts it.
            if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
                if (!mIsTracking) {
                    finishActivity();
                }
                // Post the progress update again after the interval
                mProgressHandler.removeMessages(0);
                mProgressHandler.sendEmptyMessageDelayed(0, mUpdateInterval);
            }
            return true;
        }
        return false;
    }

    // Plays the audio file at the given path with a new player
    private void play(String path) {
        // Drops pending ticks so none of them reads the player being replaced.
        mProgressHandler.removeMessages(0);
        // release player
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);

        try {
            mMediaPlayer.setDataSource(path);
            // prepare runs synchronously on the calling thread and start follows at once; any
            // failure is only printed, and playback does not start.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAudio(boolean downloadMedia) {
        // Needs mounted external storage and the setup done in onActivityCreated.
        if (!FileUtil.isExternalStorageMounted() || !mIsReady) {
            return;
        }
        String userId = getCurrentUserId();
        final File file = MediaDownloadManager.getLocalMediaFile(media, userId);
        if (file == null) {
            return;
        }
        // A zero-length file counts as absent, so an empty cached file triggers a download rather
        // than playback.
        if (file.exists() && file.length() >= 1) {
            play(file.getPath());
        } else if (downloadMedia) {
            // The download result comes back through the receiver registered in onActivityCreated.
            MediaDownloadManager.getInstance(getActivity().getApplicationContext()).cacheMedia(media, userId);
        }
    }

    /**
     * Called from onCompletion and onError: resets the labels and seek bar, releases the player
     * and clears mIsPrepared so the button falls back to the toast.
     */
    private void resetPlayer() {
        mCurrentTimeView.setText(formatTime(0, true));
        popFragment();
        mSeekBar.setProgress(0);
        mSeekBar.setEnabled(false);
        if (null != mMediaPlayer) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mIsPrepared = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is null when media was missing, since onActivityCreated returned before
        // creating it.
        if (null != receiver) {
            receiver.unregister();
        }
        // The native player is freed when the view goes away, whether or not it was playing.
        if (null != mMediaPlayer) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MediaPlayer player = mMediaPlayer;
        // Only pauses; playback does not resume when the fragment starts again, so the user must
        // tap play.
        if (null != player && player.isPlaying()) {
            player.pause();
            popFragment();
            mProgressHandler.removeMessages(0);
        }
    }
}
