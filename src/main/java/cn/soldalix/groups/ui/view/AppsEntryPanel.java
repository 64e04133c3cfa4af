package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;

/**
 * The panel of a group's apps under the text box: the apps in pages of a grid
 * ({@link AppsEntryViewPager}) above a row of dots, one a page, the current one dark.
 */
public class AppsEntryPanel extends LinearLayout implements ViewPager.OnPageChangeListener {

    private static final int COLUMNS = 5;

    private final AppsEntryViewPager viewPager;
    private final LinearLayout indicator;

    public AppsEntryPanel(Context context) {
        this(context, null);
    }

    public AppsEntryPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        viewPager = new AppsEntryViewPager(context);
        viewPager.addOnPageChangeListener(this);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (180 * density)));
        indicator = new LinearLayout(context);
        indicator.setOrientation(HORIZONTAL);
        indicator.setGravity(Gravity.CENTER);
        int pad = (int) (6 * density);
        indicator.setPadding(0, pad, 0, pad);
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public AppsEntryViewPager getViewPager() {
        return viewPager;
    }

    /** Shows the apps, the page of the given one open, the app of the message type marked. */
    public void setApps(ArrayList<ContentQueries.GroupApp> apps, String messageType, int pageIndex) {
        viewPager.setMessageType(messageType);
        viewPager.populate(apps, R.layout.group_compound_info_apps_grid_view, true, COLUMNS);
        bindApps(apps, AppsEntryViewPager.PAGE_SIZE);
        if (pageIndex >= 0 && pageIndex < indicator.getChildCount()) {
            viewPager.setCurrentItem(pageIndex);
            onPageSelected(pageIndex);
        }
    }

    /** One dot a page of pageSize items; no dots for a single page. */
    public void bindApps(ArrayList list, int pageSize) {
        indicator.removeAllViews();
        int count = list == null || pageSize <= 0 ? 0 : (list.size() + pageSize - 1) / pageSize;
        if (count <= 1) {
            indicator.setVisibility(GONE);
            return;
        }
        indicator.setVisibility(VISIBLE);
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            dot.setBackground(d);
            LayoutParams lp = new LayoutParams(size, size);
            lp.leftMargin = lp.rightMargin = size / 2;
            indicator.addView(dot, lp);
        }
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable d = (GradientDrawable) indicator.getChildAt(i).getBackground();
            d.setColor(i == position ? Color.DKGRAY : Color.LTGRAY);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
