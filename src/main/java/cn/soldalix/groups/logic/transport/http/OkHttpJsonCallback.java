package cn.soldalix.groups.logic.transport.http;

import java.io.IOException;

import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads a JSON reply into the given type. getExecCode: 1 parsed, -2 the server answered with an
 * error status, -3 the body could not be read or parsed, -1 the call failed, 0 not run yet.
 */
public class OkHttpJsonCallback<T> implements Callback {

    private final Class<T> type;

    private T data;

    private int execCode;

    public OkHttpJsonCallback(Class<T> type) {
        this.type = type;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        execCode = -1;
        FileLogger.errorWithThrowable("OkHttpUtil", "json call failed", e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                execCode = -2;
                return;
            }
            try {
                data = GsonUtil.getGson().fromJson(body == null ? "" : body.string(), type);
                execCode = data != null ? 1 : -3;
            } catch (Exception e) {
                execCode = -3;
                FileLogger.errorWithThrowable("OkHttpUtil", "json parse failed", e);
            }
        } finally {
            response.close();
        }
    }

    public T getData() {
        return data;
    }

    public int getExecCode() {
        return execCode;
    }
}
