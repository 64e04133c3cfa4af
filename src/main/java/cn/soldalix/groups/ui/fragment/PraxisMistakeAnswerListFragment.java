/*
 * Lists the questions the user answered wrongly, page by page, with a count header,
 * pull-to-refresh and load-more. onActivityCreated starts the first load through onRefresh.
 * loadData requests the current pageIndex for the current categoryId, and onResponse, for request
 * id 4372, either replaces the accumulated list on page 0 or appends to it, then updates paging
 * and shows the list or the empty view. The title's right button picks a category filter, whose
 * choice returns through onActivityResult. The practice button marks the list for a reload on the
 * next onResume, and tapping a question opens its detail screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.PraxisListResp;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PraxisQuestionDetail;
import cn.soldalix.groups.ui.adapter.PraxisAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * 用户做错的题的列表
 */
@FragmentName("PraxisMistakeAnswerListFragment")
public class PraxisMistakeAnswerListFragment extends BaseFragment implements View.OnClickListener,
        PraxisView.ItemActionListener, MGSwipeRefreshListView.RefreshListener {
    private MGSwipeRefreshListView refreshList;
    private View emptyView;
    /**
     * Page sent with the next request. 0 means a fresh first page; onResponse sets it from the
     * page number the server reports.
     */
    private Integer pageIndex = 0;
    /**
     * Holds the server's has-next-page flag. A null value or the DISABLED toggle value turns
     * load-more off.
     */
    private Integer totalPages;
    /**
     * Questions gathered across the loaded pages; cleared when a page-0 response arrives.
     */
    private List<Question> praxisList;
    private ProgressBar progressBar;
    private View praxisParent;
    private Button praxisButton;
    /**
     * Set when the practice screen is opened, so onResume reloads from the first page on return.
     */
    private boolean needRefresh = false;
    private PraxisAdapter adapter;
    private TextView countText;
    /**
     * Category filter from the category picker. It is null until a category is chosen and is then
     * sent with every page request.
     */
    private String categoryId;
    private PraxisRequestService praxisService;
    /**
     * The latest page request. A new load cancels it first, so an earlier page request does not
     * keep running beside the new one.
     */
    private Call<PraxisListResp> call;

    /**
     * Built lazily on first use, with the application context.
     */
    private PraxisRequestService getService() {
        if (null == praxisService) {
            praxisService = new PraxisRequestService(getActivity().getApplicationContext());
        }
        return praxisService;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.praxis_mistake_answer_list_view, container, false);
    }

    /**
     * Hides the empty view while loading; the answer arrives in onResponse.
     */
    private void loadData() {
        ViewUtil.hideIfVisible(emptyView);
        ensureHandler();
        if (call != null) {
            call.cancel();
        }
        call = getService().getMistakeAnswerList(pageIndex, categoryId, new WeakRefResponseListener(this));
    }

    private void initViews(View view) {
        UIAction.setTitleRes(this, R.string.user_mistake_answer);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightTitleButton(view, R.string.filter_site_title, this);

        emptyView = view.findViewById(R.id.empty_view);
        progressBar = (ProgressBar) view.findViewById(R.id.load_progress);
        praxisParent = view.findViewById(R.id.praxis_parent);
        praxisButton = (Button) view.findViewById(R.id.praxis_btn);
        praxisButton.setOnClickListener(this);

        refreshList = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        refreshList.setOnRefreshListener(this);
        refreshList.setCallPullUpWhileScrollTo(0);

        // finishActivity returns the one adapter, creating it on first use. The progress bar stays
        // visible until the first response arrives.
        refreshList.setAdapter(finishActivity());
        addCountHeader();

        ViewUtil.setVisibleIfHidden(progressBar);
    }

    private void addCountHeader() {
        ListView listView = refreshList.getRefreshableView();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_item, listView, false);
        countText = (TextView) view.findViewById(R.id.section_title);

        listView.addHeaderView(view);
    }

    /**
     * Creates the adapter once, set to display incorrect answers, and returns that same instance
     * on later calls.
     */
    private PraxisAdapter finishActivity() {
        if (null == adapter) {
            adapter = new PraxisAdapter(getActivity(), false, true, false, this, null);
            adapter.setShowLineAuto(true);
            adapter.setDisplayUncorrect(true);
            adapter.setJoinFlag(true);
        }
        return adapter;
    }

    /**
     * A null or empty list shows the empty view and hides the list and the practice area.
     * Otherwise the data is handed to the adapter and the list is redrawn.
     */
    private void showList(List<Question> list) {
        if (null == list || list.isEmpty()) {
            ViewUtil.setVisibleIfHidden(emptyView);
            ViewUtil.hideIfVisible(refreshList);
            ViewUtil.hideIfVisible(praxisParent);
        } else {
            ViewUtil.hideIfVisible(emptyView);
            ViewUtil.setVisibleIfHidden(refreshList);
            ViewUtil.setVisibleIfHidden(praxisParent);
            refreshList.requestLayout();
            adapter.setData(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh) {
            needRefresh = false;
            onRefresh(refreshList);
        }
    }

    /**
     * The progress bar is hidden for every response that reaches an attached fragment, even those
     * passed on to the base class. For request 4372, a failed or missing body shows the response
     * message but still ends the refresh and rechecks load-more below.
     */
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        ViewUtil.hideIfVisible(progressBar);

        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 4372) {
            super.onResponse(response);
            return;
        }

        PraxisListResp listResp = (PraxisListResp) response.getData();
        if (null == listResp || listResp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        } else {
            List<Question> newPraxis = listResp.getQuestions();
            if (praxisList == null) {
                praxisList = new ArrayList<Question>();
            }
            // Page 0 or no page means a refresh or a new filter, so earlier pages are dropped. For
            // example, a refresh that returns 20 questions leaves 20, and a next page of 20
            // appended makes 40.
            if (pageIndex == null || pageIndex <= 0) {
                if (null != praxisList) {
                    praxisList.clear();
                }
            }
            if (newPraxis != null) {
                praxisList.addAll(newPraxis);
            }
            // pageIndex follows the server's current page, falling back to 0, and onLoadMore sends
            // it unchanged with the next request.
            pageIndex = listResp.getCurrentPage() == null ? 0 : listResp.getCurrentPage();
            totalPages = listResp.getHasNextPage();
            int count = listResp.getCount() != null ? listResp.getCount() : 0;
            countText.setText(getString(R.string.praxis_count_fmt, count));
        }

        refreshList.onRefreshComplete();
        // onRefresh clears totalPages, so a failed first page leaves it null and load-more is
        // switched off.
        if (totalPages == null || totalPages.intValue() == Constants.ToggleFlag.DISABLED.intValue()) {
            refreshList.setCanLoadMore(false);
            refreshList.setNoMore(null);
        } else {
            refreshList.setCanLoadMore(true);
            refreshList.setLoadMore(null);
        }
        // Runs after every handled response, so a failed first load with no earlier list ends on
        // the empty view.
        showList(praxisList);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Enables pull-to-refresh and starts the first load from page 0.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshList.setCanRefresh(true);
        onRefresh(refreshList);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Only RESULT_OK with data is handled. Request code 16386 is the category picker opened from
     * the title's right button: the chosen category_id replaces the filter and loading restarts at
     * page 0, so the response replaces the list.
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

        if (null == data) {
            return;
        }

        switch (requestCode) {
            case 16386 :
                pageIndex = 0;
                categoryId = data.getStringExtra("category_id");
                loadData();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_btn:
                startActivityForResult(NormalActivity.createCategoryIntent(getActivity()),
                            16386);
                break;
            // Marks the list stale so onResume reloads it after the practice screen closes.
            case R.id.praxis_btn:
                needRefresh = true;
                startActivity(NormalActivity.createPraxisIntent(getActivity()));
                break;
            default:
                break;
        }
    }

    /**
     * Passes the question as JSON, with its list position, to the detail screen and asks it to
     * display incorrect answers.
     */
    @Override
    public void onItemClick4(Question item, int position) {
        if (item == null) {
            return;
        }
        String praxisData = item.toJson();
        Intent starter = PraxisQuestionDetail.createIntent(getActivity(),
                praxisData, position);
        PraxisQuestionDetail.putDisplayUncorrect(starter, true);
        startActivity(starter);
    }

    @Override
    public void onItemDelete(Question item) {

    }

    /**
     * Resets paging, so the response clears the gathered list and load-more stays off unless the
     * server reports another page.
     */
    @Override
    public void onRefresh(MGSwipeRefreshListView view) {
        pageIndex = 0;
        totalPages = null;
        loadData();
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView view) {
        loadData();
    }
}
