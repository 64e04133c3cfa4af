// Stand-in for Tencent LiteAV's TXCloudVideoView (com.tencent.rtmp.ui): the served LiteAVSDK_TRTC
// engine is Android-native and cannot load here. A plain view that remembers whose video it is for
// and shows nothing.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    private String userId;

    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
