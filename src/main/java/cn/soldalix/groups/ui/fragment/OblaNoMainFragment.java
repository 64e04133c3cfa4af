/*
 * Shows the classes of one group, sorted under campus headers, and opens a rating screen for the
 * class that is tapped. When the activity is created, the fragment first shows any cached group
 * response. It then requests the rating-method metadata and a fresh class list, and both replies
 * come back through onResponse. applyRatingMethod stores the method fields, and those fields are
 * later copied into the click intents. showGroups turns the classes into a flat list of campus
 * headers and class rows for the inner adapter. In mode 2, a local broadcast makes handleMessage
 * reload the list.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 评价主页 -- 班级列表
 */

@FragmentName("OblaNoMainFragment")
public class OblaNoMainFragment extends BaseListFragment<Object> implements Handler.Callback {

    /**
     * Read from the "data" argument, which defaults to 2. Mode 1 hides the right title button and
     * adds time and auth extras on click. Mode 2 registers the broadcast receiver.
     */
    public Integer mode;
    public String time;
    public String groupId;
    public OblaNoAdapter adapter;
    /**
     * Set only when the rating method is "star", taken from the metadata extension. It is
     * forwarded to both the rating screen and the mode-selection screen.
     */
    public String ratingNumber;
    public String groupNumber;
    //评分方式
    public String ratingMethod = "rank";

    /**
     * Filled only for the "self" method. onViewCreated also parses it as a compact date for the
     * subtitle.
     */
    public String extensionJson;

    /**
     * Copied from every group response that is shown, even an empty one. In mode 1 it is forwarded
     * under the "book_name" extra.
     */
    public Boolean hasAuth;

    /**
     * Created lazily on the first load and reused for later reloads.
     */
    public GroupManager schoolClassBiz;

    /**
     * A non-null value means the receiver was already created, so repeated onActivityCreated calls
     * do not register it twice.
     */
    public UIAction.CommonReceiver actionReceiver;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mode is already set here because onCreate runs before onViewCreated.
        if (mode != 1) {
            UIAction.setRightTitleButton(view, R.string.vs_select_evaluate_mode_category_btn_title, this);
        }

        Date date;
        // An empty extensionJson means the subtitle shows today's date. Otherwise the stored
        // compact date is parsed and formatted.
        if (StringUtils.isEmpty(extensionJson)) {
            date = new Date();
        } else {
            date = TimeFormatUtil.parseCompactDate(extensionJson);
        }

        UIAction.setSubTitleText(this, TimeFormatUtil.formatDate(getActivity(), date));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bd = getArguments();
        groupId = bd.getString("group_id");
        groupNumber = bd.getString("group_number");
        // When "data" is missing, the fragment behaves as mode 2.
        mode = bd.getInt("data", 2);
        time = bd.getString("time");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();

        // The cache key is built from the user id, the "school_class" kind and the group number,
        // with no extra suffix.
        String key = GroupManager.buildGroupFileKey(userId,
                "school_class", groupNumber, (String) null);

        GroupResp groupResp = Utility.readCacheFile(getActivity(), userId, key, GroupResp.class);

        // ts stays 0 when there is no usable cache or the cached response carries no timestamp.
        long ts = 0;
        // A cached response is shown only when its code is 1, so the list can appear before the
        // network reply arrives.
        if (groupResp != null && groupResp.getCode() == 1) {
            if (groupResp.getTs() != null) {
                ts = groupResp.getTs();
            }
            showGroups(groupResp);
        }

        ensureHandler();
        CategoryRequestManager manager = new CategoryRequestManager(getActivity().getApplicationContext());
        requestGroups(manager);

        loadSchoolClasses(ts);
        // The receiver is registered only in mode 2. onDestroyView checks the same mode before
        // unregistering, which keeps registration and unregistration paired.
        if (actionReceiver == null) {
            actionReceiver = new UIAction.CommonReceiver(this, new Handler(this),
                    1, "cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            if (mode == 2) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (actionReceiver != null && mode == 2) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.class_rating_title;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    public void onResponse(Response response) {
        // Replies can arrive after the fragment is detached. Touching the activity or the list at
        // that point would fail, so such replies are dropped.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // One request id carries the category metadata and the other the group list. Any other id
        // is left to the base class.
        switch (requestId) {
            case 1312: {
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }

                applyRatingMethod(resp);
                break;
            }

            case 325: {
                GroupResp groupResp = (GroupResp) response.getData();
                if (groupResp == null || groupResp.getCode() != 1) {
                    return;
                }

                showGroups(groupResp);
                break;
            }

            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * Acts only on metadata whose key is "m_rating_method". For "self" with content "A",
     * ratingMethod becomes "self:A". For "point" with null content and extension "x", it becomes
     * "point::x". For "star", ratingMethod stays "star" and ratingNumber is set. Any other value
     * is stored as given.
     */
    private void applyRatingMethod(CategoryResp resp) {
        MetaData data = resp.methodMetaData;
        if (data != null) {
            String name = data.getKey();
            if ("m_rating_method".equals(name)) {
                ratingMethod = data.getObj();
                if ("self".equals(ratingMethod)) {
                    extensionJson = data.getExtension();
                    ratingMethod = String.format("%s:%s", ratingMethod,
                            data.getContent());
                } else if ("point".equals(ratingMethod)) {
                    String key = data.getContent();
                    String kv = data.getExtension();

                    // Null parts become empty strings, so the formatted value never contains the
                    // text "null".
                    key = StringUtils.nullToEmpty(key);
                    kv = StringUtils.nullToEmpty(kv);

                    ratingMethod = String.format("%s:%s:%s", ratingMethod,
                            key, kv);
                } else if ("star".equals(ratingMethod)) {
                    ratingNumber = data.getExtension();
                }
            }
        }
    }

    protected void loadSchoolClasses(long ts) {
        if (schoolClassBiz == null) {
            schoolClassBiz = new GroupManager(getActivity().getApplicationContext());
        }
        // Always loads the "school_class" kind, using the shared manager.
        loadClasses("school_class", schoolClassBiz);
    }

    /**
     * Classes without a campus are dropped. For example, A(c1), B(c2), C(c1) and D(no campus)
     * become: header c1, A, C, header c2, B. If nothing remains, the current adapter content is
     * left untouched.
     */
    public void showGroups(GroupResp groupResp) {
        hasAuth = groupResp.hasAuth;
        List<GroupInfo> items = groupResp.getGroups();
        if (items == null || items.isEmpty()) {
            return;
        }

        // group the classes by campus, keeping the original order
        Map<String, ArrayList<GroupInfo>> map = new LinkedHashMap<String, ArrayList<GroupInfo>>();
        for (GroupInfo info : items) {
            String campusId = info.getCampus();
            if (StringUtils.isEmpty(campusId)) {
                continue;
            }

            if (!map.containsKey(campusId)) {
                map.put(campusId, new ArrayList<GroupInfo>());
            }

            ArrayList<GroupInfo> i = map.get(campusId);
            i.add(info);
        }

        if (map.isEmpty()) {
            return;
        }

        items = new ArrayList<GroupInfo>();

        for (Map.Entry<String, ArrayList<GroupInfo>> entry : map.entrySet()) {
            String campusId = entry.getKey();
            // section header: an item without group id
            GroupInfo divider = new GroupInfo();
            items.add(divider);
            divider.setName(campusId);
            ArrayList<GroupInfo> list = entry.getValue();
            items.addAll(list);
        }

        if (items.isEmpty()) {
            return;
        }

        map.clear();

        // The first call creates the adapter and attaches it to listView. Later calls, from the
        // cache and then the network, only swap the items.
        if (adapter == null) {
            adapter = new OblaNoAdapter(getActivity());
            adapter.setItems(items);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    protected void loadClasses(String key, GroupManager manager) {
        manager.getRattingGroups(groupNumber, key, getCurrentUserId(), time, new WeakRefResponseListener(this));
    }

    protected void requestGroups(CategoryRequestManager manager) {
        manager.getRattingMetaData(groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView lv = (ListView) parent;
            // Positions that fall on list header views are ignored before the item lookup.
            if (position - lv.getHeaderViewsCount() < 0) {
                return;
            }
        }

        GroupInfo info = (GroupInfo) parent.getItemAtPosition(position);
        if (info == null) {
            return;
        }

        // Campus header items have an empty group id, so tapping one does nothing.
        if (StringUtils.isEmpty(info.getGroupId())) {
            return;
        }

        Intent intent = buildGroupIntent(info);
        // Only mode 1 forwards the time, the auth flag and mode 1 itself to the rating screen.
        if (mode == 1) {
            intent.putExtra("data", 1);
            intent.putExtra("time", time);
            intent.putExtra("book_name", hasAuth);
        }

        // "star" forwards ratingNumber. startsWith is used for "self" because applyRatingMethod
        // stores it as "self:content".
        if ("star".equals(ratingMethod)) {
            intent.putExtra("ratingNumber", ratingNumber);
        } else if (ratingMethod != null && ratingMethod.startsWith("self")) {
            intent.putExtra("extension_json", extensionJson);
        }
        startActivity(intent);
    }

    protected Intent buildGroupIntent(GroupInfo info) {
        return NormalActivity.createGroupRatingIntent(getActivity(), info.getGroupId(), info.getName(),
                ratingMethod, groupNumber);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // what 1 is the message code given to the receiver in onActivityCreated. Each matching
        // broadcast reloads the class list. The method returns false in every case.
        int what = msg.what;
        switch (what) {
            case 1: {
                if (!isAdded()) {
                    return false;
                }

                loadSchoolClasses(0);
                return false;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Both the item and the right title button open mode selection, passing the current
            // ratingMethod and ratingNumber so that screen can start from them.
            case R.id.item:
            case R.id.title_right_btn: {
                Intent intent = NormalActivity.createSelectEvaluateModeIntent(getActivity(), getString(
                        R.string.vs_select_evaluate_mode_category_title), groupId, groupNumber, ratingMethod);
                intent.putExtra("ratingNumber", ratingNumber);
                startActivity(intent);
                return;
            }
        }
        super.onClick(v);
    }

    /**
     * The adapter shows two kinds of row: campus headers and class rows.
     */
    public class OblaNoAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public OblaNoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            setDividersEnabled(false);
        }

        @Override
        protected int getDividerRes(int position, boolean isSectionHeader) {
            // The last position always uses the no-divider drawable, so no divider is drawn under
            // the final row.
            int realCount = getCount();
            if (position == realCount - 1) {
                return R.drawable.bg_pref_item_divider_none;
            }
            return super.getDividerRes(position, isSectionHeader);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int categoryIndex) {
            GroupInfo info = (GroupInfo) getItem(position);
            // Index 0 builds a section title, and index 1 builds a name and description row. These
            // match the values getItemViewType returns for header items and class items.
            switch (categoryIndex) {
                case 0: {
                    GridItemViews.SectionViewHolder viewHolder;
                    // View holders are stored in the view tag, so recycled views skip inflation
                    // and findViewById.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item,
                                parent, false);
                        viewHolder = new GridItemViews.SectionViewHolder();
                        viewHolder.bind(convertView);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (GridItemViews.SectionViewHolder) convertView.getTag();
                    }

                    viewHolder.titleView.setText(StringUtils.nullToEmpty(info.getName()));
                    break;
                }

                case 1: {
                    GridItemViews.ItemViewHolder2 viewHolder2;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.pref_item_a,
                                parent, false);
                        viewHolder2 = new GridItemViews.ItemViewHolder2();
                        viewHolder2.keyView = (TextView) convertView.findViewById(R.id.key);
                        viewHolder2.valueView = (TextView) convertView.findViewById(R.id.value);
                        convertView.setTag(viewHolder2);
                    } else {
                        viewHolder2 = (GridItemViews.ItemViewHolder2) convertView.getTag();
                    }

                    viewHolder2.keyView.setText(StringUtils.nullToEmpty(info.getName()));
                    viewHolder2.valueView.setText(StringUtils.nullToEmpty(info.getDescription()));
                    break;
                }
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // An item without a group id is a campus header (type 0). Every other item is a class
            // (type 1).
            GroupInfo info = (GroupInfo) getItem(position);
            String groupId = info.getGroupId();
            boolean empty = StringUtils.isEmpty(groupId);
            return empty ? 0 : 1;
        }
    }
}
