/*
 * Response carrying the notify time and count as plain strings, a questionnaire and the list of
 * punch categories.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * <code>PunchQuestionnaireResp</code>
 */
public class PunchQuestionnaireResp extends BaseResp {
    //提醒时间
    public String notifyTime;
    public String count;
    public QuestionInfo.Questionnaire questionnaire;
    public List<CategoryResp.Category> punchCategorys;
}
