package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.AutoRecordSettingListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of ui/fragment A–C: a school's addresses: a place handed back by the address search saved, listed, and
// deleted from its row; the classes that record lessons automatically, one switched on.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S7AcJobsTest {

    @Test
    public void schoolAddressesSavedAndDeleted() {
        Host.useReplies(Host.replies("start"), Host.replies("s7ac"));
        Host host = signIn();
        Activity main = host.top();
        // a school's sign-in addresses (school info's "addresses"): the place the address search hands back is saved
        Activity addresses = host.open(NormalActivity.newSchoolAddressIntent(main, "S103"));
        host.click(R.id.title_right_img_btn);
        host.answerPermissions(true);
        assertTrue(host.waitUntil(() -> host.top() != addresses));
        ReverseGeoCodeResult.AddressComponent area = new ReverseGeoCodeResult.AddressComponent();
        area.province = "Hebei";
        area.city = "Baoding";
        area.district = "Lianchi";
        Activity search = host.top();
        search.setResult(Activity.RESULT_OK, new Intent().putExtra("address_parcel", area)
                .putExtra("location", new LatLng(38.87, 115.46)).putExtra("place", "Elm school gate"));
        search.finish();
        assertTrue(host.awaitRequest("POST", "/base/group/metadata.json"));
        String sent = Host.lastRequest("POST", "/base/group/metadata.json").get("body").getAsString();
        assertTrue(sent, sent.contains("m_school_address") && sent.contains("Elm school gate") && sent.contains("S103"));
        ListView list = listIn(addresses.getWindow().getDecorView());
        assertTrue("the saved address listed", host.waitUntil(() -> rowHolds(list, "Elm school gate")
                && rowHolds(list, "HebeiBaodingLianchi")));
        host.snapshot("s7ac-addresses");
        // its manager's delete on the row
        Host.clearJournal();
        host.click(list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.del));
        assertTrue(host.awaitRequest("POST", "/base/group/metadata.json"));
        sent = Host.lastRequest("POST", "/base/group/metadata.json").get("body").getAsString();
        assertTrue(sent, sent.contains("\"id\":61") && sent.contains("\"status\":\"d\""));
    }

    @Test
    public void autoRecordingClassesSet() {
        Host.useReplies(Host.replies("start"), Host.replies("s7ac"), Host.replies("s15app2"), Host.replies("s16ac2/autorec"));
        Host host = signIn();
        // the school's lesson auto-recording app (1312; North School → Apps → its list's settings tile → rules row): the
        // school's classes listed
        cn.soldalix.app.S7AppJobsTest.openSettings(host, "North School", "Auto recording");
        host.click(R.id.app_rule_layout);
        assertTrue(host.waitUntil(() -> host.top().getIntent().getComponent() != null
                && AutoRecordSettingListFragment.class.getName().equals(host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        Activity settings = host.top();
        assertTrue(host.awaitRequest("GET", "/terminal/autorecording/settings/301/1312"));
        RecyclerView rows = recyclerIn(settings.getWindow().getDecorView());
        assertTrue("the classes listed", host.waitUntil(() -> host.shows("Class 3A") && host.shows("Class 3B")));
        host.snapshot("s7ac-autorecord");
        // a class tapped switches its recording on: that one class sent with the app's type
        Host.clearJournal();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Host.findText(rows.getChildAt(i), "Class 3A") != null) {
                host.click(rows.getChildAt(i));
                break;
            }
        }
        assertTrue(host.awaitRequest("POST", "/terminal/autorecording/settings"));
        String sent = Host.lastRequest("POST", "/terminal/autorecording/settings").get("body").getAsString();
        assertTrue(sent, sent.contains("\"id\":71") && sent.contains("\"isSelect\":1") && sent.contains("\"type\":\"1312\"")
                && !sent.contains("G102"));
        assertTrue("the list asked again", host.awaitRequest("GET", "/terminal/autorecording/settings/301/1312"));
    }

    private static RecyclerView recyclerIn(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView found = recyclerIn(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean rowHolds(ListView list, String text) {
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (holds(list.getAdapter().getView(i, null, list), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean holds(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (holds(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Host signIn() {
        String out = System.getProperty("s7ac.out");
        Host host = new Host(out == null ? null : new java.io.File(out));
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
