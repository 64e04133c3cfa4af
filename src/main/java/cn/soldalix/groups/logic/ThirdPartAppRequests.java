package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.ThirdPartAppServer;
import cn.soldalix.groups.logic.transport.data.AppPushData;
import cn.soldalix.groups.logic.transport.data.AppSubscribeData;
import cn.soldalix.groups.logic.transport.http.base.Response;

/**
 * 第三方应用请求
 */
public class ThirdPartAppRequests extends BaseLogic {


    private ThirdPartAppServer thirdPartAppServer;

    /**
     * 构造函数
     *
     * @param context    应用上下文对象
     */
    public ThirdPartAppRequests(Context context) {
        super(context);
        thirdPartAppServer = createServer(ThirdPartAppServer.class);
    }

    /**
     * 订阅服务
     *
     * @param data     申请对象
     * @param listener 请求响应监听器
     */
    public void subscribe(AppSubscribeData data, Response.ResponseListener listener) {
        // The third argument here is the subscription data itself, where the other calls pass null
        // or a built cache key.
        enqueue2(thirdPartAppServer.subscribe(data),
                16130,
                data,
                listener);
    }

    /**
     * 发布通知
     *
     * @param data     申请对象
     * @param listener 请求响应监听器
     */
    public void pushMessage(AppPushData data, Response.ResponseListener listener) {
        enqueue2(thirdPartAppServer.push(data),
                16132,
                null,
                listener);
    }


    /**
     * 获取第三方的应用详情
     *
     * @param appId    应用编号
     * @param listener 请求响应监听器
     */
    public void getAppDetail(String appId, Response.ResponseListener listener) {
        final String userId = UserInfo.getInstance().getUserId();
        // The cache key is built from the signed-in user id, the app id and the request id.
        enqueue2(thirdPartAppServer.getAppDetail(appId),
                16129,
                buildCacheKey(userId, appId, Integer.toString(16129)),
                listener);
    }

    /**
     * 获取第三方应用配置
     *
     * @param userId   用户ID
     * @param type     消息类型
     * @param appId    应用ID
     * @param listener 请求响应监听器
     */
    public void getAppSettings(String userId, String type, String appId, Response.ResponseListener listener) {
        // The cache key uses the userId passed by the caller, not the signed-in one, plus type and
        // appId. Each combination is therefore cached separately.
        enqueue2(thirdPartAppServer.getAppSettingS(type, appId),
                16131,
                buildCacheKey(userId, type, appId, Integer.toString(16131)),
                listener);
    }
}
