// Stand-in for the Baidu map SDK's Overlay (com.baidu.mapapi.map), which no registry serves:
// something put on the map, with the extras its owner attaches.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {
    private Bundle extraInfo;

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void remove() {
    }
}
