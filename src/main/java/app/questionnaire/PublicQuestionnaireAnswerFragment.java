/*
 * Shows a public questionnaire for answering and hands the filled answers to
 * MessageManager.submitPublicQuestionnaire2. onCreate copies msg_id, group_number and school_id
 * from the arguments that newIntent writes, and submitAnswers, onClick and onResponse read them.
 * When the response to request 1068 arrives, its url gets the message, user, group and school
 * appended as query pairs and opens in a web page, and then this screen closes. The footer button
 * builds the same kind of address from its tag.
 */
package app.questionnaire;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.QuestionWithGoods;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.fragment.QuestionnaireAnswerFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.NumberParser;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 问卷调查.填写
 */
@FragmentName("PublicQuestionnaireAnswerFragment")
public class PublicQuestionnaireAnswerFragment extends QuestionnaireAnswerFragment {
    private String schoolId;
    private String groupNumber;
    /**
     * The three extras must use the same keys that onCreate reads.
     */
    public static Intent newIntent(Context context, String msgId,String groupNumber,String schoolId) {
        return NormalActivityIntents.createIntent(context, PublicQuestionnaireAnswerFragment.class)
                .putExtra("msg_id", msgId)
                .putExtra("group_number", groupNumber)
                .putExtra("school_id", schoolId);
    }
    /**
     * Stamps the questionnaire with the message id parsed to a long before sending; the result
     * comes back through getWeakListener into onResponse.
     */
    @Override
    protected void submitAnswers(QuestionInfo info) {
        info.questionnaire.setMsgId(NumberParser.parseLong(msgId));
        MessageManager.getInstance(getActivity().getApplicationContext()).
                submitPublicQuestionnaire2(getCurrentUserId(), info, getWeakListener());
    }
    /**
     * Turns off the attachment display of the base answer screen.
     */
    @Override
    protected boolean showAttachments() {
        return false;
    }
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.footer_btn) {
            String t = (String) v.getTag();
            if (t == null) {
                return;
            }
            // Appends to the tag text, so a tag T becomes
            // T&msgId=<msgId>&userId=<user>&groupId=<groupNumber>&schoolId=<schoolId>; the groupId
            // pair carries the group number.
            StringBuilders.ChainStringBuilder cBuilder = StringBuilders.newBuilder();
            cBuilder.append(t);
            cBuilder.append("&");
            cBuilder.append("msgId");
            cBuilder.append("=");
            cBuilder.append(msgId);
            cBuilder.append("&");
            cBuilder.append("userId");
            cBuilder.append("=");
            cBuilder.append(getCurrentUserId());
            cBuilder.append("&");
            cBuilder.append("groupId");
            cBuilder.append("=");
            cBuilder.append(groupNumber);
            cBuilder.append("&");
            cBuilder.append("schoolId");
            cBuilder.append("=");
            cBuilder.append(schoolId);
            String url = cBuilder.build();
            Intent intent = ViewWebPage.newIntent(getActivity(), "", url);
            startActivity(intent);
        }else {
            super.onClick(v);
        }
    }
    /**
     * Request 1068 is handled here; any other response goes to the superclass.
     */
    @Override
    public void onResponse(Response response) {
        if (response.getRequestInfo().getRequestId() == 1068) {
            dismissProgress();
           QuestionWithGoods data = (QuestionWithGoods) response.getData();
            // Without data or a url, the screen closes without opening a page.
            if (data == null) {
                finishCurrent();
                return;
            }
            String url = data.url;
            if (StringUtils.isEmpty(url)) {
                finishCurrent();
                return;
            }
            StringBuilders.ChainStringBuilder cBuilder = StringBuilders.newBuilder();
            cBuilder.append(url);
            cBuilder.append("&");
            cBuilder.append("msgId");
            cBuilder.append("=");
            cBuilder.append(msgId);
            cBuilder.append("&");
            cBuilder.append("userId");
            cBuilder.append("=");
            cBuilder.append(getCurrentUserId());
            cBuilder.append("&");
            cBuilder.append("groupId");
            cBuilder.append("=");
            cBuilder.append(groupNumber);
            cBuilder.append("&");
            cBuilder.append("schoolId");
            cBuilder.append("=");
            cBuilder.append(schoolId);
            url = cBuilder.build();
            Intent intent = ViewWebPage.newIntent(getActivity(), getString
                    (R.string.public_questionaire_title), url);
            startActivity(intent);
            // The screen closes right after the web page is started.
            finishCurrent();
        } else {
            super.onResponse(response);
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Fills the inherited msgId from the arguments; getArguments must not be null here.
        msgId = data.getString("msg_id");
        groupNumber = data.getString("group_number");
        schoolId = data.getString("school_id");
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.public_questionaire_title);
    }
}
