package cn.soldalix.groups.trtc;

import android.content.Context;

import com.tencent.liteav.trtc.impl.TRTCCloudImpl;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;

/**
 * 核心类 {@link com.tencent.trtc.TRTCCloud} 的单例类
 * <p>
 * 你即可以把 TrtcCloudSingleton 当成 TRTCCloud 类在全局唯一的实例对象来使用
 */
public class TrtcCloudSingleton extends TRTCCloudImpl {
    /**
     * Created once by sharedInstance and shared by all callers afterwards.
     */
    private static TRTCCloudImpl instance;

    protected TrtcCloudSingleton(Context context) {
        super(context);
        // Turns off the SDK console log for the shared instance.
        TRTCCloud.setConsoleEnabled(false);
    }

    /**
     * 获取 TrtcCloudSingleton 的单例对象
     *
     * @param context `Context` 上下文对象
     * @return {@link TrtcCloudSingleton} 实例对象
     */
    public static TRTCCloud sharedInstance(Context context) {
        // Only the first call's context is used. Later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            synchronized (TRTCCloudImpl.class) {
                if (instance == null)
                    instance = new TrtcCloudSingleton(context);
            }
        }
        return instance;
    }

    /**
     * 绑定 {@link TXCloudVideoView} 与 `userId`
     *
     * @param view View
     * @param userId 用户Id
     */
    public void bindUserView(final TXCloudVideoView view, final String userId) {
        // A null view is ignored. Otherwise the user id is applied on the SDK thread.
        if (view != null) {
            runOnSDKThread(new Runnable() {
                @Override
                public void run() {
                    view.setUserId(userId);
                }
            });
        }
    }

    /**
     * 将任务交给 SDK 线程执行
     *
     * @param runnable Runnable
     */
    @Override
    protected void runOnSDKThread(Runnable runnable) {
        super.runOnSDKThread(runnable);
    }
}
