package cn.soldalix.groups.subscribe;

import android.content.Context;

import java.util.List;

import cn.soldalix.groups.logic.BaseManager;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.subscribe.data.SubscribeItem;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Subscribes users to groups (official accounts). The answer comes as request 2053 with a
 * {@link GroupResp}.
 */
public class SubscribeApi extends BaseManager {

    public static final int REQUEST_SUBSCRIBE = 2053;

    private final SubscribeServer server;

    public SubscribeApi(Context context) {
        super(context);
        server = createServer(SubscribeServer.class);
    }

    /**
     * @param userId the user the request is made for; kept with the request
     */
    public void subscribe(List<SubscribeItem> items, String userId, Response.ResponseListener listener) {
        enqueue2(server.subscribe(items), REQUEST_SUBSCRIBE, userId, listener);
    }

    interface SubscribeServer {
        @POST("/rest/subscriber/add")
        Call<GroupResp> subscribe(@Body List<SubscribeItem> items);
    }
}
