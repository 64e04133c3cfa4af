/*
 * Button that requests a verification code and then counts down before it can be used again.
 * requestVerifyCode numbers each request, and the reply arrives through onResponse and is posted
 * to a Handler. handleMessage starts the 60-second countdown only when the reply succeeds and
 * belongs to the latest request. stop cancels the countdown and makes every later response be
 * ignored.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.UIAction;

public class GetVerifyCodeButton extends Button implements Response.ResponseListener, Handler.Callback {
    /**
     * Bound to the looper of the thread that builds the view, so handleMessage runs there rather
     * than on the thread that delivers the response.
     */
    private Handler handler = new Handler(this);

    private UserManager userManager;
    private CountdownTimer timer;
    private boolean stopped;
    private int requestSeq;
    private TickFormatter tickFormatter;

    public GetVerifyCodeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GetVerifyCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GetVerifyCodeButton(Context context) {
        super(context);
    }

    public interface TickFormatter {
        CharSequence format(long millisUntilFinished);
    }

    public void stop() {
        stopped = true;
        // the countdown stops too: its ticks format through the screen that is going away
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 请求验证码
     *
     * @param mobile     手机号
     */
    public synchronized void requestVerifyCode(String mobile, boolean isRegister) {
        if (userManager == null) {
            userManager = new UserManager(getContext().getApplicationContext());
        }
        // The number travels with the request and is compared in handleMessage, so after two quick
        // taps only the second reply starts the countdown.
        ++requestSeq;
        if (isRegister) {
            userManager.sendAccountCheck(mobile, requestSeq, new WeakRefResponseListener(this));
        } else {
            userManager.sendVerifyCode(mobile, requestSeq, new WeakRefResponseListener(this));
        }
    }

    public void onCodeSent() {
        setEnabled(false);
        setText(getContext().getString(R.string.register_input_mobile_get_verify_code_remain, 60));
        startTimer();
    }

    /**
     * Cancels any running countdown first so that two timers never write the label. The formatter
     * is copied into the timer here, so setTickFormatter affects only later countdowns.
     */
    public synchronized void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountdownTimer(60000, 1000);
        timer.setFormatter(tickFormatter);
        timer.start();
    }

    public CountdownTimer getTimer() {
        return timer;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (stopped) {
            return false;
        }
        Response resp = (Response) msg.obj;
        Request request = resp.getRequestInfo();
        int id = request.getRequestId();
        // Only these request ids are handled; any other response is still reported as consumed.
        if (id == 0 || id == 9 || id == 38) {
            BaseResp data = (BaseResp) resp.getData();
            if (data != null && 1 == data.getCode()) {
                UserManager.GetVerifyCodeData reqData = (UserManager.GetVerifyCodeData) request.getData();
                if (reqData.getCounter() == requestSeq) {
                    onCodeSent();
                }
            } else {
                // A failed or empty reply shows the response message and does not start the
                // countdown.
                UIAction.showResponseMessage(null, getContext(), resp, 0);
            }
        }
        return true;
    }

    @Override
    public void onResponse(Response response) {
        if (stopped) {
            return;
        }
        handler.obtainMessage(0, response).sendToTarget();
    }

    public void setTickFormatter(TickFormatter tickFormatter) {
        this.tickFormatter = tickFormatter;
    }

    public class CountdownTimer extends CountDownTimer {

        private TickFormatter formatter;

        public CountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void setFormatter(TickFormatter formatter) {
            this.formatter = formatter;
        }

        @Override
        public void onFinish() {
            // Restores the button once the 60 seconds have passed.
            GetVerifyCodeButton.this.setEnabled(true);
            GetVerifyCodeButton.this.setText(R.string.register_input_mobile_act_get_verify_code);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            CharSequence remainTimeText;
            if (formatter != null) {
                remainTimeText = formatter.format(millisUntilFinished);
            } else {
                // The default text shows whole seconds; for example, 59,500 ms remaining shows 59.
                remainTimeText = GetVerifyCodeButton.this.getContext().getString(R.string.register_input_mobile_get_verify_code_remain, millisUntilFinished / 1000);
            }
            GetVerifyCodeButton.this.setText(remainTimeText);
        }
    }
}
