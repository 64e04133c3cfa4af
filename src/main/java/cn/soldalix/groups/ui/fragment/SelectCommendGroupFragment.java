/*
 * Shows the groups under a group number, sectioned by campus, and lets the user pick members for
 * each group through the GroupMembers picker. Picks are kept in relations, a map from group id to
 * the chosen GroupRelationInfo entries, which the adapter shares for per-row counts and
 * updateConfirmButton reads for the confirm label. In mode 0 the list is shown from a cached
 * GroupResp and then requested through GroupManager, with the answer handled in handleResponse. On
 * confirm, the selection is either returned as JSON in the "text" extra or, for an app manager,
 * sent as AppRelation entries through GroupManager.setAppManager. An initial selection can be
 * passed in the same JSON form through the "text" argument.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AppInfos;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@FragmentName("SelectCommendGroupFragment")
public class SelectCommendGroupFragment extends BaseListFragment {

    /**
     * Selected members keyed by group id, which is the parentId of each entry; null until a
     * selection is made or passed in. After setRelationMap the adapter holds this same map
     * instance.
     */
    private HashMap<String, ArrayList<GroupRelationInfo>> relations;

    private GroupRelationAdapter adapter;

    /**
     * Number of the group whose classes are listed; used for the cache key, the request and the
     * app-manager parent lookup.
     */
    protected String groupNumber;
    protected String messageType;

    protected Button rightButton;

    /**
     * Chooses the confirm path: send AppRelation entries instead of returning JSON.
     */
    private boolean isAppManager;
    /**
     * pId of the group found by number, used as the parent id on every AppRelation; stays null if
     * the lookup finds nothing.
     */
    private String parentId;
    /**
     * Only mode 0 loads the group list; the value is set from getMode() in onActivityCreated.
     */
    private int mode = 0;

    /**
     * When set, confirming with nothing selected finishes with an empty result instead of showing
     * emptyToast.
     */
    private boolean allowEmpty;
    private String emptyToast;

    /**
     * User ids handed to the member picker as its filter list.
     */
    private ArrayList<String> filterIds;

    /**
     * Group last opened in the picker; onActivityResult stores the returned members under this id.
     */
    private String selectedGroupId;

    /**
     * Rebuilds the list from a successful response. Groups are bucketed by campus in order of
     * first appearance, groups without a campus are dropped, and each bucket is preceded by a
     * header GroupInfo. For example A(East), B(West), C(East) gives [East, A, C, West, B]. A
     * failed or empty response, or one where no group has a campus, leaves the current list
     * untouched.
     */
    private void showGroups(GroupResp resp) {
        if (resp == null || resp.getCode() != 1) {
            return;
        }
        List<GroupInfo> groups = resp.getGroups();
        if (groups == null || groups.isEmpty()) {
            return;
        }

        LinkedHashMap<String, ArrayList<GroupInfo>> sectionGroups = new LinkedHashMap<String, ArrayList<GroupInfo>>();
        for (GroupInfo group : groups) {
            String section = group.getCampus();
            if (StringUtils.isEmpty(section)) {
                continue;
            }

            if (!sectionGroups.containsKey(section)) {
                sectionGroups.put(section, new ArrayList<GroupInfo>());
            }
            sectionGroups.get(section).add(group);
        }

        if (sectionGroups.isEmpty()) {
            return;
        }
        // Each section starts with a header item that carries only a name.
        ArrayList<GroupInfo> newItems = new ArrayList<>();
        for (Map.Entry<String, ArrayList<GroupInfo>> entry : sectionGroups.entrySet()) {
            String sectionTitle = entry.getKey();
            GroupInfo section = new GroupInfo();
            newItems.add(section);
            section.setName(sectionTitle);
            newItems.addAll(entry.getValue());
        }

        if (newItems.isEmpty()) {
            return;
        }
        sectionGroups.clear();

        // The current selection map is reattached so the new rows show their member counts.
        GroupRelationAdapter adapter = getRelationAdapter();
        adapter.setItems(newItems);
        adapter.setRelationMap(relations);
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces relations with the given entries grouped by their parentId, dropping entries that
     * have no parentId. The parameter shadows the field, which is reached through this.relations.
     */
    private void buildRelationMap(ArrayList<GroupRelationInfo> relations) {
        this.relations = new HashMap<String, ArrayList<GroupRelationInfo>>();
        for (GroupRelationInfo r : relations) {
            String parentId = r.getParentId();
            if (StringUtils.isEmpty(parentId)) {
                continue;
            }
            if (!this.relations.containsKey(parentId)) {
                ArrayList<GroupRelationInfo> children = new ArrayList<GroupRelationInfo>();
                this.relations.put(parentId, children);
            }
            this.relations.get(parentId).add(r);
        }
    }

    /**
     * Created once and reused, so onViewCreated, onActivityCreated and the selection updates all
     * attach or refresh the same instance.
     */
    protected GroupRelationAdapter getRelationAdapter() {
        if (adapter == null) {
            adapter = new GroupRelationAdapter(getActivity());
        }
        return adapter;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Labels the confirm button with the number of selected members across all groups, or plain OK
     * when there are none. For example, one group with three entries ending in a type "2" entry
     * and another with two entries gives 2 + 2 = 4. It uses rightButton, so it must run after
     * onViewCreated.
     */
    protected void updateConfirmButton() {
        if (relations != null && !relations.isEmpty()) {
            int amount = 0;
            for (Map.Entry<String, ArrayList<GroupRelationInfo>> entry : relations.entrySet()) {
                ArrayList<GroupRelationInfo> list = entry.getValue();
                if (list != null && !list.isEmpty()) {
                    // A trailing entry of user type "2" is not counted.
                    boolean isAll = "2".equals(list.get(list.size() - 1).getUserType());
                    amount += list.size() - (isAll ? 1 : 0);
                }
            }
            if (amount > 0) {
                rightButton.setText(getString(R.string.ok_with_count, amount));
                return;
            }
        }
        rightButton.setText(R.string.ok);
    }

    @Override
    protected int getTitleResId() {
        return R.string.select_commend_group_title;
    }

    /**
     * Ignored once the fragment is detached. Request 270 carries the group list, which is shown
     * only on code 1. Request 310 finishes with an empty result on code 1 and otherwise shows the
     * response message. All other ids go to the base class.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        Object data;
        switch (requestId) {
            case 270:
                data = response.getData();
                if (data != null) {
                    GroupResp resp = (GroupResp) data;
                    if (resp.getCode() == 1) {
                        showGroups(resp);
                    }
                }
                return;
            case 310:
                data = response.getData();
                if (data == null || ((GroupResp) data).getCode() != 1) {
                    UIAction.showResponseMessage(SelectCommendGroupFragment.this, getActivity(), response, 0);
                    return;
                }
                Intent intent = new Intent();
                setResultAndFinish(intent);
                return;
            default:
                super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same lazily made adapter set in onViewCreated is set again here.
        listView.setAdapter(getRelationAdapter());
        String userId = getCurrentUserId();
        mode = getMode();
        // For an app manager, the parent id is looked up in the local group tree by group number
        // and current user.
        if (isAppManager) {
            ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                    ClassTreeContract.GUris.gUri, groupNumber, userId);
            if (group != null) {
                parentId = group.getPId();
            }
        }

        ensureHandler();

        if (mode == 0) {
            // Cached groups are shown at once, and their ts, or 0 when there is no successful
            // cache, is passed to the request as lastTs.
            String fileKey = GroupManager.buildGroupFileKey(userId, "school_class", groupNumber, null);
            GroupResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileKey, GroupResp.class);
            long lastTs = 0;
            if (resp != null) {
                if (resp.getCode() == 1) {
                    lastTs = resp.getTs() == null ? 0 : resp.getTs();
                    showGroups(resp);
                }
            }

            new GroupManager(getActivity().getApplicationContext()).
                    getSchoolClassByGroupId(groupNumber, userId, false, lastTs, "school_class", true, new WeakRefResponseListener(this));
        }
    }

    /**
     * Taps on list header views and on section rows are ignored. For a group row, the distinct
     * user ids already chosen for it are passed to the picker as the current selection, together
     * with filterIds, and the picker opens with request code 1.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Positions below the header count belong to list header views, not to adapter items.
            if ((position - ((ListView) parent).getHeaderViewsCount()) < 0) {
                return;
            }
        }

        GroupInfo groupBaseInfo = (GroupInfo) parent.getItemAtPosition(position);
        // Section headers have no group id and open nothing.
        if (groupBaseInfo == null || StringUtils.isEmpty(groupBaseInfo.getGroupId())) {
            return;
        }

        ArrayList<String> users = null;
        if (relations != null && !relations.isEmpty()) {
            if (relations.containsKey(groupBaseInfo.getGroupId())) {
                ArrayList<GroupRelationInfo> list = relations.get(groupBaseInfo.getGroupId());
                if (list != null && !list.isEmpty()) {
                    users = new ArrayList<String>();
                    for (GroupRelationInfo item : list) {
                        String userId = item.getUserId();
                        // Duplicate user ids are skipped, and the first-seen order is kept.
                        if (!users.contains(userId)) {
                            users.add(userId);
                        }
                    }
                }
            }
        }

        // Saved so onActivityResult knows which group the returned members belong to.
        selectedGroupId = groupBaseInfo.getGroupId();
        Intent intent = GroupMembers.newPickerIntentWithAvatar(getActivity(), String.valueOf(groupBaseInfo.getId()),
                groupBaseInfo.getGroupId(), groupBaseInfo.getName(), true,
                users, filterIds,
                groupBaseInfo.getType(), groupBaseInfo.getLogo());
        GroupMembers.putAllowEmpty(intent, true);
        GroupMembers.putShowSelectAll(intent, true);
        startActivityForResult(intent, 1);
    }

    /**
     * Handles the picker's answer for selectedGroupId. On an OK answer with data, the group's old
     * selection is removed first. An empty "text" leaves the group with no selection; otherwise
     * the parsed list becomes its selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Cancelled results, and results with any other code, go to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1: {
                if (data == null) {
                    return;
                }
                if (this.relations == null) {
                    relations = new HashMap<String, ArrayList<GroupRelationInfo>>();
                }
                if (relations.containsKey(selectedGroupId)) {
                    relations.remove(selectedGroupId);
                }

                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    GroupRelationAdapter adapter = getRelationAdapter();
                    adapter.setRelationMap(relations);
                    adapter.notifyDataSetChanged();
                    updateConfirmButton();
                    return;
                }

                // The local relations shadows the field, so the map is written through
                // this.relations.
                Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
                }.getType();
                ArrayList<GroupRelationInfo> relations = null;
                try {
                    relations = GsonUtil.getGson().fromJson(text, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (relations != null && !relations.isEmpty()) {
                    for (GroupRelationInfo r : relations) {
                        // Each entry gets the group id as its parentId, so JSON returned on
                        // confirm can be regrouped by buildRelationMap when it is passed back as
                        // the "text" argument.
                        r.setParentId(selectedGroupId);
                    }
                    this.relations.put(selectedGroupId, relations);
                    GroupRelationAdapter adapter = getRelationAdapter();
                    adapter.setRelationMap(this.relations);
                    adapter.notifyDataSetChanged();
                    updateConfirmButton();
                }
            }
            break;
        }
    }

    /**
     * Reads the arguments, which must be set because the bundle is used without a null check.
     * "text" may hold a JSON list of GroupRelationInfo that becomes the initial selection; a parse
     * error is printed and leaves relations null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");

        allowEmpty = bundle.getBoolean("allowEmpty", false);
        isAppManager = bundle.getBoolean("isAppManager", false);
        messageType = bundle.getString("message_type");
        // emptyToast and filterIds stay null when their keys are absent.
        if (bundle.containsKey("toast")) {
            emptyToast = bundle.getString("toast");
        }

        if (bundle.containsKey("filter_ids")) {
            filterIds = bundle.getStringArrayList("filter_ids");
        }

        String text = bundle.getString("text");
        if (StringUtils.isEmpty(text)) {
            return;
        }
        Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
        }.getType();
        ArrayList<GroupRelationInfo> relations = null;
        try {
            relations = GsonUtil.getGson().fromJson(text, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (relations != null && !relations.isEmpty()) {
            buildRelationMap(relations);
        }
    }

    /**
     * Shows the confirm button, wires it to onClick and labels it at once, so a selection passed
     * in the arguments is counted before any picking.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rightButton = (Button) view.findViewById(R.id.title_right_btn);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);
        listView.setAdapter(getRelationAdapter());
        updateConfirmButton();
    }

    /**
     * The confirm button flattens the entries of every group into one list. With nothing selected
     * it finishes with an empty result when allowEmpty is set, and otherwise shows emptyToast if
     * one was given.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_right_btn) {
            if (relations == null || relations.isEmpty()) {
                if (allowEmpty) {
                    Intent data = new Intent();
                    setResultAndFinish(data);
                    return;
                }

                if (StringUtils.isEmpty(emptyToast)) {
                    return;
                }

                showShortToast(emptyToast);
                return;
            }

            Iterator<Map.Entry<String, ArrayList<GroupRelationInfo>>> it = relations.entrySet().iterator();
            ArrayList<GroupRelationInfo> items = new ArrayList<>();
            // HashMap iteration has no fixed order, so the order of groups in the flattened list
            // is unspecified.
            while (it.hasNext()) {
                Map.Entry<String, ArrayList<GroupRelationInfo>> entry = it.next();
                ArrayList<GroupRelationInfo> list1 = entry.getValue();
                if (list1 != null && !list1.isEmpty()) {
                    items.addAll(list1);
                }
            }
            if (items.isEmpty()) {
                if (allowEmpty) {
                    Intent data = new Intent();
                    setResultAndFinish(data);
                    return;
                }

                if (StringUtils.isEmpty(emptyToast)) {
                    return;
                }

                showShortToast(emptyToast);
                return;
            }

            Intent data = new Intent();
            // App-manager path: each chosen entry except those of user type "2" becomes an
            // AppRelation of type "1" with parentId and messageType. This path does not finish the
            // screen itself.
            if (isAppManager) {
                String userId = getCurrentUserId();
                List<AppInfos.AppRelation> appRelations = new ArrayList<>();
                for (GroupRelationInfo groupRelation : items) {
                    if ("2".equals(groupRelation.getUserType())) {
                        continue;
                    }
                    AppInfos.AppRelation item = new AppInfos.AppRelation();
                    item.setMessageType(messageType);
                    item.setParentId(parentId);
                    item.setUserId(groupRelation.getUserId());
                    item.setType("1");
                    appRelations.add(item);
                }
                new GroupManager(getActivity().getApplicationContext()).
                        setAppManager(appRelations, userId, parentId, new WeakRefResponseListener(this));
            } else {
                // On the other path the flattened entries are returned as JSON under "text", and
                // the screen finishes.
                data.putExtra("text", GsonUtil.getGson().toJson(items));
                setResultAndFinish(data);
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Renders two row kinds. View type 0 is a section header drawn with list_section_item that
     * shows only the name. View type 1 is a group drawn with pref_item_a that shows the name and
     * the member count from relationMap. Dividers are turned off.
     */
    private class GroupRelationAdapter extends DividerListAdapter {

        private LayoutInflater inflater;
        private Context context;

        private HashMap<String, ArrayList<GroupRelationInfo>> relationMap;

        public GroupRelationAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            setDividersEnabled(false);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
            GroupInfo item = (GroupInfo) getItem(position);

            switch (viewType) {
                case 0: {
                    GridItemViews.SectionViewHolder viewHolder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        viewHolder = new GridItemViews.SectionViewHolder();
                        viewHolder.bind(convertView);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (GridItemViews.SectionViewHolder) convertView.getTag();
                    }
                    viewHolder.titleView.setText(StringUtils.nullToEmpty(item.getName()));
                    return convertView;
                }

                case 1: {
                    GridItemViews.ItemViewHolder2 viewHolder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
                        viewHolder = new GridItemViews.ItemViewHolder2();
                        viewHolder.itemView = convertView.findViewById(R.id.item);
                        viewHolder.keyView = (TextView) convertView.findViewById(R.id.key);
                        viewHolder.valueView = (TextView) convertView.findViewById(R.id.value);
                        viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (GridItemViews.ItemViewHolder2) convertView.getTag();
                    }

                    viewHolder.keyView.setText(StringUtils.nullToEmpty(item.getName()));
                    String groupId = item.getGroupId();
                    if (relationMap != null && !relationMap.isEmpty() && relationMap.containsKey(groupId)) {
                        ArrayList<GroupRelationInfo> list = relationMap.get(groupId);
                        if (list != null && !list.isEmpty()) {
                            // As in updateConfirmButton, a trailing entry of type "2" is left out
                            // of the count; for example three entries whose last one has type "2"
                            // show 2.
                            boolean isAll = "2".equals(list.get(list.size() - 1).getUserType());
                            viewHolder.valueView.setText(context.getString(R.string.publish_notice_members_fmt, list.size() - (isAll ? 1 : 0)));
                        } else {
                            viewHolder.valueView.setText("");
                        }
                    } else {
                        viewHolder.valueView.setText("");
                    }
                    return convertView;
                }
                default:
                    return convertView;

            }
        }

        /**
         * Stores the map by reference, so edits made to the fragment's same map show after
         * notifyDataSetChanged.
         */
        public void setRelationMap(HashMap<String, ArrayList<GroupRelationInfo>> map) {
            this.relationMap = map;
        }

        @Override
        public int getItemViewType(int position) {
            // Section headers have no group id.
            GroupInfo groupBaseInfo = (GroupInfo) getItem(position);
            if (StringUtils.isEmpty(groupBaseInfo.getGroupId())) {
                return 0;
            }

            return 1;
        }
    }
}
