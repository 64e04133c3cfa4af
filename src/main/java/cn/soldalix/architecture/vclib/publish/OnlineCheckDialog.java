/*
 * Shows one question in a non-cancelable dialog and runs a countdown of about 30 seconds that
 * starts each time the dialog is shown. When the countdown finishes, the dialog dismisses itself
 * and asks the question view for student answers. The submit button also cancels the countdown and
 * asks for the answers. An answer reported through onAnswer is sent to the server with this dialog
 * as the listener, and only a success code dismisses it. initViews must have bound praxisView, and
 * bindPraxis must have stored the question and message id, before onAnswer can run.
 */
package cn.soldalix.architecture.vclib.publish;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.ui.view.vclib.BaseDialog;
import cn.soldalix.groups.ui.view.vclib.VcPraxisAnswerResponse;
import cn.soldalix.groups.ui.view.vclib.VcPraxisView;
import cn.soldalix.groups.utils.Utility;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class OnlineCheckDialog extends BaseDialog implements VcPraxisAnswerResponse, View.OnClickListener, Response.ResponseListener {

    private Question praxis;
    private VcPraxisView praxisView;
    private String messageId;

    private Disposable disposable;

    public OnlineCheckDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public int getContentHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Cancels the countdown first, so its onComplete cannot fire later and cause a second dismiss
     * and a second answer fetch.
     */
    private void loadAnswers(boolean isDismiss) {
        cancelCountdown();
        praxisView.getStudentAnswers();
    }

    @Override
    public void onAnswer(@NonNull Question question) {

        PraxisRequestService praxisRequestService = new PraxisRequestService(getContext());
        Question.AnswerRecord answerRecord = new Question.AnswerRecord();
        // messageId comes from bindPraxis; Long.valueOf throws NumberFormatException if it is null
        // or not numeric.
        answerRecord.msgId = Long.valueOf(messageId);
        answerRecord.userId = Long.valueOf(UserInfo.getInstance().getUserId());
        // 设置选项
        List<AnswerItem> answers = question.getAnswerItems();
        // Only the first answer item's id is recorded; with no items, optionId keeps its default.
        if (Utility.isNotEmpty(answers)) {
            answerRecord.optionId = answers.get(0).getId();
        }

        // The question id is taken from the bound praxis, not from the question argument.
        answerRecord.questionId = praxis.getId();
        answerRecord.userName = UserInfo.getInstance().getUserName();
        // The server's reply arrives in onResponse, because this dialog is passed as the listener.
        praxisRequestService.submitCheckQuestions(answerRecord, this);
    }

    public void bindPraxis(Question praxis, String subjectName, String messageId) {
        this.messageId = messageId;
        this.praxis = praxis;
        praxisView.loadPraxis(praxis, subjectName);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_online_check;
    }

    @Override
    protected void initViews() {
        praxisView = findViewById(R.id.vc_praxis_view);
        praxisView.setVcPraxisAnswerResponse(this);
        setCancelable(false);
        findViewById(R.id.sumbit).setOnClickListener(this);
    }

    public void startCountdown() {
        cancelCountdown();
        // interval emits 0 at once and then once per second; take(31) completes on the 31st
        // emission, about 30 seconds after start. observeOn runs onComplete on the main thread,
        // where dismiss is called.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .take(30 + 1)
                .map(new Function<Long, Long>() {
                    @Override
                    public Long apply(Long aLong) throws Exception {
                        return aLong;
                    }
                }).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                // The subscription is kept so cancelCountdown can stop it before it completes.
                disposable = d;
            }

            @Override
            public void onNext(Long aLong) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                dismiss();
                loadAnswers(true);
            }
        });
    }

    public void cancelCountdown() {
        // The null check covers a cancel before any countdown has started; an already finished one
        // is skipped.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void onClick(View v) {
        loadAnswers(false);
    }

    @Override
    public void onResponse(Response response) {
        BaseResp baseResp = (BaseResp) response.getData();
        // A null body or any code other than 1 leaves the dialog open, and the countdown keeps
        // running.
        if (baseResp != null && baseResp.getCode() == 1) {
            dismiss();
        }
    }

    @Override
    public void show() {
        // Each show restarts the countdown; startCountdown cancels any earlier one first.
        super.show();
        startCountdown();
    }
}
