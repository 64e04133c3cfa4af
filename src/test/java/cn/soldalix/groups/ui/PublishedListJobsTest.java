package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A form published from its app's list: back on the list, which asks the server again, the published item shows
// in it (replies: start and published-list/apps, whose list holds one notice; after sending,
// published-list/notice-published, whose list holds the new notice too).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class PublishedListJobsTest {

    @Test
    public void noticePublishedFromItsListShowsInTheList() {
        Host.useReplies(Host.replies("start"), Host.replies("published-list/apps"));
        final Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        final Activity list = host.openGroupApp("Class 3A", "Class notices");
        assertTrue("the list's notice shows", host.awaitText("Book fair"));
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list && form(host) != null && form(host).getView() != null));
        View form = form(host).getView();
        host.type((EditText) form.findViewById(R.id.notice_title), "Sports day");
        host.type((EditText) form.findViewById(R.id.text), "Bring water");
        Host.useReplies(Host.replies("start"), Host.replies("published-list/apps"), Host.replies("published-list/notice-published"));
        View cover = form.findViewById(R.id.opacity_view);
        if (cover != null && cover.getVisibility() == View.VISIBLE) {
            host.click(cover);
        }
        host.click(form.findViewById(R.id.title_right_img_btn));
        assertTrue("sent", host.awaitRequest("POST", "/business/message/add"));
        assertTrue("the list asks again", host.awaitRequest("GET", "/business/message/query/G101.json"));
        assertTrue("back on the list", host.waitUntil(() -> host.top() == list));
        assertTrue("the published notice shows in its list", host.awaitText("Sports day"));
        assertTrue("the older notice stays", host.shows("Book fair"));
    }

    private static Fragment form(Host host) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
