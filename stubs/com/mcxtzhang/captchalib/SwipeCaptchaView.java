// Stand-in for SwipeCaptcha (com.mcxtzhang.captchalib), written for this project:
// an image with a puzzle-piece hole at a random place and the piece cut from it; the piece slides
// right as the swipe value grows, and matchCaptcha tells whether it was dropped on the hole.
package com.mcxtzhang.captchalib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

public class SwipeCaptchaView extends ImageView {

    private final Random random = new Random();
    private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int pieceSize;
    private final float matchDeviation;
    private Path piecePath;
    private Bitmap pieceBitmap;
    private int holeLeft;
    private int holeTop;
    private int swipeValue;
    private OnCaptchaMatchCallback callback;

    public SwipeCaptchaView(Context context) {
        this(context, null);
    }

    public SwipeCaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        pieceSize = (int) (50 * density);
        matchDeviation = 3 * density;
        holePaint.setColor(0x77000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        borderPaint.setColor(Color.WHITE);
    }

    public void setOnCaptchaMatchCallback(OnCaptchaMatchCallback onCaptchaMatchCallback) {
        callback = onCaptchaMatchCallback;
    }

    /** Places the hole at random and cuts the piece from the image; the piece starts at the left. */
    public void createCaptcha() {
        int w = getWidth(), h = getHeight();
        if (getDrawable() == null || w <= pieceSize * 2 || h <= pieceSize) {
            return;
        }
        holeLeft = pieceSize + random.nextInt(w - pieceSize * 2);
        holeTop = random.nextInt(h - pieceSize);
        piecePath = piecePath();

        Bitmap whole = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(whole);
        getDrawable().setBounds(0, 0, w, h);
        canvas.concat(getImageMatrix());
        getDrawable().draw(canvas);

        pieceBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas pieceCanvas = new Canvas(pieceBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pieceCanvas.drawPath(piecePath, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        pieceCanvas.drawBitmap(whole, 0, 0, paint);
        whole.recycle();
        resetCaptcha();
    }

    /** A square with a round bump on its top edge, at the hole's place. */
    private Path piecePath() {
        Path path = new Path();
        float s = pieceSize, gap = s / 3f;
        path.moveTo(holeLeft, holeTop + gap / 2f);
        path.lineTo(holeLeft + gap, holeTop + gap / 2f);
        path.addArc(holeLeft + gap, holeTop, holeLeft + 2 * gap, holeTop + gap, 180, 180);
        path.moveTo(holeLeft + 2 * gap, holeTop + gap / 2f);
        path.lineTo(holeLeft + s, holeTop + gap / 2f);
        path.lineTo(holeLeft + s, holeTop + s);
        path.lineTo(holeLeft, holeTop + s);
        path.close();
        path.addCircle(holeLeft + s / 2f, holeTop + gap / 2f, gap / 2f, Path.Direction.CW);
        return path;
    }

    /** How far the piece can slide: from the left edge to the right edge. */
    public int getMaxSwipeValue() {
        return Math.max(0, getWidth() - pieceSize);
    }

    public void setCurrentSwipeValue(int value) {
        swipeValue = value;
        invalidate();
    }

    /** Tells the callback whether the piece lies on the hole. */
    public void matchCaptcha() {
        if (callback == null || piecePath == null) {
            return;
        }
        if (Math.abs(swipeValue - holeLeft) < matchDeviation) {
            callback.matchSuccess(this);
        } else {
            callback.matchFailed(this);
        }
    }

    /** Puts the piece back at the left edge. */
    public void resetCaptcha() {
        swipeValue = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (piecePath == null || pieceBitmap == null) {
            return;
        }
        canvas.drawPath(piecePath, holePaint);
        int save = canvas.save();
        canvas.translate(swipeValue - holeLeft, 0);
        canvas.drawBitmap(pieceBitmap, 0, 0, null);
        canvas.drawPath(piecePath, borderPaint);
        canvas.restoreToCount(save);
    }

    public interface OnCaptchaMatchCallback {
        void matchSuccess(SwipeCaptchaView swipeCaptchaView);

        void matchFailed(SwipeCaptchaView swipeCaptchaView);
    }
}
