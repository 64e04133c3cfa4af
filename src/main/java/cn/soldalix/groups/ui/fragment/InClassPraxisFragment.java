/*
 * Drives the teacher's screen for one question pushed into a live class. It parses the question
 * from the fragment arguments, renders it, and requests answer statistics through
 * PraxisRequestService, with this fragment as the response listener. The statistics feed the
 * answer count, the option proportions, the team scores and the PraxisAnswerResultNewView list.
 * Opening answers one at a time, all at once or per group changes the shared answer items, redraws
 * the list, and queues a ClassroomMessage on PainterManager carrying the session's current page
 * index. Evaluation screens started with request code 2 report back through
 * activityResultListener.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.VcMemberManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.AnswerStatsResp;
import cn.soldalix.groups.logic.transport.data.AnswerStatsResp.AnswerItem;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.User;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PraxisSortAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.PraxisAnswerResultNewView;
import cn.soldalix.groups.ui.view.PraxisAnswerSingleView;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.ui.view.praxismatch.PraxisMatchView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageTransforms;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Teacher-side view of one pushed praxis question inside a classroom session. It shows the
 * question, its right answer and explanation, and the answer statistics. Opening or closing
 * answers is broadcast through PainterManager with the session's current index. Callers wire in the
 * public listener fields after construction.
 */
@FragmentName("InClassPraxisFragment")
public class InClassPraxisFragment extends BaseFragment implements View.OnClickListener,
        Handler.Callback,
        PraxisAnswerSingleView.OpenChangeListener,
        PraxisAnswerResultNewView.ItemOpenListener,
        PraxisAnswerResultNewView.ShowAllListener,
        PraxisAnswerResultNewView.EvaluateClickListener,
        PraxisAnswerResultNewView.OpenGroupListener,
        PraxisAnswerResultNewView.OperateTeamListener {

    private View answerRootView;

    private TextView answerCountText;

    private ImageView answerCountOpenIcon;
    /**
     * Message id of the pushed question; used for the statistics request and the result list
     * binding, and compared against the msg id carried by incoming handler messages.
     */
    private String msgId;
    /**
     * Supplies the current page index for every published message. While null, the open handlers
     * still redraw the list locally but publish nothing, and onOperateTeam does nothing at all.
     */
    private ClassSession session;
    /**
     * Sent as the canvas of each published message and used as the key for the question timestamp
     * lookup.
     */
    private String parentId;
    private RecyclerView textSortView;// 文字排序
    private View resultContainer;

    /**
     * Screen size in pixels, read in onViewCreated and sent with every command "3" message; zero
     * until then.
     */
    private int displayWidth;
    private int displayHeight;

    private PraxisMatchView praxisMatchView;
    private PraxisSortAdapter sortAdapter;

    /**
     * Set by the host after construction; called with team scores each time successful statistics
     * carry a non-empty team score map.
     */
    public ScoreListener scoreListener;

    private ViewStub matchViewStub;//连线题桩
    private ViewStub textSortViewStub;

    private TextView expandText;

    /**
     * Whether the right-answer and explanation panel is shown; flipped by the expand row and
     * applied by refreshResultView.
     */
    private boolean expanded = false;

    private View expandRootView;

    private ImageView expendOpenIcon;

    private ImageView openResultIcon;

    private PraxisAnswerResultNewView answerResultView;
    private View answerView;

    private PraxisView praxisView;
    private boolean resultOpened;

    private String role;
    private String groupName;
    private String groupNumber;
    private MGWebView rightAnswerWeb;

    private MGWebView answerWebView;
    /**
     * Set to true in the constructor, so statistics that arrive in onResponse keep the list hidden
     * until the teacher taps the answer count.
     */
    private boolean answersCollapsed;
    /**
     * True after onShowAll opens every answer. updateAnswers stamps it onto each item's open-all
     * flag, and the single-item and group toggles set it back to false.
     */
    private boolean answerFlag;
    private boolean challengerMode;
    private PainterManager taskQueue;
    /**
     * Per-user open flag recorded by onItemOpen and keyed by user id. updateAnswers reapplies it
     * so a refreshed list keeps what the teacher opened; onDestroyView clears it.
     */
    private HashMap<Long, String> answerTexts;
    /**
     * Last successful statistics response. It is null before the first success and after a
     * failure, and in both cases the open handlers and the answer-count click return early.
     */
    private AnswerStatsResp praxisAnswerResp;
    /**
     * Set by the host; receives the result data from evaluation screens opened with request code
     * 2.
     */
    public ActivityResultListener activityResultListener;

    /**
     * Answers opened one by one through onItemOpen, in the order they were opened. This list is
     * the payload of that handler's message, and the show-all and group handlers empty it.
     */
    private ArrayList<AnswerItem> selectedAnswers = new ArrayList<>();
    private View rightAnswerView;
    private Question praxisItem;

    private TextView answerTipText;
    /**
     * Set by the host; told the new state each time the open-result icon is tapped.
     */
    public OpenResultListener openResultListener;

    private ImageView answerBackground;

    public InClassPraxisFragment() {
        new Handler(this);
        // The answer list starts collapsed, so statistics that arrive later do not expand it on
        // their own.
        answersCollapsed = true;
    }

    /**
     * When collapsed, only swaps the icon and hides the container. When expanded, fills the right
     * answer, the explanation and the type-specific views from praxisItem, so praxisItem must be
     * set before the panel is expanded.
     */
    private void refreshResultView() {
        if (expanded) {
            String praxisStyle = praxisItem.getType();
            // The right-answer section hides only when the right answer is empty and the type is
            // neither "16" nor "17", because those types also show the match or sort view below.
            // For example, type "16" with an empty right answer stays visible and loads empty
            // HTML.
            if (StringUtil.isEmpty(praxisItem.getRightAnswer()) && !"16".equals(praxisStyle)
                    && !"17".equals(praxisStyle)) {
                rightAnswerView.setVisibility(View.GONE);
            } else {
                rightAnswerView.setVisibility(View.VISIBLE);
                Utility.loadHtml(rightAnswerWeb, praxisItem.getRightAnswer(), Constants
                        .PRAXIS_CLASS_PATH);
            }

            if (StringUtil.isEmpty(praxisItem.getExplain())) {
                answerView.setVisibility(View.GONE);
            } else {
                answerView.setVisibility(View.VISIBLE);
                Utility.loadHtml(answerWebView, praxisItem.getExplain(), Constants
                        .PRAXIS_CLASS_PATH);
            }

            // Type "16" shows the match view in analysis mode, bound to the question and its id.
            // Every other type hides it. The view is null when the layout had no stub for it.
            if ("16".equals(praxisStyle)) {
                if (praxisMatchView != null) {
                    if (praxisItem != null) {
                        praxisMatchView.setAnalysis(true);
                        praxisMatchView.setVisibility(View.VISIBLE);
                        praxisMatchView.bindData(praxisItem, String.valueOf(praxisItem.getId()));
                    } else {
                        praxisMatchView.setVisibility(View.GONE);
                    }
                }
            } else {
                if (praxisMatchView != null) {
                    praxisMatchView.setVisibility(View.GONE);
                }
            }

            if ("17".equals(praxisStyle)) {
                if (textSortView != null) {
                    // These are the question's options (transport data AnswerItem), not the
                    // student answers from AnswerStatsResp that the rest of the class handles.
                    List<cn.soldalix.groups.logic.transport.data.AnswerItem> options = praxisItem.getOptions();
                    if (options != null && !options.isEmpty()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            textSortView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        }
                        // Sorts the question's own option list in place, so the new order stays in
                        // praxisItem. The adapter is built once from that list and reused on later
                        // expansions.
                        Collections.sort(options, new AnswerComparator());
                        if (sortAdapter == null) {
                            sortAdapter = new PraxisSortAdapter(options);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            textSortView.setAdapter(sortAdapter);
                        }
                    }
                }
            } else {
                if (textSortView != null) {
                    textSortView.setVisibility(View.GONE);
                }
            }

            // Type "12" gets a different label for the right-answer section; all other types share
            // the default label.
            if ("12".equals(praxisStyle)) {
                answerTipText.setText(R.string.praxis_right_answer_text);
            } else {
                answerTipText.setText(R.string.praxis_right_answer);
            }
            expendOpenIcon.setImageResource(R.drawable.ic_vc_answer_close);
            resultContainer.setVisibility(View.VISIBLE);
            // Expanding scrolls down so the newly shown panel comes into view.
            scrollToBottom();
        } else {
            expendOpenIcon.setImageResource(R.drawable.ic_vc_answer_open);
            resultContainer.setVisibility(View.GONE);
        }
    }

    private ScrollView scrollView;

    /**
     * Copies per-option percentages from optionRate, keyed by option id as a string, onto
     * praxisItem's options, then rebinds the question view to show them. For example, {"11":"40"}
     * sets option 11's proportion to 40. Ids missing from the map, or with empty values, keep
     * their old proportion. A non-numeric value makes Integer.valueOf throw. A null or empty map
     * returns without rebinding.
     */
    private void applyAnswerScores(AnswerStatsResp resp) {
        Map<String, String> dd = resp.getOptionRate();
        if (dd == null || dd.isEmpty()) {
            return;
        }
        dd.keySet().iterator();
        for (cn.soldalix.groups.logic.transport.data.AnswerItem item : praxisItem.getOptions()) {
            if (dd.containsKey(String.valueOf(item.getId()))) {
                String p = dd.get(String.valueOf(item.getId()));
                if (!StringUtil.isEmpty(p)) {
                    item.setProportion(Integer.valueOf(p));
                }
            }
        }
        if (praxisView != null) {
            praxisView.bindQuestion(-1, praxisItem, false, false, false, null, null, null, 0);
        }
    }

    /**
     * Posting defers the scroll past the pending layout pass, so a panel that was just made
     * visible is measured before fullScroll moves to the bottom.
     */
    private void scrollToBottom() {
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Lazily fetches the shared PainterManager with the application context. getActivity() is
     * dereferenced, so the first call needs the fragment attached.
     */
    private PainterManager getTaskQueue() {
        if (taskQueue == null) {
            taskQueue = PainterManager.getInstance(getActivity().getApplicationContext());
        }
        return taskQueue;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.in_class_praxis, container, false);
    }

    /**
     * Opens the evaluation screen for one answer's author. The answer becomes a User, treated as a
     * team when it has children, and its user id is the only online user passed on. Request code 2
     * routes the result through onActivityResult to activityResultListener.
     */
    @Override
    public void onEvaluate(AnswerItem item) {
        User user = User.transform(item, Utility.isNotEmpty(item.getChildren()));
        Intent intent = NormalActivity.newPublishEvaluateIntent(getActivity(), "", groupName, groupNumber, "1005", null, null);
        intent.putExtra("data", user);
        ArrayList<String> onlineUserIds = new ArrayList<>();
        onlineUserIds.add(String.valueOf(item.getUserId()));
        intent.putExtra("vc_online_users", onlineUserIds);
        intent.putExtra("from_vc", true);
        startActivityForResult(intent, 2);
    }

    /**
     * Toggles every answer's open-to-all flag. It reads the items from praxisAnswerResp but writes
     * the rebuilt list into resp before redrawing. selectedAnswers is cleared because per-item
     * selection no longer applies.
     */
    @Override
    public void onShowAll(AnswerStatsResp resp) {
        if (praxisAnswerResp == null) {
            return;
        }
        selectedAnswers.clear();

        List<AnswerItem> answers = praxisAnswerResp.getAnswers();
        List<AnswerItem> results = new ArrayList<>();
        // true while every answer is already opened to all
        boolean b = true;
        // Example: if two answers have open-all flags ENABLED and null, the null makes b false.
        // Both answers become open to all with isOpen DISABLED, answerFlag turns true, and the
        // message goes out public ENABLED. If both had been ENABLED, both are reset to DISABLED
        // and the message says public DISABLED. An empty list leaves results empty.
        if (answers != null && !answers.isEmpty()) {
            for (AnswerItem answer : answers) {
                if (answer.getIsOpenAll() == null) {
                    b = false;
                }
                if (answer.getIsOpenAll() != null && answer.getIsOpenAll().equals(String.valueOf(Constants.ToggleFlag
                        .DISABLED))) {
                    b = false;
                }
            }
            Iterator<AnswerItem> iterator = answers.iterator();
            if (!b) {
                while (iterator.hasNext()) {
                    AnswerItem item = iterator.next();
                    item.setIsOpenAll(String.valueOf(Constants.ToggleFlag.ENABLED));
                    item.setIsOpen(String.valueOf(Constants.ToggleFlag.DISABLED));
                    results.add(item);
                    answerFlag = true;
                }
            } else {
                while (iterator.hasNext()) {
                    AnswerItem item = iterator.next();
                    item.setIsOpenAll(String.valueOf(Constants.ToggleFlag.DISABLED));
                    results.add(item);
                    answerFlag = false;
                }
            }

        }
        resp.setAnswers(results);
        answerResultView.setData(msgId, resp, true, this, this, false);

        if (session == null) {
            return;
        }
        final int index = session.getCurrentPageIndex();

        // Role "1", command "3", the canvas and the screen size are the common header of every
        // answer-visibility message. The answers travel as JSON from the shared Gson instance.
        final ClassroomMessage message = new ClassroomMessage();
        message.setRole("1");
        message.setCommand("3");
        message.setCanvas(parentId);
        message.setScreenWidth(displayWidth);
        message.setScreenHeight(displayHeight);
        ClassroomMessage.Question q = new ClassroomMessage.Question();
        q.setIndex(index);
        q.setIsPublic(String.valueOf(b ? Constants.ToggleFlag.DISABLED
                : Constants.ToggleFlag.ENABLED));
        q.setAnswers(GsonUtil.getGson().toJson(results));
        message.setQuestion(q);
        final PainterManager taskQueue = getTaskQueue();
        // The send runs on PainterManager's async queue, so the handler returns before publishing.
        // The final message is not modified after it is handed over.
        taskQueue.runAsync(new Runnable() {
            @Override
            public void run() {
                taskQueue.publishMessage(message.toJson());
            }
        });
    }

    /**
     * Clears both the open-all and the individual flag on every answer in the list the view passes
     * in, then redraws. Only the completed answers are published, with a public flag derived from
     * open. A prior successful statistics response is required even though the method works on
     * resp.
     */
    @Override
    public void onOpenGroupChanged(AnswerStatsResp resp, List<AnswerItem> completed, boolean open) {
        if (praxisAnswerResp == null) {
            return;
        }
        selectedAnswers.clear();
        List<AnswerItem> answers = resp.getAnswers();
        for (AnswerItem answer : answers) {
            answer.setIsOpenAll(String.valueOf(Constants.ToggleFlag.DISABLED));
            answer.setIsOpen(String.valueOf(Constants.ToggleFlag.DISABLED));
        }
        answerResultView.setData(msgId, resp, true, this, this, false);

        if (session == null) {
            return;
        }
        // answerFlag is reset only once a session is known to exist.
        answerFlag = false;
        final int index = session.getCurrentPageIndex();
        final ClassroomMessage message = new ClassroomMessage();
        message.setRole("1");
        message.setCommand("3");
        message.setCanvas(parentId);
        message.setScreenWidth(displayWidth);
        message.setScreenHeight(displayHeight);
        ClassroomMessage.Question q = new ClassroomMessage.Question();
        q.setIndex(index);
        q.setIsPublic(String.valueOf(open ? Constants.ToggleFlag.DISABLED
                : Constants.ToggleFlag.ENABLED));
        q.setAnswers(GsonUtil.getGson().toJson(completed));
        message.setQuestion(q);
        final PainterManager taskQueue = getTaskQueue();
        taskQueue.runAsync(new Runnable() {
            @Override
            public void run() {
                taskQueue.publishMessage(message.toJson());
            }
        });
    }


    /**
     * Forwards one team operation as command "23", carrying only the given item in a one-element
     * JSON list. Unlike the other handlers, it sets no role or screen size and sends through
     * publishRaw. It needs both statistics and a session.
     */
    @Override
    public void onOperateTeam(List<AnswerItem> list, final AnswerItem item) {
        if (praxisAnswerResp == null) {
            return;
        }
        if (session == null) {
            return;
        }
        int index = session.getCurrentPageIndex();
        final ClassroomMessage message = new ClassroomMessage();
        message.setCommand("23");
        message.setCanvas(parentId);
        ClassroomMessage.Question q = new ClassroomMessage.Question();
        q.setIndex(index);
        List<AnswerItem> items = new ArrayList<>(1);
        items.add(item);
        q.setAnswers(GsonUtil.getGson().toJson(items));
        message.setQuestion(q);
        final PainterManager taskQueue = getTaskQueue();
        taskQueue.runAsync(new Runnable() {
            @Override
            public void run() {
                taskQueue.publishRaw(message.toJson());
            }
        });
    }

    /**
     * Evaluates a whole group. Each completed answer becomes a User, treated as a team when its
     * user type is "18". Every author's id is passed as an online user, with the team type as an
     * extra. getUserType must be non-null here because equals is called on it. It shares request
     * code 2 with onEvaluate.
     */
    @Override
    public void onEvaluateGroup(List<AnswerItem> completed, Integer type) {
        ArrayList<User> users = new ArrayList<>(completed.size());
        List<String> userIds = new ArrayList<>(completed.size());
        for (AnswerItem answer : completed) {
            users.add(User.transform(answer, answer.getUserType().equals("18")));
            userIds.add(String.valueOf(answer.getUserId()));
        }
        Intent intent = NormalActivity.newPublishEvaluateIntent(getActivity(), "", groupName, groupNumber, "1005", null, null);
        intent.putExtra("datas", users);
        intent.putExtra("team_type", type);
        intent.putExtra("vc_online_users", (ArrayList<String>) userIds);
        intent.putExtra("from_vc", true);
        startActivityForResult(intent, 2);

    }


    /**
     * Rebinds the result list with new items, keeping praxisAnswerResp's other fields when one
     * exists. Otherwise it builds a bare response whose msg id comes from Long.valueOf(msgId),
     * which throws when msgId is null or not numeric. That new response is not stored, so the open
     * handlers still see no statistics.
     */
    public void updateAnswers(List<AnswerItem> items, boolean addItem) {
        AnswerStatsResp resp = praxisAnswerResp;
        if (resp == null) {
            resp = new AnswerStatsResp();
            resp.setMsgId(Long.valueOf(msgId));
        }
        resp.setAnswers(items);
        Set<Long> userSet = new HashSet<>();
        // The count covers distinct people. Team items of user type "18" contribute their
        // children's user ids, and other items contribute their own. For example, user 1, a team
        // with children 2 and 3, and user 1 again give the set {1, 2, 3} and a count of 3.
        if (items != null && !items.isEmpty()) {
            for (AnswerItem item : items) {
                // Reapplies the open flags the teacher set earlier through onItemOpen, so
                // refreshed statistics do not reset them.
                if (answerTexts != null && !answerTexts.isEmpty()) {
                    if (answerTexts.containsKey(item.getUserId())) {
                        item.setIsOpen(answerTexts.get(item.getUserId()));
                    }
                }
                if ("18".equals(item.getUserType())) {
                    List<AnswerItem> children = item.getChildren();
                    if (Utility.isNotEmpty(children)) {
                        for (AnswerItem child : children) {
                            userSet.add(child.getUserId());
                        }
                    }
                } else {
                    userSet.add(item.getUserId());
                }
            }
        }
        answerCountText.setText(getString(R.string.praxis_answer_fmt, userSet.size()));
        // Every item gets the same open-all flag, taken from answerFlag. Team items also take the
        // question type of their first child.
        if (items != null && !items.isEmpty()) {
            for (AnswerItem item : items) {
                item.setIsOpenAll(String.valueOf(answerFlag ? Constants.ToggleFlag.ENABLED
                        : Constants.ToggleFlag.DISABLED));
                if (item.getUserType().equals("18")) {
                    List<AnswerItem> children = item.getChildren();
                    if (Utility.isNotEmpty(children)) {
                        AnswerItem answerItem = children.get(0);
                        String questionType = answerItem.getQuestionType();
                        item.setQuestionType(questionType);
                    }
                }
            }
        }
        answerResultView.setData(msgId, resp, true, this, this, addItem);
    }


    /**
     * Toggles one author's individual open flag, clears every answer's open-all flag, and records
     * each answer's open flag in answerTexts. Example: with nothing selected, tapping user 5 whose
     * flag is null or DISABLED sets it ENABLED and adds it to selectedAnswers, and the message
     * goes out public ENABLED with that answer. Tapping again sets DISABLED and removes it, and
     * the empty selection goes out public DISABLED.
     */
    @Override
    public void onItemOpen(AnswerItem item) {
        if (praxisAnswerResp == null) {
            return;
        }
        List<AnswerItem> answers = praxisAnswerResp.getAnswers();
        for (AnswerItem answer : answers) {
            boolean b = true;
            // Matching is by user id equality, so every answer from that user toggles. b is reset
            // for each answer.
            if (answer.getUserId().equals(item.getUserId())) {
                if (answer.getIsOpen() != null) {
                    if (answer.getIsOpen().equals(String.valueOf(Constants.ToggleFlag.ENABLED))) {
                        b = false;
                        answer.setIsOpen(String.valueOf(Constants.ToggleFlag.DISABLED));
                        // Removes only the first selected entry for that user, then stops.
                        for (Iterator<AnswerItem> iterator = selectedAnswers.iterator(); iterator.hasNext(); ) {
                            AnswerItem answerItem = iterator.next();

                            if (answerItem.getUserId().equals(answer.getUserId())) {
                                iterator.remove();
                                break;
                            }

                        }
                    }
                }
                if (b) {
                    answer.setIsOpen(String.valueOf(Constants.ToggleFlag.ENABLED));
                    selectedAnswers.add(answer);
                }
            }
            answer.setIsOpenAll(String.valueOf(Constants.ToggleFlag.DISABLED));
            if (answerTexts == null) {
                answerTexts = new HashMap<Long, String>();
            }
            answerTexts.put(answer.getUserId(), answer.getIsOpen());
        }
        answerResultView.setData(msgId, praxisAnswerResp, true, this, this, false);

        if (session == null) {
            return;
        }
        answerFlag = false;
        final int index = session.getCurrentPageIndex();
        final ClassroomMessage message = new ClassroomMessage();
        message.setRole("1");
        message.setCommand("3");
        message.setCanvas(parentId);
        message.setScreenWidth(displayWidth);
        message.setScreenHeight(displayHeight);
        ClassroomMessage.Question q = new ClassroomMessage.Question();
        q.setIndex(index);
        boolean b = Utility.isNotEmpty(selectedAnswers);
        q.setIsPublic(String.valueOf(b ? Constants.ToggleFlag.ENABLED
                : Constants.ToggleFlag.DISABLED));
        q.setAnswers(GsonUtil.getGson().toJson(selectedAnswers));
        message.setQuestion(q);
        final PainterManager taskQueue = getTaskQueue();
        taskQueue.runAsync(new Runnable() {
            @Override
            public void run() {
                taskQueue.publishMessage(message.toJson());
            }
        });
    }

    /**
     * Passes one updated team answer straight to the view, without touching praxisAnswerResp or
     * answerTexts.
     */
    public void refreshAnswerItem(AnswerItem item) {
        answerResultView.updateAnswerTeam(item);
    }

    @Override
    public void onResponse(Response response) {
        // Responses can arrive after the fragment is detached, and the cases below use
        // getActivity() and views, so late responses are dropped.
        if (!isAdded()) {
            return;
        }
        final int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 4367: {
                AnswerStatsResp resp = (AnswerStatsResp) response.getData();
                // A code of 1 counts as success. Any other code, or a null body, clears the stored
                // statistics and shows the response message.
                if (resp != null && resp.getCode() == 1) {
                    praxisAnswerResp = resp;
                    updateAnswers(resp.getAnswers(), false);
                    if (!answersCollapsed) {
                        answerResultView.setVisibility(View.VISIBLE);
                    } else {
                        answerResultView.setVisibility(View.GONE);
                    }
                    if (scoreListener != null) {
                        Map<Integer, Integer> teamScore = praxisAnswerResp.getTeamScore();
                        if (teamScore != null && teamScore.size() > 0) {
                            // Team scores are looked up by selection mode, and a missing mode
                            // counts as 0. The listener is not called when the map is null or
                            // empty.
                            Integer singleScore = teamScore.get(Constants.SelectionMode.SINGLE);
                            Integer multiScore = teamScore.get(Constants.SelectionMode.MULTIPLE);
                            scoreListener.onScoreChanged(singleScore == null ? 0 : singleScore, multiScore == null ? 0 : multiScore);
                        }
                    }
                    applyAnswerScores(resp);
                } else {
                    // Clearing the stored response makes the open handlers and the answer-count
                    // click return early until a later request succeeds.
                    praxisAnswerResp = null;
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;

            case 7433: {
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<MetaData> metaData = resp.getMetaDatas();
                    if (Utility.isNotEmpty(metaData)) {
                        MetaData d = metaData.get(0);
                        if (d != null) {
                            // Applies the same rule as onActivityCreated. The open-result icon
                            // appears only when the setting's first value is "0" and popFragment()
                            // is true.
                            if ("0".equals(d.getObj())) {
                                if (popFragment()) {
                                    openResultIcon.setVisibility(View.VISIBLE);
                                    openResultIcon.setOnClickListener(this);
                                }
                            }
                        }
                    }
                }
            }
            break;

            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * Publishes an open change for one item, sending its id as the question url. Unlike the list
     * handlers, it sends no answers and does not check for statistics.
     */
    @Override
    public void onOpenChanged(String id, boolean open) {
        if (session == null) {
            return;
        }
        final int index = session.getCurrentPageIndex();
        final ClassroomMessage message = new ClassroomMessage();
        message.setCanvas(parentId);
        message.setScreenWidth(displayWidth);
        message.setScreenHeight(displayHeight);
        message.setRole("1");
        message.setCommand("3");
        ClassroomMessage.Question q = new ClassroomMessage.Question();
        q.setUrl(id);
        q.setIndex(index);
        q.setIsPublic(String.valueOf(open ? Constants.ToggleFlag.ENABLED
                : Constants.ToggleFlag.DISABLED));
        message.setQuestion(q);
        final PainterManager taskQueue = getTaskQueue();
        taskQueue.runAsync(new Runnable() {
            @Override
            public void run() {
                taskQueue.publishMessage(message.toJson());
            }
        });
    }

    /**
     * Message what 1 carries a msg id string. When it matches this question, the statistics
     * request is sent again. Returning false lets the Handler's own handling run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case 1:
                String msgId = (String) msg.obj;
                if (StringUtil.isEmpty(msgId)) {
                    break;
                }
                if (StringUtil.equals(this.msgId, msgId)) {
                    finishActivity();
                }
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so the views exist. It binds the question in teacher mode,
        // applies the initially collapsed result panel, then requests statistics.
        praxisView.setIsTeacher(true);
        praxisView.setFromVc(true);
        praxisView.bindQuestion(-1, praxisItem, false, false, false, null, null, null, 0);
        refreshResultView();
        finishActivity();
        // The question's timestamp record is looked up under the group's message uri first, then
        // under the class-tree uri.
        String ts = ContentQueries.QUESTION_UUID_BIND.getQuestionUUIDTimeStamp(getActivity(),
                MessageManager.getGroupMessageUri(groupNumber), parentId, getCurrentUserId());
        if (StringUtil.isEmpty(ts)) {
            ts = ContentQueries.QUESTION_UUID_BIND.getQuestionUUIDTimeStamp(getActivity(), ClassTreeContract.McUris.mcSUri,
                    parentId, getCurrentUserId());
        }
        // A stored local setting decides at once. Only when no local record exists is the setting
        // loaded from the server, and onResponse applies the same rule to the reply.
        ContentQueries.MessageExt tt = ContentQueries.MessageExt.findByType(getActivity(),
                "m_classroom_show_expain", getCurrentUserId());
        if (tt != null && "0".equals(tt.getObj()) && popFragment()) {
            openResultIcon.setVisibility(View.VISIBLE);
            openResultIcon.setOnClickListener(this);
        }
        if (tt == null) {
            new VcMemberManager(getAppContext()).loadSettings(ContentQueries.GroupInfo2
                            .getPIdByNumberInUser(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId()),
                    new String[]{"m_classroom_show_expain"}, new WeakRefResponseListener(this));
        }
        ContentQueries.MessageExt msgExt = ContentQueries.MessageExt.findByType(getActivity(),
                "m_classroom_question_background", getCurrentUserId());

        // The blurred background loads only when a timestamp record exists, the background setting
        // is "1", and the record names a background path. That path is resolved to a full URL.
        if (StringUtil.isNotEmpty(ts) && msgExt != null && "1".equals(msgExt.getObj())) {
            ActivityData activityData = ActivityData.parse(ts);
            String background = activityData.getBackground();
            if (StringUtil.isNotEmpty(background)) {
                RequestBuilder<Drawable> load = Glide.with(getActivity()).load(UrlHelper.ApiUrls.getFullUrl(background));
                RequestOptions options = new RequestOptions().centerCrop().placeholder(R.color.white).error(R.drawable.white);
                load.apply(options).apply(RequestOptions.bitmapTransform(new MultiTransformation<Bitmap>(new CenterCrop(),
                        new ImageTransforms.BlurTransformation(23, 4)))
                        .diskCacheStrategy(DiskCacheStrategy.DATA)).into(answerBackground);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results with request code 2 reach activityResultListener. Other OK
        // results are dropped, and non-OK results go to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            switch (requestCode) {
                case 2:
                    if (activityResultListener != null) {
                        activityResultListener.onResult(data);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.expand_root_view:
                expanded = !expanded;
                refreshResultView();
                break;

            // Both the row and the count text toggle the list. Without statistics the click is
            // ignored. With an empty answer list the view is hidden and the collapsed state is
            // left unchanged.
            case R.id.answer_root_view:
            case R.id.anwer_count: {
                AnswerStatsResp resp = praxisAnswerResp;
                if (resp == null) {
                    return;
                }
                List<AnswerItem> answerList = resp.getAnswers();
                if (answerList == null || answerList.isEmpty()) {
                    answerResultView.setVisibility(View.GONE);
                    break;
                }
                answersCollapsed = !answersCollapsed;
                if (!answersCollapsed) {
                    answerCountOpenIcon.setImageResource(R.drawable.ic_vc_answer_close);
                    answerResultView.setVisibility(View.VISIBLE);
                    scrollToBottom();
                } else {
                    answerCountOpenIcon.setImageResource(R.drawable.ic_vc_answer_open);
                    answerResultView.setVisibility(View.GONE);
                    // Collapsing also sets setPagerNoScroll(true) on the session.
                    if (session != null) {
                        session.setPagerNoScroll(true);
                    }
                }
                break;
            }

            // Flips only the local state and icon, then tells openResultListener. Nothing is
            // published from here.
            case R.id.open_result: {
                resultOpened = !resultOpened;
                openResultIcon.setImageResource(resultOpened ? R.drawable.vc_shut_down
                        : R.drawable.vc_open);
                if (openResultListener != null) {
                    openResultListener.onOpenChanged(resultOpened);
                }
                break;
            }


        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are dereferenced directly, so the fragment must be created with a non-null
        // arguments bundle.
        Bundle bundle = getArguments();
        groupName = bundle.getString("group_name");
        groupNumber = bundle.getString("group_number");
        msgId = bundle.getString("msg_id");
        parentId = bundle.getString("parent_id");
        bundle.getString("user_type");
        role = bundle.getString("role");
        String text = bundle.getString("text");

        if (!StringUtil.isEmpty(text)) {
            // The first pushed question becomes praxisItem, so a non-empty text needs at least one
            // question. If parsing yields null, the method returns before reading the challenger
            // flag, which then stays false. With empty text, praxisItem stays null.
            PushContent pushContent = PushContent.parse(text);
            if (pushContent == null) {
                return;
            }

            pushContent.getQuestions();
            praxisItem = pushContent.getQuestions().get(0);
        }

        // Read here because onViewCreated, which runs later, passes it to the result view.
        challengerMode = bundle.getBoolean("isChallengerMode", false);
    }

    @Override
    public void onDestroyView() {
        // The web views are destroyed together with the view. answerTexts and answerFlag are reset
        // so a recreated view starts with nothing opened, while expanded and answersCollapsed keep
        // their values.
        super.onDestroyView();
        if (rightAnswerWeb != null) {
            rightAnswerWeb.setVisibility(View.GONE);
            rightAnswerWeb.destroy();
        }
        if (answerWebView != null) {
            answerWebView.setVisibility(View.GONE);
            answerWebView.destroy();
        }
        if (answerTexts != null) {
            answerTexts.clear();
            answerTexts = null;
        }
        answerFlag = false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Finds the views and wires the click listeners. Each lookup assumes the in_class_praxis
        // layout holds these ids.
        super.onViewCreated(view, savedInstanceState);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        praxisView = ((PraxisView) view.findViewById(R.id.praxis_view));
        praxisView.setBackgroundColor(getResources().getColor(R.color.bg_vc_pref_item));
        rightAnswerView = view.findViewById(R.id.right_answer_view);
        answerView = view.findViewById(R.id.answer_view);
        rightAnswerWeb = (MGWebView) view.findViewById(R.id.right_answer);
        answerWebView = (MGWebView) view.findViewById(R.id.answer_web_view);
        rightAnswerWeb.setBackgroundColor(0);
        rightAnswerWeb.setBackgroundResource(R.color.bg_vc_answers_result_color);
        answerWebView.setBackgroundColor(0);
        answerWebView.setBackgroundResource(R.color.bg_vc_answers_result_color);
        answerBackground = (ImageView) view.findViewById(R.id.bg_praxis_answer);
        expandRootView = view.findViewById(R.id.expand_root_view);
        answerTipText = (TextView) view.findViewById(R.id.answer_tip);
        expandText = (TextView) view.findViewById(R.id.expand);
        expandRootView.setOnClickListener(this);
        expandText.setText(getString(R.string.view_praxis_result));
        expendOpenIcon = (ImageView) view.findViewById(R.id.expend_open);

        resultContainer = view.findViewById(R.id.result_view);
        openResultIcon = (ImageView) view.findViewById(R.id.open_result);

        answerRootView = view.findViewById(R.id.answer_root_view);
        answerRootView.setOnClickListener(this);

        answerCountText = (TextView) view.findViewById(R.id.anwer_count);
        answerCountText.setOnClickListener(this);

        answerCountOpenIcon = (ImageView) view.findViewById(R.id.answer_count_open);

        answerResultView = (PraxisAnswerResultNewView) view.findViewById(R.id.praxis_new_result);
        answerResultView.setFromVc(true);
        answerResultView.setEvaluateClickListener(this);
        answerResultView.setOpenGroupPraxisAnswerListener(this);
        answerResultView.setOperateTeamListener(this);
        answerResultView.setIsChallengerMode(challengerMode);
        // Only the role for which popFragment() is true gets the open controls in the result list.
        answerResultView.setOpenControlsEnabled(popFragment());

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        displayWidth = wm.getDefaultDisplay().getWidth();
        displayHeight = wm.getDefaultDisplay().getHeight();

        matchViewStub = ((ViewStub) view.findViewById(R.id.right_answer_match_view_stub));//match view stub
        // Each stub is inflated once for every newly created view.
        if (matchViewStub != null) {
            praxisMatchView = ((PraxisMatchView) matchViewStub.inflate().findViewById(R.id.match_view));
        }

        textSortViewStub = (ViewStub) view.findViewById(R.id.right_answer_text_sort_view_stub);
        if (textSortViewStub != null) {
            textSortView = ((RecyclerView) textSortViewStub.inflate().findViewById(R.id.text_sort_view));
        }
    }

    /**
     * Orders options by their sort value. Any pair where either value is null compares as equal.
     */
    private class AnswerComparator implements Comparator<cn.soldalix.groups.logic.transport.data.AnswerItem> {
        @Override
        public int compare(cn.soldalix.groups.logic.transport.data.AnswerItem lhs, cn.soldalix.groups.logic.transport.data.AnswerItem rhs) {
            if (lhs.getSort() != null && rhs.getSort() != null) {
                return lhs.getSort().compareTo(rhs.getSort());
            } else {
                return 0;
            }

        }
    }

    public interface ActivityResultListener {
        void onResult(Intent data);
    }

    /**
     * True when role is "1". It gates the open controls in the result list and the open-result
     * icon.
     */
    public boolean popFragment() {
        return "1".equals(role);
    }

    /**
     * Sends the statistics request for msgId, wrapping this fragment in WeakRefResponseListener as
     * the response listener. It is called from onActivityCreated and from handleMessage.
     */
    public void finishActivity() {
        ensureHandler();
        new PraxisRequestService(getActivity()).getPraxisSituation(msgId, new WeakRefResponseListener(this));
    }

    /**
     * Receives the team scores for the single and multiple selection modes.
     */
    public interface ScoreListener {
        void onScoreChanged(int single, int multi);

    }

    /**
     * Receives the open-result toggle state each time the icon is tapped.
     */
    public interface OpenResultListener {
        void onOpenChanged(boolean open);
    }
}
