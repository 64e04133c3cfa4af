package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.ClassCategoryRatingFragment;
import cn.soldalix.groups.ui.fragment.ClassItemRatingFragment;
import cn.soldalix.groups.ui.fragment.EditUserNameFragment;
import cn.soldalix.groups.ui.fragment.EvaluateConvertFragment;
import cn.soldalix.groups.ui.fragment.EvaluateResultFragment2;
import cn.soldalix.groups.ui.fragment.GroupImagesFragment;
import cn.soldalix.groups.ui.fragment.MedalListFragment;
import cn.soldalix.groups.ui.fragment.ModifyMobileFragment;
import cn.soldalix.groups.ui.fragment.OblaNoMainFragment;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

// Jobs opened as a signed-in parent of Class 3A does: from the group's app entries
// (ToolsMenuNavigator) and the me tab (replies: start, then class-rating-evaluation-and-members, whose group reply stores her membership).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ClassRatingEvaluationAndMembersJobsTest {

    private Host host;

    @Before
    public void signIn() throws Exception {
        // A fresh process: the navigator keeps the first application context it is given.
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("class-rating-evaluation-and-members"), Host.replies("class-rating-evaluation-and-members-apps"));
        host = new Host(null);
        assertNotNull("no main screen after signing in; in front: " + host.top(),
                host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void classRatingPicksAnItemAndRatesIt() {
        openApp("__class_rating", "Class rating");
        assertEquals(OblaNoMainFragment.class.getName(), fragmentInFront());
        // the mode picker lists the group's rating items under their category
        host.click(R.id.title_right_btn);
        assertTrue(host.awaitRequest("GET", "/business/rating/list/user/items/G101"));
        assertEquals(ClassItemRatingFragment.class.getName(), fragmentInFront());
        assertTrue(host.awaitText("Daily"));
        tapListRow("Hygiene");
        assertEquals(ClassCategoryRatingFragment.class.getName(), fragmentInFront());
        assertTrue(host.awaitRequest("GET", "/business/rating/list/item/result/G101"));
        String query = Host.lastRequest("GET", "/business/rating/list/item/result/G101").get("query").getAsString();
        assertTrue(query, query.contains("categoryId=31"));
    }

    @Test
    public void evaluationSummaryOpensItsPrizes() {
        // a member of the class (the relation the group reply stores) opens the evaluation app
        openApp("__EVALUATE", "Evaluation");
        assertEquals(EvaluateResultFragment2.class.getName(), fragmentInFront());
        assertTrue(host.awaitRequest("GET", "/rest/evaluation/summary/G101.json"));
        // the summary's page, with its exchange button, goes into the tab host
        final ViewGroup pages = (ViewGroup) host.find(R.id.root_view);
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return pages.getChildCount() > 0;
            }
        }));
        host.click(pages.getChildAt(0).findViewById(R.id.evaluate_covert));
        assertEquals(EvaluateConvertFragment.class.getName(), fragmentInFront());
        assertTrue(host.awaitRequest("GET", "/business/prize/list/G101/9001"));
        assertTrue(host.awaitText("Evaluate conver all 120"));
    }

    @Test
    public void membersAndAlbumOfTheGroup() {
        openApp("10001", "Member list");
        assertNotNull("members; in front: " + host.top(), host.await(GroupMembers.class));
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        // the list's rows (the section row, a shared layout, is taller than the screen)
        assertTrue("the member the server lists", rowNamed("Ms Zhao") >= 0);
        // her card, and her medals asked for in this class
        tapListRow("Ms Zhao");
        assertEquals(PersonInfoFragment.class.getName(), fragmentInFront());
        host.click(R.id.medal_layout);
        assertEquals(MedalListFragment.class.getName(), fragmentInFront());
        assertTrue(host.awaitRequest("POST", "/rest/vshow/medal.json"));
        String body = Host.lastRequest("POST", "/rest/vshow/medal.json").get("body").getAsString();
        assertTrue(body, body.contains("G101") && body.contains("9101"));
        host.top().finish();
        host.settle(300);
        host.top().finish();
        host.settle(300);
        host.top().finish();
        host.settle(300);

        // back on the group page's apps: the album's entry
        host.tapRow("Album");
        host.settle(500);
        assertEquals(GroupImagesFragment.class.getName(), fragmentInFront());
        assertTrue(host.awaitRequest("GET", "/base/media/query/picture/G101.json"));
        assertTrue("the pictures grouped under their year", host.awaitText("2025"));
    }

    @Test
    public void ownNameAndMobileEditedFromTheMeTab() {
        host.pressTab("me");
        assertTrue(host.awaitText("Lin Wei"));
        host.click(R.id.user_name);
        assertEquals(EditUserNameFragment.class.getName(), fragmentInFront());
        EditText field = ((CountEditTextView) host.find(R.id.edit)).getEditText();
        // an empty name is refused with its prompt, and nothing is sent
        host.type(field, "");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.shows("User info modify empty toast"));
        assertNull(Host.lastRequest("POST", "/base/user/add.json"));

        host.type(field, "Lin Xue");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.awaitRequest("POST", "/base/user/add.json"));
        String body = Host.lastRequest("POST", "/base/user/add.json").get("body").getAsString();
        assertTrue(body, body.contains("Lin Xue") && body.contains("9001"));
        assertTrue("the me tab shows the new name", host.awaitText("Lin Xue"));

        // a new mobile: its code asked for, refused without the code, then sent with it
        host.click(R.id.user_mobile);
        assertEquals(ModifyMobileFragment.class.getName(), fragmentInFront());
        host.type((EditText) host.find(R.id.mobile_num).findViewById(R.id.text), "13900000002");
        View code = host.find(R.id.verify_code);
        host.click(code.findViewById(R.id.btn));
        assertTrue(host.awaitRequest("GET", "/base/aas/vcode/13900000002.json"));
        host.click(R.id.title_right_img_btn);
        assertTrue(host.shows("Register input mobile verify code"));
        assertFalse(Host.lastRequest("POST", "/base/user/add.json").get("body").getAsString().contains("13900000002"));
        host.type((EditText) code.findViewById(R.id.text), "2468");
        host.click(R.id.title_right_img_btn);
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return Host.lastRequest("POST", "/base/user/add.json").get("body").getAsString().contains("2468");
            }
        }));
        body = Host.lastRequest("POST", "/base/user/add.json").get("body").getAsString();
        assertTrue(body, body.contains("13900000002") && body.contains("9001"));
        // the form closes on the server's success
        final android.app.Activity form = host.started().get(host.started().size() - 1);
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return form.isFinishing();
            }
        }));
    }

    /** Opens a group app of Class 3A by its entry on the group page (home tab, the group's row, its apps). */
    private void openApp(String code, String name) {
        host.openGroupApp("Class 3A", name);
        host.settle(500);
    }

    private String fragmentInFront() {
        return host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT);
    }

    /** Taps the row of the list in front whose item has this name (rows may lie below the fold). */
    private void tapListRow(String name) {
        int i = rowNamed(name);
        assertTrue("no row " + name, i >= 0);
        AbsListView list = listIn(host.top().getWindow().getDecorView());
        list.performItemClick(null, i, list.getItemIdAtPosition(i));
        host.settle(500);
    }

    /** The position of the row of the list in front whose item has this name, or -1. */
    private int rowNamed(final String name) {
        final int[] found = {-1};
        host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                AbsListView list = listIn(host.top().getWindow().getDecorView());
                for (int i = 0; list != null && i < list.getCount(); i++) {
                    Object item = list.getItemAtPosition(i);
                    try {
                        if (item != null && name.equals(item.getClass().getMethod("getName").invoke(item))) {
                            found[0] = i;
                            return true;
                        }
                    } catch (ReflectiveOperationException e) {
                        // a row without a name
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private static AbsListView listIn(View v) {
        if (v instanceof AbsListView && v.isShown()) {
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
}
