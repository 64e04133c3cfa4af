package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

// A member's posts (members app → her card → posts, as in S6PersonJobsTest) list a message with the praises
// the server sent, read from the Praise table by MessageListLoader2 (replies: start, s12loader).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S12LoaderJobsTest {

    private Host host;

    @Test
    public void personPostsShowTheMessagesPraises() throws Exception {
        Field navigator = ToolsMenuNavigator.class.getDeclaredField("sInstance");
        navigator.setAccessible(true);
        navigator.set(null, null);
        Host.useReplies(Host.replies("start"), Host.replies("s12loader"));
        host = new Host(null);
        assertNotNull(host.signInToMain("13800000001", "secret1"));
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.setType("10001");
        app.setName("Members");
        ToolsMenuNavigator.getInstance(host.top()).handleItemClick(host.top(), app, "G101", "2", "101",
                "Class 3A", "9001", false, "token-9001", null, null);
        host.settle(500);
        assertTrue(host.awaitRequest("GET", "/base/group/user/G101.json"));
        assertTrue(host.waitUntil(() -> rowOf(listIn(host.top().getWindow().getDecorView()), "Ms Zhao") >= 0));
        AbsListView members = listIn(host.top().getWindow().getDecorView());
        int at = rowOf(members, "Ms Zhao");
        members.performItemClick(null, at, members.getItemIdAtPosition(at));
        host.settle(500);
        host.click(R.id.medias_view);
        assertTrue(host.awaitRequest("POST", "/rest/message/query.json"));
        final AbsListView list = listIn(host.top().getWindow().getDecorView());
        assertTrue(host.waitUntil(() -> praisesOf(list) != null));
        assertEquals("Wang Fang", praisesOf(list).getPersonName());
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

    private static int rowOf(AbsListView list, String name) {
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            try {
                if (item != null && name.equals(item.getClass().getMethod("getName").invoke(item))) {
                    return i;
                }
            } catch (ReflectiveOperationException e) {
                // a row without a name
            }
        }
        return -1;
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
