/*
 * Declares Retrofit endpoints for wearable and card hardware: binding and unbinding devices,
 * version checks and upgrade reports, sport and rope-skipping uploads, and card and consumption
 * lookups. It also holds two format strings for the band sport-data page. The bind, unbind,
 * upgrade and sport-upload calls each send a BandRequest and get a BandRequest back.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.BillData;
import cn.soldalix.groups.logic.transport.data.JumpRopeSync;
import cn.soldalix.groups.logic.transport.data.RopeSkippingData;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * getConsumeRecordsByUserId and getCardDetail take a boxed Long, which Retrofit writes out with
 * toString. For example, userId 15, pageNum 2 and schoolId "s1" give
 * /business/vcard/detail/user/15?pageNum=2&schoolId=s1. pageNum is a primitive int, so it is
 * always sent.
 */
public interface HardwareService {

    /**
     * 绑定手环
     */

    @POST("/terminal/vdevice/bind/device")
    Call<BandRequest>  bindBand(@Body BandRequest band);

    /**
     * 绑定校园徽章
     */
    @POST("/terminal/schoolbadge/bind/device")
    Call<BandRequest>  bindVBadge(@Body BandRequest band);

    /**
     * 绑定vpen设备
     */
    @POST("/terminal/vpen/bind/device")
    Call<BandRequest>  bindVPEN(@Body BandRequest band);

    /**
     * 查询手环最新版本
     */
    @GET("/base/version/check/vbracelet")
    Call<BandRequest>  checkBandVersion(@Query("version") String version,@Query("macAddress") String macAddress);


    /**
     * 查询校园徽章最新版本
     */
    @GET("/base/version/check/vschoolBadge")
    Call<BandRequest>  checkSchoolBadgeVersion(@Query("version") String version,@Query("macAddress") String macAddress);

    /**
     * 解绑手环
     */
    @POST("/business/vcard/delCard")
    Call<BandRequest>  unbindBand(@Body BandRequest band);

    /**
     * 设备升级上报
     */
    @POST("/terminal/vdevice/update/version")
    Call<BandRequest>  updateVersion(@Body BandRequest band);

    /**
     * 查询消费记录列表
     */

    @GET("/business/vcard/detail/user/{userId}")
    Call<BillData>  getConsumeRecordsByUserId(@Path("userId")Long userId,@Query("pageNum") int pageNum,@Query("schoolId") String schoolId);

    /**
     * 获取卡详情
     */

    @GET("/base/user/card/detail")
    Call<UserBaseInfoResp> getCardDetail(@Query("userId") Long userId,@Query("cardType") String cardType);


    /**
     * 获取门禁卡列表
     */

    @GET("/base/user/entrance/cards")
    Call<UserBaseInfoResp>  getCards();

    /**
     * 按应用类型查询用户列表
     */
    @GET("/base/user/app/users")
    Call<UserBaseInfoResp> getUsersByType(@Query("appType") String appType);

    /**
     * 运动数据上传
     */
    @POST("/business/sport/upload/data")
    Call<BandRequest>  uploadsSportData(@Body BandRequest band);

    /**
     * Interface fields are implicitly public static final, so these two are shared constants, not
     * endpoints. This one takes three positional arguments: the page segment, point and isArrow.
     * String.format(SPORT_DATA_URL_NO_SCHOOL_ID, "p", "5", "1") gives
     * /html5/pages/1218/vbracelet/p?&point=5&isArrow=1.
     */
    String SPORT_DATA_URL_NO_SCHOOL_ID = "/html5/pages/1218/vbracelet/%1$s?&point=%2$s&isArrow=%3$s";
    /**
     * Same page with schoolId inserted as the second argument, which moves point and isArrow to
     * positions three and four. String.format(SPORT_DATA_URL, "p", "s1", "5", "1") gives
     * /html5/pages/1218/vbracelet/p?schoolId=s1&point=5&isArrow=1.
     */
    String SPORT_DATA_URL = "/html5/pages/1218/vbracelet/%1$s?schoolId=%2$s&point=%3$s&isArrow=%4$s";

    /***
     * 跳绳上传历史数据
     */
    @POST("/business/ropeskipping/add/history")
    Call<BaseResp> uploadHistoryData(@Body JumpRopeSync message);

    /***
     * 跳绳数据查询
     */
    @GET("/business/ropeskipping/list/user/history/{reportType}/{userId}/{endDate}")
    Call<RopeSkippingData> queryPersonalData(@Path("reportType") String reportType,@Path("userId") String userId,@Path("endDate") String endDate);

}
