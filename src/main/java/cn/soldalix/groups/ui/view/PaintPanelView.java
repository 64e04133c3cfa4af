package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The pen settings of a doodle board: a row of colours and a row of pen sizes, built in code.
 * Picking one tells the listener.
 */
public class PaintPanelView extends LinearLayout implements View.OnClickListener {

    public enum Color {
        RED(0xFFE53935), YELLOW(0xFFFDD835), GREEN(0xFF43A047), BLUE(0xFF1E88E5), BLACK(0xFF000000), WHITE(0xFFFFFFFF);

        private final int color;

        Color(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }

    public enum Size {
        SMALL(2), MEDIUM(4), LARGE(8);

        private final int dp;

        Size(int dp) {
            this.dp = dp;
        }

        public int getSize() {
            return dp;
        }
    }

    public interface Listener {
        void onPaintColorChanged(PaintPanelView view, Color color);

        void onPaintSizeChanged(PaintPanelView view, Size size);
    }

    /**
     * The same listener under the name some screens use.
     */
    public interface PaintListener extends Listener {
    }

    /**
     * The stroke width of a pen size, in pixels.
     */
    public static float getStrokeWidth(Context context, Size size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (size == null ? Size.SMALL : size).dp,
                context.getResources().getDisplayMetrics());
    }

    private Color color = Color.RED;
    private Size size = Size.SMALL;
    private Listener callback;

    public PaintPanelView(Context context) {
        super(context);
        init();
    }

    public PaintPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaintPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void init() {
        setOrientation(VERTICAL);
        LinearLayout colors = new LinearLayout(getContext());
        colors.setGravity(Gravity.CENTER);
        for (Color c : Color.values()) {
            View swatch = new View(getContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(c.getColor());
            circle.setStroke(dp(1), 0xFF999999);
            swatch.setBackground(circle);
            swatch.setTag(c);
            swatch.setOnClickListener(this);
            LayoutParams lp = new LayoutParams(dp(28), dp(28));
            lp.setMargins(dp(6), dp(6), dp(6), dp(6));
            colors.addView(swatch, lp);
        }
        addView(colors);
        LinearLayout sizes = new LinearLayout(getContext());
        sizes.setGravity(Gravity.CENTER);
        for (Size s : Size.values()) {
            View dot = new View(getContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFF666666);
            dot.setBackground(circle);
            dot.setTag(s);
            dot.setOnClickListener(this);
            LayoutParams lp = new LayoutParams(dp(s.dp * 2 + 4), dp(s.dp * 2 + 4));
            lp.setMargins(dp(10), dp(6), dp(10), dp(6));
            sizes.addView(dot, lp);
        }
        addView(sizes);
    }

    public void setCallback(Listener callback) {
        this.callback = callback;
    }

    public Color getColor() {
        return color;
    }

    public Size getSize() {
        return size;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Color) {
            color = (Color) tag;
            if (callback != null) {
                callback.onPaintColorChanged(this, color);
            }
        } else if (tag instanceof Size) {
            size = (Size) tag;
            if (callback != null) {
                callback.onPaintSizeChanged(this, size);
            }
        }
    }
}
