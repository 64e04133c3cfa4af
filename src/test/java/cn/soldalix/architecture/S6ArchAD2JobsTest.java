package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.soldalix.architecture.comm.navigation.MessageNavigator;
import cn.soldalix.architecture.cook_book.CookBookDetailFragment;
import cn.soldalix.architecture.crm.delivery.PublishScrapOrEnterGoodsFragment;
import cn.soldalix.architecture.setting.AppOperateDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.ToolsMenuNavigator;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// Issue 26 leftovers opened as their callers open them, against the stand-in (replies s6ad2): the cook book
// (a 1058 message tapped in its app list: MessageNavigator, MessageClickHandler) orders a meal; goods entered
// into stock from the publish bar (1224).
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

    @Test
    public void goodsEnteredIntoStock() {
        Activity main = signIn();
        // the publish bar's app 1224 (SelectAppFragment): the products of the goods group under the class's school
        host.open(PublishScrapOrEnterGoodsFragment.createIntent(main, "G101", "101", "Class 3A", "2", "1224"));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/product/manage/G105.json"));
        assertTrue(host.awaitText("Smart board"));
        pressSend();
        assertEquals(main.getString(R.string.hint_input_what, main.getString(R.string.receive_user)),
                ShadowToast.getTextOfLatestToast());
        // the receiver picked among the group's members (GroupMembers hands the person back under "text")
        Fragment form = screen();
        host.click(form.getView().findViewById(R.id.item_select_user));
        assertEquals(GroupMembers.class, host.top().getClass());
        host.top().finish();
        host.settle(100);
        form.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("text", "{\"userId\":\"9003\",\"name\":\"Wu Fan\"}"));
        assertTrue(host.shows("Wu Fan"));
        pressSend();
        assertEquals(main.getString(R.string.hint_input_what, main.getString(R.string.enter_goods_date)),
                ShadowToast.getTextOfLatestToast());
        host.click(screen().getView().findViewById(R.id.item_select_date));
        host.click(screen().getView().findViewById(R.id.date_picker).findViewById(R.id.confirm));
        pressSend();
        assertEquals(main.getString(R.string.publish_project_text_empty), ShadowToast.getTextOfLatestToast());
        host.type((EditText) own(screen().getView(), R.id.text), "Boards in");
        pressSend();
        assertEquals(main.getString(R.string.enter_product_hint), ShadowToast.getTextOfLatestToast());
        host.type((EditText) ((View) Host.findText(screen().getView(), "Smart board").getParent()).findViewById(R.id.number), "3");
        pressSend();
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("message");
        assertEquals("1224", sent.get("type").getAsString());
        JsonObject entered = new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject()
                .getAsJsonObject("productEnter").getAsJsonArray("products").get(0).getAsJsonObject();
        assertEquals(61, entered.get("productId").getAsInt());
        assertEquals(3, entered.get("useNum").getAsInt());
        assertEquals(9003, sent.getAsJsonArray("toUsers").get(0).getAsJsonObject().get("userId").getAsInt());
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

    /** Presses the title bar's send button past the 1 s guard. */
    private void pressSend() {
        host.settle(1100);
        host.click(host.top().findViewById(R.id.title_right_img_btn));
        host.settle(300);
    }
    /** The screen's own view with this id, not one in the signature row or a product row. */
    private static View own(View root, int id) {
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup && root.getId() != R.id.signature && root.getId() != R.id.product_list) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = own(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
