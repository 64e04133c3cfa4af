package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a body temperature from 35.0 to 42.0 degrees, in tenths.
 */
public class TempSelectionPicker extends PickerBase {

    protected WheelNumTextView wheel;

    private static final int MIN_TENTHS = 350;
    private static final int MAX_TENTHS = 420;

    public void setData(Double temperature) {
        if (temperature != null) {
            wheel.setCurrentItem((int) Math.round(temperature * 10) - MIN_TENTHS);
        }
    }

    public double getValue() {
        return (MIN_TENTHS + wheel.getCurrentItem()) / 10.0;
    }

    private void update() {
        List<String> texts = new ArrayList<>();
        for (int i = MIN_TENTHS; i <= MAX_TENTHS; i++) {
            texts.add(String.format(java.util.Locale.US, "%.1f", i / 10.0));
        }
        wheel.setAdapter(textAdapter(texts));
    }

    public TempSelectionPicker(Context context) {
        super(context);
        init();
    }

    public TempSelectionPicker(Context context, AttributeSet attrs) {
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
