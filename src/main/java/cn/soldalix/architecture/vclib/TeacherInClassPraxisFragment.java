/*
 * Teacher-side screen for one in-class question: it requests the answer statistics (request id
 * 4367), builds the answer list, applies the per-option proportions and reports team scores to a
 * ResultListener. In challenger mode the answers are regrouped under two summary items, one for
 * each team, and each summary gets a correct-rate percentage. Selecting all, selecting one, or
 * toggling an answer rebuilds selectedAnswers and publishes it as a ClassroomMessage through
 * PainterManager. Teacher controls are wired only when role is "1". loadBackground turns the
 * loaded statistics into a ScoreStats.
 */
package cn.soldalix.architecture.vclib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.AnswerStatsResp;
import cn.soldalix.groups.logic.transport.data.AnswerStatsResp.AnswerItem;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.User;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.vclib.CardAreaView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.RxSchedulers;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 教师端课堂练习
 */
@FragmentName("TeacherInClassPraxisFragment")
public class TeacherInClassPraxisFragment extends AbstractPraxisFragment
        implements CardAreaView.CardAreaListener {

    // 教师端习题答题情况
    private AnswerStatsResp praxisData;

    /**
     * The SINGLE entry of the team-score map from the last successful statistics response; it
     * stays null until one arrives or when that entry is absent.
     */
    private Integer totalScore;

    ResultListener resultListener;

    /**
     * onScoresUpdated receives the SINGLE and MULTIPLE entries of the team-score map, with 0 for a
     * missing entry; onResultIntent receives the data of an OK result for request code 2.
     */
    public interface ResultListener {
        void onScoresUpdated(int totalResult, int personCount);
        void onResultIntent(Intent result);
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    /**
     * The answers currently opened. submitAnswers publishes this list, and loadAnswers marks items
     * contained in it as open.
     */
    private ArrayList<AnswerItem> selectedAnswers = new ArrayList<>();

    /**
     * Created on the first challenger-mode load and reused afterwards; their children are cleared
     * on each later load.
     */
    private AnswerItem leftTeamSummary;

    private AnswerItem rightTeamSummary;

    private List<AnswerItem> answerList;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All three blocks check the same condition, so role "1" gets every listener and switch,
        // and any other role gets none.
        if (getAnswerDialog()) {
            answerArea.setEventListener(this);
        }

        if (getAnswerDialog()) {
            analyzeArea.setEventListener(this);
        }

        if (getAnswerDialog()) {
            answerListArea.setEventListener(this);
            answerListArea.setShowOperationIcon(true);
            answerListArea.setShowSwitch(true);
            answerListArea.setSecSelectState(false);

            praxisView.setResultShowAnswerEnable(false);
        }

        // The open button is shown only for role "1".
        answerGroup.setShowOpenButton(getAnswerDialog());

        timerArea.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The timer starts stopped; the setTimerRunning override puts the start prompt into the
        // timer text.
        bindAnswerItem(answerItem);
        setTimerRunning(false);

        praxisView.loadPraxis(answerItem, userType);
    }

    @Override
    public void submitAnswerRequest(PraxisRequestService s) {
        s.getPraxisSituation(msgId, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        // 4367 is the statistics request sent by submitAnswerRequest; every other response goes to
        // the parent.
        if (response.getRequestInfo().getRequestId() == 4367) {
            AnswerStatsResp resp = (AnswerStatsResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                // On failure praxisData is cleared, so the select and toggle methods return early
                // until a later success.
                praxisData = null;
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            praxisData = resp;

            loadAnswers(praxisData.getAnswers());

            if (resultListener != null) {
                Map<Integer, Integer> scores = praxisData.getTeamScore();
                // Scores are reported only when the map is non-empty, e.g. {SINGLE: 30, MULTIPLE:
                // 4} gives onScoresUpdated(30, 4) and totalScore 30.
                if (scores != null && scores.size() > 0) {
                    totalScore = scores.get(Constants.SelectionMode.SINGLE);
                    Integer personCount = scores.get(Constants.SelectionMode.MULTIPLE);

                    resultListener.onScoresUpdated(totalScore == null ? 0 : totalScore, personCount == null ? 0 : personCount);
                }
            }

            // Proportions are set on the options before the praxis view is reloaded, so the reload
            // shows them.
            applyScores(resp);

            praxisView.loadPraxis(answerItem, userType);

        } else {
            super.handleResponse(response);
        }
    }

    /**
     * The option-rate map is keyed by option id as a string, e.g. {"12": "40"} sets option 12 to
     * proportion 40; options missing from the map keep their earlier value, and a non-numeric
     * value makes Integer.valueOf throw NumberFormatException.
     */
    private void applyScores(AnswerStatsResp resp) {
        Map<String, String> scores = resp.getOptionRate();
        if (scores == null || scores.isEmpty()) {
            return;
        }
        scores.keySet().iterator();
        List<cn.soldalix.groups.logic.transport.data.AnswerItem> options = answerItem.getOptions();
        for (cn.soldalix.groups.logic.transport.data.AnswerItem option : options) {
            if (scores.containsKey(String.valueOf(option.getId()))) {
                String scoreStr = scores.get(String.valueOf(option.getId()));
                if (!StringUtils.isEmpty(scoreStr)) {
                    option.setProportion(Integer.valueOf(scoreStr));
                }
            }
        }
    }

    @Override
    public void onShowAnswerToggled(View v, boolean isChecked) {
        // Only the answer list's switch controls whether the praxis view shows answers in its
        // results.
        if (R.id.answer_list_area == v.getId()) {
            praxisView.setResultShowAnswerEnable(isChecked);
        }
    }

    @Override
    public void setPendingAnswerReveal(boolean isOpen) {
        // Closing shows the operation icons on the answer and analysis areas again for role "1";
        // opening leaves them as they are.
        if (!isOpen) {
            if (getAnswerDialog()) {
                analyzeArea.setShowOperationIcon(true);
                answerArea.setShowOperationIcon(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.timer_area) {
            // A tap on the timer starts the countdown only while it is not running, so repeated
            // taps do not resend the start.
            if (!timerRunning) {
                startCountdownIfNeeded();
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * 初始化答题列表及两队统计
     *
     * @param answers 答题列表
     */
    public void loadAnswers(final List<AnswerItem> answers) {
        // When statistics are loaded, data is praxisData itself, so setAnswers changes the stored
        // response.
        AnswerStatsResp data = this.praxisData;
        if (data == null) {
            data = new AnswerStatsResp();
            data.setMsgId(Long.valueOf(getMsgId()));
        }
        data.setAnswers(answers);

        if (isChallengerMode()) {
            if (leftTeamSummary == null) {
                leftTeamSummary = new AnswerItem(true, Constants.SelectionMode.SINGLE);
                rightTeamSummary = new AnswerItem(true, Constants.SelectionMode.MULTIPLE);
            } else {
                leftTeamSummary.children.clear();
                rightTeamSummary.children.clear();
            }
        }

        // A null list is replaced by an empty one that is also stored in praxisData.
        if (answers == null) {
            this.answerList = new ArrayList<>();
            this.praxisData.setAnswers(answerList);
        } else {
            this.answerList = answers;
        }

        Observable.fromIterable(this.answerList)
                .compose(RxSchedulers.IoScheduler.create())
                .subscribe(new Observer<AnswerItem>() {
                    // Correct answers are counted per team as floats, so the division in
                    // onComplete yields a fraction, not an integer quotient.
                    float leftCorrect, rightCorrect;
                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs before any item is emitted, so the summaries are at the
                        // front of answerList before counting begins.
                        if (isChallengerMode()) {
                            /**
                             * 在列表第一个位置添加两个Item用于显示两个队伍正确率/得分等等 和其它的答案区分开
                             */
                            answerList.add(0, rightTeamSummary);
                            answerList.add(0, leftTeamSummary);
                        }
                    }

                    @Override
                    public void onNext(AnswerItem answerItem) {
                        // Each item's open-all flag follows the answer list area's selected state.
                        answerItem.setIsOpenAll(String.valueOf(answerListArea.isSelected() ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED));
                        if (Utility.isNotEmpty(selectedAnswers) && selectedAnswers.contains(answerItem)) {
                            answerItem.setIsOpen("1");
                        }

                        // Team summary items are not counted; a challenger team of SINGLE goes to
                        // the left summary, and any other value, including null, goes to the
                        // right.
                        if (isChallengerMode() && !answerItem.getIsTeam()) {
                            Integer teamType = answerItem.getChallengerTeam();
                            if (Constants.SelectionMode.SINGLE.equals(teamType)) {
                                if (Constants.ToggleFlag.ENABLED.equals(answerItem.isCorrent)) {
                                    leftCorrect++;
                                }
                                leftTeamSummary.addChild(answerItem);
                            } else {
                                if (Constants.ToggleFlag.ENABLED.equals(answerItem.isCorrent)) {
                                    rightCorrect++;
                                }
                                rightTeamSummary.addChild(answerItem);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        // Stops if the fragment was detached before completion, because getString
                        // and the views below need it attached.
                        if (!isAdded()) return;
                        int count = answerList.size();
                        if (isChallengerMode()) {
                            // 不计入列表顶部的两个队伍统计项
                            count -= 2;

                            List<AnswerItem> leftChildren = leftTeamSummary.getChildren();
                            if (Utility.isNotEmpty(leftChildren) && leftCorrect > 0) {
                                // Rate example: 3 correct out of 4 children gives 0.75 and a ratio
                                // of 75; the int cast truncates, so 2 out of 3 gives 66.
                                float r = leftCorrect / leftChildren.size();
                                leftTeamSummary.setCorrentRatio((int) (r * 100));
                            } else {
                                leftTeamSummary.setCorrentRatio(0);
                            }

                            List<AnswerItem> rightChildren = rightTeamSummary.getChildren();
                            if (Utility.isNotEmpty(rightChildren) && rightCorrect > 0) {
                                float r = rightCorrect / rightChildren.size();
                                rightTeamSummary.setCorrentRatio((int) (r * 100));
                            } else {
                                rightTeamSummary.setCorrentRatio(0);
                            }

                            // The list is rebuilt so that each summary is directly followed by its
                            // own team's answers, and the result is stored back into praxisData.
                            ArrayList<AnswerItem> temp = new ArrayList<>();
                            temp.add(leftTeamSummary);
                            if (Utility.isNotEmpty(leftTeamSummary.getChildren())) {
                                temp.addAll(leftTeamSummary.getChildren());
                            }
                            temp.add(rightTeamSummary);
                            if (Utility.isNotEmpty(rightTeamSummary.getChildren())) {
                                temp.addAll(rightTeamSummary.getChildren());
                            }
                            answerList = temp;
                            praxisData.setAnswers(answerList);
                        }

                        // The title holds the answer count, followed by the formatted correct rate
                        // after a comma when the server sent one.
                        String result = getString(R.string.praxis_answer_fmt, answerList == null ? 0 : count);
                        String correctRate = praxisData.getCorrentRate();
                        if (StringUtils.isNotEmpty(correctRate)) {
                            correctRate = getString(R.string.correct_rate_fmt, correctRate);
                            result = result + "," + correctRate;
                        }
                        answerListArea.setTitleText(result);

                        answerGroup.setAnswers(answerList, answerItem.getType());
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results go to the parent; request code 2 comes from openUserSelector and
        // openUserDetail.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 2:
                if (resultListener != null) {
                    resultListener.onResultIntent(data);
                }
                break;
        }
    }

    /**
     * Publishes the opened answers as a role "1", command "3" message for the current canvas,
     * position and screen size; isPublic is "0" for an empty or null list and "1" otherwise, and
     * the answers are serialised with Gson.
     */
    public void submitAnswers(List<AnswerItem> answers) {
        final ClassroomMessage m = new ClassroomMessage();
        m.setRole("1");
        m.setCommand("3");
        m.setCanvas(getParentId());
        m.setScreenWidth(getScreenWidth());
        m.setScreenHeight(getScreenHeight());

        ClassroomMessage.Question q = new ClassroomMessage.Question();
        q.setIndex(getPosition());
        q.setIsPublic(!Utility.isNotEmpty(answers) ? "0" : "1");
        q.setAnswers(GsonUtil.getGson().toJson(answers));
        m.setQuestion(q);
        PainterManager p = getDataManager();
        // Publishing is handed to PainterManager.runAsync rather than done directly inside this
        // method.
        p.runAsync(new Runnable() {
            @Override
            public void run() {
                p.publishMessage(m.toJson());
            }
        });
    }

    /**
     * True only when role is "1"; gates the teacher controls in onViewCreated and
     * setPendingAnswerReveal.
     */
    protected boolean getAnswerDialog() {
        return "1".equals(role);
    }

    /**
     * Returns null until statistics are loaded. Example with points 5: if every non-team
     * SINGLE-team answer is correct and 3 non-team MULTIPLE-team answers are not, getScore is 15
     * and defeatNumber is 3; a single incorrect SINGLE-team answer makes both 0.
     */
    public PushContent.ScoreStats loadBackground() {
        PushContent.ScoreStats result = null;
        if (praxisData != null) {
            result = new PushContent.ScoreStats();
            result.sumScore = totalScore == null ? 0 : totalScore;

            List<AnswerStatsResp.AnswerItem> answers = praxisData.getAnswers();
            boolean isAllCorrect = true;
            int challengerMode = 0;
            if (Utility.isNotEmpty(answers)) {
                for (AnswerStatsResp.AnswerItem item : answers) {
                    if (item.getIsTeam()) continue;
                    if (item.isCorrent != Constants.ToggleFlag.ENABLED && Constants.SelectionMode.MULTIPLE.equals(item.challengerTeam)) {
                        challengerMode++;
                    }

                    if (item.isCorrent != Constants.ToggleFlag.ENABLED && Constants.SelectionMode.SINGLE.equals(item.challengerTeam)) {
                        isAllCorrect = false;
                    }
                }
            }

            result.getScore = isAllCorrect ? challengerMode * points : 0;
            result.defeatNumber = isAllCorrect ? challengerMode : 0;
        }
        return result;
    }

    @Override
    public void startCountdownIfNeeded() {
        // The start is sent in the background before the local countdown starts.
        getDataManager().runAsync(new Runnable() {
            @Override
            public void run() {
                getDataManager().sendStartAnswer(getParentId(), getPosition());
            }
        });
        super.startCountdownIfNeeded();
    }

    @Override
    protected void onCountdownComplete() {
        super.onCountdownComplete();
    }

    @Override
    protected void setTimerRunning(boolean running) {
        super.setTimerRunning(running);
        // Whenever the timer stops, its text returns to the start prompt.
        if (!running) {
            setTimerText(getString(R.string.praxis_start_count_down));
        }
    }

    @Override
    public void onCardAreaToggled(View v, boolean isChecked) {
        int id = v.getId();
        // Either switch sends the current state of both switches together.
        if (R.id.answer_area == id
                || R.id.analyze_area == id) {
            getDataManager().sendShowExplain(getParentId(), getPosition(), answerArea.isSwitchOn(), analyzeArea.isSwitchOn());
        } else if (R.id.answer_list_area == id) {
            selectAllAnswers(isChecked);
        }
    }

    @Override
    public void onAnswerAction(int id, AnswerItem answerItem) {
        switch (id) {
            case 0:
                // 答题信息
                openUserDetail(answerItem);
                break;
            case 1:
                // 分配人员
                openUserSelector(answerItem.getChildren(), answerItem.getChallengerTeam());
                break;
            case 2:
                // 开关
                toggleAnswer(answerItem);
                break;
            case 3:
                // An isOpen of "1" becomes "0"; any other value, including null, becomes "1".
                answerItem.setIsOpen("1".equals(answerItem.getIsOpen()) ? "0" : "1");
                selectAnswer(answerItem, "1".equals(answerItem.getIsOpen()));
                break;
            default:
                super.onAnswerAction(id, answerItem);
                break;
        }
    }

    /**
     * Checking opens every non-team answer and collects them into selectedAnswers; unchecking
     * closes all items, team summaries included, and publishes an empty list, so isPublic is "0".
     */
    public void selectAllAnswers(boolean isChecked) {
        if (praxisData == null) return;

        List<AnswerItem> temp = praxisData.getAnswers();
        selectedAnswers.clear();

        if (Utility.isNotEmpty(temp)) {
            for (AnswerItem item : temp) {
                if (isChecked) {
                    if (!item.getIsTeam()) {
                        item.setIsOpen(String.valueOf(Constants.ToggleFlag.ENABLED));
                        selectedAnswers.add(item);
                    }
                } else {
                    item.setIsOpen(String.valueOf(Constants.ToggleFlag.DISABLED));
                }
            }
        }
        answerGroup.refresh();
        submitAnswers(selectedAnswers);
    }

    public void selectAnswer(AnswerItem answerItem, boolean isChecked) {
        if (praxisData == null) return;

        selectedAnswers.clear();
        List<AnswerItem> temp = praxisData.getAnswers();
        // An item is opened or closed with the target when it is the same object or shares its
        // challenger team, so acting on a team summary affects the whole team; every other item is
        // closed.
        for (AnswerItem item : temp) {
            if (item == answerItem
                    || (answerItem.challengerTeam != null && answerItem.challengerTeam.equals(item.challengerTeam))) {
                item.setIsOpenAll(String.valueOf(Constants.ToggleFlag.DISABLED));
                item.setIsOpen(isChecked ? "1" : "0");

                if (!item.getIsTeam() && isChecked) {
                    // selectedAnswers is rebuilt from scratch, so answers opened earlier in other
                    // teams are dropped from the published list.
                    selectedAnswers.add(item);
                }

            } else {
                item.setIsOpen(String.valueOf(Constants.ToggleFlag.DISABLED));
            }
        }
        answerGroup.refresh();
        // The answer list's select state is cleared because not all answers are open any more.
        answerListArea.setSelectState(false);
        submitAnswers(selectedAnswers);
    }

    /**
     * Builds matching lists of users and user id strings; a user type of "18" is passed to
     * User.transform as its flag, and the result comes back through request code 2.
     */
    public void openUserSelector(List<AnswerItem> classroomUsers, Integer teamType) {
        ArrayList<User> datas = new ArrayList<>(classroomUsers.size());
        ArrayList<String> onlineUserIds = new ArrayList<>(classroomUsers.size());
        for (AnswerItem item : classroomUsers) {
            datas.add(User.transform(item, "18".equals(item.getUserType())));
            onlineUserIds.add(String.valueOf(item.getUserId()));
        }

        Intent intent = NormalActivity.newPublishEvaluateIntent(getActivity(), "",
                groupName, groupNumber, "1005", null, null);
        intent.putExtra("datas", datas);
        intent.putExtra("team_type", teamType);
        intent.putExtra("vc_online_users", onlineUserIds);
        intent.putExtra("from_vc", true);
        startActivityForResult(intent, 2);
    }

    public void openUserDetail(AnswerItem answerItem) {
        // Whether the item has children is passed to User.transform as its flag.
        User item = User.transform(answerItem, Utility.isNotEmpty(answerItem.getChildren()));
        Intent intent = NormalActivity.newPublishEvaluateIntent(getActivity(), "",
                groupName, groupNumber, "1005", null, null);
        intent.putExtra("data", item);
        ArrayList<String> onlineUserIds = new ArrayList<>();
        onlineUserIds.add(String.valueOf(answerItem.getUserId()));
        intent.putExtra("vc_online_users", onlineUserIds);
        intent.putExtra("from_vc", true);

        startActivityForResult(intent, 2);
    }

    /**
     * Unlike selectAnswer, this keeps earlier selections, so several answers can be open at once;
     * an isOpen that is null or anything other than "1" counts as closed.
     */
    public void toggleAnswer(AnswerItem answerItem) {
        if (praxisData == null) return;

        if (answerItem.getIsOpen() != null && answerItem.getIsOpen().equals("1")) {
            answerItem.setIsOpen("0");
            selectedAnswers.remove(answerItem);
        } else {
            answerItem.setIsOpen("1");
            selectedAnswers.add(answerItem);
        }
        answerGroup.refresh();
        answerListArea.setSelectState(false);
        submitAnswers(selectedAnswers);
    }
}
