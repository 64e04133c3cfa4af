package cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview;

/**
 * The whole numbers from start to end, both included, optionally formatted.
 */
public class NumberWheelAdapter implements WheelAdapter {

    private final int start;
    private final int end;
    private final String format;

    public NumberWheelAdapter(int start, int end) {
        this(start, end, null);
    }

    public NumberWheelAdapter(int start, int end, String format) {
        this.start = start;
        this.end = end;
        this.format = format;
    }

    @Override
    public int getItemCount() {
        return end - start + 1;
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < getItemCount()) {
            int value = start + index;
            return format != null ? String.format(format, value) : Integer.toString(value);
        }
        return null;
    }

    @Override
    public int getMaxLength() {
        int maxLen = Integer.toString(Math.max(Math.abs(end), Math.abs(start))).length();
        if (start < 0) {
            maxLen++;
        }
        return maxLen;
    }
}
