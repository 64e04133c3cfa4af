/*
 * Declares parameterless Retrofit checks for app version, patch and rating status, plus a welcome
 * cover lookup.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CoverListData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * 获取系统公共信息的接口
 */
public interface CommonFuncServer {
    @GET("/base/version/check.json")
    Call<CheckVersionUpdateResp> checkVersionUpdate();

    @GET("/base/version/check/patch.json")
    Call<CheckVersionUpdateResp> checkPatchSync();

    /**
     * The long argument named ts is sent under the query key id.
     */
    @GET("/base/cover/check")
    Call<CoverListData> checkWelcomeCover(@Query("id") long ts);

    @GET("/rest/version/comment.json")
    Call<BaseResp> checkRating();
    }
