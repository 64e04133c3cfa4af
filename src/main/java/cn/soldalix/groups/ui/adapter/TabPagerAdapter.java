/*
 * Pages a fixed list of fragments with titles and keeps each fragment added to its FragmentManager
 * once shown. destroyItem only removes the fragment's view from the container, and
 * instantiateItem, finding the fragment still added, puts that view back and returns the fragment
 * directly; only fragments not yet added, or without a view, go through FragmentPagerAdapter.
 * Fragments implementing PageLifecycle are told when an added page is shown again or destroyed.
 */
package cn.soldalix.groups.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private String[] titles;

    private ArrayList<Fragment> fragments;

    public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, String[] titles) {
        super(fm);
        this.titles = titles;
        this.fragments = fragments;
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = getItem(position);
        if (fragment == null) {
            return;
        }
        if (fragment.isAdded() && fragment instanceof PageLifecycle) {
            ((PageLifecycle) fragment).onPageDestroyed();
        }
        View view = fragment.getView();
        if (view == null) {
            return;
        }
        container.removeView(view);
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
    public CharSequence getPageTitle(int position) {
        // titles must have an entry for every fragment position.
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        // On the very first show the fragment is not yet added, so onPageShown is not called then.
        if (fragment.isAdded()) {
            if (fragment instanceof PageLifecycle) {
                ((PageLifecycle) fragment).onPageShown();
            }
            View view = fragment.getView();
            if (view != null) {
                if (view.getParent() == null) {
                    container.addView(view);
                }
                return fragment;
            }
        }
        return super.instantiateItem(container, position);
    }

    @SuppressWarnings("unused")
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
