/*
 * Shows handwriting from a Bluetooth pen as scrollable pages and records that list as a landscape
 * video for publishing. startConnect in onActivityCreated opens the connection, and
 * connectCallback then draws each Dot onto a per-page DrawViewWrapper that is kept both in
 * pageViews and in the sorted pageViewList shown by PageAdapter. Dots in a strip near the paper's
 * top edge act as controls that pick a color, clear the page, or start and stop writing and
 * recording. While recording is true, run() copies the list onto the encoder surface, and stopping
 * with publish leads to onScreenRecordComplete opening the publish screen.
 */
package cn.soldalix.hardware.pen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.base.RecyclerViewFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.ActionSheet;
import cn.soldalix.groups.ui.view.DrawView;
import cn.soldalix.groups.ui.view.DrawViewWrapper;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MediaUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.hardware.pen.cache.PenDataCache;
import cn.soldalix.hardware.pen.cache.SyncDataHelper;
import cn.soldalix.hardware.pen.cache.VPenDataBridgeHelper;
import cn.soldalix.hardware.pen.cache.VPenHelper;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldalix.SimpleAutowire;
import com.midera.tqlpencomm.Dot;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fragment is its own listener for load-more, item clicks, the action sheet, sync results, the
 * dot bridge, recorder errors and screen-record completion. It is also the Runnable for the frame
 * thread and the Handler.Callback for both connectHandler and publishHandler.
 */
@FragmentName("VcVPenDataRecordFragment")
public class VcVPenDataRecordFragment extends RecyclerViewFragment implements BaseQuickAdapter.RequestLoadMoreListener,
        BaseQuickAdapter.OnItemClickListener, ActionSheet.ActionSheetListener,
        SyncDataHelper.SyncCallback, VPenDataBridgeHelper.DotRecorderListener,
        MediaRecorder.OnErrorListener, MediaUtils.ScreenRecorderListener, Runnable, Handler.Callback, Selectable {
    /**
     * Filled from the "address" argument and used as the device mac and as a PenDataCache key.
     * When it is empty, onActivityCreated returns before registering the pen listener or
     * connecting.
     */
    @SimpleAutowire("address")
    private String mMac;
    /**
     * Taken from the app's bleService only when that service exists, so it may stay null; it is
     * only used during teardown.
     */
    private SyncDataHelper penManager;
    @SimpleAutowire("userId")
    private String mUserId;
    private TextView timeText;
    private ActionSheet actionMenu;
    private ImageView dotIndicator;

    /**
     * pageViews (keyed by page id) and pageViewList hold the same wrappers and must always be
     * added to together. The map gives lookup by page id, and the list, sorted by sort order, is
     * the adapter's data set.
     */
    private SparseArray<DrawViewWrapper> pageViews = new SparseArray<DrawViewWrapper>();
    private List<DrawViewWrapper> pageViewList = new ArrayList<DrawViewWrapper>();
    private PageAdapter dotAdapter;

    /**
     * Stays 0 in the code here; it is passed as the page argument to PenDataCache and
     * downloadPages.
     */
    private int penPage = 0;

    /**
     * Filled from the "flag" argument and unboxed in plain if tests, so it must not be null. It
     * turns true once onOfflineCount arrives and back to false on the first disconnect.
     */
    @SimpleAutowire("flag")
    private Boolean mIsConnect;
    @SimpleAutowire("text")
    private String mCardId;

    private MessageDialog exitDialog;
    private Handler connectHandler;
    private MessageDialog confirmDialog;
    /**
     * Gates drawing: stroke dots reach a page only while this is true. The start zone sets it, and
     * the stop confirmation clears it.
     */
    private boolean writing;

    private ImageView penImage;
    /**
     * Largest page count seen from PenDataCache so far; the adapter is refreshed only when the
     * count grows.
     */
    private int pageCount;
    /**
     * Page id that the list last refreshed for after scrolling; -1 makes the first page always
     * trigger a refresh.
     */
    private int lastPage = -1;

    // 视频功能
    private Rect drawRect;
    private MediaUtils screenRecorder;
    private Handler publishHandler;
    private Surface recordSurface;
    /**
     * Volatile because the frame thread reads it in a loop while the main thread writes it;
     * setting it to false ends run().
     */
    private volatile boolean recording;
    private long recordStartTime;
    private RecordCountDownTimer recordTimer;
    private MessageDialog recorderErrorDialog;
    private MediaRecorder mediaRecorder;
    /**
     * Set by the first stopRecording call and not reset in this class, so stopRecording does its
     * work at most once per fragment instance.
     */
    private boolean stopping;
    /**
     * contentLeft, contentTop, screenWidth and screenHeight are measured in onActivityCreated and
     * passed to every new DrawViewWrapper, so pages made before that call would get zeros.
     */
    private int contentLeft;
    private int contentTop;
    private int screenWidth;
    private int screenHeight;
    private String videoPath;
    private long videoDuration;
    private File videoDir;

    /**
     * Records whether the current stop should publish; onScreenRecordComplete reads it when the
     * encoder finishes.
     */
    private boolean publishVideo;

    /**
     * Handles message 3, which carries a dot list, the packet type in arg1 and the page id in
     * arg2. It builds missing pages with a 1701 by 3500 paper size, unlike the live path.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Once the fragment is detached, messages are dropped, because building a DrawView
            // needs getActivity().
            if (!isAdded()) {
                return true;
            }
            switch (msg.what) {
                case 3:
                    List<Dot> dotList = (List<Dot>) msg.obj;
                    if (dotList == null) {
                        return true;
                    }
                    int packetType = msg.arg1;
                    int pageId = msg.arg2;
                    DrawViewWrapper drawView = pageViews.get(pageId);
                    if (drawView == null) {
                        DrawView newView = new DrawView(getActivity());
                        drawView = new DrawViewWrapper(newView, screenWidth, screenHeight, contentLeft, contentTop);
                        drawView.setSortOrder(pageId);
                        // The paper size follows the screen's orientation: narrow-and-tall screens
                        // get the taller size, and any other screen gets the two values swapped.
                        if (screenWidth < screenHeight) {
                            drawView.setPaperSize(1701, 3500);
                        } else {
                            drawView.setPaperSize(3500, 1701);
                        }
                        pageViews.put(pageId, drawView);
                        pageViewList.add(drawView);
                        Collections.sort(pageViewList);
                        dotAdapter.notifyDataSetChanged();

                        // This batch path re-enables load-more, while the live path in handleDot
                        // ends it.
                        dotAdapter.setEnableLoadMore(true);
                    }
                    for (Dot dot : dotList) {
                        // In this path the control strip is y < 8, and each control dot is
                        // consumed by continue and never drawn. For example, a dot at x = 25, y =
                        // 3 sets color 1 and leaves the page unchanged.
                        if (dot.y < 8) {
                            if (dot.x > 0 && dot.x < 18) {
                                drawView.setPenColor(6);
                            } else if (dot.x > 20 && dot.x < 30) {
                                drawView.setPenColor(1);
                            } else if (dot.x > 33 && dot.x < 43) {
                                drawView.setPenColor(5);
                            } else if ((dot.x > 112 && dot.x < 122)) {//开始
                                if (!writing) {
                                    writing = true;
                                }
                            } else if ((dot.x > 124 && dot.x < 134)) {//结束
                                if (writing) {
                                    writing = false;
                                }
                            }
                            continue;
                        }

                        if (writing) {
                            drawView.onDot(dot);
                        }
                    }

                    // Each processed batch closes the pending load-more and the progress dialog,
                    // even when every dot in it was a control dot.
                    dotAdapter.loadMoreComplete();

                    dismissProgress();

                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Live dot path: VPenHelper calls this listener after onActivityCreated registers it, and
     * onDestroyView removes it.
     */
    private final PenSignalCallback connectCallback = new PenSignalCallback() {

        @Override
        protected void handleDot(Dot dot) {
            super.handleDot(dot);
            final int pageId = dot.PageID;
            DrawViewWrapper drawView = pageViews.get(pageId);
            if (drawView == null) {
                DrawView newView = new DrawView(getActivity());
                drawView = new DrawViewWrapper(newView, screenWidth, screenHeight, contentLeft, contentTop);
                drawView.setSortOrder(pageId);
                if (screenWidth < screenHeight) {
                    drawView.setPaperSize(2000, 3000);
                } else {
                    drawView.setPaperSize(3000, 2000);
                }
                pageViews.put(pageId, drawView);
                pageViewList.add(drawView);
                Collections.sort(pageViewList);
                dotAdapter.notifyDataSetChanged();

                // Marks load-more as ended so the list stops asking for more pages once live pages
                // appear.
                dotAdapter.loadMoreEnd(true);
            }
            // Control strip for live dots is 9 ≤ y < 18. For example, x = 40, y = 12 sets color 5
            // and shows the blue pen icon. The start zone begins recording only when writing is
            // off. The end zone only opens the confirmation, so writing stays true until the user
            // answers yes.
            if (dot.y >= 9 && dot.y < 18) {
                if (dot.x >= 6 && dot.x <= 15) {
                    drawView.setPenColor(6);
                    penImage.setImageResource(R.drawable.vpen_blank);
                } else if (dot.x >= 21 && dot.x < 30) {
                    drawView.setPenColor(1);
                    penImage.setImageResource(R.drawable.vpen_read);
                } else if (dot.x >= 36 && dot.x <= 45) {
                    drawView.setPenColor(5);
                    penImage.setImageResource(R.drawable.vpen_blue);
                } else if (dot.x >= 50 && dot.x <= 59) {//清空
                    drawView.clearCanvas();
                } else if ((dot.x >= 90 && dot.x <= 98)) {//开始
                    if (!writing) {
                        writing = true;
                        startRecording();
                    }
                } else if ((dot.x >= 104 && dot.x < 112)) {//结束
                    if (writing) {
                        confirmStopRecording();
                    }
                }

            } else {

                // A dot outside the strip is drawn only while writing is on, but the list still
                // scrolls to its page either way.
                if (writing) {
                    drawView.onDot(dot);
                }
                int pos = pageViewList.indexOf(drawView);
                if (pos != -1) {//移动到指定页
                    recyclerView.scrollToPosition(pos);
                    // The refresh is posted so that it runs after the scroll request. It fires
                    // only when the page changes, so a run of dots on one page does not rebind the
                    // list each time.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (lastPage != pageId) {
                                dotAdapter.notifyDataSetChanged();
                                lastPage = pageId;
                            }
                        }
                    });
                }
                // Refreshes the list when the cache lists more pages for this user, mac and page
                // than before, for example going from 2 to 3 page ids.
                int size = PenDataCache.getInstance().listPageIds(mUserId, mMac, penPage).size();
                if (size > pageCount) {
                    pageCount = size;
                    dotAdapter.notifyDataSetChanged();
                }
            }

        }

        // Cancels the pending 30-second timeout. If the pen had been connected, the flag is
        // cleared and the retry dialog shown, so a later disconnect takes the other branch and
        // only offers to stop an ongoing recording.
        @Override
        public void onDisconnected() {
            super.onDisconnected();
            FileLogger.info("pen_record", "onDisconnected");
            if (connectHandler.hasMessages(1)) {
                connectHandler.removeMessages(1);
            }
            dismissProgress();
            if (mIsConnect) {
                mIsConnect = false;
                showConnectFailDialog();
            } else {
                if (writing) {
                    confirmStopRecording();
                }
            }
        }

        @Override
        public void onOfflineCount(int pdmNum) {
            FileLogger.info("pen_record", "onOfflineDataList");
            mIsConnect = true;
            dismissProgress();
            super.onOfflineCount(pdmNum);
            if (pdmNum == 0) {
                dismissProgress();
            }

        }

        @Override
        public void onOnlineDot(Dot dot) {
            super.onOnlineDot(dot);
            // Dots are also relayed through the multicast bridge, but only while mode 1 is
            // selected through onStatusChanged.
            if (mode == 1 && dotRecorder != null) {
                dotRecorder.sendDot(dot);
            }
        }

        // Cancels the timeout first so that handleMessage cannot show a second failure for the
        // same attempt.
        @Override
        public void onConnectFailed() {
            super.onConnectFailed();

            FileLogger.info("pen_record", "onConnectFailed");
            dismissProgress();
            if (connectHandler.hasMessages(1)) {
                connectHandler.removeMessages(1);
            }
            showConnectFailDialog();
        }
    };

    /**
     * Retry used by the failure dialog. It sets no timeout itself, so the dialog's button
     * schedules one after calling it.
     */
    private void connectPen() {
        VPenHelper.getInstance().getPenComm().reset();
        BLEDevice device = new BLEDevice();
        device.mac = mMac;
        device.userId = mUserId;
        boolean success = VPenHelper.getInstance().connect(device);
        if (!success) {
            showConnectFailDialog();
        }
    }

    /**
     * Prefers the real display metrics, which can be larger than displayMetrics when system bars
     * are excluded, and falls back when a getter returns 0. The larger side is returned first so
     * the video is always landscape, for example 1080 by 2340 gives {2340, 1080}.
     */
    private int[] getVideoSize() {
        // Use max output resolution, normally it is equal to screen resolution
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        int realHeight = getRealHeight();
        int realWidth = getRealWidth();
        if (realHeight != 0) {
            height = realHeight;
        }
        if (realWidth != 0) {
            width = realWidth;
        }
        int w = Math.max(width, height);
        int h = Math.min(width, height);
        return new int[]{w, h};
    }

    /**
     * Caps a recording at the length passed in (ten minutes from startRecording) and updates the
     * elapsed-time label every interval.
     */
    private class RecordCountDownTimer extends CountDownTimer {
        private long totalMillis;

        public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalMillis = millisInFuture;
        }

        @Override
        public void onFinish() {
            // onFinish sets the final label itself, since CountDownTimer does not call onTick at
            // zero, and then stops with publishing.
            timeText.setText("10'00\"");
            stopRecording(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Elapsed seconds are rounded. With a total of 600000 and millisUntilFinished = 534600, (65400 / 1000)
            // rounds to 65, shown as 01'05".
            int elapsedSeconds = Math.round((totalMillis - millisUntilFinished) / 1000f);
            int min = elapsedSeconds / 60;
            int sec = elapsedSeconds % 60;
            timeText.setText(String.format("%02d'%02d\"", min, sec));
        }
    }

    /**
     * Connects only when the pen was not already connected. The 30-second message 1 on
     * connectHandler serves as the connection timeout, handled in handleMessage. The adapter is
     * bound to pageViewList in both cases.
     */
    private void startConnect() {
        if (!mIsConnect) {
            VPenHelper.getInstance().getPenComm().reset();
            BLEDevice device = new BLEDevice();
            device.mac = mMac;
            device.userId = mUserId;
            showLoadingRes(R.string.vpen_blue_start_connect);
            if (connectHandler.hasMessages(1)) {
                connectHandler.removeMessages(1);
            }
            // The timeout is scheduled before connect, so a failure callback during connect finds
            // it and removes it.
            connectHandler.sendEmptyMessageDelayed(1, 30 * 1000);
            boolean success = VPenHelper.getInstance().connect(device);
            if (!success) {
                showConnectFailDialog();
            }
        }
        dotAdapter.setNewData(pageViewList);
        recyclerView.setAdapter(dotAdapter);
    }

    /**
     * The frame thread starts before the encoder surface exists; run() polls until recordSurface
     * is set. If prepare fails, recording is cleared, which ends that thread, and the fragment
     * closes. Each recording overwrites tmp.mp4 in videoDir.
     */
    private void startRecording() {
        if (recording) {
            return;
        }
        recording = true;

        int[] videoSize = getVideoSize();
        drawRect = new Rect(0, 0, videoSize[0], videoSize[1]);
        Thread t = new Thread(this);
        t.start();

        screenRecorder = new MediaUtils();
        screenRecorder.setWidth(videoSize[0]);
        screenRecorder.setHeight(videoSize[1]);
        screenRecorder.setListener(this);

        File file = new File(videoDir, "tmp.mp4");
        if (file.exists()) {
            file.delete();
        }
        videoPath = file.getPath();
        screenRecorder.setOutputPath(videoPath);
        try {
            screenRecorder.prepare();
            recordSurface = screenRecorder.getSurface();
        } catch (Exception e) {
            showLongToast(R.string.class_recorder_err_failed);
            recording = false;
            finishCurrent();
            return;
        }

        // recordStartTime is measured just after the timer starts, and stopRecording later
        // subtracts it to get videoDuration.
        recordTimer = new RecordCountDownTimer(10 * 60 * 1000, 1000);
        recordTimer.start();
        recordStartTime = SystemClock.uptimeMillis();
        dotIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Sync callbacks can arrive off the main thread, so the UI work is posted to the list's
     * thread; a completed sync goes on to startConnect.
     */
    @Override
    public void onComplete() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();

                startConnect();
            }
        });
    }

    @Override
    public void onFailed() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        });
    }

    private VPenDataBridgeHelper dotRecorder;

    /**
     * Saves the mode chosen through the bridge; onOnlineDot relays dots only while it is 1.
     */
    @Override
    public void onStatusChanged(int which) {
        mode = which;
    }

    /**
     * Starts the multicast bridge as the current user; onActivityCreated calls this only when the
     * pen was not already connected.
     */
    private void initDotRecorder() {
        dotRecorder = new VPenDataBridgeHelper();
        dotRecorder.setUserId(getCurrentUserId());
        dotRecorder.setListener(this);
        dotRecorder.startMulticast();
    }

    private int mode;


    /**
     * The dialog is built once and reused, and a second request while it is showing is ignored.
     * Yes stops and publishes while writing, and otherwise just closes the fragment; No only
     * dismisses.
     */
    private void confirmStopRecording() {
        if (confirmDialog == null) {
            confirmDialog = UIAction.createCommonDialog(getActivity());
            confirmDialog.setMaxProgress(R.string.class_recorder_confirm_title);
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (writing) {
                        writing = false;
                        stopRecording(true);
                    } else {
                        finishCurrent();
                    }

                }
            });
            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), null);
        }
        if (confirmDialog.isShowing()) {
            return;
        }
        confirmDialog.show();
    }

    /**
     * Cancels a pending timeout and its progress dialog before showing the reusable retry dialog.
     * Retrying reconnects and re-arms a single 30-second timeout.
     */
    private void showConnectFailDialog() {
        if (connectHandler.hasMessages(1)) {
            dismissProgress();
            connectHandler.removeMessages(1);
        }
        if (bindFailDialog == null) {
            bindFailDialog = UIAction.createCommonDialog(getActivity());
            bindFailDialog.setMaxProgress(R.string.text_bind_vpen_fail);
            bindFailDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    connectPen();
                    showLoadingRes(R.string.vpen_blue_start_connect);
                    // Removing before sending keeps at most one timeout message queued.
                    connectHandler.removeMessages(1);
                    connectHandler.sendEmptyMessageDelayed(1, 30 * 1000);
                }
            });
            bindFailDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), null);
        }
        if (bindFailDialog.isShowing()) {
            return;
        }
        bindFailDialog.show();
    }

    /**
     * Both connectHandler and publishHandler use this callback. Only message 1, the connection
     * timeout, is acted on; Runnables posted through publishHandler run directly and never reach
     * here.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // connection timed out
        if (msg.what == 1) {
            dismissProgress();
            showConnectFailDialog();
        }
        return false;
    }

    /**
     * Everything that needs the activity's window or the adapter from onViewCreated runs here:
     * measuring offsets, registering the pen listener, connecting, and creating the video folder.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        connectHandler = new Handler(this);
        if (MGApp.getInstance().bleService != null) {
            penManager = MGApp.getInstance().bleService.getPenConnector();
        }
        // contentLeft ends as the content view's left edge plus 2 dp. contentTop ends as the title
        // bar height plus the status bar height, which replaces the value read just before it.
        contentLeft = getActivity().getWindow().findViewById(Window.ID_ANDROID_CONTENT).getLeft();
        contentLeft = (int) (contentLeft + 2 * getActivity().getResources().getDisplayMetrics().density);
        contentTop = getActivity().getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
        contentTop = (int) (AppResources.getResources().getDimension(R.dimen.title_bar_height) + KeyboardUtils.getStatusBarHeight(getActivity()));
        screenWidth = KeyboardUtils.getScreenWidth(getActivity());
        screenHeight = KeyboardUtils.getScreenHeight(getActivity());
        if (StringUtil.isEmpty(mMac)) {
            return;
        }
        VPenHelper.getInstance().addListener(connectCallback);
        // When already connected, the dot relay set-up is skipped.
        publishHandler = new Handler(this);
        startConnect();

        if (!mIsConnect) {
            initDotRecorder();
        }

        // Videos go into a per-user videorecord folder, and the no-media marker file is created in
        // it.
        File sdCardClassTreeDir = MGApp.getSdCardClassTreeDir();
        videoDir = new File(sdCardClassTreeDir, String.format("%s/videorecord", getCurrentUserId()));
        videoDir.mkdirs();
        FileUtil.createNoMediaFile(videoDir);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Landscape orientation and fullscreen are requested before super.onCreate, ahead of the
        // view being created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Teardown asks penManager for downloadPages and drops its callback, unregisters the pen
        // listener, and releases every page view. It then cancels cache reads, disconnects the pen
        // and the relay, and stops the timer and recorders.
        super.onDestroyView();
        if (penManager != null) {
            penManager.downloadPages(mUserId, mMac, String.valueOf(penPage), "0");
            penManager.setCallback(null);
        }
        if (actionMenu != null) {
            actionMenu.dismiss();
        }
        VPenHelper.getInstance().removeListener(connectCallback);
        pageViews.clear();
        for (DrawViewWrapper wrapper : pageViewList) {
            wrapper.release();
        }
        pageViewList.clear();
        MGApp.getInstance().loadingDialog = null;
        PenDataCache.getInstance().cancelPendingReads();
        VPenHelper.getInstance().disconnect();

        if (dotRecorder != null) {
            dotRecorder.disconnect();
            dotRecorder.release();
            dotRecorder = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        if (recorderErrorDialog != null) {
            if (recorderErrorDialog.isShowing()) {
                recorderErrorDialog.dismiss();
            }
            recorderErrorDialog = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }

        // Stops the encoder without publishing. If a stop is already under way this returns at
        // once, so the publish step still relies on its own isAdded checks.
        stopRecording(false);
        recording = false;
        recordSurface = null;
        // Clears the delayed publish Runnable so it cannot start an activity after the view is
        // gone.
        if (publishHandler != null) {
            publishHandler.removeCallbacksAndMessages(null);
        }
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            exitDialog = null;
        }
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
        if (bindFailDialog != null) {
            if (bindFailDialog.isShowing()) {
                bindFailDialog.dismiss();
            }
            bindFailDialog = null;
        }

    }

    /**
     * The on-screen stop button goes through the same confirmation as the pen's end zone.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.stop:
                confirmStopRecording();
                break;
        }
        super.onClick(v);
    }

    /**
     * The screen stays on only between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * A recorder error stops without publishing and shows a dialog that cannot be cancelled; its
     * OK button closes the fragment.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        FileLogger.error("DisplayVPenDataFragment", String.format("onError(%d,%d)", what, extra));
        stopRecording(false);
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        recorderErrorDialog = UIAction.createCommonDialog(getActivity());
        UIAction.configureNonCancelable(recorderErrorDialog);
        recorderErrorDialog.setMaxProgress(R.string.class_recorder_err_failed);
        recorderErrorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishCurrent();
            }
        });
        recorderErrorDialog.show();
    }

    /**
     * Body of the frame thread. While the surface is unset it polls every 5 ms; once set, each
     * pass takes the RecyclerView's drawing cache and draws it into the video. The loop ends once
     * recording becomes false.
     */
    @Override
    public void run() {
        while (recording) {
            Surface surface = recordSurface;
            if (surface != null) {
                recyclerView.setDrawingCacheEnabled(true);
                final Bitmap view = recyclerView.getDrawingCache(false);
                drawFrame(view);
            } else {
                SystemClock.sleep(5);
            }
        }
    }

    /**
     * Scales the bitmap into drawRect on the encoder surface. Errors are printed and the frame is
     * skipped, and the canvas is posted only if locking succeeded.
     */
    private void drawFrame(Bitmap bitmap) {
        if (!recording) {
            return;
        }
        Canvas canvas = null;
        try {
            canvas = recordSurface.lockCanvas(null);
            canvas.drawBitmap(bitmap, null, drawRect, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                try {
                    recordSurface.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronized together with the stopping flag, so concurrent callers from the timer, dialogs,
     * errors and teardown run it at most once. publishVideo is stored before the encoder stops so
     * the completion callback sees it.
     */
    private synchronized void stopRecording(boolean prepareToPublish) {
        // avoid stop twice
        if (stopping) {
            return;
        }
        stopping = true;
        recording = false;
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        publishVideo = prepareToPublish;
        MediaUtils mr = screenRecorder;
        if (mr != null) {
            mr.stop();
            if (prepareToPublish) {
                // Duration comes from uptime; for example, a stop 65400 ms after recordStartTime
                // gives 65400.
                videoDuration = SystemClock.uptimeMillis() - recordStartTime;
                showLoadingWithId(R.string.class_recorder_saving_video, false);
            }
        }
    }

    /**
     * Publishes only for a stop that asked for it while the fragment is still attached. The
     * one-second delayed post goes through publishHandler so onDestroyView can cancel it. The
     * intent carries the video path, its duration and the current group's details.
     */
    @Override
    public void onScreenRecordComplete() {
        if (!publishVideo) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        publishHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                Intent i = PublishMessage.createIntentWithMessageType(getActivity(),
                        GroupSessionFacade.getGroupId(),
                        GroupSessionFacade.getGroupNumber(),
                        GroupSessionFacade.getGroupName(),
                        GroupSessionFacade.getGroupType(),
                        "1074");
                i.putExtra("video_path", videoPath);
                i.putExtra("time", videoDuration);
                i.putExtra("landscape", true);
                i.putExtra("landscape", true);
                i.putExtra("group_type", GroupSessionFacade.getGroupType());
                startActivityAndFinish(i);
            }
        }, 1000);

    }


    /**
     * Reads the real display height through reflection on Display.getRealMetrics. It returns 0
     * when there is no WindowManager or the call fails, and getVideoSize then keeps the regular
     * metrics.
     */
    public int getRealHeight() {
        WindowManager windowManager =
                (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        Class c;
        try {
            c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            return dm.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Width counterpart of getRealHeight, with the same 0 result on failure.
     */
    public int getRealWidth() {
        WindowManager windowManager =
                (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        Class c;
        try {
            c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            return dm.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds the adapter and finds the views here, because startConnect in onActivityCreated binds
     * this adapter and the dot callbacks write to these views.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.vpen_item_text);
        UIAction.setRightImageButton(view, R.drawable.ic_more, this);
        timeText = (TextView) view.findViewById(R.id.time);
        dotIndicator = (ImageView) view.findViewById(R.id.vpen_dot);
        penImage = (ImageView) view.findViewById(R.id.vpen);
        penImage.setImageResource(R.drawable.vpen_blank);
        dotAdapter = new PageAdapter();
        setupLinearLayoutManager();
        dotAdapter.setHasStableIds(true);
        dotAdapter.setEnableLoadMore(true);
        dotAdapter.setOnLoadMoreListener(this, recyclerView);
        dotAdapter.setOnItemClickListener(this);
        dotIndicator.setVisibility(View.INVISIBLE);
        timeText.setText(R.string.vpen_wait_start);
        View stop = view.findViewById(R.id.stop);
        stop.setOnClickListener(this);
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

    }

    @Override
    public void onLoadMoreRequested() {

    }

    private MessageDialog bindFailDialog;

    /**
     * Builds the intent that hosts this fragment, injecting cardId, mac, userId and flag for the
     * SimpleAutowire fields. The flag must not be null, because mIsConnect is unboxed.
     */
    public static Intent newIntent(Context context, String cardId, String mac, String userId, Boolean flag) {
        Intent intent = TitleBarFragment.newNormalIntent(context, VcVPenDataRecordFragment.class);
        NormalActivity.setNormalActivity(intent);
        ArgumentInjector.injectIntent(intent, VcVPenDataRecordFragment.class, cardId, mac, userId, flag);
        return intent;
    }

    /**
     * Shows each page wrapper inside the display_item layout and moves the wrapper's one view into
     * the row that binds it.
     */
    private class PageAdapter extends BaseQuickAdapter<DrawViewWrapper, BaseViewHolder> {

        PageAdapter() {
            super(R.layout.display_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, DrawViewWrapper item) {
            // The list's tag works as a one-time marker so the background is set only on the first
            // bind.
            if (recyclerView.getTag() == null) {
                recyclerView.setTag(true);
                recyclerView.setBackgroundResource(R.color.bg_content);
            }
            ImageView imageView = helper.getView(R.id.bookBgImageView);
            imageView.setImageResource(R.drawable.bg_content);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            // The background image takes the wrapper's view size, so each row matches its page.
            params.width = (int) item.getViewWidth();
            params.height = (int) item.getViewHeight();
            RelativeLayout rl = helper.getView(R.id.displayContainer);
            // Children without an id are removed so that only the layout's own views stay before
            // the page view is added.
            for (int i = 0; i < rl.getChildCount(); i++) {
                View childAt = rl.getChildAt(i);
                if (childAt.getId() == -1) {
                    rl.removeView(childAt);
                }
            }
            // A page view can have only one parent. A view attached elsewhere is detached first; a
            // view already in this container is just redrawn.
            if (item.view.getParent() != rl) {
                if (item.view.getParent() != null) {
                    ((ViewGroup) item.view.getParent()).removeView(item.view);
                }
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params1.addRule(RelativeLayout.CENTER_IN_PARENT);
                rl.addView(item.view, params1);
            } else {
                item.view.invalidate();
            }
        }
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected int popFragment() {
        return R.layout.vc_vpen_record_recycle_view;
    }

    /**
     * Does nothing without a card id. Otherwise it sends an unbind request with status "d" and a
     * progress dialog, and the result comes back through handleResponse.
     */
    private void unbindPen() {
        String cardId = mCardId;
        if (StringUtil.isEmpty(cardId)) {
            return;
        }
        ensureHandler();
        BandRequest req = new BandRequest();
        BandRequest.CardInfo cardInfo = new BandRequest.CardInfo();
        cardInfo.id = cardId;
        cardInfo.status = "d";
        req.card = cardInfo;
        showLoadingWithId(R.string.submitting_data, false);
        BandLogic logic = new BandLogic(getActivity().getApplicationContext());
        logic.unbindBand(req, new WeakRefResponseListener(this));
    }

    /**
     * Always consumes back and builds a new dialog each time. Yes stops without publishing and
     * closes the fragment.
     */
    @Override
    public boolean onBackPressed() {
        exitDialog = UIAction.createCommonDialog(getActivity());
        exitDialog.setMaxProgress(R.string.class_recorder_exit_confirm_msg);
        exitDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopRecording(false);
                finishCurrent();
            }
        });
        exitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), null);
        exitDialog.show();
        return true;
    }

    @Override
    public void onActionSheetItemClick(ActionSheet actionSheet, ActionSheet.ActionSheetItem actionSheetItem) {
        unbindPen();
    }

    /**
     * Responses after detach are ignored. The matching request id dismisses progress, disconnects
     * BleManager, broadcasts "base_info_chang" locally, and finishes with that intent as the
     * result.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 12033:
                dismissProgress();
                showShortToast(R.string.unbind_toast);
                BleManager.getInstance().disconnect();
                Intent intent1 = new Intent("base_info_chang");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent1);
                setResultAndFinish(intent1);
                break;
            default:
                super.handleResponse(response);
        }

    }

    /**
     * The menu is built on first use with a single item, so any item click leads to unbindPen.
     */
    @Override
    protected void onRightImageClicked(View v, int id) {
        super.onRightImageClicked(v, id);
        if (actionMenu == null) {
            actionMenu = new ActionSheet(getActivity());
            actionMenu.setListener(this);
            actionMenu.addItem(1, R.string.unbind_name);
        }
        actionMenu.show();
    }
}
