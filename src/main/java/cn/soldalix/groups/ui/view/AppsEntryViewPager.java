/*
 * A pager that splits a flat list of entries into pages of PAGE_SIZE items, each page a grid with
 * its own adapter, and reports taps together with the tapped entry. setValueGetter and
 * setMessageType should be called before populate or setList, because populate copies them into
 * each page adapter, which reads icons, titles and selection keys through the ValueGetter. Grid
 * views are cached by page index and reused across populate calls, and only their items are
 * replaced. An entry whose selection key equals the message type is drawn with a selected icon.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;

/**
 * 应用入口逻辑实现.
 */
public class AppsEntryViewPager extends ViewPager
        implements AdapterView.OnItemClickListener {

    /** 每页的应用数 */
    public static int PAGE_SIZE = 10;

    /** 每页的应用行数 */
    public static int COLUMNS = 2;

    /**
     * Grids cached by page index; this list only grows, so a shorter list leaves extra grids
     * cached but not shown.
     */
    private ArrayList<GridView> gridViews;
    private PanelPagerAdapter pagerAdapter;
    private LayoutInflater inflater;
    private ValueGetter valueGetter;
    public interface ValueGetter<T> {
        public String getSelectedKey(T item);

        public String getTitle(T item);

        public String getSelectedImageUrl(T item);

        public int getImageResId(T item);

        public String getImageUrl(T item);
    }

    /**
     * 应用点击监听
     */
    public interface OnAppClickListener {
        /**
         * 点击事件实现
         *
         * @param parent   Pager
         * @param gridView GridView
         * @param view     点击的应用的视图
         * @param position 应用所处的位置
         */
        public void onAppClick(AppsEntryViewPager parent, GridView gridView, View view, int position, Object data);
    }

    /**
     * @see ViewPager#ViewPager(android.content.Context)
     */
    public AppsEntryViewPager(Context context) {
        super(context);
    }

    /**
     * @see ViewPager#ViewPager(android.content.Context, android.util.AttributeSet)
     */
    public AppsEntryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rebuilds the pages for list, creating the inflater and the grid cache lazily. A null or
     * empty list hands a null view list to the page adapter, so the pager shows no pages.
     */
    public synchronized void populate(final ArrayList list,
                                      int layout,
                                      boolean addMargin,
                                      int columns) {
        ArrayList<View> views = null;
        if (list != null && !list.isEmpty()) {
            if (inflater == null) {
                inflater = LayoutInflater.from(getContext());
            }
            if (gridViews == null) {
                gridViews = new ArrayList<GridView>();
            }
            views = new ArrayList<View>();
            int size = list.size();
            // Pages round up, e.g. 23 items give ceil(2.3) = 3.
            int pageCount = (int) Math.ceil(((float) size / PAGE_SIZE));
            AdapterView.OnItemClickListener listener = AppsEntryViewPager.this;
            Object[] objects = list.toArray();

            for (int i = 0; i < pageCount; i++) {
                int subSize;
                // Only the last page takes the remainder, e.g. 23 - 10 * 2 = 3; every other page
                // takes PAGE_SIZE.
                if (i == (pageCount - 1)) {
                    subSize = size - (PAGE_SIZE * i);
                } else {
                    subSize = PAGE_SIZE;
                }
                Object[] subObjects = new Object[subSize];
                // Copies this page's slice of the list, e.g. page index 2 starts at item 20.
                System.arraycopy(objects, PAGE_SIZE * i, subObjects, 0, subObjects.length);

                // 每页
                PanelOptimizedGridView gridView;
                if (i < gridViews.size()) {
                    gridView = (PanelOptimizedGridView) gridViews.get(i);
                } else {
                    // The inflated layout's root must be a PanelOptimizedGridView, or this cast
                    // throws ClassCastException.
                    gridView = (PanelOptimizedGridView)
                            inflater.inflate(layout, this, false);
                    // With PAGE_SIZE 10 and columns 2 this gives 5 grid columns, and setMaxLines
                    // below gets 2.
                    gridView.setNumColumns(PAGE_SIZE / columns);
                    if (addMargin) {
                        gridView.setMaxLines(columns);
                        // 应用条目间隔距离
                        gridView.setVerticalSpacingOrigin(getResources().getDimensionPixelOffset(R.dimen.apps_entry_panel_grid_vertical_spacing));
                        gridView.applySpacing();
                    }
                    gridView.setOnItemClickListener(listener);
                    gridViews.add(gridView);
                }
                // Each adapter lives with its grid; a reused grid keeps its adapter and only gets
                // new items and a refresh.
                GridItemAdapter adapter = (GridItemAdapter) gridView.getAdapter();
                if (adapter == null) {
                    adapter = new GridItemAdapter(getContext(), inflater);
                    adapter.setItems(subObjects, valueGetter);
                    if (!StringUtils.isEmpty(messageType)) {
                        adapter.setMessageType2(messageType);
                    }
                    gridView.setAdapter(adapter);
                } else {
                    // An empty message type leaves the adapter's previous message type in place.
                    if (!StringUtils.isEmpty(messageType)) {
                        adapter.setMessageType2(messageType);
                    }
                    adapter.setItems(subObjects, valueGetter);
                    adapter.notifyDataSetChanged();
                }
                views.add(gridView);
            }
        }
        if (pagerAdapter == null) {
            pagerAdapter = new PanelPagerAdapter();
        }
        pagerAdapter.setViews(views);
        // The same page adapter object is reused and set on the pager on every call.
        setAdapter(pagerAdapter);
    }

    // Pager Adapter
    private class PanelPagerAdapter extends PagerAdapter {

        private ArrayList<View> views;

        public void setViews(ArrayList<View> vv) {
            views = vv;
        }

        /**
         * Pages are never removed from the container here; instantiateItem adds a page only when
         * it has no parent, so cached pages stay attached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            return views != null ? views.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            if (view.getParent() == null) {
                container.addView(view);
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (appClickListener != null) {
            appClickListener.onAppClick(AppsEntryViewPager.this, (GridView) parent, view, position, parent.getItemAtPosition(position));
        }
    }

    private class GridItemAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Object[] items;

        private ImageLoaderHelper imageDisplayer;
        private ValueGetter valueGetter;
        private String messageType;

        public GridItemAdapter(Context context, LayoutInflater inflater) {
            this.imageDisplayer = ImageLoaderHelper.getInstance(context);
            this.inflater = inflater;
        }

        class ViewHolder {
            public ImageView icon;
            public TextView nameView;
        }

        private void setMessageType2(String messageType) {
            this.messageType = messageType;
        }

        public void setItems(Object[] items, ValueGetter valueGetter) {
            this.items = items;
            this.valueGetter = valueGetter;
        }

        @Override
        public int getCount() {
            return items != null ? items.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.apps_entry_grid_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // parent must be a PanelOptimizedGridView; when it reports an empty page, the row is
            // returned without binding any entry.
            PanelOptimizedGridView pogv = (PanelOptimizedGridView) parent;
            if (pogv.isEmptyPage()) {
                return convertView;
            }

            Object item = getItem(position);
            // Selection is set only when a message type exists; otherwise a recycled icon keeps
            // whatever selected state it had before.
            if (!StringUtils.isEmpty(messageType)) {
                String key = valueGetter.getSelectedKey(item);
                if (StringUtils.equals(messageType, key)) {
                    holder.icon.setFocusable(true);
                    holder.icon.setSelected(true);
                } else {
                    holder.icon.setFocusable(false);
                    holder.icon.setSelected(false);
                }
            }

            int id = valueGetter.getImageResId(item);
            // A non-zero resource id wins over URLs; the helper's cancelDisplay is called for the
            // icon before the resource is set.
            if (id != 0) {
                imageDisplayer.cancelDisplay(holder.icon);
                holder.icon.setImageResource(id);
            } else {
                String normal = valueGetter.getImageUrl(item);
                String selected = valueGetter.getSelectedImageUrl(item);
                // A selected icon loads the selected URL for both arguments; otherwise the normal
                // URL is loaded, with the selected URL passed as the second argument.
                if (holder.icon.isSelected()) {
                    imageDisplayer.displayImage(holder.icon, selected, selected);
                } else {
                    imageDisplayer.displayImage(holder.icon, normal, selected);
                }
            }
            holder.nameView.setText(StringUtils.nullToEmpty(valueGetter.getTitle(item)));
            return convertView;
        }
    }

    /**
     * Key of the entry to show as selected; page adapters receive it only at the next populate.
     */
    private String messageType;
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    private OnAppClickListener appClickListener;

    /**
     * 设置应用点击监听器
     *
     * @param l 监听器的实例
     */
    public void setOnAppClickListener(OnAppClickListener l) {
        appClickListener = l;
    }

    /**
     * 设置数据值获取器
     *
     * @param getter 获取器的实例
     */
    public void setValueGetter(ValueGetter getter) {
        this.valueGetter = getter;
    }

    /**
     * Uses the default grid layout, with spacing applied, and COLUMNS.
     */
    public synchronized void setList(ArrayList list) {
        populate(list,
                R.layout.apps_entry_grid_view,
                true,
                AppsEntryViewPager.COLUMNS);
    }
}
