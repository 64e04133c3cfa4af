/*
 * Declares Retrofit requests for course messages, classroom settings, members, team setup and
 * converted pictures. Each returns an unexecuted Call decoded by the converter.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ClassroomResp;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.FileListResp2;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * 描述: V课请求
 */
public interface VcServer {

    /**
     * A Message body is posted to query the list, so filters travel in the body, not the URL.
     */
    @POST("/rest/vke/query.json")
    Call<MessageResp> getVcMessageList(@Body Message body);

    /**
     * The argument named group fills {parentId}, and the map entries are appended as query
     * parameters.
     */
    @GET("/rest/vke/query/{parentId}.json")
    Call<MessageResp> getVcChildMessageList(@Path("parentId") String group,
                                            @QueryMap Map<String, String> options);

    @GET("/business/classroom/metaData/query")
    Call<CategoryResp> getSettings(@Query("metaType") String appType, @Query("userId") String userId);

    /**
     * CategoryResp is both the body and the reply type.
     */
    @POST("/business/homework/settings/add")
    Call<CategoryResp> editSettings(@Body CategoryResp dat);

    @GET("/base/group/account/{group_number}.json")
    Call<GroupResp> getVcMembers(@Path("group_number") String groupId);

    @POST("/business/classroom/team/set")
    Call<BaseResp> setTeamInfo(@Body ClassroomResp resp);

    /**
     * All ids travel in the single fileIds query string; any joining of several ids is done by the
     * caller.
     */
    @GET("/business/classroom/query/convert/picture.json")
    Call<FileListResp2> getVcPictureList(@Query("fileIds") String ids);

}
