package cn.soldalix.groups.logic.transport.data;

public class QuestionnaireDetailResp extends BaseResp {
    private QuestionInfo.Questionnaire questionnaire;

    public QuestionInfo.Questionnaire getQuestionnaire() {
        return questionnaire;
    }

}
