package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.AppPushData;
import cn.soldalix.groups.logic.transport.data.AppResp;
import cn.soldalix.groups.logic.transport.data.AppSubscribeData;
import cn.soldalix.groups.logic.transport.data.BaseResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 第三方应用请求
 */
public interface ThirdPartAppServer {

    @POST("/rest/thirdpart/app/subscribe")
    Call<BaseResp> subscribe(@Body AppSubscribeData data);

    @POST("/rest/thirdpart/app/push")
    Call<BaseResp> push(@Body AppPushData data);

    @GET("/rest/thirdpart/app/{appId}")
    Call<AppResp> getAppDetail(@Path("appId") String appId);

    @GET("/rest/thirdpart/app/settings")
    Call<AppPushData> getAppSettingS(@Query("type") String type, @Query("appId") String appId);
}
