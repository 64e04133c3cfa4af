// Stand-in for TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout), written for this project:
// the view shown under the content while it is pulled up to load more.
package com.lcodecore.tkrefreshlayout;

import android.view.View;

public interface IBottomView {
    View getView();

    /** fraction: how far the pull has gone, 1 at bottomHeight. */
    void onPullingUp(float fraction, float maxBottomHeight, float bottomHeight);

    void startAnim(float maxBottomHeight, float bottomHeight);

    void onFinish();

    void reset();
}
