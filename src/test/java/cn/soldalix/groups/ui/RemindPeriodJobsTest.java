package cn.soldalix.groups.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.base.SetRemindFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// An app's remind period chosen from its settings (SetRemindFragment, a KvRecycleViewFragment list) (replies: start, remind-period).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class RemindPeriodJobsTest {

    @Test
    public void remindPeriodFromAppSettings() {
        Host.useReplies(Host.replies("start"), Host.replies("remind-period"));
        Host host = new Host(new File("target/host-screens/remind-period"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.open(SettingEntryFragment.createIntent(host.top(), "School", "G101", "101", "5", "1002", "Homework", null, false));
        host.click(R.id.app_remind_layout);
        assertTrue(host.waitUntil(() -> screen(host) instanceof SetRemindFragment));
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(host.awaitText("Every week"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Every week");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        assertTrue(host.awaitRequest("POST", "/base/app/remindSets/modify"));
        assertTrue(Host.lastRequest("POST", "/base/app/remindSets/modify").get("body").getAsString().contains("\"period\":\"7\""));
        // no remind set yet, so the setting is sent as a new one, without an id
        assertFalse(Host.lastRequest("POST", "/base/app/remindSets/modify").get("body").getAsString().contains("\"id\":"));
        // the settings screen shows the chosen period
        assertTrue(host.waitUntil(() -> screen(host) instanceof SettingEntryFragment));
        assertTrue(host.awaitText("Every week"));
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
