package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UnreadCountManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.MediaResp2;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * The home page of the OEM main screen: the user's groups, each with its unread count.
 * Subclasses choose the rows' layout and what a banner opens; a tapped group opens its page.
 */
public abstract class BaseHomeFragment extends BaseListFragment<GroupListLoader.GroupEntry>
        implements LoaderManager.LoaderCallbacks<ArrayList<GroupListLoader.GroupEntry>> {

    private static final int GROUPS_LOADER = 1;

    /** The groups shown, or null before they are loaded. */
    protected ArrayList<GroupListLoader.GroupEntry> items;
    /** The group the user picked last. */
    protected GroupListLoader.GroupEntry selectedItem;
    /** The newest message of each group, by group. */
    protected HashMap<String, UnreadCountManager.UnreadDetail> latestMessages = new HashMap<String, UnreadCountManager.UnreadDetail>();
    /** The unread messages of each group, by group number. */
    protected HashMap<String, Integer> unreadCounts;
    /** The things to do of each group, by group number; none until a subclass asks for them. */
    protected HashMap<String, Integer> todoCounts;
    /** Sends the home page's server calls; made by the subclass that needs it. */
    protected GroupManager requestSender;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onInitData();
    }

    /** Starts loading the groups. */
    protected void onInitData() {
        getLoaderManager().initLoader(GROUPS_LOADER, null, this);
    }

    /** The groups shown, or null before they are loaded. */
    public List<GroupListLoader.GroupEntry> getItems() {
        return items;
    }

    /** The groups were loaded: they are shown. */
    protected void onItemsChanged(ArrayList<GroupListLoader.GroupEntry> groupList) {
        setData2(groupList);
    }

    /** Told after the groups are shown. */
    protected void onListChanged(ArrayList<GroupListLoader.GroupEntry> groupList) {
    }

    /** A group's row was tapped: it becomes the selected group and its page opens with it. */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        selectedItem = (GroupListLoader.GroupEntry) adapter.getItem(position);
        if (selectedItem == null) {
            return;
        }
        Intent intent = OEMMainActivity.newIntent(getActivity(), true);
        intent.putExtra("json", GsonUtil.getGson().toJson(selectedItem));
        startActivity(intent);
    }

    /** A banner item was tapped; nothing opens here. */
    public void onItemClick8(MediaResp2.MediaItem item) {
    }

    /** The title's right image was tapped; nothing opens here. */
    protected void onRightImageClicked(View v, int id) {
    }

    protected View inflateLayout(int layoutId) {
        return LayoutInflater.from(getActivity()).inflate(layoutId, recyclerView, false);
    }

    /**
     * The answer cached for the user under the key parts.
     *
     * @param parts the user id, then the parts of the key
     */
    protected <T> T obtainHelper(Class<T> type, String[] parts) {
        String[] columns = new String[parts.length - 1];
        System.arraycopy(parts, 1, columns, 0, columns.length);
        return Utility.readCache(getActivity(), parts[0], type, columns);
    }

    /**
     * A group's row: its name, its cover (the type's default cover until the logo loads) and whether
     * it has unread messages (the counts loaded with the groups).
     */
    @Override
    public void convertItem(BaseRVHolderWrapper helper, GroupListLoader.GroupEntry item) {
        helper.setText(R.id.name, StringUtils.nullToEmpty(item.getName()));
        ImageLoader.loadImageWithDefault(getActivity(), item.getLogo(), (ImageView) helper.getView(R.id.avatar),
                UIAction.getDefaultCoverRes(item.getType()));
        Integer unread = unreadCounts == null ? null : unreadCounts.get(item.getNumber());
        helper.setText(R.id.hint, getString(unread != null && unread > 0 ? R.string.has_newest_mess : R.string.do_not_has_newest_mess));
    }

    @Override
    public Loader<ArrayList<GroupListLoader.GroupEntry>> onCreateLoader(int id, Bundle args) {
        return new GroupListLoader(getActivity(), getCurrentUserId(), null, null);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<GroupListLoader.GroupEntry>> loader, ArrayList<GroupListLoader.GroupEntry> data) {
        items = data == null ? new ArrayList<GroupListLoader.GroupEntry>() : data;
        ArrayList<String> numbers = new ArrayList<String>();
        for (GroupListLoader.GroupEntry entry : items) {
            numbers.add(entry.getNumber());
        }
        Context context = getActivity();
        unreadCounts = UnreadCountManager.queryUnreadByGroupNumbers(context, getCurrentUserId(), numbers, null, null)
                .getCounts();
        onItemsChanged(items);
        onListChanged(items);
        // the messages tab's sessions, loaded before the groups came, reload to add a row for each group
        context.getContentResolver().notifyChange(ClassTreeContract.IsUris.isUri, null);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<GroupListLoader.GroupEntry>> loader) {
        items = null;
    }
}
