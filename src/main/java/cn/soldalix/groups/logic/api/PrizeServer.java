package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.PrizeResp2;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 奖品接口
 */
public interface PrizeServer {

    /**
     * 获取群聊相关奖品列表
     *
     */
    @GET("/business/prize/list")
    Call<PrizeResp2> getPrizeList(@Query("schoolId") String schoolId, @Query("groupId") String groupId, @Query("userId") String userId);

}
