// Stand-in for handmark Android-PullToRefresh (com.handmark.pulltorefresh.library), written for this project:
// hands label changes to each loading layout it holds (header and/or footer).
package com.handmark.pulltorefresh.library;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;

import java.util.LinkedHashSet;

public class LoadingLayoutProxy implements ILoadingLayout {
    private final LinkedHashSet<LoadingLayout> loadingLayouts = new LinkedHashSet<>();

    void addLayout(LoadingLayout layout) {
        if (layout != null) {
            loadingLayouts.add(layout);
        }
    }

    @Override
    public void setPullLabel(CharSequence label) {
        for (LoadingLayout layout : loadingLayouts) {
            layout.setPullLabel(label);
        }
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        for (LoadingLayout layout : loadingLayouts) {
            layout.setRefreshingLabel(refreshingLabel);
        }
    }

    @Override
    public void setReleaseLabel(CharSequence label) {
        for (LoadingLayout layout : loadingLayouts) {
            layout.setReleaseLabel(label);
        }
    }
}
