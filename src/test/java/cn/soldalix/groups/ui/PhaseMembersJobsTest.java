package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;

import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.PhaseMembersListFragment;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// ui/fragment P jobs that no test reached from the main screen (replies: start, phase-members).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class PhaseMembersJobsTest {

    @Test
    public void phaseMembersListedFromASchoolsMembers() {
        // a school's page (home tab), its members pane: the school's phases; a phase tapped lists its members (the
        // school group's id in the path, the phase as type)
        Host.useReplies(Host.replies("start"), Host.replies("phase-members"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        host.tapRow("Elm school");
        Activity page = host.await(OEMMainActivity.class);
        assertTrue(host.awaitText("Members"));
        View tab = Host.findText(page.getWindow().getDecorView(), "Members");
        while (!(((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        host.click(tab);
        assertTrue(host.awaitRequest("GET", "/base/school/members/list/301"));
        host.tapRow("Primary section");
        assertTrue(host.awaitRequest("GET", "/base/school/phase/members/list/103"));
        String query = Host.lastRequest("GET", "/base/school/phase/members/list/103").get("query").getAsString();
        assertTrue(query, query.contains("type=3"));
        assertEquals(PhaseMembersListFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitText("Zhou Lan"));
    }
}
