package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks work hours from 0.5 to 24, in half hours.
 */
public class WorkHoursPicker extends PickerBase {

    protected WheelNumTextView wheel;

    private final List<String> hours = new ArrayList<>();

    /**
     * The picked hours, as text such as "1.5".
     */
    public String getValue() {
        String v = wheel.getAdapter() == null ? null : wheel.getAdapter().getItem(wheel.getCurrentItem());
        return v == null ? "" : v;
    }

    private void update() {
        hours.clear();
        for (int i = 1; i <= 48; i++) {
            float v = i / 2f;
            hours.add(v == (int) v ? String.valueOf((int) v) : String.valueOf(v));
        }
        wheel.setAdapter(textAdapter(hours));
    }

    public WorkHoursPicker(Context context) {
        super(context);
        init();
    }

    public WorkHoursPicker(Context context, AttributeSet attrs) {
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
