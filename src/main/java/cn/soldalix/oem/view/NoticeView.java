package cn.soldalix.oem.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A one-line notice board: shows each notice in turn for the given time, unread ones in bold;
 * tapping it goes to the click listener with the view tagged by the provider.
 */
public class NoticeView extends TextView {

    public interface NoticeDataProvider {
        /**
         * The text of the notice; the provider may tag the view with its item.
         */
        String getNoticeText(View v, int position);

        boolean isUnread(int position);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NoticeDataProvider provider;
    private int count;
    private long intervalMs;
    private int current;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (count > 0) {
                current = (current + 1) % count;
                showCurrent();
                if (count > 1) {
                    handler.postDelayed(this, intervalMs);
                }
            }
        }
    };

    public NoticeView(Context context) {
        super(context);
        init();
    }

    public NoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setNotices(OnClickListener clickListener, int count, long intervalMs, NoticeDataProvider provider) {
        handler.removeCallbacks(next);
        this.provider = provider;
        this.count = count;
        this.intervalMs = intervalMs;
        this.current = 0;
        setOnClickListener(clickListener);
        if (count > 0) {
            showCurrent();
            if (count > 1) {
                handler.postDelayed(next, intervalMs);
            }
        } else {
            setText(null);
        }
    }

    private void showCurrent() {
        setText(provider.getNoticeText(this, current));
        setTypeface(null, provider.isUnread(current) ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
