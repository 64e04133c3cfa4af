package cn.soldalix.groups.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.SelectEthnicFragment;
import cn.soldalix.oem.acvtivity.CMCCNewStyleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The home screen of style 3 holds the badge's circle, and a list page gives its list the room
// left under the title.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class ListPagesTest {

    @Test
    public void homeAndListPageShow() {
        Host.useReplies(Host.replies("start"), Host.replies("views-list"));
        Host host = new Host(null);
        assertNotNull("signed in", host.signInToMain("13800000001", "secret1"));
        Activity home = host.open(new Intent(RuntimeEnvironment.getApplication(), CMCCNewStyleActivity.class));
        assertFalse("home of style 3 shows", home.isFinishing() || home.isDestroyed());

        Activity page = host.open(NormalActivity.newIntent(RuntimeEnvironment.getApplication(), SelectEthnicFragment.class));
        final ListView list = (ListView) page.findViewById(R.id.list);
        assertTrue("rows came", host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter() != null && list.getCount() > list.getHeaderViewsCount();
            }
        }));
        host.settle(300);
        assertTrue("the list has room under the title: " + list.getHeight(), list.getHeight() > 0);
    }
}
