package cn.soldalix.groups.logic.transport.http;

import java.io.IOException;
import java.util.Map;

import cn.soldalix.groups.MGApp;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

/**
 * Plain OkHttp calls to the file server (downloads, uploads), sent with the app's common headers.
 */
public class MGOkHttpUtil {

    /**
     * Runs one call on the caller's thread.
     *
     * @param url                      full url
     * @param method                   "GET", "POST", ...
     * @param headers                  extra headers (e.g. Range), may be null
     * @param retryOnConnectionFailure whether OkHttp may silently retry on a failed connection
     * @param body                     request body, or null (an empty body is sent for a method
     *                                 that needs one)
     * @return the open response; the caller reads and closes its body
     */
    public static Response execute(String url, String method, Map<String, String> headers,
                                   boolean retryOnConnectionFailure, RequestBody body) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        MGApp app = MGApp.getInstance();
        if (app != null) {
            putHeaders(builder, MGApp.buildCommonHeaders(app));
        }
        putHeaders(builder, headers);
        if (body == null && HttpMethod.requiresRequestBody(method)) {
            body = RequestBody.create(null, new byte[0]);
        }
        builder.method(method, body);
        OkHttpClient client = OkHttpUtil.getClient().newBuilder()
                .retryOnConnectionFailure(retryOnConnectionFailure)
                .build();
        return client.newCall(builder.build()).execute();
    }

    private static void putHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
    }
}
