/*
 * Declares Retrofit lookups that return RegionData for provinces, cities and areas, plus a call
 * that resolves an address text to its area ID.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.region.model.RegionData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Each list call takes the ID from the level above: cities need a province ID and areas need a
 * city ID. The primitive long ts is always written into the query.
 */
public interface AreaServer {

    //获取省份信息
    @GET("/rest/common/query/province.json")
    Call<RegionData> getProvinceList(@Query("ts")long timeStamp);


    //获取城市信息
    @GET("/rest/common/query/city.json")
    Call<RegionData> getCityList(@Query("provinceId")String proviceId, @Query("ts")long timeStamp);


    //获取区域信息
    @GET("/rest/common/query/area.json")
    Call<RegionData> getAreaList(@Query("cityId")String cityId, @Query("ts")long timeStamp);


    //根据地址查询区域ID信息
    @GET("/base/school/query/areaId")
    Call<RegionData> getAreaId(@Query("type") String type, @Query("area") String area, @Query("devKey") String devkey);
}
