/*
 * Student version of the practice screen: it fetches the practice question, shows it in the praxis
 * view, times the attempt and submits the student's answer. Timing runs in one of two modes chosen
 * by hasCountdown. Either a countdown submits by itself when it runs out, or an elapsed-time count
 * runs for untimed questions, and neither starts once the server reports that the student has
 * joined. A successful submit reloads the question, so the joined state and spent time are rebound
 * in bindPraxisData, which also broadcasts the position and join flag. Essay image picking goes
 * through SelectImages and comes back in onActivityResult.
 */
package cn.soldalix.architecture.vclib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.AnswerStatsResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraxisResp;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.view.vclib.VcPraxisAnswerResponse;
import cn.soldalix.groups.ui.view.vclib.VcPraxisEssayView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@FragmentName("StudentInClassPraxisFragment")
public class StudentInClassPraxisFragment extends AbstractPraxisFragment implements VcPraxisAnswerResponse, VcPraxisEssayView.ImageSelectListener {

    /**
     * Last practice content bound from the server. onAnswer reads its id, so a submit needs a
     * practice that has already been bound.
     */
    private PushContent praxisData;

    /**
     * Maps each question id, as a string, to that question's type.
     */
    private HashMap<String, String> answerMap;

    private Question currentAnswer;

    /**
     * Join flag from the server; once it is true, neither timer is started.
     */
    public boolean hasJoined;

    private List<Question> answerItems;

    /**
     * Whether to open the answer and explanation once the question is answered. The base class
     * sets it from the show-explanation setting.
     */
    private boolean pendingReveal;

    private MessageDialog confirmDialog;

    private VcPraxisEssayView essayView;

    /**
     * Seconds spent, sent as the question's spend time. It is reset to 1 on each timer start and
     * then follows the latest tick.
     */
    private long answerTime = 1;

    private void buildAnswerMap() {
        // Does nothing when answerItems is null or empty, so any earlier map stays in place.
        if (answerItems == null || answerItems.isEmpty())
            return;

        answerMap = new HashMap<>();
        for (Question item : answerItems) {
            String id = String.valueOf(item.getId());
            answerMap.put(id, item.getType());
        }
    }

    @Override
    public void startCountdownIfNeeded() {
        // Only a question that has a countdown and that the student has not joined gets the
        // countdown.
        if (hasJoined || !hasCountdown()) {
            return;
        }
        super.startCountdownIfNeeded();
    }

    @Override
    protected void onCountdownComplete() {
        // Submits by itself when a countdown runs out. The elapsed-time stream has no limit and so
        // never completes.
        if (hasCountdown()) {
            submitAnswers();
        }
    }

    @Override
    protected void onCountdownStart() {
        if (hasCountdown()) {
            // Lifts the waiting state set in bindPraxisData, so the student can answer while the
            // countdown runs.
            praxisView.setWaitAnswer(false);
        }
        answerTime = 1;
    }

    public void showSubmitConfirmDialog() {
        // The dialog is built once and reused. Only the OK button submits; cancel just closes the
        // dialog.
        if (confirmDialog == null) {
            confirmDialog = UIAction.createCommonDialog(getActivity());
            confirmDialog.setTitle(cn.soldalix.groups.R.string.tip);
            confirmDialog.setMessage(getString(cn.soldalix.groups.R.string.submit_question));
            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(cn.soldalix.groups.R.string.cancel), null);
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(cn.soldalix.groups.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    submitAnswers();
                }
            });
        }
        confirmDialog.show();
    }

    public void startElapsedTimerIfNeeded() {
        // Untimed questions the student has not joined count up instead, because the base timer
        // runs without a limit when there is no countdown.
        if (!hasCountdown() && !hasJoined) {
            startCountdownTimer();
        }
    }

    public void submitAnswers() {
        // Stopping the timer first means a countdown can no longer run out during the submit and
        // trigger a second one.
        disposeTimer();
        showProgress(cn.soldalix.groups.R.string.submitting_data);
        // The progress shown here is dismissed in the 4353 branch of onResponse.
        praxisView.getStudentAnswers();
    }


    @Override
    public void onAnswer(@NonNull Question item) {
        // Wraps the single answered question in a PushContent with the practice id, the message
        // id, the message type and the current user id. msgId and the user id must parse as longs.
        PushContent answerItem = new PushContent();
        answerItem.setId(praxisData.getId());
        answerItem.setMsgId(Long.parseLong(msgId));
        answerItem.setBusinessType(messageType);
        answerItem.setFromUserId(Long.valueOf(getCurrentUserId()));
        List<Question> qList = new ArrayList<Question>();
        qList.add(item);
        // The spend time is answerTime in seconds, for example 42 after 42 ticks of the elapsed
        // timer.
        item.setSpendTime(String.valueOf(answerTime));
        answerItem.setQuestions(qList);
        getAnswerRequest().submitPraxis(getActivity(), getCurrentUserId(), msgId, "1047", groupNumber, true, answerItem,
                new WeakRefResponseListener(this));
    }

    @Override
    public void submitAnswerRequest(PraxisRequestService answerRequest) {
        // The reply reaches onResponse, because this fragment is the listener.
        answerRequest.getPraxisInfo(getCurrentUserId(), msgId, null, messageType, true, new WeakRefResponseListener(this));
    }

    /**处理图片选择，将用户选择的图片装入数据中**/

    @Override
    public void onImagesSelected(VcPraxisEssayView view, String[] imagePaths) {
        // The view is kept so the picked images can be handed back to it when the picker returns
        // under request code 300. The picker allows up to 9 images and camera capture.
        essayView = view;
        Intent intent = SelectImages.createIntentWithPaths(getActivity(), imagePaths);
        SelectImages.setCaptureEnabled(intent, true);
        SelectImages.setMaxCount(intent, 9);
        startActivityForResult(intent, 300);
    }

    @Override
    public void setCountdownState(boolean show, @Nullable int countdownSeconds) {
        // Shows the full countdown before the timer starts, for example 90 seconds formatted by
        // formatMinuteSecondShort. Unlike the base version, it leaves the timer area's visibility
        // unchanged.
        if (show) {
            setTimerText(StringUtil.emptyIfNull(TimeFormatUtil.formatMinuteSecondShort(countdownSeconds)));
        }
    }

    @Override
    public void onResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped, since the handlers use
        // getActivity and the views.
        if (!isAdded()) {
            return;
        }
        final int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 4353: {
                dismissProgress();
                BaseResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    PainterManager manager = PainterManager.getInstance(getActivity());
                    // On success the submitted position is sent to the classroom and the question is reloaded,
                    // so the join flag and spent time come from the server. Failures fall through
                    // to the message below.
                    manager.sendQuestionInfo(getParentId(), getPosition());
                    requestAnswer();
                    return;
                }
            }
            break;

            case 4355: {
                PraxisResp resp = (PraxisResp) response.getData();
                // A good practice reply is bound; a failure or a null body falls through to the
                // server message.
                if (resp != null && resp.getCode() == 1) {
                    PushContent praxisData = resp.getPraxis();
                    bindPraxisData(praxisData);
                    return;
                }
            }
            break;
            default: {
                super.onResponse(response);
                return;
            }
        }

        // Reached only by 4353 and 4355 replies that failed.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void updateCountdown(Long value) {
        // With a countdown, the base class shows the time left. Otherwise the tick itself is the
        // elapsed time, so tick 75 shows 75 seconds, formatted.
        if (hasCountdown()) {
            super.updateCountdown(value);
        } else {
            final String duration = TimeFormatUtil.formatMinuteSecondShort(value.longValue());
            setTimerText(duration);
        }
        // In both cases the tick is kept as the time spent, for onAnswer.
        answerTime = value;
    }

    @Override
    public void setPendingAnswerReveal(boolean pendingAnswerReveal) {
        this.pendingReveal = pendingAnswerReveal;
    }

    private void bindPraxisData(PushContent praxisData) {
        // A null practice is ignored. A practice with no questions is stored, but nothing is
        // shown.
        if (praxisData == null) {
            return;
        }
        this.praxisData = praxisData;
        buildAnswerMap();
        if (praxisData.getQuestions() == null || praxisData.getQuestions().isEmpty()) {
            return;
        }
        currentAnswer = praxisData.getQuestions().get(0);
        answerItems = praxisData.getQuestions();
        hasJoined = praxisData.isJoinFlag();
        // A joined student sees the stored spend time in the timer text. An unjoined student with
        // a countdown is held waiting until the countdown starts.
        if (hasJoined) {
            setTimerText(StringUtil.emptyIfNull(currentAnswer.getSpendTime()));
        } else {
            if (hasCountdown()) {
                praxisView.setWaitAnswer(true);
            }
        }
        // The question's answered flag mirrors the join flag. The answer and explanation cards
        // open together only when the reveal setting is on and the question was answered.
        currentAnswer.setIsAnswer(hasJoined);
        Question item = praxisData.getQuestions().get(0);
        praxisView.loadPraxis(item, userType);
        if (pendingReveal && currentAnswer.getIsAnswer()) {
            updateAnswerVisibility(true, true);
        }
        bindAnswerItem(currentAnswer);
        // After every bind, this broadcast sends out the position and the join flag.
        Intent intent = new Intent("cn.soldalix.classtree.action.PRAXIS_HAS_SUBMITED");
        intent.putExtra("position", getPosition());
        intent.putExtra("extra_has_join", hasJoined);
        getActivity().sendBroadcast(intent);
    }

    public void bindAnswerList(String json) {
        final ClassroomMessage answerData = ClassroomMessage.parse(json);
        if (answerData == null)
            return;
        final String receiverId = answerData.getCanvas();
        // Only messages whose canvas equals this screen's parentId are applied; all others are
        // ignored.
        boolean isMine = StringUtil.isEqual(getParentId(), receiverId);
        if (!isMine) {
            return;
        }

        final ClassroomMessage.Question answerItem = answerData.getQuestion();
        // A message with no question hides the answer list.
        if (answerItem == null) {
            answerListArea.setVisibility(View.GONE);
            return;
        }
        String answers = answerItem.getAnswers();
        // answers holds a JSON array of AnswerItem, and the list is shown only when it parses to a
        // non-empty list. this.answerItem is the base class's Question, whose type is passed
        // along, not the local message question.
        if (!StringUtil.isEmpty(answers)) {
            try {
                Gson gson = GsonUtil.getGson();
                Type type = new TypeToken<ArrayList<AnswerStatsResp.AnswerItem>>() {
                }.getType();
                ArrayList<AnswerStatsResp.AnswerItem> mAnswers =
                        gson.fromJson(answers, type);
                if (Utility.isNotEmpty(mAnswers)) {
                    answerGroup.setAnswers(mAnswers, this.answerItem.getType());
                    answerListArea.setContentShown(Utility.isNotEmpty(mAnswers));
                }
                answerListArea.setVisibility(Utility.isNotEmpty(mAnswers) ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Empty answers clear the group and hide the area.
            answerGroup.setAnswers(null,
                    this.answerItem.getType());
            answerListArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        praxisView.setVcPraxisAnswerResponse(this);

        // The list stays hidden until bindAnswerList finds answers. Both cards start hidden and
        // collapsed.
        answerListArea.setTitleText(getString(cn.soldalix.groups.R.string.praxis_answer_list));
        answerListArea.setVisibility(View.GONE);

        praxisView.setImageSelectListener(this);
        // Showing answers on the result is turned off in challenger mode.
        praxisView.setResultShowAnswerEnable(!challengerMode);
        updateAnswerVisibility(false, false);
    }

    /**
     * A camera result arrives as capture_path and a gallery result as selected_paths. Each path
     * becomes a photo Media with its file name and its size in bytes.
     */
    private void handleImageResult(Intent data) {
        if (essayView == null) {
            return;
        }

        if (data == null) {
            return;
        }

        List<Media> result;

        if (data.hasExtra("capture_path")) {
            String capturePath = data.getStringExtra("capture_path");
            // A missing capture file shows a failure toast and changes nothing.
            if (StringUtil.isEmpty(capturePath) || !new File(capturePath).exists()) {
                showShortToast(R.string.action_failed);
                return;
            }
            result = new ArrayList<Media>(1);
            Media m = new Media();
            m.setFileId(capturePath);
            File f = new File(capturePath);
            m.setType("photo");
            m.setFileName(f.getName());
            m.setSize(String.valueOf(f.length()));
            result.add(m);
        } else {
            String[] paths = data.getStringArrayExtra("selected_paths");
            if (paths == null || paths.length <= 0) {
                return;
            }
            result = new ArrayList<Media>(paths.length);
            Media m;
            for (String s : paths) {
                File f = new File(s);
                // Paths whose files no longer exist are skipped. If none remain, the essay images
                // are left unchanged.
                if (!f.exists()) {
                    continue;
                }
                m = new Media();
                m.setType("photo");
                m.setFileId(s);
                m.setFileName(f.getName());
                m.setSize(String.valueOf(f.length()));
                result.add(m);
            }
        }
        if (Utility.isNotEmpty(result)) {
            essayView.setImageData(result);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled here, and only for request code 300. Non-OK results
        // go to the base class.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 300: {
                    handleImageResult(data);
                }
                break;
                default:
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


}
