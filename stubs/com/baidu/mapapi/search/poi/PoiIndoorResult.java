// Stand-in for the Baidu map SDK's PoiIndoorResult (com.baidu.mapapi.search.poi).
package com.baidu.mapapi.search.poi;

public class PoiIndoorResult {
}
