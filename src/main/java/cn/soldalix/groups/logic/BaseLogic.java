/*
 * Base for the app's logic classes that send HTTP calls through a shared Retrofit engine proxy and
 * cache successful replies. The constructor takes the engine from MGApp; createServer then builds
 * an API proxy against the ApiUrls base URL with the common headers. enqueue2 wraps a request id
 * and optional data in a Request and hands the call to the engine, passing this object and the
 * caller's listener. onResponse saves a reply to the local cache only when the request data is a
 * CacheKey, which buildCacheKey produces.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.Map;

import retrofit2.Call;

/**
 * 业务逻辑基类
 */

public abstract class BaseLogic implements Response.ResponseListener {

    private Context context;

    /**
     * Fetched once in the constructor; if it is null, enqueue2 does not send the call.
     */
    protected IRetrofitEngineProxy engine;

    protected Response.ResponseListener listener;

    public BaseLogic(Context context) {
        this.context = context;
        engine = MGApp.getRetrofitEngine(context);
    }

    /** The listener that hears this logic's replies when a call names none. */
    public void setListener(Response.ResponseListener listener) {
        this.listener = listener;
    }

    protected final Context getContext() {
        return context;
    }

    /**
     * 创建请求接口代理.
     *
     * @param serverInterface 请求接口代理类模板
     * @return 请求接口代理对象
     */
    public <T> T createServer(Class<T> serverInterface) {
        // Headers are built anew on each call, so a subclass overriding getHeaders changes every
        // proxy it creates afterwards.
        return engine.createHttpServer(ApiUrls.getBaseUrl(), getHeaders(context), serverInterface);
    }

    /**
     * 构建公共的 HTTP Header
     *
     * @param context 上下文对象
     * @return {@code Map<String, String>} Key-Value
     */
    protected Map<String, String> getHeaders(Context context) {
        return MGApp.buildCommonHeaders(context);
    }

    /**
     * 异步方式调用.
     *
     * @param call       请求封装
     * @param data       请求参数
     * @param requestId  请求Id
     * @param listener   请求回调接口
     */
    public void enqueue2(Call call, int requestId, Object data, Response.ResponseListener listener) {
        Request request = new Request();
        if (data != null) {
            request.setData(data);
        }
        request.setRequestId(requestId);
        // With no engine the call is dropped and neither listener is told anything.
        if (engine != null) {
            engine.enqueue(call, getContext(), request, this, listener);
        }
    }

    /**
     * 返回成功的时候，缓存本地。每个子类可以重写，实现指定id，类型缓存，不是缓存页面数据不需要该方法。
     *
     * @param response 响应数据
     */
    @Override
    public void onResponse(Response response) {
        if(response.getData() instanceof BaseResp){
            BaseResp resp = (BaseResp) response.getData();
            Request request = response.getRequestInfo();
            // Caches only when the reply's code is 1, treated here as success, and the request was
            // sent with a CacheKey as its data.
            if (resp != null && resp.getCode() == 1 && request.getData() instanceof CacheKey) {
                CacheKey cacheKey = (CacheKey) request.getData();
                if (cacheKey == null) return;
                String key = cacheKey.key;
                if (key == null) return;

                // Stores the whole BaseResp under the key's user id and key string.
                Utility.saveContentToCache(context, cacheKey.userId, key, response.getData());
            }
        }
    }

    public static class CacheKey {
        public String userId;
        public String key;
    }

    /**
     * Joins the non-empty params with "_" after a "cache_" prefix. Example: ("u1", "list", null,
     * "3") gives key "cache_list_3". Returns null when every param is empty or none is given;
     * enqueue2 then leaves the request data unset.
     */
    protected static CacheKey buildCacheKey(String userId, String... params) {
        StringBuilder sb = new StringBuilder();
        for (String str : params) {
            if (!StringUtils.isEmpty(str)) {
                sb.append(str).append("_");
            }
        }

        if (sb.length() <= 0) {
            return null;
        }
        sb.insert(0, "cache_");
        // Removes the trailing "_" left by the loop.
        sb.deleteCharAt(sb.length() - 1);

        CacheKey cacheKey = new CacheKey();
        cacheKey.userId = userId;
        cacheKey.key = sb.toString();
        return cacheKey;
    }
}
