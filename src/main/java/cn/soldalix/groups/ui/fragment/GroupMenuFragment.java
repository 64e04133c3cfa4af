package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.MessageListData;
import cn.soldalix.groups.ui.Main;

/**
 * The left menu of {@link Main}: the user's groups. Picking one shows it in the main screen.
 */
public class GroupMenuFragment extends LeftMenuFragment implements LoaderManager.LoaderCallbacks<ArrayList<GroupListLoader.GroupEntry>>,
        AdapterView.OnItemClickListener {

    private static final int GROUPS_LOADER = 1;

    private ListView listView;
    private final GroupsAdapter adapter = new GroupsAdapter();
    /** The group shown in the main screen. */
    private String selectedNumber;

    public static GroupMenuFragment newInstance() {
        return new GroupMenuFragment();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(GROUPS_LOADER, null, this);
    }

    /**
     * Groups with new notifications came in: the groups are read again, with their unread counts.
     */
    public void updateNotifyGroups(MessageListData resp) {
        if (isAdded()) {
            getLoaderManager().restartLoader(GROUPS_LOADER, null, this);
        }
    }

    @Override
    protected void applyPendingSelection() {
        if (pendingGroupNumber == null) {
            return;
        }
        for (GroupListLoader.GroupEntry entry : adapter.items) {
            if (pendingGroupNumber.equals(entry.getNumber())) {
                pendingGroupNumber = null;
                showGroup(entry);
                return;
            }
        }
    }

    private void showGroup(GroupListLoader.GroupEntry entry) {
        selectedNumber = entry.getNumber();
        adapter.notifyDataSetChanged();
        FragmentActivity activity = getActivity();
        if (activity instanceof Main) {
            ((Main) activity).switchGroup(entry, entry.getGroupId(), entry.getNumber(), entry.getName(), entry.getType(),
                    entry.getStatus(), false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showGroup(adapter.getItem(position));
        FragmentActivity activity = getActivity();
        if (activity instanceof Main) {
            ((Main) activity).closeLeftMenu(true);
        }
    }

    @Override
    public Loader<ArrayList<GroupListLoader.GroupEntry>> onCreateLoader(int id, Bundle args) {
        return new GroupListLoader(getActivity(), getCurrentUserId(), null, null);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<GroupListLoader.GroupEntry>> loader, ArrayList<GroupListLoader.GroupEntry> data) {
        adapter.items = data == null ? new ArrayList<GroupListLoader.GroupEntry>() : data;
        adapter.notifyDataSetChanged();
        if (pendingGroupNumber != null) {
            applyPendingSelection();
        } else if (selectedNumber == null && !adapter.items.isEmpty()) {
            // The first group is shown until the user picks another.
            showGroup(adapter.items.get(0));
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<GroupListLoader.GroupEntry>> loader) {
        adapter.items = new ArrayList<GroupListLoader.GroupEntry>();
        adapter.notifyDataSetChanged();
    }

    private class GroupsAdapter extends BaseAdapter {
        ArrayList<GroupListLoader.GroupEntry> items = new ArrayList<GroupListLoader.GroupEntry>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public GroupListLoader.GroupEntry getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            if (view == null) {
                view = (TextView) LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            GroupListLoader.GroupEntry entry = items.get(position);
            int unread = entry.getUnread();
            view.setText(unread > 0 ? entry.getName() + " (" + unread + ")" : entry.getName());
            view.setSelected(entry.getNumber() != null && entry.getNumber().equals(selectedNumber));
            return view;
        }
    }
}
