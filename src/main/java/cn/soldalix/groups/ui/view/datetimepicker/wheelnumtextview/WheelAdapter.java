package cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview;

/**
 * The items a {@link WheelNumTextView} rolls through.
 */
public interface WheelAdapter {

    int getItemCount();

    String getItem(int index);

    /**
     * The length of the longest item text, used to size the wheel.
     */
    int getMaxLength();
}
