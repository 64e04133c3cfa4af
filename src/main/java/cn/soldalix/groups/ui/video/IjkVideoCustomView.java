/*
 * Wraps an IjkVideoView with its own controls: a play button, a 0–100 seek bar, elapsed and total
 * time labels, a full-screen toggle and a countdown tip near the end. Loading starts in setUrl,
 * and the player's prepared callback starts playback, fills in the total time and begins a
 * one-second tick through a Handler whose callback is this view. Each tick refreshes the time
 * label and seek bar and decides whether to show the countdown. Dragging the seek bar stops those
 * updates until the finger lifts and the seek is made. On completion the controls are shown again,
 * the bar is filled, and a completion flag is posted on RxBus.
 */
package cn.soldalix.groups.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CompleteFlag;
import cn.soldalix.groups.ui.view.video.IjkVideoView;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.RxBus;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoCustomView extends FrameLayout implements SeekBar.OnSeekBarChangeListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, View.OnClickListener, Handler.Callback {

    private Handler handler;
    private IjkVideoView videoView;
    private SeekBar seekBar;
    private ImageView playButton, fullScreenButton;
    private TextView playTimeView, allTimeView;
    private TextView tipsView;

    /**
     * Set by onCompletion and cleared when the play button restarts from the beginning; it makes
     * the next play tap seek to zero first.
     */
    private boolean completed;
    /**
     * Becomes true once the player reports it is prepared; progress ticks change nothing on screen
     * until then.
     */
    private boolean prepared;
    /**
     * True while the user drags the seek bar, so ticks do not move the thumb under the finger.
     */
    private boolean touching;
    /**
     * Last seek bar value set by the user, in percent, applied only when the drag ends.
     */
    private int progress;

    private Context context;
    private View inflatedView;
    private boolean isM3u8;
    /**
     * Read by each progress tick to choose between posting a countdown message and hiding the tip;
     * within this class only setFiveSecTipsStatus sets it to true.
     */
    private boolean fiveSecTipsShown;

    private LinearLayout controlLayout;

    public IjkVideoCustomView(Context context) {
        super(context);
        initView(context);
    }

    public IjkVideoCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public IjkVideoCustomView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * The layout is inflated with this view as its parent, and child views are looked up only if
     * the inflater service is available.
     */
    private void initView(Context context){
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflatedView = inflater.inflate(R.layout.ijk_video_player_custom_view, this);
            initViews();
        }
    }

    /**
     * Rounds up to whole seconds and shows hours only when there is at least one: 3,725,400 ms
     * becomes 3726 s, which gives "1:02:06", while 65,000 ms gives "01:05".
     */
    private String formatTime(long timeInMills, boolean skipHours){
        int sec = (int) Math.ceil(timeInMills / 1000f);
        int hour = sec / 60 / 60;
        sec = sec - hour * 60 * 60;
        int min = sec / 60;
        sec = sec - min * 60;
        if (hour > 0){
            return String.format("%d:%02d:%02d", hour, min, sec);
        } else {
            return String.format("%02d:%02d", min, sec);
        }
    }

    /**
     * Removing before re-posting keeps a single pending tick, so repeated calls with true do not
     * start parallel one-second chains; false stops the chain.
     */
    private void updatePlayButton(boolean isPlaying) {
        playButton.setImageResource(isPlaying ? R.drawable.ic_uvv_stop : R.drawable.ic_uvv_play);
        if (isPlaying) {
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            handler.removeMessages(0);
        }
    }

    /**
     * Called from onPrepared. A negative duration from the player is shown as zero, and prepared
     * is set so the scheduled ticks begin updating the progress.
     */
    private void startPlayback() {
        videoView.start();
        long duration = videoView.getDuration();
        if (duration < 0) {
            duration = 0;
        }
        // Also enables the seek bar and schedules the play button to slide away after two seconds.
        showPlaybackStarted();
        prepared = true;
        allTimeView.setText(formatTime(duration, false));
        videoView.seekTo(0);

    }
    public void stopPlayback() {
        videoView.stopPlayback();
        // Clears every pending message, including the progress tick and any delayed hide of the
        // play button.
        handler.removeCallbacksAndMessages(null);
        resetProgressView(true);
    }

    /**
     * Progress is a percentage of the duration, multiplied in long to avoid int overflow: 37 of a
     * 200,000 ms video seeks to 74,000 ms.
     */
    public void seekToPercent(int progress) {
        long pos = (long) videoView.getDuration() * progress / 100;
        videoView.seekTo((int) pos);
    }

    /**
     * true shows the start state (empty bar, "00:00"); false shows the finished state (full bar,
     * full duration as elapsed time). Either way the tick stops.
     */
    void resetProgressView(boolean playBtnState) {
        seekBar.setProgress(playBtnState ? 0 : 100);
        playTimeView.setText(formatTime(playBtnState ? 0 : videoView.getDuration(), true));
        updatePlayButton(false);
    }

    protected void hidePlayButton(){
        // Slides the button 100 pixels down over 300 ms; visibility is set to GONE right after the
        // animation starts.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 100);
        animation.setDuration(300);
        playButton.startAnimation(animation);
        playButton.setVisibility(View.GONE);
    }

    /**
     * The tip text comes from a format string resource filled with the remaining seconds.
     */
    protected void showFiveSecTips(int sec) {
        tipsView.setText(String.format(getContext().getResources().getString(R.string.txt_num_sec_play), sec));
        tipsView.setVisibility(View.VISIBLE);
    }

    protected void hideControlLayout(){
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 100);
        animation.setDuration(300);
        controlLayout.startAnimation(animation);
        controlLayout.setVisibility(View.GONE);
    }

    protected void hideFiveSecTips() {
        if (tipsView.getVisibility() == View.VISIBLE) {
            tipsView.setVisibility(View.GONE);
        }
    }

    /**
     * The seek bar stays disabled until showPlaybackStarted enables it. The Handler is created
     * here, so it posts back to handleMessage on the current thread's looper.
     */
    public void initViews() {

        controlLayout = (LinearLayout) inflatedView.findViewById(R.id.control_layout);
        fullScreenButton = (ImageView) inflatedView.findViewById(R.id.iv_full_screen);
        RelativeLayout root = (RelativeLayout) inflatedView.findViewById(R.id.root);
        seekBar = (SeekBar) inflatedView.findViewById(R.id.seekbar);
        playButton = (ImageView) inflatedView.findViewById(R.id.turn_button);
        tipsView = (TextView) inflatedView.findViewById(R.id.tv_tips);
        root.setOnClickListener(this);
        playButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        videoView = (IjkVideoView) inflatedView.findViewById(R.id.video_view);
        playTimeView = (TextView) inflatedView.findViewById(R.id.play_time);
        allTimeView = (TextView) inflatedView.findViewById(R.id.all_time);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setKeepScreenOn(true);
        seekBar.setMax(100);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        seekBar.setEnabled(false);
        handler = new Handler(this);
    }

    public boolean isFiveSecTipsShown() {
        return fiveSecTipsShown;
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (handler == null) {
            return false;
        }
        switch (msg.what) {
            case 0:
                if (!touching && isPrepared()) {
                    // The seek bar position is position * 100 / duration, so 30,000 ms of 120,000
                    // ms gives 25.
                    long progress = videoView.getCurrentPosition();
                    playTimeView.setText(formatTime(progress, true));
                    if (videoView.getDuration() != 0) {
                        seekBar.setProgress((int) (progress * 100 / videoView.getDuration()));
                        // Remaining time is taken in whole seconds by integer division of each
                        // value: 120,500 ms and 116,900 ms give 120 − 116 = 4, which is within
                        // five seconds.
                        if (videoView.getDuration() / 1000 - videoView.getCurrentPosition() / 1000 <= 5) {
                           if (!isFiveSecTipsShown()) {
                               // While the tip flag is false, each tick in the last five seconds
                               // posts a fresh countdown message with the remaining seconds.
                               Message showSec = new Message();
                               showSec.obj = videoView.getDuration() / 1000 - videoView.getCurrentPosition() / 1000;
                               showSec.what = 5;
                               handler.sendMessage(showSec);
                           } else {
                               hideFiveSecTips();
                               // With the flag set, the tip is hidden, and the flag is cleared
                               // once the remaining seconds reach zero.
                               if (videoView.getDuration() / 1000 - videoView.getCurrentPosition() / 1000 == 0) {
                                   fiveSecTipsShown = false;
                               }
                           }
                        } else {
                            hideFiveSecTips();
                        }
                    } else {
                        hideFiveSecTips();
                        seekBar.setProgress(0);
                    }
                }
                // The tick re-posts itself on every pass, even when not prepared or while
                // dragging, so it runs until removeMessages(0) stops it.
                handler.sendEmptyMessageDelayed(0, 1000);
                return true;
            case 1:
                hidePlayButton();
                return true;
            case 5:
                int sec = (int) msg.obj;
                showFiveSecTips(sec);
                // At zero seconds the tip is hidden right after being set, and any queued
                // countdown messages are dropped.
                if (sec == 0) {
                    hideFiveSecTips();
                    handler.removeMessages(5);
                }
                return true;
            case 3:
                hideControlLayout();
                return true;
            case 2:
                showPlayButton();
                return true;
            case 4:
                showControlLayout();
                return true;
        }
        return false;
    }

    void showPlaybackStarted() {
        playTimeView.setText(formatTime(0, true));
        updatePlayButton(true);
        seekBar.setEnabled(true);
        handler.sendEmptyMessageDelayed(1, 2000);
    }

    public void pausePlayback() {
        // Pausing also stops the progress tick through updatePlayButton.
        videoView.pause();
        updatePlayButton(false);
    }

    protected void showPlayButton(){
        // Reverse of hidePlayButton's animation: slides up from 100 pixels below into place.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 100, 0);
        animation.setDuration(300);
        playButton.startAnimation(animation);
        playButton.setVisibility(View.VISIBLE);
    }

    protected void showControlLayout(){
        TranslateAnimation animation = new TranslateAnimation(0, 0, 100, 0);
        animation.setDuration(300);
        controlLayout.startAnimation(animation);
        controlLayout.setVisibility(View.VISIBLE);
    }

    public void resumePlayback() {
        // The button icon and the tick are switched on before the player restarts.
        updatePlayButton(true);
        videoView.start();
    }

    public void setFiveSecTipsStatus(boolean flag) {
        this.fiveSecTipsShown = flag;
    }

    @Override
    public void onClick(View v){
        // The root area and the play button share one branch. Only the play button changes
        // playback, and both toggle the control layout and play button together.
        switch (v.getId()) {
            case R.id.root:
            case R.id.turn_button:
                if (v.getId() == R.id.turn_button) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        updatePlayButton(false);
                    } else {
                        // After completion, playback restarts from the beginning and the bar and
                        // elapsed time are set back to zero at once.
                        if (completed) {
                            videoView.seekTo(0);
                            videoView.start();
                            updatePlayButton(true);
                            seekBar.setProgress(0);
                            playTimeView.setText(formatTime(0, true));
                            completed = false;
                        } else if (prepared) {
                            videoView.start();
                            updatePlayButton(true);
                        } else {
                            // Before preparation the player may not start at once, so the button
                            // follows the player's actual state.
                            videoView.start();
                            updatePlayButton(videoView.isPlaying());
                        }
                    }
                }
                if (controlLayout.getVisibility() == View.VISIBLE){
                    hideControlLayout();
                    hidePlayButton();
                } else {
                    showControlLayout();
                    showPlayButton();
                }
                break;
            case R.id.iv_full_screen:
                // The view's Context must be an Activity because it is cast for the orientation
                // calls; the button icon follows the requested orientation.
                if (!UIAction.isLandscape((Activity) context)) {
                    UIAction.setAdaptiveOrientation((Activity) context);
                    fullScreenButton.setImageResource(R.drawable.ic_video_player_fullscreen_open);
                } else {
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    fullScreenButton.setImageResource(R.drawable.ic_uvv_full_screen);
                }
                break;
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        hideFiveSecTips();
        showControlLayout();
        showPlayButton();
        resetProgressView(false);
        completed = true;
        CompleteFlag aFlag = new CompleteFlag();
        aFlag.setComplete(true);
        RxBus.getInstance().post(aFlag);
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // Returns false, reporting the error as not handled by this view.
        return false;
    }

    @Override
    public void onPrepared(final IMediaPlayer mp) {
        startPlayback();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are kept; changes made by ticks are ignored.
        if (fromUser) {
            this.progress = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        touching = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks to the dragged percentage and restarts the tick chain one second later, so the
        // display picks up the new position.
        touching = false;
        hideFiveSecTips();
        seekToPercent(progress);
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    public void setUrl(String url) {
        // The suffix check is case-sensitive and the URL must not be null; the flag is passed to
        // the player before the path is set.
        isM3u8 = url.endsWith(".m3u8");
        videoView.setIsM3u8(isM3u8);
        videoView.setVideoPath(url);
        hideFiveSecTips();
    }
}
