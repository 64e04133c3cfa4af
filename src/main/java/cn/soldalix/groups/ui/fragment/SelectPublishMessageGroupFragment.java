/*
 * Shows the current user's groups of type "1" or "2" as a checkbox list and returns the tapped
 * group's number to the caller as the "group_number" result extra. onCreate reads an optional
 * "message_type" argument. onActivityCreated loads the groups synchronously into a
 * GroupSelectLoader and registers that same instance with the loader manager, whose onLoadFinished
 * creates or refreshes the adapter. When a message type is set, a tap returns the group only if a
 * visible app for that type exists in the group.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.ui.adapter.BaseListAdapter3;
import cn.soldalix.groups.ui.adapter.CheckableListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;

@SuppressWarnings("unused")
@FragmentName("SelectPublishMessageGroupFragment")
public class SelectPublishMessageGroupFragment extends BaseListFragment<GroupListLoader.GroupEntry>
        implements CheckableListAdapter.ItemProvider<GroupListLoader.GroupEntry>, LoaderManager.LoaderCallbacks {

    /**
     * Holds the "message_type" argument; when it is empty, any tapped group with a number is
     * returned without the app check.
     */
    private String messageType;
    private ListView listView3;
    private CheckableListAdapter<GroupListLoader.GroupEntry> adapter;
    private GroupSelectLoader loader;
    /**
     * While this is null, isItemChecked is false for every row.
     */
    private ArrayList<String> selectedGroupIds;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView3 = getListView();
        // No adapter is bound until onLoadFinished builds the checkable one, so the list starts
        // empty.
        listView3.setAdapter(null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loader = new GroupSelectLoader(getActivity(), getCurrentUserId());
        // Runs the group query on the calling thread and hands the list to the loader before
        // initLoader, so onCreateLoader returns an instance that already holds it.
        loader.setResult(loader.loadInBackground());
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.publish_message_select_group_title;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("message_type")) {
            messageType = args.getString("message_type");
        }
    }

    @Override
    public CharSequence getItemText(GroupListLoader.GroupEntry object) {
        return StringUtils.nullToEmpty(object.getName());
    }

    @Override
    public boolean isItemChecked(GroupListLoader.GroupEntry object) {
        // A row is checked only when the entry and the selection are both non-null and the
        // selection contains the entry's group number.
        return object != null && selectedGroupIds != null && selectedGroupIds.contains(object.getNumber());
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Returns the instance built in onActivityCreated rather than a new loader.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList<GroupListLoader.GroupEntry> list = (ArrayList<GroupListLoader.GroupEntry>) data;
        BaseListAdapter3 current = adapter;
        // The first result builds the adapter with checkboxes and this fragment as the provider of
        // row text and check state; later results replace the items on the same adapter.
        if (current == null) {
            adapter = new CheckableListAdapter<GroupListLoader.GroupEntry>(getActivity(), R.layout.select_list_item, false);
            adapter.setItemProvider(this);
            adapter.setShowCheckbox(true);
            adapter.setItems(list);
            listView3.setAdapter(adapter);
        } else {
            current.setItems(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Positions count header views first; with one header, position 0 gives 0 - 1 = -1 and the
        // tap is ignored.
        if (parent instanceof ListView && (position - ((ListView)parent).getHeaderViewsCount()) < 0) {
            return;
        }
        Object obj = parent.getItemAtPosition(position);
        if (obj == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        GroupListLoader.GroupEntry entry = (GroupListLoader.GroupEntry) obj;
        String groupNumber = entry.getNumber();
        if (StringUtils.isEmpty(groupNumber)) {
            return;
        }

        if (StringUtils.isEmpty(messageType)) {
            returnGroupNumber(groupNumber);
            return;
        }

        String groupType = entry.getType();
        // Asks whether a visible app of messageType exists for this group and user, passing "1" as
        // the last argument; a match returns the group.
        if (ContentQueries.GroupApp.existsVisibleAppByGroups(getActivity(),
                groupNumber, new String[]{messageType}, getCurrentUserId(), "1")) {
            returnGroupNumber(groupNumber);
        } else if ("1072".equals(messageType)) {
            showShortToast("2".equals(groupType) ? R.string.class_un_open_resource : R.string.group_un_open_resource);
        } else if ("1047".equals(messageType)) {
            showShortToast("2".equals(groupType) ? R.string.class_un_open_web_praxis : R.string.group_un_open_web_praxis);
        }
    }

    private void returnGroupNumber(String number) {
        Intent data = new Intent();
        data.putExtra("group_number", number);
        setResultAndFinish(data);
    }

    /**
     * Narrows GroupListLoader to the user's groups of type "1" or "2" whose status is not 'd'.
     */
    static class GroupSelectLoader extends GroupListLoader {
        /**
         * 构造群列表Loader
         *
         * @param context 应用上下文{@link android.content.Context}
         * @param userId  当前用户的Id
         */
        public GroupSelectLoader(Context context, String userId) {
            super(context, userId, new String[]{"1", "2"}, null);
        }

        @Override
        protected boolean needsLoad() {
            // A load counts as needed only when the content-changed flag is set;
            // takeContentChanged also clears that flag.
            return takeContentChanged();
        }

        @Override
        protected void buildSelection() {
            // The three placeholders take the selectionArgs values in order: "1", "2", then the
            // user id.
            selection = "MGroup.type IN (?,?) AND MGroup.status NOT IN ('d') AND MGroup.userId=?";
            selectionArgs = new String[]{"1", "2", userId};
        }
    }
}
