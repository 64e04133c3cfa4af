package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.NormalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

// A course chapter's dictations (1208): a dictation's detail button opens its content, numbered.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S7AppJobsTest {

    @Test
    public void dictationFromCourseResourceShowsItsContent() {
        Host.useReplies(Host.replies("start"), Host.replies("s7app"));
        Host host = new Host(new File("target/s7app"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        // a chapter tapped in a course's chapters, its dictations listed
        host.open(NormalActivity.createMessageChapterIntent(context, "101", "G101", "Class 3A", "2",
                "1", "C501", "English", "31", "Unit 1", "1208"));
        assertTrue(host.awaitRequest("GET", "/business/message/query/C501.json"));
        assertEquals("type=1208&categoryId=31&queryType=category",
                Host.lastRequest("GET", "/business/message/query/C501.json").get("query").getAsString());
        // a dictation row's detail button (the rows themselves can't draw here: README)
        MessageDetail dictation = new MessageDetail();
        dictation.setType("1208");
        dictation.setExtensionType("{\"questions\":[{\"explain\":\"apple\"},{\"explain\":\"banana\"}]}");
        View button = new View(context);
        button.setId(R.id.action_item);
        button.setTag(dictation);
        ((View.OnClickListener) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).onClick(button);
        host.settle(500);
        assertTrue(host.awaitText("2 banana"));
        assertTrue("the course's name under the title", host.shows("English"));
        host.snapshot("dictation-content");
    }
}
