/*
 * Shows a four-column grid of report time cells, preceded by two fixed entries for the app
 * description and for settings. setParams supplies the context and group data that every later
 * step reads. It must come before setItems or addSettingItems, because building the header entries
 * calls context.getString. convert styles each cell and treats the first two positions as headers.
 * onItemClick routes by the item's forward value to the description, settings, web setup or
 * manager screens. Any other cell goes to openItem, which picks the report screen from appType.
 * createHeaderView hosts this adapter in its own RecyclerView.
 */
package cn.soldalix.architecture.comm.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.reports.CommonReportsContainerFragment;
import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.H5PageUrls;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.demandwork.fragment.DemandWorkTableFragment;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StateDrawables;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.Utility;

import app.exam.ExamResultsReportFragment;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TimeMatrixAdapter extends SimpleAdapter<TableResp.TableData.TableItem> implements BaseQuickAdapter.OnItemClickListener {

    /**
     * Set only by setParams. addItem, openItem, openSetting and onItemClick all dereference it.
     */
    private Context context;
    private String groupType;
    private String appType;
    private String title;
    private String groupId;
    private String groupName;
    private String gradeName;
    /**
     * When false, the settings entry is created disabled, so tapping it shows the no-permission
     * toast. convert also leaves setting false for the header cells.
     */
    private boolean showSetting;
    /**
     * Passed on only to SettingEntryFragment by openSetting.
     */
    private boolean hasHistory;

    public TimeMatrixAdapter(String groupType) {
        super(R.layout.table_tab);
        init(groupType);
    }

    /**
     * 添加头部入口
     *
     * @param datas      数据
     * @param nameId     内容字符串的id
     * @param forwardStr 取值入口
     * @param enable     是否可用
     * @return 数据
     */
    private TableResp.TableData.TableItem addItem(List<TableResp.TableData.TableItem> datas, int nameId, String forwardStr, boolean enable) {
        // The entry gets only a name, a forward key and an enable flag. forward is the key
        // onItemClick switches on; the entry is appended to datas and also returned.
        final TableResp.TableData.TableItem managerItem = new TableResp.TableData.TableItem();
        managerItem.name = context.getString(nameId);
        managerItem.forward = forwardStr;
        datas.add(managerItem);
        managerItem.setEnable(enable);
        return managerItem;
    }

    private void openItem(TableResp.TableData.TableItem tab) {
        TableResp.TableData.TableItem.TableItemParams itemParams = tab.getParams();
        // Cells without params open nothing.
        if (itemParams == null) {
            return;
        }

        // appType 1123 opens a history list when forward is "history", and an exam results report
        // otherwise. Both get the same extras, with has_history always true.
        if ("1123".equals(appType)) {
            boolean isHistory = "history".equals(StringUtils.emptyIfNull(tab.getForward()));
            Intent intent;
            if (isHistory) {
                intent = NormalActivity.newHistoryIntent(context, StringUtils.emptyIfNull(tab.getName()), groupType, gradeName, appType, groupId, itemParams.getStartDate(), itemParams.getEndDate());
            } else {
                intent = NormalActivity.newReportIntent(context, groupId, StringUtils.emptyIfNull(itemParams.getStartDate()), StringUtils.emptyIfNull(itemParams.getEndDate()), appType, itemParams.timeType, itemParams.getQueryType(), ExamResultsReportFragment.class);
            }
            intent.putExtra("parent_id", itemParams.getParentId());
            intent.putExtra("msg_id", itemParams.getMsgId());
            intent.putExtra("id", itemParams.getId());
            intent.putExtra("group_type", groupType);
            intent.putExtra("grade_name", gradeName);
            intent.putExtra("has_history", true);
            intent.putExtra("title", title);
            context.startActivity(intent);
        } else if ("1203".equals(appType) || "1306".equals(appType)) {
            context.startActivity(DemandWorkTableFragment.newIntent(context, appType, groupId, gradeName, groupType, groupName).
                    putExtra("queryType", tab.params.getQueryType()));
        } else if ("1253".equals(appType)) {
            // appType 1253 opens the params' extension, resolved through UrlHelper.ApiUrls, as a
            // web page with an empty title.
            context.startActivity(ViewWebPage.newIntent(context, "", UrlHelper.ApiUrls.buildUrl(itemParams.getExtension())));
        } else {
            // These branches map the appType to the report type for this call only. For example,
            // "1162" opens as "1163", while the appType field keeps its value.
            String reportType = appType;
            // For example, appType 1212 becomes 121201 only when CommCheck.isType1(groupType)
            // holds; otherwise it is passed through unchanged.
            if ("1162".equals(appType)) {
                reportType = "1163";
            } else if ("1212".equals(appType) && CommCheck.isType1(groupType)) {
                reportType = "121201";
            } else if ("132901".equals(appType)) {
                reportType = "1329";
            } else if ("123701".equals(appType)) {
                reportType = "1237";
            }

            // The whole params object is passed as Gson JSON, so the report screen receives every
            // one of its fields, timeType included.
            Intent intent = CommonReportsContainerFragment.newIntent(context, reportType, groupId, GsonUtil.getGson().toJson(itemParams), title, groupType, gradeName, groupName, tab.fullName);

            String timeType = itemParams.timeType;
            // timeType "8" additionally sets the show_time extra to true.
            if (StringUtils.isNotEmpty(timeType) && "8".equals(timeType)) {
                intent.putExtra("show_time", true);
            }
            context.startActivity(intent);
        }
    }

    private void init(String groupType) {
        this.groupType = groupType;
        setOnItemClickListener(this);

        // Every cell, headers included, takes one of the four columns set up in createHeaderView.
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(GridLayoutManager gridLayoutManager, int position) {

                return 1;
            }
        });
    }

    private void openSetting(TableResp.TableData.TableItem tab) {
        if (!tab.isEnable()) {// 设置无权限
            ToastUtils.show(context, R.string.no_permission_tips);
            return;
        }
        // appType 1335 and 1347 open a web setup page. For example, appType 1335, gradeName G,
        // groupId 7 and parent id 3 build /appSetup?appType=1335&groupName=G&groupId=7&schoolId=3.
        // That string is URI-encoded as a whole before buildSkipPageUrl wraps it. Other types open
        // the native settings screen.
        if ("1335".equals(appType) || "1347".equals(appType)) {
            StringBuilders.ChainStringBuilder builder = StringBuilders.newBuilder()
                    .append("/appSetup?appType=")
                    .append(appType)
                    .append("&")
                    .append("groupName")
                    .append("=")
                    .append(gradeName)
                    .append("&")
                    .append("groupId")
                    .append("=")
                    .append(groupId)
                    .append("&")
                    .append("schoolId")
                    .append("=")
                    .append(GroupSessionFacade.getParentId());
            String url = H5PageUrls.getInstance().buildSkipPageUrl(Uri.encode(builder.build()));
            context.startActivity(ViewWebPage.newIntent(context, "", url));
        } else {
            context.startActivity(SettingEntryFragment.createIntent(context, gradeName, groupId, groupName, groupType, appType, title, tab.getForward(), hasHistory));
        }
    }

    /**
     * Must match the two entries addSettingItems puts in front of the data. convert treats
     * positions below this count as those header entries.
     */
    public int getHeaderCount() {
        return 2;
    }

    /**
     * The inner RecyclerView shows this adapter as a four-column grid, with equal left, right and
     * bottom margins and no top margin. The context passed here is not stored, so setParams is
     * still required.
     */
    public View createHeaderView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RecyclerView recyclerView = new RecyclerView(context);
        layout.addView(recyclerView);
        layout.setBackgroundColor(context.getResources().getColor(R.color.white));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.chat_bubble_left_margin_left);
        params.setMargins(leftMargin, 0, leftMargin, leftMargin);
        recyclerView.setLayoutParams(params);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(this);
        return layout;
    }

    public void setParams(Context context, String groupName, String groupId, String parentId, String appType, String groupType, String title, boolean show, boolean hasHistory) {
        // Stores the values that convert and the click handlers read. Rows already bound are not
        // refreshed, so call this before loading items.
        this.context = context;
        this.gradeName = groupName;
        this.groupId = groupId;
        this.groupName = parentId;
        this.appType = appType;
        this.title = title;
        this.showSetting = show;
        this.hasHistory = hasHistory;
    }

    @Override
    protected void convert(BaseRVHolderWrapper holder, TableResp.TableData.TableItem tab) {
        // Header status comes from the adapter position, not the item, so header styling follows
        // whatever item sits at positions 0 and 1.
        final int position = holder.getAdapterPosition();
        boolean setting = false;
        final View window = holder.getView(R.id.window);
        window.setTag(R.id.custom_id, tab);
        // The view's original background is cached under R.id.window on its first bind, because
        // the steps below replace the background. Later binds, including those of recycled views,
        // recolour that cached GradientDrawable rather than the drawable currently set.
        if (window.getTag(R.id.window) == null) {
            window.setTag(R.id.window, window.getBackground());
        }
        GradientDrawable background = (GradientDrawable) window.getTag(R.id.window);
        if(position < getHeaderCount()) {
            // Position 0 gets icon_admin and position 1 gets icon_setting; the trailing 0 is never
            // reached, because only positions below 2 enter here.
            holder.setImageResource(R.id.app_setting, position == 0 ? R.drawable.icon_admin : position == 1 ? R.drawable.icon_setting : 0);
        }

        if(position < getHeaderCount() && showSetting) {
            setting = true;
        }

        // app_setting and left_count always receive opposite flags; setting is true only for
        // header cells while showSetting is on.
        holder.setGone(R.id.app_setting, setting);
        holder.setGone(R.id.left_count, !setting);

        background.setColor(window.getResources().getColor(R.color.time_tab_color));

        // Only header positions can get the grey disabled background. A disabled cell further down
        // still gets the normal selector built from the cached drawable.
        if (position < getHeaderCount() && !tab.isEnable()) {// 不可用
            window.setBackgroundResource(R.drawable.bg_base_gary_radius);
        } else {
            window.setBackgroundDrawable(StateDrawables.bubbleSelector(window.getContext(), background, R.color.time_tab_color));
        }

        holder.setText(R.id.title, StringUtils.emptyIfNull(tab.getName()));
        holder.setText(R.id.left_count, StringUtils.emptyIfNull(tab.description));
    }

    public List<TableResp.TableData.TableItem> addSettingItems(List<TableResp.TableData.TableItem> datas) {

        List<TableResp.TableData.TableItem> headerTabs = new ArrayList<>();

        // 应用介绍
        addItem(headerTabs, R.string.app_desc_title, "item_type_desc", true);
        // 设置
        addItem(headerTabs, R.string.exam_score_grade_set, "item_type_setting", showSetting);

        // If datas is non-empty, the headers are inserted at its front, so the caller's list is
        // modified and returned. If datas is null or empty, a list of just the two headers is
        // shown and returned. Either way, the first two items are the headers that convert
        // expects.
        if (Utility.isNotEmpty((Collection) datas)) {
            datas.addAll(0, headerTabs);
            setNewData(datas);
            return datas;
        } else {
            setNewData(headerTabs);
            return headerTabs;
        }
    }

    /**
     * Shows the matrix cells after the two setting entries (see addSettingItems).
     */
    public void setItems(List<? extends TableResp.TableData.TableItem> items) {
        // Copies items first, so addSettingItems inserts the headers into the copy and not into
        // the caller's list.
        addSettingItems(items == null ? null : new ArrayList<TableResp.TableData.TableItem>(items));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The tag is the item that convert stores under R.id.custom_id; a view without it ends the
        // click here.
        final Object tag = view.getTag(R.id.custom_id);
        if (tag == null) {
            return;
        }
        final TableResp.TableData.TableItem tab = (TableResp.TableData.TableItem) tag;
        final TableResp.TableData.TableItem item = getItem(position);
        Intent intent;
        // Routing reads forward from the item at the clicked position. A null forward counts as
        // empty and falls to the default branch.
        switch (StringUtils.emptyIfNull(item.forward)) {
            case "item_type_manager":
                // addSettingItems never creates this forward value, so this branch applies only to
                // items that carry it in their data.
                if (!item.isEnable()) {// 管理权限
                    ToastUtils.show(context, R.string.no_permission_tips);
                    return;
                }
                intent = NormalActivity.newManagerIntent(context, groupName, groupId, gradeName, groupType, gradeName, appType);
                break;
            case "item_type_setting":
                openSetting(item);
                return;
            case "item_type_tab":
                H5PageUrls h5PageUrls = H5PageUrls.getInstance();
                // Both tab branches build the setup URL from groupId and appType and differ only
                // in the URL format. Each passes the stored group values to putGroupInfo.
                String setting = h5PageUrls.buildClientUrl(context, h5PageUrls.reportSetupUrlFormat, groupId, appType);
                intent = ViewWebPage.newIntent(context, context.getString(R.string.summary_setting), setting);
                ViewWebPage.putGroupInfo(intent, groupName, groupId, gradeName, groupType, appType);
                break;
            case "item_type_tab_setting":
                h5PageUrls = H5PageUrls.getInstance();
                setting = h5PageUrls.buildClientUrl(context, h5PageUrls.reportSetupListUrlFormat, groupId, appType);
                intent = ViewWebPage.newIntent(context, context.getString(R.string.summary_setting), setting);
                ViewWebPage.putGroupInfo(intent, groupName, groupId, gradeName, groupType, appType);
                break;
            case "item_type_desc": //    跳转至应用介绍
                intent = ViewWebPage.newIntent(context, context.getString(R.string.app_desc_title), UrlHelper.ApiUrls.getIntroUrl(appType));
                break;
            default:
                // Any other forward value, including empty, opens the tagged cell through
                // openItem, which does nothing when the cell has no params.
                openItem(tab);
                return;
        }

        // Only branches that built an intent reach this point; the setting and default branches
        // start their own screens or show a toast.
        context.startActivity(intent);
    }
}
