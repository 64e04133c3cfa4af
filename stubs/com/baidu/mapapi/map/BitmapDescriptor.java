// Stand-in for the Baidu map SDK's BitmapDescriptor (com.baidu.mapapi.map), which no registry serves:
// names the drawable a marker would use.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public void recycle() {
    }
}
