/*
 * Shows a list of appraisal targets for one message, each with its name and a line giving its join
 * count and average score. onCreate reads the message id, user id, extension JSON and group number
 * from the arguments. onActivityCreated then sends one summary request through TeacherManager, and
 * handleResponse fills the adapter when the response with id 11014 comes back. Tapping a row opens
 * TeacherAppraisalAnalyzeFragment with the extension JSON, that target's user id and name, and the
 * group number.
 */
package app.appraisal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.AppraisalSummary;
import cn.soldalix.groups.logic.transport.data.AppraisalSummary.AppraisalTarget;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.BaseListFragment2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

/**
 * 教师考评统计
 */
@FragmentName("TeacherAppraisalStatisticsFragment")
public class TeacherAppraisalStatisticsFragment extends BaseListFragment2<AppraisalTarget> {

    /**
     * Not used by the request; it is only passed on to the analyze screen when a row is tapped.
     */
    private String extensionJson;

    /**
     * msgId and userId are set in onCreate and are the two keys of the summary request sent in
     * onActivityCreated.
     */
    private String msgId;

    private String userId;
    private String groupNumber;

    @Override
    protected String getItemTitle(AppraisalTarget item) {
        // A null name shows as an empty title instead of the text "null".
        return StringUtil.nullToEmpty(item.getName());
    }

    @Override
    protected String getItemValue(AppraisalTarget item) {
        // Like the average, a missing join count is shown as 0.
        Integer count = item.getJoinCount();
        if (count == null) {
            count = 0;
        }

        Integer avag = item.getAvgScore();
        if (avag == null) {
            avag = 0;
        }
        // Each resource string takes one number. For a target with joinCount 5 and no average, the
        // value is the first text filled with 5, a comma, then the second text filled with 0.
        String s1 = getString(R.string.teacher_appraisal_statistic, count);
        String s2 = getString(R.string.teacher_appraisal_avag, avag);
        return StringUtil.nullToEmpty(s1) + "," + StringUtil.nullToEmpty(s2);
    }

    @Override
    protected void handleResponse(Response response) {
        // A response can arrive after the fragment has left its activity; getString and the
        // adapter calls below need it attached, so such responses are dropped.
        if (!isAdded()) {
            return;
        }
        // Only the summary request (id 11014) is handled here; any other id goes to the base list
        // handling.
        if (response.getRequestInfo().getRequestId() != 11014) {
            super.handleResponse(response);
        } else {
            AppraisalSummary appraisalSummary = (AppraisalSummary) response.getData();
            // A missing body, or any code other than 1, counts as a failure and shows the
            // response's message instead of data.
            if (appraisalSummary == null || appraisalSummary.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            final List<AppraisalTarget> list = appraisalSummary.getTargetList();
            // A null or empty target list leaves the adapter's current rows as they are.
            if (list != null && !list.isEmpty()) {
                adapter.setData(list);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ensureHandler is called before the request, so handling is set up before any response
        // can come back.
        ensureHandler();
        TeacherManager teacherManager = new TeacherManager(getActivity().getApplicationContext());
        // The WeakRefResponseListener wraps this fragment for the pending request; the result
        // returns through handleResponse.
        teacherManager.requestHistoryDetail(userId, msgId, new WeakRefResponseListener(this));
    }


    @Override
    protected int getTitleResId() {
        return R.string.teacher_appraisal_title_detail;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, because every field is read from it without a check.
        final Bundle arguments = getArguments();
        msgId = arguments.getString("msg_id");
        userId = arguments.getString("userId");
        extensionJson = arguments.getString("extension_json");
        groupNumber = arguments.getString("group_number");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        final AppraisalTarget itemAtPosition = (AppraisalTarget) parent.getItemAtPosition(position);
        // getItemAtPosition returns the adapter's target for the tapped row; its user id is turned
        // into a string for the intent.
        startActivity(TeacherAppraisalAnalyzeFragment.newIntent(getActivity(), extensionJson, String.valueOf(itemAtPosition.getUserId()), itemAtPosition.getName(), groupNumber));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
