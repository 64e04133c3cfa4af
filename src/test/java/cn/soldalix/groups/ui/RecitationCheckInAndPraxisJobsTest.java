package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.soldalix.architecture.reports.CommonTableFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.MessageDispatcher;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.ui.fragment.IMSessionListFragment.SessionLoader.SessionItem;
import cn.soldalix.groups.ui.fragment.SignInHistoryFragment;
import cn.soldalix.groups.ui.fragment.SummaryLeaderboardFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.VScreenPicTextMessageTemplateLayout;
import cn.soldalix.groups.ui.view.VScreenTextMessageTemplateLayout;
import cn.soldalix.groups.ui.view.summarysheet.ShortClickLinearLayout;
import cn.soldalix.groups.ui.view.summarysheet.SpreadSheet;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

// start, recitation-check-in-and-praxis, recitation-check-in-and-praxis-check-in, recitation-check-in-and-praxis-screen-preview): a recitation report's
// week row opens its leaderboard for that week; a check-in's map opens the day's sign-in history;
// a student's own praxis detail from a praxis card pushed to the class chat; a class screen's
// message preview (a questionnaire's results: SchoolQuestionnaireAndWorkWifiJobsTest, SupervisorAndSummaryJobsTest).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class RecitationCheckInAndPraxisJobsTest {

    private static final String PRAXIS_CARD = "{\"content\":["
            + "{\"id\":7001,\"type\":\"1008\",\"gno\":\"G101\",\"userName\":\"Class 3A\","
            + "\"createTime\":\"2036-12-15 08:00:00.000 +0000\",\"modifyTime\":\"2036-12-15 08:00:00.000 +0000\"},"
            + "{\"id\":7005,\"sId\":7001,\"type\":\"3003\",\"sessionType\":\"1008\",\"gno\":\"G101\",\"fromUserId\":9002,"
            + "\"fromUserName\":\"Zhao Min\",\"content\":\"Unit 3 quiz is ready\",\"ex\":\"1047\",\"messageJson\":"
            + "\"{\\\"msgType\\\":\\\"1047\\\",\\\"msgId\\\":700,\\\"groupNumber\\\":\\\"G101\\\",\\\"title\\\":\\\"Unit 3 quiz\\\"}\","
            + "\"createTime\":\"2036-12-15 08:00:00.000 +0000\"}]}";

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("recitation-check-in-and-praxis"), Host.replies("recitation-check-in-and-praxis-check-in"));
        host = new Host(new File("target/recitation-check-in-and-praxis"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void recitationWeekRowOpensItsLeaderboard() {
        // an app's summary as its list's title button opens it (1047/1072: home tab → Class 3A → Apps → Practice)
        Activity list = host.openGroupApp("Class 3A", "Practice");
        host.click(list.findViewById(R.id.title_right_btn));
        assertTrue(host.awaitRequest("GET", "/report/business/1047/G101"));
        assertTrue(host.awaitText("Unit 1"));
        // back to the class's apps: the recitation app (1186), a tile over its list opens its report, whose
        // week row ("tab") opens the evaluation pages, the first the week's leaderboard for the class
        assertTrue(host.waitUntil(() -> {
            if (host.top() instanceof OEMMainActivity) {
                return true;
            }
            host.top().onBackPressed();
            return false;
        }));
        host.tapRow("Recitation");
        assertNotNull(host.await(SearchMessage.class));
        assertTrue(host.awaitText("This week"));
        host.click(tile("This week"));
        assertTrue(host.awaitRequest("GET", "/report/business/1186/G101"));
        assertTrue(host.waitUntil(() -> host.find(R.id.comm_table) != null
                && firstRow((SpreadSheet) host.find(R.id.comm_table)) != null));
        SpreadSheet sheet = (SpreadSheet) host.find(R.id.comm_table);
        Host.clearJournal();
        tap(firstRow(sheet));
        assertTrue(host.waitUntil(() -> showing(SummaryLeaderboardFragment.class)));
        assertTrue(host.waitUntil(() -> leaderboardQuery() != null));
        String query = leaderboardQuery();
        assertTrue(query, query.contains("startDate=2026-09-01") && query.contains("endDate=2026-09-07"));
        assertTrue(host.awaitText("Amy Lin"));
        assertTrue(host.shows("12 poems"));
        host.snapshot("leaderboard");
    }

    @Test
    public void checkInMapOpensTheDaysSignIns() {
        // a sign-in table card (1170) on Class 3A's page (home tab → Class 3A) opens its table; a row's detail
        // is a check-in message (1033), whose place card opens its map; the bar's button opens that day's
        // sign-ins of the message
        Host.useReplies(Host.replies("start"), Host.replies("recitation-check-in-and-praxis"), Host.replies("recitation-check-in-and-praxis-screen-preview"));
        host.pressTab("home");
        host.tapRow("Class 3A");
        Activity group = host.await(OEMMainActivity.class);
        assertNotNull("group page; in front: " + host.top(), group);
        ListView cards = ((MGSwipeRefreshListView) group.findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> cardAt(cards, "6410") >= 0));
        cards.performItemClick(null, cardAt(cards, "6410"), 0);
        assertTrue(host.waitUntil(() -> showing(CommonTableFragment.class)));
        assertTrue(host.awaitRequest("GET", "/report/business/1170/G101"));
        assertTrue(host.waitUntil(() -> host.find(R.id.comm_table) != null
                && firstRow((SpreadSheet) host.find(R.id.comm_table)) != null));
        tap(firstRow((SpreadSheet) host.find(R.id.comm_table)));
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/3301.json"));
        Activity message = host.await(ViewMessage.class);
        assertNotNull("the check-in; in front: " + host.top(), message);
        assertTrue(host.waitUntil(() -> message.findViewById(R.id.map_view) != null
                && message.findViewById(R.id.map_view).isShown()));
        host.click(message.findViewById(R.id.map_view));
        Activity map = host.await(ViewLocations.class);
        assertNotNull("the map; in front: " + host.top(), map);
        host.click(map.findViewById(R.id.title_right_btn));
        assertTrue(host.waitUntil(() -> showing(SignInHistoryFragment.class)));
        assertTrue(host.awaitRequest("GET", "/business/sign/currentday/3301.json"));
        assertTrue(host.awaitText("North Gate"));
        assertTrue(host.shows("08:02"));
        assertTrue(host.shows(host.top().getString(R.string.sign_not_out_yet)));
        host.snapshot("sign-ins");
    }

    @Test
    public void ownPraxisDetailAsksForTheSignedInStudent() {
        // a praxis card (sub type 1047) pushed to Class 3A's chat, as the server pushes it: the messages tab, the
        // class's chat, the card's button asks for the praxis message, whose notify type opens the praxis as its
        // reader answered it
        MqttManager.CacheEntry entry = new MqttManager.CacheEntry("9001", null, 0);
        entry.setElement(new JsonParser().parse(PRAXIS_CARD));
        new MessageDispatcher(host.top().getApplicationContext())
                .handleMessages(new ArrayList<>(Collections.singletonList(entry)), "9001");
        host.pressTab("mes");
        assertTrue(host.awaitText("Class 3A"));
        ListView sessions = (ListView) first(host.top().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < sessions.getCount(); i++) {
            Object item = sessions.getItemAtPosition(i);
            if (item instanceof SessionItem && "Class 3A".equals(((SessionItem) item).getName())) {
                sessions.performItemClick(null, i, i);
            }
        }
        assertNotNull("the chat; in front: " + host.top(), host.await(Chat.class));
        assertTrue(host.awaitText("Unit 3 quiz is ready"));
        ListView lines = (ListView) host.top().findViewById(R.id.list);
        View card = null;
        for (int i = 0; card == null && i < lines.getCount(); i++) {
            card = lines.getAdapter().getView(i, null, lines).findViewById(R.id.action);
        }
        host.click(card);
        assertTrue(host.awaitRequest("GET", "/business/message/query/detail/700.json"));
        assertTrue(host.awaitRequest("GET", "/business/praxis/query/student/700/9001.json"));
        assertTrue(host.awaitText("Unit 3 quiz"));
        assertTrue(host.shows("90"));
    }

    @Test
    public void screenMessagePreviewSentToTheScreens() {
        // another's class-screen text message found in a group's search opens its preview in the
        // screen's text template; OK sends it (message add) and closes the preview
        Message message = new Message();
        message.setId(501L);
        message.setGroupId("G101");
        message.setMessageType("1051");
        message.setMsgType("2");
        message.setContent("Sports day on Friday");
        message.setMsgJson("{\"backgroundColor\":\"#204080\",\"textColor\":\"#FFFFFF\",\"fontSize\":\"26\"}");
        android.content.Intent intent = NormalActivity.newMessagePreviewIntent(host.top(), "G101", "501", "1051");
        intent.putExtra("text", message.getContent());
        intent.putExtra("json_string", message.toJsonString());
        Activity preview = host.open(intent);
        assertTrue(host.awaitText("Sports day on Friday"));
        View template = first(preview.getWindow().getDecorView(), VScreenTextMessageTemplateLayout.class);
        assertNotNull(template);
        assertEquals(0xFF204080, ((android.graphics.drawable.ColorDrawable) template.findViewById(R.id.background)
                .getBackground()).getColor());
        host.snapshot("screen-preview");
        host.click(preview.findViewById(R.id.ok));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        String body = Host.lastRequest("POST", "/business/message/add").get("body").getAsString();
        assertTrue(body, body.contains("Sports day on Friday") && body.contains("#204080"));
        assertTrue(host.waitUntil(preview::isFinishing));
        // a picture-and-text message: its pages keep the screen's 9:16 aspect
        message.setMsgType("1");
        Media photo = new Media();
        photo.setUrl(Host.serverUrl() + "/p.jpg");
        message.setMedias(Collections.singletonList(photo));
        intent.putExtra("json_string", message.toJsonString());
        View pager = host.open(intent).findViewById(R.id.view_pager);
        assertTrue(host.waitUntil(() -> first(pager, VScreenPicTextMessageTemplateLayout.class) != null));
        assertEquals(0.5625f, ((VScreenPicTextMessageTemplateLayout) first(pager, VScreenPicTextMessageTemplateLayout.class)).getAspect(), 0f);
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

    private static View first(View v, Class<?> cls) {
        if (cls.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The query of the leaderboard's report (its reportType 1), or null before it is asked. */
    private static String leaderboardQuery() {
        for (JsonObject entry : Host.journal()) {
            if ("/report/business/1186/G101".equals(entry.get("path").getAsString())
                    && entry.has("query") && !entry.get("query").isJsonNull()
                    && entry.get("query").getAsString().contains("reportType=1")) {
                return entry.get("query").getAsString();
            }
        }
        return null;
    }

    /** The report's first data row, drawn as the list shows it, or null before the report binds. */
    private static View firstRow(SpreadSheet sheet) {
        ListView rows = sheet.getLvContent();
        if (rows == null || rows.getAdapter() == null || rows.getAdapter().getCount() <= rows.getHeaderViewsCount()) {
            return null;
        }
        return rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
    }

    /** The tile over an app's list showing this text. */
    private View tile(String text) {
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** A short tap on the report row's clickable part. */
    private void tap(View view) {
        View row = clickable(view);
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        host.settle(300);
    }

    private static View clickable(View v) {
        if (v instanceof ShortClickLinearLayout) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = clickable(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private boolean showing(Class<?> cls) {
        if (!(host.top() instanceof FragmentActivity)) {
            return false;
        }
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return true;
            }
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (cls.isInstance(child)) {
                    return true;
                }
            }
        }
        return false;
    }
}
