package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.architecture.reports.CommonReportsContainerFragment;
import cn.soldalix.architecture.user_base_info.ConsumptionTableFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs opened as their callers open them, against the stand-in (replies reports-sport-measure-and-consumption; the
// grouped apps also apps-in-sections).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class ReportsSportMeasureAndConsumptionJobsTest {

    private Host host;

    @Test
    public void reportMessageOpensItsGroupsReport() {
        Activity main = signIn();
        // a week report message (128801) tapped in the group's cards (Class 3A's page from the home tab): the report
        // of the group it came from
        host.pressTab("home");
        host.tapRow("Class 3A");
        assertNotNull(host.await(OEMMainActivity.class));
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        tapCard(host.top(), "5101");
        Intent report = host.top().getIntent();
        assertEquals(CommonReportsContainerFragment.class.getName(), report.getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertEquals("G101", report.getStringExtra("group_number"));
        assertEquals("101", report.getStringExtra("group_id"));
        assertEquals("Class 3A", report.getStringExtra("group_name"));
        assertEquals("2", report.getStringExtra("group_type"));
        assertTrue(host.awaitRequest("GET", "/report/business/templet/G101/1288.json"));
        assertTrue(Host.lastRequest("GET", "/report/business/templet/G101/1288.json").get("query").getAsString()
                .contains("mode=1"));
        // the report's tabs: the templets the stand-in answered
        final RecyclerView tabs = (RecyclerView) host.top().findViewById(R.id.switch_list);
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return tabs.getAdapter() != null && tabs.getAdapter().getItemCount() == 2;
            }
        }));
        assertEquals("Hygiene rank", ((TabListData.TabItem.TempletInfo) ((BaseQuickAdapter<?, ?>) tabs.getAdapter()).getItem(1)).name);
    }

    @Test
    public void groupedAppsShowTheirSectionTitles() {
        Host.useReplies(Host.replies("start"), Host.replies("reports-sport-measure-and-consumption"), Host.replies("apps-in-sections"));
        host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        // the apps under app 1078 in the group's info (SearchInGroupBaseInfoFragment), by description: the second
        // description's title above its apps
        Intent apps = NormalActivity.createGroupAppIntent(main, "101", "G101", "Class 3A", "2");
        apps.putExtra("message_type", "1078");
        host.open(apps);
        assertTrue(host.awaitText("Research"));
        assertTrue(host.shows("Teaching"));
    }

    @Test
    public void consumptionRecordsPerChildAndSchool() {
        Activity main = signIn();
        // the Me tab's consumption entry (AboutMeFragment tag 1240): a tab per child and school, its month of records
        host.open(ConsumptionTableFragment.newIntent(main));
        assertTrue(host.awaitRequest("GET", "/base/user/app/users"));
        assertTrue(Host.lastRequest("GET", "/base/user/app/users").get("query").getAsString().contains("appType=1240"));
        assertTrue(host.awaitRequest("GET", "/business/vcard/detail/user/601"));
        assertTrue(Host.lastRequest("GET", "/business/vcard/detail/user/601").get("query").getAsString().contains("schoolId=77"));
        // the month's section, then its record (scrolled to past the section's tall row)
        final RecyclerView records = recordList(host.top().getWindow().getDecorView());
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return records.getAdapter().getItemCount() == 2;
            }
        }));
        records.scrollToPosition(1);
        assertTrue(host.awaitText("Canteen 2"));
        assertTrue(host.shows("-8.50"));
    }

    @Test
    public void appSettingsShowTheirReminder() {
        Activity main = signIn();
        // a manager's app in the group's info (SearchInGroupBaseInfoFragment, app 1203): its settings, the reminder asked for
        host.open(NormalActivity.createAppDetailIntent(main, "Demands", "Class 3A", "101", "1203", "G101", "2"));
        assertTrue(host.awaitRequest("GET", "/base/app/remindSets"));
        assertTrue(Host.lastRequest("GET", "/base/app/remindSets").get("query").getAsString().contains("appType=1203"));
        assertTrue(host.awaitText("Mondays 08:00"));
    }

    @Test
    public void classReportShowsItsTable() {
        Activity main = signIn();
        // app 1228 "+" among Class 3A's apps (from the home tab): the class's summary table
        openPlus("Class summary");
        assertTrue(host.awaitRequest("GET", "/report/business/1228/G101"));
        assertTrue(host.awaitText("Week 50"));
        assertTrue(host.awaitText("Tom Li"));
    }

    @Test
    public void sportMeasureShowsItsBoxUpToTheBands() {
        Activity main = signIn();
        // app 1252 "+" among Class 3A's apps (from the home tab): the class's bands and the measure the box began
        openPlus("Sport measure");
        host.answerPermissions(true);
        assertTrue(host.awaitRequest("GET", "/terminal/vbracelet/user/list/G101"));
        assertTrue(host.awaitRequest("GET", "/business/sportdetermination/init"));
        assertTrue(Host.lastRequest("GET", "/business/sportdetermination/init").get("query").getAsString().contains("groupId=G101"));
        assertTrue(host.awaitText("Gym box 1"));
        assertTrue(host.awaitRequest("GET", "/business/sportdetermination/detail/88"));
        // the measure's students; no band found by the BLE stand-in, so no reading beside them
        assertTrue(host.awaitText("Tom Li"));
    }

    @Test
    public void studentProvesNameAndClassForANewPassword() {
        Host.useReplies(Host.replies("start"), Host.replies("reports-sport-measure-and-consumption"));
        host = new Host(null);
        host.toLogin();
        host.settle(300);
        host.answerDialog(true);
        View pwdMode = host.find(R.id.login_with_pwd);
        if (pwdMode != null && pwdMode.isShown()) {
            host.click(pwdMode);
        }
        // forgotten password with a student number: the account check answers with the student's classes
        host.click(R.id.forget_pwd);
        assertTrue(host.waitUntil(() -> host.find(R.id.mobile_num) != null));
        host.type((EditText) host.find(R.id.mobile_num).findViewById(R.id.text), "S20261000101");
        host.type((EditText) host.find(R.id.pic_verify_code).findViewById(R.id.text), "ab12");
        host.click(host.find(R.id.title_right_btn));
        assertTrue(host.awaitRequest("GET", "/base/aas/checkAccount/S20261000101"));
        assertTrue(host.waitUntil(() -> host.find(R.id.input_stu_name) != null && host.find(R.id.input_stu_name).isShown()));
        View form = host.find(R.id.input_stu_name).getRootView();
        // the class asked for first, picked from the student's classes; then the name
        host.click(wired(form, R.id.title_right_img_btn));
        assertTrue(host.shows(host.top().getString(R.string.select_stu_class)));
        final Activity form0 = host.top();
        host.click(host.find(R.id.select_stu_class));
        assertTrue(host.waitUntil(() -> host.top() != form0));
        final RecyclerView classes = recordList(host.top().getWindow().getDecorView());
        assertTrue(host.waitUntil(() -> classes.getAdapter() != null && classes.getAdapter().getItemCount() == 2));
        classes.scrollToPosition(1);
        assertTrue(host.awaitText("Class 3A"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        host.settle(500);
        assertTrue(host.awaitText("Class 3A"));
        host.type((EditText) host.find(R.id.input_stu_name).findViewById(R.id.value), "Tom Li");
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/base/aas/checkUserInfoByStuNo"));
        String body = Host.lastRequest("POST", "/base/aas/checkUserInfoByStuNo").get("body").getAsString();
        assertTrue(body, body.contains("Tom Li") && body.contains("S20261000101") && body.contains("601"));
    }

    private static View wired(View root, int id) {
        if (root.getId() == id && root.hasOnClickListeners() && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = wired(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown list of the page in front. */
    private static RecyclerView recordList(View root) {
        if (root instanceof RecyclerView && root.isShown()) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = recordList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** From the main screen: Class 3A's page, the app's entry among its apps, then its list's "+". */
    private void openPlus(String app) {
        Activity list = host.openGroupApp("Class 3A", app);
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
    }

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("reports-sport-measure-and-consumption"));
        host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        return main;
    }

    private void tapCard(Activity group, final String msgId) {
        final ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return cardAt(cards, msgId) >= 0;
            }
        }));
        cards.performItemClick(null, cardAt(cards, msgId), 0);
        host.settle(500);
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
}
