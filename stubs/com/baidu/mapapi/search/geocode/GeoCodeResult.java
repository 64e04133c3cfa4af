// Stand-in for the Baidu map SDK's GeoCodeResult (com.baidu.mapapi.search.geocode).
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
