/*
 * Screen for one place's virtual IoT devices, with a switch-status tab and a mode tab. It opens
 * either with a parent id and a place, or with a group id. In the group case the place is first
 * looked up with request 17676, which sets the parent id and calls loadData again. The status
 * reply 17669 goes through applyStatus, which passes styles to the mode tab and passes sections
 * with categoryMap to the status tab. Three category requests answered as 1280 fill categoryMap,
 * and pendingCount counts the ones outstanding, so the status tab gets its data once both sides
 * are present. At start-up a cached status is applied, with categories read from cache files, and
 * the chosen tab index is kept in AppPrefs.
 */
package cn.soldalix.architecture.viot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.VIotManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.PlacesResp;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.logic.transport.data.VIotPlacesResp;
import cn.soldalix.groups.logic.transport.data.VIotsResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.TabStatePagerAdapter;
import cn.soldalix.groups.ui.base.AbstractMutilTabVpFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.NoScrollViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("VlotsStatusListFragment")
public class VlotsStatusListFragment extends AbstractMutilTabVpFragment {

    /**
     * The injected keys match the extras put by startByPlace and startByGroup, and only one of the
     * two sets is present for a given start.
     */
    @SimpleAutowire("group_id")
    private String mGroupId;

    @SimpleAutowire("parent_id")
    private String mParentId;

    @SimpleAutowire("data")
    private VIotPlacesResp.VIotPlace mVIotPlace;

    @SimpleAutowire("name")
    private String mName;

    private VIotManager placeService;
    private CategoryRequestManager categoryService;
    private List<VIotsResp.VIotSection> viotList;
    /**
     * Keyed by the category types "262", "263" and "264", and filled from cache files or from 1280
     * replies.
     */
    private Map<String, CategoryResp> categoryMap = new HashMap<>();
    private VIotSwitchFragment statusFragment;
    private ViotModelFragment modelFragment;
    /**
     * Comes from mVIotPlace, or, on the group path, from the 17676 reply. getPlaceId parses it.
     */
    private String placeId;
    /**
     * Set to 3 by requestCategories and decremented by one for each 1280 reply.
     */
    private int pendingCount;

    public static void startByPlace(Context context, String parentId, VIotPlacesResp.VIotPlace place) {
        Intent intent = TitleBarFragment.newNormalIntent(context, VlotsStatusListFragment.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("data", place);
        context.startActivity(intent);
    }

    /**
     * 根据学校分组进入，场所由 groupId 查询得到
     * @param context
     * @param groupId
     * @param name
     */
    public static void startByGroup(Context context, String groupId, String name) {
        Intent intent = TitleBarFragment.newNormalIntent(context, VlotsStatusListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("name", name);
        context.startActivity(intent);
    }

    private CategoryRequestManager getCategoryService() {
        if (categoryService == null) {
            categoryService = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return categoryService;
    }

    /**
     * If any non-empty section has type "2", this returns early, so setData below does not run
     * here. The category data is read from cache, or taken from the category responses already
     * received, and otherwise the 1280 responses call setData later.
     */
    private void applyStatus(VIotsResp resp, boolean fromCache) {
        // Stored so a 1280 reply arriving later can still hand the sections to the status tab.
        viotList = resp.getSections();
        List<VIotsResp.VIotStyle> styles = resp.getStyles();
        if (modelFragment != null) {
            modelFragment.setStyles(styles);
        }
        if (statusFragment != null) {
            if (Utility.isNotEmpty(viotList)) {
                for (VIotsResp.VIotSection section : viotList) {
                    if (section != null && !Utility.isEmpty(section.getItems())) {
                        if ("2".equals(section.getType())) {
                            if (fromCache) {
                                loadCategory("262");
                                loadCategory("263");
                                loadCategory("264");
                                return;
                            } else {
                                // Zero means all three categories have arrived. Example: the
                                // status reply comes after two category replies, so pendingCount
                                // is 1 and this is skipped; the third reply brings it to 0 and
                                // calls setData itself.
                                if (pendingCount == 0) {
                                    statusFragment.setData(viotList, categoryMap);
                                }
                                return;
                            }
                        }
                    }
                }
            }
            // Reached when no non-empty section has type "2", so the sections are passed on
            // without waiting for categories.
            statusFragment.setData(viotList, categoryMap);
        }
    }

    private void requestCategories() {
        // Reset before sending, so this load waits for a fresh set of three replies.
        pendingCount = 3;
        getCategoryService().getCategoryNewListByVersion(getCurrentUserId(), 0L, "262", true, new WeakRefResponseListener(this));
        getCategoryService().getCategoryNewListByVersion(getCurrentUserId(), 0L, "263", true, new WeakRefResponseListener(this));
        getCategoryService().getCategoryNewListByVersion(getCurrentUserId(), 0L, "264", true, new WeakRefResponseListener(this));
    }

    private void loadCategory(String category) {
        // The file name is built only from the user and the category, and whatever readCacheFile
        // returns is stored for that category.
        String fileName = CategoryRequestManager.buildFileName(getCurrentUserId(),
                null,
                null,
                category,
                null,
                null,
                null,
                null);
        CategoryResp response = Utility.readCacheFile(getActivity(),
                getCurrentUserId(),
                fileName,
                CategoryResp.class);
        categoryMap.put(category, response);
    }

    @Override
    protected void initViews() {
        // With no parent id the group's name is the title; otherwise the place's name is used.
        setTitleText(StringUtils.emptyIfNull(StringUtils.isEmpty(mParentId) ? mName : mVIotPlace.getName()));
    }

    /**
     * On the group path mVIotPlace is null, so placeId must already be set by the 17676 reply.
     * Long.valueOf(null) throws NumberFormatException.
     */
    public Long getPlaceId() {
        if (mVIotPlace != null) {
            return mVIotPlace.getId();
        }
        return Long.valueOf(placeId);
    }

    public void loadData() {
        showLoadingRes(R.string.loading_data);
        // The group path has no parent id yet, so only the place lookup is sent. Its reply fills
        // the ids and calls this method again, which then takes the else branch.
        if (StringUtils.isEmpty(mParentId)) {
            placeService.getPlaceId(mGroupId, new WeakRefResponseListener(this));
        } else {
            placeService.getVIotsStatus(mParentId, placeId, new WeakRefResponseListener(this));
            requestCategories();
        }
    }

    @Override
    protected List<Fragment> createFragments(NoScrollViewPager viewPager, TabStatePagerAdapter tabAdapter) {
        List<Fragment> compatFragments = new ArrayList<>();
        statusFragment = VIotSwitchFragment.newInstance();
        compatFragments.add(statusFragment);

        modelFragment = ViotModelFragment.newInstance();
        compatFragments.add(modelFragment);
        return compatFragments;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        Object data = response.getData();
        if (requestId == 1280) {
            // The request carries the category type, which tells which of the three replies this
            // is.
            CategoryRequestManager.CategoryData cacheData = (CategoryRequestManager.CategoryData) request.getData();
            CategoryResp response1 = (CategoryResp) response.getData();
            categoryMap.put(cacheData.getType(), response1);
            pendingCount--;
            // Both the categories and the status sections must be present, whichever arrives last.
            if (pendingCount == 0 && viotList != null && statusFragment != null) {
                statusFragment.setData(viotList, categoryMap);
            }
        } else if (requestId == 17669) {
            dismissProgress();
            VIotsResp resp = (VIotsResp) data;
            applyStatus(resp, false);
        } else if (requestId == 17676) {
            dismissProgress();
            PlacesResp resp = (PlacesResp) data;
            // If the reply has no place, progress is hidden and nothing further is loaded.
            if (resp.place != null) {
                // Example: a place with id 5 and schoolId 9 gives placeId "5" and mParentId "9".
                // loadData then asks for the status of ("9", "5") and requests the categories.
                placeId = String.valueOf(resp.place.id);
                mParentId = String.valueOf(resp.place.schoolId);
                loadData();
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    protected void showTabs(List<TabListData.TabItem.TempletInfo> tabs) {
        super.showTabs(tabs);
        // Holds the index saved by onItemClick when a tab was last chosen.
        int modelTab = AppPrefs.getViotModelTab();
        // -1的时候采用默认tab
        if (modelTab != -1) {
            // The first tab is selected by default, so it is cleared before the saved tab is
            // marked.
            tabs.get(0).isSelect = false;
            tabs.get(modelTab).isSelect = true;
            viewPager.setCurrentItem(modelTab, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On the group path placeId stays null until the 17676 reply sets it.
        if (mVIotPlace != null) {
            placeId = String.valueOf(mVIotPlace.getId());
        }
        ensureHandler();
        placeService = new VIotManager(getAppContext());
        loadData();

        List<TabListData.TabItem.TempletInfo> tabs = new ArrayList<>();
        TabListData.TabItem.TempletInfo viotData = new TabListData.TabItem.TempletInfo();
        viotData.name = AppResources.getString(R.string.viot_switch);
        tabs.add(viotData);

        TabListData.TabItem.TempletInfo modelData = new TabListData.TabItem.TempletInfo();
        modelData.name = AppResources.getString(R.string.viot_model);
        tabs.add(modelData);

        showTabs(tabs);
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // The group path has no parent id yet, so there is nothing to look up. The place path,
        // which startByPlace opens, supplies both the parent id and mVIotPlace.
        if (StringUtils.isEmpty(mParentId)) {
            return;
        }
        // Looks up a VIotsResp by the status request id, the parent id and the place id, the same
        // values the status request uses. A result found here is applied with fromCache set, so
        // its categories are read from cache files.
        VIotsResp response = obtainHelper(VIotsResp.class, Integer.toString(17669),
                mParentId, String.valueOf(mVIotPlace.getId()));
        if (response != null) {
            applyStatus(response, true);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Saves the tab position so showTabs can select it the next time this screen opens.
        AppPrefs.setViotModelTab(position);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View ll = findViewInRoot(R.id.ll);
        ll.setVisibility(View.GONE);
    }
}
