/*
 * Declares Retrofit requests for IoT devices, the places they are bound to, display styles and
 * device status. Every method returns an unexecuted Call, decoded into VIotsResp, VIotPlacesResp,
 * PlacesResp or BaseResp.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.PlacesResp;
import cn.soldalix.groups.logic.transport.data.VIotPlacesResp;
import cn.soldalix.groups.logic.transport.data.VIotRequestBody;
import cn.soldalix.groups.logic.transport.data.VIotsResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 描述: 物联请求
 */
public interface VIotServer {

    /**
     * The argument named schoolId fills the {placeId} segment; the value is sent as given.
     */
    @GET("/terminal/viot/list/{placeId}")
    Call<VIotsResp> getVIotDevcies(@Path("placeId") String schoolId);

    /**
     * Returns the same VIotPlacesResp type as getPlaces, differing only in path.
     */
    @GET("/terminal/viot/list/placesHaveBind/{schoolId}")
    Call<VIotPlacesResp> getBindPlaces(@Path("schoolId") String schoolId);

    @GET("/terminal/viot/list/places/{schoolId}")
    Call<VIotPlacesResp> getPlaces(@Path("schoolId") String schoolId);

    /**
     * The trailing "/" stays in the request URL.
     */
    @POST("/terminal/viot/add/")
    Call<BaseResp> addVIotDevice(@Body VIotRequestBody body);

    @POST("/terminal/viot/style/add")
    Call<BaseResp> addVIotStyle(@Body  VIotRequestBody body);

    @GET("/terminal/viot/listStyle/{schoolId}")
    Call<VIotsResp> getStyles(@Path("schoolId") String schoolId);

    @GET("/terminal/viot/getStyleById/{id}")
    Call<VIotsResp> getStyleById(@Path("id") String criteria);

    /**
     * Long path values are written with toString, so placeId 3 and id 7 end the URL with /3/7.
     */
    @GET(" /terminal/viot/closeStyle/{placeId}/{id}")
    Call<BaseResp> closeStyle(@Path("placeId") Long placeId, @Path("id") Long id);

    @GET(" /terminal/viot/selectStyle/{placeId}/{id}")
    Call<BaseResp> selectStyle(@Path("placeId") Long placeId, @Path("id") Long id);

    /**
     * Shares VIotRequestBody with the add calls, so one body type carries different operations.
     */
    @POST("/terminal/viot/viot/modifyStatus")
    Call<BaseResp> modifyStatus(@Body VIotRequestBody body);

    /**
     * Sends placeId in the path and schoolId as a query; a null schoolId is left out of the query.
     */
    @GET("/terminal/viot/listStatus/{placeId}")
    Call<VIotsResp> getVIotsStatus(@Path("placeId") String placeId, @Query("schoolId") String schoolId);

    @GET("/terminal/viot/getPlaceId/{groupId}")
    Call<PlacesResp> getPlaceId(@Path("groupId") String groupId);
}
