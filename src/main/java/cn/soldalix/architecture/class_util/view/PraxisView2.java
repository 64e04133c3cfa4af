package cn.soldalix.architecture.class_util.view;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import cn.soldalix.groups.logic.transport.data.ClassUtilData;

/**
 * A many-answer classroom question (type 3): any of A to D may be picked. The answer is the
 * picked options joined by commas, in order ("A,C").
 */
public class PraxisView2 extends BaseOptionPraxisView {

    public PraxisView2(@NonNull Context context) {
        super(context);
    }

    @Override
    public void setType(int type) {
        super.setType(type);
        setOptions("A", "B", "C", "D");
        setSupportMultiple(true);
    }

    @Override
    ClassUtilData.TcpData buildOptionData(@NonNull List<OptionView> optionViews) {
        StringBuilder answer = new StringBuilder();
        for (OptionView view : optionViews) {
            if (answer.length() > 0) {
                answer.append(',');
            }
            answer.append(view.getOption());
        }
        AnswerData data = new AnswerData();
        data.praxisType = getType();
        data.answer = answer.toString();
        return data;
    }
}
