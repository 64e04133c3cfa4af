/*
 * Declares Retrofit endpoints for a live session. Join and leave are both GETs keyed only by the
 * message id in the path and carry no body. The history list takes its query parameters from the
 * caller's map.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.MessageResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface LiveServer {

    //加入Live
    @GET("/business/live/join/{msgId}.json")
    Call<BaseResp> joinLive(@Path("msgId") String msgId);

    //离开Live
    @GET("/business/live/leave/{msgId}.json")
    Call<BaseResp> leaveLive(@Path("msgId") String msgId);

    /**
     * Live 历史消息列表
     * @param map 查询参数
     * @return 操作结果
     */
    @GET("/im/query/live/message.json")
    Call<MessageResp> getLiveChatMessageList(@QueryMap Map<String, String> map);
}
