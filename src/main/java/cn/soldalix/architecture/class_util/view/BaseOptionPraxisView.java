/*
 * Base for exercise views that show a group of options with a running timer. findViews looks up
 * the option group and timer and starts the timer at once. buildResult checks that something is
 * selected, locks the options and submit button, pauses the timer and hands the non-empty
 * selection to the subclass's buildOptionData. release stops the timer.
 */
package cn.soldalix.architecture.class_util.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ClassUtilData;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

public abstract class BaseOptionPraxisView extends BasePraxisView {
    private OptionGroup optionGroup;
    private TimerTextView timerView;

    public BaseOptionPraxisView(@NonNull Context context) {
        super(context);
    }

    public BaseOptionPraxisView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseOptionPraxisView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Needs findViews to have run first, because optionGroup is only assigned there.
     */
    public void setOptions(String... options) {
        optionGroup.setOptions(options);
    }

    @Override
    protected void findViews() {
        super.findViews();
        optionGroup = (OptionGroup) findViewById(R.id.option_group);
        timerView = (TimerTextView) findViewById(R.id.timer_text_view);
        timerView.start();
    }

    @Override
    protected ClassUtilData.TcpData buildResult() {
        // With no selection, null is returned and the controls and timer keep running. Otherwise
        // input is locked and the timer paused before the answer is built.
        List<OptionView> optionViews = getSelectOptionViews();
        if (Utility.isEmpty(optionViews)) {
            ToastUtils.show(getContext(), R.string.please_select_option);
            return null;
        }
        optionGroup.setEnabled(false);
        submitButton.setEnabled(false);
        timerView.pause();
        return buildOptionData(optionViews);
    }

    /**
     * Always receives a non-empty list, because buildResult returns early on an empty selection.
     */
    abstract ClassUtilData.TcpData buildOptionData(@NonNull List<OptionView> optionViews);

    @Override
    public void release() {
        super.release();
        timerView.stop();
    }

    @Override
    int getLayoutResId() {
        return R.layout.class_util_option_group;
    }

    /**
     * Reads the current selection straight from the option group; buildResult uses it both to
     * validate the submit and to build the answer.
     */
    protected List<OptionView> getSelectOptionViews() {
        return optionGroup.getSelectViews();
    }

    protected void setSupportMultiple(boolean supportMultiple) {
        optionGroup.setSupportMultiple(supportMultiple);
    }
}
