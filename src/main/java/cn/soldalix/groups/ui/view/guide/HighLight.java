package cn.soldalix.groups.ui.view.guide;

import android.graphics.RectF;
import android.view.View;

/**
 * 高亮区域信息
 *
 */
public interface HighLight {

    /**
     * 高亮区域的形状
     */
    public static enum Shape {
        /**
         * 圆形
         */
        CIRCLE,
        /**
         * 矩形
         */
        RECTANGLE,
        /**
         * 椭圆形
         */
        OVAL,
        /**
         * 圆角矩形
         */
        ROUND_RECTANGLE
    }

    /**
     * 获取高亮区域的形状
     */
    public Shape getShape();

    /**
     * 返回圆角
     */
    public int getCornerRadius();

    /**
     * 获取高亮区域的半径（仅用于Shape.CIRCLE）
     */
    public float getRadius();

    /**
     * 获取高亮区域的边界
     */
    public RectF getHighLightRect(View parentView);
}
