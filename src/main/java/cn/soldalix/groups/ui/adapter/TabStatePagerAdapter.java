/*
 * Pages a replaceable list of fragments through FragmentStatePagerAdapter, which saves and removes
 * fragments as they leave. Fragments implementing this class's PageLifecycle get onPageShown when
 * instantiated while already added, and onPageDestroyed after the superclass has destroyed them.
 * AbstractPraxisFragment pages receive their adapter position before each instantiation.
 */
package cn.soldalix.groups.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.List;

import cn.soldalix.architecture.vclib.AbstractPraxisFragment;

public class TabStatePagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public TabStatePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    /**
     * Does not notify; after notifyDataSetChanged, the POSITION_NONE from getItemPosition makes
     * every page be rebuilt from the new list.
     */
    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        Fragment fragment = (Fragment) object;
        if (fragment == null) {
            return;
        }
        if (fragment.isAdded() && fragment instanceof TabStatePagerAdapter.PageLifecycle) {
            ((TabStatePagerAdapter.PageLifecycle) fragment).onPageDestroyed();
        }
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        if (fragment.isAdded() && fragment instanceof TabStatePagerAdapter.PageLifecycle) {
            ((TabStatePagerAdapter.PageLifecycle) fragment).onPageShown();
        }

        // Set before the superclass call, so the position is already in place when the fragment is
        // added.
        if (fragment instanceof AbstractPraxisFragment) {
            ((AbstractPraxisFragment) fragment).setPosition(position);
        }

        return super.instantiateItem(container, position);
    }

    public interface PageLifecycle {
        /**
         * 当前页面显示时调用
         */
        void onPageShown();

        /**
         *
         *页面销毁
         */
        void onPageDestroyed();
    }
}
