package cn.soldalix.groups.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.CoverListData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// The server-call layer: a manager's call as Welcome makes it, answered by the stand-in.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class ServerCallTest {

    private final List<Response> answers = new ArrayList<Response>();

    // held here: the weak listener does not keep it
    private final Response.ResponseListener listener = response -> answers.add(response);

    private Response checkWelcomeCover(Host host) {
        Application app = RuntimeEnvironment.getApplication();
        new CommonFuncManager(app).checkWelcomeCover2(0L, new WeakRefResponseListener<>(listener));
        assertTrue("no answer reached the listener", host.waitUntil(() -> !answers.isEmpty()));
        return answers.get(0);
    }

    @Test
    public void requestCarriesPathAndHeadersAndReplyReachesListenerParsed() {
        Host.useReplies(Host.replies("server-call"));
        Host host = new Host(null);

        Response response = checkWelcomeCover(host);

        JsonObject request = Host.lastRequest("GET", "/base/cover/check");
        assertNotNull("request recorded", request);
        assertEquals("0", request.getAsJsonObject("params").get("id").getAsString());
        assertEquals(MGApp.getClientId(RuntimeEnvironment.getApplication()), Host.header(request, "clientId"));
        assertTrue(Host.header(request, "User-Agent"), Host.header(request, "User-Agent").startsWith("version=["));
        assertEquals(515, response.getRequestInfo().getRequestId());
        CoverListData data = (CoverListData) response.getData();
        assertEquals(1, data.getCode());
        assertEquals("cover-1", data.getCovers().get(0).getFileId());
    }

    @Test
    public void errorReplyReachesListenerAsError() {
        Host.useReplies(Host.replies("server-error"));
        Host host = new Host(null);

        Response response = checkWelcomeCover(host);

        assertEquals(515, response.getRequestInfo().getRequestId());
        assertNull(response.getData());
        assertEquals(Response.ACTION_FAILED, response.getCode());
    }
}
