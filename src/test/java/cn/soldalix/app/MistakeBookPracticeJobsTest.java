package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.PraxisMistakeAnswerResultFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

// A recitation report row opens its recitation (SearchOptions.setMsgId), a mistake book practice its result
// (replies: start, mistake-book-practice).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class MistakeBookPracticeJobsTest {

    private Host host;

    @Before
    public void signIn() {
        Host.useReplies(Host.replies("start"), Host.replies("mistake-book-practice"));
        host = new Host(new File("target/mistake-book-practice"));
        assertNotNull("no main screen; in front: " + host.top(), host.signInToMain("13800000001", "secret1"));
    }

    @Test
    public void aMistakeBookPracticeShowsItsResult() {
        Activity main = host.top();
        // the mistake book's practice: five of one's wrong answers, submitted, open the result the reply holds
        Activity sheet = host.open(NormalActivity.createPraxisIntent(main));
        assertTrue(host.awaitRequest("GET", "/business/praxis/mistakeAnswer/quiz"));
        host.settle(500);
        host.snapshot("mistake-sheet");
        host.click(R.id.title_right_img_btn);
        // nothing answered: asked whether to submit anyway
        assertTrue(host.answerDialog(true));
        assertTrue(host.awaitRequest("POST", "/business/praxis/mistakeAnswer/submit"));
        assertTrue(Host.lastRequest("POST", "/business/praxis/mistakeAnswer/submit").get("body").getAsString()
                .contains("\"praxis\""));
        assertTrue(host.waitUntil(() -> screen() instanceof PraxisMistakeAnswerResultFragment));
        assertTrue(host.awaitText("Mistakes practised"));
        ListView list = (ListView) host.find(R.id.list);
        assertEquals(2, list.getCount());
        assertTrue(sheet.isFinishing());
        host.snapshot("mistake-result");
    }

    private Fragment screen() {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
