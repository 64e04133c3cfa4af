package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.api.UserServer;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.content.StringCipher;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.ClientInfo;
import cn.soldalix.groups.logic.transport.data.CommonContactInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupUserResp;
import cn.soldalix.groups.logic.transport.data.LoginResp;
import cn.soldalix.groups.logic.transport.data.LoginTokenResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.PasswordRequest;
import cn.soldalix.groups.logic.transport.data.UserBrief;
import cn.soldalix.groups.logic.transport.data.UserProfileData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.Base64Utils;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UserManager extends BaseManager implements Response.ResponseListener {

    protected long loginCounter;

    /**
     * 构造 Profile 数据管理对象
     *
     * @param context 上下文对象
     */
    public UserManager(Context context) {
        super(context);
    }

    /**
     * 加密字符串
     *
     * @param string 字符串
     * @return 加密后的字符串
     */
    public static String resolveContactKey(Context context, String string) {
        return StringCipher.encrypt(string);
    }

    /**
     * 解密字符串
     *
     * @param string 加密的字符串
     * @return 解密后的字符串
     */
    public static String restoreContactKey(Context context, String string) {
        return StringCipher.decrypt(string);
    }

    /**
     * 协议和地址用 \u0001 连接
     */
    public static String joinAccountKey(String protocol, String uri) {
        return protocol + '\u0001' + uri;
    }

    /**
     * 拆分 joinAccountKey 连接的协议和地址
     */
    public static String[] splitAccountKey(String value) {
        return value.split(String.valueOf('\u0001'));
    }

    public static String userInfoFileName(String userId, String contactId, String archiveId) {
        if (StringUtils.isEmpty(archiveId)) {
            return String.format("user_info_file_%s_%s", userId, contactId);
        }
        return String.format("user_info_file_%s_%s_%s", userId, contactId, archiveId);
    }

    public static String notifyCountKey(String userId) {
        return String.format("notify_count_%s", userId);
    }

    public static int getNotifyCount(Context context, String userId) {
        Integer count = Utility.readCacheFile(context, userId, notifyCountKey(userId), Integer.class);
        return count == null ? 0 : count;
    }

    /**
     * 清除未读数：删除计数缓存文件，getNotifyCount 随后读到 0
     */
    public static void clearUnreadCount(Context context, String userId) {
        Utility.deleteCacheFile(context, userId, notifyCountKey(userId));
    }

    public static int getSignMapArea(Context context, String userId) {
        String value = ContentQueries.MessageExt.getValueByType(context, userId, "m_sign_map_area");
        if (StringUtils.isEmpty(value)) {
            return 200;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 200;
        }
    }

    /**
     * 用 HmacSHA1 生成登录签名，格式为 "账号:签名"
     */
    public static String buildSignature(String accountName, String password, String date, String key)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal((password + "\n" + date).getBytes("UTF-8"));
        return String.format("%s:%s", Uri.encode(accountName), new String(Base64Utils.encode(rawHmac)));
    }

    @Keep
    public class ModifyUserData {

        private String mobileNum;
        private String password;
        private String verifyCode;

        public ModifyUserData() {
        }

        public String getMobileNum() {
            return mobileNum;
        }


        public String getPassword() {
            return password;
        }


        public void setMobileNum(String mobileNum) {
            this.mobileNum = mobileNum;
        }


        public void setPassword(String password) {
            this.password = password;
        }

        public void setVerifyCode(String verifyCode) {
            this.verifyCode = verifyCode;
        }
    }

    @Keep
    public class GetVerifyCodeData {

        private String mobileNum;
        private int counter;

        public GetVerifyCodeData() {
        }

        public int getCounter() {
            return counter;
        }

        public String getMobileNum() {
            return mobileNum;
        }

        public void setCounter(int counter) {
            this.counter = counter;
        }

        public void setMobileNum(String mobileNum) {
            this.mobileNum = mobileNum;
        }
    }

    @Keep
    public class LoginData {

        private String accountName;
        private String password;
        private String loginType;
        private long counter;
        private Boolean saveToDb;
        private String cardId;

        public LoginData() {
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setCounter(long counter) {
            this.counter = counter;
        }

        public void setSaveToDb(Boolean saveToDb) {
            this.saveToDb = saveToDb;
        }

        public String getAccountName() {
            return accountName;
        }

        public String getPassword() {
            return password;
        }

        public long getCounter() {
            return counter;
        }

        public Boolean getSaveToDb() {
            return saveToDb;
        }

        public void setLoginType(String loginType) {
            this.loginType = loginType;
        }

        public String getLoginType() {
            return loginType;
        }

        public String getCardId() {
            return cardId;
        }

        public void setCardId(String cardId) {
            this.cardId = cardId;
        }
    }

    /**
     * 刷新token
     *
     * @param refreshToken token刷新码
     */
    public void refreshToken(String refreshToken) {
        refreshTokenLogin(refreshToken, null);
    }

    /**
     * 刷新token的登录
     *
     * @param refreshToken token刷新码
     * @param l            监听器
     */
    public void refreshTokenLogin(String refreshToken, final Response.ResponseListener l) {
        final LoginData loginData = new LoginData();

        Request request = new Request();
        request.setRequestId(36);
        request.setData(loginData);

        String date = new Date().toGMTString();
        String signature = buildBasicAuth();
        Map<String,String> loginMap = new HashMap<String,String>();
        loginMap.put("grant_type","refresh_token");
        loginMap.put("refresh_token", refreshToken);
        engine.enqueue(createPasswordServer(date,signature,null,null,null).login(loginMap), getContext(), request, this, l);
    }

    /**
     * 判断账号是否存在
     *
     * @param mobileNumber
     * @param counter
     * @param l
     */
    public void sendAccountCheck(String mobileNumber, int counter, Response.ResponseListener l) {
        Request request = new Request();
        GetVerifyCodeData getVerifyCodeData = new GetVerifyCodeData();
        getVerifyCodeData.setMobileNum(mobileNumber);
        getVerifyCodeData.setCounter(counter);

        request.setData(getVerifyCodeData);
        request.setRequestId(9);
        engine.enqueue(createMainServer().checkAccount(mobileNumber), getContext(), request, this, l);
    }
    /**
     * 按手机号判断账号是否存在
     *
     * @param mobileNumber
     * @param counter
     * @param sign
     * @param l
     */
    public void sendPhoneAccountCheck(String mobileNumber, long counter, String sign,  Response.ResponseListener l) {
        enqueue2(createPrimaryServer().checkAccountByPhone(mobileNumber, sign, counter), 9, null, l);
    }

    /**
     * 判断学生证号是否存在
     */
    public void checkStudentNo(CheckVerifyCodeData studentNo, Response.ResponseListener l ) {
        enqueue2(createPrimaryServer().checkUserInfoByStuNo(studentNo), 18, null, l);
    }

    /*
     * 判断 图形验证码 是否正确
     * @param mobileNumber 手机号
     * @param verifyCode 验证码
     * @param timestamp 时间戳
     * @param l 回调
     */
    public void sendPicVerifyCheck(String mobileNumber, String verifyCode, long timestamp, Response.ResponseListener l) {
        final CheckVerifyCodeData verifyCodeData = new CheckVerifyCodeData();
        verifyCodeData.setMobileNum(mobileNumber);
        verifyCodeData.setVerifyCode(verifyCode);
        final Request request = new Request();
        request.setRequestId(14);
        request.setData(verifyCodeData);
        engine.enqueue(createPrimaryServer().checkPicVerifyCode(mobileNumber,verifyCode,timestamp), getContext(), request, this, l);
    }
    /**
     * 微信登录
     *
     * @param code 微信 code
     * @param l       监听器
     */
    public void loginWithWeixinCode(String code, Response.ResponseListener l) {
        loginCounter = 0;
        final LoginData loginData = new LoginData();
        loginData.setCounter(0);

        enqueue2(createPrimaryServer().loginWithCode(code, "YOUR_WX_APP_ID"), 22, loginData, l);
    }

    /**
     * 发送微信账号绑定请求
     * @param token
     * @param l
     */
    public void sendWxBind(String token, Response.ResponseListener l) {
        enqueue2(createMainServer().bindWXWithToken(token, "YOUR_WX_APP_ID"), 29, null, l);
    }

    /**
     * 请求微信账号绑定信息
     * @param l
     */
    public void sendWxInfoRequest(Response.ResponseListener l) {
        enqueue2(createPrimaryServer().wxInfo(), 24, buildCacheKey(String.valueOf(24)), l);
    }

    /**
     * 微信号解绑
     */
    public void unbindWx(String userId, Response.ResponseListener l) {
        enqueue2(createPrimaryServer().unbindWxAccount(userId), 25, null, l);
    }

    /**
     * QQ登录
     *
     * @param token qq token
     * @param code  qq openId
     * @param l     监听器
     */
    public void loginWithQqCode(String token, String code, Response.ResponseListener l) {
        loginCounter = 0;
        final LoginData loginData = new LoginData();
        loginData.setCounter(0);
        enqueue2(createUserServer(null, null, token, code, "YOUR_QQ_APP_ID").loginWithQQCode(), 26, loginData, l);
    }
    /**
     * 发送qq账号绑定请求
     * @param token
     * @param l
     */
    public void sendQqBind(String token, String openid, Response.ResponseListener l) {
        enqueue2(createMainServer().bindQQWithToken(token, "YOUR_QQ_APP_ID", openid), 30, null, l);
    }

    /**
     * qq号解绑
     */
    public void unbindQq(String userId, Response.ResponseListener l) {
        enqueue2(createPrimaryServer().unbindQQAccount(userId), 28, null, l);
    }

    /**
     * 忘记密码?
     *
     * @param verifyData verifyCode数据
     * @param l          监听器
     */
    public void forgetPassword(CheckVerifyCodeData verifyData, Response.ResponseListener l) {
        enqueue2(createPrimaryServer().forgetPwd(verifyData), 4, null, l);
    }

    /**
     * 学生向父母添加更改请求
     *
     * @param validate studentData 数据
     * @param l        监听器
     */
    public void addStudentParent(StudentAddParentEntity validate, Response.ResponseListener l) {
        Request request = new Request();
        request.setRequestId(15);
        engine.enqueue(createPrimaryServer().studentAddParent(validate), getContext(), request, this, l);
    }

    /**
     * 保存个推客户端信息
     */
    public void saveGtClient(String clientId, String userId, Response.ResponseListener l) {
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.setClientId(clientId);
        clientInfo.setClient("app");
        clientInfo.setUserId(userId);
        enqueue2(createPrimaryServer().saveGtClient(clientInfo), 47, null, l);
    }

    public void queryMiniInfo(String id, Response.ResponseListener l) {
        enqueue2(createPrimaryServer().queryMiniInfo(id), 46, null, l);
    }

    @Keep
    public static class CheckVerifyCodeData extends BaseResp {

        public Long userId;
        public String studentNo;

        public CheckVerifyCodeData validate;
        public CheckVerifyCodeData relation;
        private String verifyCode;
        private String mobileNum;
        public String name;
        public String mobile;
        public String extension;
        public String vcode;
        public GroupResp groupMap;
        public String groupId;
        public String userName;
        public String newPwd;

        public String getMobileNum() {
            return mobileNum;
        }

        public void setMobileNum(String mobileNum) {
            this.mobileNum = mobileNum;
        }

        public String getVerifyCode() {
            return verifyCode;
        }

        public void setVerifyCode(String verifyCode) {
            this.verifyCode = verifyCode;
        }
    }

    @Keep
    public class UserRequestInfo {
        private String userId;
        private String contactId;
        private String archiveId;

        public String getArchiveId() {
            return archiveId;
        }

        public String getContactId() {
            return contactId;
        }

        public String getUserId() {
            return userId;
        }

        public void setArchiveId(String archiveId) {
            this.archiveId = archiveId;
        }

        public void setContactId(String contactId) {
            this.contactId = contactId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

    private UserServer createMainServer() {
        if (engine == null) {
            return null;
        }
        return engine.createHttpServer(UrlHelper.getHostUrl(), MGApp.buildCommonHeaders(getContext()),
                UserServer.class);
    }

    private UserServer createPrimaryServer() {
        if (engine == null) {
            return null;
        }
        return engine.createHttpServer(UrlHelper.getBaseUrl(), MGApp.buildCommonHeaders(getContext()),
                UserServer.class);
    }

    /**
     * @param deviceId 设备号
     * @return
     */
    private UserServer createAccountServer(String deviceId) {
        if (engine == null) {
            return null;
        }
        return engine.createHttpServer(UrlHelper.getBaseUrl(), MGApp.buildTokenHeaders(getContext(), deviceId),
                UserServer.class);
    }

    /**
     * @param userId  用户id
     * @param tokenId token
     * @return
     */
    private UserServer createContactServer(String userId, String tokenId) {
        if (engine == null) {
            return null;
        }
        return engine.createHttpServer(UrlHelper.getHostUrl(), MGApp.buildAccountHeaders(getContext(), userId,
                tokenId), UserServer.class);
    }

    /**
     * @param userId   用户id
     * @param deviceId 设备号
     * @return
     */
    private UserServer createUserServer(String date, String signature, String userId, String deviceId, String clientId) {
        if (engine == null) {
            return null;
        }
        return engine.createHttpServer(UrlHelper.getHostUrl(), MGApp.buildRequestHeaders(getContext(), date,
                signature, userId, deviceId, clientId), UserServer.class);
    }

    /**
     * 学校和地址参数
     *
     * @return
     */
    private UserServer createServerWithParams(String nonce, String appId, String signature, String timestamp, String jsonstring) {
        if (engine == null) {
            return null;
        }
        return engine.createHttpServer(UrlHelper.getOpenApiUrl(), MGApp.buildRequestHeaders(getContext(), nonce,
                appId, signature, timestamp, jsonstring), UserServer.class);
    }

    /**
     * @param deviceId 设备号
     * @return
     */
    private UserServer createPasswordServer(String date, String signature, String userId, String deviceId, String clientId) {
        if (engine == null) {
            return null;
        }
        return engine.createHttpServer(UrlHelper.getAuthUrl(), MGApp.buildRequestHeaders(getContext(), date,
                signature, userId, deviceId, clientId), UserServer.class);
    }

    /**
     * 注册
     *
     * @param requestCode 请求id
     * @param account    用户信息
     * @param submitData 提交的数据
     * @param l
     */
    public void sendRegister(int requestCode, CategorySubmitReq account, UserBrief submitData, final Response.ResponseListener l) {
        final Request request = new Request();
        request.setRequestId(requestCode);
        request.setData(submitData);
        engine.enqueue(createMainServer().register(account), getContext(), request, this, l);
    }

    /**
     * 修改用户信息
     *
     * @param account
     * @param l
     */
    public void modifyUser2(GroupResp account, Response.ResponseListener l) {
        final Request request = new Request();
        request.setRequestId(7);
        engine.enqueue(createPrimaryServer().modifyUser(account), getContext(), request, this, l);
    }

    /**
     * 注册
     *
     * @param account    用户信息
     * @param submitData 提交的数据
     * @param l
     */
    public void sendRegisterWithData(CategorySubmitReq account, UserBrief submitData, final Response.ResponseListener l) {
        final Request request = new Request();
        request.setRequestId(6);
        request.setData(submitData);
        engine.enqueue(createMainServer().register(account), getContext(), request, this, l);
    }

    /**
     * 注册
     *
     * @param account
     * @param submitData
     * @param l
     */
    public void sendRegisterWithText(CategorySubmitReq account, String submitData, final Response.ResponseListener l) {
        final Request request = new Request();
        request.setRequestId(10);
        request.setData(submitData);
        engine.enqueue(createPrimaryServer().register(account), getContext(), request, this, l);
    }

    /**
     * 重置密码
     *
     * @param l
     */
    public void sendResetPassword(GroupUserResp account, Response.ResponseListener l) {
        enqueue2(createMainServer().resetPwd(account), 31, null, l);
    }

    private String buildBasicAuth() {
        String result = "";
        try {
            String test = "YOUR_CLIENT_ID" + ":" + "YOUR_CLIENT_SECRET";
            result = "Basic " +  Base64.encodeToString(test.getBytes(), Base64.NO_WRAP);
            result = result.replaceAll("\n", "");
        } catch (Exception e) {
            FileLogger.errorWithThrowable("UserManager", "Generate authorization error.", e);
        }
        return result;
    }

    /**
     * 修改 密码
     *
     * @param phone    手机号
     * @param pwd      原密码
     * @param newPwd   新密码
     * @param deviceId 设备号
     * @param l        监听器
     */
    public void changePassword(String phone, String pwd, String newPwd, String deviceId, final Response.ResponseListener l) {

        final Request request = new Request();
        request.setRequestId(5);

        PasswordRequest data = new PasswordRequest();
        PasswordRequest.PasswordValidate validate = data.new PasswordValidate();
        validate.setMobile(phone);
        validate.setPwd(pwd);
        validate.setNewPwd(newPwd);
        data.setValidate(validate);

        engine.enqueue(createAccountServer(deviceId).changePwd(data), getContext(), request, this, l);
    }

    /**
     * 判断密码是否正确
     *
     * @param mobile   手机号
     * @param password 密码
     * @param listener action监听器
     * @throws UnsupportedEncodingException
     */
    public void checkPassword(String mobile, String password, final Response.ResponseListener listener) throws UnsupportedEncodingException {

        final Request request = new Request();
        request.setRequestId(45);

        SecretKeySpec signingKey = new SecretKeySpec(password.getBytes("UTF-8"), "HmacSHA1");
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            String date = new Date().toGMTString();
            String source = password + "\n" + date;
            byte[] rawHmac = mac.doFinal(source.getBytes("UTF-8"));
            String signature = new String(Base64Utils.encode(rawHmac));
            engine.enqueue(createPrimaryServer().checkPwd(mobile,signature,date), getContext(), request, this, listener);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取验证码
     *
     * @param mobileNumber 手机号码
     * @param l            httplistener
     */
    public void sendVerifyCode(String mobileNumber, int counter, final Response.ResponseListener l) {
        GetVerifyCodeData getVerifyCodeData = new GetVerifyCodeData();
        getVerifyCodeData.setMobileNum(mobileNumber);
        getVerifyCodeData.setCounter(counter);

        final Request request = new Request();
        request.setRequestId(0);
        request.setData(getVerifyCodeData);
        engine.enqueue(createMainServer().getVerifyCode(mobileNumber), getContext(), request, this, l);
    }

    /**
     * 检查手机号并发送验证码
     *
     * @param phone 手机号
     * @param l
     */
    public void checkPhoneAndSendCode2(String phone, final Response.ResponseListener l) {
        enqueue2(createPrimaryServer().checkPhoneAndSendCode(phone), 32, null, l);
    }

    /**
     * 校验验证码是否正确
     *
     * @param mobileNumber 手机号码
     * @param verifyCode   验证码
     * @param l            responselisten
     */
    public void checkVerifyCode2(String mobileNumber, String verifyCode, final Response.ResponseListener l) {
        CheckVerifyCodeData verifyCodeData = new CheckVerifyCodeData();
        verifyCodeData.setMobileNum(mobileNumber);
        verifyCodeData.setVerifyCode(verifyCode);
        final Request request = new Request();
        request.setRequestId(3);
        request.setData(verifyCodeData);
        engine.enqueue(createMainServer().checkVerifyCode(mobileNumber, verifyCode), getContext(), request, this, l);
    }

    /**
     * 注册用户
     *
     * @param mobileNumber 用户手机号码
     * @param verifyCode   手机号码接收的验证码
     * @param password     设置登录密码
     * @param name         姓名
     * @param listener
     */
    public void registerUser(String mobileNumber, String verifyCode, String password, String name, final Response.ResponseListener listener) {
        ModifyUserData modifyUserData = new ModifyUserData();
        modifyUserData.setMobileNum(mobileNumber);
        modifyUserData.setVerifyCode(verifyCode);
        modifyUserData.setPassword(password);
        final Request request = new Request();
        request.setRequestId(1);
        request.setData(modifyUserData);
        CategorySubmitReq req = new CategorySubmitReq();
        CategorySubmitReq.CategoryItemReq item = new CategorySubmitReq.CategoryItemReq();
        item.setName(name);
        item.setMobile(mobileNumber);
        item.setPassword(password);
        item.setType("1");
        item.setValidateCode(verifyCode);
        req.setUser(item);
        engine.enqueue(createMainServer().register(req), getContext(), request, this, listener);
    }

    /**
     * 学校登录
     *
     * @param name
     * @param phone
     * @param tone
     * @param saveToDb
     * @param region
     * @param signature
     * @param requestCode
     * @param l
     */
    public void loginWithSchoolRegion(String name, String phone, long tone, boolean saveToDb, String region, String signature, int requestCode, final Response.ResponseListener l) {
        final Request request = new Request();
        this.loginCounter = tone;
        FileLogger.debug("UserManager", String.format("login(%s),%d", name, tone));
        final LoginData loginData = new LoginData();
        loginData.setAccountName(name);
        loginData.setPassword(phone);
        loginData.setCounter(tone);
        loginData.setSaveToDb(saveToDb);
        request.setData(loginData);
        request.setRequestId(requestCode);
        engine.enqueue(createServerWithParams(null, signature, null, null, null).shoolRegion(region), getContext(), request, this, l);
    }

    /**
     * 获取硬件应用入口
     */
    public void getAppEntrance(String userId, final Response.ResponseListener l) {
        enqueue2(createPrimaryServer().getHardwardAppEntrance(), 19, buildCacheKey(userId, String.valueOf(19)), l);
    }

    /**
     * 获取用户的家长和孩子
     *
     * @param userId 用户id
     * @param l
     */
    public void getParentAndChilds2(String userId, final Response.ResponseListener l) {
        final Request request = new Request();
        request.setRequestId(16);
        request.setData(buildCacheKey(userId, userId, String.valueOf(16)));
        engine.enqueue(createPrimaryServer().getParentAndChilds(userId), getContext(), request, this, l);
    }


    /**
     * 获取用户信息
     *
     * @param userId 用户id
     * @param contactId
     * @param archiveId
     * @param l
     */
    public void getUserInfo2(String userId, String contactId, String archiveId, final Response.ResponseListener l) {
        final Request request = new Request();
        request.setRequestId(12);
        UserRequestInfo info = new UserRequestInfo();
        info.setUserId(userId);
        info.setContactId(contactId);
        info.setArchiveId(archiveId);
        request.setData(info);
        Map<String,String> map = new HashMap<String,String>();
        if(!StringUtils.isEmpty(archiveId)){
            map.put("archivesId",archiveId);
        }

        engine.enqueue(createPrimaryServer().getUserInfo(contactId,map), getContext(), request, this, l);
    }

    /**
     * 查询学生是否已有家长
     *
     * @param userId
     * @param l
     */
    public void getStudentHasParent2(String userId, final Response.ResponseListener l) {
        final Request request = new Request();
        request.setRequestId(15);
        engine.enqueue(createPrimaryServer().getStudentHasParent(userId), getContext(), request, this, l);
    }

    /**
     * 获取个人信息
     *
     * @param userId 用户id
     * @param l
     */
    public void getMyselfInfo2(String userId, final Response.ResponseListener l) {
        final Request request = new Request();
        request.setRequestId(11);
        request.setData(buildCacheKey(userId, String.valueOf(11)));
        engine.enqueue(createPrimaryServer().getMyselfInfo(), getContext(), request, this, l);
    }

    /**
     * 获取部门和班级
     *
     * @param userId 用户id
     * @param l
     */
    public void getDepartmentAndTeams2(String userId, final Response.ResponseListener l) {
        final Request request = new Request();
        request.setRequestId(21);
        engine.enqueue(createPrimaryServer().getDepartmentAndTeams(userId), getContext(), request, this, l);
    }

    /**
     * 获取用户资料
     *
     * @param userId
     * @param l
     */
    public void getUserData2(String userId, final Response.ResponseListener l) {
        enqueue2(createPrimaryServer().getUserData(userId), 20, null, l);
    }

    /**
     * 绑定微信账号
     *
     * @param openId      weixin openId
     * @param accessToken weixin accessToken
     * @param l           监听器
     */
    public void bindWeixin(String openId, String accessToken, String cardId, Response.ResponseListener l) {
        loginCounter = (long) 0;
        LoginData bindData = new LoginData();
        bindData.setAccountName(openId);
        bindData.setPassword(accessToken);
        bindData.setCounter(loginCounter);

        Request request = new Request();
        request.setRequestId(23);
        request.setData(bindData);

        String dateNow = new Date().toGMTString();
        String signature = null;
        try {
            signature = buildSignature(openId, accessToken, dateNow, accessToken);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("UserManager", "Generate authorization error.", e);
        }
        engine.enqueue(createUserServer(dateNow, signature, cardId, null, null).bindwx(), getContext(), request, this, l);
    }

    /**
     * 绑定QQ账号
     *
     * @param openId      openId
     * @param accessToken qq accessToken
     * @param l           监听器
     */
    public void bindQq(String openId, String accessToken, String cardId, String deviceId, Response.ResponseListener l) {
        loginCounter = (long) 0;
        LoginData bindData = new LoginData();
        bindData.setAccountName(openId);
        bindData.setPassword(accessToken);
        bindData.setCounter(loginCounter);

        Request request = new Request();
        request.setRequestId(27);
        request.setData(bindData);

        String dateNow = new Date().toGMTString();
        String signature = null;
        try {
            signature = buildSignature(openId, accessToken, dateNow, accessToken);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("UserManager", "Generate authorization error.", e);
        }
        engine.enqueue(createUserServer(dateNow, signature, cardId, deviceId, "YOUR_QQ_APP_ID").bindQQ(), getContext(),
                request, this, l);
    }

    /**
     * 登录
     *
     * @param accountName 手机号或者邮件
     * @param password    密码
     * @param tone        计数器
     * @param saveToDb    是否保存用户登录数据到DB
     * @param l           监听器
     */
    public void login2(String accountName, String password, long tone, boolean saveToDb, Response.ResponseListener l) {
        this.loginCounter = tone;
        FileLogger.debug("UserManager", String.format("login(%s),%d", accountName, tone));
        final LoginData loginData = new LoginData();
        loginData.setAccountName(accountName);
        loginData.setPassword(password);
        loginData.setCounter(tone);

        final Request request = new Request();
        request.setRequestId(2);
        request.setData(loginData);

        String dateNow = new Date().toGMTString();
        String signature = null;
        try {
            signature = buildSignature(accountName, password, dateNow, password);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("UserManager", "Generate authorization error.", e);
        }
        engine.enqueue(createUserServer(dateNow, signature, null, null, null).login(), getContext(), request,
                saveToDb ? this : null, l);
    }
    /**
     * 游客登录
     */
    public void loginAsVisitor(Response.ResponseListener l) {
        loginCounter = 0;
        final LoginData loginData = new LoginData();
        loginData.setCounter(0);
        enqueue2(createPrimaryServer().loginByVisitor(), 34, loginData, l);
    }
    /**
     * 验证码登录
     * @param phone 手机号
     * @param code 验证码
     * @param l
     */
    public void loginWithVerifyCode2(String phone, String code, Response.ResponseListener l) {
        loginCounter = 0;
        final LoginData loginData = new LoginData();
        loginData.setCounter(0);
        loginData.setAccountName(phone);
        enqueue2(createPrimaryServer().loginWithVerifyCode(phone, code), 33, loginData, l);
    }

    public void loginWithToken(String userId, String tokenId, long counter, boolean saveToDb, Response.ResponseListener l) {
        this.loginCounter = counter;
        final LoginData loginData = new LoginData();
        loginData.setCounter(counter);

        Request request = new Request();
        request.setRequestId(2);
        request.setData(loginData);
        engine.enqueue(createContactServer(userId, tokenId).loginToken(), getContext(), request,
                saveToDb ? this : null, l);
    }

    /**
     * 登录
     *
     * @param accountName 手机号或者邮件
     * @param password    密码
     * @param listener    监听器
     */
    public void loginWithPassword(String accountName, String password, boolean saveToDb, Response.ResponseListener listener) {
        final LoginData loginData = new LoginData();
        loginData.setAccountName(accountName);
        loginData.setPassword(password);
        loginData.setSaveToDb(saveToDb);
        loginData.setLoginType("password");

        Request request = new Request();
        request.setRequestId(36);
        request.setData(loginData);

        String dateNow = new Date().toGMTString();
        String signature = buildBasicAuth();
        Map<String,String> loginMap = new HashMap<String,String>();
        loginMap.put("grant_type","password");
        loginMap.put("username", accountName);
        loginMap.put("password", password);

        engine.enqueue(createPasswordServer(dateNow, signature, null, null, null).login(loginMap), getContext(), request,
                saveToDb ? this : null, listener);
    }

    private static void fillUserRecord(ContentQueries.UserProfile record, LoginResp.UserInfo userInfo, LoginResp loginResp) {
        record.setName(userInfo.getName());
        record.setMobile(userInfo.getMobile());
        record.setPhone(userInfo.getPhone());
        record.setEmail(userInfo.getEmail());
        record.setAvatar(userInfo.getAvatar());
        record.setStatus(userInfo.getStatus());
        record.setUserId(String.valueOf(userInfo.getId()));
        record.setAccountType(loginResp.getAccountType());
        record.setQq(userInfo.getQq());
        record.setSId(loginResp.getId());
        record.setType(userInfo.getType());
    }

    private static void fillChildRecord(ContentQueries.ChildRecord record, LoginResp.Children children) {
        record.setChId(String.valueOf(children.getId()));
        record.setName(children.getName());
        record.setAvatar(children.getAvatar());
        record.setMobile(children.getMobile());
        record.setType(children.getType());
        record.setCTime(children.getCreateTime());
        record.setLTime(children.getModifyTime());
        record.setStatus(children.getStatus());
        record.setBthD(children.getBirthDay());
        if (children.getAge() != null) {
            record.setAge(children.getAge().intValue());
        } else {
            record.setAge(-888);
        }
        if (children.getSex() != null) {
            record.setSex(children.getSex().intValue());
        } else {
            record.setSex(-888);
        }
        if (children.getIsStay() != null) {
            record.setIsStay(children.getIsStay().intValue());
        } else {
            record.setIsStay(-888);
        }
        record.setIdCard(children.getIdcard());
    }


    private static void fillServerRecord(ContentQueries.MemberRecord record, LoginResp.OnLineServer server) {
        record.setOId(String.valueOf(server.getId()));
        record.setName(server.getName());
        record.setType(server.getType());
        record.setStatus(server.getStatus());
        record.setCTime(server.getCreateTime());
        record.setLTime(server.getModifyTime());
        record.setMobile(server.getMobile());
    }


    private static void clearLoginValues(ContentValues values) {
        values.put("password", (String) null);
        values.put("token", (String) null);
        values.put("autoLogin", 1);
    }

    private void buildLoginOperations(Context context, ArrayList<ContentProviderOperation> operations,
                                      LoginResp loginResp, String userName, ContentValues tempValues) {
        LoginResp.UserInfo userInfo = loginResp.getUserInfo();
        String userId = String.valueOf(userInfo.getId());

        String channelValue = null;
        String fileValue = null;
        String businessValue = null;
        String painterValue = null;

        LoginResp.ServerInfo temp = loginResp.getChannelServer();
        if (null != temp) {
            channelValue = joinAccountKey(temp.getProtocol(), temp.getUri());
        }

        temp = loginResp.getFileServer();
        if (null != temp) {
            fileValue = joinAccountKey(temp.getProtocol(), temp.getUri());
        }

        temp = loginResp.getBusinessServer();
        if (null != temp) {
            businessValue = joinAccountKey(temp.getProtocol(), temp.getUri());
        }
        temp = loginResp.getPainterServer();
        if (null != temp) {
            painterValue = joinAccountKey(temp.getProtocol(), temp.getUri());
        }


        final ContentValues values;
        if (null == tempValues) {
            values = new ContentValues();
        } else {
            values = tempValues;
        }

        // 清除其他账号的登录信息并取消自动登录
        values.clear();
        clearLoginValues(values);
        values.put("autoLogin", 0);
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.LaUris.contentUri)
                .withValues(values).build());

        // 删除同名账号
        operations.add(ContentProviderOperation.newDelete(ClassTreeContract.LaUris.contentUri)
                .withSelection("accountName=?", new String[]{userName}).build());

        // 删除同ID账号
        operations.add(ContentProviderOperation.newDelete(ClassTreeContract.LaUris.contentUri)
                .withSelection("userId=?", new String[]{userId}).build());

        ContentQueries.LoginAccount record = new ContentQueries.LoginAccount();
        record.setAccountName(userName);
        record.setPassword("");
        String tokenId = loginResp.getTokenId();
        record.setToken(resolveContactKey(context, tokenId));
        record.setAutoLogin(2);
        record.setLastLoginTime(System.currentTimeMillis());
        record.setUserId(userId);
        record.setCsv(channelValue);
        record.setFsv(fileValue);
        record.setBsv(businessValue);
        record.setSId(loginResp.getId());
        record.setPasv(painterValue);
        record.setPasv(painterValue);
        record.visitor = loginResp.isVistor ? 2 : 1;

        LoginResp.AppSkin appSkin = loginResp.getAppSkin();
        if (appSkin != null) {
            record.setColor(appSkin.getColor());
            record.setFColor(appSkin.getFontColor());
            record.setPColor(appSkin.getPressColor());
            record.setTColor(appSkin.getTipColor());
        } else {
            record.setColor((String) null);
            record.setFColor((String) null);
            record.setPColor((String) null);
            record.setTColor((String) null);
        }

        values.clear();
        record.fillValues(values);
        operations.add(ContentProviderOperation.newInsert(ClassTreeContract.LaUris.contentUri).withValues(values).build());

        // 删除同ID用户
        operations.add(ContentProviderOperation.newDelete(ClassTreeContract.UUris.contentUri)
                .withSelection("userId=?", new String[]{userId}).build());

        ContentQueries.UserProfile userRecord = new ContentQueries.UserProfile();
        fillUserRecord(userRecord, userInfo, loginResp);
        userRecord.setLLTime(System.currentTimeMillis());
        values.clear();
        userRecord.fillValues(values);
        operations.add(ContentProviderOperation.newInsert(ClassTreeContract.UUris.contentUri).withValues(values).build());

        // 删除同ID的孩子
        operations.add(ContentProviderOperation.newDelete(ClassTreeContract.LchUris.contentUri)
                .withSelection("userId=?", new String[]{userId}).build());
        List<LoginResp.Children> childrenList = userInfo.getChildren();
        if (null != childrenList && !childrenList.isEmpty()) {
            for (LoginResp.Children children : childrenList) {
                ContentQueries.ChildRecord childRecord = new ContentQueries.ChildRecord();
                childRecord.setUserId(userId);

                values.clear();
                fillChildRecord(childRecord, children);
                childRecord.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(ClassTreeContract.LchUris.contentUri).withValues(values).build());
            }
        }

        // 在线服务
        operations.add(ContentProviderOperation.newDelete(ClassTreeContract.OnSerUris.contentUri)
                .withSelection("userId=?", new String[]{userId}).build());
        List<LoginResp.OnLineServer> onLineServers = loginResp.getOnlineServices();
        if (null != onLineServers && !onLineServers.isEmpty()) {
            List<MetaData> metaDatas = loginResp.getMetaDatas();
            for (LoginResp.OnLineServer onLineServer : onLineServers) {
                ContentQueries.MemberRecord memberRecord = new ContentQueries.MemberRecord();
                memberRecord.setUserId(userId);

                values.clear();
                fillServerRecord(memberRecord, onLineServer);
                memberRecord.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(ClassTreeContract.OnSerUris.contentUri).withValues(values).build());

                if (onLineServer.getMetaDatas() != null && !onLineServer.getMetaDatas().isEmpty()) {
                    if (metaDatas == null) {
                        metaDatas = new ArrayList<>();
                    }
                    metaDatas.addAll(onLineServer.getMetaDatas());
                }
            }

            if (metaDatas != null && !metaDatas.isEmpty()) {
                GroupManager.buildMetaDataOps(context, operations, userId, metaDatas, values,
                        true, 2, null);
            }
        }
    }

    /**
     * 修改用户信息后更新本地用户信息
     */
    private void updateUserInfoFields(final Context context, final UserBrief submitData) {
        String userId = submitData.getUserId();
        String mobile = submitData.getMobile();
        String name = submitData.getName();
        String avatar = submitData.getAvatar();
        if (StringUtils.isEmpty(userId)) {
            return;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        String[] selectionArgs = new String[]{userId};
        if (!StringUtils.isEmpty(name)) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.UUris.contentUri)
                    .withValues(values)
                    .withSelection("userId=?", selectionArgs).build());
        }
        if (!StringUtils.isEmpty(avatar)) {
            ContentValues values = new ContentValues();
            values.put("avatar", avatar);
            operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.UUris.contentUri)
                    .withValues(values)
                    .withSelection("userId=?", selectionArgs).build());
        }
        if (!StringUtils.isEmpty(mobile)) {
            ContentValues values = new ContentValues();
            values.put("mobile", mobile);
            operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.UUris.contentUri)
                    .withValues(values)
                    .withSelection("userId=?", selectionArgs).build());

            values = new ContentValues();
            values.put("accountName", mobile);
            operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.LaUris.contentUri)
                    .withValues(values)
                    .withSelection("userId=?", selectionArgs).build());

            AppPrefs.setLastLoginAccountName(context, mobile);
        }

        if (operations.isEmpty()) {
            return;
        }
        try {
            ContentProviderResult[] result = context.getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            if (null == result || result.length != operations.size() || !MGProvider.isBatchSuccessful(result)) {
                FileLogger.warn("UserManager", "saveUserInfo failed.");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("UserManager", "saveUserInfo error.", e);
        } finally {
            operations.clear();
        }
    }

    /**
     * 删除孩子信息
     */
    private void deleteChildrenChange(final Context context, final UserBrief submitData) {
        String chId = submitData.getUserId();
        if (StringUtils.isEmpty(chId)) {
            return;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        String[] selectionArgs = new String[]{chId};
        // delete LchUris
        operations.add(ContentProviderOperation.newDelete(ClassTreeContract.LchUris.contentUri)
                .withSelection("chId=?", selectionArgs).build());

        try {
            ContentProviderResult[] result = context.getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            if (null == result || result.length != operations.size() || !MGProvider.isBatchSuccessful(result)) {
                FileLogger.warn("UserManager", "saveChildrenChange failed.");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("UserManager", "saveChildrenChange error.", e);
        } finally {
            operations.clear();
        }
    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
        final Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            case 12: {
                final BaseResp data = (UserProfileData) response.getData();
                if (null != data && data.getCode() == 1) {
                    UserRequestInfo info = (UserRequestInfo) request.getData();
                    String userId = info.getUserId();
                    String fileName = userInfoFileName(userId, info.getContactId(), info.getArchiveId());
                    Utility.saveContentToCache(getContext(), userId, fileName, data);
                }
                break;
            }
            case 6: {
                final BaseResp data = (BaseResp) response.getData();
                if (null == data || data.getCode() != 1) {
                    return;
                }
                UserBrief submitData = (UserBrief) request.getData();
                if (null == submitData) {
                    return;
                }
                updateUserInfoFields(getContext(), submitData);
                break;
            }
            case 10: {
                BaseResp data1 = (BaseResp) response.getData();
                if (null == data1 || data1.getCode() != 1) {
                    return;
                }
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getContext());
                Intent intentp = new Intent("cn.soldalix.classtree.action.MODIFY_INFO");
                lbm.sendBroadcast(intentp);
                break;
            }
            case 8: {
                BaseResp data2 = (BaseResp) response.getData();
                if (null == data2 || data2.getCode() != 1) {
                    return;
                }
                UserBrief submitData2 = (UserBrief) request.getData();
                if (null == submitData2) {
                    return;
                }
                deleteChildrenChange(getContext(), submitData2);
                break;
            }
            case 2:
            case 22:
            case 23:
            case 26:
            case 27:
            case 33:
            case 34: {
                final LoginResp resp = (LoginResp) response.getData();
                if (resp == null || resp.getCode() != 1 || !"1".equals(resp.getAccountStatus())) {
                    break;
                }
                final LoginData loginData = (LoginData) request.getData();
                if (loginData.getCounter() != loginCounter) {
                    break;
                }
                String userName = loginData.getAccountName();
                if (StringUtils.isEmpty(userName)) {
                    CommonContactInfo userInfo = resp.getUserInfo();
                    if (null != userInfo) {
                        userName = userInfo.getMobile();
                    }
                }
                final String login = userName;
                FileLogger.debug("UserManager", String.format("saveLoginInfo(%s),%d", login, loginData.getCounter()));
                // 游客登录
                if (request.getRequestId() == 34) {
                    clearCachedLogin();
                }
                resp.isVistor = request.getRequestId() == 34 ? true : false;

                if (saveLoginInfo2(resp, login)) {
                    AppPrefs.setLastLoginAccountName(getContext(), login);
                    applyLoginToUserInfo(resp, login);
                    response.setBusinessCode(1);
                }
                break;
            }
            case 36:
            case 40: {
                LoginTokenResp tokenResp = (LoginTokenResp) response.getData();
                if (response.getCode() == 5 && tokenResp.getUserId() != null) {
                    UserInfo info = UserInfo.getInstance();
                    String userId = String.valueOf(tokenResp.getUserId());
                    info.setUserId(userId);
                    info.setPhone("Bearer " + tokenResp.getAccessToken());

                    if (request.getRequestId() == 40) {
                        info.pending = true;
                    }

                    tokenResp.setCurrentTime(System.currentTimeMillis());
                    final String mobileId = MGApp.getClientId(getContext());
                    Utility.saveContentToCache(getContext(), mobileId, loginRefreshTokenKey(mobileId), tokenResp);

                    if (ContentQueries.LoginAccount.hasAutoLoginSession(getContext())) {
                        ContentQueries.LoginAccount.updateToken(getContext(), userId,
                                resolveContactKey(getContext(), info.getPhone()));
                    }
                }
                break;
            }
            case 37:
            case 41: {
                LoginTokenResp tokenResp = (LoginTokenResp) response.getData();
                LoginResp resp = new LoginResp();
                resp.setCode(null == tokenResp ? 5 : tokenResp.getCode());
                resp.setMsg(null == tokenResp ? "" : tokenResp.getMsg());
                if (null != tokenResp && tokenResp.getCode() == 1) {
                    LoginTokenResp.LoginObj loginObj = tokenResp.getObj();
                    LoginResp.UserInfo userInfo = loginObj.getUserInfo();

                    LoginResp.UserData userData = new LoginResp.UserData();
                    userData.setUserInfo(userInfo);
                    userData.setTokenId(UserInfo.getInstance().getPhone());

                    resp.setUserData(userData);
                    resp.setAccount(loginObj.getAccount());

                    LoginData loginData2 = (LoginData) request.getData();
                    if (loginData2.getCounter() != loginCounter) {
                        return;
                    }
                    String userName2 = loginData2.getAccountName();
                    if (StringUtils.isEmpty(userName2) && null != userInfo) {
                        userName2 = userInfo.getMobile();
                    }
                    final String login2 = userName2;
                    FileLogger.debug("UserManager", String.format("saveLoginInfo(%s),%d", login2, loginData2.getCounter()));
                    // 游客登录
                    if (request.getRequestId() == 41) {
                        clearCachedLogin();
                    }
                    resp.isVistor = request.getRequestId() == 41;

                    List<LoginTokenResp.School> schools = loginObj.getSchools();
                    if (schools != null && !schools.isEmpty()) {
                        LoginTokenResp.School school = schools.get(0);
                        LoginTokenResp.ServerList config = school.getConfig();
                        userData.setBusinessServer(config.getBusinessServer());
                        userData.setChannelServer(config.getChannelServer());
                        userData.setFileServer(config.getFileServer());
                        userData.setPainterServer(config.getPainterServer());
                        userData.setPrivateServer(config.getPrivateServer());
                        userData.setTerminalServer(config.getTerminalServer());
                        userData.setTermianlServer(config.getTerminalServer());
                    }

                    if (loginObj.getAccount() != null && !StringUtils.isEmpty(loginObj.getAccount().getAccountId())) {
                        userData.setAccountId(loginObj.getAccount().getAccountId());
                    }

                    if ((StringUtils.isEmpty(resp.getAccountStatus()) || "1".equals(resp.getAccountStatus())
                            || "u".equals(resp.getAccountStatus())) && saveLoginInfo2(resp, login2)) {
                        AppPrefs.setLastLoginAccountName(getContext(), login2);
                        applyLoginToUserInfo(resp, login2);
                        response.setBusinessCode(1);
                    }
                }
                response.setData(resp);
                break;
            }
        }
    }

    public static final String loginRefreshTokenKey(String mobileId) {
        return String.format("login_refresh_token_%s", mobileId);
    }

    /**
     * 根据登录返回的信息保存到DB，请在异步线程中调用
     *
     * @param resp        LoginResp
     * @param accountName 登录用户名
     */
    private synchronized boolean saveLoginInfo2(LoginResp resp, String accountName) {
        FileLogger.info("UserManager", "saveLoginInfo");
        SystemClock.uptimeMillis();
        final Context context = getContext();

        final ContentValues values = new ContentValues();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        buildLoginOperations(context, operations, resp, accountName, values);

        // 批量执行修改
        try {
            ContentProviderResult[] result = context.getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            if (null == result || result.length != operations.size() || !MGProvider.isBatchSuccessful(result)) {
                FileLogger.warn("UserManager", "saveLoginInfo failed.");
            } else {
                return true;
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("UserManager", "saveLoginInfo error.", e);
        } finally {
            operations.clear();
        }
        return false;
    }

    public static void clearCachedLogin() {
        FileLogger.debug("UserManager", "clearCacheLoginInfo");
        final UserInfo userInfo = UserInfo.getInstance();
        userInfo.setUserName(null);
        userInfo.setPhone(null);
        userInfo.setSignature(null);
        userInfo.setAvatarUrl(null);
        userInfo.setEmail(null);
        userInfo.setRoleName(null);
        userInfo.setLinkColor(null);
        userInfo.setBindCode(null);
        userInfo.setQrCode(null);
        userInfo.setRemarkText(null);
        userInfo.pending = false;
    }

    /**
     * 清空内存中的登录信息，并清空当前用户在DB中的登录信息
     */
    public static void clearLogin(Context context) {
        String userId = UserInfo.getInstance().getUserId();
        clearCachedLogin();
        if (userId != null) {
            clearLoginInfo(context, userId);
        }
    }

    /**
     * 根据用户id清空DB中的登录信息，请在异步线程中调用
     */
    public static boolean clearLoginInfo(Context context, String userId) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentValues values = new ContentValues();
        clearLoginValues(values);
        // 清除该用户的登录信息
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.LaUris.contentUri)
                .withValues(values).withSelection("userId=?", new String[]{userId}).build());

        values = new ContentValues(1);
        values.put("loTime", System.currentTimeMillis());
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.UUris.contentUri)
                .withValues(values).withSelection("userId=?", new String[]{userId}).build());

        try {
            ContentProviderResult[] result = context.getContentResolver().applyBatch("cn.soldalix.classtree", operations);
            if (null == result || result.length != operations.size() || !MGProvider.isBatchSuccessful(result)) {
                FileLogger.warn("UserManager", "clearLoginInfo failed.");
                return false;
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("UserManager", "clearLoginInfo error.", e);
            return false;
        } finally {
            operations.clear();
        }
        return true;
    }

    /**
     * 从DB读取登录信息放到全局变量里
     */
    public static boolean loadLoginInfo(Context context) {
        ContentQueries.LoginAccount account = ContentQueries.LoginAccount.queryCurrent(context);
        boolean visitor = false;
        if (account != null && account.getUserId() != null) {
            ContentQueries.UserProfile profile = ContentQueries.UserProfile.query(context, account.getUserId());
            if (profile != null) {
                final UserInfo userInfo = UserInfo.getInstance();
                userInfo.setUserId(account.getUserId());
                userInfo.setUserName(account.getAccountName());
                userInfo.setAlias(MGApp.getClientId(context));
                userInfo.setPhone(restoreContactKey(context, account.getToken()));
                String channelValue = account.getCsv();
                if (!StringUtils.isEmpty(channelValue)) {
                    String[] parts = splitAccountKey(channelValue);
                    userInfo.setEmail(buildUrl(parts[0], parts[1]));
                }
                String fileValue = account.getFsv();
                if (!StringUtils.isEmpty(fileValue)) {
                    String[] parts = splitAccountKey(fileValue);
                    userInfo.setAvatarUrl(buildHttpUrl(parts[0], parts[1]));
                }
                String businessValue = account.getBsv();
                if (!StringUtils.isEmpty(businessValue)) {
                    String[] parts = splitAccountKey(businessValue);
                    userInfo.setSignature(buildServerUrl(parts[0], parts[1]));
                }
                String painterValue = account.getPasv();
                if (!StringUtils.isEmpty(painterValue)) {
                    String[] parts = splitAccountKey(painterValue);
                    userInfo.setRoleName(buildUrl(parts[0], parts[1]));
                }
                userInfo.setDepartmentName(profile.getAvatar());
                userInfo.setSchool(profile.getType());
                userInfo.setRoleType(profile.getName());
                if (AppConfig2.FeatureFlags.isCloudEnabled()) {
                    userInfo.setLinkColor(account.getColor());
                    userInfo.setQrCode(account.getFColor());
                    userInfo.setBindCode(account.getPColor());
                    userInfo.setRemarkText(account.getTColor());
                }
                userInfo.pending = account.visitor == 2 ? true : visitor;
                return true;
            }
        }
        return false;
    }

    /**
     * 把登录信息放到全局变量里
     */
    private void applyLoginToUserInfo(LoginResp resp, String userName) {
        final UserInfo userInfo = UserInfo.getInstance();
        userInfo.setUserId(String.valueOf(resp.getUserInfo().getId()));
        userInfo.setRoleType(resp.getUserInfo().getName());
        userInfo.setUserName(userName);
        userInfo.setPhone(resp.getTokenId());

        userInfo.setAlias(MGApp.getClientId(getContext()));

        if (AppConfig2.FeatureFlags.isCloudEnabled()) {
            LoginResp.AppSkin appSkin = resp.getAppSkin();
            if (appSkin != null) {
                userInfo.setLinkColor(appSkin.getColor());
                userInfo.setBindCode(appSkin.getPressColor());
                userInfo.setQrCode(appSkin.getFontColor());
                userInfo.setRemarkText(appSkin.getTipColor());
            }
        }
        LoginResp.ServerInfo serverInfo = resp.getChannelServer();
        if (null != serverInfo) {
            userInfo.setEmail(buildUrl(serverInfo.getProtocol(), serverInfo.getUri()));
        }
        serverInfo = resp.getFileServer();
        if (null != serverInfo) {
            userInfo.setAvatarUrl(buildHttpUrl(serverInfo.getProtocol(), serverInfo.getUri()));
        }
        serverInfo = resp.getBusinessServer();
        if (null != serverInfo) {
            userInfo.setSignature(buildServerUrl(serverInfo.getProtocol(), serverInfo.getUri()));
        }
        serverInfo = resp.getPainterServer();
        if (null != serverInfo) {
            userInfo.setRoleName(buildUrl(serverInfo.getProtocol(), serverInfo.getUri()));
        }

        CommonContactInfo baseUserInfo = resp.getUserInfo();
        userInfo.setDepartmentName(baseUserInfo.getAvatar());
        userInfo.setSchool(baseUserInfo.getType());
        userInfo.pending = resp.isVistor;
    }

    private static String buildHttpUrl(String protocol, String uri) {
        if (AppConfig2.FeatureFlags.isHttpDebug()) {
            return String.format("%s://%s", "http", uri);
        }
        return buildUrl(protocol, uri);
    }

    private static String buildServerUrl(String protocol, String uri) {
        if (AppConfig2.FeatureFlags.isHttpMode()) {
            return String.format("%s://%s", "http", uri);
        }
        return buildUrl(protocol, uri);
    }

    public static String buildUrl(String protocol, String uri) {
        String url;
        if ("socket".equalsIgnoreCase(protocol)) {
            url = String.format("tcp://%s", uri);
        } else {
            String schemal;
            if (!StringUtils.isEmpty(protocol)) {
                schemal = protocol.toLowerCase();
            } else {
                schemal = "http";
            }
            url = String.format("%s://%s", schemal, uri);
        }
        return url;
    }

    @Keep
    public static class StudentAddParentEntity {
        public String userId;
        public StudentAddParentEntity validate;
        public StudentAddParentEntity relation;
        public String name;
        public String mobile;
        public String vcode;
    }
}
