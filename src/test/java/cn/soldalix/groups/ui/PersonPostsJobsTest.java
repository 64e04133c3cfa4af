package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.soldalix.groups.ui.fragment.PersonSpaceFragment;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

// A member's posts, opened from her card as a signed-in parent of Class 3A does (members app → card →
// posts): her message listed with the praises the server sent (replies: start, then person-posts: the class's
// members and her messages; person-posts-apps: the class's apps).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class PersonPostsJobsTest {
    private Host host;

    @Test
    public void personCardPostsListsHerMessages() throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("person-posts"), Host.replies("person-posts-apps"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        host.openGroupApp("Class 3A", "Member list");
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        tapRow("Ms Zhao");
        assertEquals(PersonInfoFragment.class.getName(), fragmentInFront());
        host.click(R.id.medias_view);
        assertEquals(PersonSpaceFragment.class.getName(), fragmentInFront());
        // her messages in the class are asked for, and the one the server sends is listed
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        String body = Host.lastRequest("POST", "/rest/message/query.json").get("body").getAsString();
        assertTrue(body, body.contains("9101") && body.contains("G101"));
        // her message is the list's row below its headers (the card the row shows)
        final AbsListView list = listIn(host.top().getWindow().getDecorView());
        assertTrue(host.waitUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return list.getCount() > 0 && list.getItemAtPosition(list.getCount() - 1) instanceof MessageDetail
                        || list.getCount() > 1 && list.getItemAtPosition(list.getCount() - 2) instanceof MessageDetail;
            }
        }));
        int row = list.getItemAtPosition(list.getCount() - 1) instanceof MessageDetail ? list.getCount() - 1
                : list.getCount() - 2;
        // laid out in the list's window: the page's other views leave the list its room
        assertTrue(host.waitUntil(() -> list.getChildAt(row - list.getFirstVisiblePosition()) != null
                && list.getChildAt(row - list.getFirstVisiblePosition()).getHeight() > 0));
        View card = list.getAdapter().getView(row, null, list);
        assertEquals("Zhao trip photos", ((TextView) card.findViewById(R.id.multi_text)).getText().toString());
        // with the praises the server sent, read from the Praise table by MessageListLoader2
        assertTrue(host.waitUntil(() -> praisesOf(list) != null));
        assertEquals("Wang Fang", praisesOf(list).getPersonName());
    }

    private String fragmentInFront() {
        return host.top().getIntent().getStringExtra(NormalActivity.EXTRA_FRAGMENT);
    }

    private void tapRow(final String name) {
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
        assertTrue("no row " + name, found[0] >= 0);
        AbsListView list = listIn(host.top().getWindow().getDecorView());
        list.performItemClick(null, found[0], list.getItemIdAtPosition(found[0]));
        host.settle(500);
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

    private static MessageDetail.Praise praisesOf(AbsListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof MessageDetail && ((MessageDetail) item).getPraises() != null
                    && !((MessageDetail) item).getPraises().isEmpty()) {
                return ((MessageDetail) item).getPraises().get(0);
            }
        }
        return null;
    }

}
