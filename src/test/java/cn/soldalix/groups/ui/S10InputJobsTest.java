package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// The answer lists of pref_input_list_view (a questionnaire, the mistake book's practice) fill the screen below
// the title bar: their first question shows as they open, without scrolling (replies: start, s10input).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S10InputJobsTest {

    @Test
    public void questionnaireAndPracticeShowTheirFirstQuestion() {
        Host.useReplies(Host.replies("start"), Host.replies("s10input"));
        Host host = new Host(new File("target/s10input"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // a questionnaire card's tap (MessageClickHandler's questionnaire branch) opens its answer list
        Activity survey = host.open(NormalActivity.newQuestionnaireIntent(main, "7801", "1099", "101", "G101", "Class 3A"));
        assertTrue(host.awaitRequest("GET", "/business/questionnaire/query/detail/7801"));
        assertTrue(host.awaitText("Library survey"));
        assertTrue(host.awaitText("Which books should we buy"));
        assertFills(survey);
        host.snapshot("questionnaire-first-question");
        // the mistake book's practice:
        Activity sheet = host.open(NormalActivity.createPraxisIntent(main));
        assertTrue(host.awaitRequest("GET", "/business/praxis/mistakeAnswer/quiz"));
        // (its title is a web page) its first row laid out under the title bar
        final ListView rows = (ListView) sheet.findViewById(R.id.list);
        assertTrue(host.waitUntil(() -> rows.getChildCount() > 0));
        assertTrue(rows.getChildAt(0).findViewById(R.id.praxis_view).isShown());
        assertFills(sheet);
        host.snapshot("mistake-practice-first-question");
    }

    /** The list takes the room below the title bar, down to the window's bottom. */
    private static void assertFills(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        View root = screen.findViewById(android.R.id.content);
        assertTrue("list " + list.getHeight() + " of " + root.getHeight(), list.getHeight() > root.getHeight() / 2);
    }
}
