/*
 * Shows a group's cover image and lets a group manager replace it. bindGroup must run before taps,
 * uploads or responses, because those paths use the fragment and group info it stores. A tap on
 * the cover opens a viewer for non-managers, or the ImagePicker sheet for managers. A picked image
 * is passed back to the picker, and its result string is sent with updateGroupLogo; the response
 * returns through onResponse and responseHandler to onAvatarResponse, which reloads the cover. A
 * local broadcast receiver registered at inflation reloads the cover when this group's avatar is
 * edited elsewhere. A handler on this view also applies padding and the stepwise margins of a
 * progress circle posted from a worker thread.
 */
package cn.soldalix.groups.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.UserBrief;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

/**
 * 用于显示分组的封面。
 */
public class LoadImage extends RelativeLayout
        implements View.OnClickListener, Response.ResponseListener,
        Handler.Callback,ImagePicker.PickCallback, ImagePicker.ResultCallback {

    /**
     * Message codes for handleMessage on the view's own handler.
     */
    private static final int MSG_HEAD_PADDING_TOP = 100;
    private static final int MSG_ANIMATION = 101;
    private static final int MSG_CIRCLE_MARGIN = 102;

    private int measuredHeight;
    private int headViewPaddingTop;

    /**
     * Created on first use in onResult, on the looper of the thread that first calls it;
     * onResponse drops responses while it is still null.
     */
    private Handler responseHandler;
    private ContentQueries.GroupInfo2 groupInfo;
    private String groupId;
    /**
     * Result string of the upload, kept until the logo update succeeds, when it becomes avatar.
     */
    private String uploadedUrl;

    /**
     * 分步把进度圈的上边距从circleMarginTop减到0。
     */
    private class AvatarAnimator implements Runnable {
        /**
         * Volatile so that a stop from the main thread is seen by the animating thread; run
         * returns at once while it is false.
         */
        private volatile boolean running;
        /**
         * Computed when the animator is built, after onFinishInflate has set circleMarginTop. With
         * integer division, 95 gives a step of 9 and margins 95, 86, ..., 14 and then 0.
         */
        private final int step = circleMarginTop / 10;

        public AvatarAnimator() {
        }

        //这个将在主线程触发，因此需要确保这个和run方法的同步
        public synchronized void stop() {
            running = false;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            if (!running) {
                return;
            }

            //从第一个位置开始执行动画，直到退回顶部
            for (int i = 0; i <= 10; i++) {
                // The last step is forced to 0 and does not use circleMarginTop minus ten steps,
                // which is nonzero when the division has a remainder; 0 is what handleMessage
                // treats as the end.
                final int margin = i == 10 ? 0 : circleMarginTop - step * i;

                if (i != 10) {
                    try {
                        // Sleeps 10 ms between the first ten steps, about 100 ms in all; an
                        // interruption is printed and the loop goes on.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                final Message message = Message.obtain();
                message.what = MSG_CIRCLE_MARGIN;
                message.arg1 = margin;
                // Margins are posted to the view's handler so the layout params change on the
                // thread that owns the view, not on the animating thread.
                handler.sendMessage(message);
            }
        }
    }
    private Context context;
    private BaseFragment fragment;
    private String groupType;

    /**
     * Broadcasts on this action carry "group_number" and "file_id" extras, as the receiver reads
     * them.
     */
    private static final String EDIT_AVATAR_ACTION = "cn.soldalix.classtree.action.EDIT_GROUP_AVATAR";
    private EditAvatarReceiver avatarReceiver;
    private ScaleFixedImageView headerImageView;
    private ImagePicker changeAvatarUtil;
    private String avatar;

    public class EditAvatarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored once a bound fragment is detached; with no fragment bound yet
            // the receiver still goes on.
            if (fragment != null && !fragment.isAdded()) return;

            String groupNumber = intent.getStringExtra("group_number");
            // Only a broadcast for the bound group's number reloads the cover, using the file id
            // as the image URL.
            if (groupInfo != null && StringUtils.isEqual(groupNumber, groupInfo.getGroupNumber())) {
                String fileId = intent.getStringExtra("file_id");
                loadCover(fileId, groupType);
            }
        }
    }

    private class ResponseCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(final Message msg) {
            // msg.obj is the Response that onResponse placed in the message.
            Response response = (Response) msg.obj;
            onAvatarResponse(response);
            return true;
        }
    }

    public LoadImage(Context context) {
        super(context);
        this.context = context;
    }

    public LoadImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public LoadImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private ImageView progressView;

    private int circleMarginTop;


    public static interface PullEventListener {
    }

    /**
     * Built at field initialisation with this as callback, so it runs on the looper of the thread
     * that constructs the view.
     */
    private Handler handler = new Handler(this);
    /**
     * Drops the picker so the next getChangeAvatarUtil builds a new one, and unregisters the
     * broadcast receiver; call it when the owning screen goes away.
     */
    public void release() {
        if (changeAvatarUtil != null) {
            changeAvatarUtil.cancel();
            changeAvatarUtil = null;
        }
        unregisterAvatarReceiver();
    }

    /**
     * The owning fragment must forward its activity results here. They go to the picker, which is
     * created if needed and needs the fragment from bindGroup.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getChangeAvatarUtil().onActivityResult(requestCode, resultCode, data);
    }
    public void setPullEventListener(final PullEventListener listener) {
    }

    /**
     * Expects the progress view's parent to give it margin layout params.
     */
    protected void setCircleMargin(final int margin) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) progressView.getLayoutParams();
        params.topMargin = margin;
        progressView.setLayoutParams(params);
    }

    /**
     * groupType changes only when groupInfo is non-null, so binding null keeps the previous type.
     */
    public void bindGroup(ContentQueries.GroupInfo2 groupInfo, String groupId,BaseFragment fragment) {
        this.groupInfo = groupInfo;
        this.groupId = groupId;
        this.fragment= fragment;
        if(groupInfo!=null){
            groupType = groupInfo.getType();
        }
    }

    @Override
    public void onPicked(ImagePicker imagePicker, String url) {
        // The picked URL goes back to the picker to be checked with the uploading_avatar text; the
        // outcome arrives in onResult.
        imagePicker.checkImage(url, R.string.uploading_avatar, false);
    }

    @Override
    public void onResult(ImagePicker imagePicker, String resultString, Response response) {
        // A non-empty result is the uploaded URL. The group id from groupInfo is parsed as a long,
        // which throws if it is not numeric. The request listener is wrapped in
        // WeakRefResponseListener around this view.
        if (!StringUtils.isEmpty(resultString)) {
            uploadedUrl = resultString;
            UserBrief user = new UserBrief();
            user.setUserId(groupId);
            user.setAvatar(uploadedUrl);
            // Must come before the request, since onResponse drops responses while responseHandler
            // is null.
            ensureResponseHandler();
            GroupManager groupManager = new GroupManager(getContext().getApplicationContext());
            groupManager.updateGroupLogo(Long.parseLong(groupInfo.getGroupId()), uploadedUrl, groupId, new WeakRefResponseListener(this));
        } else {
            // An empty result means the upload failed: progress is dismissed and the response
            // message is shown.
            dismissProgress();
            UIAction.showResponseMessage(fragment, getContext(), response, 0);
        }
    }

    public void showMessage(CharSequence message) {
        // Requires a bound fragment; nothing is shown once the fragment is detached.
        if (!fragment.isAdded()) return;
        fragment.showShortToast(message);
    }
    private void ensureResponseHandler() {
        if (responseHandler == null) {
            responseHandler = new Handler(new ResponseCallback());
        }
    }

    private void registerAvatarReceiver() {
        if (avatarReceiver == null) {
            avatarReceiver = new EditAvatarReceiver();
            IntentFilter filter = new IntentFilter(EDIT_AVATAR_ACTION);
            LocalBroadcastManager.getInstance(context).registerReceiver(avatarReceiver, filter);
        }
    }

    private void unregisterAvatarReceiver() {
        if (avatarReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(avatarReceiver);
        }
    }

    /**
     * The fallback drawable depends on type, except that 13 and 14 are checked against the stored
     * groupType. For example, type "5" falls back to the school cover, and any unlisted type to
     * the general group cover.
     */
    public void loadCover(String imageUrl, String type) {
        if (headerImageView == null) return;
        avatar = imageUrl;
        headerImageView.setHeightScale(MGApp.getInstance().getCacheRatio());
        int defaultResId;
        if ("8".equals(type) || "9".equals(type) || "12".equals(type)
                || "13".equals(groupType) || "14".equals(groupType) || "20".equals(type)) {
            defaultResId = R.drawable.bg_default_subscriber_cover_image;
        } else if ("5".equals(type)) {
            defaultResId = R.drawable.bg_default_school_cover_image;
        } else if ("2".equals(type)) {
            defaultResId = R.drawable.bg_default_class_cover_image;
        } else if ("23".equals(type)) {
            defaultResId = R.drawable.bg_default_course_group_cover_image;
        } else {
            defaultResId = R.drawable.bg_default_group_cover_image;
        }
        ImageLoader.loadImage(getContext(), imageUrl, headerImageView, defaultResId);

        headerImageView.setVisibility(VISIBLE);
    }

    /**
     * Uses a fixed 0.6 height scale and the class cover fallback whatever the type.
     */
    public void loadDefaultCover(String imageUrl, String type) {
        if (headerImageView == null) return;
        headerImageView.setVisibility(VISIBLE);
        avatar = imageUrl;
        headerImageView.setHeightScale(0.6f);
        ImageLoader.loadImage(getContext(), imageUrl, headerImageView, R.drawable.bg_default_class_cover_image);
    }

    private void onAvatarResponse(Response response) {
        if (!fragment.isAdded()) return;
        // Only request 263 is handled; any other response is ignored without dismissing progress.
        // A null body or a code other than 1 counts as failure.
        if (response.getRequestInfo().getRequestId() == 263) {
            dismissProgress();
            BaseResp resp = (BaseResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(fragment, getContext(), response, 0);
            } else {
                // On success the uploaded URL becomes the avatar, so getAvatar returns it and the
                // cover is reloaded.
                avatar = uploadedUrl;
                loadCover(avatar, groupType);
                showMessage(getContext().getString(R.string.action_successful));
            }
        }
    }

    protected void dismissProgress() {
        if (!fragment.isAdded()) return;
        fragment.dismissProgress();

    }

    /**
     * Subtracts the current top padding so the circle keeps its place when padding is added; e.g.
     * 95 margin with 30 padding gives 65.
     */
    protected void layoutProgress() {
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) progressView.getLayoutParams();
        params.topMargin = circleMarginTop - getPaddingTop();
        progressView.setLayoutParams(params);

    }

    private void setHeadViewPaddingTop(final int padding) {
        setPadding(0, padding, 0, 0);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.group_icon) {
            onImageClick();
        }
    }

    /**
     * Non-managers see the avatar, or a type-based default, in the image viewer with saving
     * enabled. Managers get the picker sheet, but only when the network is connected. Here 12, 13
     * and 14 are not in the subscriber set, unlike in loadCover.
     */
    public void onImageClick() {
        if (groupInfo == null) return;
        if (!ContentQueries.GroupMember.isManager(context, groupInfo.getGroupNumber(),groupId,groupId)) {
            ViewImage viewImage = new ViewImage();
            if (groupInfo != null) {
                if (StringUtils.isEmpty(groupInfo.getAvatar())) {
                    String type = groupInfo.getType();
                    if ("8".equals(type) || "9".equals(type) || "20".equals(type)) {
                        viewImage.setDrawableResId(R.drawable.bg_default_subscriber_cover_image);
                    } else if ("5".equals(type)) {
                        viewImage.setDrawableResId(R.drawable.bg_default_school_cover_image);
                    } else if ("2".equals(type)) {
                        viewImage.setDrawableResId(R.drawable.bg_default_class_cover_image);
                    } else if ("23".equals(type)) {
                        viewImage.setDrawableResId(R.drawable.bg_default_course_group_cover_image);
                    } else {
                        viewImage.setDrawableResId(R.drawable.bg_default_group_cover_image);
                    }
                } else {
                    viewImage.setRemoteUri(groupInfo.getAvatar());
                }
            } else {
                viewImage.setDrawableResId(R.drawable.bg_default_group_cover_image);
            }
            ArrayList<ViewImage> images = new ArrayList<>();
            images.add(viewImage);
            Intent intent = ViewImages.newIntentForImages(getContext(), images, 0);
            ViewImages.putSaveEnabled(intent, true);
            fragment.startActivity(intent);
        } else {
            if (!Utility.isNetworkConnected(context)) return;
            getChangeAvatarUtil().showSheet();
        }
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * Created lazily from the bound fragment's activity, so the fragment must be attached; release
     * clears it.
     */
    public ImagePicker getChangeAvatarUtil() {
        if (changeAvatarUtil == null) {
            changeAvatarUtil = new ImagePicker(fragment.getActivity(), fragment, this, this);
            changeAvatarUtil.setCropSize(64, 45);
        }
        return changeAvatarUtil;
    }

    public ContentQueries.GroupInfo2 getGroupInfo() {
        return groupInfo;
    }

    public ScaleFixedImageView getHeaderImageView() {
        return headerImageView;
    }

    /**
     * Hands the response to responseHandler, so onAvatarResponse runs on that handler's thread.
     */
    @Override
    public void onResponse(final Response response) {
        if (responseHandler != null) {
            responseHandler.obtainMessage(0, response).sendToTarget();
        }
    }

    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
            case MSG_HEAD_PADDING_TOP:
                setHeadViewPaddingTop(headViewPaddingTop);
                layoutProgress();
                return true;
            // The animator is built and marked running only once; each later message starts
            // another thread on the same instance.
            case MSG_ANIMATION:
                if (avatarAnimator == null) {
                    avatarAnimator = new AvatarAnimator();
                    avatarAnimator.setRunning(true);
                }

                new Thread(avatarAnimator).start();
                return true;
            case MSG_CIRCLE_MARGIN:
                final int margin = msg.arg1;
                setCircleMargin(margin);
                //当margin = 0 的时候，表示动画执行到最后了，此时停止动画
                if (margin == 0) {
                    // Clears the circle's animation and stops the animator once the final margin
                    // is applied.
                    progressView.clearAnimation();
                    if (avatarAnimator != null) {
                        avatarAnimator.stop();
                    }
                }
                return true;
            default:
                break;
        }
        return false;
    }
    /**
     * R.id.progress and R.id.group_icon must exist; the cover's clicks go through onClick to
     * onImageClick. The pre-draw listener records the first positive measured height and removes
     * itself, returning true so drawing goes on. The receiver registered here stays registered
     * until release.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressView = (ImageView) findViewById(R.id.progress);
        headerImageView = (ScaleFixedImageView) findViewById(R.id.group_icon);
        headerImageView.setHeightScale(MGApp.getInstance().getCacheRatio());
        headerImageView.setOnClickListener(this);
        getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (getMeasuredHeight() > 0) {
                            measuredHeight = getMeasuredHeight();
                            getViewTreeObserver()
                                    .removeOnPreDrawListener(this);
                        }
                        return true;
                    }
                });

        final Resources resources = context.getResources();

        circleMarginTop = resources.getDimensionPixelOffset(R.dimen.circle_margin_top);
        registerAvatarReceiver();
    }
    private AvatarAnimator avatarAnimator;

    /**
     * Replaces this view as the cover's click listener, so taps no longer reach onImageClick; a
     * null listener is ignored.
     */
    public void setImageListener(View.OnClickListener listener) {
        if (headerImageView != null && listener != null) {
            headerImageView.setOnClickListener(listener);
        }
    }

    public void setFirstVisibleItem(int firstVisibleItem) {
    }

    public void setScrollState(int scrollState) {
    }

}
