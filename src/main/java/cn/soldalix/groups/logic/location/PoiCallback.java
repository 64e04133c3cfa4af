/*
 * Receives nearby POI results; LocationHelper passes code 1 with the found list.
 */
package cn.soldalix.groups.logic.location;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public interface PoiCallback {
    void onPoiResult(int code, List<PoiInfo> info);
}
