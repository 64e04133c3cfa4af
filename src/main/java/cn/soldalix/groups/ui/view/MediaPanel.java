/*
 * Shows panel items as a paged grid: setItems splits the items into pages of up to PAGE_COUNT,
 * builds one grid view with a GridAdapter per page and gives the pages to the ViewPager through
 * PagesAdapter. The ViewPager and IndexBar are looked up in onFinishInflate, and page changes move
 * the IndexBar's current mark. A click in any grid reaches onItemClick, which passes the clicked
 * PanelItem to the registered ItemClickListener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.StateDrawables;
import cn.soldalix.ui.comm_view.IndexBar;

import java.util.ArrayList;

public class MediaPanel extends LinearLayout implements ViewPager.OnPageChangeListener,
        AdapterView.OnItemClickListener {

    private ViewPager viewPager;

    private IndexBar indexBar;

    private MediaPanel.ItemClickListener itemClickListener;

    /**
     * Backs one page of the grid; getItemId returns 0 for every position.
     */
    private class GridAdapter extends BaseAdapter {

        private PanelItem[] items;
        private LayoutInflater inflater;

        public class ItemViewHolder {
            public ImageView icon;
            public TextView title;
        }

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setItems2(PanelItem[] items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public PanelItem getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder h;
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.media_panel_grid_item, parent, false);
                h = new ItemViewHolder();
                view.setTag(h);
                h.icon = (ImageView) view.findViewById(R.id.icon);
                h.title = (TextView) view.findViewById(R.id.title);
            } else {
                view = convertView;
                h = (ItemViewHolder) view.getTag();
            }

            PanelItem item = getItem(position);
            // An iconRes of 0 means the item was made by createItem and carries a drawable instead
            // of a resource.
            if (item.getIconRes() == 0) {
                h.icon.setImageDrawable(item.icon);
            } else {
                h.icon.setImageResource(item.getIconRes());
            }
            h.title.setText(item.getTitle());

            return view;
        }
    }

    public static class PanelItem {

        /**
         * Set directly only by createItem; getView uses it when iconRes is 0.
         */
        private Drawable icon;

        private int iconRes;
        private String title;
        private String key;

        public int getIconRes() {
            return iconRes;
        }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    private class PagesAdapter extends PagerAdapter {

        private ArrayList<View> pageViews;

        public void setPageViews(ArrayList<View> pageViews) {
            this.pageViews = pageViews;
        }

        @Override
        public int getCount() {
            return pageViews != null ? pageViews.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is the page view itself, as returned by instantiateItem.
            return (arg0 == arg1);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {

        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View v = pageViews.get(position);
            // The view is added only if it is not already attached, so returning to a page reuses
            // the same view.
            if (v.getParent() == null) {
                collection.addView(v);
            }
            return v;
        }
    }

    /**
     * Maximum number of items on one page.
     */
    private static final int PAGE_COUNT = 10;

    public MediaPanel(Context context) {
        super(context);
    }

    public MediaPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MediaPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MediaPanel.PanelItem createItem(String key, String title, int textColor, int iconRes) {
        MediaPanel.PanelItem item = new MediaPanel.PanelItem();
        item.setKey(key);
        item.setTitle(title);
        // The icon is a pressed-state selector built from textColor and iconRes, and iconRes stays
        // 0, so getView shows this drawable.
        item.icon = StateDrawables.pressedSelector(getContext(), textColor, iconRes);
        return item;
    }

    public MediaPanel.PanelItem createImageItem() {
        MediaPanel.PanelItem item = new MediaPanel.PanelItem();
        // The built-in image, file and location items use the keys "1", "2" and "3", which
        // listeners can compare against.
        item.setKey("1");
        item.setTitle(getContext().getString(R.string.im_footer_panel_image));
        item.setIconRes(R.drawable.btn_footer_panel_image);

        return item;
    }

    public MediaPanel.PanelItem createFileItem() {
        MediaPanel.PanelItem item = new MediaPanel.PanelItem();
        item.setKey("2");
        item.setTitle(getContext().getString(R.string.im_footer_panel_file));
        item.setIconRes(R.drawable.btn_footer_panel_file);

        return item;
    }

    public MediaPanel.PanelItem createLocationItem() {
        MediaPanel.PanelItem item = new MediaPanel.PanelItem();
        item.setKey("3");
        item.setTitle(getContext().getString(R.string.im_footer_panel_location));
        item.setIconRes(R.drawable.btn_footer_panel_location);

        return item;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // A layout without view_pager is tolerated here, but setItems then fails, because it uses
        // viewPager and indexBar without checks.
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
        }

        indexBar = (IndexBar) findViewById(R.id.index_bar);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (itemClickListener != null) {
            // parent.getItemAtPosition returns the GridAdapter's item, which is a PanelItem.
            itemClickListener.onPanelItemClick(this, parent, view, position, id,
                    (MediaPanel.PanelItem) parent.getItemAtPosition(position));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (indexBar != null) {
            indexBar.setCurrent(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setItems(ArrayList<MediaPanel.PanelItem> items) {
        // Must not be null; the ViewPager and IndexBar must both have been found first.
        int itemsSize = items.size();
        MediaPanel.PanelItem[] pageItems = items.toArray(new MediaPanel.PanelItem[itemsSize]);

        // 按每页PAGE_COUNT个拆分成多页
        int start;
        int n;
        ArrayList<MediaPanel.PanelItem[]> arrays = new ArrayList<MediaPanel.PanelItem[]>();
        start = 0;
        // With 23 items the pages hold 10, 10 and 3. An empty list still runs the loop once and
        // gives one empty page.
        do {
            n = Math.min(start + PAGE_COUNT, itemsSize);
            MediaPanel.PanelItem[] segs = new MediaPanel.PanelItem[n - start];
            System.arraycopy(pageItems, start, segs, 0, segs.length);
            arrays.add(segs);
            start = n;
            if (start >= itemsSize) {
                break;
            }
        } while (true);

        int pageCount = arrays.size();
        indexBar.setCount(pageCount);
        // The bar is made INVISIBLE rather than GONE for a single page, so it keeps its space in
        // the layout.
        if (pageCount < 2) {
            indexBar.setVisibility(View.INVISIBLE);
        } else {
            indexBar.setVisibility(View.VISIBLE);
        }

        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        ArrayList<View> views = new ArrayList<View>(pageCount);
        for (MediaPanel.PanelItem[] s : arrays) {
            // The layout root must be a PanelOptimizedGridView; viewPager is passed only for
            // layout parameters and is not attached to yet.
            PanelOptimizedGridView gridView = (PanelOptimizedGridView) inflater.inflate(
                    R.layout.media_panel_grid_view, viewPager, false);
            gridView.setMaxLines(2);
            gridView.applySpacing();
            gridView.setOnItemClickListener(this);
            GridAdapter adapter = new GridAdapter(context);
            adapter.setItems2(s);
            gridView.setAdapter(adapter);
            views.add(gridView);
        }

        // Each call builds a new adapter, so all earlier pages are replaced.
        PagesAdapter pagesAdapter = new PagesAdapter();
        pagesAdapter.setPageViews(views);

        viewPager.setAdapter(pagesAdapter);
    }

    public void setOnItemClickListener(MediaPanel.ItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface ItemClickListener {
        void onPanelItemClick(MediaPanel panelView, AdapterView<?> parent, View view, int position, long id, MediaPanel.PanelItem item);
    }
}
