/*
 * Category picker that returns the chosen category's id and name. When select_type is TYPE_ALL,
 * categories come from cached rating data for the parent group; otherwise they are fetched from
 * the server. Server categories are grouped under their parent names, which sit in the list as
 * plain strings. CategoryAdapter draws strings as section headers and categories as rows, and
 * setAdapterData feeds both paths into the one adapter.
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
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupEvaluateManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.RatingData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类选择
 */
@FragmentName("OblaNoSelectCategoryFragment")
public class OblaNoSelectCategoryFragment extends TitleListFragment {

    private String parentGroupNumber;
    private String subTitle;
    /**
     * Compared with TYPE_ALL to choose the data source. It defaults to 0, which loads from the
     * server.
     */
    private int selectType;

    /**
     * Created when the first data arrives and then kept; later data only swaps its items.
     */
    private CategoryAdapter adapter;

    public static int TYPE_ALL = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            parentGroupNumber = bundle.getString("parent_group_number");
            subTitle = bundle.getString("sub_title");
            selectType = bundle.getInt("select_type", 0);
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.class_rating_select_category_title;
    }

    @Override
    protected int finishActivity() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(subTitle));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        loadCategories();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on list header views are ignored; only positions past the headers map to items.
        if ((parent instanceof ListView) && (position - ((ListView) parent).getHeaderViewsCount() < 0)) {
            return;
        }

        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (category != null) {
            Long categoryId = category.getId();
            // A category without an id cannot be returned, so the tap is ignored.
            if (categoryId == null) {
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("category_id_long", categoryId);
            intent.putExtra("category_name", category.getName());
            setResultAndFinish(intent);
        }
    }

    protected void loadCategories() {
        // Any value other than TYPE_ALL fetches from the server, and the reply arrives in
        // handleResponse.
        if (selectType != TYPE_ALL)
            new GroupEvaluateManager(getActivity().getApplicationContext()).getRatingCategoryList(getCurrentUserId(), parentGroupNumber, new WeakRefResponseListener(this));
        else {
            RatingData ratingData;
            ratingData = Utility.readCache(getActivity(), this.getCurrentUserId(), RatingData.class, this.parentGroupNumber, String.valueOf(4871)
            );
            // Without cached data nothing is loaded and the list stays empty.
            if (ratingData == null || ratingData.ratingRecord == null)
                return;
            List list = CollectionFactory.newList();
            List<RatingData.RatingItem> ratingItems = ratingData.ratingRecord.ratingItems;
            // When the cached item list is empty, the adapter is not touched.
            if (Utility.isNotEmpty(ratingItems)) {

                for (RatingData.RatingItem r : ratingItems) {
                    // Only rated items become selectable categories, carrying their id and name.
                    // This path adds no section headers.
                    if (r.rating != null) {
                        CategoryResp.Category c = new CategoryResp.Category();
                        c.setId(r.id);
                        c.setName(r.name);
                        list.add(c);

                    }
                }
                setAdapterData(list);
            }
        }
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 4868:
                CategoryResp resp = (CategoryResp) response.getData();
                // A failed reply shows the server's message. An empty category list leaves the
                // current list as it is.
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                ArrayList<CategoryResp.Category> categoryList = resp.getCategorys();
                if (categoryList == null || categoryList.isEmpty()) {
                    return;
                }

                buildCategoryList(resp);
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    protected void buildCategoryList(CategoryResp resp) {
        List<CategoryResp.Category> parentCategory = resp.getParents();
        List<CategoryResp.Category> categoryList = resp.getCategorys();
        List<Object> list = null;
        // Headers are built only when both categories and parents are present; otherwise the plain
        // category list is shown.
        if (categoryList != null && !categoryList.isEmpty()) {
            if (parentCategory != null && !parentCategory.isEmpty()) {
                list = new ArrayList<>();
                String lastId = null;
                String pId;
                for (CategoryResp.Category category : categoryList) {
                    if (category != null) {
                        pId = category.getParentId();
                        // A header is inserted when the parent id differs from the previous
                        // category's, so only consecutive runs are grouped. Example: A and B under
                        // parent 10 named "Fruit" and C under parent 20 named "Veg" give "Fruit",
                        // A, B, "Veg", C. The order 10, 20, 10 would repeat "Fruit".
                        if (pId != null && !pId.equals(lastId)) {
                            for (CategoryResp.Category category2 : parentCategory) {
                                // Parent ids are strings, so they are compared with the parent's
                                // id as text. A parent id with no match adds no header but still
                                // becomes lastId.
                                if (category2 != null && pId.equals(String.valueOf(category2.getId()))) {
                                    list.add(StringUtils.nullToEmpty(category2.getName()));
                                    break;
                                }
                            }
                        }
                        lastId = pId;
                    }
                    // Null categories are added too, and the adapter shows them as empty rows.
                    list.add(category);
                }
            }
        }

        setAdapterData(list != null ? list : categoryList);
    }

    private void setAdapterData(List<?> data) {
        // The first call creates the adapter and attaches it to listView; later calls replace the
        // items and refresh.
        if (adapter == null) {
            adapter = new CategoryAdapter(getActivity());
            adapter.setItems(data);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(data);
            adapter.notifyDataSetChanged();
        }
    }

    class CategoryAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public CategoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        protected int getDividerRes(int position, boolean isThemeHeader) {
            // The last row is drawn without a divider.
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            }
            return super.getDividerRes(position, isThemeHeader);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            GridItemViews.ItemViewHolder holder = null;
            GridItemViews.SectionViewHolder sectionViewHolder;
            String text;
            View view;
            // Type 1 rows use the key layout with the arrow hidden. Type 0 rows show the section
            // header string.
            if (type != 0) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.pref_item_key_a, parent, false);
                    holder = new GridItemViews.ItemViewHolder();
                    convertView.setTag(holder);
                    holder.keyText = (TextView) convertView.findViewById(R.id.key);
                    view = convertView.findViewById(R.id.arrow);
                    view.setVisibility(View.GONE);
                } else {
                    holder = (GridItemViews.ItemViewHolder) convertView.getTag();
                }

                CategoryResp.Category category = (CategoryResp.Category) getItem(position);
                if (category == null) {
                    return convertView;
                }

                text = StringUtils.nullToEmpty(category.getName());
                holder.keyText.setText(text);
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                    sectionViewHolder = new GridItemViews.SectionViewHolder();
                    convertView.setTag(sectionViewHolder);
                    sectionViewHolder.bindView(convertView);
                } else {
                    sectionViewHolder = (GridItemViews.SectionViewHolder) convertView.getTag();
                }

                text = (String) getItem(position);
                sectionViewHolder.title.setText(text);
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // Strings, which are parent names, become sections. Everything else, including null,
            // becomes an item row.
            return getItem(position) instanceof String ? 0 : 1;
        }
    }
}
