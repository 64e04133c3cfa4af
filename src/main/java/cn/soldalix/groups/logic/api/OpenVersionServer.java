package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.GroupResp;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 开放版本请求
 */
public interface OpenVersionServer {

    /**
     * The reply is handed to GroupManager as its group list, so it has the GroupResp shape.
     */
    @GET("/rest/open/group/list")
    Call<GroupResp> getGroupList();
}
