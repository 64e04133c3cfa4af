/*
 * Shows the product categories of the company-level group above the current group, and opens a
 * category screen on tap. onActivityCreated finds the group by number, takes its parent id, then
 * finds the group under that parent with user type "5" and uses its number. If any step is
 * missing, the list stays empty and no request is made. It then shows the cached category list and
 * requests updates, passing the cache's ts, and the response refreshes the rows through
 * showCategory.
 */
package cn.soldalix.architecture.crm;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter3;
import cn.soldalix.groups.ui.fragment.BaseListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/** CRM产品分类切换页面
*/
@FragmentName("SelectCrmProductFragment")
public class SelectCrmProductFragment extends BaseListFragment<CategoryResp.Category> {
    private String groupId;
    private String groupType;
    private String groupNumber;
    private String groupName;

    /**
     * A null or empty category list leaves the current rows in place, so a response with no
     * categories does not clear rows shown from the cache.
     */
    private void showCategory(@NonNull CategoryResp response) {
        List<CategoryResp.Category> data = response.getCategorys();
        if (data != null && !data.isEmpty()) {
            BaseListAdapter3<CategoryResp.Category> adapter = getAdapter();
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected CharSequence getItemText(CategoryResp.Category category) {
        return category.getName();
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Request 1280 carries the category list; a code other than 1 shows the server message
            // and leaves the rows unchanged.
            case 1280:
                CategoryResp resp = (CategoryResp) response.getData();
                if (null == resp || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    showCategory(resp);
                }
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();

        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, userId);
        if (null == groupInfo) {
            return;
        }
        String parentId = groupInfo.getPId();
        if (StringUtils.isEmpty(parentId)) {
            return;
        }
        ContentQueries.GroupInfo2 companyInfo = ContentQueries.GroupInfo2.findByPIdUserType(getActivity(), ClassTreeContract.GUris.gUri, parentId, userId, "5");
        if (null == companyInfo) {
            return;
        }
        String companyNumber = companyInfo.getNumber();
        if (StringUtils.isEmpty(companyNumber)) {
            return;
        }

        // The cache file name is built from the company number and flag "54", the same flag the
        // request below is sent with.
        String cacheUser = CategoryRequestManager.buildFileName(userId, companyNumber, null, "54", null, null, null, null);
        CategoryResp response = Utility.readCacheFile(getActivity(), userId, cacheUser,
                CategoryResp.class);
        // ts stays 0 when there is no usable cache or the cache has no timestamp; otherwise the
        // cached ts goes with the request.
        long ts = 0;
        if (response != null && response.getCode() == 1) {
            if (response.getTs() != null) {
                ts = response.getTs();
            }
            showCategory(response);
        }
        ensureHandler();
        CategoryRequestManager manager = new CategoryRequestManager(getActivity().getApplicationContext());
        manager.getCategoryListByGroupAndFlag(userId, ts, "54", companyNumber,
                true, new WeakRefResponseListener(this));
    }

    /**
     * group_number drives the lookup; group_id, group_name and group_type are passed on to the
     * category screen, and group_name also becomes the subtitle.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mBundle = getArguments();
        groupId = mBundle.getString("group_id");
        groupNumber = mBundle.getString("group_number");
        groupName = mBundle.getString("group_name");
        groupType = mBundle.getString("group_type");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions inside header views have no category, so they are skipped, as are categories
        // without an id.
        if ((parent instanceof ListView) && (position - ((ListView) parent).getHeaderViewsCount() < 0)) {
            return;
        }

        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (category == null || category.getId() == null) {
            return;
        }

        // Opens the category screen with the group details plus the category's id and name. No
        // result is set, so this list stays open underneath.
        Intent intent = NormalActivity.createProductCategoryIntent(getActivity(), groupId, groupNumber, groupName, groupType,
                String.valueOf(category.getId()), category.getName());
        startActivity(intent);
    }

    @Override
    protected int getTitleResId() {
        return R.string.crm_product_title;
    }

    @Override
    protected int getLayoutResId() {
        // Uses the sub-list layout for this list.
        return R.layout.pref_sub_list_view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The group name is shown as the subtitle, or left blank when it is absent.
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
    }
}
