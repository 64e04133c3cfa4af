package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.payment.PaymentDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.hardware.terminal.TerminalGroupListFragment;
import cn.soldalix.hardware.terminal.vlocker.AddStorageEquipmentTypeFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Screens built on the shared rows (pref_item, list_section_item): a row is its item and holds its key, value and
// arrow; a section header holds its title; both fit the window (replies s8union).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class S8UnionJobsTest {

    private Host host;

    @Test
    @Config(qualifiers = "w360dp-h1280dp") // the cabinet's cells sit below its form (as in S7ArchEZJobsTest)
    public void anEquipmentKindAddedFromTheKindsAddRow() {
        Activity main = signIn(Host.replies("s6ez"), Host.replies("s7ez"));
        // app 1221's lockers, an equipment cabinet, its empty cell: the kinds to pick from end in an "Add" row
        host.open(TerminalGroupListFragment.createIntent(main, new ParameterEntity.ParameterEntityBuilder()
                .setGroupId("101").setGroupNumber("G101").setGroupName("Class 3A").setUserRole("5").setManager(true)
                .setTitle("Lockers").setAppType("1221").build()));
        assertTrue(host.awaitRequest("GET", "/terminal/vlocker/list/77"));
        host.click(row("Lab cabinets"));
        assertTrue(host.awaitRequest("GET", "/terminal/vlocker/allot/22"));
        Activity cabinet = host.top();
        host.click(row(main.getString(R.string.nothing_equipment)));
        assertTrue(host.waitUntil(() -> host.top() != cabinet));
        Activity kinds = host.top();
        assertTrue(host.awaitText("24"));
        View add = Host.findText(kinds.getWindow().getDecorView(), main.getString(R.string.add));
        while (add != null && !add.hasOnClickListeners()) {
            add = (View) add.getParent();
        }
        assertNotNull(add);
        assertTrue("the add row is taller than a row", add.getHeight() < kinds.getWindow().getDecorView().getHeight() / 6);
        host.snapshot("equipment-kinds");
        // the row opens the new kind's form; the name typed is sent as a kind of the school and listed
        host.click(add);
        assertTrue(host.waitUntil(() -> screen() instanceof AddStorageEquipmentTypeFragment));
        host.type((EditText) host.find(R.id.edit), "Microscope");
        Host.clearJournal();
        host.click(host.find(R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> host.top() == kinds));
        assertTrue(host.awaitRequest("POST", "/base/category/add.json"));
        String sent = Host.lastRequest("POST", "/base/category/add.json").get("body").getAsString();
        assertTrue(sent, sent.contains("\"name\":\"Microscope\"") && sent.contains("\"type\":\"220\""));
        assertTrue(host.awaitText("Microscope"));
        host.snapshot("equipment-kind-added");
    }

    @Test
    public void aFeesChildrenShowBelowTheirSectionTitle() {
        Activity main = signIn(Host.replies("app-payment"));
        // a fee's detail (app 1265): the amount row, the section "payment target" and the children to pay for,
        // all in the first window a parent sees
        Activity detail = host.open(PaymentDetailFragment.newIntent(main, "M77", 35.5, "G101", "2099-12-31 12:00:00.000 +0000"));
        assertTrue(host.awaitText("Tom Lin"));
        View root = detail.getWindow().getDecorView();
        assertTrue(onScreen(root, main.getString(R.string.payment_money)));
        assertTrue(onScreen(root, main.getString(R.string.payment_target)));
        assertTrue("the child is below the window", onScreen(root, "Tom Lin"));
        host.snapshot("payment-detail");
    }

    private Activity signIn(File... replies) {
        File[] sets = new File[replies.length + 2];
        sets[0] = Host.replies("start");
        System.arraycopy(replies, 0, sets, 1, replies.length);
        sets[sets.length - 1] = Host.replies("s8union");
        Host.useReplies(sets);
        host = new Host(new File("target/host-screens/s8union"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        Host.clearJournal();
        return main;
    }

    /** The text shows inside the window, as a person sees it without scrolling. */
    private static boolean onScreen(View root, String text) {
        View v = Host.findText(root, text);
        Rect r = new Rect();
        return v != null && v.isShown() && v.getGlobalVisibleRect(r) && r.bottom <= root.getHeight();
    }

    private Fragment screen() {
        Activity top = host.top();
        return top instanceof FragmentActivity
                ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    /** The list row of the screen in front showing this text, its list scrolled to it. */
    private View row(String text) {
        View root = host.top().getWindow().getDecorView();
        final RecyclerView rv = recycler(root);
        View v = Host.findText(root, text);
        if (v == null && rv != null) {
            host.waitUntil(() -> rv.getAdapter().getItemCount() > 0);
            for (int i = 0; v == null && i < rv.getAdapter().getItemCount(); i++) {
                rv.scrollToPosition(i);
                host.settle(200);
                v = Host.findText(rv, text);
            }
        }
        while (v != null && !v.hasOnClickListeners() && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        assertNotNull("no row " + text, v);
        return v;
    }

    private static RecyclerView recycler(View root) {
        if (root instanceof RecyclerView && root.isShown() && ((RecyclerView) root).getAdapter() != null) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
