/*
 * Shows a teacher the list of questions answered wrongly, scoped by a group or by one user, with
 * paging. onViewCreated sets up the list and adds a range row and a count row as headers.
 * onActivityCreated asks for the mistake-answer groups (request id 4380). The first group becomes
 * praxisGroup and triggers the first page, requested by user id when it is non-zero and by group
 * id otherwise. Responses 4381 and 4382 fill mistakeList, update load-more, switch the adapter's
 * display mode and show the total. Picking a new range through the range row (request code 1)
 * replaces praxisGroup and reloads from page 0. The callbacks share the fields praxisGroup,
 * pageIndex, mistakeList and showAnswer.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.GroupExpandableItem;
import cn.soldalix.groups.logic.transport.data.PraxisGroupInfo;
import cn.soldalix.groups.logic.transport.data.PraxisListResp;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PraxisQuestionDetail;
import cn.soldalix.groups.ui.adapter.PraxisAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.PraxisOptionsView;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师-题组-错题
 */
@FragmentName("TeacherPraxisMistakeAnswerListFragment")
public class TeacherPraxisMistakeAnswerListFragment extends BaseFragment implements View.OnClickListener, MGSwipeRefreshListView.RefreshListener, PraxisView.ItemActionListener, PraxisOptionsView.AnswerDetailListener {

    private MGSwipeRefreshListView refreshListView;
    /**
     * Page sent with the next request. It is reset to 0 before a fresh load and set to the
     * server's currentPage whenever more pages exist.
     */
    private int pageIndex;
    private TextView rangeView;
    /**
     * Current scope. It is null until the group list or the range picker supplies one.
     */
    private GroupExpandableItem praxisGroup;
    private List<Question> mistakeList;
    private TextView countView;
    private PraxisRequestService dataService;
    /**
     * Set by whichever list response arrived last: true for 4381 and false for 4382. It decides
     * whether the question detail screen shows the correct answer.
     */
    private boolean showAnswer;

    private PraxisAdapter listAdapter;

    public static Intent newIntent(Context context) {
        return NormalActivity.createIntent(context, TeacherPraxisMistakeAnswerListFragment.class);
    }

    /**
     * Adds two header rows that cannot be selected: a range row whose click reaches onClick
     * through R.id.item, and a section row whose title shows the question count. It runs from
     * onViewCreated, before onActivityCreated attaches the adapter.
     */
    private void popFragment() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.pref_item_a, refreshListView, false);
        UIAction.bindRightAlignedItem(view, R.id.item, R.string.praxis_mistake_answer_rang);
        UIAction.setValueText(view, getString(R.string.all));
        rangeView = UIAction.bindHintItem(view, R.id.item, R.string.shop_order_area_hint, this);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        refreshListView.getRefreshableView().addHeaderView(view, null, false);

        view = inflater.inflate(R.layout.list_section_item, refreshListView, false);
        countView = (TextView) view.findViewById(R.id.section_title);
        countView.setText(getString(R.string.praxis_count_fmt, 0));
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        refreshListView.getRefreshableView().addHeaderView(view, null, false);
    }

    /**
     * Creates the request service once, with the application context, and returns the same
     * instance on every later call.
     */
    private PraxisRequestService finishActivity() {
        if (dataService == null) {
            dataService = new PraxisRequestService(getActivity().getApplicationContext());
        }
        return dataService;
    }

    private PraxisAdapter getListAdapter() {
        if (listAdapter == null) {
            // Built once. Its teacher, join-count and answer-detail settings are overwritten by
            // each list response.
            listAdapter = new PraxisAdapter(getActivity(), false, true, false, this, null);
            listAdapter.setJoinFlag(true);
        }
        return listAdapter;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_pull_list_view, container, false);
    }

    @Override
    public void onItemDetailClick(int position, String detail) {

    }

    @Override
    public void onItemClick4(Question q, int position) {
        if (q == null) {
            return;
        }

        String json = q.toJson();
        Intent intent = PraxisQuestionDetail.createIntent(getActivity(), json, position);
        PraxisQuestionDetail.putDisplayUncorrect(intent, true);
        // The wrong answer is always shown in the detail screen, and the correct one only when the
        // last list came from request 4381.
        PraxisQuestionDetail.putDisplayCorrect(intent, showAnswer);
        startActivity(intent);
    }

    /**
     * Uses the same scope choice as onRefresh but keeps pageIndex from the last response. For
     * example, userId 0 with groupId "g1" requests group "g1" at that page, and with neither id it
     * requests the group query with a null id.
     */
    @Override
    public void onLoadMore(MGSwipeRefreshListView view) {
        Long userId = null;
        String groupId = null;

        if (praxisGroup != null && praxisGroup.groupInfo != null) {
            userId = praxisGroup.groupInfo.getUserId();
            groupId = praxisGroup.groupInfo.getGroupId();
        }
        // The Long is unboxed here, so a stored 0 counts the same as having no user.
        if (userId != null && userId != 0) {
            finishActivity().getUserMistakeAnswer(pageIndex, String.valueOf(userId), getWeakListener());
        } else {
            if (!StringUtils.isEmpty(groupId)) {
                finishActivity().getMistakeAnswerByGroup(pageIndex, groupId, getWeakListener());
            } else {
                finishActivity().getMistakeAnswerByGroup(pageIndex, null, getWeakListener());
            }
        }
    }

    @Override
    public void onItemDelete(Question question) {

    }

    @Override
    protected void handleResponse(Response response) {

        Request request = response.getRequestInfo();
        int id = request.getRequestId();
        switch (id) {

            // Group list response. Only the first group is used, and its name is shown, falling
            // back to groupName when the name is empty. If it has neither a non-zero user id nor a
            // group id, no list request is made. The parent handler also runs on this success path
            // only.
            case 4380:
                PraxisListResp resp = (PraxisListResp) response.getData();

                if (resp == null || resp.getCode() != 1) {
                    handleError(response);
                    break;
                }

                List<PraxisGroupInfo> g = resp.getGroups();
                if (g != null && !g.isEmpty()) {
                    PraxisGroupInfo info = g.get(0);
                    if (info != null) {
                        rangeView.setText(StringUtils.nullToEmpty(StringUtils.isEmpty(info.getName()) ? info.getGroupName() : info.getName()));
                        praxisGroup = new GroupExpandableItem(info);
                        Long userId = praxisGroup.groupInfo.getUserId();
                        String groupId = praxisGroup.groupInfo.getGroupId();
                        if (userId != null && userId != 0) {
                            pageIndex = 0;
                            finishActivity().getUserMistakeAnswer(pageIndex, String.valueOf(userId), getWeakListener());
                        } else {
                            if (!StringUtils.isEmpty(groupId)) {
                                pageIndex = 0;
                                finishActivity().getMistakeAnswerByGroup(pageIndex, groupId, getWeakListener());
                            }
                        }
                    }
                }

                super.handleResponse(response);
                break;

            case 4381:
            case 4382:
                // The load-more state is reset before the result check, so a failed page also
                // clears the loading footer.
                refreshListView.resetLoadMore();
                resp = (PraxisListResp) response.getData();

                if (resp == null || resp.getCode() != 1) {
                    handleError(response);
                    break;
                }

                // The request's data is read as an Integer. A value of 0 clears the list so the
                // new page replaces it, and any other value appends. For example, 20 questions
                // from a 0 request followed by 20 from a later request leaves 40 items.
                if (((Integer) request.getData()) == 0) {
                    if (mistakeList != null) {
                        mistakeList.clear();
                    }
                }

                List<Question> questions = resp.getQuestions();

                if (mistakeList == null) {
                    mistakeList = new ArrayList<Question>();
                }

                if (questions != null) {
                    mistakeList.addAll(questions);
                }

                {
                    Integer intMoreFlag = resp.getHasNextPage();
                    // A missing hasNextPage counts as 0. Load-more is enabled only when the flag
                    // is 1 and currentPage is present. For example, hasNextPage 1 with currentPage
                    // 2 sets pageIndex to 2, and the next onLoadMore sends 2.
                    int more = intMoreFlag == null ? 0 : intMoreFlag;

                    if (more == 1 && resp.getCurrentPage() != null) {
                        Integer page = resp.getCurrentPage();
                        pageIndex = page == null ? 1 : page;
                        refreshListView.setCanLoadMore(true);
                    } else {
                        refreshListView.setCanLoadMore(false);
                    }

                    // The request id picks the adapter mode. Id 4381 turns on teacher mode, join
                    // counts, this fragment as the answer-detail listener and showAnswer. The
                    // other id turns these off but keeps the join flag.
                    if (request.getRequestId() == 4381) {
                        showAnswer = true;
                        getListAdapter().setTeacher(true);
                        getListAdapter().setJoinFlag(true);
                        getListAdapter().setJoinCount(true);
                        getListAdapter().setAnswerDetailListener(this);
                    } else {
                        showAnswer = false;
                        getListAdapter().setTeacher(false);
                        getListAdapter().setJoinFlag(true);
                        getListAdapter().setJoinCount(false);
                    }
                    getListAdapter().setItems(mistakeList);
                    getListAdapter().notifyDataSetChanged();

                    // The header shows the server's total count rather than the list size, and a
                    // missing total shows as 0.
                    Integer total = resp.getCount();
                    countView.setText(getString(R.string.praxis_count_fmt, total == null ? 0 : total));
                }

                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    /**
     * Same scope choice as onLoadMore, but every branch restarts at page 0 so the response
     * replaces the list.
     */
    @Override
    public void onRefresh(MGSwipeRefreshListView view) {

        Long userId = null;
        String groupId = null;

        if (praxisGroup != null && praxisGroup.groupInfo != null) {
            userId = praxisGroup.groupInfo.getUserId();
            groupId = praxisGroup.groupInfo.getGroupId();
        }
        if (userId != null && userId != 0) {
            pageIndex = 0;
            finishActivity().getUserMistakeAnswer(pageIndex, String.valueOf(userId), getWeakListener());
        } else {
            if (!StringUtils.isEmpty(groupId)) {
                pageIndex = 0;
                finishActivity().getMistakeAnswerByGroup(pageIndex, groupId, getWeakListener());
            } else {
                pageIndex = 0;
                finishActivity().getMistakeAnswerByGroup(pageIndex, null, getWeakListener());
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshListView.setAdapter(getListAdapter());

        pageIndex = 0;
        // No question list is requested here. The first page is only fetched once the group list
        // response picks a scope.
        finishActivity().getMistakeAnswerGroups(getWeakListener());


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an OK result with data is handled here. Anything else goes to the parent.
        if (resultCode == Activity.RESULT_OK && data != null) {

            switch (requestCode) {
                case 1:
                    // The range picker returns the chosen scope as JSON in "text". An empty value
                    // leaves the current scope and list unchanged.
                    String json = data.getStringExtra("text");
                    if (StringUtils.isEmpty(json)) {
                        break;
                    }

                    GroupExpandableItem entry = GroupExpandableItem.parseJson(json);

                    if (entry != null) {

                        rangeView.setText(StringUtils.nullToEmpty(StringUtils.isEmpty(entry.groupInfo.getName()) ? entry.groupInfo.getGroupName() : entry.groupInfo.getName()));
                        praxisGroup = entry;
                        Long userId = null;
                        String groupId = null;
                        if (praxisGroup != null && praxisGroup.groupInfo != null) {
                            userId = praxisGroup.groupInfo.getUserId();
                            groupId = praxisGroup.groupInfo.getGroupId();
                        }
                        // The new scope reloads from page 0, by user when a non-zero user id is
                        // present and otherwise by group id. With neither, the list is not
                        // reloaded.
                        if (userId != null && userId != 0) {
                            pageIndex = 0;
                            finishActivity().getUserMistakeAnswer(pageIndex, String.valueOf(userId), getWeakListener());
                        } else {
                            if (!StringUtils.isEmpty(groupId)) {
                                pageIndex = 0;
                                finishActivity().getMistakeAnswerByGroup(pageIndex, groupId, getWeakListener());
                            }
                        }
                    }

                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item:
                // Request code 1 is the one onActivityResult matches for the range picker.
                startActivityForResult(TeacherPraxisMistakeAnserRangeFragment.newIntent(getActivity()), 1);
                break;
            case R.id.title_left_img_btn:
                finishCurrent();
                break;
            case R.id.title_right_btn:
                startActivity(PraxisTabFragment.newIntent(getActivity()));
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshListView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        // Load-more starts off and is only enabled once a list response reports a next page.
        refreshListView.setCanRefresh(false);
        refreshListView.setCanLoadMore(false);
        refreshListView.setCallPullUpWhileScrollTo(10);
        refreshListView.setOnRefreshListener(this);

        UIAction.setTitleRes(this, R.string.user_mistake_answer);
        UIAction.setRightTitleButton(view, R.string.summary_title, this);
        popFragment();
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
    }
}
