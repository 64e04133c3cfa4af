/*
 * Loads mistake-answer categories from the server and lets the user pick one, returning its id to
 * the caller as the "category_id" extra. onActivityCreated shows the progress bar and sends the
 * request; onResponse, for request id 4373, hides the bar, puts an "all" entry carrying count3 in
 * front of a non-empty list, and hands the list to showCategories, which toggles the empty view
 * and expands every group. The adapter draws group 0 as a selectable row with a count and every
 * later group as a section header whose children are the pickable rows. Group clicks are consumed,
 * so only group 0 or a child click produces a result.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.List;

/**
 * 练习题分类界面
 * 1.获取练习题的分类.
 * 2.将选择的分类id传递给调用者．
 */
@FragmentName("PraxisMistakeAnswerCategoryFragment")
public class PraxisMistakeAnswerCategoryFragment extends BaseFragment implements View.OnClickListener,
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

	/**
	 * Created lazily on the application context by getRequestService.
	 */
	private PraxisRequestService categoryService;
    private CategoryExpandableAdapter categoryAdapter;
    private ExpandableListView expandList;
    private View emptyView;
    private ProgressBar progressBar;

    private PraxisRequestService getRequestService() {
        if (categoryService == null) {
            categoryService = new PraxisRequestService(getActivity().getApplicationContext());
        }
        return categoryService;
    }

	/**
	 * Layout holding the expandable list, empty view and progress bar that initViews looks up.
	 */
	@Override
	@Nullable
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.praxis_mistake_answer_category_view, container, false);
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

    private void initViews(View view) {
        UIAction.setTitleRes(this, R.string.filter_site_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        expandList = (ExpandableListView) view.findViewById(R.id.expand_list);
        categoryAdapter = new CategoryExpandableAdapter(getActivity());
        expandList.setAdapter(categoryAdapter);

        expandList.setOnChildClickListener(this);
        expandList.setOnGroupClickListener(this);
        emptyView = view.findViewById(R.id.empty_view);
        progressBar = (ProgressBar) view.findViewById(R.id.load_progress);
        // The bar is shown as soon as the views exist; onActivityCreated shows it again before the
        // request.
        ViewUtil.setVisibleIfHidden(progressBar);
    }

    /**
     * Null or empty input shows the empty view and hides the list, leaving whatever the adapter
     * held before.
     */
    private void showCategories(List<CategoryResp.Category> categories) {
        if (categories == null || categories.isEmpty()) {
            ViewUtil.setVisibleIfHidden(emptyView);
            ViewUtil.hideIfVisible(expandList);
            return;
        }
        ViewUtil.hideIfVisible(emptyView);
        ViewUtil.setVisibleIfHidden(expandList);
        categoryAdapter.setCategories(categories);
        categoryAdapter.notifyDataSetChanged();
        // Every group is expanded so children show without tapping; because onGroupClick returns
        // true, they cannot be collapsed by a tap.
        int size = categoryAdapter.getGroupCount();
        for (int i = 0; i < size; i++) {
            expandList.expandGroup(i);
        }
    }

	@Override
	public void onResponse(Response response) {
		if (!isAdded()) {
			return;
		}
        // Hidden for every reply that reaches here, including ones with other request ids.
        ViewUtil.hideIfVisible(progressBar);
		int requestId = response.getRequestInfo().getRequestId();
		if (requestId != 4373) {
			super.onResponse(response);
			return;
		}
        CategoryResp resp = (CategoryResp) response.getData();
        List<CategoryResp.Category> categories = null;
        // Code 1 counts as success; otherwise the message is shown and categories stays null,
        // which shows the empty view.
        if (resp != null && resp.getCode() == 1) {
            categories = resp.getCategorys();
            if (categories != null && !categories.isEmpty()) {
                // Synthetic entry with no id, so picking it returns "". Example: server list [A,
                // B] with count3 7 becomes [All(7), A, B].
                CategoryResp.Category allCategory = new CategoryResp.Category();
				allCategory.setName(getString(R.string.all));
                allCategory.setCount(resp.getCount3());
                // Inserted into the server's list in place, at position 0 where the adapter and
                // onGroupClick expect it.
                categories.add(0, allCategory);
            }
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
        showCategories(categories);
	}

	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
                break;
            }
        }
	}

    /**
     * 刷新
     */
    private void loadData() {
        ViewUtil.hideIfVisible(emptyView);
        ensureHandler();
        getRequestService().getMistakeAnswerCategory(new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewUtil.setVisibleIfHidden(progressBar);
        loadData();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        CategoryResp.Category category = categoryAdapter.getChild(groupPosition, childPosition);
        onCategorySelected(category);
        // Returning false leaves the list's default child-click handling in place.
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Only group 0, the "all" entry after a successful load, selects; true consumes every
        // group click, so section headers neither select nor collapse.
        if (groupPosition == 0) {
            CategoryResp.Category category = categoryAdapter.getGroup(groupPosition);
            onCategorySelected(category);
        }
        return true;
    }

    private void onCategorySelected(CategoryResp.Category category) {
        Intent intent = new Intent();
		// A null id becomes ""; for example id 12 becomes "12". The intent is passed to
		// setResultAndFinish.
		intent.putExtra("category_id", category.getId() != null ? String.valueOf(category.getId()) : "");
        setResultAndFinish(intent);
    }

    public class CategoryExpandableAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;
        private List<CategoryResp.Category> categories;

        public CategoryExpandableAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setCategories(List<CategoryResp.Category> categories) {
            this.categories = categories;
            notifyDataSetChanged();
        }

        @Override
        public CategoryResp.Category getChild(int groupPosition, int childPosition) {
            // Only called for positions within getChildrenCount, which is 0 when the child list is
            // null.
            return categories.get(groupPosition).getChilds().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are all 0; hasStableIds returns false, matching this.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            CategoryViewHolder holder;
            if (convertView == null) {
                holder = new CategoryViewHolder();
                convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
                holder.keyView = (TextView) convertView.findViewById(R.id.key);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }
            CategoryResp.Category child = getChild(groupPosition, childPosition);
            holder.keyView.setText(StringUtils.emptyIfNull(child.getName()));
			// A null count shows as "0".
			int count = child.getCount() != null ? child.getCount() : 0;
			holder.valueView.setText(String.valueOf(count));
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Null children count as none, so the "all" entry and childless sections show no rows.
            List<CategoryResp.Category> childs =  categories.get(groupPosition).getChilds();
            return childs == null ? 0 : childs.size();
        }

        @Override
        public CategoryResp.Category getGroup(int groupPosition) {
            return categories.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // categories is null before the first successful load, giving zero groups.
            return categories == null ? 0 : categories.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            CategoryViewHolder holder;
            if (convertView == null) {
                holder = new CategoryViewHolder();
                // Groups use their own layout; the holder class is shared with child rows, which
                // fill only key and value.
                convertView = inflater.inflate(R.layout.list_filter_category_item, parent, false);
                holder.parentItemView = convertView.findViewById(R.id.pref_parent);
                holder.keyView = (TextView) convertView.findViewById(R.id.key);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                holder.sectionParentView = convertView.findViewById(R.id.section_parent);
                holder.sectionTitleView = (TextView) convertView.findViewById(R.id.section_title);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }
            CategoryResp.Category group = getGroup(groupPosition);
            // Group 0 shows the item row with its count and hides the section header; later groups
            // do the reverse and clear the unused texts, since recycled views may carry old text.
            if (groupPosition == 0) {
                ViewUtil.setVisibleIfHidden(holder.parentItemView);
                ViewUtil.hideIfVisible(holder.sectionParentView);
                holder.keyView.setText(StringUtils.emptyIfNull(group.getName()));
				int count = group.getCount() != null ? group.getCount() : 0;
				holder.valueView.setText(String.valueOf(count));
                holder.sectionTitleView.setText("");
            } else {
                ViewUtil.hideIfVisible(holder.parentItemView);
                ViewUtil.setVisibleIfHidden(holder.sectionParentView);
                holder.sectionTitleView.setText(StringUtils.emptyIfNull(group.getName()));
                holder.keyView.setText("");
                holder.valueView.setText("");
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * One holder serves both layouts; views missing from a layout stay null.
         */
        class CategoryViewHolder {
            //parent
            public View parentItemView;
            public TextView keyView;
            public TextView valueView;
            //section 行
            public View sectionParentView;
            public TextView sectionTitleView;
        }
    }
}
