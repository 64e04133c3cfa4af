/*
 * Shows a CRM project message search list with two list headers built from server answers: a
 * horizontal switch bar of categories and a horizontally scrolling report table.
 * unregisterReceivers starts a full load: it clears the list, requests the categories, queries
 * messages, and 800 ms later requests the report table. handleResponse routes both answers, and
 * whichever arrives first builds the switch bar through mapSearchType and then getMessageLogic,
 * guarded by categoriesAdded. The report answer goes through measureMaxWidth before bindFilters,
 * because the table cells are sized from the width it measures. Tapping a switch entry or a
 * clickable table row changes a field of request and reruns the query from page 1.
 */
package cn.soldalix.architecture.crm.project;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.crm.contract.SearchCrmHistoryMessageFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ReportQuery;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.SummarySwitchAdapter;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.DimensionUtils;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SearchCrmProjectFragment")
public class CrmProjectSearchFragment extends SearchMessageFragment implements SummarySwitchAdapter.OnSwitchItemClickListener {

    /**
     * Flipped by the title button; when true the button shows the order_by_des text, otherwise
     * order_by_aes.
     */
    private boolean sortDescending;
    private Button titleRightButton;

    private Resources resources;
    protected SummarySwitchAdapter adapter;
    /**
     * Stays 100 when is_from_project is true and becomes 110 otherwise; bindFilters adds the
     * history header only when this is not 100.
     */
    protected Integer queryMode = 100;
    /**
     * Entries of the switch bar, with the "all" entry first; the adapter is built over this same
     * list.
     */
    protected List<ReportQuery> queryTypes = new ArrayList<ReportQuery>();
    /**
     * Set by measureMaxWidth before bindFilters builds labels; every label uses it as its minimum
     * width and table cells use 1.5 times it as their maximum.
     */
    private int minItemWidth;
    private int horizontalPadding;
    private int verticalPadding;
    private int textColor;
    private int textSize;
    private LinearLayout.LayoutParams textLayoutParams;
    /**
     * Set only after getMessageLogic has added the switch bar, so it keeps the bar from being
     * added twice.
     */
    private boolean categoriesAdded;
    /**
     * Null until a successful category answer arrives; mapSearchType adds nothing while it is
     * empty.
     */
    private List<CategoryResp.Category> categories;
    protected Context context;
    private HorizontalScrollView headerScrollView;
    private View historyHeader;
    /**
     * Holds the delayed report request so onDestroyView can remove it.
     */
    private Handler delayHandler;

    /**
     * Created in onActivityCreated and unregistered in onDestroyView, which expects it to be
     * non-null by then.
     */
    private MGReceiver receiver;

    @Override
    protected void onStartLoad() {

    }

    @Override
    protected boolean isTypeEnabled(String type) {
        // Every type is reported as disabled.
        return false;
    }

    @Override
    protected void onListLoaded(ArrayList<MessageDetail> detailList, View tip) {
        // The tip is hidden after every load, whether or not the list is empty.
        tip.setVisibility(View.GONE);
    }

    @Override
    protected void handleResponse(Response response) {
        int requestCode = response.getRequestInfo().getRequestId();
        switch (requestCode) {
            case 1314:
                CategoryResp categoryResp = (CategoryResp) response.getData();
                // Only code 1 counts as success; a null body or any other code shows the response
                // message instead.
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    categories = categoryResp.getCategorys();
                    if (!categoriesAdded) {
                        // Report headers already in the list are put back below the switch bar.
                        boolean hadTable = headerScrollView != null && getListView().removeHeaderView(headerScrollView);
                        boolean hadHistory = getListView().removeHeaderView(historyHeader);
                        mapSearchType();
                        getMessageLogic();
                        if (hadTable) getListView().addHeaderView(headerScrollView);
                        if (hadHistory) getListView().addHeaderView(historyHeader);
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            case 10501:
                // The switch header is built only once, here or when the category list arrives.
                // categoriesAdded is set only when getMessageLogic adds it, so if the category
                // list has not arrived yet, the category response builds it instead. Built here, it
                // always sits above the report table header.
                if (!categoriesAdded) {
                    mapSearchType();
                    getMessageLogic();
                }

                ReportResp reportResp = (ReportResp) response.getData();
                if (reportResp != null && reportResp.getCode() == 1) {
                    // Must run before bindFilters so that createLabel uses the width measured for
                    // this report.
                    measureMaxWidth(reportResp);
                    bindFilters(reportResp);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                // Other request ids are handled by the base class.
                super.handleResponse(response);
                break;
        }
    }

    /**
     * Restarts the whole screen and is called from onActivityCreated and when the receiver gets
     * action 120. pageNo goes back to 1 so the message query starts at the first page.
     */
    protected void unregisterReceivers() {
        resetList();
        getCourseInfoStore();
        progressBar.setVisibility(View.VISIBLE);
        // The category answer fills categories and becomes the switch header, placed above any
        // report headers already shown.
        new CategoryRequestManager(getActivity().getApplicationContext()).getCategoryByType(getUserId(), groupId, "166", new WeakRefResponseListener(this));

        pageNo = 1;
        messageSearcher.queryTypeMessages(request, getUserId(), pageNo, 0, getListType(), getContentUri(), new WeakRefResponseListener(this));

        // The report request is posted 800 ms after the other two requests, so it is kept in
        // delayHandler where onDestroyView can drop it if the view goes first.
        delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SummaryLogic summaryLogic = new SummaryLogic(getActivity().getApplicationContext());
                summaryLogic.loadDetailTable(groupNumber, "1046", "projectRecord", getUserId(), options.getOptionValue(), new WeakRefResponseListener(CrmProjectSearchFragment.this));
            }
        }, 800);
    }

    /**
     * Turns categories into switch entries. Each non-null category gives an entry with its sort as
     * queryType, its name as text and its index in categories as postion. Null entries are skipped
     * but still use up an index. A selected "all" entry with null queryType and postion -1 is then
     * put first. Example: categories [A, null, B] give [all(-1), A(0), B(2)].
     */
    protected void mapSearchType() {
        // queryTypes stays unchanged here, so getMessageLogic then adds no bar and leaves
        // categoriesAdded false.
        if (Utility.isEmpty(categories)) {
            return;
        }

        for (int i = 0; i < categories.size(); i++) {
            CategoryResp.Category xh = categories.get(i);
            if (xh != null) {
                ReportQuery query = new ReportQuery();
                query.queryType = xh.getSort();
                query.setData(xh.getName());
                query.postion = i;
                queryTypes.add(query);
            }
        }

        ReportQuery query = new ReportQuery();
        query.queryType = null;
        query.setData(getString(R.string.all));
        query.postion = -1;
        query.setIsSelect(true);
        queryTypes.add(0, query);
    }

    @Override
    public void onItemClick6(View view, int position, List<ReportQuery> list) {
        adapter.setSelectedPosition(position);
        ReportQuery query = list.get(position);
        request.setIndicatorId("108501");

        // An entry that carries a queryType writes it as the query value. An entry without one
        // clears the query value.
        if (!StringUtils.isEmpty(query.queryType)) {
            request.setQueryValue(query.queryType);
        } else {
            request.setQueryValue(null);
        }
        request.setQueryField("type");
        resetList();
        getCourseInfoStore();
        progressBar.setVisibility(View.VISIBLE);
        pageNo = 1;
        messageSearcher.queryTypeMessages(request, getUserId(), pageNo, 0, getListType(), getContentUri(), new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.context = getActivity();
        // Bundle.getBoolean returns false for a missing key, so an absent flag puts queryMode at
        // 110. getArguments must not be null here.
        boolean isProject = getArguments().getBoolean("is_from_project");
        this.resources = getResources();
        // Paddings, text color, size and layout params are cached for createLabel. They are set
        // before any report answer can arrive, because loading starts only at the end of this
        // method.
        horizontalPadding = KeyboardUtils.dipToPx(getActivity(), 6);
        verticalPadding = KeyboardUtils.dipToPx(getActivity(), 5);
        textColor = resources.getColor(R.color.first_text_color);
        textSize = resources.getDimensionPixelSize(R.dimen.ts_28);
        textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        titleRightButton = (Button) getView().findViewById(R.id.title_right_btn);
        titleRightButton.setOnClickListener(this);
        // Hidden but still wired, so onClick can still toggle its label.
        titleRightButton.setVisibility(View.GONE);
        // Inflated once and reused; bindFilters adds it to and removes it from the list as a
        // header, and its item view opens the history screen.
        historyHeader = LayoutInflater.from(getActivity()).inflate(R.layout.item_crm_history, null);
        historyHeader.findViewById(R.id.item).setOnClickListener(this);
        titleRightButton.setText(getString(R.string.order_by_aes));
        if (!isProject) {
            queryMode = 110;
        }
        receiver = new MGReceiver(this, 120, new MGReceiver.ReceiveCallback() {
            @Override
            public void onIntentReceived(Intent intent, int action) {
                // Skips the reload after the fragment is detached, when getActivity would return
                // null.
                if (!isAdded()) {
                    return;
                }

                switch (action) {
                    case 120:
                        unregisterReceivers();
                        break;
                }
            }
        }, "is_from_project");
        // First load of categories, messages and report.
        unregisterReceivers();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; ids not handled here fall through to the base class.
        int id = v.getId();
        if (id == R.id.title_right_btn) {
            if (sortDescending) {
                sortDescending = false;
                titleRightButton.setText(getString(R.string.order_by_aes));
            } else {
                sortDescending = true;
                titleRightButton.setText(getString(R.string.order_by_des));
            }
        } else if (id == R.id.arrow) {
            // Clickable table rows carry the arrow id and their TableRow2 as tag, both set in
            // addItemRow.
            applyFilterItem((ReportResp.TableData.TableRow2) v.getTag());
        } else if (id == R.id.item) {
            // Opens the history screen with the current options and request.
            startActivity(SearchCrmHistoryMessageFragment.buildIntent(context, options, request));
        } else {
            super.onClick(v);
        }
    }

    /**
     * Reads startDate and endDate from the row's params. If params is null or a key is missing,
     * that bound is set to null, which clears any bound left by an earlier row. Then it reruns the
     * query from page 1.
     */
    private void applyFilterItem(ReportResp.TableData.TableRow2 row2) {
        String startTime = null;
        String endTime = null;
        JsonObject rowParams = row2.getParams();
        if (rowParams != null) {
            if (rowParams.has("startDate")) {
                startTime = rowParams.get("startDate").getAsString();
            }
            if (rowParams.has("endDate")) {
                endTime = rowParams.get("endDate").getAsString();
            }
        }
        request.setStartDate(startTime);
        request.setEndDate(endTime);
        resetList();
        getCourseInfoStore();
        progressBar.setVisibility(View.VISIBLE);
        pageNo = 1;
        messageSearcher.queryTypeMessages(request, getUserId(), pageNo, 0, getListType(), getContentUri(), new WeakRefResponseListener(this));
    }

    /**
     * Picks two longest texts among the column titles and all cells: one by byte count in the
     * default charset and one by char count. With UTF-8, "项目" is 2 chars but 6 bytes while "Total"
     * is 5 chars and 5 bytes, so the two measures can pick different texts. Both are measured and
     * the wider width becomes minItemWidth. It returns early, keeping the old width, when there is
     * no table, no columns or no rows.
     */
    private void measureMaxWidth(ReportResp reportResp) {
        ReportResp.TableData tableData = reportResp.getTable();
        if (tableData == null) {
            return;
        }

        List<String> labels = tableData.getColumns();
        if (Utility.isEmpty(labels)) {
            return;
        }

        int largest = 0;
        int largestLen = 0;
        String largestText1 = null;
        String largestText2 = null;
        for (String text : labels) {
            byte[] bytes = text.getBytes();
            int len = bytes.length;
            if (len > largest) {
                largest = len;
                largestText1 = text;
            }
            len = text.length();
            if (len > largestLen) {
                largestLen = len;
                largestText2 = text;
            }
        }

        List<ReportResp.TableData.TableRow2> allItems = tableData.getDatas();
        if (Utility.isEmpty(allItems)) {
            return;
        }

        for (ReportResp.TableData.TableRow2 rowItem : allItems) {
            List<String> rowItems = rowItem.getColumnList();
            // Rows without a column list are skipped; titles alone still set the candidates.
            if (rowItems == null) {
                continue;
            }
            for (String text : rowItems) {
                byte[] bytes = text.getBytes();
                int len = bytes.length;
                if (len > largest) {
                    largest = len;
                    largestText1 = text;
                }

                len = text.length();
                if (len > largestLen) {
                    largestLen = len;
                    largestText2 = text;
                }
            }
        }

        // The label is measured unconstrained, so its width is the text plus padding. createLabel
        // has already applied the old minItemWidth as minimum width, so the new value never drops
        // below the previous one.
        TextView label = createLabel(largestText1, false);
        label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int maxWidth = label.getMeasuredWidth();

        label = createLabel(largestText2, false);
        label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int maxWidth2 = label.getMeasuredWidth();
        if (maxWidth <= maxWidth2) {
            maxWidth = maxWidth2;
        }
        minItemWidth = maxWidth;
    }

    /**
     * Fills the single headerScrollView. The first call creates it; later calls empty it and take
     * both table headers off the list. A report without a table returns after that, leaving both
     * headers off. Otherwise it adds a vertical layout holding the title row, the data rows and a
     * 10 dp spacer, then puts the scroll view back as a list header.
     */
    private void bindFilters(ReportResp reportResp) {
        // This one params object is shared by the scroll view, the table layout and every row, so
        // the gravity that addTagRow sets applies to all of them.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        if (headerScrollView == null) {
            headerScrollView = new HorizontalScrollView(getActivity());
            headerScrollView.setHorizontalScrollBarEnabled(false);
            headerScrollView.setLayoutParams(params);
            headerScrollView.setForegroundGravity(Gravity.CENTER);
        } else {
            headerScrollView.removeAllViews();
            getListView().removeHeaderView(headerScrollView);
            getListView().removeHeaderView(historyHeader);
        }

        ReportResp.TableData tableData = reportResp.getTable();
        if (tableData == null) {
            return;
        }

        List<String> labels = tableData.getColumns();
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(resources.getColor(R.color.white));
        layout.setLayoutParams(params);
        headerScrollView.addView(layout);

        addTagRow(labels, layout, params);
        addItemRows(tableData.getDatas(), layout, params);

        layout.addView(registerReceivers2());
        getListView().addHeaderView(headerScrollView);
        // The history header follows the table only when more data exists and queryMode is not
        // 100.
        if (hasMoreData && queryMode != 100)
            getListView().addHeaderView(historyHeader);
    }

    /**
     * A null or empty list adds nothing, and rows without cells are skipped.
     */
    private void addItemRows(List<ReportResp.TableData.TableRow2> tableRowList, LinearLayout layout, FrameLayout.LayoutParams params) {
        if (tableRowList == null || tableRowList.isEmpty()) {
            return;
        }

        for (ReportResp.TableData.TableRow2 row : tableRowList) {
            List<String> rowItems = row.getColumnList();
            if (rowItems == null || rowItems.isEmpty()) {
                continue;
            }
            addItemRow(row, layout, params);
        }
    }

    /**
     * Lays out a row as a leading divider, then each cell followed by a divider, with the last
     * cell placed between two arrows. Example with 3 cells: divider, c1, divider, c2, divider,
     * arrow, c3, arrow, divider. The left arrow is always invisible and the right one shows only
     * for clickable rows, so every row reserves the same width as the title row.
     */
    private void addItemRow(ReportResp.TableData.TableRow2 row, LinearLayout layout, FrameLayout.LayoutParams params) {
        List<String> rowItems = row.getColumnList();
        if (rowItems == null || rowItems.isEmpty()) {
            return;
        }

        LinearLayout rowLayout = new LinearLayout(getActivity());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(params);
        int len = rowItems.size();
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                addDivider(rowLayout);
            }
            String text = rowItems.get(i);
            TextView label = createLabel(text, true);
            if (i == len - 1) {
                addArrow(rowLayout, false);
                rowLayout.addView(label);
                addArrow(rowLayout, row.isClickAbleState());
            } else {
                rowLayout.addView(label);
            }
            addDivider(rowLayout);
        }

        // Clickable rows get the arrow id, this listener and the row as tag so onClick reaches
        // applyFilterItem. Other rows get the pressed background and no listener.
        if (row.isClickAbleState()) {
            rowLayout.setId(R.id.arrow);
            rowLayout.setBackgroundColor(getResources().getColor(R.color.bg_item_normal));
            rowLayout.setOnClickListener(this);
            rowLayout.setTag(row);
        } else {
            rowLayout.setBackgroundColor(getResources().getColor(R.color.bg_item_pressed));
        }
        layout.addView(rowLayout);
        addVerticalDivider(layout);
    }

    @NonNull
    private View addVerticalDivider(LinearLayout layout) {
        View divider;
        divider = new View(getActivity());
        divider.setBackgroundDrawable(resources.getDrawable(R.drawable.table_h_divider));
        layout.addView(divider, LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelOffset(R.dimen.divider_height));
        return divider;
    }

    /**
     * Builds the title row with the same divider and arrow layout as the data rows so the columns
     * line up, with both arrows invisible. The row is measured unconstrained: if it is narrower
     * than the screen it is centered, otherwise gravity 0 starts it at the left edge so it can
     * scroll.
     */
    private void addTagRow(List<String> labels, LinearLayout layout, FrameLayout.LayoutParams params) {
        if (labels == null || labels.isEmpty()) {
            return;
        }

        addVerticalDivider(layout);

        LinearLayout rowLayout = new LinearLayout(getActivity());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(params);
        int len = labels.size();
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                addDivider(rowLayout);
            }
            String text = labels.get(i);
            TextView label = createLabel(text, true);
            if (i == len - 1) {
                addArrow(rowLayout, false);
                rowLayout.addView(label);
                addArrow(rowLayout, false);
            } else {
                rowLayout.addView(label);
            }
            rowLayout.setBackgroundColor(getResources().getColor(R.color.bg_item_pressed));
            addDivider(rowLayout);
        }
        rowLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        if (rowLayout.getMeasuredWidth() < KeyboardUtils.getScreenWidth(context))
            params.gravity = Gravity.CENTER;
        else
            params.gravity = 0;
        layout.addView(rowLayout);

        addVerticalDivider(layout);
    }

    /**
     * Each label is at least minItemWidth wide. Table cells (icon true) are also capped at 1.5
     * times that, so with minItemWidth 200 px a cell spans 200 to 300 px. Text size is applied in
     * pixels, as read from ts_28.
     */
    private TextView createLabel(String text, boolean icon) {
        TextView label = new TextView(getActivity());
        label.setLayoutParams(textLayoutParams);
        label.setText(text);
        if (icon) {
            label.setMaxWidth(minItemWidth + minItemWidth / 2);
        }
        label.setMinWidth(minItemWidth);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        label.setTextColor(textColor);
        label.setGravity(Gravity.CENTER);
        label.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        return label;
    }

    /**
     * A hidden arrow is set INVISIBLE rather than GONE so it still takes its space in the row.
     */
    private void addArrow(LinearLayout rowLayout, boolean clickAble) {
        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, DimensionUtils.dpToPx(context, 5), 0);
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_right_arrow));
        if (!clickAble) imageView.setVisibility(View.INVISIBLE);
        rowLayout.addView(imageView);
    }

    /**
     * Adds a vertical line, divider_height wide and as tall as the row.
     */
    private void addDivider(LinearLayout rowLayout) {
        View divider = new View(getActivity());
        divider.setBackgroundDrawable(resources.getDrawable(R.drawable.table_h_divider));
        rowLayout.addView(divider, resources.getDimensionPixelOffset(R.dimen.divider_height), LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Builds the switch bar as a horizontal RecyclerView inside a full-width, horizontally
     * centered layout. The adapter is created once over queryTypes and reused on later calls. If
     * queryTypes is empty it returns without setting categoriesAdded, so a later response tries
     * again.
     */
    private void getMessageLogic() {
        if (Utility.isEmpty(queryTypes)) {
            return;
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        RecyclerView gridView = new RecyclerView(context);
        gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        int padding = DimensionUtils.dpToPx(context, 10);
        gridView.setPadding(padding, padding, padding, padding);
        gridView.setHorizontalScrollBarEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        gridView.setLayoutManager(linearLayoutManager);

        if (adapter == null) {
            adapter = new SummarySwitchAdapter(queryTypes, getActivity());
        }
        gridView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        layout.addView(gridView);

        // ListView shows headers in the order they are added, which is why handleResponse removes
        // and re-adds the table headers around this call.
        getListView().addHeaderView(layout);
        categoriesAdded = true;
    }

    @NonNull
    private View registerReceivers2() {
        View v = new View(context);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(context, 10)));
        v.setBackgroundColor(getResources().getColor(R.color.bg_content));
        return v;
    }

    @Override
    public void refresh() {

    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The loader reads this group's rows of the search table for the current user.
        MessageListLoader2 loader = new MessageListLoader2.GroupMessageListLoader(getActivity(), groupId, groupNumber, getUserId(),
                false, true, false, false, getContentUri());
        // Load-all follows canLoadLocal, and the type filters come from getFilterTypes and
        // getExcludedTypes. The fragment receives result, progress and error callbacks.
        loader.setLoadAll(canLoadLocal());
        loader.setResultCallback(this);
        loader.setProgressCallback(this);
        loader.setErrorCallback(this);
        loader.setGroupMode(groupMode);
        loader.setTypes(getFilterTypes());
        loader.setExcludedTypes(getExcludedTypes());
        return loader;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        receiver.unregister();
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
    }
}
