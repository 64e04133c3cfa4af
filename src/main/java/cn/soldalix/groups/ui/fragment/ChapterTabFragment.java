/*
 * Shows the category list for one version and lets the user pick a category. loadCategories first
 * puts the cached list from a per-user cache file into the adapter, then asks the server again;
 * handleResponse replaces the list on success and sets mDataLoaded. onResume keeps reloading until
 * mDataLoaded is set, and a local refresh broadcast reloads too. A tapped item opens either
 * ResourceLibMessage or SelectPraxisList. OK results for the two request codes used there are
 * passed up to the host ChapterChooseMainTab activity.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.ChapterChooseMainTab;
import cn.soldalix.groups.ui.ResourceLibMessage;
import cn.soldalix.groups.ui.SelectPraxisList;
import cn.soldalix.groups.ui.adapter.CategoryListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("ChapterTabFragment")
public class ChapterTabFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView mListView;

    protected CategoryListAdapter mAdapter;

    protected String mGroupNumber;

    protected ArrayList<String> mSelectedIds;

    /**
     * Set to true only after a successful server reply in handleResponse, so onResume retries the
     * load each time until one arrives.
     */
    public boolean mDataLoaded = false;

    /**
     * Read from the "is_selected" argument; in the message-type branch of onItemClick it decides
     * between a plain start and a start for a result.
     */
    protected boolean mSelected = false;

    private ResourceBroadcast mResourceBroadcast;

    protected String parentType;
    protected String parentId;
    protected String versionId;
    protected String subjectId;
    protected String messageType;
    protected String type;

    /**
     * The isAdded check skips reloading while the fragment is detached, because loadCategories
     * calls getActivity.
     */
    public class ResourceBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();
            if ("cn.soldalix.classtree.action.REFRESH_RESOURCE_LIST".equals(action)) {
                loadCategories(versionId, subjectId);
            }
        }
    }

    /**
     * Clearing the field lets registerResourceBroadcast create a fresh receiver when the view is
     * built again.
     */
    private void unregisterResourceBroadcast() {
        if (mResourceBroadcast != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mResourceBroadcast);
            mResourceBroadcast = null;
        }
    }

    /**
     * The null check means only the first call creates and registers a receiver. Later calls do
     * nothing until the receiver is unregistered.
     */
    private void registerResourceBroadcast() {
        if (mResourceBroadcast == null) {
            mResourceBroadcast = new ResourceBroadcast();
            IntentFilter intentFilter = new IntentFilter("cn.soldalix.classtree.action.REFRESH_RESOURCE_LIST");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mResourceBroadcast, intentFilter);
        }
    }


    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // The layout comes from getListLayoutId, so a subclass can swap it but must still provide
        // a ListView with id list for onViewCreated.
        return inflater.inflate(getListLayoutId(), container, false);
    }

    /**
     * A null list is passed to the adapter as is, which loadCategories does to clear the rows on a
     * cache miss; per-item counts are shown only when isSelectable is true.
     */
    public void setCategories(List<CategoryResp.Category> categories) {
        CategoryListAdapter adapter = getCategoryAdapter();
        adapter.setItems(categories);
        adapter.setShowCount(isSelectable());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Both request ids are treated as a category list reply; code 1 counts as success, and
        // anything else shows the server message and leaves mDataLoaded false.
        if (requestId == 1281 || requestId == 1286) {
            dismissProgress();
            CategoryResp r = (CategoryResp) response.getData();
            if (r != null && r.getCode() == 1) {
                mDataLoaded = true;
                setCategories(r.getCategorys());
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
            return;
        } else {
            super.handleResponse(response);
        }
    }

    /**
     * Returns early when the version has not changed. The ids are stored even while detached, and
     * onCreate keeps a stored versionId over its argument, so the load then happens in onResume.
     */
    public void updateVersion(String versionId, String subjectId) {
        if (StringUtils.equals(versionId, this.versionId)) {
            return;
        }
        this.versionId = versionId;
        this.subjectId = subjectId;
        if (!isAdded()) {
            return;
        }
        loadCategories(this.versionId, this.subjectId);
    }

    /**
     * Nothing is shown or requested while versionId is empty. The cache file name is built from
     * the user, type and versionId, so each version has its own cached list.
     */
    protected void loadCategories(String parentId, String parentType) {
        if (StringUtils.isEmpty(versionId)) {
            return;
        }

        // Show the cached categories first, then refresh them from the server.
        final String userId = getCurrentUserId();
        String fileName = CategoryRequestManager.buildFileName(userId, null, null, null, type, versionId, null, null);
        CategoryResp r = Utility.readCacheFile(getActivity(), userId, fileName, CategoryResp.class);
        List<CategoryResp.Category> categories = null;
        if (r != null && r.getCode() == 1) {
            categories = r.getCategorys();
        }
        // A missing cache file or a non-1 code clears the list, so rows from another version do
        // not stay on screen while the request runs.
        setCategories(categories);

        showProgressDialog();
        // The reply comes back through the weak-reference listener to handleResponse, which
        // dismisses the progress dialog opened just above.
        new CategoryRequestManager(getActivity()).getVersionCategoryList(userId, parentId, 0L, isSelectable(), type, true, new WeakRefResponseListener(this));
    }

    protected void forwardResult(Intent data) {
        // The host activity must be a ChapterChooseMainTab, or this cast throws; a null activity
        // after detaching is simply ignored.
        ChapterChooseMainTab context = (ChapterChooseMainTab) getActivity();
        if (context == null) {
            return;
        }
        context.returnResult(data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Cancelled or failed results go to the base class; only OK results for the two request
        // codes used in onItemClick are forwarded.
        if (Activity.RESULT_OK != resultCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 40961:
            case 45056:
                forwardResult(data);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here, since containsKey is called on them without a null check.
        Bundle args = getArguments();
        if (args.containsKey("selected_ids_in")) {
            mSelectedIds = args.getStringArrayList("selected_ids_in");
        }
        subjectId = args.getString("subject_id");
        // A type already set beforehand is kept; the argument fills it only when it is empty.
        if (StringUtils.isEmpty(type)) {
            type = args.getString("type");
        }
        mGroupNumber = args.getString("group_number");
        if (args.containsKey("message_type")) {
            messageType = args.getString("message_type");
        }

        if (args.containsKey("is_selected")) {
            mSelected = args.getBoolean("is_selected", false);
        }
        // A version set earlier through updateVersion is kept instead of the argument.
        if (StringUtils.isEmpty(versionId)) {
            versionId = args.getString("version_id");
        }
        if (args.containsKey("parent_id")) {
            parentId = args.getString("parent_id");
        }
        if (args.containsKey("parent_type")) {
            parentType = args.getString("parent_type");
        }
        // Registration also happens in onViewCreated; the null check in registerResourceBroadcast
        // makes the second call do nothing, and after onDestroyView unregisters, the next
        // onViewCreated registers again.
        registerResourceBroadcast();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterResourceBroadcast();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Header rows are ignored: with one header, a tap at position 0 gives p = -1 and
            // returns.
            int p = position - (((ListView) parent).getHeaderViewsCount());
            if (p < 0) {
                return;
            }
        }
        CategoryResp.Category c = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (c != null && c.getId() != null) {
            Intent intent;
            int requestCode;
            // For this message type, an unselected mode starts ResourceLibMessage without a
            // result, with parent info added only when both parentId and parentType are present;
            // selected mode asks for a result with code 45056.
            if ("1072".equals(messageType)) {
                intent = ResourceLibMessage.createIntent(getActivity(), String.valueOf(c.getId()), c.getName(), type);
                if (!StringUtils.isEmpty(mGroupNumber)) {
                    ResourceLibMessage.setGroupNumber(intent, mGroupNumber);
                }
                if (!mSelected) {
                    if (!StringUtils.isEmpty(parentId) && !StringUtils.isEmpty(parentType)) {
                        ResourceLibMessage.setParentInfo(intent, parentId, parentType);
                    }
                    startActivity(intent);
                    return;
                }
                ResourceLibMessage.setSelected(intent, true);
                requestCode = 45056;
            } else {
                // Any other message type opens SelectPraxisList with the ids already chosen, and
                // its OK result comes back under 40961.
                intent = SelectPraxisList.createIntent(getActivity(), String.valueOf(c.getId()), c.getName(), mGroupNumber, mSelectedIds);
                SelectPraxisList.setType(intent, type);
                requestCode = 40961;
            }
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mDataLoaded) {
            loadCategories(versionId, subjectId);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (ListView) view.findViewById(R.id.list);

        // The default empty view is shown while the adapter has no rows, for example after a cache
        // miss.
        UIAction.setEmptyViewDefault(mListView, getActivity(), null);

        mListView.setAdapter(getCategoryAdapter());
        mListView.setOnItemClickListener(this);
        registerResourceBroadcast();
    }

    /**
     * Created lazily so setCategories and onViewCreated share one adapter, whichever of them runs
     * first.
     */
    protected CategoryListAdapter getCategoryAdapter() {
        if (mAdapter == null) {
            mAdapter = new CategoryListAdapter(getActivity());
            mAdapter.setShowArrow(true);
        }
        return mAdapter;
    }

    protected int getListLayoutId() {
        return R.layout.list_view;
    }


    /**
     * This class always returns true; the value controls both the count display and the flag sent
     * with the category request.
     */
    protected boolean isSelectable() {
        return true;
    }
}
