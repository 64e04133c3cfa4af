/*
 * Adapts the shared praxis answer screen for homework by loading the praxis through
 * PraxisRequestService and submitting answers for a chosen target user. onCreate reads the group
 * number, target userId, count and remark from the arguments. loadPraxisData starts a request
 * whose reply arrives in handleResponse, which stores the praxis, its questions and praxisId.
 * submitToServer sends nothing until praxisId is known. After a successful submit, openNextPage
 * closes this screen and opens the praxis view for the same target user.
 */
package app.homework;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraxisResp;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 类名：PraxisAnswerFragment
 */
@FragmentName("HomeWorkPraxisAnswerFragment")
public class PraxisAnswerFragment extends
        cn.soldalix.groups.ui.fragment.PraxisAnswerFragment {

    /**
     * Set only by the praxis detail reply; it stays null when the praxis has no id, which blocks
     * submission.
     */
    private String praxisId;

    /**
     * Optional target user from the arguments; when it is empty, the current or passed-in user is
     * used instead.
     */
    private String userId;

    private int count;

    private String remark;

    /**
     * Shows a loading indicator and asks for the praxis detail of msgId with type "praxis_answer";
     * the progress is dismissed in handleResponse.
     */
    @Override
    protected void loadPraxisData() {
        ensureHandler();
        showLoadingWithId(R.string.loading_data, true);
        new PraxisRequestService(getActivity().getApplicationContext())
                .getPraxisDetailList(getCurrentUserId(), msgId, "praxis_answer", false, new WeakRefResponseListener(this));
    }

    /**
     * Closes this screen first, then opens the praxis view for msgId and the target user.
     */
    @Override
    protected void openNextPage() {
        finishCurrent();
        String targetId = StringUtils.isNotEmpty(userId) ? userId : getCurrentUserId();
        startActivity(NormalActivity.createPraxisIntent(getActivity(), msgId, targetId, ""));
    }

    /**
     * The userId parameter shadows the field of the same name; this.userId below refers to the
     * argument value.
     */
    @Override
    protected void submitToServer(Context context, String userId,
                                  String parentMessageId, String parentMessageType, String groupId,
                                  boolean sendGrayMessage, PushContent pushContent) {
        // Nothing is sent before the detail reply has supplied a praxis id.
        if (StringUtils.isEmpty(praxisId)) {
            return;
        }
        MessageDetail messageDetail = new MessageDetail();
        messageDetail.setFromUserId(userId);
        messageDetail.setCount(count);
        messageDetail.setParentMessageType(parentMessageType);
        messageDetail.setParentMessageId(parentMessageId);
        messageDetail.setGroupId(groupId);
        messageDetail.setRemark(remark);

        String param = userId;

        // A non-empty argument userId overrides the parameter as target. Example: parameter "A"
        // and argument "B" give target "B", while an empty argument keeps "A".
        if (StringUtils.isNotEmpty(this.userId)) {
            param = this.userId;
        }

        messageDetail.setTargetUserId(param);
        new PraxisRequestService(getActivity().getApplicationContext()).submitHomeWork(
                context, praxisId, messageDetail, pushContent, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment has been detached are ignored.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Detail reply: on success it stores the praxis, updates msgId when the praxis has
            // one, records praxisId and the questions, and redraws the views. This case returns
            // without calling super.
            case 4371: {
                dismissProgress();
                PraxisResp resp = (PraxisResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                praxis = resp.getPraxis();
                if (praxis == null) {
                    return;
                }
                if (praxis.getMsgId() != null) {
                    msgId = String.valueOf(praxis.getMsgId());
                }

                praxisId = praxis.getPraxisId() != null ? String.valueOf(praxis.getPraxisId()) : null;
                questions = praxis.getQuestions();
                refreshViews();
            }
            return;
            // Submit reply: success moves on and then also passes the response to super, while
            // failure shows the server message and closes the screen without calling super.
            case 4383: {
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    openNextPage();
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    finishCurrent();
                    return;
                }
            }
            break;
        }
        // Reached for the successful submit reply and for every other request id.
        super.handleResponse(response);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            // 系统返回键
            getActivity().onBackPressed();
            // The keyboard is hidden after the back press has been forwarded to the activity.
            KeyboardUtils.hideSoftInput(getActivity(), getView());
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // getArguments is dereferenced without a null check, so this fragment must be created with
        // arguments.
        groupNumber = arguments.getString("group_number");
        userId = arguments.getString("userId");
        count = arguments.getInt("count");
        remark = arguments.getString("remark");
    }
}
