/*
 * Requests a user's sign-in history through a SignInServer proxy built when the object is created.
 * requestSignInHistory tags the request with id 6912 and enqueues it on the engine with this
 * object and the caller's listener. The empty onResponse replaces BaseLogic's, so these replies
 * are never cached.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.SignInServer;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

/**
 * 签到历史 Logic.
 */
public class SignInHistoryLogic extends BaseLogic implements Response.ResponseListener {
    private SignInServer signInServer;

    public SignInHistoryLogic(Context context) {
        super(context);
        signInServer = createServer(SignInServer.class);
    }

    /**
     * 请求签到历史
     */
    public void requestSignInHistory(String userId, Response.ResponseListener responseListener) {
        Request request = new Request();
        // The request carries only this id and no data, so even BaseLogic's caching would find no
        // CacheKey.
        request.setRequestId(6912);
        engine.enqueue(signInServer.getSignInHistory(userId), getContext(), request, this, responseListener);
    }

    /**
     * Left empty; the caller's listener passed to enqueue receives the reply.
     */
    @Override
    public void onResponse(Response response) {
    }
}
