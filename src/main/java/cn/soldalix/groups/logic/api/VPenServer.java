/*
 * Declares Retrofit requests for pen books, writing messages, font previews and page updates. Each
 * returns an unexecuted Call decoded by the converter.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.data.VPenBookData;
import cn.soldalix.groups.logic.transport.data.FontResp;
import cn.soldalix.groups.logic.transport.data.PageListResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 描述: V笔书法请求
 */
public interface VPenServer {

    @GET("/terminal/vpen/books")
    Call<VPenBookData> getVPenBooks(@Query("macAddress") String macAddress);

    /**
     * Sends and receives VPenBookData, so the reply uses the same model as the request.
     */
    @POST("/terminal/vpen/book/modify")
    Call<VPenBookData> modifyBook(@Body VPenBookData data);

    @GET("/business/writing/message")
    Call<UserBaseInfoResp> getMessage(@Query("msgId") String msgId);

    /**
     * All three values are Strings and URL-encoded as queries; text "ab", maxWidth "200",
     * maxHeight "100" gives ?text=ab&maxWidth=200&maxHeight=100.
     */
    @GET("/terminal/vpen/font/test")
    Call<FontResp> getTemplateWord(@Query("text") String content, @Query("maxWidth") String width, @Query("maxHeight") String height);

    @POST("/business/writing/pages/update")
    Call<BaseResp> updatePages(@Body PageListResp pages);

}
