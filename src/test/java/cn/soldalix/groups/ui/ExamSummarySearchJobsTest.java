package cn.soldalix.groups.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.ui.fragment.ExamResultSummaryFragment;
import cn.soldalix.groups.ui.fragment.SummaryFragment;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

// The exam summary's search (replies: start, exam-summary-search).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class ExamSummarySearchJobsTest {

    @Test
    public void examSummarysSearchAsksForItsReport() {
        Host.useReplies(Host.replies("start"), Host.replies("exam-summary-search"));
        Host host = new Host(new File("target/host-screens/exam-summary-search"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        // the 1046 summary's right button opens the exam score search, which asks for the 1046 report
        host.open(NormalActivity.openSummaryList(main, "G101", "101", "Class 3A", "2", "1046"));
        assertTrue(host.awaitRequest("GET", "/report/business/1046/101"));
        Host.clearJournal();
        // the button is shown once the approve record answers (SummaryFragment's 10505); its tap handler is run here
        ((SummaryFragment) screen(host)).onClick(host.find(R.id.title_right_btn));
        assertTrue(host.waitUntil(() -> screen(host) instanceof ExamResultSummaryFragment));
        assertTrue(host.awaitRequest("GET", "/report/business/1046/101"));
    }

    private static Fragment screen(Host host) {
        List<Fragment> list = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(0);
    }
}
