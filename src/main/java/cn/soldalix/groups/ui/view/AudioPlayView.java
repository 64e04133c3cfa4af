package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Plays one audio (file or URL): a tap starts it, another pauses it, and it stops at its end.
 * The listener may keep it from starting (onStartPlay returning true) and hears its progress.
 */
public class AudioPlayView extends LinearLayout implements View.OnClickListener {

    public interface Listener {
        /** true keeps the audio from starting. */
        boolean onStartPlay(AudioPlayView view);

        void onPrepared(AudioPlayView view);

        void onProgress(AudioPlayView view, long time);

        void onPaused(AudioPlayView view);

        void onStopped(AudioPlayView view);
    }

    private static final long TICK = 500L;

    private final TextView stateText;
    private Listener listener;
    private String audioPath;
    private MediaPlayer player;
    private boolean prepared;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player != null && prepared && player.isPlaying()) {
                if (listener != null) {
                    listener.onProgress(AudioPlayView.this, player.getCurrentPosition());
                }
                postDelayed(this, TICK);
            }
        }
    };

    public AudioPlayView(Context context) {
        this(context, null);
    }

    public AudioPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        stateText = new TextView(context);
        stateText.setText("\u25B6");
        addView(stateText);
        setOnClickListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setAudioPath(String audioPath) {
        stop();
        this.audioPath = audioPath;
    }

    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    @Override
    public void onClick(View v) {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void play() {
        if (audioPath == null || (listener != null && listener.onStartPlay(this))) {
            return;
        }
        if (player != null && prepared) {
            player.start();
            onStarted();
            return;
        }
        player = new MediaPlayer();
        prepared = false;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (listener != null) {
                    listener.onPrepared(AudioPlayView.this);
                }
                mp.start();
                onStarted();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        try {
            player.setDataSource(audioPath);
            player.prepareAsync();
        } catch (Exception e) {
            stop();
        }
    }

    private void onStarted() {
        stateText.setText("\u275A\u275A");
        removeCallbacks(progressTask);
        post(progressTask);
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            removeCallbacks(progressTask);
            stateText.setText("\u25B6");
            if (listener != null) {
                listener.onPaused(this);
            }
        }
    }

    public void stop() {
        removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
            stateText.setText("\u25B6");
            if (listener != null) {
                listener.onStopped(this);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
