// Stand-in for the Baidu map SDK's PoiDetailResult (com.baidu.mapapi.search.poi).
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
