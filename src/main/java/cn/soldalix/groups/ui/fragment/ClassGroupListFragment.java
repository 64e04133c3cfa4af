/*
 * Shows the class groups (type "18") under one parent group, reading them from the local database
 * through a Loader while a network query refreshes the data. onCreate reads the parent group's
 * number, id and name from the arguments. onActivityCreated then uses the current user's
 * membership to decide whether the add button appears, starts the loader, sends the network query
 * and registers a receiver that repeats the query when person data changes. The loader delivers
 * rows to onLoadFinished, which fills the shared adapter and toggles the empty view. onDestroyView
 * removes the loader and receiver that onActivityCreated set up.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.AddClassGroup;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 班级小组列表
 */
@FragmentName("ClassGroupListFragment")
public class ClassGroupListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, LoaderManager.LoaderCallbacks {

    private ListView listView;
    private ClassGroupAdapter adapter;
    /**
     * Kept across view rebuilds so onCreateLoader can return the same instance instead of building
     * a new query.
     */
    private ClassGroupLoader loader;
    private GroupChangeReceiver groupChangeReceiver;
    /**
     * Empty-state view from onViewCreated; it can be null, so every use checks it first.
     */
    private View emptyView;

    /**
     * Parent group identity from the arguments: groupId becomes the pId filter of the loader
     * query, and groupNumber keys the membership lookup and the network query.
     */
    protected String groupId;
    protected String groupNumber;
    protected String groupName;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_list_view, parent, false);
    }

    @Override
    public void onResponse(Response response) {
        // Replies can arrive after the fragment is detached, when getActivity() would return null,
        // so they are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 2060) {
            GroupResp r = (GroupResp) response.getData();
            if (r == null || r.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.onResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The add button appears only when the user's latest membership has type "1", or otherwise
        // userType "2". With no membership row, modify stays false, so the button stays hidden and
        // the default empty text is kept.
        boolean modify = false;
        ContentQueries.GroupMember member = ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber, getCurrentUserId(),
                getCurrentUserId());
        if (member != null) {
            modify = "1".equals(member.getType());
            if (!modify) {
                modify = "2".equals(member.getUserType());
            }
        }
        if (modify) {
            UIAction.setRightImageButton(getView(), R.drawable.ic_add, this);
            if (emptyView != null) {
                UIAction.setEmptyTip(emptyView, R.string.empty_group_tip);
            }
        }

        // Must follow onCreate, because onCreateLoader builds its query from groupId. The loader
        // shows the locally stored rows while the network query runs.
        getLoaderManager().initLoader(LOADER_ID_USER_GROUP, null, this);

        loadGroups();
        // Paired with unregisterGroupReceiver in onDestroyView, so the receiver lives only as long
        // as the view.
        registerGroupReceiver();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            Activity activity = getActivity();
            Intent intent = AddClassGroup.newIntent(activity, groupId, groupNumber, groupName);
            // Fills the single-text editor extras with the add-group title and no initial text.
            // The empty-name message is passed three times, once as a resource id.
            EditSingleText.putTextExtras(intent, getString(R.string.add_class_group_info_title),
                    null, getString(R.string.add_group_entry_err_empty_create_group_name), R.string.add_group_entry_err_empty_create_group_name,
                    getString(R.string.add_group_entry_err_empty_create_group_name), 1, true, 16);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // groupNumber is required: when it is empty the hosting activity is finished, since the
        // membership lookup and network query depend on it.
        groupNumber = args.getString("group_number");
        groupId = args.getString("group_id");
        groupName = args.getString("group_name");

        if (StringUtils.isEmpty(groupNumber)) {
            Activity a = getActivity();
            a.finish();
        }
    }

    /**
     * The single loader id shared by initLoader, onCreateLoader and destroyLoader.
     */
    private static final int LOADER_ID_USER_GROUP = 1;

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == LOADER_ID_USER_GROUP) {
            if (loader == null) {
                loader = new ClassGroupLoader(getActivity().getApplicationContext(),
                        getCurrentUserId(), groupId);
            } else {
                loader.onContentChanged();
            }
            return loader;
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroying the loader here is why the next onActivityCreated goes through onCreateLoader
        // again.
        getLoaderManager().destroyLoader(LOADER_ID_USER_GROUP);
        unregisterGroupReceiver();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on header rows give a negative adjusted position and are ignored. For example, with
        // one header, position 0 becomes -1. getItemAtPosition still gets the raw position because
        // ListView accounts for headers itself.
        if (parent instanceof ListView) {
            int actualPosition = position - ((ListView) parent).getHeaderViewsCount();
            if (actualPosition < 0) {
                return;
            }
        }
        GroupListLoader.GroupEntry entry = (GroupListLoader.GroupEntry) parent.getItemAtPosition(position);
        if (entry == null) {
            return;
        }
        // Opens the tapped group with its own id, name and number plus this fragment's parent
        // number and name.
        Intent intent = NormalActivity.newClassGroupIntent(getActivity(), entry.getGroupId(), entry.getName(), entry.getNumber(), groupNumber, groupName);
        startActivity(intent);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList<GroupListLoader.GroupEntry> values = (ArrayList<GroupListLoader.GroupEntry>) data;
        ClassGroupAdapter adapter = getAdapter();
        adapter.setData(values);
        adapter.notifyDataSetChanged();

        if (emptyView == null) {
            return;
        }

        if (values == null || values.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, getPageTitle());
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        if (!StringUtils.isEmpty(groupName)) {
            UIAction.setSubTitleText(this, groupName);
        }

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        // The empty icon and text are set only when attachEmptyView returns a view.
        // onActivityCreated may later replace the tip for users allowed to add groups.
        emptyView = UIAction.attachEmptyView(listView, getView());

        if (emptyView != null) {
            listView.setEmptyView(emptyView);
            UIAction.setEmptyIcon(emptyView, R.drawable.ico_empty_group);
            UIAction.setEmptyTextRes(emptyView, R.string.empty_group_text);
        }
        // getAdapter creates the adapter lazily, so this call and onLoadFinished share one
        // instance whichever runs first.
        listView.setAdapter(getAdapter());
    }

    protected String getPageTitle() {
        return getString(R.string.class_group_info_title);
    }

    private void unregisterGroupReceiver() {
        if (groupChangeReceiver != null) {
            GroupManager.unregisterReceiver2(getActivity(), groupChangeReceiver);
        }
    }

    private void registerGroupReceiver() {
        groupChangeReceiver = new GroupChangeReceiver();
        GroupManager.registerReceiver2(getActivity(), groupChangeReceiver, createIntentFilter());
    }

    /**
     * Protected so a subclass can listen for other actions. Each of these four person-change
     * broadcasts triggers a new network query.
     */
    protected IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.soldalix.classtree.action.ADD_PERSON");
        filter.addAction("cn.soldalix.classtree.action.DELETE_PERSON");
        filter.addAction("cn.soldalix.classtree.action.EDIT_PERSON_INFO");
        filter.addAction("cn.soldalix.classtree.action.MODIFY_MOBILE");
        return filter;
    }

    /**
     * An inner class so it can call loadGroups; the isAdded check drops broadcasts that arrive
     * after detaching.
     */
    private class GroupChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            loadGroups();
        }
    }

    /**
     * Shows the progress indicator and asks the server for the class group list under this user,
     * parent number and parent id. The reply is delivered to onResponse.
     */
    private void loadGroups() {
        showProgress();
        new ClassGroupLogic(getActivity().getApplicationContext())
                .queryClassGroupList(getCurrentUserId(), groupNumber, groupId, new WeakRefResponseListener(this));
    }

    /**
     * Narrows GroupListLoader to type "18" groups whose pId is the parent group's id, owned by the
     * given user, and whose status is not 'd'.
     */
    static class ClassGroupLoader extends GroupListLoader {

        private String parentId;

        public ClassGroupLoader(Context context, String userId, String parentId) {
            super(context, userId, new String[]{"18"}, null);
            this.parentId = parentId;
        }

        @Override
        protected void buildSelection() {
            // The three placeholders bind in order to parentId, the inherited userId and "18".
            selection = "MGroup.pId=? AND MGroup.userId=? AND MGroup.status NOT IN ('d') AND MGroup.type=?";
            selectionArgs = new String[] { parentId, userId, "18"};
        }
    }

    private ClassGroupAdapter getAdapter() {
        if (adapter == null) {
            adapter = new ClassGroupAdapter(getActivity());
        }

        return adapter;
    }

    /**
     * Renders each GroupEntry with its logo, name and member count, reusing row views through a
     * ViewHolder stored in the view tag.
     */
    public class ClassGroupAdapter extends BaseListAdapter2<GroupListLoader.GroupEntry> {

        public ClassGroupAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = getInflater();
                convertView = inflater.inflate(R.layout.class_group_item, parent, false);
                holder.itemView = convertView.findViewById(R.id.item);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.countView = (TextView) convertView.findViewById(R.id.count);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            GroupListLoader.GroupEntry cg = getItem(position);
            // Entries without a logo get the default class group icon; otherwise the logo's
            // thumbnail URL is loaded into the icon.
            if (StringUtils.isEmpty(cg.getLogo())) {
                holder.iconView.setImageResource(R.drawable.ic_class_group);
            } else {
                String logo = ApiUrls.getThumbUrl(cg.getLogo());
                ImageLoader.displayImage(getActivity(), logo, holder.iconView, R.drawable.ic_class_group);
            }
            holder.nameView.setText(StringUtils.emptyIfNull(cg.getName()));

            int memberCount = cg.getCount();
            // A count of zero or less writes an empty string, so a reused row does not keep the
            // previous group's count. For example, 5 is formatted with
            // class_group_member_count_fmt and 0 clears the text.
            if (memberCount > 0) {
                holder.countView.setText(getString(R.string.class_group_member_count_fmt, memberCount));
            } else {
                holder.countView.setText("");
            }
            // The background comes from BaseListAdapter2 by position and is applied without losing
            // the layout's padding.
            UIAction.setBackgroundKeepPadding(holder.itemView, getItemBackground(position));

            return convertView;
        }

        class ViewHolder {
            View itemView;
            ImageView iconView;
            TextView nameView;
            TextView countView;
        }
    }
}
