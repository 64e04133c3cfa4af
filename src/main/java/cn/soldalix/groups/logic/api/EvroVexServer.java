/*
 * Declares Retrofit requests for streaming console settings, replies and audiences, recorded
 * footage, monitoring dates and devices, vision places, protocol accounts, course templates and
 * tour classrooms. Each method only describes a request: Retrofit builds the implementation and
 * returns an unexecuted Call, which the caller runs once with execute() or enqueue() and must
 * clone to send again. Every path starts with "/", so Retrofit resolves it against the host root
 * and drops any path the base URL carries. Methods with @QueryMap append each map entry as a query
 * parameter, so the caller chooses the filter and paging keys. getAllDeviceList and
 * getAllBindVisionDeviceList send the same GET with the same schoolId query.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.data.RecordingData;
import cn.soldalix.groups.logic.transport.data.ReplyRequest;
import cn.soldalix.groups.logic.transport.data.ReplyListResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * 描述: 视频请求
 */
public interface EvroVexServer {

    /**
     * The groupId is URL-encoded into the path segment, so groupId "1001" yields GET
     * /business/streaming/console/setting/1001, decoded into EvroVexResp. A null groupId makes
     * Retrofit throw IllegalArgumentException while building the request, before anything is sent.
     */
    @GET("/business/streaming/console/setting/{groupId}")
    Call<EvroVexResp> getConsoleSetting(@Path("groupId") String groupId);

    /**
     * 查提问列表
     *
     * @return 提问列表
     */
    @GET("/business/streaming/replys/{msgId}")
    Call<ReplyListResp> queryReplys(@Path("msgId") String msgId, @QueryMap Map<String, String> options);

    /**
     * 提问
     */
    @POST("/business/streaming/reply/add")
    Call<ReplyListResp> reply(@Body ReplyRequest body);

    /**
     * 查听众
     */
    @GET("/business/streaming/audience/{msgId}")
    Call<EvroVexResp> queryAudience(@Path("msgId") String msgId);


    /**
     * 查看回录的列表
     */
    @GET("/business/streaming/footage/list.json")
    Call<EvroVexResp> getUserRecordList(@Query("currentPage") int currentPage);

    /**
     * 保存回录视频
     */
    @POST("/business/streaming/footage/add.json")
    Call<EvroVexResp> saveRecord(@Body EvroVexResp resp);

    /**
     * 获取监控日期列表
     */
    @GET("/business/monitoring/date/list")
    Call<EvroVexResp> getMonitoringDateList(@Query("schoolId") String schoolId, @Query("currentPage") int currentPage);

    /**
     * 获取监控回录列表
     */
    @GET("/business/monitoring/footage/list.json")
    Call<EvroVexResp> getMonitoringFootageList(@QueryMap Map<String, String> options);

    /**
     * 通过监控设备ID获取直播地址
     */
    @GET("/business/monitoring/watch")
    Call<EvroVexResp> getMonitoringLiveUrl(@Query("deviceId") String msgId);

    /**
     * 查监控终端列表
     */
    @GET("/terminal/vision/device/list")
    Call<EvroVexResp> getAllDeviceList(@Query("schoolId") String schoolId);

    /**
     * 查综合终端绑定的监控列表
     */
    @GET("/terminal/vision/device/list")
    Call<EvroVexResp> getAllBindVisionDeviceList(@Query("schoolId") String schoolId);

    /**
     * 查看地点列表
     */
    @GET("/terminal/vision/place/{schoolId}")
    Call<EvroVexResp> getVisionPlaceList(@Path("schoolId") String schoolId);

    /**
     * 查看地点详情
     */
    @GET("/terminal/vision/place/detail")
    Call<EvroVexResp> getVisionPlaceDetail(@QueryMap Map<String, String> options);
    
    /**
     * 添加地点
     */
    @POST("/terminal/vision/place/add")
    Call<EvroVexResp> addVisionPlace(@Body EvroVexResp resp);

    /**
     * 获取协议帐号
     */
    @GET("/terminal/vision/protocolaccount/{groupId}")
    Call<EvroVexResp> getProtocolAccount(@Path("groupId") String group);

    /**
     * 添加协议帐
     */
    @POST("/terminal/vision/protocolaccount/add")
    Call<EvroVexResp> addProtocolAccount(@Body EvroVexResp resp);

    // 查询该教室选择的课程模板
    // 请求方法: GET
    // header：tokenID
    // 请求参数：groupId 群组id
    @GET("/business/course/query/template/list/{groupId}")
    Call<EvroVexResp> queryTourClassTemplates(@Path("groupId") String groupId, @Query("appType") String appType);

    // 查询当前所有课程模板信息
    // 请求方法: GET
    // header：tokenID
    // 请求参数：templateId 模板id
    @GET("/business/course/query/template/{templateId}")
    Call<EvroVexResp> queryTourClassTemplateDetail(@Path("templateId") String templateId);

    // 查询各个教室预定信息
    // 请求方法: GET
    // header：tokenID
    // 请求参数：msgId
    @GET("/business/tourclassroom/detail/{msgId}")
    Call<RecordingData> getTourClassRoomDetail(@Path("msgId") String msgId);

    // 查询所有教室信息
    // 请求方法: GET
    // header：tokenID
    // 请求参数：school_id 学校id
    @GET("/business/tourclassroom/group/{schoolId}")
    Call<EvroVexResp> getTourClassRoomGroups(@Path("schoolId") String schoolId);

}
