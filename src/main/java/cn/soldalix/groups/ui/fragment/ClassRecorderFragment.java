/*
 * Records a video of a pager of images with freehand drawing on top, then hands the file to a
 * publish screen. After a start tip or a permission dialog, a five-step countdown on uiHandler
 * leads to startRecording. startRecording starts a background loop that copies the pager's drawing
 * cache onto the encoder input surface from MediaUtils, while a ten-minute timer updates the clock
 * and warns near the end. The volatile recording flag links the UI thread and that loop, and the
 * stopped flag makes stopRecording run once. When the recorder reports completion and the video
 * was kept, a publish intent carries its path and duration, and this screen closes.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.MediaUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.DoodleView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 课堂录屏
 */
@FragmentName("ClassRecorderFragment")
public class ClassRecorderFragment extends BaseFragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener, Selectable, Runnable,
        MediaRecorder.OnErrorListener, MediaUtils.ScreenRecorderListener {

    /* 是否是横屏 */
    private boolean isLandscape;

    /**
     * Pager adapter that keeps one inflated page per index for the life of the adapter, so a
     * page's doodle layer is the same view each time it comes back into range. Pen color and width
     * are stored here and applied to each page, new or existing.
     */
    private class PreviewPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private ArrayList<View> itemViews;
        private ArrayList<String> imagePaths;
        private int penColor;
        private float strokeWidth;

        public PreviewPagerAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
        }

        /**
         * Grows itemViews up to the given index, inflating every missing page in order. Example:
         * with 1 cached page and position 3, pages 1, 2 and 3 are inflated and added, and page 3
         * is returned. Each new page takes the current penColor and strokeWidth.
         */
        private View createItemView(ViewGroup container, int position) {
            if (itemViews == null) {
                itemViews = new ArrayList<View>();
            }
            if (itemViews.size() <= position) {
                int length = itemViews.size();
                for (int i = length; i <= position; i++) {
                    View itemView = inflater.inflate(R.layout.class_recorder_pager_item, container, false);
                    PageHolder holder = new PageHolder();
                    holder.imageView = (ImageView) itemView.findViewById(R.id.image);
                    holder.doodleView = (DoodleView) itemView.findViewById(R.id.doodle);
                    holder.doodleView.setColor(penColor);
                    holder.doodleView.setStrokeWidth(strokeWidth);
                    itemView.setTag(holder);
                    itemViews.add(itemView);
                }
            }

            return itemViews.get(position);
        }

        /**
         * Only valid for indexes the pager has already instantiated, since the list is created and
         * filled lazily in createItemView.
         */
        public View getItemView(int position) {
            return itemViews.get(position);
        }

        /**
         * Stores the width for pages inflated later and pushes it to every cached page at once.
         */
        public void setStrokeWidth(float w) {
            this.strokeWidth = w;
            if (itemViews != null && !itemViews.isEmpty()) {
                for (View v : itemViews) {
                    PageHolder holder = (PageHolder) v.getTag();
                    holder.doodleView.setStrokeWidth(w);
                }
            }
        }

        public void setImagePaths(ArrayList<String> imagePaths) {
            this.imagePaths = imagePaths;
        }

        /**
         * Same pattern as setStrokeWidth: remembers the color for future pages and applies it to
         * cached ones.
         */
        public void setColor(int color) {
            this.penColor = color;
            if (itemViews != null && !itemViews.isEmpty()) {
                for (View v : itemViews) {
                    PageHolder holder = (PageHolder) v.getTag();
                    holder.doodleView.setColor(color);
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view stays in the container and in itemViews. Only the pending image load
            // is cancelled and the bitmap dropped, so the doodle layer is left as it was.
            View itemView = (View) object;
            PageHolder holder = (PageHolder) itemView.getTag();
            ImageLoaderUtils.cancelDisplayTask(holder.imageView);
            holder.imageView.setImageBitmap(null);
        }

        @Override
        public int getCount() {
            return imagePaths != null ? imagePaths.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = createItemView(container, position);
            // A cached page that was never removed from the container still has a parent, so
            // adding it again is skipped.
            if (itemView.getParent() == null) {
                container.addView(itemView);
            }
            PageHolder holder = (PageHolder) itemView.getTag();

            // The image is loaded again each time the page comes into range, because destroyItem
            // cleared it.
            ImageLoaderUtils.displayImageWithoutOptions(holder.imageView, imagePaths.get(position));
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity is the
            // match.
            return view == object;
        }

        public class PageHolder {
            public ImageView imageView;
            public DoodleView doodleView;
        }
    }

    /**
     * Image paths from the launch arguments; null or fewer than two entries hide the prev/next
     * controls.
     */
    private ArrayList<String> imagePaths;
    /* 视频录音时间 */
    private TextView timeText;
    /* 选中的画笔 */
    private int selectedPen;
    /* 圆点图片 */
    private ImageView pauseOrResumeView;
    /* 点击后的动态滚动的笔layout */
    private LinearLayout penLayout;
    /* 颜色 */
    private LinearLayout colorsLayout;
    /* 选中的颜色 */
    private int selectedColor;
    /* 更多图片 */
    private ImageView moreButton;
    /* 点击后的动态滚动的笔各种颜色layout */
    private View morePanel;
    /* 笔动态滚动的高度值 */
    private float penTranslationY;
    /* 笔覆盖的録像图层 */
    private View maskView;
    /**
     * Ten-minute timer that drives the clock text and the end-of-time warnings; it is created and
     * started in startRecording.
     */
    private RecordCountDownTimer recordTimer;
    /* 停止录制确认 */
    private MessageDialog stopDialog;
    /* 图片展开的viewpager */
    private ViewPager viewPager;

    private PreviewPagerAdapter pagerAdapter;
    /* 前一个按钮 */
    private ImageView prevButton;
    /* 后一个按钮 */
    private ImageView nextButton;
    /**
     * Target rectangle on the encoder surface, sized from getPreviewSize; each frame bitmap is
     * scaled into it.
     */
    private Rect previewRect;

    /**
     * Encoder input surface from MediaUtils; the frame loop polls while it is null.
     */
    private Surface previewSurface;
    /**
     * Read by the frame thread in run(), hence volatile. It is set true by beginRecording and
     * cleared by stopRecording or a failed prepare.
     */
    private volatile boolean recording;
    private MessageDialog errorDialog;
    private File videoDir;
    private String videoPath;
    private MessageDialog startDialog;
    private MessageDialog hideDialog;
    private MessageDialog exitDialog;
    /**
     * Set by the first stopRecording call; every later call returns at once.
     */
    private boolean stopped;
    private View touchView;
    private Animation countDownAnimation;
    private ImageView countDownTextView;
    private MediaUtils videoRecorder;
    /**
     * Created per countdown with CountdownHandler. Message 1 is a countdown step, 2 the one-minute
     * toast, and 3 the seconds-left toast with the count in arg1.
     */
    private Handler uiHandler;
    /**
     * Uptime at recording start, used to compute videoDuration in milliseconds.
     */
    private long startTime;
    /**
     * Whether the stop asked to keep the video; onScreenRecordComplete publishes only when true.
     */
    private boolean videoSaved;
    /**
     * Steps left in the start countdown, from 5 down to 0.
     */
    private int countDownValue;
    private View countDownBgView;
    /**
     * Set when beginRecording is asked to continue; onResume then starts the countdown.
     */
    private boolean pendingResume;
    private long videoDuration;
    private String groupType;
    private String messageType;
    private String chapterInfoText;

    private android.media.MediaRecorder mediaRecorder;

    @Override
    public boolean onBackPressed() {
        // Back is always consumed and confirmation is asked. Yes discards the recording without
        // saving and closes the screen; no only dismisses the dialog.
        exitDialog = UIAction.createCommonDialog(getActivity());
        exitDialog.setMaxProgress(R.string.class_recorder_exit_confirm_msg);
        exitDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
                new DialogInterface.OnClickListener() {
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
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.class_recorder, container, false);
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a usable storage card the screen closes at once.
        if (!Utility.checkSdcardAvailable(getActivity())) {
            finishCurrent();
            return;
        }

        String userId = getCurrentUserId();
        // With no current user, setup stops here before the adapter is created.
        if (StringUtils.isEmptyString(userId)) {
            return;
        }
        File externalDir = MGApp.getSdCardClassTreeDir();
        // Per-user folder under the class-tree storage directory, for example
        // "<dir>/<userId>/videorecord"; mkdirs leaves an existing folder as it is.
        videoDir = new File(externalDir, String.format("%s/videorecord", userId));
        videoDir.mkdirs();
        FileUtil.createNoMediaFile(videoDir);

        // The adapter must exist before selectColor and selectPen, so their values reach it; both
        // return before touching the adapter while it is null.
        pagerAdapter = new PreviewPagerAdapter(getActivity());

        selectColor(R.id.red);
        selectPen(R.id.pen_1, false);
        pagerAdapter.setImagePaths(imagePaths);
        viewPager.setAdapter(pagerAdapter);

        timeText.setText("00'00\"");

        selectColor(R.id.red);
        if (prevButton != null) {
            prevButton.setImageResource(R.drawable.ic_class_recorder_prev_disabled);
        }

        // 延时后检查录制权限，再开始录制
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the 200 ms delay, so each step checks
                // isAdded before touching the activity.
                if (!isAdded()) {
                    return;
                }
                // Without permission, a dialog is shown whose button retries through
                // tryStartRecording.
                if (!MediaUtils.isRecordPermissionGranted()) {
                    showPermissionTip();
                    return;
                }
                if (!isAdded()) {
                    return;
                }
                tryStartRecording();
            }
        }, 200);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.more) {
            // The more button toggles the pen/color panel together with the mask behind it, and
            // swaps its arrow icon to match.
            if (morePanel.getVisibility() == View.VISIBLE) {
                morePanel.setVisibility(View.GONE);
                maskView.setVisibility(View.GONE);
                moreButton.setImageResource(R.drawable.ic_class_recorder_more_down);
            } else {
                morePanel.setVisibility(View.VISIBLE);
                maskView.setVisibility(View.VISIBLE);
                moreButton.setImageResource(R.drawable.ic_class_recorder_more_up);
            }
        } else if (viewId == R.id.red || viewId == R.id.yellow || viewId == R.id.blue || viewId == R.id.green) {
            selectColor(viewId);
        } else if (viewId == R.id.pause_or_resume) {
            pauseOrResume();
        } else if (viewId == R.id.stop) {
            // The stop dialog is built once and reused. Confirming cancels the timer so the clock
            // stops ticking, then stops with saving.
            if (stopDialog == null) {
                stopDialog = UIAction.createCommonDialog(getActivity());
                stopDialog.setMaxProgress(R.string.class_recorder_confirm_title);
                stopDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
                stopDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (recordTimer != null) {
                                    recordTimer.cancel();
                                }
                                stopRecording(true);
                            }
                        });

            }
            stopDialog.show();
        } else if (viewId == R.id.pen_1 || viewId == R.id.pen_2 ||
                viewId == R.id.pen_3 || viewId == R.id.pen_4) {
            selectPen(viewId, true);
        } else if (viewId == R.id.prev) {
            int index = viewPager.getCurrentItem();
            // Prev and next clamp at the first and last page; the jump is not animated and closes
            // the more panel.
            if (index <= 0) {
                return;
            }
            viewPager.setCurrentItem(index - 1, false);
            hideMorePanel();
        } else if (viewId == R.id.next) {
            int index = viewPager.getCurrentItem();
            int count = pagerAdapter.getCount();
            if (index >= count - 1) {
                return;
            }
            viewPager.setCurrentItem(index + 1, false);
            hideMorePanel();
        } else if (viewId == R.id.mask) {
            hideMorePanel();
        } else if (viewId == R.id.clear_canvas) {
            // Clears only the doodle layer of the page currently shown, found through the
            // adapter's cached page view.
            if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
                return;
            }
            View pageView = pagerAdapter.getItemView(viewPager.getCurrentItem());
            DoodleView doodleView = (DoodleView) pageView.findViewById(R.id.doodle);
            doodleView.clear();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads orientation, image paths, group and message type, and optional chapter text;
        // without arguments all stay null or false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            isLandscape = bundle.getBoolean("landscape", false);
            imagePaths = bundle.getStringArrayList("image_paths");
            this.groupType = bundle.getString("group_type");
            this.messageType = bundle.getString("message_type");

            if(bundle.containsKey("chapter_info_text")){
                this.chapterInfoText = bundle.getString("chapter_info_text");
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases everything tied to the view: the timer, every dialog, the recording, and the
        // handler's queue.
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        if (startDialog != null) {
            if (startDialog.isShowing()) {
                startDialog.dismiss();
            }
            startDialog = null;
        }
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            exitDialog = null;
        }
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
        }
        if (hideDialog != null) {
            if (hideDialog.isShowing()) {
                hideDialog.dismiss();
            }
            hideDialog = null;
        }
        // Ends the frame loop through the recording flag. If a save was already requested, stopped
        // makes this return at once, so the save choice holds.
        stopRecording(false);
        if (null != mediaRecorder) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
        recording = false;
        if (viewPager != null) {
            viewPager.destroyDrawingCache();
        }
        previewSurface = null;
        if (stopDialog != null) {
            if (stopDialog.isShowing()) {
                stopDialog.dismiss();
            }
            stopDialog = null;
        }
        // Drops pending countdown steps, warning toasts and the delayed publish step, none of
        // which should run without a view.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Logs the recorder error, stops without saving and shows a non-cancelable dialog whose OK
        // closes the screen.
        FileLogger.error("ClassRecorderFragment", String.format("onError(%d,%d)", what, extra));
        stopRecording(false);
        if (null != mediaRecorder) {
            mediaRecorder.release();
            mediaRecorder = null;
        }

        errorDialog = UIAction.createCommonDialog(getActivity());
        UIAction.configureNonCancelable(errorDialog);
        errorDialog.setMaxProgress(R.string.class_recorder_err_failed);
        errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishCurrent();
                    }
                });
        errorDialog.show();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The arrow buttons exist only with two or more images.
        if (prevButton == null || nextButton == null) {
            return;
        }
        // Example with three pages: position 0 shows prev disabled and next enabled; position 2
        // shows prev enabled and next disabled.
        prevButton.setImageResource(position > 0 ? R.drawable.ic_class_recorder_prev
                : R.drawable.ic_class_recorder_prev_disabled);
        nextButton.setImageResource(position < (pagerAdapter.getCount() - 1)
                ? R.drawable.ic_class_recorder_next : R.drawable.ic_class_recorder_next_disabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The deferred countdown from beginRecording(true) runs once the fragment is resumed.
        if (pendingResume) {
            pendingResume = false;
            startCountDown();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen stays on while the fragment is started; onStop clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = (ViewPager) view.findViewById(R.id.images);
        viewPager.addOnPageChangeListener(this);

        // Landscape requests go through setAdaptiveOrientation before the controls are bound.
        if (isLandscape) {
            UIAction.setAdaptiveOrientation(getActivity());
        }

        timeText = (TextView) view.findViewById(R.id.time);
        view.findViewById(R.id.more).setOnClickListener(this);
        moreButton = (ImageView) view.findViewById(R.id.more);

        morePanel = view.findViewById(R.id.more_panel);
        pauseOrResumeView = (ImageView) view.findViewById(R.id.pause_or_resume);
        pauseOrResumeView.setOnClickListener(this);
        view.findViewById(R.id.clear_canvas).setOnClickListener(this);
        view.findViewById(R.id.stop).setOnClickListener(this);
        colorsLayout = (LinearLayout) view.findViewById(R.id.colors);
        view.findViewById(R.id.red).setOnClickListener(this);
        view.findViewById(R.id.yellow).setOnClickListener(this);
        view.findViewById(R.id.green).setOnClickListener(this);
        view.findViewById(R.id.blue).setOnClickListener(this);
        penLayout = (LinearLayout) view.findViewById(R.id.pen_layout);
        view.findViewById(R.id.pen_1).setOnClickListener(this);
        view.findViewById(R.id.pen_2).setOnClickListener(this);
        view.findViewById(R.id.pen_3).setOnClickListener(this);
        view.findViewById(R.id.pen_4).setOnClickListener(this);
        countDownBgView = view.findViewById(R.id.count_down_bg);
        countDownTextView = (ImageView) view.findViewById(R.id.count_down_text);
        touchView = view.findViewById(R.id.touch);
        // A clickable float panel takes touches on its area, so they do not reach the pager and
        // doodle layer beneath.
        view.findViewById(R.id.float_panel).setClickable(true);
        // With fewer than two images the prev/next group is hidden, and prevButton and nextButton
        // stay null.
        if (imagePaths == null || imagePaths.size() < 2) {
            view.findViewById(R.id.prev_or_next).setVisibility(View.GONE);
        } else {
            prevButton = (ImageView) view.findViewById(R.id.prev);
            prevButton.setOnClickListener(this);

            nextButton = (ImageView) view.findViewById(R.id.next);
            nextButton.setOnClickListener(this);
        }
        maskView = view.findViewById(R.id.mask);
        maskView.setOnClickListener(this);
    }

    /**
     * Counts elapsed seconds for the clock and queues warning messages to uiHandler in the last
     * minute.
     */
    private class RecordCountDownTimer extends CountDownTimer {

        private long totalMillis;

        public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalMillis = millisInFuture;
        }

        @Override
        public void onFinish() {
            // Writes the full ten minutes, matching the 10 * 60 * 1000 ms the timer is created
            // with, and stops with saving.
            timeText.setText("10'00\"");
            stopRecording(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Elapsed whole seconds, rounded. Example: with 600000 ms total and 5000 ms left, p is
            // 595, which shows 09'55".
            int p = Math.round((totalMillis - millisUntilFinished) / 1000f);
            int minutes = p / 60;
            int second = p % 60;
            String text = String.format("%02d'%02d\"", minutes, second);
            timeText.setText(text);

            // In minute 9, second 0 posts message 2 (one minute left), and seconds 50 to 59 post
            // message 3 with the seconds remaining; for example, second 55 sends arg1 = 5.
            if (minutes == 9) {
                if (second == 0) {
                    uiHandler.sendEmptyMessage(2);
                } else {
                    if (second >= 60 - 10) {
                        Message m = uiHandler.obtainMessage(3, 60 - second, 0);
                        m.sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * 获取屏幕的高
     */
    public int popFragment() {
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null)
            return 0;
        Display realDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        // getRealMetrics is called through reflection and gives the full physical display size,
        // unlike getDisplayMetrics. Any exception gives 0, which getPreviewSize treats as unknown.
        try {
            Class<?> displayClazz = Class.forName("android.view.Display");
            Method getRealMetrics = displayClazz.getMethod("getRealMetrics", DisplayMetrics.class);
            getRealMetrics.invoke(realDisplay, realDisplayMetrics);

            return realDisplayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
         return 0;
    }

    /**
     * 获取屏幕的宽
     */
    public int finishActivity() {
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null)
            return 0;
        Display realDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        // Same reflective lookup as popFragment, but returns the width; 0 signals failure.
        try {
            Class<?> displayClazz = Class.forName("android.view.Display");
            Method getRealMetrics = displayClazz.getMethod("getRealMetrics", DisplayMetrics.class);
            getRealMetrics.invoke(realDisplay, realDisplayMetrics);

            return realDisplayMetrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private int[] getPreviewSize() {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The real display size wins over the resource metrics whenever a reflective lookup
        // returns non-zero.
        int realHeight = popFragment();
        int realWidth = finishActivity();
        if (realHeight != 0) {
            height = realHeight;
        }
        if (realWidth != 0) {
            width = realWidth;
        }
        int actualWidth, actualHeight;
        // Orients the size to the requested mode whatever the current rotation. Example: 1080 by
        // 2340 becomes {2340, 1080} in landscape and {1080, 2340} in portrait.
        if (isLandscape) {
            actualWidth = Math.max(width, height);
            actualHeight = Math.min(width, height);
        } else {
            actualWidth = Math.min(width, height);
            actualHeight = Math.max(width, height);
        }
        return new int[]{actualWidth, actualHeight};
    }

    /* 隐藏所有画笔颜色和颜色 */
    private void hideMorePanel() {
        // Does nothing when the panel is already hidden, so prev, next and mask taps can call it
        // freely.
        if (morePanel.getVisibility() == View.VISIBLE) {
            morePanel.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            moreButton.setImageResource(R.drawable.ic_class_recorder_more_down);
        }
    }

    @Override
    public void run() {
        // Runs on the thread started by startRecording and exits once recording is cleared. Each
        // pass snapshots the pager through its drawing cache and draws it to the encoder surface;
        // until prepare supplies the surface, it polls every 5 ms.
        while (recording) {
            if (previewSurface != null) {
                viewPager.setDrawingCacheEnabled(true);
                Bitmap bitmap  = viewPager.getDrawingCache(false);
                drawFrame(bitmap);
                // The cache is destroyed after each frame, so the next pass builds a fresh
                // snapshot of the current page and strokes.
                viewPager.destroyDrawingCache();
            } else {
                SystemClock.sleep(5);
            }
        }
    }

    private void drawFrame(Bitmap bitmap) {
        // Checked again because stopRecording may clear the flag on the UI thread after the loop
        // test.
        if (!recording) {
            return;
        }
        Canvas c = null;
        try {
            // The bitmap is scaled into previewRect, which matches the encoder size set in
            // startRecording. A failure is printed and that frame is skipped; the canvas is posted
            // only when the lock succeeded.
            c = previewSurface.lockCanvas(null);
            c.drawBitmap(bitmap, null, previewRect, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    previewSurface.unlockCanvasAndPost(c);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onScreenRecordComplete() {
        // Called by MediaUtils after recording finishes; a discarded video or a detached fragment
        // ends here.
        if (!videoSaved || !isAdded()) {
            return;
        }
        // After a 1 s delay, the publish screen is opened with the group details from the
        // arguments plus the video path, duration in milliseconds, orientation and chapter text,
        // and this screen finishes.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                Bundle bundle = getArguments();
                String groupId = bundle.getString("group_id");
                String groupNumber = bundle.getString("group_number");
                String groupName = bundle.getString("group_name");
                String groupType = bundle.getString("group_type");

                Intent intent = PublishMessage.createIntentWithMessageType(getActivity(),
                        groupId, groupNumber, groupName, groupType, "1074");
                intent.putExtra("video_path", videoPath);
                intent.putExtra("time", videoDuration);
                intent.putExtra("landscape", isLandscape);
                intent.putExtra("landscape", isLandscape);
                // Uses the field read in onCreate through ClassRecorderFragment.this, rather than
                // the local variable of the same name above.
                intent.putExtra("group_type", ClassRecorderFragment.this.groupType);
                intent.putExtra("message_type", messageType);
                intent.putExtra("chapter_info_text", chapterInfoText);

                startActivityAndFinish(intent);
            }
        }, 1000);
    }

    private class CountdownHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages that arrive after the fragment is detached are left unhandled.
            if (!isAdded()) {
                return false;
            }
            switch (msg.what) {
                case 1: {
                    // Countdown trace: the screen starts on image 5, and each message 1 lowers the
                    // value, showing 4, 3, 2 and 1 one second apart. The step that reaches 0 hides
                    // the overlay and calls startRecording, about five seconds after
                    // startCountDown.
                    countDownValue--;
                    if (countDownValue > 0) {
                        int resId;
                        switch (countDownValue) {
                            case 4:
                                resId = R.drawable.ic_class_recorder_count_down_4;
                                break;
                            case 3:
                                resId = R.drawable.ic_class_recorder_count_down_3;
                                break;
                            case 2:
                                resId = R.drawable.ic_class_recorder_count_down_2;
                                break;
                            default:
                                resId = R.drawable.ic_class_recorder_count_down_1;
                                break;
                        }
                        countDownAnimation.reset();
                        countDownTextView.setImageResource(resId);

                        // On the last visible step the text animation stops, and the background
                        // overlay runs its own animation instead.
                        if (countDownValue == 1) {
                            countDownTextView.clearAnimation();
                            Animation animation = AnimationUtils.loadAnimation(getActivity(),
                                    R.anim.class_recorder_count_down_bg);
                            countDownBgView.startAnimation(animation);
                        } else {
                            countDownTextView.startAnimation(countDownAnimation);
                        }

                        // Removing queued step messages before sending the next keeps only one
                        // step pending.
                        uiHandler.removeMessages(1);
                        uiHandler.sendEmptyMessageDelayed(1, 1000);
                    } else {
                        countDownBgView.setVisibility(View.GONE);
                        touchView.setVisibility(View.GONE);
                        startRecording();
                    }
                    return true;
                }
                case 2: {
                    showShortToast(R.string.class_recorder_1_minutes_left);
                    return true;
                }
                case 3: {
                    showShortToast(getString(R.string.class_recorder_several_seconds_left, msg.arg1));
                    return true;
                }
                default: {
                    return false;
                }
            }
        }
    }

    private void startRecording() {
        // The size comes from the real display, oriented by isLandscape, and serves both as the
        // frame target and as the encoder width and height.
        int[] dim = getPreviewSize();
        previewRect = new Rect(0, 0, dim[0], dim[1]);

        // The frame thread starts before the encoder is prepared; it idles until previewSurface is
        // set below.
        new Thread(this).start();

        videoRecorder = new MediaUtils();
        videoRecorder.setWidth(dim[0]);
        videoRecorder.setHeight(dim[1]);
        videoRecorder.setListener(this);
        // Each recording writes tmp.mp4 in the user's video folder; an earlier file there is
        // deleted first.
        File file = new File(videoDir, "tmp.mp4");
        if (file.exists()) {
            file.delete();
        }
        videoPath = file.getPath();
        videoRecorder.setOutputPath(videoPath);

        try {
            videoRecorder.prepare();
            previewSurface = videoRecorder.getInputSurface();
        } catch (Exception e) {
            showLongToast(R.string.class_recorder_err_failed);
            recording = false;
            finishCurrent();
            return;
        }

        // Ten minutes with one-second ticks.
        recordTimer = new RecordCountDownTimer(10 * 60 * 1000, 1000);
        recordTimer.start();

        // Taken after the encoder is prepared, so videoDuration counts from this point.
        startTime = SystemClock.uptimeMillis();
    }

    private void pauseOrResume() {

    }

    private void showStartDialog() {
        // Tip dialog without cancel. Both buttons start the countdown, and the second also stores
        // a per-user preference so tryStartRecording skips this dialog next time.
        startDialog = UIAction.createCommonDialog(getActivity());
        UIAction.configureNonCancelable(startDialog);
        startDialog.setMaxProgress(R.string.class_recorder_tip);
        startDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.class_recorder_act_start),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        beginRecording(false);
                    }
                });
        startDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.class_recorder_act_hide_from_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserPrefsCache.saveHideClassRecorderTip(getActivity(), getCurrentUserId(), true);
                        beginRecording(false);
                    }
                });
        startDialog.setMessageResId(1);
        startDialog.setIconResId(-1);
        startDialog.show();
    }

    private void showPermissionTip() {
        // The dialog's button goes to tryStartRecording, which shows the tip or begins the
        // countdown.
        hideDialog = UIAction.createPermissionErrorDialog(getActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tryStartRecording();
                    }
                });
        hideDialog.show();
    }

    private void tryStartRecording() {
        // Shows the tip unless this user chose to hide it.
        if (!UserPrefsCache.isHideClassRecorderTip(getActivity(), getCurrentUserId())) {
            showStartDialog();
        } else {
            beginRecording(false);
        }
    }

    /**
     * Each countdown builds a new uiHandler, which the recording timer and onScreenRecordComplete use later.
     * The touch view is made clickable so it takes touches until recording begins.
     */
    private void startCountDown() {
        // Begins on 5 with its image shown; the first step is queued one second after the text
        // animation starts.
        countDownValue = 5;
        touchView.setVisibility(View.VISIBLE);
        touchView.setClickable(true);
        countDownBgView.setVisibility(View.VISIBLE);
        countDownAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.class_recorder_count_down_text);
        countDownTextView.setImageResource(R.drawable.ic_class_recorder_count_down_5);

        uiHandler = new Handler(new CountdownHandler());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                countDownTextView.startAnimation(countDownAnimation);
                uiHandler.sendEmptyMessageDelayed(1, 1000);
            }
        });
    }

    private void selectPen(int newSelectedPen, boolean animate) {
        // Repeated taps on the current pen do nothing. The field starts at 0, so the first call
        // with pen_1 goes through.
        if (selectedPen == newSelectedPen) {
            return;
        }
        selectedPen = newSelectedPen;
        // penTranslationY is loaded from resources on first use; a value under 1 means it has not
        // been loaded yet.
        if (this.penTranslationY < 1) {
            this.penTranslationY = getResources().getDimension(R.dimen.class_recorder_pen_translation_y);
        }

        // The chosen pen sits at translation 0, and every other child of penLayout is shifted by
        // penTranslationY, so only the chosen one stands out. Views already in place are left
        // alone.
        int c = penLayout.getChildCount();
        for (int i = 0; i < c; i++) {
            View child = penLayout.getChildAt(i);
            float ty = ViewCompat.getTranslationY(child);
            if (child.getId() == newSelectedPen) {
                if (ty != 0) {
                    ViewCompat.setTranslationY(child, 0);
                }
            } else {
                if (ty != this.penTranslationY) {
                    ViewCompat.setTranslationY(child, this.penTranslationY);
                }
            }
        }
        // Before the adapter exists, only the pen buttons are updated.
        if (pagerAdapter == null) {
            return;
        }

        // Each pen id maps to its own width dimension; any other id uses pen_4's width.
        float w;
        if (newSelectedPen == R.id.pen_1) {
            w = getResources().getDimension(R.dimen.class_recorder_pen_1);
        } else if (newSelectedPen == R.id.pen_2) {
            w = getResources().getDimension(R.dimen.class_recorder_pen_2);
        } else if (newSelectedPen == R.id.pen_3) {
            w = getResources().getDimension(R.dimen.class_recorder_pen_3);
        } else {
            w = getResources().getDimension(R.dimen.class_recorder_pen_4);
        }
        // setStrokeWidth already updates cached pages; notifyDataSetChanged asks the pager to
        // refresh.
        pagerAdapter.setStrokeWidth(w);
        pagerAdapter.notifyDataSetChanged();
    }

    private void selectColor(int selectedColor) {
        // Same early return as selectPen. The matching child of colorsLayout is marked selected
        // and all others are cleared.
        if (this.selectedColor == selectedColor) {
            return;
        }
        this.selectedColor = selectedColor;

        int c = colorsLayout.getChildCount();
        for (int i = 0; i < c; i++) {
            View child = colorsLayout.getChildAt(i);
            if (child.getId() == selectedColor) {
                child.setSelected(true);
            } else {
                child.setSelected(false);
            }
        }

        if (pagerAdapter == null) {
            return;
        }

        // Maps the id to a fixed color int; any id other than red, yellow or blue takes the last
        // value.
        int color;
        if (selectedColor == R.id.red) {
            color = 0xFFFF3939;
        } else if (selectedColor == R.id.yellow) {
            color = 0xFFFFD200;
        } else if (selectedColor == R.id.blue) {
            color = 0xFF005AFF;
        } else {
            color = 0xFF0FEB5C;
        }

        pagerAdapter.setColor(color);
        pagerAdapter.notifyDataSetChanged();
    }

    private synchronized void beginRecording(boolean continueRecording) {
        // Synchronized with stopRecording. Setting recording first turns repeated taps or a
        // permission retry into no-ops while a countdown is under way.
        if (recording) {
            return;
        }
        recording = true;

        // With continueRecording the countdown waits for onResume; otherwise it starts now.
        if (continueRecording) {
            pendingResume = true;
        } else {
            startCountDown();
        }
    }

    /**
     * One-shot: the stopped flag makes every call after the first a no-op. This covers the stop
     * dialog, timer expiry, back-exit and onError, and it also means recording cannot be started
     * again on this screen. Clearing recording ends the frame thread. The save flag is kept for
     * onScreenRecordComplete.
     */
    private synchronized void stopRecording(boolean save) {
        if (stopped) {
            return;
        }
        stopped = true;
        recording = false;
        videoSaved = save;
        // Without a recorder, as when stopping during the countdown, only the flags change.
        if (videoRecorder != null) {
            videoRecorder.stop();
            if (save) {
                // Duration is uptime since startRecording in milliseconds; for example, stopping
                // 90 s later gives 90000. A saving indicator is shown while the recorder finishes.
                videoDuration = SystemClock.uptimeMillis() - startTime;
                showLoadingWithId(R.string.class_recorder_saving_video, false);
            }
        }
    }
}
