package cn.soldalix.groups.logic.transport.data;

public class QuestionnaireDetailResp extends BaseResp {
    private Questionnaire questionnaire;

    public Questionnaire getQuestionnaire() {
        return questionnaire;
    }

}
