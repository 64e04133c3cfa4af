package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.scanner.ScanFrame;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 扫描动画
 */
public final class ViewfinderView extends View {
    /**
     * Supplies the framing rectangle on each draw; null until setZXing is called.
     */
    private ScanFrame frame;

    /**
     * Top of the scan line in view pixels; set to the frame top on the first draw and advanced by
     * 5 on each animated draw.
     */
    private int lineY;
    private float density;
    /**
     * Corner arm length of 15 dp, for example 30 px at density 2.
     */
    private int cornerLength;
    private Paint paint;
    /**
     * When non-null, this bitmap is drawn in place of the animation, and the mask uses resultColor
     * instead of maskColor.
     */
    private Bitmap previewBitmap;
    private final int maskColor;
    private final int resultColor;

    /**
     * Guards the one-time lineY setup, which needs the framing rectangle and so waits for the
     * first draw.
     */
    boolean initialized;
    private String scanText;
    private String scanTipText;


    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This constructor is used when the class is built from an XML resource.
        density = context.getResources().getDisplayMetrics().density;
        cornerLength = (int) (density * 15);
        paint = new Paint();
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
    }

    /**
     * Drops the preview so the next draw goes back to the mask colour and animation; invalidate
     * triggers that draw.
     */
    public void clearPreview() {
        previewBitmap = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (frame == null) {
            return; // not ready yet, early draw before done configuring
        }
        Rect frame = this.frame.getFramingRect();
        // The framing rectangle may still be unavailable after frame is set, so nothing is drawn
        // until it exists.
        if (frame == null) {
            return;
        }

        if (!initialized) {
            initialized = true;
            lineY = frame.top;
        }
        // Corner bracket thickness in raw pixels, not scaled by density.
        int lineThickness = 5;
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(previewBitmap != null ? resultColor : maskColor);
        // Top
        canvas.drawRect(0, 0, width, frame.top, paint);
        // Left
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        // Right
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        // Bottom
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (previewBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(255);
            // The alpha reset just above overrides whatever alpha the mask colour left on the
            // paint, so the bitmap draws opaque.
            canvas.drawBitmap(previewBitmap, frame.left, frame.top, paint);
        } else {
            // 绘制扫描角的颜色
            paint.setColor(0xff00ff00);

            // Each corner is two rects drawn inside the frame edges: a horizontal arm and a
            // vertical arm, each cornerLength long and lineThickness wide.
            int left = frame.left;
            int top = frame.top;
            int right = frame.right;
            int bottom = frame.bottom;
            int b = cornerLength;
            // 上
            canvas.drawRect(left, top, left + b, top + lineThickness, paint);
            canvas.drawRect(left, top, left + lineThickness, top + b, paint);

            canvas.drawRect(right - b, top, right, top + lineThickness, paint);
            canvas.drawRect(right - lineThickness, top, right, top + b, paint);
            // 下
            canvas.drawRect(left, bottom - lineThickness, left + b, bottom, paint);
            canvas.drawRect(left, bottom - b, left + lineThickness, bottom, paint);

            canvas.drawRect(right - b, bottom - lineThickness, right, bottom, paint);
            canvas.drawRect(right - lineThickness, bottom - b, right, bottom, paint);

            // The line moves 5 px per draw and wraps to the top once it reaches the bottom, so a
            // 300 px tall frame takes 60 draws per sweep.
            lineY += 5;
            if (lineY >= frame.bottom) {
                lineY = frame.top;
            }
            // 绘制扫描线
            Rect rect = new Rect();
            // The scan-line drawable is stretched to the frame's width and 18 px of height.
            rect.left = frame.left;
            rect.right = frame.right;
            rect.top = lineY;
            rect.bottom = rect.top + 18;
            canvas.drawBitmap(((BitmapDrawable) (getResources().getDrawable(R.drawable.qrcode_scan_line))).getBitmap(), null, rect, paint);

            // The text is centred on the whole view width, 30 dp below the frame. setAlpha comes
            // after setColor because setColor replaces the paint's alpha.
            if (!StringUtils.isEmpty(this.scanText)) {
                paint.setColor(getContext().getResources().getColor(R.color.white));
                paint.setTextSize(16 * density);
                paint.setAlpha(64);
                paint.setTypeface(Typeface.create("System", Typeface.BOLD));
                float textWidth = paint.measureText(this.scanText);
                canvas.drawText(this.scanText, (width - textWidth) / 2, frame.bottom + 30 * density, paint);
            }

            // The tip text sits 24 dp lower than scanText; each block sets up the paint only when
            // its text is non-empty.
            if (!StringUtils.isEmpty(this.scanTipText)) {
                paint.setColor(getContext().getResources().getColor(R.color.white));
                paint.setTextSize(16 * density);
                paint.setAlpha(64);
                paint.setTypeface(Typeface.create("System", Typeface.BOLD));
                float textWidth = paint.measureText(scanTipText);
                canvas.drawText(this.scanTipText, (width - textWidth) / 2, frame.bottom + 54 * density, paint);
            }

            // Request another update at the animation interval, but only
            // repaint the laser line,
            // not the entire viewfinder mask.
            postInvalidateDelayed(10L, frame.left, frame.top, frame.right, frame.bottom);
        }
    }


    public void setScanText(String text) {
        this.scanText = text;
    }

    public void setScanTipText(String text) {
        this.scanTipText = text;
    }

    /**
     * Must be called before the overlay can draw, since the frame is read on every onDraw.
     */
    public void setZXing(ScanFrame frame) {
        this.frame = frame;
    }
}
