package cn.soldalix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import app.syvilia.SyviLiaDetailFragment;

import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// A sports record's card (124401) opens its detail with replies (start, s12app2). The exam results of a period
// (1123), once opened here from the app's summary by factory, are reached from the class's apps in S14App2JobsTest.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S12App2JobsTest {

    @Test
    public void aSportsRecordsDetailWithItsReplies() {
        Host.useReplies(Host.replies("start"), Host.replies("s12app2"));
        Host host = new Host(new File("target/host-screens/s12app2"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        // a sports record's card (124401) tapped on the class's page (from the home tab): the record, stored with the class's cards, with its replies
        S13AppJobsTest.tapCard(host, "7501");
        assertTrue(host.waitUntil(() -> screen(host) instanceof SyviLiaDetailFragment));
        assertTrue(host.awaitText("Ran 3 km before class"));
        assertTrue(host.awaitRequest("GET", "/base/reply/query/7501.json"));
        assertTrue(host.awaitText("4200 steps, 25 minutes"));
        host.snapshot("sports-record");
    }

    static boolean asked(String query) {
        for (com.google.gson.JsonObject r : Host.journal()) {
            if ("/report/business/1123/G101".equals(r.get("path").getAsString()) && query.equals(r.get("query").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
