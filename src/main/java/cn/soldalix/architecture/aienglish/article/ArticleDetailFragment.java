/*
 * Shows one English reading article: its title, cover image, hard-word list, a body in which every
 * English word can be tapped, a question group and a button showing the note count. onViewCreated
 * finds the views and sets up a bottom load-more pull, and onActivityCreated then requests either
 * a new article for the student or the detail for msgId. handleResponse routes each reply by
 * request id into bindArticle, the answer group or the word dialog. msgId starts from the intent
 * and is replaced by the msgId of each bound article. Replies write into the views, so
 * onViewCreated has to have run before any request returns.
 */
package cn.soldalix.architecture.aienglish.article;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.worddetail.WordDetailDialog;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AiEnglishManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.ArticleResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.WordListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.AnswerGroup;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.Utility;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.soldalix.SimpleAutowire;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文章详情
 */

@FragmentName("ArticleDetailFragment")
public class ArticleDetailFragment extends TitleBarFragment {

    @SimpleAutowire("group_number")
    private String mGroupNumber;

    @SimpleAutowire("userId")
    private String mStudentId;

    @SimpleAutowire("msg_id")
    private String msgId;

    @SimpleAutowire("is_new")
    private boolean mIsNewArticle;

    private TextView titleView;
    private TextView contentView;
    private TextView wordsView;
    private ImageView coverView;
    private ScrollView scrollView;
    private TwinklingRefreshLayout refreshLayout;

    private AnswerGroup answerGroup;
    private TextView submitButton;

    private TextView noteButton;

    private AiEnglishManager articleApi;

    /**
     * The values after the class are passed to ArgumentInjector in order: group number, student
     * id, message id, remind id and the new-article flag.
     */
    public static Intent newIntent(Context context, String groupNumber,
                                   String studentId, String msgId, Long remindId,
                                   boolean isNew) {
        Intent intent = TitleBarFragment.newNormalIntent(context, ArticleDetailFragment.class);
        ArgumentInjector.injectIntent(intent, ArticleDetailFragment.class,
                groupNumber, studentId, msgId, remindId, isNew);
        return intent;
    }

    private ArticleResp.Article article;

    /**
     * With isNew true, the article comes from getNewArticle and may lack its questions, so the
     * question group is cleared and the full detail is requested by msgId. That reply (15625)
     * comes back here with isNew false, which fills the questions and shows the submit button when
     * there are any.
     */
    public void bindArticle(ArticleResp.Article article, boolean isNew) {
        this.article = article;
        // An empty msgId on the article keeps the previous one, so the detail request and the word
        // dialog still have an id.
        String newId = article.msgId;
        if (StringUtils.isNotEmpty(newId)) {
            this.msgId = newId;
        }

        titleView.setText(StringUtils.nullToEmpty(article.title));
        String words = article.hardWords;
        if (StringUtils.isNotEmpty(words)) {
            wordsView.setText(words);
            wordsView.setVisibility(View.VISIBLE);
        } else {
            wordsView.setVisibility(View.GONE);
        }

        // 笔记数
        noteButton.setVisibility(View.VISIBLE);
        // The note count is formatted into the string resource and the button is shown whenever an
        // article is bound.
        String text = String.format(getString(R.string.ai_english_article_note),
                article.noteCount);
        noteButton.setText(text);

        if (StringUtils.isNotEmpty(article.picture)) {
            String pic = UrlHelper.ApiUrls.getThumbUrl(article.picture);
            ImageLoaderUtils.displayImageWithoutOptions(coverView, pic);
            coverView.setVisibility(View.VISIBLE);
        } else {
            coverView.setVisibility(View.GONE);
        }

        // 是否已做过题
        String readed = article.readed;
        // 如果是新的一条文章，重置answer group
        if (isNew) {
            answerGroup.removeAllViews();
            if (StringUtils.isNotEmpty(msgId)) {
                showLoadingWithId(R.string.loading_data, true);
                // Reuses the detail request, so the reply passes through case 15625 and re-binds
                // this article.
                articleApi.getArticleDetail(msgId, new WeakRefResponseListener(this));
            }
            submitButton.setVisibility(View.GONE);

        } else {
            answerGroup.setList(article.questions);
            if (Utility.isNotEmpty(article.questions)) {
                // 第一次做题显示提交按钮
                submitButton.setVisibility(View.VISIBLE);
            } else {
                // 没有题目不显示提交按钮
                submitButton.setVisibility(View.GONE);
            }
        }
        // The article counts as answered only when readed equals the text form of
        // Constants.ToggleFlag.ENABLED. A null readed becomes empty and never matches, so the
        // submit button keeps the visibility chosen above.
        showAnswered(StringUtils.nullToEmpty(readed).equals(String.valueOf(Constants.ToggleFlag.ENABLED)));

        // 给文章内容分词
        highlightWords(StringUtils.nullToEmpty(article.content), StringUtils.nullToEmpty(article.hardWords).split(","), contentView, true);
        // 给难词列表分词
        highlightWords(StringUtils.nullToEmpty(article.hardWords).replace(",", "，"), null, wordsView, false);
    }

    /**
     * Only hides the submit button. Showing it is left to bindArticle.
     */
    private void showAnswered(boolean answered) {
        answerGroup.setAnswer(answered);
        if (answered) {
            submitButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment is detached, and the views and getActivity must
        // not be touched then.
        if (!isAdded()) {
            return;
        }

        BaseResp resp = (BaseResp) response.getData();
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // 文章详情
            case 15625:
                // Article detail reply. Progress is dismissed first, so an early return on a null
                // article still clears the loading state.
                dismissProgress();
                if (resp != null && 1 == resp.getCode()) {
                    ArticleResp.Article article = ((ArticleResp) resp).article;
                    if (article == null)
                        return;
                    bindArticle(article, false);
                    dismissProgress();
                } else {
                    ToastUtils.showToast(getActivity(), R.string.load_data_fail);
                }
                break;
            // 提交答案
            case 15626:
                // Answer submission reply. The returned questions replace the list and the group
                // switches to answered mode, which also hides the submit button. Failures change
                // nothing.
                dismissProgress();
                if (resp != null && 1 == resp.getCode()) {
                    ArticleResp.Article article = ((ArticleResp) resp).article;
                    if (article == null)
                        return;
                    answerGroup.setList(article.questions);
                    showAnswered(true);
                }
                break;

            // 新文章
            case 15627:
                // New article reply, from the first open or from the bottom pull. finishLoadmore
                // ends the pull animation whatever the result. Binding with isNew true then starts
                // a detail request, and the scroll jumps back to the top for the new text.
                refreshLayout.finishLoadmore();
                dismissProgress();
                if (resp != null && 1 == resp.getCode()) {
                    ArticleResp.Article article = ((ArticleResp) resp).article;
                    if (article == null)
                        return;

                    bindArticle(article, true);
                    scrollView.scrollTo(0, 0);
                }
                break;

            // 单词详情
            case 15620:
                // Word detail reply for a tapped word. It fills the dialog that was opened by the
                // tap.
                if (resp != null && 1 == resp.getCode()) {
                    WordListResp.WordDetail word = ((WordListResp)resp).word;
                    if (word == null)
                        return;
                    submitWord(word);
                }
                break;

            // 更新题目
            case 15628:
                if (resp != null && 1 == resp.getCode()) {
                    ArticleResp.Article article = ((ArticleResp) resp).article;
                    if (article == null)
                        return;
                    answerGroup.setList(article.questions);
                }
                break;

            default:
                // Any other request id goes to the base fragment.
                super.handleResponse(response);
                break;
        }
    }

    /**
     * Created lazily on the first word tap and reused after that. submitWord ignores a word reply
     * when the dialog does not exist yet.
     */
    private WordDetailDialog loadingDialog2;
    private void showLoadingDialog() {
        if (loadingDialog2 == null) {
            loadingDialog2 = new WordDetailDialog(getActivity());
        }

        loadingDialog2.show();
    }

    private void submitWord(WordListResp.WordDetail word) {
        if (loadingDialog2 != null) {
            loadingDialog2.showWord(word, msgId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showShortToast2(R.string.ai_english_article_detail_title);
        ensureHandler();
        // The application context keeps the manager from holding a reference to the activity.
        articleApi = new AiEnglishManager(getActivity().getApplicationContext());
        // The flag chooses the request. A new article is fetched by student id and answered as
        // 15627. An existing one is fetched by msgId and answered as 15625.
        if (mIsNewArticle) {
            articleApi.getNewArticle(mStudentId, new WeakRefResponseListener(this));
        } else {
            articleApi.getArticleDetail(msgId, new WeakRefResponseListener(this));
        }
        showLoadingWithId(R.string.loading_data, true);
    }

    /**
     * Supplies the layout resource that holds every view looked up in onViewCreated.
     */
    @Override
    protected int popFragment() {
        return R.layout.ai_english_article_detail;
    }

    /**
     * Inner class, so each span uses the fragment's articleApi and mStudentId. A tap requests the
     * word detail and opens the dialog right away. The reply (15620) then fills the dialog through
     * submitWord.
     */
    class WordClickSpan extends ClickableSpan {

        private String wordText;

        public WordClickSpan(String word) {
            wordText = word;
        }

        @Override
        public void onClick(View widget) {
            articleApi.queryWordDetail(null, wordText, mStudentId, new WeakRefResponseListener(ArticleDetailFragment.this));
            showLoadingDialog();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The superclass is not called, so the link color is never applied. Plain words look
            // like body text, and hard words keep the green from their ForegroundColorSpan.
            ds.setUnderlineText(false);
        }
    }

    /**
     * Each maximal run of ASCII letters gets its own click span. For "don't stop", the runs are
     * "don", "t" and "stop". Text that is not ASCII letters, such as Chinese or digits, is never
     * clickable. Coloring also needs words to be non-null and needHighlight to be true.
     */
    private void highlightWords(String content, String[] words, TextView textView, boolean needHighlight) {
        //创建一个 SpannableString对象
        SpannableString sp = new SpannableString(content);
        String regex = "[a-zA-Z]+";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(content);
        while (m.find()) {
            String group = content.substring(m.start(), m.end());
            FileLogger.debug("hhh", "start=" + m.start() + ",end=" + m.end() + "," + group);
            sp.setSpan(new WordClickSpan(group), m.start(), m.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            if (words == null) {
                continue;
            }

            if (needHighlight) {
                // 高亮难词
                for (String w : words) {
                    if (group.equalsIgnoreCase(w)) {
                        sp.setSpan(new ForegroundColorSpan(Color.parseColor("#2DBE60")), m.start(), m.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
            }
        }
        // Spans receive taps only when the TextView uses a link movement method.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(sp);
    }

    /**
     * Submit sends only the article id, the chosen options and the student id, and the result
     * returns as 15626. The note button reads article.id, so an article must already be bound.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.sumbit_answer == id) {
            showLoadingWithId(R.string.submitting_data, true);
            List<ArticleResp.Question> optionList = answerGroup.getAllAnswerOption();
            if (optionList != null) {
                ArticleResp articleResp = new ArticleResp();
                articleResp.studentId = mStudentId;
                ArticleResp.Article art = new ArticleResp.Article();
                articleResp.article = art;
                art.id = article.id;
                art.questions = optionList;
                articleApi.submitQuestion(articleResp, new WeakRefResponseListener(this));
            }
        } else if (R.id.note_button == id) {
            startActivity(NoteListFragment.newIntent(getActivity(), mGroupNumber, article.id, mStudentId));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = (TextView)findViewInRoot(R.id.title);
        contentView = (TextView)findViewInRoot(R.id.content);
        wordsView = (TextView)findViewInRoot(R.id.words);
        coverView = (ImageView)findViewInRoot(R.id.cover);
        answerGroup = (AnswerGroup) findViewInRoot(R.id.answers_group);
        submitButton = (TextView)findViewInRoot(R.id.sumbit_answer);
        noteButton = (TextView)findViewInRoot(R.id.note_button);
        scrollView = (ScrollView)findViewInRoot(R.id.scroll_view);

        refreshLayout = (TwinklingRefreshLayout) findViewInRoot(R.id.refresh_layout);
        LoadingView loadingView = new LoadingView(getActivity());
        refreshLayout.setBottomView(loadingView);
        // Pull-to-refresh at the top is off. Only the bottom load-more stays, and it loads the
        // next new article.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOverScrollHeight(KeyboardUtils.dpToPx(getActivity(), 20.0F));

        noteButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // The reply comes back as 15627, which binds the new article and finishes the
                // pull.
                articleApi.getNewArticle(mStudentId, new WeakRefResponseListener(ArticleDetailFragment.this));
            }
        });
    }
}
