/*
 * Declares one Retrofit GET that fetches punch-card chart data for a message id and a date string
 * sent as sdate.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.PunchDataResp;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ClockServer {
    @GET("/business/punchcard/query/chart")
    Call<PunchDataResp> getChartData(@Query("msgId") String msgId, @Query("sdate") String date);
}
