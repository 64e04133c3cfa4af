/*
 * Shows the results of a public questionnaire. loadDetailFromNetwork asks MessageManager for the
 * detail, and the response to request 1077 goes to showResult, which fills the header and the
 * question list through the inherited adapter and items. When the response carries a url, it is
 * stored as the footer button's tag and the button is shown. A click turns that tag into a web
 * page address with the message, user, group and school appended.
 */
package app.questionnaire;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.QuestionWithGoods;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.fragment.QuestionnaireAnswerResultFragment;
import cn.soldalix.groups.ui.view.CustomSelectorBtn;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 问卷调查结果
 */
@FragmentName("PulicQuestionaireResultFragment")
public class PublicQuestionnaireResultFragment extends QuestionnaireAnswerResultFragment {

    /**
     * Bound in onViewCreated, so the layout inflated by createView must contain footer_btn.
     */
    private CustomSelectorBtn footerButton;
    private String groupNumber;
    private String schoolId;
    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.input_list_with_btn_layout, container, false);
    }
    /**
     * A null questionnaire hides the header and clears the adapter's listener before refreshing
     * the list.
     */
    protected void showResult(QuestionWithGoods info) {
        resultInfo = info.getQuestionnaire();
        ResultAdapter adapter = getAdapter();
        if (null == resultInfo) {
            headerItemView.setVisibility(View.GONE);
            adapter.setListener(null);
            adapter.notifyDataSetChanged();
            return;
        }
        String title = resultInfo.getTitle();
        String content = resultInfo.getExplain();
        boolean isAnonymous = isAnonymous(resultInfo);
        headerItemView.setVisibility(View.VISIBLE);
        // The title and explanation rows are hidden when empty, so the header shows only what the
        // questionnaire has.
        if (StringUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        if (StringUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
        }
        items = resultInfo.getQuestions();
        // Statistics follow isAnonymous(resultInfo), while setItems is told whether getIsAnonymous
        // equals 1.
        adapter.setShowStatistics(isAnonymous);
        setItems( 1 == resultInfo.getIsAnonymous(), items);
    }
    /**
     * Only request 1077 is handled; other responses are not passed on. A null payload shows the
     * response message, and a payload with no questionnaire changes nothing.
     */
    @Override
    public void onResponse(Response response) {
        if (response.getRequestInfo().getRequestId() == 1077) {
            QuestionWithGoods data = (QuestionWithGoods) response.getData();
            if (data == null) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            } else if (data.getQuestionnaire() != null) {
                showResult(data);
                String u = data.url;
                if (StringUtils.isEmpty(u)) {
                    footerButton.setVisibility(View.GONE);
                } else {
                    // The tag is read back in onClick; with no url the button stays hidden, and a
                    // null tag there returns early.
                    footerButton.setTag(u);
                    footerButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.footer_btn) {
            String t = (String) v.getTag();
            if (t == null) {
                return;
            }
            // Same pattern as the answer screen: a tag T becomes
            // T&msgId=<msgId>&userId=<user>&groupId=<groupNumber>&schoolId=<schoolId>, with the
            // values appended as they are.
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
        }
        else {
            super.onClick(v);
        }
    }
    /**
     * Ignores cacheKey and requests the detail from the network by current user and msgId.
     */
    @Override
    protected void loadDetailFromNetwork(String cacheKey) {
        MessageManager.getInstance(getActivity())
                .getPublicQuestionnaireDetail(getCurrentUserId(), msgId, getWeakListener());
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.public_questionaire_title);

        footerButton = (CustomSelectorBtn) view.findViewById(R.id.footer_btn);
        footerButton.setOnClickListener(this);
    }
    public static Intent newIntent(Context context, String msgId,String groupNumber,String schoolId) {
        return NormalActivityIntents.createIntent(context, PublicQuestionnaireResultFragment.class)
                .putExtra("msg_id", msgId)
                .putExtra("group_number", groupNumber)
                .putExtra("school_id", schoolId);
    }

    /**
     * Reads only the group number and school id from the arguments; msgId is not set here.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        groupNumber = data.getString("group_number");
        schoolId = data.getString("school_id");
    }
}
