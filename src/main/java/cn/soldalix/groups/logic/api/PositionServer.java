package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.DataListResp;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 外勤相关接口
 */
@SuppressWarnings("UnusedDeclaration")
public interface PositionServer {
    //查询外勤拜访数据
    @GET("/business/crm/visit/datas.json")
    Call<DataListResp> getPositionList(@Query("crmAppType") String type1, @Query("groupId") String groupId);
}
