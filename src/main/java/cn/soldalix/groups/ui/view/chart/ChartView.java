package cn.soldalix.groups.ui.view.chart;

import java.util.List;

import cn.soldalix.groups.logic.transport.data.QuestionInfo;

/** A chart of a question's answers (pie, bar or radar): the options and how many chose each. */
public interface ChartView {

    void setDatas(List<QuestionInfo.QuestionOption> options);

    void setVisibility(int visibility);
}
