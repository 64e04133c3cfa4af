/*
 * Contract shared by praxis content views: load a Question for a user type, report answers through
 * a VcPraxisAnswerResponse, toggle result display, and expose the backing View.
 */
package cn.soldalix.groups.ui.view.vclib;

import android.view.View;

import cn.soldalix.groups.logic.transport.data.Question;

public interface VcPraxisItem {
    void loadPraxis(Question model, String userType);

    void getStudentAnswers();

    View getView();

    void setResultShowAnswerEnable(boolean enable);

    void setVcPraxisAnswerResponse(VcPraxisAnswerResponse answerResponse);

}
