package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.BaseResp;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 全景请求
 */
public interface VVRServer {

    @GET("/rest/vvr/panorama/moment/file")
    Call<BaseResp> getPanoramaMomentFileId(@Query("path") String path);
}
