/*
 * Builds a GradientDrawable or StateListDrawable through a fluent ShapeBuilder and installs it as
 * a view's background. A chain starts with create(), then createGradient() or createStateList()
 * picks the drawable; setters meant for the other type do nothing. setContext or setView must come
 * before setColor2 or setCornerRadius2, because those read resources. apply() only works after
 * setView, since it needs the target view.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

/**
 * 资源帮助类
 */
public class DrawableBuilder {

    /**
     * 构造器
     */
    public static ShapeBuilder create() {
        return new ShapeBuilder();
    }

    /**
     * Supplies a drawable on demand; addState2 calls provide() once, at the moment the state is
     * added.
     */
    public interface DrawableProvider {
        Drawable provide();
    }

    /**
     * Holds one drawable under construction; each create call replaces it and discards earlier
     * settings.
     */
    public static class ShapeBuilder {

        private Drawable drawable;

        private View view;
        private Context context;
        private Resources resources;

        /**
         * 获取Drawable
         *
         * @return Drawable
         */
        public Drawable getDrawable() {
            return drawable;
        }

        /**
         * 设置背景色
         *
         * @param color 背景色
         */
        public ShapeBuilder setColor2(int color) {
            // The argument is a color resource id resolved through resources, not a packed ARGB
            // value.
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(resources.getColor(color));
            }
            return this;
        }

        /**
         * Width and height are passed straight through in pixels, with no resource lookup.
         */
        public ShapeBuilder setSize2(int width, int height) {
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setSize(width, height);
            }
            return this;
        }

        public ShapeBuilder setContext(Context context) {
            this.context = context;
            resources = this.context.getResources();
            return this;
        }

        public ShapeBuilder setView(View view) {
            this.view = view;
            this.context = this.view.getContext();
            resources = this.context.getResources();
            return this;
        }

        public ShapeBuilder addState2(DrawableProvider drawableProvider, int[] state) {
            if (drawableProvider == null) {
                return this;
            }

            // StateListDrawable matches states in the order they were added, so add specific
            // states before a catch-all empty state array.
            if (drawable instanceof StateListDrawable) {
                ((StateListDrawable) drawable).
                        addState(state, drawableProvider.provide());
            }
            return this;
        }

        public ShapeBuilder setCornerRadius2(int radius) {
            // The argument is a dimension resource id; getDimensionPixelOffset turns it into whole
            // pixels for the radius.
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setCornerRadius(resources.getDimensionPixelOffset(radius));
            }
            return this;
        }

        public void apply() {
            // Without setView or a create call there is nothing to install, so the call is a
            // no-op.
            if (view == null || drawable == null) {
                return;
            }
            // Padding is captured first because setting a background can replace the view's
            // padding with the drawable's padding.
            int padding[] = new int[]{view.getPaddingTop(), view.getPaddingBottom(),
                    view.getPaddingLeft(), view.getPaddingRight()};
            // Newer API levels use setBackground; the others use the older setBackgroundDrawable.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
            //保留view的padding
            if (padding[0] != 0 || padding[1] != 0 || padding[2] != 0 || padding[3] != 0) {
                // The array holds top, bottom, left, right, so indices 2, 0, 3, 1 give setPadding
                // its left, top, right, bottom order; all-zero padding is left as the background
                // set it.
                view.setPadding(padding[2], padding[0], padding[3], padding[1]);
            }
        }

        /**
         * 创建GradientDrawable
         */
        public ShapeBuilder createGradient() {
            drawable = new GradientDrawable();
            return this;
        }

        /**
         * 设置外形
         *
         * @param shape 外形，见{@link android.graphics.drawable.GradientDrawable} 静态变量
         */
        public ShapeBuilder setShape2(int shape) {
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setShape(shape);
            }
            return this;
        }

        /**
         * 创建StateListDrawable
         */
        public ShapeBuilder createStateList() {
            drawable = new StateListDrawable();
            return this;
        }
    }
}
