package cn.soldalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import app.worddetail.WordDetailDialog;

import cn.soldalix.architecture.aienglish.article.ArticleDetailFragment;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;

// A word of an AI English article tapped (the article as the word review's "new article" line opens it): the word
// looked up for the student and shown in its dialog (replies: start, s11appword).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S11AppWordJobsTest {

    @Test
    public void aTappedWordOfAnArticleShowsItsDetail() {
        Host.useReplies(Host.replies("start"), Host.replies("s11appword"));
        Host host = new Host(new File("target/host-screens/s11appword"));
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull(main);
        host.open(ArticleDetailFragment.newIntent(main, "G101", "9002", "", null, true));
        assertTrue(host.awaitRequest("GET", "/business/aienglish/article/new"));
        assertTrue(host.awaitText("runs to the sea"));
        TextView text = Host.findText(host.top().getWindow().getDecorView(), "runs to the sea");
        Spanned spans = (Spanned) text.getText();
        ClickableSpan river = null;
        for (ClickableSpan s : spans.getSpans(0, spans.length(), ClickableSpan.class)) {
            if ("river".equals(spans.subSequence(spans.getSpanStart(s), spans.getSpanEnd(s)).toString())) {
                river = s;
            }
        }
        assertNotNull("no tappable word", river);
        Host.clearJournal();
        river.onClick(text);
        host.settle(200);
        assertTrue(host.awaitRequest("GET", "/business/aienglish/word/detail"));
        assertEquals("word=river&studentId=9002", Host.lastRequest("GET", "/business/aienglish/word/detail").get("query")
                .getAsString());
        assertTrue(host.showingDialog() instanceof WordDetailDialog);
        assertTrue(host.awaitText("n. a large natural stream of water"));
        assertTrue(host.shows("[ri-ver]"));
        host.snapshot("word");
    }
}
