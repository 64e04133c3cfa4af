/*
 * Plays one auto-recorded session from the JSON text of its message and shows three tabs below the
 * player, each given that same JSON. onViewCreated wires the video view, seek bar, play button and
 * tabs, and attaches the shared pager adapter. onActivityCreated then parses the JSON, starts
 * playback and fills the adapter. A status of "8" turns on video mode, where onPrepared enables
 * seeking and a Handler message repeats every second to show elapsed over total time; in other
 * cases the control bar stays hidden. The prepared and completed flags decide what the play button
 * does.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.RecordingInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.TabStatePagerAdapter;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.video.IjkVideoView;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.NoScrollViewPager;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;

@FragmentName("AutoRecordMessageDetailFragment")
public class AutoRecordMessageDetailFragment extends TitleBarFragment implements Handler.Callback,
        SeekBar.OnSeekBarChangeListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener {

    // 消息类型(自动录屏: "131501", 自动录屏考试: "131601")
    @SimpleAutowire("message_type")
    String mMessageType;

    // 自动录屏／录课，自动录屏／录课考试的消息的text字段
    @SimpleAutowire("text")
    String mJson;

    /**
     * True only for status "8". It gates the seek bar, the duration text and the time updates.
     */
    private boolean videoMode = false;
    private IjkVideoView videoView;
    private SeekBar seekBar;
    private View ctrlBar;
    private TextView totalView;
    /**
     * Last seek-bar position the user dragged to, as a percentage from 0 to 100.
     */
    private int progress;

    /**
     * Drives the time display: message 0 is posted every updateInterval milliseconds while
     * playing, and removed when paused, completed or destroyed.
     */
    private Handler handler8;
    private int updateInterval = 1000;
    protected boolean prepared;
    /**
     * Formatted total length, set in onPrepared and reused in each time update.
     */
    private String durationText;

    private TextView groupTab;
    private TextView scoreTab;
    private TextView remarkTab;
    private NoScrollViewPager viewPager;
    private TabStatePagerAdapter pagerAdapter;

    /**
     * Rounds milliseconds up to whole seconds, then splits them into hours, minutes and seconds.
     * Example: 3,725,400 ms gives 3726 s, which is hour 1, minute 2, second 6, so "1:02:06".
     * 65,000 ms gives "01:05", because the hour is left out when it is zero.
     */
    private String formatTime(long time, boolean first) {
        int totalSecond = (int) Math.ceil(time / 1000.0f);
        int hour = totalSecond / 60 / 60;
        int minute = (totalSecond - hour * 60 * 60) / 60;
        int second = totalSecond - hour * 60 * 60 - minute * 60;
        if (hour > 0) {
            return String.format("%d:%02d:%02d", hour, minute, second);
        }
        return String.format("%02d:%02d", minute, second);
    }

    private boolean completed;

    private ImageView playButton;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls are ignored, so only a user drag records a seek target.
        if (fromUser)
            this.progress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The message is removed before it is posted again, so exactly one update chain stays
        // queued.
        seekTo(progress);
        handler8.removeMessages(0);
        handler8.sendEmptyMessageDelayed(0, updateInterval);
    }

    private void seekTo(int progress) {
        // 获取视频总时长多少毫秒
        long totalLength = videoView.getDuration();
        // Converts the percentage to milliseconds, multiplying in long before dividing. Example: a
        // 200,000 ms video at 25 seeks to 50,000 ms.
        videoView.seekTo((int) (totalLength * progress / 100));
    }

    public static Intent createIntent(Context context, String text, String messageType, String title) {
        Intent intent = TitleBarFragment.newNormalIntent(context, AutoRecordMessageDetailFragment.class);
        NormalActivity.prepareIntent(intent);
        ArgumentInjector.injectIntent(intent, AutoRecordMessageDetailFragment.class, text, messageType, title);
        return intent;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 0) {
            // Once the fragment is no longer added, the message is not reposted, which ends the
            // update chain.
            if (!isAdded())
                return false;
            if (videoMode && prepared) {
                String formatTime = formatTime(videoView.getCurrentPosition(), true);
                // Elapsed and total times are filled into a string resource, e.g. "01:05" and
                // "10:00".
                totalView.setText(getString(R.string.auto_record_play_time_fmt, formatTime, durationText));
            }
            // Reposted on every tick, so the chain continues until updatePlayState(false) or
            // onDestroy removes it.
            handler8.sendEmptyMessageDelayed(0, updateInterval);
        }
        return false;
    }

    @Override
    protected int popFragment() {
        return R.layout.auto_record_message_detail;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without JSON, or with JSON that RecordingInfo cannot parse, the screen closes at once.
        if (StringUtils.isEmpty(mJson)) {
            finishCurrent();
            return;
        }
        RecordingInfo info = RecordingInfo.parse(mJson);
        if (info == null) {
            finishCurrent();
            return;
        }
        // 8: 播放
        if ("8".equals(info.getStatus())) {
            videoMode = true;
            ctrlBar.setVisibility(View.VISIBLE);
            if (!StringUtils.isEmpty(info.getPath())) {
                videoView.setVideoPath(info.getPath());
                // A loading tip is shown until onPrepared dismisses it. With an empty path nothing
                // plays and no tip appears.
                videoView.start();
                showLoadingRes(R.string.video_loading_tip);
            }
        } else {
            // Outside video mode the control bar stays hidden, so the seek bar and play button are
            // not shown, and onPrepared starts no time updates.
            ctrlBar.setVisibility(View.GONE);
            if (!StringUtils.isEmpty(info.getWatchUrl())) {
                videoView.setVideoPath(info.getWatchUrl());
                videoView.start();
                showLoadingRes(R.string.video_loading_tip);
            }
        }

        ArrayList<Fragment> fragments = new ArrayList<>();
        OnlineListFragment onlineListFragment = new OnlineListFragment();
        onlineListFragment.setParams(mMessageType, mJson);
        fragments.add(onlineListFragment);
        OnlineScoreDetailFragment onlineSD = new OnlineScoreDetailFragment();
        onlineSD.setDetailId(mJson);
        fragments.add(onlineSD);
        OnlineRemarkFragment onlineRF = new OnlineRemarkFragment();
        onlineRF.setRemark(mJson);
        fragments.add(onlineRF);
        TabStatePagerAdapter adapter = getPagerAdapter();
        // With three pages the limit is 2, which keeps all three tab fragments alive while
        // switching.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);
        // Fills the same adapter instance that onViewCreated already attached to the pager, so
        // notifyDataSetChanged makes the pages appear.
        adapter.setFragments(fragments);
        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(0);

        groupTab.setSelected(true);
        scoreTab.setSelected(false);
        remarkTab.setSelected(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play_or_pause) {
            // Three cases: a playing video pauses, a prepared and unfinished one resumes, and a
            // finished one restarts from zero and clears completed. A press before preparation
            // does nothing.
            if (videoView.isPlaying()) {
                videoView.pause();
                updatePlayState(false);
            } else if (prepared && !completed) {
                videoView.start();
                updatePlayState(true);
            } else if (completed) {
                videoView.seekTo(0);
                videoView.start();
                updatePlayState(true);
                seekBar.setProgress(0);
                completed = false;
            }
        } else if (id == R.id.group) {
            groupTab.setSelected(true);
            scoreTab.setSelected(false);
            remarkTab.setSelected(false);
            viewPager.setCurrentItem(0);
        } else if (id == R.id.score) {
            groupTab.setSelected(false);
            scoreTab.setSelected(true);
            remarkTab.setSelected(false);
            viewPager.setCurrentItem(1);

        } else if (id == R.id.remark) {
            groupTab.setSelected(false);
            scoreTab.setSelected(false);
            remarkTab.setSelected(true);
            viewPager.setCurrentItem(2);
        } else {
            // Any other view id goes to the base fragment's click handling.
            super.onClick(v);
        }
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        FileLogger.info("AutoRecordMessageDetail", "onCompletion");
        // Resetting the progress and setting completed make the next play press restart from the
        // beginning.
        seekBar.setProgress(0);
        updatePlayState(false);
        completed = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending time updates are removed before playback stops.
        handler8.removeMessages(0);
        videoView.stopPlayback();
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        FileLogger.info("AutoRecordMessageDetail", "onPrepared");
        prepared = true;
        dismissProgress();
        if (videoMode) {
            long totalLength = videoView.getDuration();
            // A negative duration is treated as 0, which gives "00:00".
            if (totalLength < 0) {
                totalLength = 0;
            }
            // Seeking is enabled only here, after preparation, so seekTo works on a known
            // duration.
            seekBar.setEnabled(true);
            durationText = formatTime(totalLength, false);
            totalView.setText(durationText);
            updatePlayState(true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The handler is created with this fragment as its callback, so its messages reach
        // handleMessage on the thread that runs onViewCreated.
        handler8 = new Handler(this);
        videoView = (IjkVideoView) view.findViewById(R.id.video_view);
        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        ctrlBar = view.findViewById(R.id.video_ctrl_bar);
        totalView = (TextView) view.findViewById(R.id.total);
        playButton = (ImageView) view.findViewById(R.id.play_or_pause);
        playButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        // The seek bar works in percent, from 0 to 100, and stays disabled until onPrepared.
        seekBar.setMax(100);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        seekBar.setEnabled(false);

        ctrlBar = view.findViewById(R.id.video_ctrl_bar);
        view.findViewById(R.id.play_or_pause).setOnClickListener(this);
        totalView = (TextView) view.findViewById(R.id.total);

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setKeepScreenOn(true);

        seekBar.setMax(100);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        seekBar.setEnabled(false);

        viewPager = (NoScrollViewPager) view.findViewById(R.id.vp);
        // Swipes are reported through selectTab, so the highlighted tab follows the page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        groupTab = (TextView) view.findViewById(R.id.group);
        groupTab.setOnClickListener(this);
        scoreTab = (TextView) view.findViewById(R.id.score);
        scoreTab.setOnClickListener(this);
        remarkTab = (TextView) view.findViewById(R.id.remark);
        remarkTab.setOnClickListener(this);

        // Type "131601" gets the exam title and tab text, and "131501" gets the course ones. Any
        // other type keeps the layout defaults.
        if ("131601".equals(mMessageType)) {
            UIAction.setTitleRes(AutoRecordMessageDetailFragment.this, R.string.online_look_exam_detail);
            groupTab.setText(R.string.auto_record_detail_tab_exam);
        } else if ("131501".equals(mMessageType)) {
            UIAction.setTitleRes(AutoRecordMessageDetailFragment.this, R.string.online_look_course_detail);
            groupTab.setText(R.string.auto_record_detail_tab_group);
        }
        // Attached here while still empty. onActivityCreated supplies the fragments later through
        // the same instance.
        viewPager.setAdapter(getPagerAdapter());
    }

    /**
     * Maps page index 0, 1 and 2 to the group, score and remark tabs. Any other value leaves all
     * three unselected.
     */
    private void selectTab(int flag) {
        groupTab.setSelected(false);
        scoreTab.setSelected(false);
        remarkTab.setSelected(false);
        TextView v = null;
        if (flag == 1) {
            v = scoreTab;
        } else if (flag == 2) {
            v = remarkTab;
        } else if (flag == 0) {
            v = groupTab;
        }
        if (v != null)
            v.setSelected(true);
    }

    private void updatePlayState(boolean isPlaying) {
        // Starting posts the first update. Stopping removes any pending one, which ends the chain.
        playButton.setImageResource(isPlaying ? R.drawable.ic_video_player_pause : R.drawable.ic_video_player_play);
        if (isPlaying) {
            handler8.sendEmptyMessageDelayed(0, updateInterval);
        } else {
            handler8.removeMessages(0);
        }
    }

    private TabStatePagerAdapter getPagerAdapter() {
        // Created once, lazily, on the child fragment manager, so onViewCreated and
        // onActivityCreated share the same instance.
        if (pagerAdapter == null) {
            pagerAdapter = new TabStatePagerAdapter(getChildFragmentManager(), null);
        }
        return pagerAdapter;
    }
}
