/*
 * A title bar container that looks up its title, subtitle, button and progress children after
 * inflation, colors itself from the user's link color when the theme feature flag is on, and keeps
 * the title from covering the side buttons. onFinishInflate runs initViews before applyTheme, so
 * the children exist when their text colors are set. It also registers the bar as a global layout
 * listener, so each layout pass calls adjustTitleWidth. applyScrollAlpha fades the color chosen in
 * initViews in step with scrolling.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.utils.StringUtils;

public class TitleBar extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Base color for applyScrollAlpha, set in initViews to black or white; until initViews runs it
     * is 0, so the faded background would be fully transparent.
     */
    private int titleColor;

    /**
     * Read once in each constructor from the theme feature flag; when false, applyTheme and
     * setColorTransparent do nothing.
     */
    private boolean enabled;

    private View titleText;

    private View leftBtn;
    private View rightBtn;

    private View leftImgBtn;

    private View rightImgBtn;

    /** 左侧进度条*/
    private ProgressBar leftProgress;

    /** 右侧进度条*/
    private ProgressBar rightProgress;

    /**
     * Holds the default hex until applyTheme replaces it with the user's link color; applyTheme
     * compares against the same literal to choose the white resource.
     */
    private String backgroundColorHex = "#6A8EC4";

    private View subTitleText;

    public TitleBar(Context context) {
        super(context);
        enabled = AppConfig2.FeatureFlags.isThemeEnabled();
        setClickable(true);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        enabled = AppConfig2.FeatureFlags.isThemeEnabled();
        setClickable(true);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        enabled = AppConfig2.FeatureFlags.isThemeEnabled();
        setClickable(true);
    }

    /**
     * 设置相对透明度
     *
     * @param color 颜色值
     * @param alpha 相对值
     * @return 新的颜色值
     */
    public static int withAlpha(int color, float alpha) {
        // Scales the existing alpha rather than replacing it: for an opaque color (alpha 255) and
        // alpha 0.5 the result is (int) 127.5 = 127, with red, green and blue kept.
        int baseAlpha = Color.alpha(color);
        int alphaResult = (int) (baseAlpha * alpha);
        int argb_r = Color.red(color);
        int argb_g = Color.green(color);
        int argb_b = Color.blue(color);
        return Color.argb(alphaResult, argb_r, argb_g, argb_b);
    }

    /** 应用主题 */
    private void applyTheme() {
        if (!enabled) {
            return;
        }
        // An empty link color falls back to the default hex, which is then drawn as the white
        // color resource instead of being parsed.
        UserInfo info = UserInfo.getInstance();
        backgroundColorHex = StringUtils.isEmpty(info.getLinkColor()) ? "#6A8EC4" : info.getLinkColor();
        String logo = info.getQrCode();
        if (!StringUtils.isEmpty(logo)) {
            logo = info.getQrCode();
        }
        // Color.parseColor throws IllegalArgumentException on a malformed hex; the exception is
        // printed and rethrown, so it reaches onFinishInflate or refreshTheme.
        try {


            if("#6A8EC4".equals(backgroundColorHex)){
                setBackgroundResource(R.color.white);
            }else {

                setBackgroundColor(Color.parseColor(backgroundColorHex));


            }
            if (titleText instanceof TextView) {
                TextView textView = (TextView) titleText;
                textView.setTextColor(getResources().getColor(R.color.text_color_yd));
            }
            if (subTitleText instanceof  TextView){
              TextView textView = (TextView) subTitleText;
                textView.setTextColor(getResources().getColor(R.color.text_color_yd));
            }
            if (rightBtn instanceof Button) {
               Button button = (Button) rightBtn;
                button.setTextColor(getResources().getColor(R.color.text_color_yd));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 调整标题长度，以适应布局
     */
    private void adjustTitleWidth() {
        // Left reservation is the rightmost right edge of the left buttons. leftBtn and rightBtn
        // are dereferenced unguarded, so they must exist in the layout; a NullPointerException
        // here is caught in onGlobalLayout.
        int realPaddingLeft = leftImgBtn == null ? leftBtn.getRight() : Math.max(leftBtn.getRight(), leftImgBtn.getRight());

        int minRightLeft;
        if (rightImgBtn == null) {
            minRightLeft = rightBtn.getLeft();
        } else {
            minRightLeft = Math.min(rightBtn.getLeft(), rightImgBtn.getLeft());
        }

        int measuredWidth = getMeasuredWidth();

        // A right edge of 0 is treated as no right button, so no space is reserved on that side.
        int realPaddingRight = minRightLeft > 0 ? measuredWidth - minRightLeft : 0;

        // Both sides reserve the larger margin, so the title stays centered. Example: width 1080,
        // left edge 240, right button at 860 gives margins 240 and 220, so the title may be 1080 -
        // 480 = 600 wide.
        int maxPadding = Math.max(realPaddingLeft, realPaddingRight);

        int finalTitleWidth = measuredWidth - maxPadding * 2;
        int currentTitleWidth = titleText.getMeasuredWidth();
        // The title is only ever narrowed, and only when it fits in a non-negative width;
        // comparing with the current params width avoids a setLayoutParams call, and so another
        // layout pass, when nothing changed.
        if (finalTitleWidth >= 0) {
            if ((currentTitleWidth > finalTitleWidth)) {
                ViewGroup.LayoutParams titleParams = titleText.getLayoutParams();
                if (finalTitleWidth != titleParams.width) {
                    titleParams.width = finalTitleWidth;
                    titleText.setLayoutParams(titleParams);
                }
            }
        }
    }

    /**
     * 应用滚动透明度
     *
     * @param blockY 完全不透明时的滚动距离
     * @param scrollY 滚动值
     */
    public int applyScrollAlpha(int blockY, int scrollY) {
        // Example: blockY 200 and scrollY -50 give 0.25 of titleColor's alpha; any scroll of 200
        // or more caps at full alpha. Returns the applied color so callers can reuse it.
        float abs = Math.abs(scrollY * 1.0f);
        float percent = Math.min(abs / blockY, 1f);
        int withAlpha = withAlpha(this.titleColor, percent);
        setBackgroundColor(withAlpha);
        return withAlpha;
    }

    /**
     * 隐藏第二行标题
     */
    public void hideSubTitle() {
        // Only acts when a subtitle exists and the title is a TextView: it restores the
        // single-line text size and centers a full-height title.
        if (subTitleText != null && titleText instanceof TextView) {
            subTitleText.setVisibility(View.GONE);
            TextView textView = (TextView) titleText;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_bar_title_text));
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            textView.setLayoutParams(layoutParams);
        }
    }

    /**
     * 初始化界面
     */
    public void initViews() {
        // Children are looked up once; leftBtn being set marks lookup as done, so later calls only
        // recompute titleColor.
        if (null == leftBtn) {
            titleText = findViewById(R.id.title_text);
            leftBtn = findViewById(R.id.title_left_btn);
            rightBtn = findViewById(R.id.title_right_btn);
            leftImgBtn = findViewById(R.id.title_left_img_btn);
            rightImgBtn = findViewById(R.id.title_right_img_btn);
            subTitleText = findViewById(R.id.sub_title_text);

        }

        // Black when the app was started from another app, white otherwise; this is the color
        // applyScrollAlpha fades.
        if (AppPrefs.isStartFromOtherApp()) {
            titleColor = Color.BLACK;
        } else {
            titleColor = getResources().getColor(R.color.white);
        }
    }

    /**
     * 刷新主题
     */
    public void refreshTheme() {
        applyTheme();
    }

    /**
     * 获取进度控件
     */
    public void getProgressBars() {
        // Must be called before setProgressBarVisible, which does nothing while leftProgress is
        // null.
        leftProgress = findViewById(R.id.title_left_progress);
        rightProgress = findViewById(R.id.title_right_progress);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();

        // 界面调整完成的回调
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        applyTheme();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding keeps the listener from being registered twice, since
        // onFinishInflate already added it.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered before the base detach so no layout callback arrives for a detached bar.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        // Layout can run before the children are found; without a title there is nothing to
        // resize.
        if (titleText == null) {
            return;
        }
        // 对标题文字布局进行调整，防止对按钮进行覆盖
        try {
            adjustTitleWidth();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void setColorTransparent(int color) {
        if (!enabled) {
            return;
        }

        try {
            // Any exception from setting the background is swallowed, leaving the previous
            // background.
            setBackgroundColor(color);
        } catch (Exception ignored) {
        }
    }

    public void setProgressBarVisible(boolean visible) {
        if (null != leftProgress) {
            // Showing only reveals the left spinner; the right one is INVISIBLE so it keeps its
            // space, while hiding collapses both to GONE.
            if (visible) {
                leftProgress.setVisibility(VISIBLE);
                rightProgress.setVisibility(INVISIBLE);
            } else {
                leftProgress.setVisibility(GONE);
                rightProgress.setVisibility(GONE);
            }
        }
    }

}
