package cn.soldalix.oem.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A carousel of items: each page is the item layout, filled by the {@link ItemBinder}; tapping
 * a page tells the {@link ItemClickListener}. With auto scroll on, it turns a page every few
 * seconds.
 */
public class BannerView<T> extends FrameLayout {

    public interface ItemBinder<T> {
        void bind(BannerView<T> banner, View view, T item);
    }

    public interface ItemClickListener<T> {
        void onItemClick8(T data);
    }

    private static final long AUTO_SCROLL_MS = 4000;

    protected final ViewPager pager;
    private final List<T> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int itemRes;
    private ItemBinder<T> binder;
    private ItemClickListener<T> itemClickListener;
    private boolean autoScroll;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (autoScroll && items.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % items.size(), true);
                handler.postDelayed(this, AUTO_SCROLL_MS);
            }
        }
    };

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                View page = itemRes != 0 ? LayoutInflater.from(getContext()).inflate(itemRes, container, false)
                        : new View(getContext());
                final T item = items.get(position);
                if (binder != null) {
                    binder.bind(BannerView.this, page, item);
                }
                page.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick8(item);
                        }
                    }
                });
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        });
    }

    public void setItemRes(int layoutRes) {
        this.itemRes = layoutRes;
    }

    public void setCoverListener(ItemBinder<T> binder) {
        this.binder = binder;
    }

    public void setItemClickListener(ItemClickListener<T> listener) {
        this.itemClickListener = listener;
    }

    public void setNewData(List<T> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        pager.getAdapter().notifyDataSetChanged();
        onItemsChanged(items.size());
    }

    public List<T> getData() {
        return items;
    }

    /**
     * Called after new items are set.
     */
    protected void onItemsChanged(int count) {
    }

    public void startAutoScroll() {
        autoScroll = true;
        handler.removeCallbacks(nextPage);
        handler.postDelayed(nextPage, AUTO_SCROLL_MS);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(nextPage);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }
}
