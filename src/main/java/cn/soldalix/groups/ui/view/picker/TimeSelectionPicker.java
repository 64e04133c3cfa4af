package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a length of time in hours, from 0.5 to 72, in half hours.
 */
public class TimeSelectionPicker extends PickerBase {

    protected WheelNumTextView wheel;

    public void setData(double hours) {
        wheel.setCurrentItem((int) Math.round(hours * 2) - 1);
    }

    public double getValue() {
        return (wheel.getCurrentItem() + 1) / 2.0;
    }

    private void update() {
        List<String> texts = new ArrayList<>();
        for (int i = 1; i <= 144; i++) {
            double v = i / 2.0;
            texts.add(v == (int) v ? String.valueOf((int) v) : String.valueOf(v));
        }
        wheel.setAdapter(textAdapter(texts));
    }

    public TimeSelectionPicker(Context context) {
        super(context);
        init();
    }

    public TimeSelectionPicker(Context context, AttributeSet attrs) {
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
