/*
 * Shows a list of categories as a grid of buttons and keeps one category selected. setData
 * installs an inner adapter that is created on first use, gives it the selection and the list, and
 * hides the whole view when the list is null or empty. Each button carries its category as its
 * view tag and sends clicks back to this view's onClick. onClick moves the selection, redraws the
 * grid and passes the category to the registered listener. The selection is matched by category
 * id, not by object identity.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ShopData.CategoryInfo;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.ui.comm_view.ExtendGridView;

import java.util.List;

public class GoodsTypeGridView extends ExtendGridView implements View.OnClickListener {

    private GridAdapter gridAdapter;
    private GoodsTypeListener listener;

    public GoodsTypeGridView(Context context) {
        super(context);
    }

    public GoodsTypeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoodsTypeGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GoodsTypeGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Creates the adapter on first use so that setData and onClick share one instance and its
     * selection state.
     */
    private GridAdapter getGridAdapter() {
        if (gridAdapter == null) {
            gridAdapter = new GridAdapter(getContext());
        }
        return gridAdapter;
    }

    public void setData(List<CategoryInfo> array, CategoryInfo tag) {
        boolean empty = true;
        setInScrollContainer(true);
        if (array != null && !array.isEmpty()) {
            GridAdapter gridAdapter = getGridAdapter();
            setAdapter(gridAdapter);
            // This view handles the button clicks itself, so the adapter routes them to onClick
            // below.
            gridAdapter.setOnItemClickListener(this);
            gridAdapter.setSelectedTag(tag);
            gridAdapter.setItems(array);
            empty = false;
            gridAdapter.notifyDataSetChanged();
        }
        // This only hides the view: a later call with data does not make it visible again.
        if (empty) {
            setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        switch (resId){
            // Only the item button id is handled; getView set that button's tag to the category
            // drawn on it.
            case R.id.btn:
                CategoryInfo tag = (CategoryInfo) v.getTag();
                // Categories without an id are ignored, because getView matches the selection by
                // comparing ids.
                if (tag != null && tag.getId() != null) {
                    GridAdapter gridAdapter = getGridAdapter();
                    gridAdapter.setSelectedTag(tag);
                    gridAdapter.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onTagClick(tag);
                    }
                }
                break;
        }
    }

    public void setListener(GoodsTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the items list by reference (setItems assigns, it does not copy) together with the
     * selected category and the click listener shared by all buttons.
     */
    private class GridAdapter extends BaseAdapter {

        private List<CategoryInfo> items;
        private CategoryInfo selectedTag;
        private LayoutInflater inflater;
        private View.OnClickListener itemClickListener;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setOnItemClickListener(View.OnClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public void setSelectedTag(CategoryInfo tag) {
            selectedTag = tag;
        }

        public void setItems(List<CategoryInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the grid shows no cells before setItems is called.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled item views; each call rewrites text, background, text color,
            // selected state and tag, so nothing from the previously shown item remains.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.goods_type_item, parent, false);
            }
            Button btn = (Button) convertView.findViewById(R.id.btn);
            CategoryInfo tag = (CategoryInfo) getItem(position);
            btn.setText(StringUtils.toDisplayText(tag.getName()));
            boolean selected;
            // Matching is by id equality: a selected tag with id "5" highlights any item whose id
            // is "5", even when it is a different object.
            if (selectedTag != null && selectedTag.getId().equals(tag.getId())){
                selected = true;
            }
            else {
                selected = false;
            }


            // The selected button gets the pressed background and white text; all others get the
            // normal background and the category text color.
            if(selected){
                btn.setBackgroundResource(R.drawable.ico_goods_type_press);
                btn.setTextColor(getResources().getColor(R.color.white));
            }
            else{
                btn.setBackgroundResource(R.drawable.bg_goods_type);
                btn.setTextColor(getResources().getColor(R.color.goods_type_color));
            }
            btn.setSelected(selected);
            btn.setTag(tag);
            if (itemClickListener != null) {
                btn.setOnClickListener(itemClickListener);
            }
            return convertView;
        }

    }

    public interface GoodsTypeListener {
        void onTagClick(CategoryInfo tag);
    }
}
