/*
 * Declares Retrofit endpoints for virtual cards: listing, binding, detail, transaction history,
 * recharge orders, prepay lookup, cash-out and record cancellation. Every response is read as a
 * CardInfoResp.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CardInfoResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 *虚拟卡支付服务
 */
@SuppressWarnings("UnusedDeclaration")
public interface PayService {
    /**
     * The listing overload with a caller query map. Retrofit rejects a null key or value in the
     * map.
     */
    @GET("/business/vcard/user")
    Call<CardInfoResp> getCardList(@QueryMap  Map<String,String> params);

    /**
     * The same listing without parameters. The .json suffix makes this a separate path from the
     * map overload.
     */
    @GET("/business/vcard/user.json")
    Call<CardInfoResp> getCardList();

    @POST("/business/vcard/bind")
    Call<CardInfoResp> bindVcard(@Body CardInfoResp resp);// 绑定虚拟卡

    /**
     * Mixes a query parameter with a JSON body: cardId goes in the URL, and the pay wrapper is
     * serialized as the body. A null cardId is left out of the URL.
     */
    @POST("/business/vcard/recharge/order.json")
    Call<CardInfoResp> getVCardOrder(@Query("cardId") String cardId,@Body CardInfoResp.VcardPayWrapper payWrapper);// 获取订单

    @GET("/business/vcard/{cardId}.json")
    Call<CardInfoResp> getVCardDetail(@Path("cardId") String cardId);// 获取虚拟卡详情

    /**
     * pageNum is a primitive int, so it is always sent; for example, 1 yields ?pageNum=1.
     */
    @GET("/business/vcard/detail/{cardId}.json")
    Call<CardInfoResp> getVCardRecordList(@Path("cardId") String cardId, @Query("pageNum") int pageNum);// 获取虚拟卡流水

    /**
     * Takes the same wrapper type as getVCardOrder, but posts to the shared /base pay path.
     */
    @POST("/base/pay/unifiedorder.json")
    Call<CardInfoResp> getPayInfo(@Body CardInfoResp.VcardPayWrapper wrapper);// 获取预支付单号

    @POST("/business/vcard/cashCard")
    Call<CardInfoResp> cashCard(@Body CardInfoResp cardInfoResp);// 提现申请

    @POST("/business/vcard/cancel/record")
    Call<CardInfoResp> cancelRecord(@Body CardInfoResp cardInfoResp);// 撤销流水
}
