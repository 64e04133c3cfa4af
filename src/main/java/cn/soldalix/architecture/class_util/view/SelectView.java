package cn.soldalix.architecture.class_util.view;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

import cn.soldalix.groups.logic.transport.data.ClassUtilData;

/**
 * A one-answer classroom question: type 1 is true or false ("√" / "×"), type 2 picks one of
 * A to D. The answer is the picked option.
 */
public class SelectView extends BaseOptionPraxisView {

    public SelectView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void setType(int type) {
        super.setType(type);
        if (type == 1) {
            setOptions("\u221A", "\u00D7");
        } else {
            setOptions("A", "B", "C", "D");
        }
        setSupportMultiple(false);
    }

    @Override
    ClassUtilData.TcpData buildOptionData(@NonNull List<OptionView> optionViews) {
        AnswerData data = new AnswerData();
        data.praxisType = getType();
        data.answer = optionViews.get(0).getOption();
        return data;
    }
}
