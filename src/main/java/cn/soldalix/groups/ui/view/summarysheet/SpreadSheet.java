/*
 * Shows a table whose first column stays fixed while the other columns scroll sideways together
 * with a header row. setData stores the data and binders, rebuilds the inflated layout, and starts
 * a background pass that picks, for each column, the row text with the most bytes. Back on the UI
 * thread, renderTable turns those texts into pixel widths in columnWidths, builds the header
 * cells, wires the touch and scroll listeners and attaches a SheetAdapter. Each row view is built
 * from columnWidths and follows the header's horizontal scroll view, and touches on the header or
 * the list are fed into that scroll view. Callbacks, the footer and the multi-table flag are read
 * during renderTable, so they must be set before setData.
 */
package cn.soldalix.groups.ui.view.summarysheet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GridData;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.ui.view.ScrollHelper;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 可横向滚动的报表
 */
public class SpreadSheet extends FrameLayout implements
        View.OnClickListener,
        ShortClickLinearLayout.CustomClickListener,
        ScrollHelper.ListScrollListener {

    /**
     * True while no background width pass is in flight; loadDataAsync claims it by flipping it to
     * false, and the posted result sets it back.
     */
    private final AtomicBoolean dataLoading = new AtomicBoolean(true);

    private GridData sheetData;// 表格数据
    private LayoutInflater inflater;
    private Resources resources;

    RelativeLayout headLayout; // 头部layout
    private LinearLayout headContainer; // 头部container,动态添加表头
    private MyHScrollView hScrollView; // 头部滚动视图
    private TextView titleView; // 可锁定的标题view
    MyListView listView; // list view
    SheetAdapter adapter; //adapter
    private int columnCount; //列数
    /**
     * Pixel width per column index. measureColumns fills it from the widest row texts, renderTable
     * widens each entry to fit its header cell, and every newly created row view reads it so
     * header and rows line up.
     */
    private List<Integer> columnWidths = new ArrayList<Integer>(); //各列宽度的缓存
    /**
     * Both values come from onMeasure; applyColumnWidth divides viewWidth among the columns and
     * uses halfWidth as the cap on a cell when there are more than four columns.
     */
    private int viewWidth; // 视图宽度
    private int halfWidth; // 视图宽度的一半

    private HeaderBinder headBinder; //头部表头绑定
    private CellBinder cellBinder; //内容单元格绑定
    private ItemClickCallback itemClickCallback; //list项选择回调

    private boolean isMultiTable;
    /**
     * Keyed by the adapter position of a section row; ScrollTitleUpdater also reads key -1 for the
     * text shown when the list is back at its first row.
     */
    private SparseArray<String> secondTitles; //二级标题

    private ScrollCallback scrollCallback; //滚动回调
    /**
     * Set only in the posted step at the end of renderTable, and only when a TableFinishCallback
     * exists; ScrollTitleUpdater changes header texts only once it is true.
     */
    private boolean layoutFinished;    //测量layout完成标记
    private TableFinishCallback finishCallback; //表格布局完毕回调

    private TextView secondTitleView; //二级标题

    /**
     * 使用逻辑：
     * 1. {@link #setOnItemClickListener}
     * 2. {@link #setOnScrollListener}  {@link #setOnTableFinishLayoutCallBack} 根据情况设置
     * 3. {@link #setFooterView} 如果有情况
     * 4. {@link #setData}
     */

    public SpreadSheet(@NonNull Context context) {
        this(context, null);
    }

    public SpreadSheet(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpreadSheet(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 计算某个TextView的实际宽度（此TextView可能设置了最大宽度）
     *
     * @param view 目标控件
     * @return 某控件实际宽度
     */
    private int measureCellWidth(TextView view) {
        // (1 << 30) - 1 is the largest size a MeasureSpec can hold, so AT_MOST with it lets the
        // text take its natural width, still bounded by any min or max width already set on the
        // view.
        view.measure(View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.AT_MOST));
        return view.getMeasuredWidth();
    }

    /**
     * 产生一个单元格控件
     */
    private TextView createTitleCell(@IdRes int id) {
        return createCell(id, "", resources.getColor(R.color.share_cancel_color));
    }

    private TextView createColoredCell(@IdRes int id, @IdRes int color) {
        return createCell(id, "", color);
    }

    private TextView createCell(@IdRes int id, String title, @IdRes int color) {
        TextView textView = new TextView(getContext());
        textView.setId(id);
        textView.setText(title);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER);
        // Padding is 10dp left and right and 5dp top and bottom. applyColumnWidth reads sheetData
        // and viewWidth, so cells can only be made after setData and a measure pass.
        textView.setPadding(KeyboardUtils.dip2px(getContext(),10),
                KeyboardUtils.dip2px(getContext(),5), KeyboardUtils.dip2px(getContext(),10),
                KeyboardUtils.dip2px(getContext(),5));
        textView.setMinHeight(resources.getDimensionPixelSize(R.dimen.sheet_item_minHeight));
        applyColumnWidth(textView);
        return textView;
    }

    /**
     * 整理各列内容：每一列取所有行中字节长度最长的内容，用于测量列宽
     */
    private List<String> collectHeaderTexts(final GridData sheetData) {
        // Returns null when there are no headers, no rows, or any row whose column list exists but
        // has a different count than the headers; renderTable then draws nothing.
        List<?> headerList = sheetData.getHeaders();
        if (headerList == null || headerList.isEmpty()) {
            return null;
        }
        List<String> result = new ArrayList<String>(headerList.size());
        List<? extends GridData.GridRow> rows = sheetData.getRows();
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        for (int i = 0; i < rows.size(); i++) {
            List<String> rowCells = rows.get(i).getColumns();
            if (rowCells != null) {
                if (headerList.size() != rowCells.size()) {
                    return null;
                }
                for (int j = 0; j < headerList.size(); j++) {
                    String cell = rowCells.get(j);
                    // The first row that has columns seeds each slot, even with an empty or null
                    // text.
                    if(result.size() <= j) {
                        result.add(cell);
                    } else {
                        String oldCell = result.get(j);
                        // An empty text never replaces a kept one, and a kept empty text yields to
                        // any non-empty one.
                        if(StringUtils.isEmpty(cell)) {
                            continue;
                        }
                        if(StringUtils.isEmpty(oldCell)) {
                            result.set(j, cell);
                            continue;
                        }
                        // Lengths are compared in bytes of the default charset (UTF-8 on Android),
                        // not in characters: 合计 is 6 bytes and beats 12345 at 5 bytes. On a tie
                        // the earlier row's text is kept.
                        byte[] oldCellBytes = oldCell.getBytes();
                        byte[] newCellBytes = cell.getBytes();
                        if(oldCellBytes != null && newCellBytes != null && oldCellBytes.length < newCellBytes.length) {
                            result.set(j, cell);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The list holds one text per header column, in order, so columnWidths ends up with exactly
     * that many entries; renderTable relies on this when it calls set(i, ...) for each header.
     */
    private synchronized void measureColumns(List<String> headTextList) {
        if (headTextList == null || headTextList.isEmpty()) {
            return;
        }
        // A single throwaway cell is reused for every text. It carries the same padding and
        // min/max widths as real cells, so each measured width already honours applyColumnWidth.
        // It is attached with WRAP_CONTENT (-2) params only while measuring and is removed
        // afterwards.
        TextView tempCell = createTitleCell(-1);
        headLayout.addView(tempCell, -2, -2);
        columnWidths.clear();
        for (String headTitle : headTextList) {
            tempCell.setText(headTitle);
            int width = measureCellWidth(tempCell);
            columnWidths.add(width);
        }
        headLayout.removeView(tempCell);
    }

    /**
     * Returns the width to use when the table fits (four columns or fewer), otherwise 0 so the
     * caller measures instead. With viewWidth 1080, three columns give a min width of 360 and
     * return 360; six columns give min 180 and max 540 and return 0.
     */
    private int applyColumnWidth(TextView textView) {
        int colCount = sheetData.getHeaders().size();
        if (colCount <= 4) {//最多显示4列，不能滚动
            int maxWidth = viewWidth / colCount;
            textView.setMinWidth(maxWidth);
            return maxWidth;
        } else {
            textView.setMaxWidth(halfWidth);
            textView.setMinWidth(viewWidth/colCount);
            return 0;
        }
    }

    private void loadDataAsync() {
        // dataLoading belongs to this SpreadSheet. While its background task is running, further
        // calls return, and the data set meanwhile is loaded when that task's result arrives.
        if (dataLoading.compareAndSet(true, false)) {
            // The snapshot lets the posted step tell whether setData replaced sheetData while this
            // pass was running.
            final GridData data = sheetData;
            ThreadUtils.TaskExecutor.getInstance().execute(new ThreadUtils.BackgroundTask() {

                @Override
                protected void doInBackground() {
                    // 根据表来测量表头宽度
                    final List<String> list = collectHeaderTexts(data);
                    // Views may only be built on the UI thread, so only the text scan runs in the
                    // background and its result is posted back.
                    SpreadSheet.this.post(new Runnable() {
                        @Override
                        public void run() {
                            // The flag resets on the UI thread, when the result arrives.
                            dataLoading.set(true);
                            // Stale texts are dropped and a fresh pass starts for the newest data,
                            // so renderTable only runs with texts that match sheetData.
                            if (data != sheetData) {
                                loadDataAsync();
                            } else {
                                renderTable(list);
                            }
                        }
                    });
                }
            });
        }
    }

    private void init() {
        resources = getResources();
        inflater = LayoutInflater.from(getContext());
        // resources and inflater must exist before initViews and before any cell is created, and
        // the views must exist before the async pass posts its result.
        initViews();
        loadDataAsync();
    }

    @Override
    public void onClick(View v) {
    }

    private synchronized void renderTable(List<String> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // Fills columnWidths from the data texts first; the header loop below then widens each
        // entry to fit its header text.
        measureColumns(list);
        headLayout.setFocusable(true);
        headLayout.setClickable(true);
        // One listener serves both the header and the list, so a drag on either moves the header's
        // horizontal scroll view.
        TouchDelegateListener touchListener = new TouchDelegateListener();
        headLayout.setOnTouchListener(touchListener);
        listView.setOnTouchListener(touchListener);
        // 底部view
        if(footerView != null) {
            // setData swaps in a freshly inflated list, and this check keeps one list from
            // receiving a second footer.
            if(listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView);
            }
        }
        // Scroll tracking, the touch delegate, the section title updater and direction reports are
        // installed only when setOnScrollListener ran before this point.
        if (scrollCallback != null) {
            final ScrollHelper scrollHelper = new ScrollHelper();
            scrollHelper.setListScrollListener(SpreadSheet.this);
            scrollHelper.setBottomOffset(KeyboardUtils.dip2px(getContext(), 20));
            listView.setOnScrollListener(scrollHelper);
            touchListener.setDelegate(scrollHelper.new ScrollTouchListener());
            if (isMultiTable) {
                // The title updater is handed to the ScrollHelper one message later, after the
                // adapter below has been attached.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollHelper.setOnScrollListener(new ScrollTitleUpdater());
                    }
                }, 0);
            }
            hScrollView.addScrollChangeListener(new MyHScrollView.ScrollChangeListener() {
                @Override
                public void onScrollChanged(int l, int t, int oldl, int oldt) {
                    // Only moves of at least 10 px are reported, and a negative step counts as
                    // left: oldl 100 to l 85 gives -15 and reports true, while 100 to 95 is
                    // ignored.
                    int diffX = l - oldl;
                    if (Math.abs(diffX) >= 10) {
                        scrollCallback.onScrollDirectionChanged(diffX < 0);
                    }
                }
            });
        }
        headLayout.setVisibility(View.VISIBLE);
        // A new adapter is made on each render, so rows are rebuilt with the widths measured in
        // this pass.
        adapter = new SheetAdapter(getContext(), R.layout.list_spread_sheet_item);
        listView.setAdapter(adapter);
        // 默认第一列为标题
        List<?> titles = sheetData.getHeaders();
        if (titles == null || titles.size() < 1) {
            if(sheetData.getRows() == null || sheetData.getRows().isEmpty()) {
                columnCount = 0;
                return;
            }
            GridData.GridRow row = (GridData.GridRow) sheetData.getRows().get(0);
            if (row != null) {
                columnCount = 0;
                return;
            }
            List<String> rowCells = ((GridData.GridRow) sheetData.getRows().get(0)).getColumns();
            columnCount = rowCells == null ? 0 : rowCells.size();
        } else {
            // Column 0 goes into the fixed titleView; each other header becomes a new cell in
            // headContainer, widened to max(header width, data width), and that width is stored
            // back so the row cells match.
            columnCount = titles.size();
            headLayout.setVisibility(View.VISIBLE);
            headContainer.removeAllViews();
            int wT0 = 0;
            for (int i = 0; i < columnCount; i++) {
                if (i == 0) {
                    // With four or fewer columns the even share of viewWidth is used; otherwise 0
                    // comes back and the bound header text is measured instead.
                    wT0 = applyColumnWidth(titleView);
                    if (wT0 == 0) {
                        headBinder.bindHeader(titleView, titles, i);
                        wT0 = measureCellWidth(titleView);
                    } else {
                        headBinder.bindHeader(titleView, titles, i);
                    }
                    titleView.setWidth(wT0);
                    columnWidths.set(i, wT0 > columnWidths.get(i) ? wT0 : columnWidths.get(i));
                    // With more than four columns, both the fixed column and its stored width are
                    // capped at sheet_head_col_max_width, keeping the rows in line with the
                    // header.
                    if(columnWidths.size() > 4) {
                        int maxWidth = resources.getDimensionPixelSize(R.dimen.sheet_head_col_max_width);
                        if(columnWidths.get(i) > maxWidth) {
                            titleView.setWidth(maxWidth);
                            columnWidths.set(i, maxWidth);
                        }
                    }
                    titleView.setWidth(columnWidths.get(i));
                    continue;
                }
                // Header cells after the first use second_text_color; measuring after binding
                // gives the width of the header text.
                TextView create = createColoredCell(-1, resources.getColor(R.color.second_text_color));
                headBinder.bindHeader(create, titles, i);
                int wT1 = measureCellWidth(create);
                wT1 = wT1 > columnWidths.get(i) ? wT1 : columnWidths.get(i);
                create.setWidth(wT1);
                columnWidths.set(i, wT1);
                // -1 is MATCH_PARENT, but setWidth above fixes the cell at wT1.
                headContainer.addView(create, -1, -2);
            }
        }
        // measure(0, 0) passes UNSPECIFIED specs and yields the size the content wants; it also
        // runs onMeasure, which refreshes viewWidth and halfWidth from that size.
        measure(0, 0);
        // Posting defers the callback until after the current message. layoutFinished is set only
        // here, so without a finish callback the section title updates stay off.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finishCallback != null) {
                    finishCallback.onLayoutFinished(getMeasuredWidth(), getMeasuredHeight());
                    layoutFinished = true;
                }
            }
        }, 0);
    }

    /**
     * Held until renderTable, which adds it to the list of the current render.
     */
    private View footerView;

    /**
     * 初始化UI
     */
    private void initViews() {
        // Attaches the inflated layout to this view; setData clears the previous children first,
        // so each call gets fresh list and header views.
        inflater.inflate(R.layout.view_spread_sheet, this, true);
        listView = (MyListView) findViewById(R.id.lv_content);
        headLayout = (RelativeLayout) findViewById(R.id.head_layout);
        headLayout.setBackgroundResource(R.color.bg_table_header);
        headLayout.setVisibility(View.GONE);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // With no rows, only the list and header layout are looked up; collectHeaderTexts returns
        // null for such data, so renderTable stops before it touches the other header views.
        if (sheetData == null || sheetData.getRows() == null || sheetData.getRows().isEmpty()) {
            headLayout.setVisibility(View.GONE);
            return;
        }
        hScrollView = (MyHScrollView) headLayout.findViewById(R.id.hsv_col_head);
        headContainer = (LinearLayout) headLayout.findViewById(R.id.tr_head_container);
        titleView = (TextView)findViewById(R.id.title);
        titleView.setTextColor(resources.getColor(R.color.second_text_color));
        // On API 21+ elevation and Z lift the fixed title above its siblings, and it gets an
        // opaque background in the header colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            titleView.setElevation(30);
            titleView.setZ(30);
            titleView.setBackground(new ColorDrawable(getContext().getResources().getColor(R.color.bg_table_header)));
        }
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_content);
        ll.setBackgroundDrawable(null);
    }

    @Override
    public void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, boolean toBottom) {
        if (scrollCallback != null) {
            scrollCallback.onListScrolled(view, firstVisibleItem, visibleItemCount, totalItemCount, toBottom);
        }
    }

    @Override
    public void onCustomClick(ShortClickLinearLayout clickLayout) {
        if (itemClickCallback != null) {
            // Both tags are written by SheetAdapter.getView for clickable rows; the position is
            // the adapter position plus 2, so the first data row reports 2.
            int position = (Integer) clickLayout.getTag(-1869611008);
            Object data = clickLayout.getTag(-1869611006);
            itemClickCallback.onItemSelected(position, data);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured width is set by super.onMeasure, before the first layout pass.
        viewWidth = getMeasuredWidth();
        halfWidth = viewWidth / 2;
    }

    /**
     * 外部触摸监听
     */
    private OnTouchListener touchListener;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The external listener sees each event before the list and the header; if it returns
        // true, neither of them receives the event.
        if (touchListener != null) {
            if (touchListener.onTouch(this, ev)) {
                // 外部触摸监听已处理则直接消费
                return true;
            }

        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 获取list view
     *
     * @return 内部list view
     */
    public MyListView getLvContent() {
        // Null until the first setData inflates the layout.
        return listView != null ? listView : null;
    }

    /**
     * 添加滚动可见感应监听
     *
     * @param listener 滚动监听
     */
    public void setOnScrollListener(ScrollCallback listener) {
        // Null is ignored, so an existing callback cannot be cleared here. It must be set before
        // setData for renderTable to install scroll tracking.
        if (listener != null) {
            this.scrollCallback = listener;
        }
    }

    /**
     * 设置数据 <br/>
     * 注意：若有滚动监听回调设置，需要在{@link #setData}之前，否则表格宽度不滚动
     *
     * @param sheetData     待绑定数据
     * @param headBinder 头部绑定程序
     * @param cellBinder 单元格绑定程序
     */
    public void setData(
            @NonNull GridData sheetData, @NonNull HeaderBinder headBinder, @NonNull CellBinder cellBinder) {
        // Drops the old inflated layout and the cached widths, so nothing from the previous data
        // carries over into the new render.
        removeAllViews();
        if (headContainer != null) {
            headContainer.removeAllViews();
        }
        columnWidths.clear();
        this.sheetData = sheetData;
        this.headBinder = headBinder;
        this.cellBinder = cellBinder;
        init();
    }

    /**
     * 设置列表项点击监听
     *
     * @param listener 列表项点击监听
     */
    public void setOnItemClickListener(ItemClickCallback listener) {
        // Null is ignored; while no callback is set, getView makes every row unclickable and hides
        // its arrow.
        if (listener != null) {
            this.itemClickCallback = listener;
        }
    }

    /**
     * 设置触摸监听，若监听处理了事件，则不再继续分发
     *
     * @param touchListener 触摸监听
     */
    public void setOntouchListener(OnTouchListener touchListener) {
        // Unlike View.setOnTouchListener, this listener is consulted in dispatchTouchEvent, before
        // any child sees the event.
        this.touchListener = touchListener;
    }

    /**
     * 设置表格布局完成监听
     *
     * @param callback 表格布局完成监听
     */
    public void setOnTableFinishLayoutCallBack(TableFinishCallback callback) {
        // Must be set before the data's render finishes for layoutFinished to become true.
        this.finishCallback = callback;
    }

    /**
     * 设置二级标题
     *
     * @param secondTitles 二级标题
     */
    public void setSecondTitle(SparseArray<String> secondTitles) {
        // Read by section rows and by ScrollTitleUpdater; key -1 holds the text shown when the
        // list is back at the top.
        this.secondTitles = secondTitles;
    }

    /**
     * 设置是否是多张表格
     *
     * @param isMutli 多张表格
     */
    public void setIsMutliTable(boolean isMutli) {
        // Read only in renderTable, and it takes effect only when a scroll callback is also set.
        this.isMultiTable = isMutli;
    }

    /**
     * Optional external view; when it is set, ScrollTitleUpdater writes the current section title
     * into it.
     */
    public void setTitleView(TextView titleView) {
        this.secondTitleView = titleView;
    }

    /**
     * 添加底部
     *
     * @param footView 底部
     */
    public void addFooterView(View footView) {
        // Adds directly to the current list, so it needs a prior setData, and a list built by a
        // later setData will not have it; setFooterView instead defers the footer to renderTable.
        if(footView != null) {
            listView.addFooterView(footView);
        }
    }

    /**
     * 设置footerView
     * @param footerView 底部view
     */
    public void setFooterView(@NonNull View footerView) {
        // renderTable adds it only if that list has no footer yet.
        this.footerView = footerView;
    }

    /**
     * 数据绑定适配器
     *
     */
    public interface HeaderBinder {
        /**
         * 绑定表头
         *
         * @param textView 表头TextView
         * @param titles  表头数据
         * @param position 当前位置
         */
        void bindHeader(TextView textView, Object titles, int position);
    }

    /**
     * 数据绑定适配器
     *
     */
    public interface CellBinder {
        /**
         * 绑定单元格
         *
         * @param textView   单元格 TexView
         * @param data      单元格数据
         * @param rowIdx    行索引
         * @param cellIdx   列索引
         */
        void bindCell(TextView textView, Object data, int rowIdx, int cellIdx);
    }

    /**
     * 列表点击事件回调
     *
     */
    public interface ItemClickCallback {

        /**
         * 选择了某列表项
         *
         * @param position 选择项位置
         * @param data 选择项数据，类型为之前加载数据的一行数据类型
         */
        void onItemSelected(int position, Object data);
    }

    /**
     * 滚动可见回调
     *
     */
    public interface ScrollCallback {
        /**
         * Called from the header scroll listener with true when the horizontal offset shrank by at
         * least 10 px, and false when it grew by that much.
         */
        void onScrollDirectionChanged(boolean directionLeft);

        /**
         * Forwarded by onListScroll, which the ScrollHelper installed in renderTable calls.
         */
        void onListScrolled(AbsListView view, int firstVisibleItem,
                            int visibleItemCount, int totalItemCount, boolean toBottom);
    }

    /**
     * 表格布局完成回调
     *
     */
    public interface TableFinishCallback {
        /**
         * The size is the measured size after renderTable's measure(0, 0) or any later pass, read
         * one message later.
         */
        void onLayoutFinished(int width, int height);
    }

    /**
     * 滚动时数据更新
     *
     */
    public class ScrollTitleUpdater implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Casts each adapter row to TableRow2. A section row at the top switches the header to
            // that section's column names, taken from the row just below it.
            final ReportResp.TableData.TableRow2 row = (ReportResp.TableData.TableRow2) adapter.getItem(firstVisibleItem);
            if (row.isSecondHead() && layoutFinished) {
                // The next row's column list supplies the header texts: its first entry for the
                // fixed title and the rest for the scrolling header cells.
                final List<String> list = ((ReportResp.TableData.TableRow2) adapter.getItem(firstVisibleItem + 1)).getColumnList();
                int count = headContainer.getChildCount();
                titleView.setText(list.get(0));
                if (secondTitleView != null) {
                    secondTitleView.setText(secondTitles.get(firstVisibleItem));
                }
                updateHeaderTitles(list, count);
            }
            // Back at the first row, the original headers and the section title under key -1 are
            // restored.
            if (firstVisibleItem == 0) {
                if (layoutFinished && sheetData != null) {
                    List<String> list = (List<String>) sheetData.getHeaders();
                    String title = list.get(0);
                    titleView.setText(title);
                    int count = headContainer.getChildCount();
                    if (secondTitleView != null) {
                        secondTitleView.setText(secondTitles.get(-1));
                    }
                    updateHeaderTitles(list, count);
                }
            }
        }

        /**
         * list[0] belongs to the fixed title, so filling starts at index 1 and advances only on
         * TextView children: with three cells and [A, B, C, D], the cells show B, C and D.
         */
        private void updateHeaderTitles(List<String> list, int count) {
            int index = 1;
            for (int i = 0; i < count; i++) {
                View view = headContainer.getChildAt(i);
                if (view instanceof TextView) {
                    String title = list.get(index);
                    ((TextView) view).setText(title);
                    index++;
                }
            }
        }
    }

    /**
     * list adapter
     */
    public class SheetAdapter extends BaseAdapter {
        int layoutRes;
        /**
         * Starts true. It turns false when a row view is created while columnWidths is empty; the
         * next bind then appends measured cell widths and sets it back.
         */
        boolean pendingWidth = true;

        public SheetAdapter(Context context, int itemLayoutId) {
            layoutRes = itemLayoutId;
        }

        @Override
        public int getCount() {
            // Null rows count as an empty list.
            List<?> gridRows = sheetData.getRows();
            return gridRows == null ? 0 : gridRows.size();
        }

        @Override
        public Object getItem(int position) {
            return sheetData.getRows().get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Section rows (isSecondHead) get type 1 and their own layout; getViewTypeCount
            // returns 2 so the list never hands a section view to a data row or the reverse.
            if (((ReportResp.TableData.TableRow2) getItem(position)).isSecondHead()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * 列表项view holder
         *
         */
        class RowHolder {
            LinearLayout headContainer;
            TextView title;
            List<TextView> cellViews = new ArrayList<TextView>();
            View bottomDivider;
            ShortClickLinearLayout contentLayout;
            ImageView arrow;
        }

        class SectionHolder {
            TextView titleView;
        }

        /**
         * MyHScrollView滚动监听
         *
         */
        class ScrollSyncListener implements MyHScrollView.ScrollChangeListener {

            /**
             * The row's own horizontal scroll view, which follows the header's offset.
             */
            MyHScrollView headScroll;

            public ScrollSyncListener(MyHScrollView headScrollView) {
                headScroll = headScrollView;
            }

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Called whenever the header scrolls, moving this row to the same x and y.
                headScroll.smoothScrollTo(l, t);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder rowHolder;
            View view;
            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    // Alias of the shared width cache; new row views take their cell widths from
                    // it.
                    List<Integer> w = columnWidths;
                    GridData.GridRow row = (GridData.GridRow) sheetData.getRows().get(position);

                    if (convertView == null) {
                        rowHolder = new RowHolder();

                        view = inflater.inflate(layoutRes, null);
                        rowHolder.bottomDivider = view.findViewById(R.id.v_bottom_divider);

                        MyHScrollView horizontalScrollView = (MyHScrollView) view.findViewById(R.id.hsv_col_head);
                        rowHolder.headContainer = (LinearLayout) view.findViewById(R.id.tr_head_container);
                        FrameLayout.LayoutParams hlp = (FrameLayout.LayoutParams) rowHolder.headContainer.getLayoutParams();
                        hlp.gravity = Gravity.CENTER_VERTICAL;
                        rowHolder.headContainer.setLayoutParams(hlp);
                        rowHolder.contentLayout = (ShortClickLinearLayout) view.findViewById(R.id.ll_content);
                        rowHolder.arrow = (ImageView) view.findViewById(R.id.iv_arrow);
                        rowHolder.title = (TextView) view.findViewById(R.id.title);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            rowHolder.title.setElevation(30);
                            rowHolder.title.setZ(30);
                        }

                        // 创建title和content单元格
                        int width = w.size();
                        // An empty cache marks the widths as pending, so this row's bind below
                        // measures them.
                        if (width == 0) {
                            pendingWidth = false;
                        }
                        // Index 0 sizes the fixed title; each later width becomes one new cell in
                        // the row's own container, in column order, so cellViews index colIdx - 1
                        // holds column colIdx.
                        for (int i = 0; i < width; i++) {
                            if (i == 0) {
                                rowHolder.title.setWidth(w.get(i));
                                continue;
                            }
                            TextView textView = createTitleCell(View.NO_ID);
                            textView.setWidth(w.get(i));
                            rowHolder.headContainer.addView(textView, -1, -1);
                            rowHolder.cellViews.add(textView);
                        }
                        // Each newly created row view registers once on the header scroll view;
                        // recycled views keep the listener they already have.
                        ScrollSyncListener scrollSyncListener = new ScrollSyncListener(horizontalScrollView);
                        hScrollView.addScrollChangeListener(scrollSyncListener);
                        view.setTag(-1869611003, rowHolder);
                    } else {
                        view = convertView;
                        rowHolder = (RowHolder) view.getTag(-1869611003);
                    }
                    // The position reported through onCustomClick is the adapter position plus 2.
                    final int realPosition = position + 2;
                    // The non-clickable branch clears the tags, click state, arrow and background,
                    // because a recycled view may still carry them from a clickable row.
                    if (!row.isClickAble() || itemClickCallback == null) {
                        rowHolder.contentLayout.setTag(-1869611008, null);
                        rowHolder.contentLayout.setTag(-1869611006, null);
                        rowHolder.contentLayout.setClickable(false);
                        rowHolder.contentLayout.setCustomClickListener(null);
                        rowHolder.arrow.setVisibility(View.GONE);
                        rowHolder.contentLayout.setBackgroundDrawable(null);
                    } else {
                        rowHolder.contentLayout.setTag(-1869611008, realPosition);
                        rowHolder.contentLayout.setTag(-1869611006, row);
                        rowHolder.contentLayout.setClickable(true);
                        rowHolder.contentLayout.setCustomClickListener(SpreadSheet.this);
                        rowHolder.arrow.setVisibility(View.VISIBLE);
                        Resources r = SpreadSheet.this.getResources();
                        rowHolder.contentLayout.setBackgroundDrawable(r.getDrawable(R.drawable.bg_spread_sheet_row));
                    }

                    // Binds column 0 into the fixed title and columns 1 to cols - 1 into the cells
                    // built from the width cache.
                    final int cols = columnCount;
                    if (cols >= 1) {
                        cellBinder.bindCell(rowHolder.title, row, position, 0);
                        // 填充content部分数据至TextView
                        for (int colIdx = 1; colIdx < cols; ++colIdx) {
                            TextView colData = rowHolder.cellViews.get(colIdx - 1);
                            cellBinder.bindCell(colData, row, position, colIdx);
                            // When widths are pending, cells 1 onward are appended in order and
                            // the title's width is inserted at index 0 afterwards, leaving the
                            // cache in column order.
                            if (!pendingWidth) {
                                w.add(measureCellWidth(colData));
                            }
                        }
                        if (!pendingWidth) {
                            w.add(0, measureCellWidth(rowHolder.title));
                            pendingWidth = true;
                        }
                    }

                    // The last row hides its divider and marks the view, so when that view is
                    // later reused for another row the divider is turned back on.
                    if (position == getCount() - 1) {
                        rowHolder.bottomDivider.setVisibility(View.GONE);
                        view.setTag(-1869611004, "bottom_divider");
                    } else {
                        Object hidden = view.getTag(-1869611004);
                        if ("bottom_divider".equals(hidden)) {
                            // 复用了最后一行的view，恢复分割线
                            rowHolder.bottomDivider.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 1:
                    if (convertView == null) {
                        SectionHolder sectionHolder = new SectionHolder();
                        // The section view is inflated against the parent without being attached,
                        // so its layout params come from the list.
                        view = inflater.inflate(R.layout.list_section_item, parent, false);
                        sectionHolder.titleView = (TextView) view.findViewById(R.id.section_title);
                        sectionHolder.titleView.setGravity(Gravity.CENTER_HORIZONTAL);
                        view.setTag(sectionHolder);
                    } else {
                        view = convertView;
                    }
                    SectionHolder sectionHolder = (SectionHolder) view.getTag();
                    // The title comes from secondTitles at this position; a missing entry shows as
                    // empty text.
                    sectionHolder.titleView.setText(StringUtils.nullToEmpty(secondTitles.get(position)));
                    break;
                default:
                    view = convertView;
                    break;

            }

            return view;
        }
    }

    /**
     * 转发触摸事件给代理监听及头部横向滚动视图
     */
    class TouchDelegateListener implements OnTouchListener {

        /**
         * Optional ScrollHelper touch listener; its return value is ignored.
         */
        private OnTouchListener delegate;

        public void setDelegate(OnTouchListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (delegate != null) {
                delegate.onTouch(v, event);
            }
            // The edge flag is written on the shared event object, so whatever handles the event
            // after this listener also sees EDGE_TOP.
            event.setEdgeFlags(MotionEvent.EDGE_TOP);
            // Feeding every touch to the header scroll view lets a drag anywhere scroll the
            // header, and the rows follow through their ScrollSyncListener.
            hScrollView.onTouchEvent(event);
            // Returning false leaves the event to the touched view, so list scrolling and row
            // clicks keep working.
            return false;
        }
    }
}
