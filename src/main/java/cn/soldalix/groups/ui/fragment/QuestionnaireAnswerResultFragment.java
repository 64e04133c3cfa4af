/*
 * Shows a questionnaire's answer results as a list. The arguments give the message id, user and
 * titles. A cached copy is bound first, and a network reply then replaces it when it carries code
 * 1. bindData fills a header with the title and explanation and passes the questions to
 * ResultAdapter, which picks one of five row layouts by question type and shows statistics when
 * either of two flags is set. A title button toggles chartMode, which the adapter reads on each
 * rebind to show a pie, bar or radar chart per question when charts are enabled.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.homevisit.LocationsFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.QuestionOptionResultView;
import cn.soldalix.groups.ui.view.QuestionnaireEssayResultView;
import cn.soldalix.groups.ui.view.QuestionnaireMapResultView;
import cn.soldalix.groups.ui.view.QuestionnaireMediaView;
import cn.soldalix.groups.ui.view.QuestionnaireScoreResultView;
import cn.soldalix.groups.ui.view.QuestionnaireStaticResultView;
import cn.soldalix.groups.ui.view.chart.ChartView;
import cn.soldalix.groups.ui.view.chart.QuestionBarChart;
import cn.soldalix.groups.ui.view.chart.QuestionPieChart;
import cn.soldalix.groups.ui.view.chart.QuestionRadarChart;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("QuestionnaireAnswerResultFragment")
public class QuestionnaireAnswerResultFragment extends BaseFragment implements View.OnClickListener, QuestionnaireEssayResultView.ResultListener {

    /**
     * 结果信息项适配器
     */
    public class ResultAdapter extends BaseListAdapter2<QuestionInfo.QuestionItem> {

        /**
         * Set from the questionnaire's creator flag in bindData; ORed with statisticsState each
         * time a row is bound.
         */
        private boolean showStatistics;
        /**
         * Set from the questionnaire's anonymous flag through setItems.
         */
        private boolean statisticsState;
        /**
         * Receives essay-row result clicks; getAdapter registers the fragment itself here.
         */
        private QuestionnaireEssayResultView.ResultListener mListener;

        public ResultAdapter(Context context) {
            super(context);
        }

        public void setListener(QuestionnaireEssayResultView.ResultListener listener) {
            mListener = listener;
        }

        public void setStatisticsState(boolean state) {
            statisticsState = state;
        }

        public void setShowStatistics(boolean state) {
            showStatistics = state;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the five values getItemViewType returns (0 to 4), so ListView only hands
            // back a recycled row of the same layout and the holder casts in getItemView hold.
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            QuestionInfo.QuestionItem item = getItem(position);

            // Maps type codes to row layouts: "1" and "2" share the option row (0), "3" essay (1),
            // "4" static (2), "5" score (3), "19" map (4). Any other code, including null, falls
            // back to the option row.
            String type = item.getType();
            if ("1".equals(type) || "2".equals(type)) {
                return 0;
            }

            if ("3".equals(type)) {
                return 1;
            }

            if ("4".equals(type)) {
                return 2;
            }

            if ("5".equals(type)) {
                return 3;
            }

            if ("19".equals(type)) {
                return 4;
            }

            return 0;
        }

        /**
         * Per-row view references shared by every holder; the chart fields stay null when charts
         * are disabled because findCharts returns early.
         */
        public class ViewHolder {
            QuestionnaireMediaView mediaView;
            QuestionPieChart pieChart;
            QuestionRadarChart radarChart;
            QuestionBarChart barChart;
            /**
             * The null checks let this run for rows whose charts were never looked up.
             */
            public void hideCharts() {
                if (radarChart != null) {
                    radarChart.setVisibility(View.GONE);
                }
                if (barChart != null) {
                    barChart.setVisibility(View.GONE);
                }
                if (pieChart != null) {
                    pieChart.setVisibility(View.GONE);
                }
            }
            public void findCharts(View view) {
                if (!isChartEnabled()) {
                    return;
                }
                radarChart = (QuestionRadarChart) view.findViewById(R.id.radar_chart);
                barChart = (QuestionBarChart) view.findViewById(R.id.bar_chart);
                pieChart = (QuestionPieChart) view.findViewById(R.id.pie_chart);
            }
            /**
             * Shows only the chart matching chartType (1 pie, 2 bar, 3 radar) and hides all three
             * when the type is null or charts are disabled. For example, chartType 2 makes the bar
             * chart visible, hides the other two and feeds it the options; with an empty option
             * list the bar chart is hidden as well.
             */
            public void bindCharts(QuestionInfo.QuestionItem data) {
                if (null == data.chartType || !isChartEnabled()) {
                    hideCharts();
                } else {
                    // Visibility is set before the switch, so an unknown chartType leaves all
                    // three charts hidden when the default case returns.
                    radarChart.setVisibility(data.chartType.equals(3) ? View.VISIBLE : View.GONE);
                    pieChart.setVisibility(data.chartType.equals(1) ? View.VISIBLE : View.GONE);
                    barChart.setVisibility(data.chartType.equals(2) ? View.VISIBLE : View.GONE);
                    ChartView currentChart = null;
                    switch (data.chartType) {
                        case 1:
                            currentChart = pieChart;
                            break;
                        case 2:
                            currentChart = barChart;
                            break;
                        case 3:
                            currentChart = radarChart;
                            break;
                        default:
                            return;
                    }

                    List<QuestionInfo.QuestionOption> options = data.getOptions();
                    if (Utility.isNotEmpty(options)) {
                        currentChart.setDatas(options);

                    } else {
                        currentChart.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Each holder subclass adds the one result view its layout carries; the holder is stored
         * as the row's tag and cast back on reuse.
         */
        public class OptionHolder extends ViewHolder {
            QuestionOptionResultView optionView;
        }

        public class EssayHolder extends ViewHolder {
            QuestionnaireEssayResultView essayView;
        }

        public class StaticHolder extends ViewHolder {
            QuestionnaireStaticResultView staticView;
        }

        public class ScoreHolder extends ViewHolder {
            QuestionnaireScoreResultView scoreView;
        }

        public class MapHolder extends ViewHolder {
            QuestionnaireMapResultView mapView;
        }

        private void bindMedia(QuestionInfo.QuestionItem item, ViewHolder holder, int index) {
            // The index is the 1-based question number shown in the row.
            holder.mediaView.bindQuestion(item, index, isSelectionEnabled());
        }

        /**
         * Each case inflates its layout once per new row and caches its views in a holder tag.
         * Media, result and chart state are rebound on every call, because a recycled row may have
         * shown another question.
         */
        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {

            QuestionInfo.QuestionItem item = getItem(position);
            int itemViewType = getItemViewType(position);
            ViewHolder holder = null;
            switch (itemViewType) {
                case 0: {
                    OptionHolder optionHolder;
                    if (convertView == null) {
                        holder = optionHolder = new OptionHolder();
                        convertView = getInflater().inflate(R.layout.questionnaire_result_single_item, parent, false);
                        holder.mediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        optionHolder.optionView = (QuestionOptionResultView) convertView.findViewById(R.id.option_result_view);
                        holder.findCharts(convertView);
                        convertView.setTag(optionHolder);
                    } else {
                        holder = optionHolder = (OptionHolder) convertView.getTag();
                    }

                    // position + 1 gives 1-based numbering, so list position 0 is shown as
                    // question 1.
                    bindMedia(item, holder, position + 1);
                    // Statistics show when either the creator flag or the anonymous flag from
                    // bindData is set.
                    boolean showStatistics = this.showStatistics || statisticsState;
                    optionHolder.optionView.setOptions(item, showStatistics);

                    if (chartMode) {
                        // With charts disabled the chart views were never looked up, so chart
                        // binding is skipped entirely.
                        if (!isChartEnabled()) break;
                        holder.bindCharts(item);
                    } else {
                        // Outside chart mode every chart is hidden, which also clears charts left
                        // over from a recycled row.
                        holder.hideCharts();
                    }
                    break;
                }
                case 1: {
                    EssayHolder essayHolder;
                    if (convertView == null) {
                        holder = essayHolder = new EssayHolder();
                        convertView = getInflater().inflate(R.layout.questionnaire_result_essay_item, parent, false);
                        holder.mediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        essayHolder.essayView = (QuestionnaireEssayResultView) convertView.findViewById(R.id.result_view);
                        holder.findCharts(convertView);
                        convertView.setTag(essayHolder);
                    } else {
                        holder = essayHolder = (EssayHolder) convertView.getTag();
                    }

                    bindMedia(item, holder, position + 1);

                    // Set on every bind so that essay result clicks reach onResultClick with the
                    // 1-based position passed to bindResult.
                    essayHolder.essayView.setListener(mListener);

                    boolean showStatistics = this.showStatistics || statisticsState;
                    essayHolder.essayView.bindResult(item, showStatistics, position + 1);

                    if (chartMode) {
                        if (!isChartEnabled()) break;
                        holder.bindCharts(item);
                    } else {
                        holder.hideCharts();
                    }
                    break;
                }
                case 2: {
                    StaticHolder staticHolder;
                    if (convertView == null) {
                        holder = staticHolder = new StaticHolder();
                        convertView = getInflater().inflate(R.layout.questionnaire_result_static_item, parent, false);
                        holder.mediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        staticHolder.staticView = (QuestionnaireStaticResultView) convertView.findViewById(R.id.result_view);
                        holder.findCharts(convertView);
                        convertView.setTag(staticHolder);
                    } else {
                        holder = staticHolder = (StaticHolder) convertView.getTag();
                    }

                    bindMedia(item, holder, position + 1);
                    boolean showStatistics = this.showStatistics || statisticsState;
                    staticHolder.staticView.updateResult(item, showStatistics);

                    if (chartMode) {
                        if (!isChartEnabled()) break;
                        holder.bindCharts(item);
                    } else {
                        holder.hideCharts();
                    }
                    break;
                }
                case 3: {
                    ScoreHolder scoreHolder;
                    if (convertView == null) {
                        holder = scoreHolder = new ScoreHolder();
                        convertView = getInflater().inflate(R.layout.questionnaire_result_score_item, parent, false);
                        holder.mediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        scoreHolder.scoreView = (QuestionnaireScoreResultView) convertView.findViewById(R.id.result_view);
                        holder.findCharts(convertView);
                        convertView.setTag(scoreHolder);
                    } else {
                        holder = scoreHolder = (ScoreHolder) convertView.getTag();
                    }

                    bindMedia(item, holder, position + 1);
                    boolean showStatistics = this.showStatistics || statisticsState;
                    scoreHolder.scoreView.updateResult(item, showStatistics);

                    if (chartMode) {
                        if (!isChartEnabled()) break;
                        holder.bindCharts(item);
                    } else {
                        holder.hideCharts();
                    }
                    break;
                }
                case 4: {
                    MapHolder mapHolder;
                    if (convertView == null) {
                        holder = mapHolder = new MapHolder();
                        convertView = getInflater().inflate(R.layout.questionnaire_result_map_item, parent, false);
                        holder.mediaView = (QuestionnaireMediaView) convertView.findViewById(R.id.questionnaire_media_view);
                        mapHolder.mapView = (QuestionnaireMapResultView) convertView.findViewById(R.id.map_result_view);
                        // The click listener is attached only when the row is first inflated, and
                        // only if the screen is not read-only.
                        if (!isReadOnly()) {
                            mapHolder.mapView.setOnClickListener(QuestionnaireAnswerResultFragment.this);
                        }
                        holder.findCharts(convertView);
                        convertView.setTag(mapHolder);
                    } else {
                        holder = mapHolder = (MapHolder) convertView.getTag();
                    }

                    // The tag is refreshed on each bind because onClick reads it to find the
                    // question, and recycled rows change position.
                    mapHolder.mapView.setTag(position);
                    bindMedia(item, holder, position + 1);
                    boolean showStatistics = this.showStatistics || statisticsState;
                    mapHolder.mapView.setIsStatisticsState(showStatistics);
                    if (!isReadOnly()) {
                        mapHolder.mapView.setData(item);
                    }
                    // Read-only screens hide the map view and never give it data.
                    mapHolder.mapView.setVisibility(isReadOnly() ? View.GONE : View.VISIBLE);

                    // map items never show charts
                    holder.hideCharts();
                    break;
                }
            }

            return convertView;
        }
    }

    /**
     * 显示列表
     */
    protected ListView listView;
    /**
     * Last bound questionnaire; onClick reads it to choose between anonymous and named launch
     * arguments.
     */
    protected QuestionInfo.Questionnaire resultInfo;
    /**
     * Optional user whose answers are shown; when it is empty, loads use the current user's id.
     */
    String userId;
    private String subTitle;
    /**
     * Required; an empty value makes finishActivity close the screen.
     */
    protected String msgId;
    /**
     * Kept so onResultClick can serialise the clicked question.
     */
    protected List<QuestionInfo.QuestionItem> items;
    protected TextView titleView;
    protected TextView contentView;
    protected View headerItemView;
    protected ResultAdapter adapter;
    private String title;
    /**
     * Needed by setChartMode to swap the title button icon.
     */
    private View rootView;
    /**
     * Read by the adapter on each bind and toggled by the title right button.
     */
    private boolean chartMode;

    /**
     * Returns false here; the result is passed to every media view bind.
     */
    public boolean isSelectionEnabled() {
        return false;
    }

    /**
     * Returns false here; true would hide map rows' map views and stop them from taking clicks.
     */
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading stops when there is no message id.
        if (finishActivity()) {
            return;
        }

        // Cached data is bound first so content appears at once; the network request follows, and
        // a successful reply is bound over it in handleResponse. ensureHandler runs before the
        // request is issued.
        String key = getDetailCacheKey();
        loadDetailFromCache(key);
        ensureHandler();
        loadDetailFromNetwork(key);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:
                setChartMode(!chartMode);
                break;
            case R.id.map_result_view:
                // The tag is the adapter position set in getItemView.
                int pos = (int) v.getTag();
                QuestionInfo.QuestionItem questionItem = adapter.getItem(pos);
                boolean anonymous = isAnonymous(resultInfo);
                // When isAnonymous is true, the subtitle is passed and no user id is sent;
                // otherwise the current role name and the viewed user's id are passed.
                String text = anonymous
                        ? subTitle
                        : UserInfo.getInstance().getRoleName();
                startActivity(LocationsFragment.createIntent(getActivity(), questionItem.getTitle(), text, msgId, String.valueOf(questionItem.getId()), anonymous ? null : userId));
                break;
            default:
                break;
        }
    }

    @Override
    public void onResultClick(Long questionId, int position) {
        // A null question id opens nothing.
        if (questionId == null) {
            return;
        }
        String perQuestionStats = null;
        if (Utility.isNotEmpty(items)) {
            // position is 1-based as passed by the essay row, so position 1 reads items.get(0);
            // the item is sent on as JSON.
            QuestionInfo.QuestionItem questionItem = items.get(position - 1);
            if (questionItem != null) {
                perQuestionStats = GsonUtil.getGson().toJson(questionItem);
            }
        }

        Intent intent = NormalActivity.createQuestionResultIntent(getActivity(), String.valueOf(questionId), position, msgId, perQuestionStats);
        startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here. Each value read may be null, and msgId is checked
        // later in finishActivity.
        Bundle bd = getArguments();
        bd.getString("group_number");
        subTitle = bd.getString("sub_title");
        msgId = bd.getString("msg_id");
        title = bd.getString("title");
        userId = bd.getString("userId");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        // Uses the title argument when present, otherwise the title resource from getTitleResId.
        UIAction.setTitleText(this, StringUtils.isEmpty(title) ? getString(getTitleResId()) : title);
        UIAction.setSubTitleText(this, subTitle);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // The chart toggle button is added only when charts are enabled, and is capped at 35dp
        // square.
        if (isChartEnabled()) {
            UIAction.setRightImageButton(rootView, R.drawable.icon_chart_show_btn, this);
            ImageButton imageView = (ImageButton) view.findViewById(R.id.title_right_img_btn);
            int px = KeyboardUtils.dpToPx(getActivity(), 35f);
            imageView.setMaxHeight(px);
            imageView.setMaxWidth(px);
        }
        listView = (ListView) view.findViewById(R.id.list);
        // The header is added before setAdapter, which older platform versions require of
        // ListView.
        popFragment();
        setupListView(listView);
        listView.setAdapter(getAdapter());
    }

    /**
     * Inflates the header, hides its item until bindData has a questionnaire, and keeps the title
     * and explanation views for binding; the header row is not selectable.
     */
    protected void popFragment() {
        Context context = getActivity();
        View header = LayoutInflater.from(context).inflate(R.layout.questionnaire_detail_header_view, listView, false);
        headerItemView = header.findViewById(R.id.item);
        headerItemView.setVisibility(View.GONE);
        titleView = (TextView) header.findViewById(R.id.title);
        contentView = (TextView) header.findViewById(R.id.content);
        listView.setOnItemClickListener(null);
        listView.addHeaderView(header, listView, false);
    }

    protected void setupListView(ListView view) {
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_list_divider, container, false);
    }

    protected boolean finishActivity() {
        // Returning true makes onActivityCreated skip both cache and network loading.
        if (StringUtils.isEmpty(msgId)) {
            finishCurrent();
            return true;
        }
        return false;
    }

    protected ResultAdapter getAdapter() {
        // Created lazily once, so onViewCreated, bindData and setItems share one instance.
        if (adapter == null) {
            adapter = new ResultAdapter(getActivity());
            adapter.setListener(this);
        }
        return adapter;
    }

    protected int getTitleResId() {
        return R.string.questionnaire_detail_title;
    }

    @NonNull
    private String getDetailCacheKey() {
        // Fixed key; cache lookups also take the user and msgId, which tell questionnaires apart.
        return "questionnaire_detail";
    }

    protected void loadDetailFromNetwork(String key) {
        // Uses the given userId, or falls back to the current user when it is empty.
        new PraxisRequestService(getActivity().getApplicationContext()).getQuestionnaireDetail(StringUtils.isEmpty(userId) ? getCurrentUserId() : userId, msgId, key, new WeakRefResponseListener(this));
    }

    protected void loadDetailFromCache(String key) {
        QuestionnaireResp qDR = Utility.readCache(getActivity(), StringUtils.isEmpty(userId) ? getCurrentUserId() : userId, QuestionnaireResp.class, getCurrentUserId(), key, msgId);
        // Only a cached reply with code 1 is bound; otherwise the screen waits for the network.
        if (qDR != null && qDR.getCode() == 1) {
            bindData(qDR);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies with request id 4365 are treated as QuestionnaireResp. All other replies
        // go to the base class.
        if (response.getRequestInfo().getRequestId() != 4365) {
            super.handleResponse(response);
        } else {
            QuestionnaireResp qDR = (QuestionnaireResp) response.getData();
            // A missing reply, or any code other than 1, shows the response message and leaves the
            // current data in place.
            if (qDR == null || qDR.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }

            bindData(qDR);
        }
    }

    protected boolean isAnonymous(QuestionInfo.Questionnaire info) {
        // Returns true only when the questionnaire's creator flag is set and true; a null flag
        // gives false.
        return !(info != null && info.getIsCreator() == null) && info.getIsCreator();
    }

    protected void bindData(QuestionnaireResp qDR) {
        resultInfo = qDR.getQuestionnaire();
        ResultAdapter adapter = getAdapter();
        // A null questionnaire hides the header item and empties the list.
        if (resultInfo == null) {
            headerItemView.setVisibility(View.GONE);
            adapter.setData(null);
            adapter.notifyDataSetChanged();
            return;
        }
        String title = resultInfo.getTitle();
        String content = resultInfo.getExplain();

        boolean anonymous = isAnonymous(resultInfo);

        headerItemView.setVisibility(View.VISIBLE);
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
        // The creator flag and the anonymous flag (getIsAnonymous equal to 1) are stored
        // separately; the adapter shows statistics when either is true.
        adapter.setShowStatistics(anonymous);
        setItems(1 == resultInfo.getIsAnonymous(), items);
    }

    protected void setItems(boolean isAnonymous, List<QuestionInfo.QuestionItem> items) {
        // Replaces the list, sets the anonymous statistics flag and redraws the rows.
        this.items = items;
        adapter.setData(items);
        adapter.setStatisticsState(isAnonymous);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns false here, so chart views are never looked up and the toggle button is not added.
     */
    protected boolean isChartEnabled() {
        return false;
    }

    /**
     * Needs rootView and adapter, so it must be called after onViewCreated. Notifying the adapter
     * rebinds rows so that charts show or hide.
     */
    public void setChartMode(boolean chartMode) {
        this.chartMode = chartMode;
        UIAction.setRightImageButton(rootView, this.chartMode ? R.drawable.icon_chart_show_btn_select : R.drawable.icon_chart_show_btn, this);
        adapter.notifyDataSetChanged();
    }
}
