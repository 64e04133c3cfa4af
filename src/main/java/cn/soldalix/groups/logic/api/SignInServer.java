/*
 * Declares one Retrofit call that fetches the current day's sign-in records for a message id.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.SignInData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 签到
 *
 */
public interface SignInServer {
    @GET("/business/sign/currentday/{msgId}.json")
    Call<SignInData> getSignInHistory(@Path("msgId") String msgId);
}
