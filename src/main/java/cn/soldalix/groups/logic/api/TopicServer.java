package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.TopicPageReq;
import cn.soldalix.groups.logic.transport.data.TopicResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 话题请求
 */
public interface TopicServer {

    @POST("/rest/topic/search")
    Call<TopicResp> searchTopic(@Body TopicPageReq req);
}
