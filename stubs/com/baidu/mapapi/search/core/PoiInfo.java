// Stand-in for the Baidu map SDK's PoiInfo (com.baidu.mapapi.search.core), which no registry serves:
// a place found by a search.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public String uid;
    public String name;
    public String address;
    public String city;
    public LatLng location;
}
