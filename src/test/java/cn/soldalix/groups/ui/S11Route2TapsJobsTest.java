package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.points.AccumulateDetailFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.PublishEvaluateContentFragment;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// Issue 17: a points detail asks its table by the group's number; one's own evaluation is sent on with its
// stored text (replies: start, s11route2).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S11Route2TapsJobsTest {

    private Host host;

    @Test
    public void pointsAndOwnEvaluationCardsTapped() {
        Host.useReplies(Host.replies("start"), Host.replies("s11route2"));
        host = new Host(new File("target/s11route2"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // the group tapped on the home tab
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
        assertTrue(host.waitUntil(() -> cardAt(cards, "6502") >= 0));
        // a points detail (130102) asks its table in the group by number
        Host.clearJournal();
        cards.performItemClick(null, cardAt(cards, "6501"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof AccumulateDetailFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/130102/G101.json"));
        host.snapshot("points-detail");
        host.top().finish();
        assertTrue(host.waitUntil(() -> host.top() == group));
        // one's own evaluation (1005) opens its content form; the text sent starts with the stored text
        cards.performItemClick(null, cardAt(cards, "6502"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof PublishEvaluateContentFragment));
        host.settle(300);
        host.type((EditText) host.find(R.id.text), "Keep going");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        String body = Host.lastRequest("POST", "/business/message/update").get("body").getAsString();
        assertEquals("Good work\nKeep going", JsonParser.parseString(body).getAsJsonObject()
                .getAsJsonObject("message").get("content").getAsString());
        host.snapshot("evaluation-sent");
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

    private Fragment screen() {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
