/*
 * Declares Retrofit requests for user profiles, login and token issue, SMS and picture
 * verification codes, WeChat and QQ binding, client registration, group members and password
 * changes. Paths beginning with "/" resolve against the host root, while the form-encoded token
 * calls such as "oauth/token" and the "usercenter" lookup have no leading slash and resolve under
 * the base URL's own path, so where they go depends on the base URL of the Retrofit instance that
 * creates this interface. Each method returns a fresh Call that runs once. The name login is
 * overloaded: the no-argument form is a GET decoded as LoginResp, the map form is a form POST
 * decoded as LoginTokenResp.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.LoginResp;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.data.PasswordRequest;
import cn.soldalix.groups.logic.transport.data.LoginTokenResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.GroupUserResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.UserProfileData;
import cn.soldalix.groups.logic.transport.data.ArchiveData;
import cn.soldalix.groups.logic.transport.data.ClientInfo;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * 描述: 用户, 通讯录请求
 */
public interface UserServer {

    /**
     * Same URL as getUserInfo but with no query map and a UserBaseInfoResp result; userId "4567"
     * gives GET /base/user/4567.json.
     */
    @GET("/base/user/{userId}.json")
    Call<UserBaseInfoResp> getUserData(@Path("userId") String userId);

    /**
     * 获取用户信息
     *
     * @param userId  需要获取信息的userId
     * @param options 请求参数
     * @return Call<UserProfileData>
     */
    @GET("/base/user/{userId}.json")
    Call<UserProfileData> getUserInfo(@Path("userId") String userId, @QueryMap Map<String, String> options);

    /**
     * 通过用户Id得到用户的类型
     *
     * @param userId 用户Id
     * @return Call<UserBaseInfoResp>
     */
    @GET("/base/user/type/{userId}")
    Call<UserBaseInfoResp> getUserTypes(@Path("userId") String userId);

    /**
     * 获取该用户的孩子或者家长信息
     *
     * @param userId 用户Id
     * @return Call<UserBaseInfoResp>
     */
    @GET("/terminal/vbracelet/query/detail/{userId}")
    Call<UserBaseInfoResp> getParentAndChilds(@Path("userId") String userId);

    /**
     * 根据登录获取用户信息
     *
     * @return call<LoginResp>
     */
    @GET("/base/aas/auth.json")
    Call<LoginResp> login();

    /**
     * 获取用户基本信息
     *
     * @return call<LoginResp>
     */
    @GET("/base/aas/auth/token")
    Call<LoginResp> loginToken();

    /**
     * 绑定微信账户
     *
     * @return 绑定账户
     */
    @GET("/base/aas/wx/account/auth")
    Call<LoginResp> bindwx();


    /**
     * 通过微信code登录
     *
     * @param code 登录code
     * @param appId  登录appid
     * @return call<LoginResp>
     */
    @GET("/base/aas/wx/mobileApp/login")
    Call<LoginResp> loginWithCode(@Query("code") String code,
                                  @Query("appId") String appId);

    /**
     * 通过微信code绑定
     *
     * @param code   绑定code
     * @param appId  appId
     * @return call<LoginResp>
     */
    @GET("base/aas/wx/bind/wxByCode")
    Call<LoginResp> bindWXWithToken(@Query("code") String code,
                                    @Query("appId") String appId);

    /**
     * 注册
     *
     * @param request request body
     * @return call<BaseResp>
     */
    @POST("/base/user/add.json")
    Call<BaseResp> register(@Body CategorySubmitReq request);

    /**
     * The mobile value replaces {mobileNum} before the ".json" suffix, so the suffix stays part of
     * the final segment.
     */
    @GET("/base/aas/vcode/{mobileNum}.json")
    Call<BaseResp> getVerifyCode(@Path("mobileNum") String mobile);

    /**
     * Takes no arguments, so the request is a bare GET with no query or body.
     */
    @GET("/base/aas/visitor/auth")
    Call<LoginResp> loginByVisitor();

    /**
     * Like checkAccount this puts the number in the path, but it has no ".json" suffix.
     */
    @GET("/base/aas/check/login/{mobileNum}")
    Call<BaseResp> checkPhoneAndSendCode(@Path("mobileNum") String mobileNum);

    /**
     * Decoded as BaseResp, so only the shared status fields of that type are available to the
     * caller.
     */
    @GET("/base/aas/check/account/{mobileNum}.json")
    Call<BaseResp> checkAccount(@Path("mobileNum") String mobileNum);

    /**
     * 根据账号获取用户信息
     *
     * @param account account
     * @param code    code
     * @return call<LoginResp>
     */
    @GET("/base/aas/login/{mobileNum}/{code}")
    Call<LoginResp> loginWithVerifyCode(@Path("mobileNum") String account, @Path("code") String code);

    /**
     * 校验验证码
     *
     * @param account  account
     * @param code     code
     * @return call<CheckVerifyCodeData>
     */
    @GET("/base/aas/vcode/check/{mobileNum}/{verifyCode}.json")
    Call<UserManager.CheckVerifyCodeData> checkVerifyCode(@Path("mobileNum") String account, @Path("verifyCode") String code);

    /**
     * 校验图形验证码
     *
     * @param account  account
     * @param code     code
     * @param time     time
     * @return call<CheckVerifyCodeData>
     */
    @GET("/base/aas/verifycode/{mobileNum}/{picVerifyCode}")
    Call<UserManager.CheckVerifyCodeData> checkPicVerifyCode(@Path("mobileNum") String account, @Path("picVerifyCode") String code, @Query("ts") long time);

    /**
     * Takes no arguments, unlike loginWithCode, so nothing from the caller is sent with this GET.
     */
    @GET("/base/aas/wx/mobileQq/login")
    Call<LoginResp> loginWithQQCode();

    /**
     * 根据验证码校验账号
     *
     * @return call<CheckVerifyCodeData>
     */
    @GET("/base/aas/checkAccount/{account}")
    Call<UserManager.CheckVerifyCodeData> checkAccountByPhone(@Path("account") String account, @Query("vcode") String code, @Query("ts") long time);

    /**
     * 修改密码
     *
     * @param requestBody requestBody
     * @return Call<BaseResp>
     */
    @POST("/base/aas/changePwd.json")
    Call<BaseResp> changePwd(@Body PasswordRequest requestBody);

    /**
     * 判断账号是否具有修改密码权限
     * @param userId userId
     * @param sign sign
     * @param pkey pkey
     * @return call<BaseResp>
     */
    @GET("/base/aas/verify")
    Call<BaseResp> checkPwd(@Query("userId") String userId, @Query("sign") String sign, @Query("pkey") String pkey);

    /**
     * 获取微信信息
     *
     * @return call<LoginResp>
     */
    @GET("/base/aas/wx/get/wxInfo")
    Call<LoginResp> wxInfo();

    /**
     * 获取老师和家长的端相关信息
     *
     * @return call<Object>
     */
    @GET("/base/user/terminals")
    Call<Object> getTerminalsInfo();

    /**
     * 获取硬件应用入口
     *
     * @return call<UserBaseInfoResp>
     */
    @GET("/base/user/entrance/apps")
    Call<UserBaseInfoResp> getHardwardAppEntrance();

    /**
     * Has no path parameter, unlike getUserData, and is decoded into the same UserBaseInfoResp
     * type.
     */
    @GET("/base/user/myself.json")
    Call<UserBaseInfoResp> getMyselfInfo();

    /**
     * 根据qq 获取用户登录信息
     *
     * @return call<LoginResp>
     */
    @GET("/base/aas/wx/mobileQq/bindQqUser")
    Call<LoginResp> bindQQ();

    @GET("/base/aas/wx/mobileQq/bindQqByToken")
    Call<LoginResp> bindQQWithToken(@Query("AccessToken") String token, @Query("appId") String appId, @Query("openId") String openId);

    /**
     * The unionId fills the last path segment; a null value fails request building with
     * IllegalArgumentException.
     */
    @GET("/base/aas/wx/unBind/wxByCode/{unionId}")
    Call<BaseResp> unbindWxAccount(@Path("unionId") String unionId);

    /**
     * Mirrors unbindWxAccount for QQ, keyed by openId in the path and returning BaseResp.
     */
    @GET("/base/aas/wx/mobileQq/unBindQqUser/{openId}")
    Call<BaseResp> unbindQQAccount(@Path("openId") String openId);

    /**
     * Sends the ClientInfo through the converter as the request body; saveGtClient posts the same
     * type under the same "/commons/client" prefix.
     */
    @POST("/commons/client/logout")
    Call<BaseResp> gtLoinOut(@Body ClientInfo body);

    /**
     * A null body makes Retrofit throw IllegalArgumentException rather than send an empty POST.
     */
    @POST("/commons/client/save")
    Call<BaseResp> saveGtClient(@Body ClientInfo body);

    /**
     * 获取老师人员 部门和班级
     *
     * @return call
     */
    @GET("/base/group/list/departmentAndTeams")
    Call<GroupResp> getDepartmentAndTeams(@Query("schoolId") String schoolId);

    /**
     * 重置群组用户密码
     *
     * @param data data
     * @return call
     */
    @POST("/base/aas/group/resetPwd")
    Call<BaseResp> resetPwd(@Body GroupUserResp data);


    /**
     * Posts a GroupResp, the same type getDepartmentAndTeams returns, so one model serves both
     * reading and sending group data.
     */
    @POST("/base/group/user")
    Call<BaseResp> modifyUser(@Body GroupResp data);


    /**
     * 学生绑定家长
     *
     * @param entity entity
     * @return call
     */
    @POST("/base/group/parent/add")
    Call<BaseResp> studentAddParent(@Body UserManager.StudentAddParentEntity entity);


    /**
     * 根据校验账户信息重置密码
     *
     * @param data data
     * @return call  return
     */
    @POST("/base/aas/checkUserInfoByStuNo")
    Call<BaseResp> checkUserInfoByStuNo(@Body UserManager.CheckVerifyCodeData data);

    /**
     * 学生所有组判断下当前是否有父母在
     *
     * @param userIds userId
     * @return call
     */
    @GET("/base/user/query/parent/{userId}")
    Call<BaseResp> getStudentHasParent(@Path("userId") String userIds);


    /**
     * 重置密码
     *
     * @param data data
     * @return call
     */
    @POST("/base/aas/forgetPwd")
    Call<BaseResp> forgetPwd(@Body UserManager.CheckVerifyCodeData data);

    /**
     * The userId is the only input and fills the path; the result is decoded as ArchiveData.
     */
    @GET("/thirdparty/baiYingController/getMiniAppVisitorData/{userId}")
    Call<ArchiveData> queryMiniInfo(@Path("userId")String userId);

    /**
     * 登录分级
     */

    @FormUrlEncoded
    @POST("oauth/token")
    Call<LoginTokenResp> login(@FieldMap Map<String, String> options);

    @POST("visitor/token")
    Call<LoginTokenResp> loginVisitor();

    /**
     * Each map entry becomes one form field in an application/x-www-form-urlencoded body; a null
     * map, key or value makes Retrofit throw IllegalArgumentException.
     */
    @FormUrlEncoded
    @POST("vcode/token")
    Call<LoginTokenResp> loginSmsCode(@FieldMap Map<String, String> options);

    /**
     * Unlike the other relative form calls it returns BaseResp, since no token comes back.
     */
    @FormUrlEncoded
    @POST("vcode/send")
    Call<BaseResp> getSmsCode(@FieldMap Map<String, String> options);

    /**
     * Shares the "forget/" prefix and the LoginTokenResp result with levelModifyPassword.
     */
    @FormUrlEncoded
    @POST("forget/verify")
    Call<LoginTokenResp> verfyAccount(@FieldMap Map<String, String> options);


    /**
     * Form fields come entirely from the caller's map; nothing here sets keys or defaults.
     */
    @FormUrlEncoded
    @POST("forget/modify")
    Call<LoginTokenResp> levelModifyPassword(@FieldMap Map<String, String> options);

    /**
     * Same form-encoded pattern as loginQQCode, differing only in path.
     */
    @FormUrlEncoded
    @POST("wechat/token")
    Call<LoginTokenResp> loginWechatCode(@FieldMap Map<String, String> options);

    /**
     * The map is the whole request body, so the caller supplies every field the token endpoint
     * expects.
     */
    @FormUrlEncoded
    @POST("qq/token")
    Call<LoginTokenResp> loginQQCode(@FieldMap Map<String, String> options);

    /**
     * Posts the caller's fields as a form and decodes the reply as LoginTokenResp, like the token
     * logins.
     */
    @FormUrlEncoded
    @POST("qrcode/scan")
    Call<LoginTokenResp> loginQrcode(@FieldMap Map<String, String> options);

    /**
     * Pairs with levelBindQQ; both post caller-built form maps and return LoginTokenResp.
     */
    @FormUrlEncoded
    @POST("wechat/bind")
    Call<LoginTokenResp> levelBindWx(@FieldMap Map<String, String> options);

    /**
     * A relative path, so it resolves under the base URL's path like the other form calls.
     */
    @FormUrlEncoded
    @POST("qq/bind")
    Call<LoginTokenResp> levelBindQQ(@FieldMap Map<String, String> options);

    /**
     * The only GET among the relative paths; userId fills the last segment of
     * usercenter/api/user/{userId}.
     */
    @GET("usercenter/api/user/{userId}")
    Call<LoginTokenResp> shoolRegion(@Path("userId") String userId);

}
