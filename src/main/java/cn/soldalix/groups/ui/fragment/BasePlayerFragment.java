/*
 * Abstract player fragment base whose play and popFragment are empty hooks, while each subclass
 * must implement finishActivity.
 */
package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.ui.base.BaseFragment;

public abstract class BasePlayerFragment extends BaseFragment {

    public void play(String path) {
    }

    public void popFragment() {
    }

    public abstract void finishActivity();
}
