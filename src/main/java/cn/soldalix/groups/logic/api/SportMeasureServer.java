package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.SportMeasureData;
import cn.soldalix.groups.logic.transport.data.CardListData;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 体测接口
 *
 */
public interface SportMeasureServer {
    /**
     * 获取群组手环用户列表
     * @param groupNumber
     * @return
     */
    @GET("/terminal/vbracelet/user/list/{group_number}?SchoolBadge=1")
    Call<CardListData> getCardList(@Path("group_number") String groupNumber);

    /**
     * 初始化或添加，修改体测基本信息接口
     */
    @GET("business/sportdetermination/init")
    Call<SportMeasureData> init(@Query("boxId")Long boxId, @Query("groupId") String groupId);

    /**
     * 获取体测详情
     */
    @GET("business/sportdetermination/detail/{id}")
    Call<SportMeasureData> getDetail(@Path("id") Long id);

    /**
     * 首页体测状态修改接口
     */
    @POST(" business/sportdetermination/modify/status")
    Call<SportMeasureData> modifyStatus(@Body SportMeasureData temp);

    /**
     * 首页体测删除接口
     */
    @POST("business/sportdetermination/delete")
    Call<SportMeasureData> deleteSportMeasure(@Body SportMeasureData temp);
}
