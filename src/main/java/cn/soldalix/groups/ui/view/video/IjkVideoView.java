package cn.soldalix.groups.ui.view.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Plays one video (file or URL) on a {@link TextureRenderView}. The player is made when a path is
 * set and prepared as soon as the surface exists; start() before it is prepared starts it once it
 * is. Volume can be set and turned off.
 */
public class IjkVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    private final TextureRenderView renderView;
    private IMediaPlayer player;
    private Surface surface;
    private String path;
    private boolean prepared;
    private boolean startWhenPrepared;
    private boolean isM3u8;
    private float volume = 1f;
    private boolean volumeEnabled = true;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnErrorListener errorListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderView = new TextureRenderView(context);
        renderView.setSurfaceTextureListener(this);
        addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public View getRenderView() {
        return renderView;
    }

    /** HLS streams have no known length until they play; kept for the controls. */
    public void setIsM3u8(boolean isM3u8) {
        this.isM3u8 = isM3u8;
    }

    public boolean isM3u8() {
        return isM3u8;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setVideoPath(String path) {
        this.path = path;
        release(false);
        openVideo();
    }

    private void openVideo() {
        if (path == null || surface == null) {
            return;
        }
        final AndroidMediaPlayer mp = new AndroidMediaPlayer();
        player = mp;
        prepared = false;
        mp.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer p) {
                prepared = true;
                renderView.setVideoSize(p.getVideoWidth(), p.getVideoHeight());
                applyVolume();
                if (preparedListener != null) {
                    preparedListener.onPrepared(p);
                }
                if (startWhenPrepared) {
                    p.start();
                }
            }
        });
        mp.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer p) {
                startWhenPrepared = false;
                if (completionListener != null) {
                    completionListener.onCompletion(p);
                }
            }
        });
        mp.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer p, int what, int extra) {
                startWhenPrepared = false;
                return errorListener != null && errorListener.onError(p, what, extra);
            }
        });
        try {
            mp.setSurface(surface);
            mp.setScreenOnWhilePlaying(true);
            mp.setDataSource(path);
            mp.prepareAsync();
        } catch (Exception e) {
            if (errorListener != null) {
                errorListener.onError(mp, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public void start() {
        startWhenPrepared = true;
        if (player != null && prepared) {
            player.start();
        }
    }

    public void pause() {
        startWhenPrepared = false;
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    public void seekTo(int msec) {
        if (player != null && prepared) {
            player.seekTo(msec);
        }
    }

    public int getDuration() {
        return player != null && prepared ? (int) player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return player != null && prepared ? (int) player.getCurrentPosition() : 0;
    }

    public void setVol(float volume) {
        this.volume = volume;
        applyVolume();
    }

    public void setVolEnable(boolean enable) {
        this.volumeEnabled = enable;
        applyVolume();
    }

    private void applyVolume() {
        if (player != null) {
            float v = volumeEnabled ? volume : 0f;
            player.setVolume(v, v);
        }
    }

    public void stopPlayback() {
        if (player != null) {
            player.stop();
        }
        release(true);
    }

    public void release() {
        release(true);
    }

    /** Frees the player; clearTarget also drops a start asked for before it was prepared. */
    public void release(boolean clearTarget) {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
        prepared = false;
        if (clearTarget) {
            startWhenPrepared = false;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player == null) {
            openVideo();
        } else {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            player.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
