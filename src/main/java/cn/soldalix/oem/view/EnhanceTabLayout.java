package cn.soldalix.oem.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A tab bar wrapping a design TabLayout, telling its listener which tab became selected.
 */
public class EnhanceTabLayout extends FrameLayout implements TabLayout.OnTabSelectedListener {

    public interface TabSelectListener {
        /**
         * Asked before a tap selects a tab; the answer is not used to block the selection.
         */
        default boolean onTabPreselect(int position) {
            return false;
        }

        void onTabChanged(int position);
    }

    private final TabLayout tabLayout;
    private TabSelectListener listener;

    public EnhanceTabLayout(Context context) {
        this(context, null);
    }

    public EnhanceTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        tabLayout = new TabLayout(context);
        addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tabLayout.addOnTabSelectedListener(this);
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public void addTab(CharSequence title) {
        tabLayout.addTab(tabLayout.newTab().setText(title));
    }

    public void clearTabs() {
        tabLayout.removeAllTabs();
    }

    public void setupWithViewPager(ViewPager viewPager) {
        tabLayout.setupWithViewPager(viewPager);
    }

    public void setTabSelectedListener(TabSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (listener != null) {
            listener.onTabPreselect(tab.getPosition());
            listener.onTabChanged(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
