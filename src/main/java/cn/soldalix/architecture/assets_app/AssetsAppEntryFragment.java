/*
 * Shows the asset feature categories as a key-only list and opens the matching publishing screen
 * when a row is tapped. Loading is a two-step chain: onActivityCreated requests the categories,
 * the categories response stores them and requests the depot managers, and the depot-manager
 * response decides whether entries "1" and "5" are removed before the list reaches the adapter.
 * The categories field is the state shared between the two responses, so the manager response
 * depends on the category response having come first.
 */
package cn.soldalix.architecture.assets_app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.Iterator;
import java.util.List;

/**
 * 资产功能入口Fragment
 */
@FragmentName("AssetsAppEntryFragment")
public class AssetsAppEntryFragment extends KvRecycleViewFragment<CategoryResp.Category> {

    /**
     * Set only when the category response carries code 1, so it can still be null when the
     * depot-manager response is handled. filterCategories removes items from this same list in
     * place, so the adapter receives the pruned list.
     */
    private List<CategoryResp.Category> categories;

    @Override
    public void convertItem(BaseRVHolderWrapper holder, CategoryResp.Category category) {
        super.convertItem(holder, category);
        // Only the key text is filled in, with the category name; the value used for navigation is
        // not shown.
        holder.setText(R.id.key, category.getName());
    }

    @Override
    protected void handleResponse(Response response) {
        // The depot managers (365) are asked for once the categories (1280) are in, as handling
        // 365 filters and shows them.
        switch (response.getRequestInfo().getRequestId()) {
            case 1280: {
                CategoryResp categoryResp = (CategoryResp) response.getData();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    categories = categoryResp.getCategorys();
                }
                // Sent even when the category response is missing or its code is not 1, so the
                // later depot-manager handling must cope with categories being null.
                new GroupManager(getAppContext()).queryDepotManages(getCurrentUserId(), GroupSessionFacade.getGroupNumber(), getWeakListener());
            }
            break;
            case 365: {
                GroupResp groupResp = (GroupResp) response.getData();
                List<GroupRelationInfo> infos = groupResp.depotManages;
                // When there are no depot managers, entries "1" and "5" are removed and the rest
                // is given to the adapter.
                if (Utility.isEmpty(infos)) {
                    filterCategories(categories);
                    if (Utility.isNotEmpty(categories)) {
                        adapter.setNewData(categories);
                    }
                    return;
                }
                // Becomes true when the current user id equals the user id of any listed depot
                // manager. For example, with managers A and B and current user B, nothing is
                // removed.
                boolean isChief = false;
                for (GroupRelationInfo info : infos) {
                    if (getCurrentUserId().equals(info.getUserId())) {
                        isChief = true;
                        break;
                    }
                }
                // Entries "1" and "5" stay only for a depot manager or for a user whom
                // GroupSessionFacade reports as a manager; every other user loses them.
                if (!isChief) {
                    if (!GroupSessionFacade.isManager()) {
                        filterCategories(categories);
                    }
                }
                // When filtering leaves the list empty, setNewData is not called and the adapter
                // keeps whatever it showed before.
                if (Utility.isNotEmpty(categories)) {
                    adapter.setNewData(categories);
                }
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    /**
     * Uses the iterator's remove so that the list can shrink while it is being walked. A null list
     * is ignored. Because the comparison is written as "1".equals(value), a category whose value
     * is null is kept.
     */
    private void filterCategories(List<CategoryResp.Category> categories) {
        if (categories == null) {
            return;
        }
        for (Iterator<CategoryResp.Category> it = categories.iterator(); it.hasNext(); ) {
            CategoryResp.Category category = it.next();
            String value = category.getValue();
            if ("1".equals(value) || "5".equals(value)) {
                it.remove();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        CategoryRequestManager manager = new CategoryRequestManager(getAppContext());
        // Starts the loading chain; its response is the 1280 case in handleResponse.
        manager.getCategoryListDefault(getCurrentUserId(), 0L, "252", getWeakListener());
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        CategoryResp.Category category = (CategoryResp.Category) adapter.getItem(position);
        // getItem gives null when no item exists at the position, and the tap is then ignored.
        if (category == null) {
            return;
        }
        Intent intent = null;
        String value = category.getValue();
        // Values "1" to "5" each pick one publishing screen and pass it the category name, which
        // that screen shows in its title. Any other value leaves intent null, and nothing is
        // started.
        switch (value) {
            case "1":
                intent = PublishAssetsStorageFragment.newIntent(getActivity(), category.getName());
                break;
            case "2":
                intent = PublishAssetsReturnFragment.newIntent(getActivity(), category.getName());
                break;
            case "3":
                intent = PublishAssetsUseFragment.newIntent(getActivity(), category.getName());
                break;
            case "4":
                intent = PublishAssetsBorrowFragment.newIntent(getActivity(), category.getName());
                break;
            case "5":
                intent = ScrappedAssetsFragment.newIntent(getActivity(), category.getName());
                break;
        }
        if (intent != null) {
            startActivityWithCallback(intent, 49152, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    // Runs for any result code: a refresh broadcast is sent and this entry screen
                    // closes, so the user goes back past it.
                    MGReceiver.sendIntBroadcast("action_refrsh", 0);
                    finishCurrent();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.assets_title);
    }
}
