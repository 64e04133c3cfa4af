/*
 * Lists the current user's other groups, grouped under parent headings, so members can be picked
 * from one of them. A loader fetches the user's groups, and the source group is removed. The rest
 * are bucketed by parent id, and each bucket gets a header entry named from a content query.
 * Entries without a group id become section headers in the adapter. Tapping a group opens member
 * selection for it with the filter ids and the source group, and a successful result under 4107 is
 * passed straight back to the caller.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.SectionWrapper;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ListGrouper;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择其他群
 */
@FragmentName("SelectOtherGroupFragment")
public class SelectOtherGroupFragment extends SectionListFragment<SectionWrapper<GroupListLoader.GroupEntry>> implements LoaderManager.LoaderCallbacks<Object> {

    /**
     * 来源群的id
     */
    private String groupNumber;

    /**
     * 来源群的名称
     */
    private String groupName;

    /**
     * 过滤Id数组
     */
    private ArrayList<String> filterIds;

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    @Override
    public void convertSection(BaseRVHolderWrapper helper, SectionWrapper item) {
        super.convertSection(helper, item);
        // For non-header rows item.t holds the group entry whose name fills the row.
        GroupListLoader.GroupEntry entry = (GroupListLoader.GroupEntry) item.t;
        helper.setText(R.id.key, entry.getName());
    }

    @Override
    public void onSectionItemClick(BaseRVHolderWrapper helper, SectionWrapper item) {
        super.onSectionItemClick(helper, item);
        helper.setText(R.id.section_title, item.header);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.add_group_member_from_other_group);
        // The subtitle is only set when a group name came in the arguments.
        if (groupName != null)
            UIAction.setSubTitleText(this, groupName);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 1 with no args; its result arrives in onLoadFinished.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded())
            return;

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 4107 is the request code used in onItemClick, so the member selection result is
                // returned unchanged to whoever opened this screen.
                case 4107:
                    setResultAndFinish(data);
                    return;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        if (arg != null) {
            groupNumber = arg.getString("group_number");
            groupName = arg.getString("group_name");

            // filter_ids is only present when newIntent got a non-empty list; otherwise filterIds
            // stays null.
            if (arg.containsKey("filter_ids")) {
                filterIds = arg.getStringArrayList("filter_ids");
            }
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);

        SectionWrapper data = (SectionWrapper) adapter.getItem(position);
        // Header rows carry a null t, so tapping them does nothing.
        Object o = data.t;
        if (o == null) {
            return;
        }
        GroupListLoader.GroupEntry entry = (GroupListLoader.GroupEntry) o;

        // The filter ids and the source group's number and name are forwarded so the member screen
        // can use them.
        Intent intent = NormalActivity.createSelectGroupMemberIntent(getActivity(), entry.getGroupId(), entry.getNumber(), entry.getName(), true, null, filterIds, groupNumber, groupName);
        startActivityForResult(intent, 4107);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Loads the current user's groups using the type filter {"1", "2"}.
        return new GroupListLoader(getActivity(), getCurrentUserId(), new String[]{"1", "2"}, null);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        //noinspection unchecked
        List<GroupListLoader.GroupEntry> members = (List<GroupListLoader.GroupEntry>) data;

        // 过滤
        if (StringUtils.isNotEmpty(groupNumber) && Utility.isNotEmpty(members)) {
            // The entry is removed inside the for-each loop and the loop breaks at once, so the
            // iterator is never advanced after the change; only the first match is removed.
            for (GroupListLoader.GroupEntry entry : members) {
                if (StringUtils.isEqual(entry.getNumber(), groupNumber)) {
                    members.remove(entry);
                    break;
                }
            }
        }

        // If no group is left, the method returns without calling setNewData, so the adapter keeps
        // whatever it showed before.
        if (Utility.isEmpty(members)) {
            return;
        }

        // Buckets the groups by parent id and lets the filler decide, per bucket, what goes into
        // the final flat list.
        ListGrouper treeGrouper = new ListGrouper<>();
        treeGrouper.setItems(members);
        treeGrouper.setKeyExtractor(new ListGrouper.KeyExtractor<String, GroupListLoader.GroupEntry>() {
            @Override
            public String extractKey(GroupListLoader.GroupEntry item) {
                return item.getParentId();
            }
        });
        treeGrouper.setGroupFiller(new ListGrouper.GroupFiller<String, GroupListLoader.GroupEntry>() {

            @Override
            public void fill(String key, List<GroupListLoader.GroupEntry> items, List<GroupListLoader.GroupEntry> list) {
                // 获取组信息
                ContentQueries.GroupInfo2 user = ContentQueries.GroupInfo2.findByPIdUserType(getActivity(), ClassTreeContract.GUris.gUri, key, getCurrentUserId(), "5");
                if (user != null) {
                    GroupListLoader.GroupEntry parent = new GroupListLoader.GroupEntry();
                    parent.setName(user.getName());
                    // The header entry carries only a name, so it has no group id and becomes a
                    // section header below.
                    list.add(parent);
                    list.addAll(items);
                }
            }
        });

        List<GroupListLoader.GroupEntry> groups = treeGrouper.group();
        List entries = new ArrayList<>();
        for (GroupListLoader.GroupEntry entry : groups) {
            // An empty group id marks a header. Example: parent p with groups A and B becomes
            // [header(p name), A, B], then [SectionWrapper(true, name), SectionWrapper(A),
            // SectionWrapper(B)].
            if (StringUtils.isEmpty(entry.getGroupId())) {
                entries.add(new SectionWrapper(true, entry.getName()));
            } else {
                entries.add(new SectionWrapper(entry));
            }
        }

        sectionAdapter.setNewData(entries);
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Builds the launch intent with the same keys onCreate reads; filter_ids is left out when the
     * list is null or empty.
     */
    public static Intent newIntent(Context context, String groupNumber, String groupName, ArrayList<String> filterIds) {
        Intent intent = NormalActivityIntents.createIntent(context, SelectOtherGroupFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        if (filterIds != null && !filterIds.isEmpty()) {
            intent.putExtra("filter_ids", filterIds);
        }
        return intent;
    }
}
