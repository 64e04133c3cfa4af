package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.SubscriberResp;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 订阅号请求
 */
public interface SubscriberServer {

    @GET("/rest/subscriber/search")
    Call<SubscriberResp> searchSubscriberList(@Query("keyword") String keyword, @Query("pageNo") int pageNo);

    @GET("/rest/subscriber/list")
    Call<SubscriberResp> getSubscriberList();

    /**
     * The body is a list, even when a single subscriber is added.
     */
    @POST("/rest/subscriber/add")
    Call<SubscriberResp> addSubscriber(@Body List<SubscriberResp.SubscriberInfo> infos);
}
