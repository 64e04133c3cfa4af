/*
 * Declares Retrofit endpoints for school cookbooks: the orderable food list for a cookbook, group
 * and user, two cookbook detail routes, and placing an order with an OrderReq body. The order
 * reply is parsed as CookbookData, the same type the detail routes return.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.OrderReq;
import cn.soldalix.groups.logic.transport.data.CookbookData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface FoodServer {

    /**
     * 学校菜谱订餐点餐
     */
    @GET("/business/cookbook/query/order/detail.json")
    Call<CategoryResp> getFoodList(@Query("cookbookId") String msgId,
                                   @Query("groupId")String groupId,
                                   @Query("userId")String userId);


    /**
     * 菜谱详情
     * 学校菜谱订餐点餐
     */
    @GET("/business/cookbook/detail/{msgId}.json")
    Call<CookbookData> getFoodDetail(@Path("msgId") String msgId,
                                     @Query("userId")String userId);

    /**
     * Takes the same parameters and return type as getFoodDetail but uses the detailV2 route;
     * msgId fills the path and userId goes in the query string.
     */
    @GET("/business/cookbook/detailV2/{msgId}.json")
    Call<CookbookData> getMenuList(@Path("msgId") String msgId,
                                     @Query("userId")String userId);

    @POST("/business/cookbook/user/order.json")
    Call<CookbookData> orderFood(@Body OrderReq msgId);

}
