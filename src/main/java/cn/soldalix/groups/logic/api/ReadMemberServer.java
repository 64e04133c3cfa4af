package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.ReadStatusResp;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 *获取分享阅读 回执人员
 *
 */
public interface ReadMemberServer {

    /**
     * 获取分享阅读回执人员
     *
     *  @param msgId
     *  @param ts
     */
    @GET("/base/readed/query/{msgId}.json")
    Call<ReadStatusResp> getReadMembersByMsgId(@Path("msgId") String msgId,@Query("ts") long ts);

    /**
     * 通知公告群成员回执详情
     * @param ts
     * @param msgId
     * @return
     */
    @GET("/base/readed/query/{msgId}?readed=4")
    Call<ReadStatusResp> getNoticeBoardReadMembers(@Path("msgId") String msgId, @Query("ts") long ts);
    /**
     * 获取报名阅读回执人员
     *
     *  @param msgId
     *  @param groupId
     *  @param ts
     */
    @GET("/rest/person/query/{group_number}/{msgId}.json")
    Call<ReadStatusResp> getEnroolMembersByMsgId(@Path("group_number") String groupId, @Path("msgId") String msgId, @Query("ts") long ts);

    /**
     * 获取通知公告，作业，网上授课回执详情
     *
     * @param msgId
     * @param ts
     * @return
     */
    @GET("/base/readed/query/{msgId}.json")
    Call<ReadStatusResp> getNewReadMembersByMsgId(@Path("msgId") String msgId, @Query("ts") long ts);

    /**
     * 获取调查问卷回执人员
     *
     *  @param msgId
     *  @param ts
     */
    @GET("/rest/questionnaire/joined/{msgId}.json")
    Call<ReadStatusResp> getQuestionJoinMembersByMsgId(@Path("msgId") String msgId, @Query("ts") long ts);

}
