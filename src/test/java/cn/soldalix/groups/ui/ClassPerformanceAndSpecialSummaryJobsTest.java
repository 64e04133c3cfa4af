package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.TeacherPraxisMistakeAnswerListFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// A class's performance and a special summary report (replies: start, class-performance-and-special-summary, then class-performance-and-special-summary-apps).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ClassPerformanceAndSpecialSummaryJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("class-performance-and-special-summary"), Host.replies("class-performance-and-special-summary-apps"));
        host = new Host(new File("target/host-screens/class-performance-and-special-summary"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void classPerformanceSentForThePeriodFromItsAppList() {
        // class performance (1237) in a class (group type 2): the first period, its pupils, the table sent
        Activity form = openPlus("Class performance");
        assertTrue(host.awaitRequest("GET", "/business/workAttendance/query/attendancePeriods/G101"));
        assertTrue(host.awaitRequest("GET", "/business/workAttendance/student/list.json"));
        assertTrue(Host.lastRequest("GET", "/business/workAttendance/student/list.json").get("query").getAsString()
                .contains("periodType=3"));
        assertTrue(host.awaitText("Wang Fang"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("123701", sent.get("type").getAsString());
        assertTrue(sent.get("table").toString(), sent.get("table").toString().contains("Wang Fang"));
        assertTrue(sent.toString(), sent.toString().contains("Morning reading"));
        assertTrue(host.waitUntil(form::isFinishing));
    }

    @Test
    public void specialSummaryReportFromATeachersMistakeBook() {
        // the Me tab's mistake book as a teacher gets it (AboutMeFragment), its right button: the report's tabs
        Activity book = host.open(TeacherPraxisMistakeAnswerListFragment.newIntent(host.top()));
        host.click(R.id.title_right_btn);
        assertTrue(host.waitUntil(() -> host.top() != book));
        assertTrue(host.awaitRequest("GET", "/report/business/userReport/tab/1272"));
        assertTrue(host.awaitText("By class"));
        assertTrue(host.shows("By question"));
        // the first tab's page asks its report with the tab's params
        assertTrue(host.awaitRequest("GET", "/report/business/userReport/1272"));
        String query = Host.lastRequest("GET", "/report/business/userReport/1272").get("query").getAsString();
        assertTrue(query, query.contains("queryType=class"));
    }

    /** The app's list as its entry on Class 3A's Apps pane opens it (home tab → Class 3A), then its "+". */
    private Activity openPlus(String app) {
        Activity list = host.openGroupApp("Class 3A", app);
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
        return host.top();
    }
}
