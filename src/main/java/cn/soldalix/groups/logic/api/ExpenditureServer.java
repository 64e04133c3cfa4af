/*
 * Declares two Retrofit GET endpoints under /business/wiped that fetch a user's pool summary and
 * an approval-authority check, each filtered only by the caller's query map.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.WipePoolResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface ExpenditureServer {
    @GET("/business/wiped/user/pool.json")
    Call<WipePoolResp> getExpenditureSummary(@QueryMap Map<String,String> options);

    @GET("/business/wiped/approveAuth.json")
    Call<WipePoolResp> getIsApprolAuth(@QueryMap Map<String,String> options);


}
