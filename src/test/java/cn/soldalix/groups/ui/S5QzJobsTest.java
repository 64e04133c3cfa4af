package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.H5PageUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Map;

// Jobs of the screens Q–Z left after the earlier rounds: web pages with the user's token.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S5QzJobsTest {

    @Test
    public void webPagesGiveTheTokenOnlyToTheAppsOwnHosts() {
        Host.useReplies(Host.replies("start"));
        Host host = signIn();
        Context c = host.top();
        // app 10017 (ToolsMenuNavigator): the school's course page, on the app's own host
        String own = H5PageUrls.getInstance().buildTokenUrl(c, "/html5/pages/basice/subject?schoolId=%1$s&tokenId=%2$s", "G101");
        host.open(ViewWebPage.putGroupNumber(ViewWebPage.newIntent(c, "Courses", own), "G101"));
        WebView web = (WebView) host.find(R.id.webview);
        String loaded = shadowOf(web).getLastLoadedUrl();
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertTrue(loaded, loaded.startsWith(Host.serverUrl() + "/html5/pages/basice/subject") && loaded.contains("clientId="));
        assertEquals("token-9001", headers.get("tokenId"));
        assertEquals("token-9001", headers.get("access_token"));
        host.snapshot("s5qz-webpage-own");
        // a link to another site (discover links, NormalActivity.createLinkIntent): no token
        host.open(NormalActivity.createLinkIntent(c, "https://news.example.org/a.html", null));
        web = (WebView) host.find(R.id.webview);
        loaded = shadowOf(web).getLastLoadedUrl();
        headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals("https://news.example.org/a.html", loaded);
        assertNull(headers.get("tokenId"));
        assertNull(headers.get("access_token"));
    }

    private static Host signIn() {
        Host host = new Host(new java.io.File("target/s5qz-screens"));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
