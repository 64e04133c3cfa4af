package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;


import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.fragment.EvaluationViewPageFragment;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Jobs as a signed-in teacher who manages Class 3A (replies: start, then group-features-and-evaluation-report): a group's
// feature switched off and a school's graduated classes;
// as a parent of Class 3A (group-features-and-evaluation-report-parent): the evaluation list's report pages.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class GroupFeaturesAndEvaluationReportJobsTest {

    @Test
    public void groupFeatureSwitchedAndGraduatedClassesListed() throws Exception {
        Host.useReplies(Host.replies("start"), Host.replies("group-features-and-evaluation-report"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        Context context = RuntimeEnvironment.getApplication();
        // the group page reads the group's apps, which the switches list shows
        host.open(NormalActivity.newGroupIntent(context, "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitRequest("GET", "/base/group/app/G101.json"));
        host.settle(500);
        host.open(NormalActivity.newGroupSwitchIntent(context, "101", "G101", "Class 3A", "2"));
        assertTrue(host.awaitText("App1004"));
        host.snapshot("group-features-and-evaluation-report-switches");
        Host.clearJournal();
        View row = Host.findText(host.top().getWindow().getDecorView(), "App1004");
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        host.click(row);
        assertTrue(host.awaitRequest("POST", "/base/group/app.json"));
        JsonObject relation = new JsonParser().parse(Host.lastRequest("POST", "/base/group/app.json").get("body")
                .getAsString()).getAsJsonObject().getAsJsonArray("appRelations").get(0).getAsJsonObject();
        assertEquals(relation.toString(), 500, relation.get("id").getAsInt());
        assertEquals(relation.toString(), 2, relation.get("displayMode").getAsInt());
        assertEquals(relation.toString(), "G101", relation.get("groupId").getAsString());
        // a refused switch goes back, so tapping again asks for the same change
        Files.write(new File(System.getProperty("host.stub.replies"), "POST/base/group/app.json").toPath(),
                "{\"code\":0,\"msg\":\"Refused\"}".getBytes("UTF-8"));
        int[] modes = new int[2];
        for (int i = 0; i < 2; i++) {
            host.settle(300);
            Host.clearJournal();
            row = Host.findText(host.top().getWindow().getDecorView(), "App1004");
            while (!row.isClickable()) {
                row = (View) row.getParent();
            }
            host.click(row);
            assertTrue(host.awaitRequest("POST", "/base/group/app.json"));
            modes[i] = new JsonParser().parse(Host.lastRequest("POST", "/base/group/app.json").get("body").getAsString())
                    .getAsJsonObject().getAsJsonArray("appRelations").get(0).getAsJsonObject().get("displayMode").getAsInt();
        }
        assertEquals(modes[0], modes[1]);
        // the school's graduated classes (the contacts' "graduate" row)
        host.open(NormalActivity.createGraduateIntent(context, "S100"));
        assertTrue(host.awaitRequest("GET", "/base/group/graduated/S100.json"));
        assertTrue(host.awaitText("Class 2019A"));
        assertTrue(host.shows("Graduated 2019"));
        host.snapshot("group-features-and-evaluation-report-graduated");
    }

    @Test
    public void evaluationReportOpenedFromTheEvaluationList() throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null); // the navigator keeps the first application context it is given
        // the signed-in user is a parent (3) in Class 3A
        Host.useReplies(Host.replies("start"), Host.replies("group-features-and-evaluation-report"), Host.replies("group-features-and-evaluation-report-parent"), Host.replies("class-apps-reports-files-lessons-and-deploy"));
        Host host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the evaluation app's entry on the group page: a parent gets her child's evaluations, whose publish
        // button gives her the evaluation report pages
        Activity list = host.openGroupApp("Class 3A", "Reports");
        assertTrue(Host.lastRequest("GET", "/business/evaluation/list/child/G101") != null);
        host.settle(500);
        Host.clearJournal();
        host.click(list.getWindow().getDecorView().findViewById(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> EvaluationViewPageFragment.class.getName()
                .equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        // its rank page asks for the class's evaluation report and shows its rows
        assertTrue(host.awaitRequest("GET", "/report/business/1005/G101"));
        assertTrue(host.awaitText("Amy Lin"));
        assertTrue(host.shows("Praise ranks"));
        host.snapshot("group-features-and-evaluation-report-report");
    }
}
