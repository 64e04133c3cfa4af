package cn.soldalix.groups.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.EditGroupInfoFieldFragment;
import cn.soldalix.groups.ui.fragment.GroupInfoFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A group's info page as its manager gets it (replies: start, group-info-jobs).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class GroupInfoJobsTest {

    private Host host;

    @Test
    public void theGroupsNameEditedByItsManager() {
        Host.useReplies(Host.replies("start"), Host.replies("group-info-jobs"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // home → Class 3A → the page's info button: the class's info, its name row tapped opens the name's editor
        host.pressTab("home");
        Host.clearJournal();
        host.tapRow("Class 3A");
        assertNotNull(host.await(OEMMainActivity.class));
        assertTrue(host.awaitRequest("GET", "/base/group/app/G101.json"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> GroupInfoFragment.class.getName().equals(
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        Activity info = host.top();
        TextView name = (TextView) info.findViewById(R.id.group_name);
        assertTrue(host.waitUntil(() -> "Class 3A".contentEquals(name.getText())));
        // (the manager's rows show their arrows once the member's role is known)
        View descRow = info.findViewById(R.id.group_desc_layout);
        assertTrue(host.waitUntil(() -> descRow.findViewById(R.id.arrow).getVisibility() == View.VISIBLE));
        host.click(info.findViewById(R.id.group_name_layout));
        assertTrue("the name row opens its editor", host.waitUntil(() -> EditGroupInfoFieldFragment.class.getName().equals(
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        host.type(((CountEditTextView) host.find(R.id.edit)).getEditText(), "Class 3A Stars");
        Host.clearJournal();
        host.click(R.id.title_right_img_btn);
        // the new name goes out as the group's name, and the info shows it
        assertTrue(host.awaitRequest("POST", "/base/group/add.json"));
        String body = Host.lastRequest("POST", "/base/group/add.json").get("body").getAsString();
        assertTrue(body, body.contains("\"name\":\"Class 3A Stars\"") && body.contains("\"id\":101"));
        assertFalse(body, body.contains("displayName"));
        assertTrue(host.waitUntil(() -> host.top() == info));
        assertTrue(host.waitUntil(() -> "Class 3A Stars".contentEquals(name.getText())));
    }
}
