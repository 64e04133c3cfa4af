package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks points from min to max, in halves: negative points take off, positive add (shown with a sign).
 */
public class OblaNoPointPicker extends PickerBase {

    protected WheelNumTextView wheel;

    private int max = 10;
    private int min = -10;
    private float value;

    public void setRange(int max, int min) {
        this.max = Math.max(max, min);
        this.min = Math.min(max, min);
        update();
    }

    public void setValue(float value) {
        this.value = value;
        wheel.setCurrentItem(Math.round((value - min) * 2));
    }

    public float getValue() {
        return min + wheel.getCurrentItem() / 2f;
    }

    private void update() {
        List<String> texts = new ArrayList<>();
        for (int i = min * 2; i <= max * 2; i++) {
            float v = i / 2f;
            String t = v == (int) v ? String.valueOf((int) v) : String.valueOf(v);
            texts.add(v > 0 ? "+" + t : t);
        }
        wheel.setAdapter(textAdapter(texts));
        wheel.setCurrentItem(Math.round((value - min) * 2));
    }

    public OblaNoPointPicker(Context context) {
        super(context);
        init();
    }

    public OblaNoPointPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setBackgroundColor(android.graphics.Color.WHITE);
        addHeader();
        wheel = addWheel(null);
        finishInit();
        update();
    }

    /**
     * The wheel's items as texts.
     */
    protected static WheelAdapter textAdapter(final List<String> texts) {
        return new WheelAdapter() {
            @Override
            public int getItemCount() {
                return texts.size();
            }

            @Override
            public String getItem(int index) {
                return index >= 0 && index < texts.size() ? texts.get(index) : null;
            }

            @Override
            public int getMaxLength() {
                int max = 0;
                for (String t : texts) {
                    max = Math.max(max, t == null ? 0 : t.length());
                }
                return max;
            }
        };
    }
}
