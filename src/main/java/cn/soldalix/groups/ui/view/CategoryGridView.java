/*
 * Shows categories in a grid where taps select several of them, up to a maximum count.
 * bindCategories pads the list with empty Category objects so the last row is full, then hands it
 * and the current selection to the inner adapter. The adapter hides every part of a cell whose
 * category has an empty extension. A tap toggles the category's id string in selectedIds, tells
 * the GridListener, and redraws the checkmarks. selectedCount and maxCount come from the caller,
 * and taps do not change them.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.ui.comm_view.ExtendGridView;

import java.util.ArrayList;
import java.util.List;

public class CategoryGridView extends ExtendGridView implements AdapterView.OnItemClickListener {
    private CategoryAdapter adapter;
    private GridListener gridListener;
    /**
     * Compared with maxCount before each addition; only setSelectCount changes it.
     */
    private int selectedCount;
    private int maxCount;
    /**
     * Selected ids as strings of Category.getId(). A list passed to setSelectedIds is changed in
     * place by taps.
     */
    private ArrayList<String>selectedIds;


    public CategoryGridView(Context context) {
        super(context);
        initAdapter(getContext());
    }

    public CategoryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter(getContext());
    }

    public CategoryGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAdapter(getContext());
    }

    public CategoryGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAdapter(getContext());
    }

    private void initAdapter(Context context) {
        setAdapter(getCategoryAdapter());
    }

    private CategoryAdapter getCategoryAdapter() {
        if (adapter == null) {
            adapter = new CategoryAdapter(getContext());
        }

        return adapter;
    }

    /**
     * Pads the caller's list in place. Example: 7 categories in 3 columns leave 7 % 3 = 1, so 2
     * blanks are added for 9 cells. A multiple of numColumns gives emptyCount equal to numColumns,
     * and nothing is added. numColumns must be positive, because zero makes the modulo throw
     * ArithmeticException.
     */
    public void bindCategories(List<CategoryResp.Category> categories, int numColumns) {
        setOnItemClickListener(this);
        setNumColumns(numColumns);

        if (categories != null && !categories.isEmpty()) {
            int lineCount = categories.size() % numColumns;
            int emptyCount = numColumns - lineCount;
            if (emptyCount != numColumns) {
                for (int i = 0; i < emptyCount; i++) {
                    CategoryResp.Category category = new CategoryResp.Category();
                    categories.add(category);
                }
            }
        }
        CategoryAdapter adapter = getCategoryAdapter();
        adapter.setSelected(selectedIds);
        adapter.setItems(categories);
        adapter.notifyDataSetChanged();
    }

    /**
     * Pads like bindCategories but installs the caller's listener in place of this view. Taps then
     * skip the selection logic, and the adapter keeps whatever selection it last received.
     */
    public void bindCategoriesWithListener(List<CategoryResp.Category> categories, int numColumns, OnItemClickListener l) {
        setNumColumns(numColumns);
        setOnItemClickListener(l);

        if (categories != null && !categories.isEmpty()) {
            int lineCount = categories.size() % numColumns;
            int emptyCount = numColumns - lineCount;
            if (emptyCount != numColumns) {
                for (int i = 0; i < emptyCount; i++) {
                    CategoryResp.Category category = new CategoryResp.Category();
                    categories.add(category);
                }
            }
        }
        CategoryAdapter adapter = getCategoryAdapter();
        adapter.setItems(categories);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        GridListener listener = gridListener;
        if (listener == null) {
            return;
        }

        CategoryResp.Category category = (CategoryResp.Category) adapterView.getItemAtPosition(position);
        if (category != null && category.getId() != null) {
            String categoryId = String.valueOf(category.getId());
            if (selectedIds == null) {
                selectedIds = new ArrayList<>();
            }

            if (!selectedIds.contains(categoryId)) {
                int count = selectedCount;
                int max = maxCount;
                // The limit is checked only when adding; removing is always allowed. Example:
                // selectedCount 3 and maxCount 3 call onMaxCountReached and leave the selection as
                // it was. With maxCount left at 0, every addition hits the limit.
                if (count >= max) {
                    listener.onMaxCountReached();
                    return;
                }

                if (!selectedIds.contains(categoryId)) {
                    selectedIds.add(categoryId);
                } else {
                    selectedIds.remove(categoryId);
                }
            } else {
                selectedIds.remove(categoryId);
            }
            // Called for both additions and removals, before the adapter redraws.
            listener.onItemSelected(category);
            adapter.setSelected(selectedIds);
            adapter.notifyDataSetChanged();
        }
    }

    public void setGridListener(GridListener listener) {
        gridListener = listener;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setSelectCount(int countOfSelect) {
        this.selectedCount = countOfSelect;
    }

    public void setSelectedIds(ArrayList<String> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public interface GridListener {
        void onItemSelected(CategoryResp.Category category);

        void onMaxCountReached();
    }

    private class CategoryAdapter extends BaseListAdapter2<CategoryResp.Category> {
        private ArrayList<String> selected;

        public CategoryAdapter(Context context) {
            super(context);
        }

        private void setSelected(ArrayList<String> selected) {
            this.selected = selected;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // Rows are reused through convertView, and the holder is kept as the row's tag.
            ItemHolder holder = null;
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = getInflater().inflate(R.layout.show_category_item, parent, false);
                convertView.findViewById(R.id.item);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            CategoryResp.Category category = getItem(position);
            // Padding cells are recognised by an empty extension, and all three views are hidden
            // so the cell stays blank.
            if (StringUtils.isEmpty(category.getExtension())) {
                holder.icon.setVisibility(View.GONE);
                holder.name.setVisibility(View.GONE);
                holder.checkbox.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.name.setVisibility(View.VISIBLE);
                holder.checkbox.setVisibility(View.VISIBLE);
                ImageLoaderUtils.displayImage(holder.icon, category.getLogo());
                holder.name.setText(StringUtils.nullToEmpty(category.getName()));
                // The checkmark is shown only for ids in the selection; the VISIBLE set just above
                // is overridden here.
                if (selected != null && selected.contains(String.valueOf(category.getId()))) {
                    holder.checkbox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkbox.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        class ItemHolder {
            ImageView icon;
            TextView name;
            ImageView checkbox;
        }
    }
}
