/*
 * Describes one highlight hole around a target view: its shape, its corner radius and its padding.
 * Its bounds are measured relative to a parent view, and its radius is taken from the view's size.
 */
package cn.soldalix.groups.ui.view.guide;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import cn.soldalix.groups.utils.ViewUtil;

/**
 * 一项高亮区域的视图
 *
 */
public class HighLightView implements HighLight {
    private Shape shape;
    private View highLightView;
    private int cornerRadius;
    private int padding;
    /**
     * Filled on the first getHighLightRect call and returned after that, so later parent arguments
     * and later moves of the view have no effect.
     */
    private RectF cachedRect;

    public HighLightView(View highLightView,Shape shape, int cornerRadius, int padding) {
        this.highLightView=highLightView;
        this.shape = shape;
        this.cornerRadius = cornerRadius;
        this.padding = padding;
    }

    /**
     * 以HightLightView所在的父布局为基准，计算highLightView的位置坐标
     *
     *
     */
    private RectF computeRect(View parent) {
        // Grows the view's rect relative to the parent by the padding on all sides, e.g.
        // (10,20,110,70) with padding 4 gives (6,16,114,74).
        RectF rectF = new RectF();
        Rect rect = ViewUtil.getRelativeRect(parent,highLightView);
        rectF.left = rect.left - padding;
        rectF.right = rect.right + padding;
        rectF.top = rect.top - padding;
        rectF.bottom = rect.bottom + padding;
        return rectF;
    }

    @Override
    public Shape getShape() {
        return shape;
    }

    @Override
    public int getCornerRadius() {
        return cornerRadius;
    }

    @Override
    public RectF getHighLightRect(View parentView) {
        if (highLightView == null) throw new IllegalArgumentException("the highlight view is null!");
        if (cachedRect == null) {
            cachedRect = computeRect(parentView);
        }
        return cachedRect;
    }

    @Override
    public float getRadius() {
        if (highLightView == null) throw new IllegalArgumentException("the highlight view is null!");
        // Takes the larger of the integer half-width and half-height, then adds the padding: a
        // 101x40 view with padding 4 gives 50+4=54.
        return Math.max(highLightView.getWidth() / 2, highLightView.getHeight() / 2) + padding;
    }

}
