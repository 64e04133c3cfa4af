/*
 * Shows a homework's score table, loaded in mode "1", and lets the homework's sender open the
 * rating screen. The arguments give the message id, sender id and group number. onActivityCreated
 * loads scores and showScoreInfo binds them to the table. The rating screen is started with
 * request code 1; when it returns RESULT_OK with an intent, the scores are loaded again so the
 * table shows the new grades.
 */
package app.homework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.HomeWorkService;
import cn.soldalix.groups.logic.transport.data.MessageStatResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ExpenditureSummaryView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

@FragmentName("HomeworkScoreNewFragment")
public class HomeworkScoreNewFragment extends BaseFragment implements View.OnClickListener {
    private ExpenditureSummaryView summaryView;
    private String msgId;
    private String groupNumber;
    private View rootView;
    private View emptyView;
    /**
     * Sender of the homework message; compared with the current user to decide whether the rating
     * button is added.
     */
    private String fromUserId;


    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homework_score_new_layout, container, false);
    }

    /**
     * A failed score reply only shows a message; unlike the no-data path in showScoreInfo, the
     * empty view stays hidden.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 6657: {
                MessageStatResp result = (MessageStatResp) response.getData();
                if (result == null || result.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                showScoreInfo(result);
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }

    }

    /**
     * Rows are bound with the third argument false. Missing titles or rows show the empty view,
     * and with no rows the table is hidden too.
     */
    private void showScoreInfo(MessageStatResp scoreInfo) {
        List<String> titles = scoreInfo.getTitles();
        if (titles == null || titles.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        summaryView.setEvaluateTittleInfo(titles);
        List<MessageStatResp.ScoreUser> items = scoreInfo.getHomeworkDatas();
        if (items != null && !items.isEmpty()) {
            // only the sender of the homework may rate it
            if (StringUtil.isEqual(fromUserId, getCurrentUserId())) {
                UIAction.setRightTitleButton(rootView, R.string.homework_rating_score, this);
            }
            summaryView.bindItems(items, titles, false);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            summaryView.setVisibility(View.GONE);

        }
    }

    /**
     * Scores are requested once the activity exists, since popFragment needs getActivity() for the
     * service context.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        popFragment();
    }

    /**
     * Only a RESULT_OK reply for request code 1 that carries an intent reloads scores. A null
     * intent is ignored, and other codes or results go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1: {
                if (data == null) {
                    return;
                }
                popFragment();
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    /**
     * The right title button is only added for the sender, so the rating screen opens only from
     * their view.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (viewId == R.id.title_right_btn) {
            Intent intent = NormalActivity.createHomeworkRatingIntent(getActivity(), msgId, groupNumber);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Without arguments or a message id the fragment closes itself; the sender id and group number
     * may still be null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) {
            finishCurrent();
            return;
        }
        msgId = arguments.getString("msg_id");
        fromUserId = arguments.getString("messaeg_from_user_id");
        groupNumber = arguments.getString("group_number");
        if (StringUtil.isEmpty(msgId)) {
            finishCurrent();
            return;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (summaryView != null) {
            summaryView.dismissDialog();
        }
    }

    /**
     * The table gets the score type last saved to preferences, which HomeworkOneKeyScoreFragment
     * writes from the setting reply, before any rows arrive.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        UIAction.setTitleRes(this, R.string.home_work_grade_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        summaryView = (ExpenditureSummaryView) view.findViewById(R.id.summary);
        summaryView.setIsHomeWorkEva(true);
        String scoreType = AppPrefs.getHomeWorkLastScoreType(getActivity());
        summaryView.setScoreType(scoreType);
        view.findViewById(R.id.table_layout).setPadding(0, 0, 0, 0);
        emptyView = view.findViewById(R.id.empty_view);
    }

    /**
     * Requests scores in mode "1", where HomeworkOneKeyScoreFragment uses "2"; the reply reaches
     * handleResponse.
     */
    private void popFragment() {
        ensureHandler();
        new HomeWorkService(getActivity().getApplicationContext()).loadHomeWorkScores(getCurrentUserId(), groupNumber, msgId, "1", false, new WeakRefResponseListener(this));
    }

}
