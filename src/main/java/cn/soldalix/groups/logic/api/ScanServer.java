/*
 * Declares the Retrofit calls used around QR scanning: binding a virtual screen, confirming a
 * scan, opening terminal doors and checking access, screen categories, admin door passwords, place
 * lists and file scan info. Several calls take a {type} path segment that selects the terminal
 * route. Each returns a Call that is not sent until executed.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.SignStateResp;
import cn.soldalix.groups.logic.transport.data.DoorPasswordResp;
import cn.soldalix.groups.logic.transport.data.SurfaceResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ScreenLoginData;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * 扫码相关接口
 */
public interface ScanServer {

    /**
     * 扫描绑定虚拟屏,并更新界面
     *
     *@param body
     * @return
     */
    @POST("/business/vscreen/modify.json")
    Call<BaseResp> bindVScreenPlace(@Body ScreenLoginData body);

    @POST
    Call<ScreenLoginData> confirmScan(@Url String url);

    /**
     * 开门
     *@param qrCode
     * @param signTime
     * @return
     */
    @GET("/terminal/{type}/qrcode/open/{code}")
    Call<DoorPasswordResp> openVPosDoor(@Path("type") String type,@Path("code") String qrCode, @Query("signTime") String signTime);

    /**
     * 验证Vpos权限
     *@param body
     * @return
     */
    @POST("/terminal/{type}/checkauth")
    Call<SignStateResp> checkVPosAuthOpen(@Path("type") String type, @Body SignStateResp.SignRecord body);

    /**
     * Takes the same SignRecord body and returns the same type as checkVPosAuthOpen, and only the
     * v3 path segment differs.
     */
    @POST("/terminal/{type}/v3/checkauth")
    Call<SignStateResp> checkVPosAuthOpenV3(@Path("type") String type, @Body SignStateResp.SignRecord body);

    /**
     * 获取学习大屏分类
     *@param schoolIds
     * @return
     */
    @GET("/business/vscreen/categories.json")
    Call<ScreenLoginData> getVScreenCategoryList(@Query("schoolIds") String schoolIds);

    /**
     * 获取管理员门禁密码
     *
     *@param serialNumber
     *
     *@param index
     * @return
     */
    @GET("/terminal/vscreen/query/pwd")
    Call<DoorPasswordResp> getManagerPassword(@Query("serialNumber") String serialNumber, @Query("index") String index);

    /**
     * 验证扫码权限
     *
     *@return
     */
    @GET("/business/vscreen/validate/bind/authority.json")
    Call<ScreenLoginData> scanAuthority(@Query("serialNumber") String serialNumber);

    /**
     * Each map entry becomes a query parameter, and a null key or value makes Retrofit fail while
     * building the request.
     */
    @GET("/base/aas/qrcode/scank")
    Call<ScreenLoginData> getScankInfo(@QueryMap Map<String,String> ops);

    @GET("/base/place/list.json")
    Call<ScreenLoginData> getPlaceList(@QueryMap Map<String,String> ops);

    /**
     * fileId goes into the query string, not the path.
     */
    @GET("/rest/common/scanning.json")
    Call<SurfaceResp> getScanInfo(@Query("fileId")String fileId);

    @GET("/base/aas/qrcode")
    Call<ScreenLoginData> getQRCodeInfo(@QueryMap Map<String,String> ops);

    /**
     * Posts the same SurfaceResp type that getScanInfo returns.
     */
    @POST("/rest/common/confirm.json")
    Call<BaseResp> confirm(@Body SurfaceResp body);

}
