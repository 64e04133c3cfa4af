/*
 * Declares Retrofit endpoints to list user faces, post a modified face record and search users by
 * face data, using FaceDetectResp as the body or reply.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.data.FaceDetectResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface FaceDetectServer {


    /**
     * The first two paths lack a leading slash, so they resolve against the base URL's path,
     * unlike the search route.
     */
    @GET("business/facedetect/users")
    Call<FaceDetectResp> listUserFaces();

    @POST("business/facedetect/modify")
    Call<FaceDetectResp> modifyFace(@Body FaceDetectResp faceDetectResp);

    @POST("/business/facedetect/search/user")
    Call<UserBaseInfoResp> searchUserByFaceData(@Body FaceDetectResp faceDetectResp);
}
