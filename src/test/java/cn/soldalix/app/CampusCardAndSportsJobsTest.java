package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.architecture.user_base_info.HardwareSummaryFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import app.sport.SportTableContainerFragment;
import app.syvilia.SyviLiaDetailFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// One's campus cards from the Me tab's devices entry (AboutMeFragment tag 1249): two cards listed, one's records,
// the card locked from the records' title menu; the sports entry's pages, one a user (replies: start, campus-card-and-sports).
//
// A sports record's card (124401) opens its detail with replies (start, campus-card-and-sports-records). The exam results of a period
// (1123) are reached from the class's apps in HomeVisitMeetingAndExamResultsJobsTest.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class CampusCardAndSportsJobsTest {
    @Test
    public void cardsListedARecordShownTheCardLockedAndSportsTabs() {
        Host.useReplies(Host.replies("start"), Host.replies("campus-card-and-sports"));
        Host host = new Host(new File("target/host-screens/campus-card-and-sports"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        host.open(HardwareSummaryFragment.newIntent(main, "1249", 77L));
        assertTrue(host.awaitRequest("GET", "/base/user/entrance/cards"));
        assertTrue(host.awaitText("Campus card"));
        host.click(clickable(Host.findText(host.top().getWindow().getDecorView(), "Campus card")));
        // two cards: the user's card list, each card with its school and balance
        assertTrue(host.awaitRequest("GET", "/business/vcard/user"));
        assertTrue(host.awaitText("Amy Li"));
        assertTrue(host.shows(main.getString(R.string.v_card_fmt, "C8801")));
        host.snapshot("cards");
        Activity cards = host.top();
        View school = Host.findText(cards.getWindow().getDecorView(), "No.1 School");
        while (!(school.getParent() instanceof AdapterView)) {
            school = (View) school.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) school.getParent();
        int position = list.getPositionForView(school);
        list.performItemClick(school, position, list.getItemIdAtPosition(position));
        // the first card's records: its balance over the month's record
        assertTrue(host.awaitRequest("GET", "/business/vcard/detail/C8801.json"));
        assertTrue(host.awaitText("Canteen lunch"));
        assertTrue(host.shows(main.getString(R.string.select_greeting_card_amount, "12.5")));
        host.snapshot("records");
        // the records' list fills the screen under its title bar (the shared layout held loose row views above it)
        View records = host.find(R.id.pull_list);
        assertTrue(records.getHeight() > host.top().getWindow().getDecorView().getHeight() * 3 / 4);
        // lock from the title's menu, confirmed: the lock sent, the card list asked again, the menu then offers unlock
        host.click(R.id.title_right_img_btn);
        host.click(clickable(Host.findText(host.showingDialog().getWindow().getDecorView(),
                main.getString(R.string.smart_terminal_vcard_lock))));
        Host.clearJournal();
        assertTrue(host.answerDialog(true));
        assertTrue(host.awaitRequest("POST", "/terminal/vcard/lock"));
        PublishFromAppsJobsTest.expect(Host.lastRequest("POST", "/terminal/vcard/lock").get("body").getAsString(),
                "\"id\":8801", "\"status\":\"2\"");
        assertTrue(host.awaitRequest("GET", "/business/vcard/user"));
        host.settle(300);
        host.click(R.id.title_right_img_btn);
        assertNotNull(Host.findText(host.showingDialog().getWindow().getDecorView(),
                main.getString(R.string.smart_terminal_vcard_un_lock)));

        // the Me tab's sports entry (tag 1213): the users of the sports app asked for, a sports page for each
        Host.clearJournal();
        host.open(SportTableContainerFragment.newIntent(main));
        assertTrue(host.awaitRequest("GET", "/base/user/app/users"));
        assertEquals("appType=1213", Host.lastRequest("GET", "/base/user/app/users").get("query").getAsString());
        final android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) host.top().findViewById(R.id.vp);
        assertTrue(host.waitUntil(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2));
        // a tab a user, shown above the pages (the block the page hides holds no tabs)
        assertTrue(host.waitUntil(() -> host.shows("Tom Li") && host.shows("Amy Li")));
        host.snapshot("sports");
    }

    private static View clickable(View v) {
        while (v != null && !v.hasOnClickListeners() && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void aSportsRecordsDetailWithItsReplies() {
        Host.useReplies(Host.replies("start"), Host.replies("campus-card-and-sports-records"));
        Host host = new Host(new File("target/host-screens/campus-card-and-sports-records"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        // a sports record's card (124401) tapped on the class's page (from the home tab): the record, stored with the class's cards, with its replies
        ReadAloudActivityJobsTest.tapCard(host, "7501");
        assertTrue(host.waitUntil(() -> screen(host) instanceof SyviLiaDetailFragment));
        assertTrue(host.awaitText("Ran 3 km before class"));
        assertTrue(host.awaitRequest("GET", "/base/reply/query/7501.json"));
        assertTrue(host.awaitText("4200 steps, 25 minutes"));
        host.snapshot("sports-record");
    }

    static boolean asked(String query) {
        for (com.google.gson.JsonObject r : Host.journal()) {
            if ("/report/business/1123/G101".equals(r.get("path").getAsString()) && query.equals(r.get("query").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
