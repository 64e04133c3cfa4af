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
import android.widget.ListView;

import cn.soldalix.architecture.comm.navigation.MessageNavigator;
import cn.soldalix.architecture.cook_book.CookBookDetailFragment;
import cn.soldalix.architecture.crm.delivery.ConfirmDeliveryFragment;
import cn.soldalix.architecture.crm.delivery.PublishReturnGoodsFragment;
import cn.soldalix.architecture.crm.delivery.PublishScrapOrEnterGoodsFragment;
import cn.soldalix.architecture.crm.plan.ProjectPlanDetailFragment;
import cn.soldalix.architecture.setting.AppOperateDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.InputFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// Goods opened as their callers open them, against the stand-in (replies goods-and-cook-book): goods scrapped
// (1225) and goods returned (1211) from the publish bar (SelectAppFragment), a delivery confirmed (1104 execute), goods sent (1104) and lent (1105) from the app's "+",
// and the cook book's 1058 message tapped in its app list.
//
// Opened as their callers open them, against the stand-in (replies goods-and-cook-book-cook-book): the cook book
// (a 1058 message tapped in its app list: MessageNavigator, MessageClickHandler) orders a meal; goods entered
// into stock from the publish bar (1224).
//
// Goods on loan and plans (replies goods-on-loan-and-plans over goods-and-cook-book and project-plans): the goods on loan as both goods forms read them, the
// delivery confirmation's photo uploaded before the update, and another's project plan showing its table.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class GoodsAndCookBookJobsTest {
    private Host host;

    @Test
    public void goodsScrappedAndReturned() {
        Activity main = signIn();
        // app 1225: the goods group's products, the group's default approver, then the date asked for
        host.open(PublishScrapOrEnterGoodsFragment.createIntent(main, "G101", "101", "Class 3A", "2", "1225"));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/product/manage/G105.json"));
        assertTrue(host.awaitText("Smart board"));
        assertTrue(host.shows(main.getString(R.string.scarp_goods_title)));
        assertTrue(host.awaitText("Lin Ke"));
        pressSend();
        assertEquals(main.getString(R.string.hint_input_what, main.getString(R.string.scarp_goods_date)),
                ShadowToast.getTextOfLatestToast());
        host.click(screen().getView().findViewById(R.id.item_select_date));
        host.click(screen().getView().findViewById(R.id.date_picker).findViewById(R.id.confirm));
        host.type((EditText) own(screen().getView(), R.id.text), "Broken board");
        host.type((EditText) ((View) Host.findText(screen().getView(), "Smart board").getParent()).findViewById(R.id.number), "1");
        host.snapshot("scrap");
        pressSend();
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = sentMessage();
        assertEquals("1225", sent.get("type").getAsString());
        JsonObject scrapped = new JsonParser().parse(sent.get("msgJson").getAsString()).getAsJsonObject()
                .getAsJsonObject("productScrap");
        assertEquals(61, scrapped.getAsJsonArray("products").get(0).getAsJsonObject().get("productId").getAsInt());
        assertTrue(scrapped.has("scrapDate"));
        assertEquals(9002, sent.getAsJsonArray("toUsers").get(0).getAsJsonObject().get("userId").getAsInt());
        host.settle(300);

        // app 1211: the goods on loan to the person in this group, the default receiver; the returner picked
        Host.clearJournal();
        host.open(PublishReturnGoodsFragment.buildIntent(main, "G101", "101", "Class 3A", "2", "1211"));
        assertTrue(host.awaitRequest("GET", "/business/crm/product/inBorrow.json"));
        assertEquals("groupId=G101&userId=9001", Host.lastRequest("GET", "/business/crm/product/inBorrow.json").get("query").getAsString());
        assertTrue(host.awaitText("2 sets on loan"));
        assertTrue(host.awaitText("Lin Ke"));
        pressSend();
        assertEquals(main.getString(R.string.hint_input_what, main.getString(R.string.return_user)),
                ShadowToast.getTextOfLatestToast());
        Fragment form = screen();
        host.click(form.getView().findViewById(R.id.item_return_user));
        assertEquals(GroupMembers.class, host.top().getClass());
        host.top().finish();
        host.settle(100);
        Host.clearJournal();
        form.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("text", "{\"userId\":\"9004\",\"name\":\"Zhao Min\"}"));
        assertTrue(host.awaitRequest("GET", "/business/crm/product/inBorrow.json"));
        assertEquals("groupId=G101&userId=9004", Host.lastRequest("GET", "/business/crm/product/inBorrow.json").get("query").getAsString());
        pressSend();
        assertEquals(main.getString(R.string.hint_input_what, main.getString(R.string.return_date)),
                ShadowToast.getTextOfLatestToast());
        host.click(form.getView().findViewById(R.id.item_return_date));
        host.click(form.getView().findViewById(R.id.date_picker).findViewById(R.id.confirm));
        host.type((EditText) own(form.getView(), R.id.text), "Boards back");
        // more than were lent: capped at the 2 on loan
        EditText count = (EditText) ((View) Host.findText(form.getView(), "Smart board").getParent()).findViewById(R.id.number);
        host.type(count, "5");
        assertEquals(main.getString(R.string.product_return_number_tip), ShadowToast.getTextOfLatestToast());
        assertEquals("2", count.getText().toString());
        // a count past the int range is capped the same way
        host.type(count, "30000000000");
        assertEquals("2", count.getText().toString());
        host.snapshot("return");
        pressSend();
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        sent = sentMessage();
        assertEquals("1211", sent.get("type").getAsString());
        JsonObject returned = new JsonParser().parse(sent.get("extension").getAsString()).getAsJsonObject()
                .getAsJsonObject("restitution");
        assertEquals("9004", returned.get("userId").getAsString());
        assertEquals(2, returned.getAsJsonArray("products").get(0).getAsJsonObject().get("useNum").getAsInt());
        assertEquals("Lin Ke", sent.getAsJsonArray("praises").get(1).getAsJsonObject().get("name").getAsString());
        assertTrue(host.waitUntil(() -> form.getActivity() == null || form.getActivity().isFinishing()));
        host.settle(300);

        // a sent goods order's consigner confirms the delivery (the 1104/1105 execute factory)
        host.open(NormalActivity.createExecuteIntent(main, "G101", "7001", "1104"));
        Fragment confirm = screen();
        assertTrue(confirm instanceof ConfirmDeliveryFragment);
        pressSend();
        assertEquals(main.getString(R.string.hint_input_what, main.getString(R.string.logistics_number)),
                ShadowToast.getTextOfLatestToast());
        host.type((EditText) own(confirm.getView(), R.id.logistics_number), "SF1001");
        pressSend();
        assertEquals(main.getString(R.string.hint_input_what, main.getString(R.string.delivery_photo)),
                ShadowToast.getTextOfLatestToast());
        File photo = new File("target/goods-and-cook-book/parcel.jpg");
        try {
            java.nio.file.Files.write(photo.toPath(), new byte[] {1, 2, 3});
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        confirm.onActivityResult(301, Activity.RESULT_OK, new Intent().putExtra("selected_paths", new String[] {photo.getAbsolutePath()}));
        host.type((EditText) own(confirm.getView(), R.id.text), "Shipped today");
        host.snapshot("confirm-delivery");
        pressSend();
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        JsonObject confirmed = new JsonParser().parse(Host.lastRequest("POST", "/business/message/update").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        assertEquals(7001, confirmed.get("parentId").getAsInt());
        assertEquals("1104", confirmed.get("type").getAsString());
        assertEquals("SF1001", new JsonParser().parse(confirmed.get("extension").getAsString()).getAsJsonObject()
                .getAsJsonObject("item").get("logisticsNumber").getAsString());
        assertEquals("executor", confirmed.getAsJsonArray("persons").get(0).getAsJsonObject().get("type").getAsString());
    }

    @Test
    public void goodsSentLentAndCookBookTapped() {
        Activity main = signIn();
        // app 1104 "+" (its entry on the class's page, from the home tab): the group's default approver and consigner;
        // client, contract and area picked
        openPlus(main, "Sending");
        assertTrue(host.awaitRequest("GET", "/business/crm/defaultperson/1104/G101"));
        assertTrue(host.awaitText("Wu Fan"));
        pressSend();
        assertEquals(main.getString(R.string.please_select_fmt_toast, main.getString(R.string.publish_sign_client)),
                ShadowToast.getTextOfLatestToast());
        Fragment sending = screen();
        host.click(sending.getView().findViewById(R.id.crm_client_item));
        host.top().finish();
        host.settle(100);
        sending.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("text", "{\"id\":301,\"name\":\"Acme School\"}"));
        host.click(sending.getView().findViewById(R.id.crm_contract_item));
        host.top().finish();
        host.settle(100);
        sending.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("text", "{\"id\":55,\"name\":\"Boards deal\","
                + "\"value\":\"1200\",\"amount\":5000,\"products\":[{\"productId\":61,\"productName\":\"Smart board\",\"num\":3}]}"));
        assertTrue(host.shows("Smart board"));
        pressSend();
        assertEquals(main.getString(R.string.please_select_fmt_toast, main.getString(R.string.shop_order_area)),
                ShadowToast.getTextOfLatestToast());
        sending.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("text", "{\"area\":\"Haidian\"}").putExtra("provice_name", "Beijing"));
        host.type((EditText) own(sending.getView(), R.id.address), "1 School Road");
        host.type((EditText) own(sending.getView(), R.id.text), "Boards to Acme");
        host.snapshot("send");
        pressSend();
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject shipped = sentMessage();
        assertEquals("1104", shipped.get("type").getAsString());
        JsonObject delivery = new JsonParser().parse(shipped.get("msgJson").getAsString()).getAsJsonObject().getAsJsonObject("delivery");
        assertEquals(55, delivery.get("contractId").getAsInt());
        assertEquals(3, delivery.getAsJsonArray("products").get(0).getAsJsonObject().get("useNum").getAsInt());
        assertEquals("BeijingHaidian", delivery.getAsJsonObject("express").get("area").getAsString());
        assertEquals("executor", shipped.getAsJsonArray("toUsers").get(1).getAsJsonObject().get("type").getAsString());
        assertTrue(host.waitUntil(() -> sending.getActivity() == null || sending.getActivity().isFinishing()));
        host.settle(300);
        Host.clearJournal();

        // app 1105 "+": the goods on loan, the group's default approver and consigner
        openPlus(main, "Lending");
        assertTrue(host.awaitRequest("GET", "/business/crm/defaultperson/1105/G101"));
        assertTrue(host.awaitRequest("GET", "/business/crm/product/inBorrow.json"));
        assertTrue(host.awaitText("2 sets on loan"));
        assertTrue(host.shows("Lin Ke"));
        assertTrue(host.shows("Wu Fan"));
        pressSend();
        assertEquals(main.getString(R.string.hint_input_what, main.getString(R.string.publish_lend_user)),
                ShadowToast.getTextOfLatestToast());
        // the borrower picked among the members, the goods and the address on the CRM pickers
        Fragment form = screen();
        host.click(form.getView().findViewById(R.id.item_lend_user));
        assertEquals(GroupMembers.class, host.top().getClass());
        host.top().finish();
        host.settle(100);
        form.onActivityResult(9, Activity.RESULT_OK, new Intent().putExtra("text", "{\"userId\":\"9004\",\"name\":\"Zhao Min\"}"));
        host.click(form.getView().findViewById(R.id.item_want_borrow_goods));
        assertTrue(screen() instanceof InputFragment);
        host.top().finish();
        host.settle(100);
        form.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("text", "[{\"id\":61,\"name\":\"Smart board\",\"useNum\":1}]"));
        pressSend();
        assertEquals(main.getString(R.string.please_select_fmt_toast, main.getString(R.string.publish_lends_goods_goods_receiving_info)),
                ShadowToast.getTextOfLatestToast());
        host.click(form.getView().findViewById(R.id.item_receive_address));
        assertTrue(screen() instanceof InputFragment);
        host.top().finish();
        host.settle(100);
        form.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("text", "{\"name\":\"Zhao Min\",\"address\":\"1 School Road\"}"));
        pressSend();
        assertEquals(main.getString(R.string.please_select_fmt_toast, main.getString(R.string.lend_remand_date)),
                ShadowToast.getTextOfLatestToast());
        host.click(form.getView().findViewById(R.id.lend_remand_date_item));
        host.click(form.getView().findViewById(R.id.date_picker).findViewById(R.id.confirm));
        host.type((EditText) own(form.getView(), R.id.text), "Boards for the fair");
        host.snapshot("lend");
        pressSend();
        assertTrue(host.awaitRequest("POST", "/business/message/add"));
        JsonObject sent = sentMessage();
        assertEquals("1105", sent.get("type").getAsString());
        JsonObject lent = new JsonParser().parse(sent.get("extension").getAsString()).getAsJsonObject().getAsJsonObject("borrow");
        assertEquals("9004", lent.get("userId").getAsString());
        assertEquals(61, lent.getAsJsonArray("products").get(0).getAsJsonObject().get("productId").getAsInt());
        assertEquals("1 School Road", lent.getAsJsonObject("express").get("address").getAsString());
        assertEquals("9003", sent.getAsJsonArray("personList").get(1).getAsJsonObject().get("personId").getAsString());
        assertTrue(host.waitUntil(() -> form.getActivity() == null || form.getActivity().isFinishing()));
        host.settle(300);

        // the cook book app's list shows the group's 1058 message; tapped (MessageClickHandler), its menus open
        openApp(main, "Cook book");
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        ListView list = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> list.getCount() > list.getHeaderViewsCount()));
        View row = null;
        for (int p = list.getHeaderViewsCount(); row == null && p < list.getCount(); p++) {
            list.setSelection(p);
            host.settle(100);
            row = Host.findText(list, "Week menu");
        }
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int at = list.getPositionForView(row);
        list.performItemClick(row, at, list.getItemIdAtPosition(at));
        assertTrue(host.waitUntil(() -> screen() instanceof CookBookDetailFragment));
        assertTrue(host.awaitRequest("GET", "/business/cookbook/detailV2/8001.json"));
    }

    private Activity signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("goods-and-cook-book"));
        host = new Host(new File("target/goods-and-cook-book"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        return main;
    }

    /** The app's entry on Class 3A's page: from the home tab, or on the page already open (it keeps its apps pane). */
    private Activity openApp(Activity main, String app) {
        while (host.top() != main && !(host.top() instanceof OEMMainActivity)) {
            host.top().finish();
            host.settle(200);
        }
        Activity page = host.top();
        if (page == main) {
            return host.openGroupApp("Class 3A", app);
        }
        host.tapRow(app);
        assertTrue(host.waitUntil(() -> host.top() != page));
        return host.top();
    }

    /** The app's entry, then its list's "+". */
    private void openPlus(Activity main, String app) {
        Activity list = openApp(main, app);
        host.click(list.findViewById(R.id.title_right_img_btn));
        assertTrue("no form", host.waitUntil(() -> host.top() != list));
    }

    private Fragment screen() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static JsonObject sentMessage() {
        return new JsonParser().parse(Host.lastRequest("POST", "/business/message/add").get("body").getAsString())
                .getAsJsonObject().getAsJsonObject("message");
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

    @Test
    public void cookBookOrdersAMeal() {
        Activity main = signInForCookBook();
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
    public void cookBookShowsAFoodWithoutLimits() {
        // a food whose reply holds no limits (no remark) is listed like the others
        Host.useReplies(Host.replies("start"), Host.replies("goods-and-cook-book-cook-book"),
                Host.replies("goods-and-cook-book-food-without-limits"));
        host = new Host(new File("target/goods-and-cook-book-cook-book"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        MessageDetail tapped = new MessageDetail();
        tapped.setMsgId("8001");
        tapped.setType("1058");
        tapped.setFromUserId("9002");
        host.open(ToolsMenuNavigator.getInstance(main).buildIntent(SearchMessageFragment.class,
                AppOperateDetailFragment.class, "Cook book", "Class 3A", "101", "1058", "G101", "2", true));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        MessageNavigator.getInstance().openDetail((BaseFragment) screen(), tapped, "9001", "101", "G101",
                "Class 3A", "2", null);
        assertTrue(host.waitUntil(() -> screen() instanceof CookBookDetailFragment));
        assertTrue(host.awaitRequest("GET", "/business/cookbook/query/order/detail.json"));
        assertTrue(host.awaitText("Vegetable soup"));
    }

    @Test
    public void goodsEnteredIntoStock() {
        Activity main = signInForCookBook();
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

    private Activity signInForCookBook() {
        Host.useReplies(Host.replies("start"), Host.replies("goods-and-cook-book-cook-book"));
        host = new Host(new File("target/goods-and-cook-book-cook-book"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
        return main;
    }

    private Activity main;

    @Test
    public void goodsOnLoanReadAndDeliveryPhotoUploaded() {
        signInForGoodsOnLoan();
        // app 1211 (publish bar): the goods on loan, read from the inBorrow reply's status and list
        host.open(PublishReturnGoodsFragment.buildIntent(main, "G101", "101", "Class 3A", "2", "1211"));
        assertTrue(host.awaitRequest("GET", "/business/crm/product/inBorrow.json"));
        assertTrue(host.awaitText("1 set on loan"));
        View borrowed = screen().getView().findViewById(R.id.item_has_borrowed);
        assertTrue("the goods on loan can be opened", borrowed.isEnabled() && borrowed.hasOnClickListeners());
        host.snapshot("return-on-loan");
        host.top().finish();
        host.settle(300);
        // app 1105's "+": the lend form reads the same reply's status
        Host.clearJournal();
        host.open(PublishMessage.createIntentWithMessageType(main, "101", "G101", "Class 3A", "2", "1105"));
        assertTrue(host.awaitRequest("GET", "/business/crm/product/inBorrow.json"));
        assertTrue(host.awaitText("1 set on loan"));
        host.top().finish();
        host.settle(300);

        // a sent goods order's consigner confirms the delivery: the photo is uploaded, then sent by its file id
        Host.clearJournal();
        host.open(NormalActivity.createExecuteIntent(main, "G101", "7001", "1104"));
        Fragment confirm = screen();
        assertTrue(confirm instanceof ConfirmDeliveryFragment);
        host.type((EditText) own(confirm.getView(), R.id.logistics_number), "SF2002");
        File photo = new File("target/goods-on-loan-and-plans/parcel.jpg");
        try {
            java.nio.file.Files.write(photo.toPath(), new byte[] {1, 2, 3});
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        confirm.onActivityResult(301, Activity.RESULT_OK, new Intent().putExtra("selected_paths", new String[] {photo.getAbsolutePath()}));
        host.type((EditText) own(confirm.getView(), R.id.text), "Shipped today");
        host.snapshot("delivery-photo");
        pressSend();
        assertTrue(host.awaitRequest("POST", "/commons/file/upload.json"));
        assertTrue(host.awaitRequest("POST", "/business/message/update"));
        JsonObject confirmed = new JsonParser().parse(Host.lastRequest("POST", "/business/message/update").get("body")
                .getAsString()).getAsJsonObject().getAsJsonObject("message");
        JsonObject media = confirmed.getAsJsonArray("medias").get(0).getAsJsonObject();
        assertEquals("photo", media.get("type").getAsString());
        assertEquals("f8parcel", media.get("fileId").getAsString());
        assertEquals(7001, confirmed.get("parentId").getAsInt());
        assertTrue(host.waitUntil(() -> confirm.getActivity() == null || confirm.getActivity().isFinishing()));
    }

    @Test
    public void anotherOnesPlanShowsItsTable() {
        signInForGoodsOnLoan();
        // app 1093's list in the class: another's plan opens its detail table and its projects
        host.open(ToolsMenuNavigator.getInstance(main).buildIntent(SearchMessageFragment.class,
                AppOperateDetailFragment.class, "Project plans", "Class 3A", "101", "1093", "G101", "2", true));
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        tapRow("Wu Fan's plan");
        assertTrue(host.waitUntil(() -> screen() instanceof ProjectPlanDetailFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/1046/G101.json"));
        String query = Host.lastRequest("GET", "/report/business/1046/G101.json").get("query").getAsString();
        assertTrue(query, query.contains("5402"));
        assertTrue(host.awaitText("Deploys"));
        assertTrue(host.awaitText("Visits"));
        // the header row above the rows: the first column's title left of the others
        assertTrue(host.shows("Goal") && host.shows("Done"));
        int[] head = new int[2];
        int[] row = new int[2];
        Host.findText(screen().getView(), "Item").getLocationOnScreen(head);
        Host.findText(screen().getView(), "Deploys").getLocationOnScreen(row);
        assertTrue(head[1] + " above " + row[1], head[1] < row[1]);
        // the plan's projects asked for under it
        assertTrue(host.awaitRequest("GET", "/business/crm/project/list.json"));
        String asked = Host.lastRequest("GET", "/business/crm/project/list.json").get("query").getAsString();
        assertTrue(asked, asked.contains("msgId=5402"));
        host.snapshot("plan-table");
    }

    private void signInForGoodsOnLoan() {
        Host.useReplies(Host.replies("start"), Host.replies("goods-and-cook-book"), Host.replies("project-plans"), Host.replies("goods-on-loan-and-plans"));
        host = new Host(new File("target/goods-on-loan-and-plans"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }



    /** Taps the message list's row showing this text, scrolled to as a person does. */
    private void tapRow(String text) {
        ListView list = ((MGSwipeRefreshListView) host.top().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.waitUntil(() -> list.getCount() > list.getHeaderViewsCount()));
        View row = null;
        for (int p = list.getHeaderViewsCount(); row == null && p < list.getCount(); p++) {
            list.setSelection(p);
            host.settle(100);
            row = Host.findText(list, text);
        }
        assertNotNull("no row shows " + text, row);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int at = list.getPositionForView(row);
        list.performItemClick(row, at, list.getItemIdAtPosition(at));
        host.settle(500);
    }
}
