package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.PlaceResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * deviceId and schoolId are URL-encoded path segments and must not be null. A null msgId is simply
 * omitted. addTimeTable sends and receives the same PlaceResp type.
 */
public interface MonitoringServer {

    /**
     * 获取本地watch rtsp地址
     *
     * @param category 设备Id
     * @return 设备信息
     */
    @GET("/terminal/monitoring/watch/{deviceId}")
    Call<PlaceResp> getWatchUrl(@Path("deviceId") String category);

    /**
     * 获取校园摄像头列表
     *
     * @param schoolId 学校Id
     * @return 摄像头列表
     */
    @GET("/terminal/monitoring/camara/list/{schoolId}")
    Call<PlaceResp> getCamaraList(@Path("schoolId") String schoolId,@Query("msgId") String msgId);

    /**
     * 获取定时推送视频流
     *
     * @param schoolId 学校Id
     * @return 时间表
     */
    @GET("/terminal/monitoring/timetable/{schoolId}")
    Call<PlaceResp> getTimeTable(@Path("schoolId") String schoolId);

    /**
     * 添加定时推送视频流
     *
     * @param category 时间表
     * @return 操作结果
     */
    @POST("/terminal/monitoring/timetable/add")
    Call<PlaceResp> addTimeTable(@Body PlaceResp category);
}
