/*
 * Supplies the message-based questionnaire hooks of ExampleFragment: where a questionnaire is
 * submitted, which content URI holds it, and how a stored copy is read back. The group_type
 * argument read in onCreate decides both the submit endpoint and the URI.
 */
package cn.soldalix.groups.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("ExampleMessageFragment")
public class ExampleMessageFragment extends ExampleFragment {

    private String groupType;
    private String submitUrl;

    @Override
    protected void submitQuestion(QuestionInfo.Questionnaire selectedQuestionnaire, String target, String exampleId, Response.ResponseListener listener) {
        // Sends through MessageManager to the endpoint chosen in onCreate, passing the URI that
        // getQuestionUri derives from the target.
        MessageManager.getInstance(getActivity().getApplicationContext()).submitQuestion2(submitUrl,
                selectedQuestionnaire, target, exampleId, getQuestionUri(target), listener);
    }

    @Override
    protected void handleResponse(Response response) {
        if ((!isAdded())) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            // Only a failed reply is reported here; a successful one triggers no action in this
            // class.
            case 1035: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }

                break;
            }
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected Uri getQuestionUri(String messageId) {
        // Group type "10" uses one fixed URI and ignores the id. Every other type, including a
        // missing one, builds a per-message URI.
        if (!StringUtils.isEmpty(groupType) && "10".equals(groupType)) {
            return ClassTreeContract.MUris.mSubUri;
        }
        return MessageManager.buildMessageUri(messageId);
    }

    @Override
    protected QuestionInfo.Questionnaire queryQuestion(String messageId, String groupNumber) {
        // The URI is derived from groupNumber, while the record is looked up by messageId. The
        // method returns null when no record exists or the record has no JSON.
        ContentQueries.ContentRecord record = ContentQueries.ContentRecord.query(getActivity(),
                getQuestionUri(groupNumber), messageId,
                getCurrentUserId());
        if (record == null) {
            return null;
        }
        String json = record.getJson();
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return QuestionInfo.Questionnaire.fromJson(json);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle.containsKey("group_type")) {
            groupType = bundle.getString("group_type");
        }
        // Types "12", "13" and "14" post to the praxis endpoint. All other types, including a
        // missing group_type, post to the questionnaire endpoint.
        submitUrl = "12".equals(groupType) || "13".equals(groupType) || "14".equals(groupType)
                ? "/rest/subjectmerge/submit/praxis.json" : "/rest/subscribe/submit/questionnaire.json";
    }
}
