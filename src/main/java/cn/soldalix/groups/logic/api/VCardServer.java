/*
 * Declares one Retrofit GET that sends a card id and decodes GroupRelationResp2.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.GroupRelationResp2;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 描述: 点卡请求
 */
public interface VCardServer {

    /**
     * The uuid argument goes out as the cardId query value.
     */
    @GET("/business/evaluation/topspeed.json")
    Call<GroupRelationResp2> punchVcardEvaluate(@Query("cardId") String uuid);
}
