/*
 * Shows a CRM plan search result as a horizontally scrollable table, placed as a list header above
 * the inherited message search list. onViewCreated prepares shared styling (resources, padding,
 * text color and size, cell params) and inflates the history view. onActivityCreated then sends
 * the table request, whose result arrives in onResponse. There computeMaxTextWidth must run before
 * renderPlan, because it sets cellMinWidth, which bounds the width of every cell that createCell
 * builds. renderPlan reuses one HorizontalScrollView across responses, emptying it and re-adding
 * it as a header each time.
 */
package cn.soldalix.architecture.crm.plan;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.DimensionUtils;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SearchCrmPlanFragment")
public class SearchCrmPlanFragment extends SearchMessageFragment {


    /**
     * Set in onActivityCreated; used for the screen-width check in addHeaderRow and for the bottom
     * spacer.
     */
    private Context activityContext;
    private Resources resources;
    /**
     * Cell padding in pixels, converted from 6dp (horizontal) and 5dp (vertical) in onViewCreated.
     */
    private int horizontalPadding;
    private int verticalPadding;
    private int textColor;
    private int textSize;
    /**
     * One WRAP_CONTENT params object shared by every cell that createCell builds.
     */
    private LinearLayout.LayoutParams cellParams;
    /**
     * Created on the first render and reused afterwards; later renders empty it and remove it from
     * the list headers before adding it again.
     */
    private HorizontalScrollView scrollView;
    /**
     * Natural pixel width of the widest table text, set by computeMaxTextWidth; cells use it as
     * their minimum width and 1.5 times it as their maximum. Stays 0 until a table with data rows
     * has been measured.
     */
    private int cellMinWidth = 0;

    /*
     * 历史记录
     * */
    private View historyView;

    /**
     * 构造搜索计划的 Intent
     *
     * @param context       context
     * @param searchOptions 搜索的条件
     * @return Intent
     */
    public static Intent createIntent(Context context, SearchOptions searchOptions) {
        // The options are serialized into the "options" extra of an intent that hosts this
        // fragment in NormalActivity.
        return  NormalActivity.createFragmentIntent(context, SearchCrmPlanFragment.class)
                .putExtra("options", searchOptions.serialize());
    }

    /**
     * Returns false for every type string that the inherited search logic passes in.
     */
    @Override
    protected boolean isTypeEnabled(String type) {
        return false;
    }

    /**
     * Responses with request id 10501 are read as a ReportResp; a null body or a code other than 1
     * shows the response message instead of a table. Every other id goes to the superclass.
     */
    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            default:
                super.onResponse(response);
                break;
            case 10501:
                ReportResp resp = (ReportResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    // Width is measured first, since renderPlan builds cells sized from
                    // cellMinWidth.
                    computeMaxTextWidth(resp);
                    renderPlan(resp);

                }
                break;
        }
    }

    /**
     * 页面渲染
     *
     * @param resp 接口返回的结果
     * */
    private void renderPlan(ReportResp resp) {
        // One params object is shared by the root layout and every row, and on the first render by
        // the scroll view too; addHeaderRow later sets its gravity, which applies to all of them
        // at layout time.
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (scrollView == null) {
            scrollView = new HorizontalScrollView(getActivity());
            scrollView.setHorizontalScrollBarEnabled(false);
            scrollView.setLayoutParams(rootParams);
            scrollView.setForegroundGravity(Gravity.CENTER);
        } else {
            // On a repeat render the old table and both header views are removed first, so the
            // list never shows two tables or two history entries.
            scrollView.removeAllViews();
            getListView().removeHeaderView(scrollView);
            /**
             *  移除之前初始化好的历史记录
             * */
            getListView().removeHeaderView(historyView);

        }
        ReportResp.TableData table = resp.getTable();
        // With no table the old content stays removed and nothing is added back, so the table
        // header disappears.
        if (table == null) {
            return;
        }
        List<String> columns = table.getColumns();
        LinearLayout rootLayout = new LinearLayout(getActivity());
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(resources.getColor(R.color.white));
        rootLayout.setLayoutParams(rootParams);

        // Build order fixes the vertical layout: header row with its dividers, then data rows,
        // then a 10dp bottom spacer.
        scrollView.addView(rootLayout);
        addHeaderRow(columns, rootLayout, rootParams);                  /**新增头部的行**/

        List<ReportResp.TableData.TableRow2> datas = table.getDatas();
        addRows(datas, rootLayout, rootParams);                   /**新增数据的行**/
        rootLayout.addView(unregisterReceivers());


        // The history view is added as a second header only while the inherited hasMoreData flag
        // is true.
        getListView().addHeaderView(scrollView);
        if(hasMoreData){
            getListView().addHeaderView(historyView);

        }

    }

    /**
     * Rows whose column list is null or empty are skipped; a null or empty row list adds nothing.
     */
    private void addRows(List<ReportResp.TableData.TableRow2> datas, LinearLayout rootLayout, FrameLayout.LayoutParams rootParams) {
        if (datas == null || datas.isEmpty()) {
            return;
        }
        for (ReportResp.TableData.TableRow2 row : datas) {
            List<String> columns = row.getColumnList();
            if (columns == null || columns.isEmpty()) {
                continue;
            }
            addRow(row, rootLayout, rootParams);
        }
    }

    /**
     * Builds one horizontal row with a vertical divider before the first cell and one after each
     * cell, so 3 columns give 4 dividers, then adds a horizontal divider below the row.
     */
    private void addRow(ReportResp.TableData.TableRow2 row, LinearLayout rootLayout, FrameLayout.LayoutParams rootParams) {
        List<String> columns = row.getColumnList();
        if (columns == null || columns.isEmpty()) {
            return;
        }
        LinearLayout rl_rl = new LinearLayout(getActivity());

        rl_rl.setOrientation(LinearLayout.HORIZONTAL);
        rl_rl.setLayoutParams(rootParams);
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            if (i == 0) {
                addDivider(rl_rl);
            }
            rl_rl.addView(createCell(column, true));
            addDivider(rl_rl);
        }

        // Clickable rows get the id R.id.arrow and carry the row object as their tag; this class's
        // onClick has no case for that id, so the click reaches the superclass handler. Other rows
        // get the pressed color and no listener.
        if(row.isClickAbleState()){
            rl_rl.setId(R.id.arrow);
            rl_rl.setBackgroundColor(getResources().getColor(R.color.bg_item_normal));
            rl_rl.setOnClickListener(this);
            rl_rl.setTag(row);
        }else{
            rl_rl.setBackgroundColor(getResources().getColor(R.color.bg_item_pressed));
        }

        rootLayout.addView(rl_rl);
        addHorizontalDivider(rootLayout);
    }

    /**
     * With wLimit the cell may grow to 1.5 times cellMinWidth before its text wraps; for example,
     * cellMinWidth 120px allows 120 to 180px, and integer division drops the half pixel for odd
     * values.
     */
    private TextView createCell(String column, boolean wLimit) {
        TextView cell = new TextView(getActivity());
        cell.setLayoutParams(cellParams);
        cell.setText(column);
        if (wLimit) {
            cell.setMaxWidth(cellMinWidth + cellMinWidth / 2);
        }
        cell.setMinWidth(cellMinWidth);
        // textSize already holds pixels from getDimensionPixelSize, hence COMPLEX_UNIT_PX.
        cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        cell.setTextColor(textColor);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        return cell;
    }

    /**
     * Finds the widest text among the header and data cells so that all cells share one width
     * range.
     */
    private void computeMaxTextWidth(ReportResp data) {
        ReportResp.TableData table = data.getTable();
        if (table == null) {
            return;
        }
        List<String> columns = table.getColumns();
        if (Utility.isEmpty(columns)) {
            return;
        }
        // Two candidates are tracked because the text with the most bytes in the default charset
        // and the one with the most chars can differ. In UTF-8, "项目名称" has 4 chars but 12 bytes,
        // while "ABCDEFGH" has 8 of each. Both are measured below and the wider one wins; ties
        // keep the first text found.
        String maxLengthText = null;
        String maxBytesText = null;
        int len = 0;
        int maxLen = 0;
        for (String text : columns) {
            int byteLen = text.getBytes().length;
            if (byteLen > len) {
                len = byteLen;
                maxBytesText = text;
            }
            int strLen = text.length();
            if (strLen > maxLen) {
                maxLengthText = text;
                maxLen = strLen;
            }
        }


        List<ReportResp.TableData.TableRow2> datas = table.getDatas();
        // Without data rows the method returns before measuring, leaving cellMinWidth unchanged.
        if (Utility.isEmpty(datas)) {
            return;
        }
        for (ReportResp.TableData.TableRow2 row : datas) {
            List<String> rowColumns = row.getColumnList();
            if (rowColumns == null) {
                continue;
            }
            for (String text : rowColumns) {
                int byteLen = text.getBytes().length;
                if (byteLen > len) {
                    len = byteLen;
                    maxBytesText = text;
                }
                int strLen = text.length();
                if (strLen > maxLen) {
                    maxLengthText = text;
                    maxLen = strLen;
                }
            }
        }
        // Measured with wLimit false and measure(0, 0), i.e. UNSPECIFIED specs, so the result is
        // the natural width including cell padding.
        View andFill = createCell(maxBytesText, false);
        andFill.measure(0, 0);
        int width1 = andFill.getMeasuredWidth();

        andFill = createCell(maxLengthText, false);
        andFill.measure(0, 0);
        int width2 = andFill.getMeasuredWidth();

        cellMinWidth = width1 > width2 ? width1 : width2;

    }

    /**
     * Full-width line, divider_height tall, used above and below the header and below each data
     * row.
     */
    @NonNull
    private View addHorizontalDivider(LinearLayout p) {
        View line = new View(getActivity());
        line.setBackgroundDrawable(resources.getDrawable(R.drawable.table_h_divider));
        p.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelOffset(R.dimen.divider_height));
        return line;
    }

    /**
     * Vertical line, divider_height wide and as tall as the row.
     */
    private void addDivider(LinearLayout p) {
        View line = new View(getActivity());
        line.setBackgroundDrawable(resources.getDrawable(R.drawable.table_h_divider));
        p.addView(line, resources.getDimensionPixelOffset(R.dimen.divider_height), ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Header row built like a data row, but always with the pressed background and no click
     * handling.
     */
    private void addHeaderRow(List<String> columns, LinearLayout rootLayout, FrameLayout.LayoutParams rootParams) {
        if (columns == null || columns.isEmpty()) {
            return;
        }

        addHorizontalDivider(rootLayout);

        LinearLayout rl = new LinearLayout(getActivity());
        rl.setOrientation(LinearLayout.HORIZONTAL);
        rl.setLayoutParams(rootParams);
        for (int i = 0; i < columns.size(); i++) {
            String column = columns.get(i);
            if (i == 0) {
                addDivider(rl);
            }
            rl.addView(createCell(column, true));

            rl.setBackgroundColor(getResources().getColor(R.color.bg_item_pressed));
            addDivider(rl);

        }
        // The row's natural width decides the alignment: a table narrower than the screen is
        // centered in the scroll view, otherwise it starts at the left edge and scrolls. Changing
        // rootParams here still takes effect because the views hold this same object until layout.
        rl.measure(0, 0);
        int width = rl.getMeasuredWidth();
        int mScreenWidth = KeyboardUtils.getScreenWidth(activityContext);
        if (width < mScreenWidth) {
            rootParams.gravity = Gravity.CENTER;
        } else {
            rootParams.gravity = Gravity.NO_GRAVITY;
        }

        rootLayout.addView(rl);
        addHorizontalDivider(rootLayout);

    }


    /**
     * Requests the table for the parent id in the inherited options, with fixed category "1046"
     * and sub-category "planRecord"; the weak listener delivers the result to onResponse.
     * onViewCreated has already run by now, so the styling fields are ready when the response
     * arrives.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityContext = getActivity();

        ensureHandler();
        SummaryLogic mSummaryLogic = new SummaryLogic(getActivity().getApplicationContext());
        String userId = getUserId();
        String groupNumber = this.groupNumber;
        String categoryName = "1046";
        String subCategory = "planRecord";
        String parentId =super.options.getParentId();
        mSummaryLogic.loadDetailTable(groupNumber, categoryName, subCategory, userId,parentId, new WeakRefResponseListener(this));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    /**
     * Caches the styling values that createCell reads, and inflates the history entry once so
     * renderPlan can add and remove the same view.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resources = getResources();
        horizontalPadding = KeyboardUtils.dipToPx(getActivity(), 6.0F);                              /**一格表格的水平方向的padding**/
        verticalPadding = KeyboardUtils.dipToPx(getActivity(), 5.0F);                                /**一格表格的垂直方向的padding**/
        textColor = resources.getColor(R.color.first_text_color);
        textSize = resources.getDimensionPixelSize(R.dimen.ts_28);
        cellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);            /**单个表格的单元格的layout**/
        historyView = LayoutInflater.from(getActivity()).inflate(R.layout.item_crm_history, null);

        // Clicks on the history entry reach this fragment's onClick under R.id.item.
        View item = historyView.findViewById(R.id.item);
        item.setOnClickListener(this);

    }

    /**
     * The load-more footer is always hidden.
     */
    @Override
    protected void onListLoaded(ArrayList<MessageDetail> array, View loadMoreView) {
        loadMoreView.setVisibility(View.GONE);
    }

    /**
     * Overridden with an empty body, so an empty search result triggers nothing here.
     */
    @Override
    protected void onEmptyResult() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item:
                /**点击了历史记录**/

                SearchOptions searchParams = super.options;
                // searchParams is the same object as the inherited options, so these changes also
                // stay on this fragment's options; the search is reopened with category 2, message
                // type "1093" and sub-category "type".
                searchParams.setCategory(2);
                searchParams.setMessageType("1093");
                searchParams.setSubCategory("type");
                startActivity(SearchMessage.createIntentWithOptions(getActivity(), searchParams));

                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     *
     * 界面底部的间隔视图
     * */
    @NonNull
    private View unregisterReceivers() {
        // Spacer added at the bottom of the table: full width, 10dp tall, in the content
        // background color.
        View space = new View(activityContext);
        space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(activityContext, 10)));
        space.setBackgroundColor(getResources().getColor(R.color.bg_content));
        return space;
    }

}
