package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of the given texts (a score level, say).
 */
public class TextPicker extends PickerBase {

    protected WheelNumTextView wheel;

    private List<String> list = new ArrayList<>();

    public void setList(List<String> values) {
        this.list = values == null ? new ArrayList<String>() : values;
        update();
    }

    /**
     * The picked text, null when there is none.
     */
    public String getScore() {
        int i = wheel.getCurrentItem();
        return i >= 0 && i < list.size() ? list.get(i) : null;
    }

    private void update() {
        wheel.setAdapter(textAdapter(list));
        wheel.setCurrentItem(0);
    }

    public TextPicker(Context context) {
        super(context);
        init();
    }

    public TextPicker(Context context, AttributeSet attrs) {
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
