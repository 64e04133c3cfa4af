package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;

// Values a screen sets on Message under added names reach the query that reads the first names (replies: start, group-search-keyword).
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class GroupSearchKeywordJobsTest {

    private Host host;
    private Activity main;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("group-search-keyword"));
        host = new Host(new File("target/group-search-keyword"));
        main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
    }

    @Test
    public void keywordTypedInGroupSearchIsSentAndItsMessageShown() {
        // a group's message search (mode 0): the typed keyword goes out as the keyword query
        SearchMessageFragment.SearchOptions p = new SearchMessageFragment.SearchOptions("101", "G101", "2", "Class 3A");
        host.open(SearchMessage.createIntentWithOptions(main, p));
        host.settle(300);
        EditText keyword = (EditText) host.find(R.id.search_layout).findViewById(R.id.text);
        host.type(keyword, "Exam");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(host.awaitRequest("GET", "/business/message/query/G101.json"));
        String query = Host.lastRequest("GET", "/business/message/query/G101.json").get("query").getAsString();
        assertTrue(query, query.contains("keyword=Exam") && query.contains("queryType=keyword"));
        assertTrue("the found message is listed", host.awaitText("Exam on Friday"));
        host.snapshot("keyword-search");
    }
}
