/*
 * Declares three Retrofit POST endpoints under /business/storage that each send an AllotData body
 * and parse the reply as AllotData: help-open, allot back and back confirmation.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.AllotData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DepositServer {

    @POST("/business/storage/user/helpopen")
    Call<AllotData> helpOpen(@Body AllotData allotData);

    @POST("/business/storage/allot/back")
    Call<AllotData> backRoom(@Body AllotData allotData);

    @POST("/business/storage/allot/back/confirm")
    Call<AllotData> confirmBackRoom(@Body AllotData allotData);

}
