package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rings spreading out from the middle while searching for a device: a new ring starts every
 * interval and fades as it grows to the edge.
 */
public class EchoesGroups extends View {

    private static final int RINGS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long intervalMs = 2000;
    private long startTime = -1;

    public EchoesGroups(Context context) {
        this(context, null);
    }

    public EchoesGroups(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EchoesGroups(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    public void startEchoes(long intervalMs) {
        this.intervalMs = Math.max(1, intervalMs);
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void start(long intervalMs) {
        startEchoes(intervalMs);
    }

    public void stopEchoes() {
        startTime = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (startTime < 0) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - startTime;
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < RINGS; i++) {
            long t = elapsed - i * intervalMs / RINGS;
            if (t < 0) {
                continue;
            }
            float progress = (t % intervalMs) / (float) intervalMs;
            paint.setAlpha((int) (255 * (1 - progress)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * progress, paint);
        }
        postInvalidateOnAnimation();
    }
}
