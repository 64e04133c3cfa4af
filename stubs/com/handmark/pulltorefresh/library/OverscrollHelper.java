// Stand-in for handmark Android-PullToRefresh (com.handmark.pulltorefresh.library), written for this project:
// called from the refreshable list's overScrollBy so a fling past its edge shows the header or footer.
package com.handmark.pulltorefresh.library;

public final class OverscrollHelper {
    private OverscrollHelper() {
    }

    public static void overScrollBy(PullToRefreshBase<?> view, int deltaX, int scrollX, int deltaY, int scrollY, boolean isTouchEvent) {
        if (view.getPullToRefreshScrollDirection() == PullToRefreshBase.Orientation.HORIZONTAL) {
            view.overScrolled(deltaX, scrollX, isTouchEvent);
        } else {
            view.overScrolled(deltaY, scrollY, isTouchEvent);
        }
    }
}
