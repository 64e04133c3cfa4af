/*
 * Declares Retrofit endpoints for encouragement summaries and prizes: per-group and class-group
 * summaries, the paged prize list, exchanging prizes, updating exchange records and the paged
 * exchange history. The exchange and update posts return only a BaseResp.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.PrizeRecordResp;
import cn.soldalix.groups.logic.transport.data.PrizeResp;
import cn.soldalix.groups.logic.transport.data.EncourageSummary;
import cn.soldalix.groups.logic.transport.data.PrizeRecordRequest;
import cn.soldalix.groups.logic.transport.data.RecordListHolder;
import cn.soldalix.groups.logic.transport.data.BaseResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface EvaluateServer {

    @GET("/rest/evaluation/summary/{group_number}.json")
    Call<EncourageSummary> getEncourageSummaryList(@Path("group_number") String groupNumber);

    @GET("/rest/evaluation/summary/classgroup/{group_number}.json")
    Call<EncourageSummary> getGroupEncourageSummaryList(@Path("group_number") String groupNumber);

    @GET("/business/prize/list/{group_number}/{userId}")
    Call<PrizeResp> getPrizeList(@Path("group_number") String number, @Path("userId") String userId, @Query("currentPage") Integer currentPage);

    @POST("/business/prize/exchange.json")
    Call<BaseResp> optimizeExchangePrize(@Body PrizeRecordRequest data);

    @POST("/business/prize/update/record")
    Call<BaseResp> updateExchangePrize(@Body RecordListHolder recordListHolder);

    /**
     * Has the same paging shape as getPrizeList, with groupId and userId in the path and
     * currentPage as an optional query value.
     */
    @GET("/business/prize/exchange/records/{groupId}/{userId}")
    Call<PrizeRecordResp> getExchangeRecords(@Path("groupId") String number, @Path("userId") String userId, @Query("currentPage") Integer currentPage);
}
