/*
 * Declares two Retrofit GET endpoints under /business/criticalEvents/summary. One returns summary
 * detail filtered by a query map, and the other returns counts for a single groupId.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.SummaryListResp;
import cn.soldalix.groups.logic.transport.data.ChatListResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface CruxServer {

    @GET("/business/criticalEvents/summary/detail.json")
    Call<ChatListResp> getCruxSummary(@QueryMap Map<String,String> options);

    @GET("/business/criticalEvents/summary/count.json")
    Call<SummaryListResp> getCruxRelation(@Query("groupId") String user);

}
