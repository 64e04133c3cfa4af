/*
 * Declares Retrofit endpoints for venue reservation: place lists, schedules by date and by time
 * range, place types, the per-group reservation setting, broadcast places per school and
 * inspection results. No state is kept, and each method yields an independent Call that the caller
 * runs once.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CategoryListData;
import cn.soldalix.groups.logic.transport.data.DetailListResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.PlaceListResp;
import cn.soldalix.groups.logic.transport.data.PlaceListResp2;
import cn.soldalix.groups.logic.transport.data.PlaceScheduleResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface PlaceReserveServer {

    /**
     * 【云端】场地-全部场地
     */
    @GET("/business/placesubscribe/placeList.json")
    Call<PlaceListResp> getPlaceList(@Query("type") String category, @Query("date") String category1,@Query("groupId") String category2);

    /**
     * 【云端】场地-时间表日期
     * @param options 查询参数
     */
    @GET("/business/placesubscribe/placeList")
    Call<PlaceScheduleResp> getTimeList(@QueryMap Map<String, String> options);
    /**
     * 【云端】场地-时间表详情
     * @param options 查询参数
     */
    @GET("/business/placesubscribe/times/placeList")
    Call<PlaceScheduleResp> getPlaceListInTimeRange(@QueryMap Map<String, String> options);

    /**
     * 【云端】场地-场地类型
     */
    @GET("/base/category/queryByType.json?type=" + "153")//153场馆的typeId
    Call<CategoryListData> getPlaceType();

    /**
     * 【云端】场地预约设置
     */
    @GET("/business/placesubscribe/setting/{groupId}")
    Call<MetaData> queryPlacesubscribeSetting(@Path("groupId") String groupId);

    /**
     * 【云端】场地-vbox列表
     */
    @GET("/business/broadcast/list/places/{schoolId}")
    Call<PlaceListResp2> getVBoxPlaces(@Path("schoolId") String schoolId);

    /* 【云端】场地-巡检获取场地信息详情*/
    @GET("/business/inspection/list/result/{userId}/{placeId}")
    Call<DetailListResp> getPatrolItems(@Path("userId")String userId,@Path("placeId")String placeId,@Query("msgId")String msgId);
}
