/*
 * Shows a contact's answered practice questions for one chapter as a paged list, and opens a
 * question detail screen for a tapped row. onCreate reads the contact and chapter from the
 * arguments, onViewCreated sets up the titles and list view, and onActivityCreated attaches the
 * adapter and sends the first "down" request with an empty id. Further pages are "up" requests
 * keyed by the id of the last question held. Each successful response with id 4360 appends to
 * praxisList, and the firstPage flag lets the first response after a refresh replace it.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.PraxisListResp;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.PraxisQuestionDetail;
import cn.soldalix.groups.ui.adapter.PraxisAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 学生历史回答列表
 */
@FragmentName("StudentPraxisAnswerListFragment")
public class StudentPraxisAnswerListFragment extends BaseFragment implements MGSwipeRefreshListView.RefreshListener,
        View.OnClickListener ,PraxisView.SelectListener,PraxisView.ItemActionListener{

    /**
     * Whose answers are listed; it is also compared with the current user to choose the title.
     */
    private String contactId;
    private String contactName;

    private String chapterId;
    private String chapterName;

    private MGSwipeRefreshListView listView;

    private List<Question> praxisList;

    private PraxisAdapter praxisAdapter;

    /**
     * True until the first successful response and again after onRefresh; the next successful
     * response then clears praxisList before appending.
     */
    private boolean firstPage = true;

    private PraxisRequestService praxisService;


    /**
     * Requests the page after idStr, the id of the last question held, in the "up" direction.
     */
    private void requestAnswers(String idStr) {
        PraxisRequestService praxisRequestService = finishActivity();
        praxisRequestService.getStudentAnswerPraxisList(getCurrentUserId(),
                contactId,chapterId,"up",idStr, new WeakRefResponseListener(this));
    }

    /**
     * Lazily builds the single adapter with uncorrected answers shown and the join flag set;
     * onActivityCreated and onResponse both go through here, so they share one instance.
     */
    private PraxisAdapter popFragment() {
        if (praxisAdapter == null) {
            praxisAdapter = new PraxisAdapter(getActivity(), false, true, false,this,null);
            praxisAdapter.setDisplayUncorrect(true);
            praxisAdapter.setJoinFlag(true);
        }
        return praxisAdapter;
    }

    /**
     * Lazily creates the request service once with the application context; both request methods
     * obtain it here.
     */
    private PraxisRequestService finishActivity() {
        if(praxisService==null){
            praxisService = new PraxisRequestService(getActivity().getApplicationContext());
        }
        return praxisService;
    }


    /**
     * The first-page request uses "down" with an empty id instead of a cursor.
     */
    private void refreshAnswers() {
        ensureHandler();
        PraxisRequestService praxisRequestService = finishActivity();
        String idStr = "";
        praxisRequestService.getStudentAnswerPraxisList(getCurrentUserId(),
                contactId,chapterId,"down",idStr, new WeakRefResponseListener(this));
    }


    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.student_answer_praxis_list, container, false);
    }

    @Override
    public void onItemClick4(Question q, int index) {
        if(q == null){
            return;
        }
        // The question is passed as JSON with its index, and the detail screen is told to show
        // uncorrected answers, matching the list.
        String jsonStr = q.toJson();
        Intent intent = PraxisQuestionDetail.createIntent(getActivity(),jsonStr, index);
        PraxisQuestionDetail.putDisplayUncorrect(intent,true);
        startActivity(intent);
    }


    @Override
    public void onLoadMore(MGSwipeRefreshListView listView) {
        // With no questions held there is no cursor id, so load-more does nothing.
        if (praxisList == null || praxisList.isEmpty()) {
            return;
        }

        Question lastPraxis1 = praxisList.get(praxisList.size() - 1);
        if (lastPraxis1 == null) {
            return;
        }

        requestAnswers(String.valueOf(lastPraxis1.getId()));
    }


    @Override
    public void onResponse(Response response) {
        super.onResponse(response);

        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();

        if (requestId == 4360) {
            PraxisListResp resp = (PraxisListResp)response.getData();
            // Reset before branching so the footer leaves its loading state in every outcome.
            listView.resetLoadMore();
            if (resp == null) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                listView.setCanLoadMore(false);
                return;
            }

            if (resp.getCode() == 1) {
                List<Question> list = resp.getQuestions();
                if (praxisList == null) {
                    praxisList = new ArrayList<>();
                }
                if (firstPage) {
                    praxisList.clear();
                    firstPage = false;
                }
                // A page of fewer than 20 questions is taken as the last: 20 keeps load-more on,
                // while 19 or none turns it off and marks the list as having no more.
                if (list == null || list.isEmpty() || list.size() < 20) {
                    listView.setCanLoadMore(false);
                    listView.setNoMore(null);
                }else{
                    listView.setCanLoadMore(true);
                }

                // The clear above still runs on an empty first page, so a refresh that returns
                // nothing empties the list.
                if (list != null && !list.isEmpty()) {
                    praxisList.addAll(list);
                }
                PraxisAdapter adapter = popFragment();
                adapter.setData(praxisList);
                adapter.notifyDataSetChanged();
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                listView.setCanLoadMore(false);
            }
        }
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView l) {
        // Marks the next successful response as a fresh first page that replaces the list.
        firstPage = true;
        refreshAnswers();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached before the first request so the response has a list to fill.
        listView.setAdapter(popFragment());
        refreshAnswers();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bd = getArguments();
        // The contact and chapter are read before any view exists so onViewCreated can use them
        // for the titles.
        contactId = bd.getString("contact_id");
        contactName = bd.getString("contact_name");
        chapterId = bd.getString("chapter_id");
        chapterName = bd.getString("chapter_name");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The user's own answers get a fixed title; anyone else's show the contact name through a
        // format string.
        if(StringUtils.isSameUser(getCurrentUserId(),contactId)) {
            UIAction.setTitleRes(this, R.string.my_praxis_title);
        }else{
            UIAction.setTitleText(this, getString(R.string.my_praxis_title_fmt, contactName));
        }
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(chapterName));

        UIAction.setLeftImageButton(view,R.drawable.ic_back, this);

        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        listView.setCanRefresh(false);
        listView.setCanLoadMore(false);
        listView.setOnRefreshListener(this);
        listView.setCallPullUpWhileScrollTo(10);

        UIAction.setEmptyViewDefault(listView.getRefreshableView(), getActivity(),null);
    }

    @Override
    public void onSelectChanged(ArrayList<String> ids) {

    }

    @Override
    public void onItemDelete(Question q) {
    }
}
