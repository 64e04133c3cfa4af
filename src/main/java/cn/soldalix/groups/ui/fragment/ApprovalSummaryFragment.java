/*
 * Shows an approval summary that arrives as JSON text in the arguments, and lets the user open the
 * messages behind each item. onCreate reads the group identity and parses the text, closing the
 * screen when the text is empty or cannot be parsed. onViewCreated binds the ApprovalSummaryView.
 * onActivityCreated then gives it the parsed summary, with this fragment as the listener for item
 * taps. A tap builds search options and starts the message search screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ApprovalResp;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ApprovalSummaryView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("ApprovalSummaryFragment")
public class ApprovalSummaryFragment extends BaseFragment implements View.OnClickListener, ApprovalSummaryView.SummaryItemListener {

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private String messageType;
    /**
     * Set in onCreate from the "text" argument; finishCurrent is called whenever it would stay
     * null.
     */
    private ApprovalResp.ApprovalSummary approvalResult;

    private ApprovalSummaryView summaryView;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.approval_summary, container, false);
    }

    @Override
    public void onItemClick(ApprovalResp.ApprovalItem item, String totalNum, String standard, String endTime) {
        // The options always carry category 14 and the message type from the arguments; the rest
        // comes from the tapped item and the values the view passes in.
        SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
        params.setCategory(14);
        params.setMessageType(messageType);
        params.setTitle(item.getTitle());
        params.setSummary(totalNum);
        params.setRemark(standard);
        params.setEndTime(endTime);
        // A null category id leaves the message id unset; otherwise the id is passed on as a
        // string.
        if (item.getCategoryId() != null) {
            params.setMessageId(String.valueOf(item.getCategoryId()));
        }
        startActivity(SearchMessage.createIntentWithOptions(getActivity(), params));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so summaryView is already bound here.
        summaryView.setSummary(approvalResult, groupType, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle argument = getArguments();
        groupId = argument.getString("group_id");
        groupNumber = argument.getString("group_number");
        groupName = argument.getString("group_name");
        groupType = argument.getString("group_type");
        messageType = argument.getString("message_type");
        String text = argument.getString("text");
        // Empty text means there is nothing to show, so the screen closes without parsing.
        if (StringUtils.isEmpty(text)) {
            finishCurrent();
            return;
        }

        approvalResult = ApprovalResp.ApprovalSummary.fromJson2(text);
        // fromJson2 returns null for text it cannot turn into a summary, and that also closes the
        // screen.
        if (approvalResult == null) {
            finishCurrent();
            return;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        UIAction.setTitleRes(this, R.string.approval_summary_title);
        summaryView = (ApprovalSummaryView) view.findViewById(R.id.summary);
    }
}
