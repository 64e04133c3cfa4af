package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.CalendarResp;
import cn.soldalix.groups.logic.transport.data.DutyTime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// The duty roster (replies: start, then duty-roster), as a member of Class 3A publishes it from the app (1066).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class DutyRosterJobsTest {

    private Host host;
    private Context context;

    @Test
    public void dutyRosterSentWithItsDaysAndEachCategorysPeople() {
        Host.useReplies(Host.replies("start"), Host.replies("duty-roster"));
        host = new Host(new File("target/host-screens/duty-roster"));
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        context = RuntimeEnvironment.getApplication();
        // the duty app (1066) tapped on the class's home (CardMessageListFragment.onAppClick; the app list's "+" keeps
        // the module check, which has no 1066): the duty categories under the time row
        host.open(PublishMessage.createIntentWithMessageType(context, "101", "G101", "Class 3A", "2", "1066"));
        assertTrue(host.waitUntil(() -> screen() != null && screen().getView() != null));
        Activity form = host.top();
        View root = screen().getView();
        assertTrue(host.awaitRequest("GET", "/base/category/query.json"));
        assertTrue(host.awaitText("Sweeping") && host.awaitText("Windows"));
        // days and people asked for, in that order
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertEquals(context.getString(R.string.duty_time_select_toast), ShadowToast.getTextOfLatestToast());
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        DutyTime day = new DutyTime();
        day.setType(1);
        day.setStartDate(c.getTime());
        day.setEndDate(c.getTime());
        List<DutyTime> days = new ArrayList<DutyTime>();
        days.add(day);
        CalendarResp picked = new CalendarResp();
        picked.setDates(days);
        pickFor(root.findViewById(R.id.item), picked.toJsonString());
        // the days cleared in the picker are asked for again, then picked anew
        pickFor(root.findViewById(R.id.item), "");
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertEquals(context.getString(R.string.duty_time_select_toast), ShadowToast.getTextOfLatestToast());
        pickFor(root.findViewById(R.id.item), picked.toJsonString());
        assertEquals(context.getString(R.string.duty_time_fmt, 1),
                ((TextView) root.findViewById(R.id.item).findViewById(R.id.value)).getText().toString());
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertEquals(context.getString(R.string.duty_day_teacher_toast), ShadowToast.getTextOfLatestToast());
        // the sweeping row: its people picked from the class
        AbsListView rows = (AbsListView) root.findViewById(R.id.list);
        TextView sweeping = Host.findText(rows, "Sweeping");
        int p = rows.getPositionForView(sweeping);
        rows.performItemClick(sweeping, p, rows.getItemIdAtPosition(p));
        assertTrue(host.waitUntil(() -> host.top() != form));
        Activity picker = host.top();
        picker.setResult(Activity.RESULT_OK, new Intent().putExtra("text", "[{\"userId\":\"9002\",\"name\":\"Wang Fang\"}]"));
        picker.finish();
        assertTrue(host.waitUntil(() -> host.top() == form));
        assertTrue(host.awaitText(context.getString(R.string.duty_person_fmt, 1)));
        host.snapshot("duty-roster");
        assertNull(Host.lastRequest("POST", "/business/message/add"));
        host.click(root.findViewById(R.id.title_right_img_btn));
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals("1066", sent.get("type").getAsString());
        assertEquals(1, sent.getAsJsonArray("addressDates").size());
        JsonArray users = new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonArray();
        assertEquals(1, users.size());
        assertEquals(3801, users.get(0).getAsJsonObject().get("categoryId").getAsLong());
        assertEquals("9002", users.get(0).getAsJsonObject().getAsJsonArray("users").get(0).getAsJsonObject()
                .get("userId").getAsString());
        assertTrue(host.waitUntil(form::isFinishing));
    }

    /** Taps the row; the picker it opens hands back this "text" and closes. */
    private void pickFor(View row, String text) {
        Activity form = host.top();
        host.click(row);
        assertTrue(host.waitUntil(() -> host.top() != form));
        Activity picker = host.top();
        picker.setResult(Activity.RESULT_OK, new Intent().putExtra("text", text));
        picker.finish();
        assertTrue(host.waitUntil(() -> host.top() == form));
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
