/*
 * Lists the device's local contact groups so the user can pick one to import contacts from into
 * the given group. onActivityCreated requests the accounts and contacts permissions. The groups
 * are loaded in onPermissionsDenied, with an "all contacts" entry of id -1 at the top. If there
 * are no groups, the import screen for all contacts opens directly. Picking an entry opens the
 * import screen for that group, and an OK result from it is passed back as this fragment's result.
 */
package cn.soldalix.groups.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.LocalContactsManager;
import cn.soldalix.groups.logic.LocalContactsManager.GroupInfo2;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter3;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

@FragmentName("SelectLocalContactsGroupFragment")
public class SelectLocalContactsGroupFragment extends BaseListFragment<GroupInfo2> {

    /**
     * Group number, name and type come from the arguments and are passed unchanged into every
     * import intent.
     */
    private String groupNumber;

    private String groupName;

    private String groupType;

    @Override
    protected int getItemLayoutResId() {
        return R.layout.pref_item_a;
    }

    @Override
    protected CharSequence getItemText(GroupInfo2 item) { return item.getGroupName(); }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Permission results arrive through the PermissionManager callbacks, and
        // onPermissionsDenied is where this fragment fills its list.
        super.onActivityCreated(savedInstanceState);

        final String[] permissions = {
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS,
        };
        PermissionManager pm = PermissionManager.getInstance();
        pm.setFinishOnCancel(true);
        pm.requestPermissions(this, permissions);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.select_local_contacts_group_title);
        // onCreate has already read the arguments at this point, so groupName is available for the
        // subtitle.
        if (groupName != null) {
            UIAction.setSubTitleText(this, groupName);
        }

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // A blank header gives top padding of page_padding_top. It shifts every row by one, which
        // onItemClick accounts for.
        View headerView = new View(getActivity());
        headerView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.page_padding_top));
        listView.addHeaderView(headerView);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            groupNumber = args.getString("group_number");
            groupName = args.getString("group_name");
            groupType = args.getString("group_type");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // A negative p means the header was tapped. getItemAtPosition takes the raw position
            // because the list's header-aware adapter handles the offset.
            int p = position - ((ListView) parent).getHeaderViewsCount();
            if (p < 0) {
                return;
            }

            GroupInfo2 group = (GroupInfo2) parent.getItemAtPosition(position);
            if (group != null) {
                Intent intent = NormalActivity.getImportLocalContactsIntent(getActivity(), groupNumber, groupName, groupType,
                        getString(R.string.import_from_local_groups_contacts_fmt_title, group.getGroupName()),
                        group.getGroupId());
                // Request code 0 is the one onActivityResult accepts for finishing.
                startActivityForResult(intent, 0);
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        LocalContactsManager manager = new LocalContactsManager(getActivity());
        List<GroupInfo2> groups = manager.getGroupList();
        // With no groups, there is nothing to choose and the import for all contacts (id -1) opens
        // instead.
        if (groups == null || groups.isEmpty()) {
            // In a dual panel with a target fragment, the work is posted. This fragment then
            // closes, and the target fragment starts the import, so the result goes to it under
            // its own request code.
            if (isInDualPanel()) {
                final Fragment targetFragment = getTargetFragment();
                if (targetFragment != null) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            finishCurrent();
                            if (targetFragment.isAdded()) {
                                targetFragment.startActivityForResult(NormalActivity.getImportLocalContactsIntent(getActivity(), groupNumber, groupName, groupType,
                                        getString(R.string.import_from_local_contacts_title), -1L), getTargetRequestCode());
                            }
                        }
                    });
                    return;
                }
            }
            startActivityForResult(
                    NormalActivity.getImportLocalContactsIntent(getActivity(), groupNumber, groupName, groupType,
                            getString(R.string.import_from_local_contacts_title), -1L), 0);
            return;
        }
        // The pseudo-group at the top uses id -1, the same id as the direct all-contacts import.
        GroupInfo2 all = new GroupInfo2();
        all.setGroupName(getString(R.string.all_contacts));
        all.setGroupId(-1L);
        groups.add(0, all);
        BaseListAdapter3<GroupInfo2> adapter = getAdapter();
        adapter.setList(groups);
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Only an OK result for request 0 finishes this fragment, passing the import's data on.
        // Anything else goes to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 0:
                setResultAndFinish(data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
