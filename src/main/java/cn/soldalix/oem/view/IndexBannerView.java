package cn.soldalix.oem.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;

import cn.soldalix.ui.comm_view.IndexBar;

/**
 * A banner with page dots at its bottom.
 */
public class IndexBannerView<T> extends BannerView<T> {

    private final IndexBar indexBar;

    public IndexBannerView(Context context) {
        this(context, null);
    }

    public IndexBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        indexBar = new IndexBar(context);
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        indexBar.setPadding(0, pad, 0, pad);
        addView(indexBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indexBar.setCurrent(position);
            }
        });
    }

    @Override
    protected void onItemsChanged(int count) {
        indexBar.setCount(count > 1 ? count : 0);
        indexBar.setCurrent(pager.getCurrentItem());
    }
}
