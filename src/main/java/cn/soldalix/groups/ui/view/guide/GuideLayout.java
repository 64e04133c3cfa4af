/*
 * Draws a dim layer over the whole view and cuts see-through holes in it around each highlighted
 * view, then runs a two-step guide driven by taps. settHighLights stores the HighLightView list
 * and invalidates. onDraw paints the dim color, and drawHighLights erases each highlight's shape
 * with a CLEAR paint. The first tap on the layout moves state from STATE_INITIAL to STATE_DETAIL.
 * A click from a view with id know records the guide as watched and notifies the
 * OnGuideFinishedListener.
 */
package cn.soldalix.groups.ui.view.guide;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.utils.GuideUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.List;

public class GuideLayout extends FrameLayout implements View.OnClickListener {
    public static int STATE_INITIAL = 1;

    public static int STATE_DETAIL = 2;

    //模糊画笔
    private Paint clearPaint;
    //半透明遮罩画笔
    private Paint overlayPaint;
    //需要高亮的区域
    private List<HighLightView> highLights;
    //高亮区域内嵌
    private int highLightInset;

    private OnGuideFinishedListener finishedListener;

    public int state = STATE_INITIAL;

    private TabLayout tabLayout;

    private View tipView;

    private ImageView guideImage;

    /**
     * 回调接口
     */
    public interface OnGuideFinishedListener {
        public void onFinished();
    }

    public GuideLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public GuideLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GuideLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GuideLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shared setup for every constructor: builds both paints, switches to a software layer and
     * makes the layout its own click listener.
     */
    private void init(){
        // Highlights shrink by this 5dp inset: circles lose it from their radius and round
        // rectangles lose it from each side.
        highLightInset = KeyboardUtils.dipToPx(getContext(), 5.0F);
        //半透明矩形画笔
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setColor(Color.WHITE);
        overlayPaint.setAlpha(140);
        //将半透明矩形切割出透明矩形
        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        // CLEAR makes every pixel the paint touches fully transparent in this view's layer, so a
        // shape drawn with it punches a hole through the dim color.
        PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        clearPaint.setXfermode(porterDuffXfermode);
        // The inner blur softens the hole's edge by 10px instead of leaving a hard cut.
        clearPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.INNER));

        // BlurMaskFilter is not drawn under hardware acceleration, and a software layer gives
        // CLEAR this view's own pixels to erase.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // FrameLayout skips onDraw by default, so without this the dim layer would never be
        // painted.
        setWillNotDraw(false);

        setOnClickListener(this);
    }

    /**
     * 绘制高亮部分
     *
     */
    private void drawHighLights(Canvas canvas) {
        List<HighLightView> highLights = getHighLights();
        if (highLights != null) {
            for (HighLight highLight : highLights) {
                // Copies the rect because HighLightView returns its cached instance, and the inset
                // changes below would otherwise alter that cache.
                RectF rectF = new RectF(highLight.getHighLightRect((ViewGroup) getParent()));
                switch (highLight.getShape()) {
                    case CIRCLE:
                        canvas.drawCircle(rectF.centerX(), rectF.centerY(), highLight.getRadius() - highLightInset, clearPaint);
                        break;
                    case RECTANGLE:
                        canvas.drawRect(rectF, clearPaint);
                        break;
                    case OVAL:
                        canvas.drawOval(rectF, clearPaint);
                        break;
                    default:
                    // Any shape not matched above also takes this round-rectangle branch.
                    case ROUND_RECTANGLE:
                        // Shrinks the rect by the inset on every side, e.g. (0,0,100,50) with a
                        // 10px inset becomes (10,10,90,40).
                        rectF.left += highLightInset;
                        rectF.top += highLightInset;
                        rectF.right -= highLightInset;
                        rectF.bottom -= highLightInset;
                        canvas.drawRoundRect(rectF,  highLight.getCornerRadius(), highLight.getCornerRadius(), clearPaint);
                        // After clearing, the hole is repainted with the 140-alpha white
                        // overlayPaint, so round rectangles show a light tint rather than full
                        // transparency.
                        canvas.drawRoundRect(rectF, highLight.getCornerRadius(), highLight.getCornerRadius(), overlayPaint);
                        break;
                }
            }
        }
    }

    private List<HighLightView> getHighLights() {
        return highLights;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guide_view:
                // Only the first tap acts: it hides guideImage, lets GuideUtil.showGuide work on
                // this layout and tabLayout, then shows tipView. Later taps in STATE_DETAIL do
                // nothing.
                if (state == STATE_INITIAL) {
                    guideImage.setVisibility(GONE);
                    GuideUtil.showGuide(this, tabLayout);
                    state = STATE_DETAIL;
                    tipView.setVisibility(VISIBLE);
                }
                break;
            case R.id.know:
                // Passes the parent with false to ViewUtil.setVisibilityIfNotNull, saves the
                // watched flag through AppPrefs, then calls the listener only if one was set.
                ViewUtil.setVisibilityIfNotNull((ViewGroup) getParent(), false);
                AppPrefs.setWatchGuide(true);
                //回调
                if (null != finishedListener) {
                    finishedListener.onFinished();
                }
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //整个半透明引导部分
        canvas.drawColor(0xB2000000);
        drawHighLights(canvas);
    }

    public void setOnGuideFinshedListener(OnGuideFinishedListener listener) {
        this.finishedListener = listener;
    }

    /**
     * Replaces the list and invalidates so the next onDraw cuts the new holes.
     */
    public void settHighLights(List<HighLightView> highLights) {
        this.highLights = highLights;
        invalidate();
    }
}
