/*
 * Lets the user choose groups to forward a message to and sends the forward request. Group rows
 * come from a ForwardGroupsLoader built in onActivityCreated. Its first result is computed on the
 * spot and stored before initLoader hands the same loader to the LoaderManager. onLoadFinished
 * strips the current group, plus certain course entries for group type "23", before filling a
 * checkable adapter. Taps toggle group numbers in selectedGroupIds, except rows of type "23",
 * which open a separate course-forward screen. The OK button sends the selection through
 * MessageManager.forwardMessage, and the reply with request id 1036 either closes the screen or
 * shows an error.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.CheckableListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.CheckBoxView;

import java.util.ArrayList;
import java.util.Iterator;

@FragmentName("SelectGroupsToForwardFragment")
public class SelectGroupsToForwardFragment extends BaseListFragment<GroupListLoader.GroupEntry> implements LoaderManager.LoaderCallbacks,
        CheckableListAdapter.ItemProvider<GroupListLoader.GroupEntry> {

    private CheckableListAdapter<GroupListLoader.GroupEntry> adapter;

    private ForwardGroupsLoader loader;

    /**
     * Holds entry numbers (getNumber), not row positions. It is created on the first tap, read by
     * isItemChecked, and cleared when the view is destroyed.
     */
    private ArrayList<String> selectedGroupIds;

    private String msgId;
    private Uri contentUri;
    private String groupNumber;
    private String groupType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // All arguments are optional. Fields for missing keys stay null.
        if (args != null) {
            msgId = args.getString("msg_id");
            groupNumber = args.getString("group_number");
            args.getString("msg_type");
            groupType = args.getString("group_type");
            contentUri = args.getParcelable("content_uri");
        }
    }

    protected int getTitleRes() {
        return R.string.select_groups_to_forward_title;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setTitleRes(this, getTitleRes());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a content_uri argument, the message URI is derived from groupNumber.
        if (contentUri == null) {
            contentUri = MessageManager.buildMessageUri(groupNumber);
        }

        String[] types;
        // The types array passed to the loader depends on whether the current group has type "23".
        // ForwardGroupsLoader.buildSelection builds its own query arguments from groupType.
        if ("23".equals(groupType)) {
            types = new String[]{"1", "2", "23", "23"};
        } else {
            types = new String[]{"1", "2"};
        }
        loader = new ForwardGroupsLoader(getActivity(),
                getCurrentUserId(), types, groupType);

        // The first list is loaded synchronously and stored on the loader before it is registered
        // with the LoaderManager.
        ArrayList<GroupListLoader.GroupEntry> result = loader.loadInBackground();
        loader.setResult(result);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Always returns the loader built in onActivityCreated, whatever id or args are passed.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList<GroupListLoader.GroupEntry> list = (ArrayList<GroupListLoader.GroupEntry>) data;
        if (list != null) {
            // The current group is removed first, so the message is not offered back to the group
            // it came from.
            removeCurrentGroup(list);
            if ("23".equals(groupType) && list != null && !list.isEmpty()) {
                removeForwardedCourses(list);
            }
        }
        // The adapter is created on the first delivery and bound to the base class's listView.
        // Later deliveries reuse it and only swap the data.
        if (this.adapter == null) {
            this.adapter = new CheckableListAdapter<>(getActivity(), R.layout.select_list_item, false);
            adapter.setItemProvider(this);
            adapter.setShowCheckbox(true);
            adapter.setData(list);
            listView.setAdapter(adapter);
        } else {
            adapter.setData(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes only the first entry whose number equals groupNumber, then stops.
     */
    private void removeCurrentGroup(ArrayList<GroupListLoader.GroupEntry> data) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getNumber().equals(groupNumber)) {
                data.remove(i);
                break;
            }
        }
    }

    /**
     * Pass one removes every entry that has both an OType and a parent id, collecting the parent
     * ids of those whose OType is "200000000". Pass two removes type "23" entries with a collected
     * parent id. Example: A{OType "200000000", parent "p1"}, B{type "23", no OType, parent "p1"}
     * and C{OType "7", parent "p2"}. Pass one collects p1 and removes A and C; pass two removes B.
     */
    private void removeForwardedCourses(ArrayList<GroupListLoader.GroupEntry> data) {
        ArrayList<String> courseGroupIds = new ArrayList<String>();
        for (Iterator<GroupListLoader.GroupEntry> iterator = data.iterator(); iterator.hasNext();) {
            GroupListLoader.GroupEntry entry = iterator.next();
            if (entry != null && !StringUtils.isEmpty(entry.getOType()) &&
                    !StringUtils.isEmpty(entry.getParentId())) {
                if (StringUtils.isEqual(entry.getOType(), String.valueOf(200000000))) {
                    courseGroupIds.add(entry.getParentId());
                }
                // This removal applies to every entry with both fields set, whether or not its
                // OType matched.
                iterator.remove();
            }
        }
        if (!courseGroupIds.isEmpty()) {
            // Drop type "23" entries whose parent id was collected above
            for (Iterator<GroupListLoader.GroupEntry> iterator = data.iterator(); iterator.hasNext();) {
                GroupListLoader.GroupEntry entry = iterator.next();
                if ("23".equals(entry.getType()) && !StringUtils.isEmpty(entry.getParentId())) {
                    for (String groupId : courseGroupIds) {
                        if (entry.getParentId().equals(groupId)) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Forgets the selection so a recreated view starts unchecked.
        if (selectedGroupIds != null) {
            selectedGroupIds.clear();
        }
    }

    protected void forwardMessage(ArrayList<String> groups) {
        ensureHandler();
        // The selected numbers are passed as an array. A false return means the request was not
        // sent, and the error toast is shown instead of the progress dialog.
        boolean result = MessageManager.getInstance(getActivity().getApplicationContext())
                .forwardMessage(msgId, groupNumber, getCurrentUserId(), groups.toArray(new String[groups.size()]),
                        contentUri, null, "", new WeakRefResponseListener(this));
        if (result) {
            showLoadingWithId(R.string.select_groups_to_forward_forwarding, false);
        } else {
            showLongToast(R.string.select_groups_to_forward_err_deleted);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only the forward reply (id 1036) is handled here. Success closes the screen; failure
        // hides the progress shown by forwardMessage and reports the server message.
        if (requestId != 1036) {
            super.handleResponse(response);
        } else {
            Object o = response.getData();
            MessageResp resp = (MessageResp) o;
            boolean success = resp != null && resp.getCode() == 1;
            if (success) {
                showShortToast(R.string.select_groups_to_forward_successful);
                finishCurrent();
            } else {
                dismissProgress();
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }

    @Override
    public CharSequence getItemText(GroupListLoader.GroupEntry data) {
        return StringUtils.toDisplayText(data.getName());
    }

    @Override
    public boolean isItemChecked(GroupListLoader.GroupEntry data) {
        // The adapter calls this through ItemProvider when drawing rows, and it is false for null
        // data or before any selection exists.
        return data != null && selectedGroupIds != null && selectedGroupIds.contains(data.getNumber());
    }

    @Override
    public synchronized void onItemClick(AdapterView parent, View view, int position, long id) {
        GroupListLoader.GroupEntry entry = (GroupListLoader.GroupEntry) parent.getItemAtPosition(position);
        if (entry == null) {
            return;
        }
        String groupId = entry.getNumber();
        if (StringUtils.isEmpty(groupId)) {
            return;
        }

        // Type "23" rows never join the selection. They open the course-forward screen with the
        // message id, this group's number and the content URI.
        if ("23".equals(entry.getType())) {
            Intent intent = NormalActivity.createCourseForwardIntent(getActivity(), groupId,
                    entry.getName(), "", "", "", "");
            intent.putExtra("group_type", entry.getType());
            intent.putExtra("course_forward", true);
            intent.putExtra("msg_id", msgId);
            intent.putExtra("parent_group_number", groupNumber);
            intent.putExtra("content_uri", contentUri);
            startActivity(intent);
            return;
        }

        if (selectedGroupIds == null) {
            selectedGroupIds = new ArrayList<String>();
        }

        // Toggles the number in the selection and updates the row's checkbox directly. This relies
        // on the row view implementing CheckBoxView.CheckableChild.
        if (!selectedGroupIds.contains(groupId)) {
            selectedGroupIds.add(groupId);
            ((CheckBoxView.CheckableChild) view).setChecked(true);
        } else {
            selectedGroupIds.remove(groupId);
            ((CheckBoxView.CheckableChild) view).setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.title_right_img_btn) {
            // With nothing selected the OK button does nothing.
            if (selectedGroupIds == null || selectedGroupIds.isEmpty()) {
                return;
            }
            forwardMessage(selectedGroupIds);
        } else {
            super.onClick(v);
        }
    }

    /**
     * needsLoad returns takeContentChanged(), so a reload happens only after the loader has been
     * told its content changed. The first list is supplied in onActivityCreated instead.
     */
    static class ForwardGroupsLoader extends GroupListLoader {

        private String userId;
        private String groupType;

        public ForwardGroupsLoader(Context context, String userId, String[] groupTypes, String groupType) {
            super(context, userId, groupTypes, null);
            this.userId = userId;
            this.groupType = groupType;
        }

        @Override
        protected boolean needsLoad() {
            return takeContentChanged();
        }

        @Override
        protected void buildSelection() {
            if ("23".equals(groupType)) {
                selection = "MGroup.type IN (?,?,?,?) AND MGroup.status IN ('1') AND MGroup.userId=?";
                selectionArgs = new String[]{"1", "2", "23", "5", userId};
            } else {
                selection = "MGroup.type IN (?,?) AND MGroup.status NOT IN ('d') AND MGroup.userId=?";
                selectionArgs = new String[]{"1", "2", userId};
            }
        }
    }
}
