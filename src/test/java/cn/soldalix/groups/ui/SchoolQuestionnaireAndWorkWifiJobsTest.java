package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.MessageDispatcher;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.groups.ui.fragment.IMSessionListFragment.SessionLoader.SessionItem;
import cn.soldalix.groups.ui.fragment.QuestionnaireAnswerFragment;
import cn.soldalix.groups.ui.fragment.QuestionnaireAnswerResultFragment;
import cn.soldalix.groups.ui.fragment.SchoolBelongListFragment;
import cn.soldalix.groups.ui.fragment.SearchBelongGroupInfoFragment;
import cn.soldalix.groups.ui.fragment.WorkAddWifiFragment;
import cn.soldalix.groups.ui.fragment.WorkSettingFragment;
import cn.soldalix.groups.ui.fragment.WorkWifiListFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// A questionnaire (1106) tapped on a group's page, reached from the home tab,
// answered and sent; its results follow. A school's manager finds the school it belongs to from
// the school's info page and applies; a school's attendance settings list its work Wi-Fi
// (replies: start, school-questionnaire-and-work-wifi, school-questionnaire-and-work-wifi-school).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class SchoolQuestionnaireAndWorkWifiJobsTest {

    private Host host;

    @Test
    public void questionnaireAnsweredFromItsCard() {
        Host.useReplies(Host.replies("start"), Host.replies("school-questionnaire-and-work-wifi"));
        host = new Host(new File("target/school-questionnaire-and-work-wifi"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.pressTab("home");
        assertTrue(host.awaitText("Class 3A"));
        View row = Host.findText(host.top().getWindow().getDecorView(), "Class 3A");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        host.click(row);
        FragmentActivity group = (FragmentActivity) host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6606") >= 0));
        cards.performItemClick(null, cardAt(cards, "6606"), 0);
        assertTrue(host.waitUntil(() -> screen() instanceof QuestionnaireAnswerFragment));
        assertTrue(host.awaitText("Friday"));
        // nothing picked: refused with the count of questions left, nothing sent
        host.click(R.id.title_right_img_btn);
        assertTrue(host.shows(host.top().getString(R.string.questionnaire_submit_tip, 1)));
        assertNull(Host.lastRequest("POST", "/business/questionnaire/submit/answer"));
        View friday = Host.findText(host.top().getWindow().getDecorView(), "Friday");
        while (friday.getId() != R.id.item) {
            friday = (View) friday.getParent();
        }
        host.click(friday);
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/questionnaire/submit/answer"));
        String body = Host.lastRequest("POST", "/business/questionnaire/submit/answer").get("body").getAsString();
        assertTrue(body, body.contains("\"id\":66") && body.contains("\"id\":61") && body.contains("\"id\":612")
                && !body.contains("\"id\":611"));
        assertTrue(host.waitUntil(() -> screen() instanceof QuestionnaireAnswerResultFragment));
        assertTrue(host.awaitText("Best day?"));
    }

    @Test
    public void questionnaireResultsShowAnOptionWithAnEmptyPercent() {
        // a questionnaire's results whose option comes with an empty percent: the option still shows
        Host.useReplies(Host.replies("start"), Host.replies("school-questionnaire-and-work-wifi"));
        host = new Host(new File("target/school-questionnaire-and-work-wifi"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.open(NormalActivity.getQuestionnaireResultIntent(host.top(), "G101", "Class 3A", "6607"));
        assertTrue(host.awaitText("Rice"));
    }

    @Test
    public void schoolAppliesToBelongToAnother() {
        Host.useReplies(Host.replies("start"), Host.replies("school-questionnaire-and-work-wifi-school"));
        host = new Host(new File("target/school-questionnaire-and-work-wifi"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the school's info page from its group's info (messages tab → North School's chat, where a line came →
        // its title bar's info button → the name row; GroupChatBaseInfo, type 5)
        MqttManager.CacheEntry line = new MqttManager.CacheEntry("9001", null, 0);
        line.setElement(new JsonParser().parse("{\"content\":[{\"id\":7301,\"type\":\"1008\",\"gno\":\"S301\","
                + "\"userName\":\"North School\",\"createTime\":\"2036-12-15 08:00:00.000 +0000\"},{\"id\":7302,"
                + "\"sId\":7301,\"type\":\"3003\",\"sessionType\":\"1008\",\"gno\":\"S301\",\"fromUserId\":9002,"
                + "\"content\":\"Staff meeting at four\",\"createTime\":\"2036-12-15 08:00:00.000 +0000\"}]}"));
        new MessageDispatcher(host.top().getApplicationContext())
                .handleMessages(new ArrayList<>(Collections.singletonList(line)), "9001");
        host.pressTab("mes");
        assertTrue(host.awaitText("North School"));
        ListView sessions = (ListView) host.top().findViewById(R.id.list);
        for (int i = 0; i < sessions.getCount(); i++) {
            Object item = sessions.getItemAtPosition(i);
            if (item instanceof SessionItem && "North School".equals(((SessionItem) item).getName())) {
                sessions.performItemClick(null, i, i);
            }
        }
        Activity chat = host.await(Chat.class);
        assertNotNull("the chat; in front: " + host.top(), chat);
        host.click(chat.findViewById(R.id.title_right_btn).getVisibility() == View.VISIBLE
                ? R.id.title_right_btn : R.id.title_right_img_btn);
        assertTrue(host.waitUntil(() -> host.top() != chat));
        host.click(R.id.name_item);
        assertTrue(host.awaitRequest("GET", "/base/school/S301.json"));
        assertTrue(host.waitUntil(() -> host.top().findViewById(R.id.school_belong_layout).isShown()));
        host.click(R.id.school_belong_layout);
        assertTrue(host.waitUntil(() -> screen() instanceof SchoolBelongListFragment));
        // the manager's search row heads the list
        View search = (View) host.find(R.id.img_btn).getParent();
        host.type((EditText) search.findViewById(R.id.text), "E900");
        host.click(R.id.img_btn);
        assertTrue(host.awaitRequest("GET", "/base/school/E900.json"));
        assertTrue(host.waitUntil(() -> screen() instanceof SearchBelongGroupInfoFragment));
        assertTrue(host.awaitText("City Education Bureau"));
        host.click(R.id.auth_item);
        assertTrue(host.awaitRequest("POST", "/base/school/belong/apply"));
        assertEquals("{\"school\":{\"id\":200,\"parentId\":900},\"code\":0}",
                Host.lastRequest("POST", "/base/school/belong/apply").get("body").getAsString());
    }

    @Test
    public void schoolAttendanceSettingsListTheWorkWifi() {
        Host.useReplies(Host.replies("start"), Host.replies("school-questionnaire-and-work-wifi-school"));
        host = new Host(new File("target/school-questionnaire-and-work-wifi"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        // the school's attendance app (1237, home tab → North School → Apps → Attendance): its list's settings tile
        // opens its settings for the school's manager
        host.openGroupApp("North School", "Attendance");
        assertTrue(host.awaitText("Today"));
        View tile = Host.findText(host.top().getWindow().getDecorView(), host.top().getString(R.string.exam_score_grade_set));
        while (!(tile.getParent() instanceof RecyclerView)) {
            tile = (View) tile.getParent();
        }
        host.click(tile);
        assertTrue(host.waitUntil(() -> screen() instanceof SettingEntryFragment));
        host.click(R.id.app_rule_layout);
        assertTrue(host.waitUntil(() -> screen() instanceof WorkSettingFragment));
        host.click(R.id.wifi_setting);
        assertTrue(host.waitUntil(() -> screen() instanceof WorkWifiListFragment));
        assertTrue(host.awaitRequest("GET", "/business/workAttendance/wifi/list/S301"));
        assertTrue(host.awaitText("Staffroom"));
        // the list's add row: a scanned network ticked and sent for the school (nothing ticked, nothing sent)
        WifiManager wifi = (WifiManager) host.top().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ScanResult scanned = new ScanResult();
        scanned.SSID = "School-5G";
        scanned.BSSID = "aa:bb:cc:dd:ee:01";
        scanned.capabilities = "[WPA2]";
        shadowOf(wifi).setScanResults(Collections.singletonList(scanned));
        host.click(clickable(Host.findText(host.top().getWindow().getDecorView(), host.top().getString(R.string.add))));
        assertTrue(host.waitUntil(() -> screen() instanceof WorkAddWifiFragment));
        host.answerPermissions(true);
        assertTrue(host.awaitText("School-5G"));
        host.click(R.id.title_right_img_btn);
        assertNull(Host.lastRequest("POST", "/business/workAttendance/wifi/managerBatch/S301"));
        host.click(clickable(Host.findText(host.top().getWindow().getDecorView(), "School-5G")));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/business/workAttendance/wifi/managerBatch/S301"));
        assertTrue(Host.lastRequest("POST", "/business/workAttendance/wifi/managerBatch/S301").toString()
                .contains("aa:bb:cc:dd:ee:01"));
    }

    private static View clickable(View v) {
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        return v;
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

    private Fragment screen() {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
