package cn.soldalix.groups.http;

import android.content.Context;

import java.util.Map;

import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import retrofit2.Call;

/**
 * 网络请求引擎: builds the retrofit services and runs their calls.
 */
public interface IRetrofitEngineProxy {

    /**
     * 创建请求接口代理. Every call made through the returned service carries the given headers.
     *
     * @param baseUrl         服务器地址
     * @param headers         公共请求头
     * @param serverInterface retrofit 接口
     */
    <T> T createHttpServer(String baseUrl, Map<String, String> headers, Class<T> serverInterface);

    /**
     * 异步执行请求. The reply, parsed to the call's type, is put with the request into a
     * {@link Response}; handler gets it first (on a worker thread, for caching and storing), then
     * listener (on the main thread). A failed call reaches both with null data and a
     * {@link Response#getCode()} telling the failure. A cancelled call reaches neither.
     */
    <T> void enqueue(Call<T> call, Context context, Request request, Response.ResponseListener handler,
                     Response.ResponseListener listener);

    /**
     * 同步执行请求, on the caller's thread.
     *
     * @return the parsed reply, or null when the call failed
     */
    <T> T execute(Call<T> call);

    /**
     * Logs each call and its status to logcat while on.
     */
    void setDebug(boolean debug);

    /**
     * Writes failed calls to the log file while on.
     */
    void writeLogFileEnable(boolean enable);
}
