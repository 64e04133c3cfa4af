package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.CourseCatalogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Joining a course, signed in (replies: start, then s11course): at the course picker's last level (a subject's
// textbook versions) a version tapped opens its catalog, the join screen, which asks for the version's units.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S11CourseJobsTest {

    @Test
    public void versionTappedOpensItsCatalogToJoin() {
        Host.useReplies(Host.replies("start"), Host.replies("s11course"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Intent level = AddCourse.createIntent(host.top(), "8");
        AddCourse.putCourseName("Maths", level);
        AddCourse.putCategoryId("31", level);
        host.open(level);
        assertTrue(host.awaitRequest("GET", "/rest/category/query/child/31.json"));
        assertTrue("the versions listed", host.awaitText("Spring Edition"));
        ListView list = (ListView) host.find(R.id.list);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertTrue("the join screen opens", host.waitUntil(() -> ((FragmentActivity) host.top())
                .getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CourseCatalogFragment));
        assertTrue(host.awaitRequest("GET", "/rest/subject/query/unit/77.json"));
        assertTrue("its units listed", host.awaitText("Unit 2 Shapes"));
        assertTrue("titled by the course and version", host.shows("Spring Edition"));
    }
}
