/*
 * Lists the group's apps of three types, 1002, 1047 and 1059, queried for the current user once
 * the activity is created, and shows each one by name. Tapping an entry opens the publish screen
 * for that app's type with the group details read from the arguments, then calls finishCurrent.
 */
package app.homework;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries.GroupApp;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.ui.fragment.BaseListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 作业类型选择页面
 */
@FragmentName("HomeWorkAllFragment")
public class HomeWorkTypeSelectFragment extends BaseListFragment<GroupApp> {

    /**
     * All four group values come from the arguments in onCreate and are passed unchanged to the
     * publish screen.
     */
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;

    @Override
    protected int getItemLayoutResId() {
        return R.layout.pref_item_a;
    }

    @Override
    protected CharSequence getItemText(GroupApp item) {
        return item.getName();
    }

    @Override
    protected int getTitleResId() {
        return R.string.home_work_type_select_title;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The types to query; 1002 is also the module id that the homework settings screen uses.
        String[] strings = new String[3];
        strings[0] = "1002";
        strings[1] = "1047";
        strings[2] = "1059";
        // The result replaces the adapter's items outright, and notifyDataSetChanged redraws the
        // list.
        ArrayList<GroupApp> groupApps = GroupManager.queryGroupAppsByTypes(getActivity(),groupNumber,getCurrentUserId(),strings);
        KeyValueAdapter<GroupApp> listAdapter = getAdapter();
        listAdapter.setItems(groupApps);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must not return null here; any missing key leaves its field null.
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        groupType = bundle.getString("group_type");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Taps on header rows give a negative pos and are ignored; pos is used only for this
            // check, since getItemAtPosition already counts the headers.
            final int headerViewsCount = ((ListView) parent).getHeaderViewsCount();
            int pos = position - headerViewsCount;
            if (pos < 0) {
                return;
            }
        }
        GroupApp item = (GroupApp) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        startActivity(PublishMessage.createIntentWithMessageType(getActivity(), groupId, groupNumber, groupName, groupType,
                item.getType()));
        finishCurrent();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null groupName shows an empty subtitle.
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
    }
}
