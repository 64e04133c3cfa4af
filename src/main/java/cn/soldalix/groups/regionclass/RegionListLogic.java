/*
 * Fetches province, city and area lists through an AreaServer and caches non-empty successful
 * replies. Each list query stores a RegionQuery as request data. onResponse reads it back, builds
 * the cache key with buildRegionKey and saves the RegionData under the school key. The three list
 * queries return the Call they enqueued; queryAreaId's reply, id 1795, has no case here.
 */
package cn.soldalix.groups.regionclass;

import android.content.Context;

import cn.soldalix.groups.logic.BaseLogic;
import cn.soldalix.groups.logic.api.AreaServer;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.region.model.RegionData;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

import retrofit2.Call;

public class RegionListLogic extends BaseLogic implements Response.ResponseListener {

    private AreaServer regionServer;

    public RegionListLogic(Context context) {
        super(context);
        regionServer = createServer(AreaServer.class);
    }

    /**
     * Id 1792. parentId is never set, so the cache key is just the school key plus the name.
     */
    public Call<RegionData> queryProvinceList(String id, String name, Long ts, Response.ResponseListener l) {
        RegionQuery data = new RegionQuery();
        data.setSchoolKey(id);
        data.setRegionName(name);

        Request r = new Request();
        r.setRequestId(1792);
        r.setData(data);
        Call<RegionData> dd = regionServer.getProvinceList(ts);
        engine.enqueue(dd, getContext(), r, this, l);
        return dd;
    }

    /**
     * parentId goes both to the server and into the cache key, so each parent's cities get their
     * own entry.
     */
    public Call<RegionData> queryCityList(String id, String parentId, String name, Long ts, Response.ResponseListener l) {
        RegionQuery data = new RegionQuery();
        data.setSchoolKey(id);
        data.setRegionName(name);
        data.setParentId(parentId);

        Request r = new Request();
        r.setRequestId(1793);
        r.setData(data);
        Call<RegionData> dd = regionServer.getCityList(parentId, ts);
        engine.enqueue(dd, getContext(), r, this, l);
        return dd;
    }

    public Call<RegionData> queryAreaList(String id, String parentId, String name, Long ts, Response.ResponseListener l) {
        RegionQuery data = new RegionQuery();
        data.setSchoolKey(id);
        data.setRegionName(name);
        data.setParentId(parentId);

        Request r = new Request();
        r.setRequestId(1794);
        r.setData(data);
        Call<RegionData> dd = regionServer.getAreaList(parentId, ts);
        engine.enqueue(dd, getContext(), r, this, l);
        return dd;
    }

    public void queryAreaId(String provinceId, String cityId, String areaId, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(1795);
        engine.enqueue(regionServer.getAreaId(provinceId, cityId, areaId), getContext(), r, this, l);
    }

    /**
     * A level is cached only when the code is 1 and its own list (provinces, cities or areas) is
     * non-null and non-empty; otherwise nothing is written and any earlier entry stays.
     */
    @Override
    public void onResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        switch (requestId) {
            case 1792:
            case 1793:
            case 1794: {
                RegionData data = (RegionData) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                if (1792 == requestId) {
                    ArrayList<RegionData.Province> provinceList = data.getProvinces();
                    if (provinceList == null || provinceList.isEmpty()) {
                        return;
                    }
                } else if (1793 == requestId) {
                    ArrayList<RegionData.City> cityList = data.getCitys();
                    if (cityList == null || cityList.isEmpty()) {
                        return;
                    }
                } else {
                    ArrayList<RegionData.Area> areaList = data.getAreas();
                    if (areaList == null || areaList.isEmpty()) {
                        return;
                    }
                }

                RegionQuery requestData = (RegionQuery) requestInfo.getData();
                String schoolId = requestData.getSchoolKey();
                String key = buildRegionKey(schoolId, requestData.getParentId(), requestData.getRegionName());
                Utility.saveContentToCache(getContext(), schoolId, key, data);
                break;
            }
        }
    }

    /**
     * Example: school "s1", parent "p2" and name "N" give "s1-p2-N"; with an empty parent the
     * result is "s1-N". A null school or name is appended as the text "null".
     */
    public static String buildRegionKey(String schoolId, String parentId, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append(schoolId);
        sb.append("-");
        if (!StringUtils.isEmpty(parentId)) {
            sb.append(parentId);
            sb.append("-");
        }
        sb.append(name);

        return sb.toString();
    }

    /**
     * setParentId and getParentId both use the schoolKey field, and setSchoolKey and getSchoolKey
     * both use parentId, so each getter returns what its same-named setter stored. Read the fields
     * only through these accessors.
     */
    public class RegionQuery {
        private String schoolKey;
        private String parentId;
        private String regionName;

        public String getParentId() {
            return schoolKey;
        }

        public void setParentId(String parentId) {
            this.schoolKey = parentId;
        }

        public String getRegionName() {
            return regionName;
        }

        public void setRegionName(String regionName) {
            this.regionName = regionName;
        }

        public String getSchoolKey() {
            return parentId;
        }

        public void setSchoolKey(String schoolKey) {
            this.parentId = schoolKey;
        }
    }
}
