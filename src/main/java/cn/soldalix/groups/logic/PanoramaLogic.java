/*
 * Asks VVRServer for a panorama moment file id under request id 14848, passing this object and the
 * caller's listener to engine.enqueue.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.VVRServer;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

public class PanoramaLogic extends BaseLogic implements Response.ResponseListener {

    private VVRServer vvrServer;

    public PanoramaLogic(Context context) {
        super(context);
        vvrServer = createServer(VVRServer.class);
    }

    public void loadPanoramaMomentFile(String path, Response.ResponseListener l) {
        Request request = new Request();
        request.setRequestId(14848);

        engine.enqueue(vvrServer.getPanoramaMomentFileId(path), getContext(), request, this, l);
    }

    /**
     * Empty, so this class itself does nothing with the reply.
     */
    @Override
    public void onResponse(Response response) {

    }
}
