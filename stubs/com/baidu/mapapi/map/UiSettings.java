// Stand-in for the Baidu map SDK's UiSettings (com.baidu.mapapi.map), which no registry serves.
package com.baidu.mapapi.map;

public class UiSettings {
    private boolean scrollGesturesEnabled = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
