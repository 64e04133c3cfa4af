package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Signed in, the main screen's password tip shows its text (not an empty box); a group tapped on the
// home tab shows the cards the server sends in rows with room on the page (replies: start, hub2-group).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class GroupPageTest {

    @Test
    public void tipHasItsTextAndTappedGroupShowsItsCards() {
        Host.useReplies(Host.replies("start"), Host.replies("hub2-group"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Dialog tip = host.showingDialog();
        assertNotNull("the password tip over the main screen", tip);
        tip.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        TextView text = Host.findText(tip.getWindow().getDecorView(), "Login input error month");
        assertTrue("the tip's text has room", text != null && text.getMeasuredWidth() > 100);
        host.answerDialog(false);

        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        assertNotNull(host.await(OEMMainActivity.class));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        assertTrue("the card shows", host.waitUntil(() -> {
            TextView card = Host.findText(host.top().findViewById(R.id.list), "Sports day on Friday");
            return card != null && card.isShown() && card.getHeight() > 0;
        }));
    }
}
