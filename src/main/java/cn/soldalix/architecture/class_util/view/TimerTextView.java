/*
 * Counts whole seconds on a Handler tied to the creating thread's looper and shows the count as
 * minutes and seconds. start schedules a tick every 1000 ms, and each tick increments
 * elapsedSeconds, redraws and schedules the next. pause removes pending ticks, and stop also drops
 * the handler.
 */
package cn.soldalix.architecture.class_util.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.soldalix.groups.utils.TimeFormatUtil;

public class TimerTextView extends TextView {
    public long elapsedSeconds;

    public TimerTextView(Context context) {
        this(context, null);
    }

    public TimerTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateDisplay();
    }

    private void updateDisplay() {
        refreshText();
    }

    public void stop() {
        pause();

        tickHandler = null;
    }

    /**
     * Pausing first removes any pending tick so repeated starts never run two tick chains.
     * elapsedSeconds is not reset, so a timer paused at 65 resumes counting from 65.
     */
    public void start() {
        pause();
        refreshText();
        tickHandler.sendEmptyMessageDelayed(0, 1000);
    }

    public long pause() {
        tickHandler.removeMessages(0);
        return elapsedSeconds;
    }

    public void refreshText() {
        String text = TimeFormatUtil.formatMinuteSecondShort(elapsedSeconds);
        setText(text);
    }

    public Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            elapsedSeconds++;

            //更新显示
            refreshText();

            //通知下次更新
            tickHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };
}
