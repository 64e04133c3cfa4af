package cn.soldalix.ui.comm_view;

import android.widget.Checkable;

/**
 * Checkable list rows.
 */
public class CheckBoxView {

    /**
     * A row that is checked as a whole; its check state is shown by the checkable child given to
     * it (a check box inside the row).
     */
    public interface CheckableChild extends Checkable {
        void setCheckableChild(Checkable child);
    }

    private CheckBoxView() {
    }
}
