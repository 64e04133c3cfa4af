/*
 * Lets the user pick a class under a parent group and returns it to the caller. Once the activity
 * is created, it requests the parent group's school classes. groupClasses sorts the reply by
 * campus into one flat list, where each campus is preceded by a name-only GroupInfo acting as a
 * header. The adapter tells headers from classes by an empty group id, and the same test makes
 * header clicks do nothing. Clicking a class finishes with its group number and name as the
 * result.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择班级
 */
@FragmentName("OblaNoSelectClassFragment")
public class OblaNoSelectClassFragment extends BaseListFragment {
    /**
     * Used as the group id of the class request; stays null when no arguments were given.
     */
    private String parentGroupNumber;
    private String subTitle;
    private GroupClassAdapter classAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            parentGroupNumber = bundle.getString("parent_group_number");
            subTitle = bundle.getString("sub_title");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(subTitle));
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Taps on the ListView's own header views are ignored. getItemAtPosition then resolves the
        // position with those headers taken into account.
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            final int headerViewsCount = listView.getHeaderViewsCount();
            if (position - headerViewsCount < 0) {
                return;
            }
        }

        GroupInfo group = (GroupInfo) parent.getItemAtPosition(position);
        if (group == null) {
            return;
        }

        // Campus headers have no group id, so this check stops clicks on them.
        String groupNumber = group.getGroupId();
        if (StringUtils.isEmpty(groupNumber)) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", group.getName());
        setResultAndFinish(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ensureHandler();
        requestClasses();
    }

    /**
     * A LinkedHashMap keeps campuses in first-seen order and classes in reply order, and classes
     * with no campus are dropped. For example, classes A (East), B (West), C (East) become East,
     * A, C, West, B. If nothing remains, the list is left as it was.
     */
    private void groupClasses(GroupResp resp) {
        List<GroupInfo> groupInfos = resp.getGroups();
        if (groupInfos== null || groupInfos.isEmpty()) {
            return;
        }

        LinkedHashMap<String, ArrayList<GroupInfo>> map = new LinkedHashMap<String, ArrayList<GroupInfo>>();
        for (GroupInfo group : groupInfos) {
            String campus = group.getCampus();
            if (StringUtils.isEmpty(campus)) {
                continue;
            }
            if (!map.containsKey(campus)) {
                map.put(campus, new ArrayList<GroupInfo>());
            }
            ArrayList<GroupInfo> gs = map.get(campus);
            gs.add(group);
        }

        if (map.isEmpty()) {
            return;
        }

        ArrayList<GroupInfo> items = new ArrayList<GroupInfo>();
        for (Map.Entry<String, ArrayList<GroupInfo>> entry : map.entrySet()) {
            String name = entry.getKey();
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setName(name);
            items.add(groupInfo);
            items.addAll(entry.getValue());
        }

        if (items.isEmpty()) {
            return;
        }

        map.clear();
        showList(items);
    }

    /**
     * The parent group number goes in as the group id with type "school_class". A weak listener
     * wraps this fragment for the reply.
     */
    protected void requestClasses() {
        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        final String groupNumber = parentGroupNumber;
        manager.getSchoolClassByGroupId(groupNumber, getCurrentUserId(), true, 0, "school_class",
                false, new WeakRefResponseListener(this));
    }

    /**
     * The adapter is created and attached only once; later calls replace its items and notify it,
     * so the list keeps the same adapter.
     */
    protected void showList(List list) {
        if (classAdapter == null) {
            classAdapter = new GroupClassAdapter(getActivity());
            classAdapter.setItems(list);
            listView.setAdapter(classAdapter);
        } else {
            classAdapter.setItems(list);
            classAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.class_rating_select_class_title;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped before any view is
        // touched.
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 270: {
                GroupResp r = (GroupResp) response.getData();
                // Success is code 1; anything else shows the server message and leaves the list
                // unchanged.
                if (r != null && r.getCode() == 1) {
                    groupClasses(r);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            default: {
                super.handleResponse(response);
                break;
            }
        }
    }

    /**
     * Renders the flat list with two view types: 0 for a campus header and 1 for a class.
     */
    public class GroupClassAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public GroupClassAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            setDividersEnabled(false);
        }

        @Override
        protected int getDividerRes(int position, boolean next) {
            // The last row gets the empty divider drawable, so no line is drawn below the end of
            // the list.
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            }
            return super.getDividerRes(position, next);
        }

        @Override
        public int getItemViewType(int position) {
            GroupInfo group = (GroupInfo) getItem(position);
            final String groupNumber = group.getGroupId();
            return StringUtils.isEmpty(groupNumber) ? 0 : 1;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            GroupInfo group = (GroupInfo) getItem(position);
            switch (type) {
                case 0: {
                    GridItemViews.SectionViewHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        holder = new GridItemViews.SectionViewHolder();
                        holder.bindView(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.SectionViewHolder) convertView.getTag();
                    }
                    holder.titleText.setText(StringUtils.nullToEmpty(group.getName()));
                    break;
                }
                case 1: {
                    // Class rows only bind the key text; the rest of pref_item is left as
                    // inflated.
                    GridItemViews.ItemViewHolder2 holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.pref_item, parent, false);
                        holder = new GridItemViews.ItemViewHolder2();
                        holder.keyText = (TextView) convertView.findViewById(R.id.key);
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.ItemViewHolder2) convertView.getTag();
                    }

                    holder.keyText.setText(StringUtils.nullToEmpty(group.getName()));
                    break;
                }
            }

            return convertView;
        }
    }
}
