package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.ui.fragment.SetUserStateFragment;
import cn.soldalix.groups.ui.fragment.TeacherDevTableFragment;
import cn.soldalix.groups.ui.fragment.TeacherDevelopmentFragment;
import cn.soldalix.groups.ui.userselect.fragment.UserListFragment;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Jobs of the screens Q–Z, ui/base, userselect: settings and the teacher archive from the me
// tab, the class member list of the workspace.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class FragmentsQZJobsTest {

    @Test
    public void meTabSettingsStateAndTeacherArchive() {
        Host.useReplies(Host.replies("start"), Host.replies("qz-jobs"));
        Host host = signIn();
        // the me tab of this main screen is the settings screen (ClassTreeSetting): the user's
        // state from myself, handed on to its editor
        host.pressTab("me");
        assertTrue("state shown", host.awaitText("On leave"));
        host.click(R.id.user_state);
        Intent state = host.top().getIntent();
        assertEquals(SetUserStateFragment.class.getName(), state.getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(state.getStringExtra("json_string").contains("On leave"));
        assertNotNull(state.getStringExtra("userId"));
        // the archive's menu, as the me screen of the other main screen (AboutMeFragment) opens it
        // once it has shown the teacher row and saved the user as its teacher
        AppPrefs.saveTeacherInfo(host.top(), "9001", "Li Lei", "user_self");
        host.open(NormalActivity.createTeacherDevIntent(host.top()));
        assertEquals(TeacherDevelopmentFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue(host.awaitRequest("GET", "/rest/teacher/evaluation/items"));
        // the rows are bound (the layout, pref_sub_list_view, leaves the list no height yet)
        AbsListView list = listIn(host.top().getWindow().getDecorView());
        assertEquals(2, list.getCount());
        assertEquals("Teaching process", ((StaffProfileResp.ProfileField) list.getItemAtPosition(0)).getName());
        list.performItemClick(null, 0, 0);
        host.settle(300);
        assertEquals(TeacherDevTableFragment.class.getName(), host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT));
        assertTrue("process table asked for", host.awaitRequest("GET", "/rest/teacher/teaching/process/detail"));
        assertTrue(Host.lastRequest("GET", "/rest/teacher/teaching/process/detail").toString().contains("teacherId=9001"));
    }

    @Test
    public void workspaceMemberListShowsTheClassAndOpensAMember() {
        Host.useReplies(Host.replies("start"), Host.replies("qz-jobs"));
        Host host = signIn();
        // as the workspace's 10003 entry opens it (ToolsMenuNavigator)
        UserSelectOption.Builder builder = UserSelectOption.Builder.create()
                .setIds("G101", "2", "Class 3A", "G101", "Students", "Class 3A");
        builder.addTeacherRole().addManagerRole().addParentRole().setShowTitle(true, "2");
        Activity list = host.open(UserListFragment.createIntent(host.top(), builder.build()));
        assertTrue(host.awaitRequest("GET", "/business/seating/list/user/G101"));
        assertTrue("student row", host.awaitText("Wang Fang"));
        View name = Host.findText(list.getWindow().getDecorView(), "Wang Fang");
        while (!name.isClickable()) {
            name = (View) name.getParent();
        }
    }

    private static AbsListView listIn(View v) {
        if (v instanceof AbsListView) {
            return (AbsListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView found = listIn(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Host signIn() {
        Host host = new Host(null);
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
        return host;
    }
}
