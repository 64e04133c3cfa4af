/*
 * A picker for an asset category. It loads categories from the server: allowed types for a given
 * action type when type is set, or the group's full list otherwise. Reply 1334 is flattened into
 * parent categories, each followed by its children. The flattened list is also cached for the
 * search bar, which filters it by name. Clicking a row that is not a header returns that category
 * as JSON under "text".
 */
package cn.soldalix.architecture.assets_app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionAndContentFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择资产类型
 */
@FragmentName("SelectAssetsTypeFragment")
public class SelectAssetsTypeFragment extends SectionAndContentFragment<CategoryResp.Category>
        implements SearchBar.OnSearchListener {

    /**
     * The full flattened list from the last 1334 reply, kept so search can filter and restore it.
     * It is null until that reply arrives.
     */
    private List<CategoryResp.Category> categories;

    /**
     * When non-empty, loadCategories queries only the allowed types for this asseType in the
     * current group. CreateStorageGoodsFragment passes null.
     */
    @SimpleAutowire("action_type")  String type;

    public static Intent createIntent(Context context, String type){
        Intent intent = NormalActivityIntents.createIntent(context, SelectAssetsTypeFragment.class);
        ArgumentInjector.injectIntent(intent, SelectAssetsTypeFragment.class,type);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.assets_type);

        View addHeader = addHeader(R.layout.search_bar_with_summary);
        (((SearchBar) addHeader.findViewById(R.id.search_bar))).setOnSearchListener(this);

        // The empty view is forced visible until the first reply fills the adapter.
        updateEmptyView();
        View emptyView = adapter.getEmptyView().findViewById(R.id.empty_view);
        emptyView.setVisibility(View.VISIBLE);
    }

    protected void loadCategories(){
        // The two branches differ only in which query runs and what parameters it gets; both use
        // the current group number.
        if (StringUtils.isNotEmpty(type)) {
            Map<String,String> params = new HashMap<>();
            params.put("groupId",GroupSessionFacade.getGroupNumber());
            params.put("asseType",type);
            new CategoryRequestManager(getAppContext()).queryAllowAssemanageTypeList(getCurrentUserId(), params,getWeakListener());
        }else {
            new CategoryRequestManager(getAppContext()).queryAssemanageTypeList(getCurrentUserId(), GroupSessionFacade.getGroupNumber(),getWeakListener());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        loadCategories();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        CategoryResp.Category category = (CategoryResp.Category) adapter.getItem(position);
        // Rows with item type 1 are section headers and are not selectable.
        if (category.getItemType() == 1){
            return;
        }

        Intent intent = new Intent();
        // The caller reads name, parentName and id from this JSON, as CreateStorageGoodsFragment
        // does.
        intent.putExtra("text", category.toJson());
        setResultAndFinish(intent);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, CategoryResp.Category item) {
        helper.setText(R.id.key, StringUtils.nullToEmpty(item.getName()));
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        // Restores the full list, but only after categories have loaded.
        if (Utility.isNotEmpty(categories)) {
            adapter.setNewData(categories);
        }
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String query) {
        // Matching is a case-sensitive substring test, so "desk" does not match "Desk". An empty
        // query matches every named category.
        List<CategoryResp.Category> responseData = categories;
        if (Utility.isEmpty(responseData)) {
            return;
        }
        List<CategoryResp.Category> filterCategories = new ArrayList<CategoryResp.Category>();
        for (CategoryResp.Category category : responseData) {
            if(category.getName() != null) {
                if (category.getName().contains(query)) {
                    filterCategories.add(category);
                }
            }
        }
        // If nothing matches, the previous rows stay on screen rather than the list going empty.
        if (Utility.isNotEmpty(filterCategories)) {
            adapter.setNewData(filterCategories);
        }
    }

    @Override
    public void convertSection(BaseRVHolderWrapper helper, CategoryResp.Category item) {
        helper.setText(R.id.section_title, StringUtils.nullToEmpty(item.getName()));
    }

    @Override
    protected void handleResponse(Response r) {
        int requestCode = r.getRequestInfo().getRequestId();

        switch (requestCode){
            case 1334:
                dismissProgress();
                CategoryResp resp = (CategoryResp) r.getData();
                List<CategoryResp.Category> assetManageTypes = resp.assetManageTypes;
                // Replaced on every reply. Parents are marked type "1" and children type "0", and
                // each parent's children follow it directly. Parent A with children A1 and A2,
                // then parent B with none, gives A, A1, A2, B.
                categories = new ArrayList<>();
                if (Utility.isNotEmpty(assetManageTypes)){
                    for (CategoryResp.Category category : assetManageTypes){
                        category.setType(String.valueOf(1));
                        categories.add(category);
                        List<CategoryResp.Category> childs = category.getChilds();
                        if (Utility.isNotEmpty(childs)){
                            for (CategoryResp.Category category1 : childs){
                                category1.setType(String.valueOf(0));
                            }
                            categories.addAll(childs);
                        }
                    }
                }

                // The list is set even when the reply has no types, which clears the rows shown.
                adapter.setNewData(categories);
                break;
            default:
                super.handleResponse(r);
                break;
        }
    }
}
