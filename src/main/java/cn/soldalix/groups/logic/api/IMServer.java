/*
 * Declares two Retrofit endpoints: a GET for the FAQ list whose query comes entirely from the
 * caller's map, and a POST that sends a chat message wrapper as the request body.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface IMServer {

    /**
     * 获得常见问题列表
     */
    @GET("/base/faq/list")
    Call<MessageResp> getFaqList(@QueryMap Map<String, String> map);

    /**
     * 发送聊天消息
     * @param message 消息
     * @return 操作结果
     */
    @POST("/im/chat.json")
    Call<MessageResp> publish(@Body MessageWrapper message);

}
