/*
 * Progress bar that shows the transfer percentage for one id. updateProgress stores the id and
 * sets a starting percentage from a remote value. It falls back to SendMessageProcess when that
 * value is 0, and it shows 0 when an argument is not positive or when the lookup throws. After
 * register, onProgress callbacks for the same id are posted through a Handler to handleMessage,
 * which caps the value and applies it. Detaching from the window unregisters the bar.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.utils.RemoteServiceHelper;
import cn.soldalix.groups.utils.TransferProgressListener;

public class IMProgressBar extends ProgressBar implements TransferProgressListener, Handler.Callback {
    public IMProgressBar(Context context) {
        super(context);
    }

    public IMProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IMProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private long progressId;
    private boolean attached;
    private Handler handler;

    /**
     * Integer percentage truncated toward zero: 512 of 1024 gives 50, and 1023 of 1024 gives 99.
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
                // thread that has one; handleMessage then runs on that thread.
                handler = new Handler(this);
            }
        }
    }

    public void updateProgress(long progressId, long totalSize) {
        this.progressId = progressId;
        if (progressId > 0 && totalSize > 0) {
            try {
                long value = RemoteServiceHelper.getRemoteLong(progressId);
                if (value == 0) {
                    value = SendMessageProcess.getInstance(getContext()).getServerId(progressId);
                }
                setProgress(toPercent(value, totalSize));
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setProgress(0);
    }

    @Override
    public void onProgress(String method, long id, long value, long totalSize) {
        // Ignores ids other than the current one, and any id of 0 or less.
        if (id > 0 && id == progressId) {
            if (handler != null) {
                // The update is posted rather than applied directly, so the bar changes on the
                // handler's thread; the id travels in obj so that handleMessage can drop updates
                // that arrive after progressId changed.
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
        if (id != progressId) {
            return false;
        }

        // Capped at 99, so live updates never show a full bar.
        if (msg.arg1 >= 99) {
            msg.arg1 = 99;
        }
        setProgress(msg.arg1);
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregister();
    }
}
