package cn.soldalix.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.soldalix.architecture.crm.AddCrmProductFragment;
import cn.soldalix.architecture.crm.CrmContactInfoFragment2;
import cn.soldalix.architecture.crm.contract.PublishCrmContractFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.oem.acvtivity.OEMMainActivity;
import cn.soldalix.groups.ui.SelectVisitObjectTabFragment;
import cn.soldalix.groups.ui.fragment.PublishVisitFragment;
import cn.soldalix.groups.ui.fragment.SelectChannelContactFragment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// Issue 17's three CRM factories (replies s11fact3), each reached from its caller: a contract's products picked
// from the company's, a visited channel's contact picked, a client contact message tapped in its app list.
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h1280dp")
public class S11Fact3CrmJobsTest {

    private Host host;
    private Activity main;

    @Test
    public void productsContactsAndAContactMessageReachedFromTheirCallers() {
        signIn();
        contractProductsPickedFromTheCompanysProducts();
        aVisitedChannelsContactPicked();
        aClientContactMessageOpensItsCard();
    }

    private void contractProductsPickedFromTheCompanysProducts() {
        // the contract app's "+" (106501, its entry on the group's page from the home tab): the form's product row
        // opens the products of the group's company (G201)
        openApp("Contracts");
        host.settle(500);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishCrmContractFragment));
        host.click(wired(screen().getView(), R.id.action));
        assertTrue(host.waitUntil(() -> screen() instanceof AddCrmProductFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/list/product/manage/G201.json"));
        assertTrue(host.awaitText("Smart board"));
        assertTrue(host.shows(main.getString(R.string.add_product_soft)));
        tapRow("Class cloud");
        host.snapshot("products");
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        // handed back: the contract lists the picked product with its unit
        assertTrue(host.waitUntil(() -> screen() instanceof PublishCrmContractFragment));
        assertTrue(host.awaitText("Class cloud"));
        assertTrue(host.shows("year"));
        assertTrue(!host.shows("Smart board"));
        // picked again: the one the contract holds is left out
        host.click(wired(screen().getView(), R.id.action));
        assertTrue(host.waitUntil(() -> screen() instanceof AddCrmProductFragment));
        assertTrue(host.awaitText("Smart board"));
        assertTrue(!host.shows("Class cloud"));
    }

    private void aVisitedChannelsContactPicked() {
        // the visit app's "+" (1083): a channel picked as the visit's object, then one of its contacts
        openApp("Visits");
        host.settle(500);
        host.click(wired(host.top().getWindow().getDecorView(), R.id.title_right_img_btn));
        assertTrue(host.waitUntil(() -> screen() instanceof PublishVisitFragment));
        host.click(screen().getView().findViewById(R.id.client_item));
        assertTrue(host.waitUntil(() -> screen() instanceof SelectVisitObjectTabFragment));
        ((ViewPager) screen().getView().findViewById(R.id.view_pager)).setCurrentItem(1);
        assertTrue(host.awaitRequest("GET", "/business/crm/agent/list"));
        tapRow("West Media");
        assertTrue(host.waitUntil(() -> screen() instanceof PublishVisitFragment));
        host.click(screen().getView().findViewById(R.id.client_contact_item));
        assertTrue(host.waitUntil(() -> screen() instanceof SelectChannelContactFragment));
        assertTrue(host.awaitRequest("GET", "/business/crm/agent/contacts/62"));
        assertTrue(host.awaitText("Director"));
        tapRow("Guo Tao");
        assertTrue(host.waitUntil(() -> screen() instanceof PublishVisitFragment));
        View contact = screen().getView().findViewById(R.id.client_contact_item);
        assertEquals("Guo Tao", ((TextView) contact.findViewById(R.id.value)).getText().toString());
        host.snapshot("visit-contact");
    }

    private void aClientContactMessageOpensItsCard() {
        // the client contacts app (1080): a contact message tapped shows the contact it carries, titled by its sender
        openApp("Contacts");
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        tapRow("Contact Qian Yu");
        assertTrue(host.waitUntil(() -> screen() instanceof CrmContactInfoFragment2));
        assertEquals("Qian Yu", text(R.id.crm_contact_info_name));
        assertEquals("Head teacher", text(R.id.crm_contact_info_job));
        assertEquals("13900000011", text(R.id.crm_contact_info_mobile));
        assertEquals("Acme School", text(R.id.crm_contact_info_customer));
        assertTrue(text(R.id.section_title), text(R.id.section_title).contains("Chen Yu"));
        host.snapshot("contact-card");
    }

    /** The app's entry on the group's page: from the home tab, or on the page already open (it keeps its apps pane). */
    private void openApp(String app) {
        while (host.top() != main && !(host.top() instanceof OEMMainActivity)) {
            host.top().finish();
            host.settle(200);
        }
        Activity page = host.top();
        if (page == main) {
            host.openGroupApp("Sales team", app);
            return;
        }
        host.tapRow(app);
        assertTrue(host.waitUntil(() -> host.top() != page));
    }

    private void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("s11fact3"));
        host = new Host(new File("target/s11fact3"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen after signing in; in front: " + host.top(), main);
    }

    private String text(int id) {
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    private Fragment screen() {
        return host.top() instanceof FragmentActivity
                ? ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.content_frame) : null;
    }

    /** Taps the list row showing this text as a person does: a list view's row is an item click. */
    private void tapRow(String text) {
        assertTrue(host.awaitText(text));
        View v = Host.findText(host.top().getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        host.settle(500);
    }

    private static View wired(View root, int id) {
        if (root == null) {
            return null;
        }
        if (root.getId() == id && root.hasOnClickListeners()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = wired(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
