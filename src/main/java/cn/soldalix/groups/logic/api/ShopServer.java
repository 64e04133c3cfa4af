/*
 * Declares the Retrofit calls for the shop: goods and goods types, red-dot counts, the cart,
 * delivery addresses, orders and group purchases. Several list calls send a caller-supplied ts
 * query value. Cart adds, delivery adds and order creation post a ShopData body. Every response
 * except the group purchase list parses into ShopData, and each Call runs once when executed or
 * enqueued.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.ShopData;
import cn.soldalix.groups.logic.transport.data.GroupPurchaseResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 商店
 */
public interface ShopServer {

    /**
     * 获取商店商品列表
     *
     * @param ts
     * @return
     */
    @GET("/rest/shop/goods/list.json")
    Call<ShopData> getGoodsList(@Query("ts") long ts);

    /**
     * 获取商品类型列表
     *
     * @param parentId
     * @return
     */
    @GET("/rest/shop/goods/styles.json")
    Call<ShopData> getGoodsTypeList(@Query("id") String parentId);

    /**
     * The fixed type=1 query is written into the relative URL itself. This reaches the same
     * increment endpoint as getShopRedot, but always with type=1 and with no ts.
     */
    @GET("/rest/shop/goods/increment.json?type=1")
    Call<ShopData> getUnfinshedOrderRedot();

    /**
     * Uses the same increment path as getUnfinshedOrderRedot, without the fixed type and with the
     * caller's ts instead.
     */
    @GET("/rest/shop/goods/increment.json")
    Call<ShopData> getShopRedot(@Query("ts") long ts);

    /**
     * 添加商品到购物车，立即购买
     *
     * @param addCardData
     * @return
     */
    @POST("/rest/shop/cart/add.json")
    Call<ShopData> addCartInfo(@Body ShopData addCardData);

    /**
     * Unlike getCartCount, this request sends no userId query.
     */
    @GET("/rest/shop/cart/list.json")
    Call<ShopData> getCardInfoList();

    /**
     * 获取收货人列表
     *
     * @param userId
     * @return
     */
    @GET("/rest/shop/delivery/list.json")
    Call<ShopData> getDeliveryInfo(@Query("userId") String userId);

    /**
     * 获取购物车商品总数
     *
     * @param userId
     * @return
     */
    @GET("/rest/shop/cart/count.json")
    Call<ShopData> getCartCount(@Query("userId") String userId);

    /**
     * 添加新的收货地址
     *
     * @param shopData
     * @return
     */
    @POST("/rest/shop/delivery/add.json")
    Call<ShopData> addDeliverInfo(@Body ShopData shopData);

    /**
     * 创建订单
     *
     * @param addOrderData
     * @return
     */
    @POST("/rest/shop/order/add.json")
    Call<ShopData> addOrderInfo(@Body ShopData addOrderData);

    /**
     * 获取个人订单列表
     *
     * @param ts
     * @param type
     * @return
     */
    @GET("/rest/shop/order/list/user.json")
    Call<ShopData> getOrderInfoList(@Query("type") int type, @Query("ts") long ts);

    /**
     * 获取订单详情
     *
     * @param orderId
     * @return
     */
    @GET("/rest/shop/order/detail.json")
    Call<ShopData> getOrderInfo(@Query("orderId") String orderId);

    /**
     * 获取群组拼团列表
     *
     * @param groupId
     * @return
     */
    @GET("/rest/shop/query/group/purchase/{msgId}.json")
    Call<GroupPurchaseResp> getGroupPurchaseList(@Path("msgId") String groupId);
}
