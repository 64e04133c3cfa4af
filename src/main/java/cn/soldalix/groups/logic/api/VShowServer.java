/*
 * Declares Retrofit requests for pools, rankings, medals, praise lists and subscriptions. Each
 * method returns an unexecuted Call decoded by the converter.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.LeaderboardResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * 描述: V秀请求
 */
public interface VShowServer {

    @GET("/rest/vshow/personPool.json")
    Call<LeaderboardResp> getVPoolsList(@Query("userId") String userId);

    /**
     * Each map entry becomes one query parameter, so the caller sets every ranking filter.
     */
    @GET("/rest/vshow/queryRanking.json")
    Call<LeaderboardResp> getVRankList(@QueryMap Map<String, String> options);

    /**
     * The AppGroupRef goes as a JSON-converted body, and the reply is decoded as CategoryResp.
     */
    @POST("/rest/vshow/medal.json")
    Call<CategoryResp> getMedalList(@Body LeaderboardResp.AppGroupRef body);

    /**
     * currentPage is an Integer, so passing null drops it from the query.
     */
    @GET("/base/praise/query/{msgId}.json")
    Call<LeaderboardResp> getPraiseList(@Path("msgId") String msgId, @Query("currentPage") Integer currentPage);

    @GET("/rest/vshow/hasSubscribe.json")
    Call<LeaderboardResp> getSubscriberTip();

    @GET("/rest/vshow/mysubscribe.json")
    Call<LeaderboardResp> getSubscriberList();

    /**
     * The change is sent as a GET, with the id carried in the query string.
     */
    @GET("/rest/vshow/mysubscribe/modify.json")
    Call<BaseResp> updateSubscriber(@Query("id") String msgId);
}
