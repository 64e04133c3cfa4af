/*
 * Text view that shows the transfer percentage for one id through a format string resource.
 * updateProgress stores the id and the resource, then formats a starting percentage from a remote
 * value. It falls back to SendMessageProcess when that value is 0, and it formats 0 when an
 * argument is not positive or when the lookup throws. After register, matching onProgress
 * callbacks are posted to a Handler, and handleMessage writes the capped value on that Handler's
 * thread. Detaching from the window unregisters the view.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.utils.RemoteServiceHelper;
import cn.soldalix.groups.utils.TransferProgressListener;

public class IMProgressTextView extends TextView implements TransferProgressListener, Handler.Callback {
    public IMProgressTextView(Context context) {
        super(context);
    }

    public IMProgressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMProgressTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IMProgressTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private long progressId;
    private boolean attached;
    private Handler handler;
    /**
     * Format resource that takes one integer; when it is 0, handleMessage uses a plain "N%" text
     * instead.
     */
    private int textResId;

    /**
     * Integer percentage truncated toward zero: 300 of 1200 gives 25, and 1199 of 1200 gives 99.
     */
    private int toPercent(long value, long total) {
        return (int)((float)value / total * 100);
    }

    public void register() {
        if (!attached) {
            MGApp.addProgressListener(this);
            attached = true;
            if (handler == null) {
                // The Handler binds to the calling thread's Looper, so register must run on a
                // thread that has one.
                handler = new Handler(this);
            }
        }
    }

    public void updateProgress(long progressId, long totalSize, int textId) {
        this.textResId = textId;
        this.progressId = progressId;
        if (progressId > 0 && totalSize > 0) {
            try {
                long value = RemoteServiceHelper.getRemoteLong(progressId);
                if (value == 0) {
                    value = SendMessageProcess.getInstance(getContext()).getServerId(progressId);
                }
                // The percentage is the single format argument: with 25 and a resource that holds
                // one %d, the text shows 25 in its place.
                setText(getContext().getString(textId, toPercent(value, totalSize)));
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setText(getContext().getString(textId, 0));
    }

    @Override
    public void onProgress(String method, long id, long value, long totalSize) {
        if (id > 0 && id == progressId) {
            if (handler != null) {
                // The id is sent in obj so that handleMessage can drop updates that arrive after
                // progressId changed.
                handler.obtainMessage(0, toPercent(value, totalSize), 0, id).sendToTarget();

            }
        }
    }

    public void unregister() {
        if (attached) {
            MGApp.removeProgressListener(this);
            attached = false;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        long id = (Long) msg.obj;
        // Stale messages that belong to an earlier id are dropped and reported as not handled.
        if (id != progressId) {
            return false;
        }

        // Capped at 99, so live updates never read 100.
        if (msg.arg1 >= 99) {
            msg.arg1 = 99;
        }
        if (textResId == 0) {
            // With no resource set, 42 is shown as "42%".
            setText(String.format("%d%%", msg.arg1));
        } else {
            setText(getContext().getString(textResId, msg.arg1));
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Callbacks stop once the view is detached; register has to be called again after it is
        // reattached.
        unregister();
    }
}
