/*
 * Declares the Retrofit endpoints for automatic class recording. Recorder settings are read and
 * saved under /terminal/autorecording. Places, timetable dates and per-date timetables come from
 * /business/tourclassroom/newtour, and a separate call pushes a stream notice. Every call returns
 * RecordingListResp. settingAutoRecord posts a whole RecordingListResp, while pushStreamVBox posts
 * one nested RecordingEntry.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.RecordingListResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Path order matters: paths with both segments use {schoolId}/{appType} in that order. The
 * timetable calls narrow results by placeId and categoryId, and the by-date call also adds date. A
 * null query value is dropped, but a null path value fails when the request is built.
 */
public interface AutoRecordServer {

    //获取自动录播配置信息
    @GET("/terminal/autorecording/settings/{schoolId}/{appType}")
    Call<RecordingListResp> getAutoRecordSettings(@Path("schoolId")String schoolId, @Path("appType")String appType);


    //获取自动录播包含教室信息
    @GET("/terminal/autorecording/groups/{msgId}")
    Call<RecordingListResp> getAutorecordGroups(@Path("msgId")String msgId);


    //获取自动录播包含教室信息
    @GET("/business/tourclassroom/newtour/groupList/{schoolId}/{appType}")
    Call<RecordingListResp> getOnLineAutoRecordPlaceList(@Path("schoolId")String schoolId, @Path("appType")String appType, @Query("queryType")String queryType);

    //获取场地下课表信息的日期
    @GET("/business/tourclassroom/newtour/timetable/days/{schoolId}/{appType}")
    Call<RecordingListResp> getOnLineAutoRecordTimeTable(@Path("schoolId")String schoolId, @Path("appType")String appType, @Query("placeId")String placeId, @Query("categoryId")String categoryId);


    //获取场地下课表信息
    @GET("/business/tourclassroom/newtour/timetable/{schoolId}/{appType}")
    Call<RecordingListResp> getOnLineAutoRecordTimeTableByDate(@Path("schoolId")String schoolId, @Path("appType")String appType, @Query("placeId")String placeId, @Query("categoryId")String categoryId, @Query("date")String date);


    //配置自动录播机器
    @POST("/terminal/autorecording/settings")
    Call<RecordingListResp> settingAutoRecord(@Body RecordingListResp entry);


    //主动推送流报文
    @POST("/business/tourclassroom/notify/pushStream")
    Call<RecordingListResp> pushStreamVBox(@Body RecordingListResp.RecordingEntry entry);

}
