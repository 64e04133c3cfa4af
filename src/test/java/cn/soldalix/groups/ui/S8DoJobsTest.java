package cn.soldalix.groups.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.SelectOtherGroupFragment;
import cn.soldalix.groups.ui.view.picker.PickerBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of ui/fragment D–O left by session 7, opened by a signed-in member of Class 3A (replies: start,
// then s8do) the way their callers open them.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S8DoJobsTest {

    @Test
    public void membersAddedFromAnotherGroup() {
        Host host = signIn();
        // the group page's "add members" entry: its rows, and no date picker until a birthday is asked
        host.open(NormalActivity.createAddMembersIntent(host.top(), "101", "G101", "Class 3A", "2", null));
        Activity add = host.top();
        assertFalse("no picker on open", pickerShown(add.getWindow().getDecorView()));
        host.snapshot("s8do-add-members");
        // the "from another group" row opens the picker of the person's other groups
        host.click((View) Host.findText(add.getWindow().getDecorView(), "Add group member from other group").getParent());
        assertTrue(host.waitUntil(() -> SelectOtherGroupFragment.class.getName().equals(
                host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT))));
        assertTrue(host.awaitText("Add group member from other group"));
        host.snapshot("s8do-other-groups");
    }

    private static View shown(View root, int id) {
        if (root.getId() == id && root.hasOnClickListeners() && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean pickerShown(View v) {
        if (v instanceof PickerBase && v.isShown()) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (pickerShown(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static java.io.File shots() {
        String out = System.getProperty("s8do.shots");
        return out == null ? null : new java.io.File(out);
    }

    private static Host signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s8do"));
        Host host = new Host(shots());
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
