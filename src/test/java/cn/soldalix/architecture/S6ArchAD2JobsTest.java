package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.architecture.comm.navigation.MessageNavigator;
import cn.soldalix.architecture.cook_book.CookBookDetailFragment;
import cn.soldalix.architecture.setting.AppOperateDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Issue 26 leftovers opened as their callers open them, against the stand-in (replies s6ad2): the cook book
// (a 1058 message tapped in its app list: MessageNavigator, MessageClickHandler) orders a meal.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class S6ArchAD2JobsTest {

    private Host host;

    @Test
    public void cookBookOrdersAMeal() {
        Activity main = signIn();
        // the group's cook book app: a 1058 message tapped opens the week's menus and their foods
        host.open(ToolsMenuNavigator.getInstance(main).buildIntent(SearchMessageFragment.class,
                AppOperateDetailFragment.class, "Cook book", "Class 3A", "101", "1058", "G101", "2", true));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        MessageDetail tapped = new MessageDetail();
        tapped.setMsgId("8001");
        tapped.setType("1058");
        tapped.setFromUserId("9002");
        MessageNavigator.getInstance().openDetail((BaseFragment) screen(), tapped, "9001", "101", "G101",
                "Class 3A", "2", null);
        assertTrue(host.waitUntil(() -> screen() instanceof CookBookDetailFragment));
        assertTrue(host.awaitRequest("GET", "/business/cookbook/detailV2/8001.json"));
        assertTrue(host.awaitRequest("GET", "/business/cookbook/query/order/detail.json"));
        assertEquals("cookbookId=31&groupId=G101&userId=9001",
                Host.lastRequest("GET", "/business/cookbook/query/order/detail.json").get("query").getAsString());
        assertTrue(host.awaitText("Monday lunch"));
        assertTrue(host.awaitText("Rice and fish"));
        View commit = screen().getView().findViewById(R.id.commit_button);
        assertTrue(!commit.isEnabled());
        // one portion picked: the price shows and the order goes out for the food
        ViewGroup food = (ViewGroup) Host.findText(screen().getView(), "Rice and fish").getParent();
        host.click(((ViewGroup) food.findViewById(R.id.count_view)).getChildAt(2));
        assertTrue(commit.isEnabled());
        assertTrue(host.shows(main.getString(R.string.food_unpaid_price_fmt, "12.5")));
        host.click(commit);
        assertTrue(host.answerDialog(true));
        assertTrue(host.awaitRequest("POST", "/business/cookbook/user/order.json"));
        JsonObject order = new JsonParser().parse(Host.lastRequest("POST", "/business/cookbook/user/order.json")
                .get("body").getAsString()).getAsJsonObject();
        assertEquals(501, order.getAsJsonArray("orders").get(0).getAsJsonObject().get("foodId").getAsInt());
        assertEquals("1", order.getAsJsonArray("orders").get(0).getAsJsonObject().get("count").getAsString());
        assertTrue(host.awaitText("Ordered for Monday"));
    }

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s6ad2"));
        host = new Host(new File("target/s6ad2"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        return main;
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

}
