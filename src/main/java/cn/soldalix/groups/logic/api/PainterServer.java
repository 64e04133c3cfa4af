/*
 * Declares Retrofit endpoints for the VC and classroom screens. The MQTT address call is a POST
 * with no body and an untyped Object response, so the caller must interpret the converted value.
 * The place query takes its parameters from a map. vcModifyFlag posts to the same URL, with the
 * same body type, as MessageServer.updateGroupMessage.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CategoryDetailResp;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface PainterServer {

    /**
     * 获取VC mqtt的地址
     */
    @POST("/rest/vke/query/server/{msgId}.json")
    Call<Object> getVcMqttAddress(@Path("msgId") String msgId);



    /**
     * 获取班级桌牌信息
     */
    @GET("/business/classroom/place/query")
    Call<CategoryDetailResp> queryClassroomPlaceIpAddress(@QueryMap Map<String, String> options);

    /**
     * vc修改关注
     * @return 操作结果
     */
    @POST("/business/message/update")
    Call<MessageResp> vcModifyFlag(@Body MessageWrapper message);
}
