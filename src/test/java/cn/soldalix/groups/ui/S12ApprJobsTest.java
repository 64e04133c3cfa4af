package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.fragment.TeacherEncourageFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// Issue 17: a 1032 card tapped on a group's page (reached from the home tab) opens its screen with the card's
// stored approval list, the first person's id and name (replies: start, s12appr).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S12ApprJobsTest {

    @Test
    public void encouragementCardOpensItsScreenForTheFirstApproval() {
        Host.useReplies(Host.replies("start"), Host.replies("s12appr"));
        Host host = new Host(new File("target/s12appr"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6621") >= 0));
        cards.performItemClick(null, cardAt(cards, "6621"), 0);
        assertTrue(host.waitUntil(() -> screen(host.top()) instanceof TeacherEncourageFragment));
        Intent opened = host.top().getIntent();
        assertEquals("6621", opened.getStringExtra("msg_id"));
        assertEquals("9003", opened.getStringExtra("contact_id"));
        assertEquals("Li Lei", opened.getStringExtra("sub_title"));
        assertTrue(host.awaitText("Helps others"));
    }

    private static int cardAt(ListView list, String msgId) {
        for (int p = 0; p < list.getCount(); p++) {
            Object item = list.getItemAtPosition(p);
            if (item instanceof MessageItem && msgId.equals(((MessageItem) item).getMessageId())) {
                return p;
            }
        }
        return -1;
    }

    private static Fragment screen(Activity activity) {
        List<Fragment> list = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
