/*
 * Wraps an IjkVideoView with a cover image, a loading indicator and a retry view, all inflated
 * from one layout. It registers itself as the player's error, completion and prepared listener,
 * passes each event on to an optional VideoEventListener, and switches the overlays through
 * setVideoState. startPlay stores the URL and shows loading, onPrepared starts playback and hides
 * both overlays, and onError shows the retry view, whose click replays the stored URL.
 */
package cn.soldalix.groups.ui.view.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.StringUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class LiveVideoView extends FrameLayout implements View.OnClickListener, IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener {

    private IjkVideoView videoView;

    private ImageView cover;

    private View loadingView;

    private View resetView;

    private String url;

    VideoEventListener listener;
    /**
     * Starts at 1 and is applied by initPlayer; setVol keeps updating it so the last value chosen
     * is remembered.
     */
    private float volume = 1;

    public LiveVideoView(@NonNull Context context) {
        this(context, null);
    }

    public LiveVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    private void initPlayer() {
        videoView = (IjkVideoView) findViewById(R.id.video);
        videoView.setOnErrorListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setVol(volume);
    }


    private void initView() {
        // Attaches the layout to this view, so every findViewById below depends on this inflate
        // having run first.
        LayoutInflater.from(getContext()).inflate(R.layout.base_video_view, this, true);

        cover = (ImageView) findViewById(R.id.cover);
        loadingView = findViewById(R.id.loading_progress);
        resetView = findViewById(R.id.reset_video);
        resetView.setOnClickListener(this);
        // Must run after the inflate because it looks up the video view from the inflated layout.
        initPlayer();
    }

    /**
     * 释放视频
     */
    public void release() {
        videoView.release(true);
    }

    /**
     * 开始播放
     * @param url url
     */
    public void startPlay(String url) {
        // An empty URL returns early, leaving the previous url and overlay state as they were; a
        // retry click when no URL was stored does nothing.
        if (StringUtils.isEmpty(url)) return;
        this.url = url;
        setVideoState(1);
        videoView.setVideoPath(url);
    }

    public void pause() {
       if (videoView.isPlaying()) videoView.pause();
    }

    public ImageView getCover() {
        return cover;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getViewBp() {
        // Returns null when no render view is set yet, for example before playback.
        TextureView textureView = (TextureRenderView)videoView.getRenderView();
        if (textureView == null) return null;
        return textureView.getBitmap();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.reset_video) {
            startPlay(url);
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        if (listener != null) {
            listener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        if(listener != null) {
            listener.onError(mp, what, extra);
        }
        setVideoState(-1);
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        if (listener != null) {
            listener.onPrepared(mp);
        }
        // Playback starts only once the player reports prepared; state 2 then hides both the
        // loading and retry views.
        videoView.start();
        setVideoState(2);
    }

    public void setVideoListener(VideoEventListener videoListener) {
        this.listener = videoListener;
    }

    /**
     * 播放器监听事件
     */
    public interface VideoEventListener {
        void onCompletion(IMediaPlayer mp);
        boolean onError(IMediaPlayer mp, int what, int extra);
        void onPrepared(IMediaPlayer mp);
    }

    /**
     * Uses 1 for loading (loading visible), -1 for error (retry visible), and any other value,
     * such as 2, hides both.
     */
    public void setVideoState (int state) {
        loadingView.setVisibility(state == 1? View.VISIBLE : View.GONE);
        resetView.setVisibility(state == -1? View.VISIBLE : View.GONE);
    }

    /**
     * 开启或关闭声音
     */
    public void setVoLEnable (boolean enable) {
        videoView.setVolEnable(enable);
    }

    /**
     * 设置音量
     */
    public void setVol (float vol) {
        this.volume = vol;
        if (videoView != null) {
            videoView.setVol(vol);
        }
    }
}
