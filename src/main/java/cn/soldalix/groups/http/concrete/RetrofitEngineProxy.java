package cn.soldalix.groups.http.concrete;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.transport.http.OkHttpUtil;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit 2 on the shared OkHttp client, with gson for the bodies and the RxJava 2 adapter.
 */
public class RetrofitEngineProxy implements IRetrofitEngineProxy {

    private static final String TAG = "OkHttpUtil";

    /** Retrofit callbacks run on the OkHttp thread; enqueue decides where each listener runs. */
    private static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private volatile boolean debug;

    private volatile boolean writeLogFile;

    private Handler mainHandler;

    @Override
    public <T> T createHttpServer(String baseUrl, Map<String, String> headers, Class<T> serverInterface) {
        final Map<String, String> fixedHeaders = headers == null
                ? new HashMap<String, String>() : new HashMap<String, String>(headers);
        OkHttpClient client = OkHttpUtil.getClient().newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        okhttp3.Request.Builder builder = chain.request().newBuilder();
                        for (Map.Entry<String, String> entry : fixedHeaders.entrySet()) {
                            if (entry.getKey() != null && entry.getValue() != null) {
                                builder.header(entry.getKey(), entry.getValue());
                            }
                        }
                        okhttp3.Request request = builder.build();
                        okhttp3.Response response = chain.proceed(request);
                        if (debug) {
                            Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code());
                        }
                        return response;
                    }
                })
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(withTrailingSlash(baseUrl))
                .client(client)
                .callbackExecutor(DIRECT)
                .addConverterFactory(GsonConverterFactory.create(GsonUtil.getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        return retrofit.create(serverInterface);
    }

    @Override
    public <T> void enqueue(Call<T> call, Context context, final Request request,
                            final Response.ResponseListener handler, final Response.ResponseListener listener) {
        if (call == null) {
            return;
        }
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, retrofit2.Response<T> reply) {
                Response response = new Response();
                response.setRequestInfo(request);
                response.setCode(reply.code());
                if (reply.isSuccessful()) {
                    response.setData(reply.body());
                } else {
                    response.setCode(Response.ACTION_FAILED);
                    logFailure(c, "HTTP " + reply.code(), null);
                }
                deliver(response, handler, listener);
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                if (c.isCanceled()) {
                    return;
                }
                Response response = new Response();
                response.setRequestInfo(request);
                response.setCode(failureCode(t));
                logFailure(c, "call failed", t);
                deliver(response, handler, listener);
            }
        });
    }

    @Override
    public <T> T execute(Call<T> call) {
        if (call == null) {
            return null;
        }
        try {
            retrofit2.Response<T> reply = call.execute();
            if (reply.isSuccessful()) {
                return reply.body();
            }
            logFailure(call, "HTTP " + reply.code(), null);
        } catch (Exception e) {
            logFailure(call, "call failed", e);
        }
        return null;
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public void writeLogFileEnable(boolean enable) {
        this.writeLogFile = enable;
    }

    /**
     * The handler (the manager that made the call) sees the reply first, on this worker thread,
     * and may change it (data, businessCode); the caller's listener then gets the same object on
     * the main thread.
     */
    private void deliver(final Response response, Response.ResponseListener handler,
                         final Response.ResponseListener listener) {
        if (handler != null) {
            try {
                handler.onResponse(response);
            } catch (Exception e) {
                FileLogger.errorWithThrowable(TAG, "response handler error", e);
            }
        }
        if (listener == null || listener == handler) {
            return;
        }
        Handler main = mainHandler();
        if (main == null || Looper.myLooper() == Looper.getMainLooper()) {
            listener.onResponse(response);
        } else {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(response);
                }
            });
        }
    }

    private synchronized Handler mainHandler() {
        if (mainHandler == null && Looper.getMainLooper() != null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    static int failureCode(Throwable t) {
        if (t instanceof UnknownHostException || t instanceof ConnectException
                || t instanceof NoRouteToHostException) {
            return Response.NO_NETWORK;
        }
        if (t instanceof SocketTimeoutException) {
            return Response.NETWORK_TIMEOUT;
        }
        if (t instanceof JsonParseException || t instanceof IllegalStateException) {
            return Response.NETWORK_EXCEPTION;
        }
        if (t instanceof IOException && !(t instanceof InterruptedIOException)) {
            return Response.NETWORK_BROKEN;
        }
        return Response.NETWORK_EXCEPTION;
    }

    private void logFailure(Call<?> call, String what, Throwable t) {
        if (!writeLogFile) {
            return;
        }
        String url = call != null ? String.valueOf(call.request().url()) : "";
        if (t != null) {
            FileLogger.errorWithThrowable(TAG, what + " " + url, t);
        } else {
            FileLogger.error(TAG, what + " " + url);
        }
    }

    private static String withTrailingSlash(String baseUrl) {
        if (baseUrl == null) {
            return null;
        }
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }
}
