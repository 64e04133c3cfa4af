package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a whole score from start to end (0 to 10 unless set).
 */
public class OblaNoScorePicker extends PickerBase {

    protected WheelNumTextView wheel;

    private int start = 0;
    private int end = 10;
    private float score;

    public void setStart(int start) {
        this.start = start;
        update();
    }

    public void setEnd(int end) {
        this.end = end;
        update();
    }

    public void setScore(float score) {
        this.score = score;
        wheel.setCurrentItem(Math.round(score) - start);
    }

    /**
     * The picked score.
     */
    public float getScore() {
        return start + wheel.getCurrentItem();
    }

    private void update() {
        List<String> texts = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            texts.add(String.valueOf(i));
        }
        wheel.setAdapter(textAdapter(texts));
        wheel.setCurrentItem(Math.round(score) - start);
    }

    public OblaNoScorePicker(Context context) {
        super(context);
        init();
    }

    public OblaNoScorePicker(Context context, AttributeSet attrs) {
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
