package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.HtmlContentResp;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 链接信息请求
 */
public interface URLInfoServer {

    /**
     * The caller passes the page address already encoded, so it is sent as is.
     */
    @GET("/rest/url/info")
    Call<HtmlContentResp> pullURLInfo(@Query(value = "url", encoded = true) String url);
}
