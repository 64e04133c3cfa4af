// Stand-in for the Baidu map SDK's MapStatusUpdate (com.baidu.mapapi.map), which no registry serves:
// the centre, bounds or zoom a map is asked to move to.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
    final LatLng target;
    final LatLngBounds bounds;
    final float zoom;

    MapStatusUpdate(LatLng target, LatLngBounds bounds, float zoom) {
        this.target = target;
        this.bounds = bounds;
        this.zoom = zoom;
    }
}
