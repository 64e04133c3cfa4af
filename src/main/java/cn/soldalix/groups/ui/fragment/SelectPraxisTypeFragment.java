/*
 * Lets the user pick praxis categories grouped under section headers of type "41" or "43", and
 * returns the choice as a CategoryInfoResponse. onActivityCreated first restores the selection
 * saved earlier for this user and group (buildParentMap), then shows the cached category list and
 * requests a refresh stamped with the cache's ts. applyCategories indexes each list it receives
 * and builds a default selection only when none exists yet. Clicks edit selectedIdsByParent, which
 * the adapter shares as its checked map. The confirm button saves the result to UserPrefsCache and
 * returns it as JSON under "text".
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.CategoryInfoResponse;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择实践活动类型
 */
@FragmentName("SelectPraxisTypeFragment")
public class SelectPraxisTypeFragment extends BaseListFragment {

    // Categories of type "41" or "43" are section headers; the others are selectable items under them
    private List<CategoryResp.Category> categories;

    /**
     * Created lazily, so onViewCreated and onActivityCreated attach the same instance.
     */
    private CategoryAdapter adapter;

    /**
     * Together with isMySelf this keys the saved selection, read in buildParentMap and written in
     * onClick.
     */
    private String groupNumber;

    /**
     * When true the current user id is added to the cache key; otherwise an empty string is used.
     */
    private boolean isMySelf;

    /**
     * Shared with the adapter as its checked map, so edits show after notifyDataSetChanged. Ids
     * are stored as String.valueOf of the category id.
     */
    private HashMap<String, ArrayList<String>> selectedIdsByParent;//{parentId:[categoryId]}

    /**
     * For each parent, the id of the first item with an empty value. That item is the parent's
     * default and is dropped when an item with a value is toggled. Entries are only ever added,
     * never reset.
     */
    private HashMap<String, String> valueByParent;

    /**
     * This holds only section headers (type "41" or "43"), keyed by id string. The first entry
     * seen for an id within a list is kept, and each newly applied list replaces the map.
     */
    private HashMap<String, CategoryResp.Category> categoryById;//可作为返回数据

    private CategoryAdapter getCategoryAdapter() {
        if (adapter == null) {
            adapter = new CategoryAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Used for both the cache file name and the request, so the cached and fetched lists come from
     * the same filter.
     */
    private String getTypeFilter() {
        return "41_43";
    }

    /**
     * A missing or empty list changes nothing, so a refresh without items keeps the cached list on
     * screen. Otherwise the list, the indexes and the checked map are refreshed together.
     */
    private void applyCategories(CategoryResp resp) {
        List<CategoryResp.Category> list = resp.getCategorys();
        if (list == null || list.isEmpty()) {
            return;
        }

        this.categories = list;
        indexCategories(list);
        CategoryAdapter adapter = getCategoryAdapter();
        adapter.setItems(list);
        adapter.setCheckedMap(selectedIdsByParent);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns matches in the order of ids, comparing each id with the string form of a category's
     * id. An id matching several entries adds each of them, unknown ids are skipped, and empty
     * input gives an empty list.
     */
    private List<CategoryResp.Category> findCategoriesByIds(ArrayList<String> ids){
        List<CategoryResp.Category> categories = new ArrayList<>();
        if(Utility.isEmpty(ids) || Utility.isEmpty(this.categories)){
            return categories;
        }

        for (String id: ids) {
            for (CategoryResp.Category c: this.categories) {
                if(StringUtils.isEqual(id,String.valueOf(c.getId()))){
                    categories.add(c);
                }
            }
        }
        return categories;
    }

    /**
     * Restores the selection that onClick saved, grouping every stored category id under its
     * parent id. It runs before the first applyCategories, so indexCategories finds a non-empty
     * map and keeps it instead of building defaults.
     */
    protected void buildParentMap(){
        CategoryInfoResponse resp = UserPrefsCache.loadPraxisCategory(
                getActivity(),
                getCurrentUserId(),
                groupNumber,
                isMySelf ? getCurrentUserId() : "");
        if (resp == null){
            return;
        }
        List<CategoryInfoResponse.CategoryInfo> list = resp.getInfos();
        if (list == null || list.isEmpty()){
            return;
        }

        if (selectedIdsByParent == null){
            selectedIdsByParent = new HashMap<>();
        }

        for (CategoryInfoResponse.CategoryInfo info: list){
           List<CategoryResp.Category> listCate = info.getCategories();
            if (listCate == null || listCate.isEmpty()){
                continue;
            }
            for (CategoryResp.Category category: listCate) {
                String parentId = category.getParentId();
                String id = String.valueOf(category.getId());
                if (!selectedIdsByParent.containsKey(parentId)){
                    selectedIdsByParent.put(parentId,new ArrayList<String>());
                }
                selectedIdsByParent.get(parentId).add(id);
            }
        }
    }

    /**
     * Builds categoryById and valueByParent, and the default selection only when none exists yet.
     */
    protected void indexCategories(List<CategoryResp.Category> list) {
        if (list == null || list.isEmpty()) {
            return;
        }

        categoryById = new HashMap<>();
        for (CategoryResp.Category c : list) {
            if ("41".equals(c.getType()) || "43".equals(c.getType())) {
                if (categoryById == null) {
                    categoryById = new HashMap<>();
                }
                String id = String.valueOf(c.getId());
                if (StringUtils.isEmpty(id) || categoryById.containsKey(id)) {
                    continue;
                }
                categoryById.put(id, c);
            } else if (StringUtils.isEmpty(c.getValue())){
                if (valueByParent == null) {
                    valueByParent = new HashMap<>();
                }
                String parentId = c.getParentId();
                String id = String.valueOf(c.getId());
                if (valueByParent.containsKey(parentId)) {
                    continue;
                }
                valueByParent.put(parentId, id);
            }
        }

        // A restored or user-made selection is kept; defaults are built only when the map is null
        // or empty.
        if (selectedIdsByParent != null && !selectedIdsByParent.isEmpty()){
            return;
        }

        // The default selection is every item with a parent id and an empty value, grouped by
        // parent. Example: parent 5 with items 11 (no value) and 12 (value "x") starts as {5:
        // [11]}.
        selectedIdsByParent = new HashMap<>();
        for (CategoryResp.Category c : list) {
            if (!"41".equals(c.getType()) && !"43".equals(c.getType())) {
                String parentId = c.getParentId();
                if (StringUtils.isEmpty(parentId)) {
                    continue;
                }
                String value = c.getValue();
                if(!StringUtils.isEmpty(value)){// 找出所有的平级
                    continue;
                }
                if (!selectedIdsByParent.containsKey(parentId)) {
                    selectedIdsByParent.put(parentId, new ArrayList<String>());
                }
                ArrayList<String> ids = selectedIdsByParent.get(parentId);
                ids.add(String.valueOf(c.getId()));
            }
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.praxis_query_condition;
    }

    /**
     * Request 1280 is the category fetch from onActivityCreated. A failed reply shows the server
     * message and leaves the cached list in place.
     */
    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 1280) {
            CategoryResp resp = (CategoryResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            } else {
                applyCategories(resp);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView.setAdapter(getCategoryAdapter()); // the base set its own adapter

        String userId = getCurrentUserId();
        // The cache file name depends only on the user id and the type filter.
        String name = CategoryRequestManager.buildFileName(userId, null, null, getTypeFilter(),
                null, null, null, null);
        // Must come before applyCategories so that a saved selection beats the defaults.
        buildParentMap();
        CategoryResp localResp = Utility.readCacheFile(getActivity(), getCurrentUserId(), name, CategoryResp.class);
        // ts stays 0 when there is no usable cache; otherwise it carries the cached timestamp,
        // with a null ts also counting as 0.
        long ts = 0;
        if (localResp != null && localResp.getCode() == 1) {
            ts = localResp.getTs() == null ? 0 : localResp.getTs();
            applyCategories(localResp);
        }
        ensureHandler();
        new CategoryRequestManager(getActivity().getApplicationContext())
                .getCategoryListDefault(userId, ts, getTypeFilter(), new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_img_btn:
                // Nothing is saved or returned while there is no selection.
                if (selectedIdsByParent == null || selectedIdsByParent.isEmpty()){
                    return;
                }
                CategoryInfoResponse infoResp = new CategoryInfoResponse();
                List<CategoryInfoResponse.CategoryInfo> list = new ArrayList<>();
                infoResp.setInfos(list);
                // Each parent found in categoryById becomes one CategoryInfo holding the header's
                // id, name and type plus the selected categories under it. Selections under any
                // other parent are left out.
                for (Map.Entry<String, ArrayList<String>> entry : selectedIdsByParent.entrySet()) {
                    String parentId = entry.getKey();
                    if (categoryById == null || !categoryById.containsKey(parentId)){
                        continue;
                    }
                    CategoryResp.Category parentCate = categoryById.get(parentId);
                    if (parentCate == null){
                        continue;
                    }
                    CategoryInfoResponse.CategoryInfo categoryInfo = new CategoryInfoResponse.CategoryInfo();
                    categoryInfo.setId(parentCate.getId());
                    categoryInfo.setName(parentCate.getName());
                    categoryInfo.setType(parentCate.getType());
                    categoryInfo.setCategories(findCategoriesByIds(entry.getValue()));
                    list.add(categoryInfo);
                }
                // Saved under the same keys that buildParentMap reads, so reopening the screen
                // shows this choice.
                UserPrefsCache.savePraxisCategory(getActivity(), getCurrentUserId(),
                        groupNumber,
                        isMySelf ? getCurrentUserId() : "",
                        infoResp);
                Intent intent = new Intent();
                intent.putExtra("text", infoResp.toJsonString());
                setResultAndFinish(intent);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        isMySelf = bundle.getBoolean("my_self", false);
    }

    /**
     * Header-list rows and items with no parent id are ignored.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int headerViewsCount = ((ListView) parent).getHeaderViewsCount();
            if (position - headerViewsCount < 0) {
                return;
            }
        }
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        String parentId = category.getParentId();
        if (StringUtils.isEmpty(parentId)){
            return;
        }
        // An item with an empty value is single choice and replaces everything selected under its
        // parent. Example: {5: [12, 13]} and a click on 11 gives {5: [11]}.
        if (StringUtils.isEmpty(category.getValue())){
            if (selectedIdsByParent == null){
                selectedIdsByParent = new  HashMap<>();
            }
            if (!selectedIdsByParent.containsKey(parentId)) {
                selectedIdsByParent.put(parentId, new ArrayList<String>());
            }
            ArrayList<String> ids = selectedIdsByParent.get(parentId);
            ids.clear();
            String cateId = String.valueOf(category.getId());
            ids.add(cateId);
        }else {
            // An item with a value toggles, after first dropping the parent's default item.
            // Example: {5: [11]} with 11 as the default and a click on 12 gives {5: [12]};
            // clicking 12 again gives {5: []}.
            String lastId = "";
            if (valueByParent != null && valueByParent.containsKey(parentId)){
                lastId = valueByParent.get(parentId);
            }
            if (selectedIdsByParent == null){
                selectedIdsByParent = new  HashMap<>();
            }
            if (!selectedIdsByParent.containsKey(parentId)) {
                selectedIdsByParent.put(parentId, new ArrayList<String>());
            }
            ArrayList<String> ids = selectedIdsByParent.get(parentId);
            if (ids.contains(lastId)){
                ids.remove(lastId);
            }
            String cateId = String.valueOf(category.getId());
            if (ids.contains(cateId)) {
                ids.remove(cateId);
            } else {
                ids.add(cateId);
            }
        }
        // Re-sets the map because it may have just been created above, then redraws the check
        // marks.
        CategoryAdapter adapter = getCategoryAdapter();
        adapter.setCheckedMap(selectedIdsByParent);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        listView.setAdapter(getCategoryAdapter());
    }

    /**
     * Renders the flat list with section rows for header types (view type 0) and checkable rows
     * for the rest (view type 1); getItemViewType decides per item.
     */
    public class CategoryAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        private HashMap<String, ArrayList<String>> checkedMap;

        public CategoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            setDividersEnabled(false);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0: {
                    GridItemViews.SectionViewHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        holder = new GridItemViews.SectionViewHolder();
                        holder.findViews(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.SectionViewHolder) convertView.getTag();
                    }

                    CategoryResp.Category category = (CategoryResp.Category) getItem(position);
                    holder.title.setText(StringUtils.nullToEmpty(category.getName()));
                    break;
                }
                case 1: {
                    GridItemViews.CategoryViewHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.select_list_item, parent, false);
                        holder = new GridItemViews.CategoryViewHolder();
                        holder.findViews(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.CategoryViewHolder) convertView.getTag();
                    }
                    bindCategory(holder, position);
                    break;
                }
            }

            return convertView;
        }

        /**
         * An item is checked only when the list stored for its parent id holds its id string.
         * Every other case sets unchecked explicitly because rows are recycled.
         */
        private void bindCategory(GridItemViews.CategoryViewHolder holder, int position) {
            CategoryResp.Category category = (CategoryResp.Category) getItem(position);
            holder.title.setText(StringUtils.nullToEmpty(category.getName()));
            if (checkedMap == null || checkedMap.isEmpty()){
                holder.checkView.setChecked(false);
                return;
            }

            String parentId = category.getParentId();
            if (!checkedMap.containsKey(parentId)){
                holder.checkView.setChecked(false);
                return;
            }

            ArrayList<String> allIds = checkedMap.get(parentId);
            if (allIds == null || allIds.isEmpty()){
                holder.checkView.setChecked(false);
                return;
            }

            String id = String.valueOf(category.getId());
            boolean isChecked = allIds.contains(id);
            holder.checkView.setChecked(isChecked);
        }

        /**
         * Keeps the reference rather than a copy, so later edits to the map show on the next
         * refresh.
         */
        public void setCheckedMap(HashMap<String, ArrayList<String>> checkedMap) {
            this.checkedMap = checkedMap;
        }

        /**
         * Headers ("41" or "43") use view type 0 and every other type uses view type 1, matching
         * the two cases in getItemView.
         */
        @Override
        public int getItemViewType(int position) {
            CategoryResp.Category category = (CategoryResp.Category) getItem(position);
            String type = category.getType();
            boolean isActivityTypeOrTime = "41".equals(type) || "43".equals(type);
            if (isActivityTypeOrTime) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
