/*
 * Shows categories grouped under campus section headers and returns the tapped category to the
 * caller as JSON. When the activity is created, it looks up the group by number to find its parent
 * id. It then fills the list from a cached category response if one with code 1 exists, and
 * requests fresh categories if a parent id was found. Both the cache and the reply to request 1296
 * pass through loadCategories, which flattens each campus into a header row followed by its
 * categories. The context field is set in onViewCreated and must be set before onActivityCreated
 * builds the adapter.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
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
import java.util.List;

@FragmentName("SelectHandOverPostTypeFragment")
public class SelectHandOverPostTypeFragment extends SelectCommendGroupFragment{
    /**
     * Set from getActivity() in onViewCreated; onActivityCreated runs after it and uses this value
     * to build the adapter and read the cache.
     */
    private Context context;
    private SelectHandOverPostTypeFragment.CategoryAdapter adapter;

    /**
     * Renders two row kinds chosen by getItemViewType: section headers (type 0) and category rows
     * (type 1); dividers are turned off in the constructor.
     */
    private class CategoryAdapter extends DividerListAdapter {
        private LayoutInflater inflater;

        public CategoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            setDividersEnabled(false);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int itemViewType) {
            // getItemViewType reads the same item to pick the type, so the holder found in a
            // recycled view matches the layout inflated for that type.
            CategoryResp.Category category = (CategoryResp.Category)getItem(position);
            TextView nameView;
            switch (itemViewType) {
                // A section header uses the section layout, and only its title view is filled.
                case 0:
                    GridItemViews.SectionViewHolder holder3;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        holder3 = new GridItemViews.SectionViewHolder();
                        holder3.initViews(convertView);
                        convertView.setTag(holder3);
                    } else {
                        holder3 = (GridItemViews.SectionViewHolder) convertView.getTag();
                    }
                    nameView = holder3.titleView;
                    break;
                // A category row hides the arrow on every bind, including when the view is
                // recycled.
                case 1:
                    GridItemViews.ItemViewHolder2 holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
                        holder = new GridItemViews.ItemViewHolder2();
                        holder.itemView = convertView.findViewById(R.id.item);
                        holder.keyView = (TextView) convertView.findViewById(R.id.key);
                        holder.valueView = (TextView) convertView.findViewById(R.id.value);
                        holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.ItemViewHolder2) convertView.getTag();
                    }
                    holder.arrowView.setVisibility(View.GONE);
                    nameView = holder.keyView;
                    break;
                default:
                    return convertView;
            }

            // Both row kinds share this step: only the name text is bound.
            nameView.setText(StringUtils.nullToEmpty(category.getName()));
            return convertView;
        }

        /**
         * Any category whose group id is empty is drawn as a section header; all others are type
         * 1.
         */
        @Override
        public int getItemViewType(int position) {
            CategoryResp.Category category = (CategoryResp.Category)getItem(position);
            if (StringUtils.isEmpty(category.getGroupId())) {
                return 0;
            }
            return 1;
        }
    }
    @Override
    public  int getMode(){
        return 1;
    }

    @Override
    protected int getTitleResId(){
        return R.string.publish_hand_over_post;
    }

    /**
     * Flattens the campus list into one row list: for each campus, a new Category holding only its
     * getName2() value as a header, followed by that campus's categories in order. Example: campus
     * A with [x, y] and campus B with none give rows A, x, y, B. A null or empty campus list
     * returns early and leaves the current rows in place, so an empty reply does not clear a
     * cached list.
     */
    private void loadCategories(CategoryResp categoryResp) {
        List<CategoryResp.CampusInfo> groups = categoryResp.getCampus();
        if (groups == null || groups.isEmpty()) {
            return;
        }
        ArrayList<CategoryResp.Category> list = new ArrayList<CategoryResp.Category>();
        for (CategoryResp.CampusInfo category : groups) {
            String sectionName = category.getName2();
            CategoryResp.Category r = new CategoryResp.Category();
            r.setName(sectionName);
            list.add(r);
            ArrayList<CategoryResp.Category> grouplist = category.getCategorys();
            if (grouplist != null && !grouplist.isEmpty()) {
                for (CategoryResp.Category group : grouplist){
                    list.add(group);
                }
            }
        }
        // Replaces all rows, so the network result overwrites the cached one shown earlier.
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * The code check comes before the request-id switch, so a failed response for any request, not
     * just 1296, is reported here instead of reaching the base class.
     */
    @Override
    protected void handleResponse(Response response){
        BaseResp baseResp = (BaseResp) response.getData();
        if (baseResp != null && baseResp.getCode() == 1) {
            switch (response.getRequestInfo().getRequestId()) {
                case 1296:
                    // This is the same object as baseResp, read as the category response type.
                    CategoryResp categoryResp = (CategoryResp)response.getData();
                    loadCategories(categoryResp);
                    break;
                default:
                    super.handleResponse(response);
                    break;
            }
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CategoryRequestManager categoryManager = new CategoryRequestManager(getActivity().getApplicationContext());
        // The group's parent id keys both the cache file and the request; without a matching group
        // it stays null.
        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(context, ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        String userId = getCurrentUserId();
        String parentId = null;
        if (groupInfo != null) {
            parentId = groupInfo.getPId();
        }
        adapter = new SelectHandOverPostTypeFragment.CategoryAdapter(context);

        listView.setAdapter(adapter);
        // The cache file name is built from user id, group number and parent id, so each
        // combination has its own cached list.
        String fileName = CategoryRequestManager.buildFileName(userId, groupNumber, parentId, null, null, null, null, null);
        CategoryResp categoryResp1 = Utility.readCacheFile(context, userId, fileName, CategoryResp.class);
        // A cached copy is shown only if it was saved with code 1, which gives rows before the
        // network reply arrives.
        if (categoryResp1 != null && categoryResp1.getCode() == 1) {
            loadCategories(categoryResp1);
        }
        // Without a parent id no request is made, and the list shows only cached data, if there is
        // any.
        if (parentId != null) {
            ensureHandler();
            categoryManager.getHandOverPostType(parentId, userId, groupNumber, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Positions count list header views first; with one header view, position 0 gives -1
            // and the tap is ignored.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        // A row without an id returns no result and leaves the screen open.
        if (category == null || category.getId() == null) {
            return;
        }

        Intent intent = new Intent();
        // The chosen category goes back to the caller as JSON under the "text" extra.
        intent.putExtra("text", category.toJson());
        setResultAndFinish(intent);
    }

    @Override
    public  void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        // The inherited right title button is hidden on this screen.
        rightButton.setVisibility(View.GONE);
    }
}
