// Stand-in for handmark Android-PullToRefresh (com.handmark.pulltorefresh.library), written for this project:
// the labels of the header/footer shown while pulling.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);
}
