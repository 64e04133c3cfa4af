/*
 * Shows a school's apps grouped under section headers, each with an on/off switch, for the group
 * given by "group_number". onActivityCreated looks the group up in local content and uses its
 * parent id as schoolAppId, finishing the screen if either is missing. It also checks whether the
 * current user is a manager, shows any cached list at once, then asks the server for a fresh one.
 * A manager's tap on an app row sends a toggle for that app through selectedApp. onResponse routes
 * each reply by request id: 304 renders the list, and a successful 305 triggers a reload.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AppInfo;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ClickableItem;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 校园应用中心
 */
@FragmentName("SchoolAppCenterFragment")
public class SchoolAppCenterFragment extends BaseListFragment {

    /**
     * Parent id of the group read from local content in onActivityCreated; used as the school id
     * for the list request, the cache key and the toggle request.
     */
    private String schoolAppId;

    private GroupManager requestService;

    /**
     * Created lazily with the application context and reused for every request this fragment
     * sends.
     */
    private GroupManager getRequestService() {
        if (requestService == null) {
            requestService = new GroupManager(getActivity().getApplicationContext());
        }
        return requestService;
    }

    /**
     * Set once in onActivityCreated from the manager check; while false, taps on app rows only
     * show a tip toast.
     */
    private boolean switchEnabled; // 应用开关可以切换

    private AppAdapter appAdapter;

    private AppAdapter getAppAdapter() {
        if (appAdapter == null) {
            appAdapter = new AppAdapter(getActivity().getApplicationContext());
        }
        return appAdapter;
    }

    /**
     * Read from the "group_number" argument; together with groupOnline it selects the local row
     * used in onActivityCreated.
     */
    private String groupNumber;
    private boolean groupOnline;

    @Override
    protected int getTitleResId() {
        return R.string.app_center_title;
    }

    @Override
    protected int getItemLayoutResId() {
        return -1;
    }

    /**
     * 机构应用开关切换
     */
    private void submitAppSwitch() {
        // The progress shown here is dismissed in onResponse for ids 263, 285 and 305.
        showLoadingWithId(R.string.submitting_data, false);

        // Requests the opposite of the current state; a null isOpen counts as off, so an app with
        // isOpen null or DISABLED is sent ENABLED, and only one equal to ENABLED is sent DISABLED.
        int enable = selectedApp.getIsOpen() != null && Constants.ToggleFlag.ENABLED.equals(selectedApp.getIsOpen()) ? Constants.ToggleFlag.DISABLED : Constants.ToggleFlag.ENABLED;
        getRequestService().setSchoolApp(getCurrentUserId(), String.valueOf(selectedApp.getId()), schoolAppId,
                enable, new WeakRefResponseListener(this));
    }

    /**
     * 请求应用列表
     */
    private void requestAppList() {
        ensureHandler();
        getRequestService().getSchoolAppList(getCurrentUserId(),schoolAppId, "school_app", true, new WeakRefResponseListener(this));
    }

    /**
     * 处理应用的response
     *
     * @param resp 返回结果
     */
    private void handleAppResponse(GroupResp resp) {

        // A null app list is passed on unchanged; showAppList returns early for it.
        List<AppInfo> responseItems = resp.getApps();
        //公用方法显示
        showAppList(responseItems);
    }

    private AppInfo selectedApp;

    /**
     * 展示应用列表
     *
     * @param items 应用列表
     */
    private void showAppList(List<AppInfo> items) {
        // Null or empty input returns before touching the adapter, so whatever it showed before
        // (for example the cached list) stays on screen.
        if (items == null || items.isEmpty()) {
            return;
        }

        // Groups apps by title in first-seen order; titles A, B, A for apps a1, b2, a3 give A=[a1,
        // a3] and B=[b2].
        LinkedHashMap<String, ArrayList<AppInfo>> data = new LinkedHashMap<>();
        ArrayList<AppInfo> list;
        for (AppInfo item : items) {
            String key = item.getTitle();
            if (!data.containsKey(key)) {
                data.put(key, new ArrayList<AppInfo>());
            }
            list = data.get(key);
            list.add(item);
        }
        if (data.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, ArrayList<AppInfo>>> iterator = data.entrySet().iterator();
        Map.Entry<String, ArrayList<AppInfo>> entry;
        String itemKey;
        ArrayList<AppInfo> itemValue;
        ArrayList<AppInfo> appList = new ArrayList<>();
        while (iterator.hasNext()) {
            entry = iterator.next();
            itemKey = entry.getKey();
            itemValue = entry.getValue();
            // A name-only entry acts as the section header; the example above flattens to [header
            // A, a1, a3, header B, b2].
            AppInfo app = new AppInfo();
            app.setName(itemKey);
            appList.add(app);
            appList.addAll(itemValue);
        }
        // setItems replaces the adapter's whole list with the flattened one.
        AppAdapter adapter = getAppAdapter();
        adapter.setItems(appList);
        adapter.notifyDataSetChanged();
    }

    protected Uri getContentUri() {
        // groupOnline picks between the two group content URIs for the local lookup.
        return groupOnline ? ClassTreeContract.GUris.ogUri : ClassTreeContract.GUris.gUri;
    }

    @Override
    public void onResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        BaseResp resp;
        switch (response.getRequestInfo().getRequestId()) {
            // On success, 263 and 285 only close the progress; on failure they fall through to the
            // shared message below.
            case 263:
            case 285: {
                dismissProgress();
                GroupResp respSwitch = (GroupResp) response.getData();
                if (respSwitch != null && respSwitch.getCode() == 1) {
                    return;
                }
            }
            break;
            // A successful 305 reloads the list so the switches show the server's new state.
            case 305: {
                dismissProgress();
                resp = (BaseResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    requestAppList();
                    return;
                }
            }
            break;
            // 304 does not dismiss progress, since requestAppList never shows any.
            case 304: {
                GroupResp respItem = (GroupResp) response.getData();
                if (respItem != null && respItem.getCode() == 1) {
                    handleAppResponse(respItem);
                    return;
                }
            }
            break;
            // Ids not handled here go to the base class, which returns before the shared message
            // is shown.
            default:
                super.onResponse(response);
                return;
        }
        // Reached only when one of the handled ids came back null or with a code other than 1.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        ContentQueries.GroupInfo2 groupInfo;

        // Finishes the screen when the group has no local row or no parent id, since schoolAppId
        // cannot be derived without them.
        groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), getContentUri(), groupNumber, userId);
        if (groupInfo == null) {
            finishCurrent();
            return;
        }
        if (StringUtils.isEmpty(groupInfo.getPId())) {
            finishCurrent();
            return;
        }
        // The current user id is passed for both user arguments of the manager check.
        switchEnabled = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, userId, userId);

        schoolAppId =  groupInfo.getPId();
        // The adapter must be attached before the cached list is rendered into it.
        listView.setAdapter(getAppAdapter());
        // 先读缓存
        String fileName = GroupManager.buildGroupFileKey(userId, "school_app", schoolAppId,null);
        GroupResp resp = Utility.readCacheFile(getActivity(), userId, fileName, GroupResp.class);
        if (resp != null && resp.getCode() == 1) {
            handleAppResponse(resp);
        }
        requestAppList();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.item: {
                // The same manager guard as in onItemClick.
                if (!switchEnabled) {
                    showShortToast(R.string.group_switch_tip);
                    return;
                }
                ClickableItem item = (ClickableItem) v.getTag();
                if (item == null) {
                    return;
                }
            }
            break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        bundle.getString("group_type");
        groupOnline = bundle.getBoolean("group_online", false);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // Header views are counted here, but the lookup below uses the raw position.
            int count = listView.getHeaderViewsCount();
            if (count < 0) {
                return;
            }
        }
        AppInfo item = (AppInfo) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        // Non-managers get a tip instead of a toggle.
        if (!switchEnabled) {
            showShortToast(R.string.group_switch_tip);
            return;
        }

        // selectedApp must be set before submitAppSwitch, which reads it to choose the app and its
        // new state.
        selectedApp = item;
        submitAppSwitch();
    }

    /**
     * Renders two row types: type 0 is a section title, type 1 is an app with its name, switch and
     * optional remark.
     */
    public class AppAdapter extends DividerListAdapter {
        private LayoutInflater inflater;

        private Context context;

        public AppAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            // Dividers are turned off for every row.
            setDividersEnabled(false);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            int itemType = getItemViewType(position);
            switch (itemType) {
                case 0: {
                    AppInfo deptItem = (AppInfo) getItem(position);
                    GridItemViews.SectionHolder holder;
                    if (convertView == null) {
                        holder = new GridItemViews.SectionHolder();
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        holder.title = (TextView) convertView.findViewById(R.id.section_title);
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.SectionHolder) convertView.getTag();
                    }
                    holder.title.setText(StringUtils.nullToEmpty(deptItem.getName()));
                    break;
                }
                case 1: {
                    GridItemViews.CategoryViewHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.item_app_switch, parent, false);
                        holder = new GridItemViews.CategoryViewHolder();
                        holder.item = convertView.findViewById(R.id.item);
                        holder.text = (TextView) convertView.findViewById(R.id.text);
                        holder.remark = (TextView) convertView.findViewById(R.id.remark);
                        holder.switchOn = (CheckBox) convertView.findViewById(R.id.switch_on);
                        // The checkbox is made inert, with its listeners cleared, disabled and not
                        // clickable, so a touch goes to the row and onItemClick; it only reflects
                        // isOpen.
                        holder.switchOn.setOnCheckedChangeListener(null);
                        holder.switchOn.setOnClickListener(null);
                        holder.switchOn.setEnabled(false);
                        holder.switchOn.setClickable(false);
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.CategoryViewHolder) convertView.getTag();
                    }
                    AppInfo item = (AppInfo) getItem(position);
                    holder.text.setText(StringUtils.nullToEmpty(item.getName()));
                    //如果未提交isOpen 状态，设置为关
                    int isOpen = item.getIsOpen() == null ? Constants.ToggleFlag.DISABLED : item.getIsOpen();
                    holder.switchOn.setButtonDrawable(context.getResources().getDrawable(R.drawable.on_off_checkbox));
                    holder.switchOn.setChecked(isOpen == Constants.ToggleFlag.ENABLED.intValue());
                    //设置备注
                    String remark = item.remark;
                    if (StringUtils.isNotEmpty(remark)) {
                        holder.remark.setVisibility(View.VISIBLE);
                        holder.remark.setText(getString(R.string.remark_fmt, remark));
                    } else {
                        // INVISIBLE rather than GONE keeps the remark's space, so rows with and
                        // without a remark keep the same height.
                        holder.remark.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            AppInfo item = (AppInfo) getItem(position);
            // Type 1 needs a non-null, non-zero id; any other entry, such as the name-only headers
            // from showAppList, is drawn as a section title.
            return item != null && item.getId() != null && item.getId() != 0 ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only app rows are enabled, so section headers cannot be clicked.
            return 1 == getItemViewType(position);
        }
    }
}
