/*
 * Defers a subclass's loading until two things have both happened: the host activity is created,
 * and the fragment is first shown to the user. Both paths call checkLazyLoad. Whichever comes
 * first only sets the flag, and the second one runs lazyLoad.
 */
package cn.soldalix.groups.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * 延时加载 Fragment
 */
public abstract class LazyLoadFragment extends TitleBarFragment {

    /**
     * 第一次获取焦点
     */
    private boolean firstVisibleHint = true;
    /**
     * 是否已经检测过一次加载时机
     */
    private boolean activityCreated;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.checkLazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the first true hint counts, so later visibility changes never call checkLazyLoad
        // again.
        if (isVisibleToUser && firstVisibleHint) {
            firstVisibleHint = false;
            this.checkLazyLoad();
        }
    }

    /**
     * 在Activity创建完成且fragment第一次对用户可见后调用
     */
    protected abstract void lazyLoad();

    /**
     * 检测是否达到了懒加载时机
     */
    private synchronized void checkLazyLoad() {
        if (activityCreated) {
            this.dispatchLazyLoad();
        } else {
            // 第一次不会触发lazyLoad
            activityCreated = true;
        }
    }

    private void dispatchLazyLoad(){
        this.lazyLoad();
    }
}
