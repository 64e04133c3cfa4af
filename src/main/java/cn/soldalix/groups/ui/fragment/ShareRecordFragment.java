/*
 * Lets the user tick several groups from the local database and returns their group numbers.
 * ShareGroupLoader builds the SQL selection. onActivityCreated runs that loader once directly and
 * hands the same instance to the LoaderManager. onLoadFinished binds the rows to a checkable
 * adapter. Taps toggle numbers in selectedIds, and the OK button returns them under
 * "selected_ids". Replies with request id 1036 show a toast and close the page on success.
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

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.CheckableListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.CheckBoxView.CheckableChild;

import java.util.ArrayList;

/**
 * 选择班群讨论组
 */
@FragmentName("ShareRecordFragment")
public class ShareRecordFragment extends BaseListFragment<GroupListLoader.GroupEntry> implements LoaderManager.LoaderCallbacks,
        CheckableListAdapter.ItemProvider<GroupListLoader.GroupEntry> {

    /**
     * Narrows GroupListLoader with its own selection, built from msgFilter, instead of the one for
     * the target types.
     */
    static class ShareGroupLoader extends GroupListLoader {
        private String type;
        private String userId2;

        /**
         * 构造分组列表对象
         *
         * @param context        上下文
         * @param userId         用户id
         * @param targetTypes    组类型
         * @param msgFilter      筛选类型
         */
        public ShareGroupLoader(Context context, String userId, String[] targetTypes, String msgFilter) {
            super(context, userId, targetTypes, null);
            this.type = msgFilter;
            this.userId2 = userId;
        }

        @Override
        protected boolean needsLoad() {
            // takeContentChanged reports and clears the loader's content-changed flag, so a reload
            // only happens after a content change. The first data comes from the direct load in
            // onActivityCreated.
            return takeContentChanged();
        }

        @Override
        protected void buildSelection() {
            // Filter "23" allows types 1, 2, 23 and 5 with status '1'. Any other filter allows
            // types 1 and 2 whose status is not 'd'. Both keep only this user's rows.
            // onActivityCreated passes "2", so the second selection applies there.
            if ("23".equals(type)) {
                selection = "MGroup.type IN (?,?,?,?) AND MGroup.status IN ('1') AND MGroup.userId=?";
                selectionArgs = new String[]{"1", "2", "23", "5", userId2};
            } else {
                selection = "MGroup.type IN (?,?) AND MGroup.status NOT IN ('d') AND MGroup.userId=?";
                selectionArgs = new String[]{"1", "2", userId2};
            }
        }
    }

    private ShareGroupLoader loader;
    private CheckableListAdapter<GroupListLoader.GroupEntry> adapter;

    /**
     * Holds group numbers from entry.getNumber(), created on the first tap.
     */
    private ArrayList<String> selectedIds;

    /**
     * 创建打开本页面的 intent
     *
     * @param context The Context in which this is being called.
     * @return The newly created {@link Intent}.
     */
    public static final Intent newIntent(Context context) {
        return NormalActivity.createIntent(context, ShareRecordFragment.class);
    }

    protected int getTitleResId2() {
        return R.string.select_groups_to_forward_title;
    }

    @Override
    public CharSequence getItemText(GroupListLoader.GroupEntry entry) {
        return StringUtils.emptyIfNull(entry.getName());
    }

    /**
     * 发送选择结果
     */
    protected void sendSelectedResult(ArrayList<String> selectedIds) {
        // Build the result.
        Intent result = new Intent();
        result.putExtra("selected_ids", selectedIds);
        setResultAndFinish(result);
    }

    @Override
    public boolean isItemChecked(GroupListLoader.GroupEntry entry) {
        // Checked state comes from selectedIds, so reused row views redraw with the right tick.
        return entry != null && (selectedIds != null) && selectedIds.contains(entry.getNumber());
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            case 1036:
                MessageResp messageResp = (MessageResp) response.getData();
                // A failed reply dismisses the progress dialog and shows the server message. A
                // successful one shows a toast and closes the page.
                if (messageResp == null || messageResp.getCode() != 1) {
                    dismissProgress();
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                } else {
                    showShortToast(R.string.select_groups_to_forward_successful );                    finishCurrent();
                }
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loader = new ShareGroupLoader(getActivity(), getCurrentUserId(), new String[]{"1", "2"}, "2");
        // The rows are loaded once on the calling thread and stored on the loader before
        // initLoader registers it; onCreateLoader hands back this same instance.
        ArrayList<GroupListLoader.GroupEntry> contacts = loader.loadInBackground();
        loader.setResult(contacts);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_img_btn:
                // With nothing ticked, the OK button does nothing.
                if (selectedIds == null || selectedIds.isEmpty()) {
                    return;
                }
                sendSelectedResult(selectedIds);
                break;
            default:
                super.onClick(v);
                break;
        }

    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return loader;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the list when the view is destroyed means a recreated view starts with nothing
        // ticked.
        if (selectedIds != null) {
            selectedIds.clear();
        }
    }

    @Override
    public synchronized void onItemClick(AdapterView parent, View view, int position, long id) {
        GroupListLoader.GroupEntry entry = (GroupListLoader.GroupEntry) parent.getItemAtPosition(position);
        if (entry == null) {
            return;
        }
        String contact = entry.getNumber();
        // Rows without a group number cannot be selected.
        if (StringUtils.isEmpty(contact)) {
            return;
        }
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }

        // A second tap on the same group removes its number and unticks the row view directly.
        if (!selectedIds.contains(contact)) {
            selectedIds.add(contact);
            ((CheckableChild) view).setChecked(true);
        } else {
            selectedIds.remove(contact);
            ((CheckableChild) view).setChecked(false);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList<GroupListLoader.GroupEntry> list = (ArrayList<GroupListLoader.GroupEntry>) data;
        // The first result creates the adapter. Later results reuse it, and it is attached again
        // if the list view no longer holds it.
        if (adapter == null) {
            adapter = new CheckableListAdapter<>(getActivity(), R.layout.select_list_item, false);
            adapter.setItemProvider(this);
            adapter.setShowCheckbox(true);
            adapter.setData(list);
            listView.setAdapter(adapter);
        } else {
            adapter.setData(list);
            adapter.notifyDataSetChanged();
            if (listView.getAdapter() != adapter) {
                listView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setTitleRes(this, getTitleResId2());
    }
}
