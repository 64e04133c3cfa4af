/*
 * Shows a course detail screen with a video player or cover image above three tabs (introduce,
 * directory, related) and a subscribe button. The three child fragments sit in a ViewPager, and
 * this fragment hears from them only through RxBus: a MediaFile2 event switches the player to that
 * file, a CourseResp supplies the cover image, and a PurchaseStateEvent records whether the
 * directory has any playable media. The subscribe button sends a join request, and onResponse
 * hides the button and refreshes the group list on success. Bus subscriptions are created in
 * onViewCreated and disposed in onDestroyView, and orientation changes resize the player area and
 * broadcast a FullScreenFlag.
 */
package cn.soldalix.oem;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CourseResp;
import cn.soldalix.groups.logic.transport.data.FullScreenFlag;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MediaFile2;
import cn.soldalix.groups.logic.transport.data.PurchaseStateEvent;
import cn.soldalix.groups.logic.transport.data.UserRelationRequest;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.video.IjkVideoCustomView;
import cn.soldalix.groups.ui.view.TitleBar;
import cn.soldalix.groups.utils.DisposableUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.RxBus;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.oem.view.EnhanceTabLayout;
import cn.soldalix.oem.view.TabPagerAdapter;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

@FragmentName("CourseDetailInfoFragment")
public class CourseDetailInfoFragment extends TitleBarFragment {
    private EnhanceTabLayout tabLayout;
    private IjkVideoCustomView videoView;
    /**
     * The three subscriptions made in registerListeners. They are disposed together in
     * onDestroyView so bus events stop reaching views that no longer exist.
     */
    private Disposable videoDisposable, courseDisposable, purchaseDisposable;
    private ImageView picView;
    private String courseDetailId;
    /**
     * firstLoad stays true until the first MediaFile2 arrives, so the first URL is set without
     * stopping a player that never started. directoryEmpty comes from
     * PurchaseStateEvent.isShowPic; when true, selecting the directory tab keeps the cover image
     * instead of resuming video.
     */
    private boolean firstLoad = true, directoryEmpty;
    private TextView subscribeView;
    private ClassGroupLogic classGroupLogic;
    private RelativeLayout contentLayout;
    private TitleBar titleBar;
    /**
     * Order matters: index 1 is the directory tab, which onTabChanged and updateSubscribeState
     * refer to by position. It must match the order in which fragments are added in onViewCreated.
     */
    private int[] tabTitleResIds = new int[]{
            R.string.course_tag_introduce,
            R.string.course_tag_directory,
            R.string.course_tag_related,};

    /**
     * Created lazily on the first non-special subscribe click, using the application context
     * rather than the activity.
     */
    private ClassGroupLogic getClassGroupLogic() {
        if (this.classGroupLogic == null) {
            this.classGroupLogic = new ClassGroupLogic(getActivity().getApplicationContext());
        }
        return this.classGroupLogic;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Stays null when there are no arguments. The id is passed to all three child
            // fragments and is used as the group id for subscription lookups and join requests.
            this.courseDetailId = bundle.getString("course_detail_id");
        }
    }

    @Override
    public void onResponse(Response response) {
        // Both handled ids answer the two join paths in registerListeners; any other id is
        // ignored.
        int requestId = response.getRequestInfo().getRequestId();
        BaseResp r;

        switch (requestId) {
            // Reads the data as a GroupResp, and a code of 1 counts as success.
            case 2053:
                dismissProgress();
                GroupResp r3 = (GroupResp) response.getData();
                if (r3 != null && r3.getCode() == 1) {
                    ToastUtils.showToast(getAppContext(), R.string.already_subscriber_title);
                    subscribeView.setVisibility(View.GONE);
                    GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
                    // Refreshes the group list from offset 0 so the joined group can be stored
                    // locally; updateSubscribeState then finds it and keeps the button hidden.
                    groupManager.getGroupList(getCurrentUserId(), Long.valueOf(0), getWeakListener());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;

            // Same success handling, but the data is read as a BaseResp and failures go through
            // handleError.
            case 375:
                dismissProgress();

                r = (BaseResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    ToastUtils.showToast(getActivity(), R.string.already_subscriber_title);
                    subscribeView.setVisibility(View.GONE);
                    GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
                    groupManager.getGroupList(getCurrentUserId(), Long.valueOf(0), getWeakListener());
                } else {
                    dismissProgress();
                    handleError(response);
                }
                break;
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.course_detail_info_fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Bus delivery stops and the player is released along with the view; a new view makes
        // fresh subscriptions in onViewCreated.
        DisposableUtil.disposeAll(videoDisposable, courseDisposable, purchaseDisposable);
        videoView.stopPlayback();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast(getString(R.string.title_course_detail));
        view.findViewById(R.id.title_left_btn).setVisibility(View.VISIBLE);
        view.findViewById(R.id.title_right_img_btn).setVisibility(View.VISIBLE);
        tabLayout = (EnhanceTabLayout) view.findViewById(R.id.tab_layout);
        videoView = (IjkVideoCustomView) view.findViewById(R.id.player);
        picView = (ImageView) view.findViewById(R.id.iv_pic);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        subscribeView = (TextView) view.findViewById(R.id.tv_subscribe);
        contentLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
        titleBar = (TitleBar) view.findViewById(R.id.title_bar);
        // Keeps the tab highlight in step when the user swipes pages, while setupWithViewPager
        // below handles tab taps.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout.getTabLayout()));
        tabLayout.setTabSelectedListener(new EnhanceTabLayout.TabSelectListener() {
            @Override
            public void onTabChanged(int position) {
                // Only the directory tab shows video. Example: moving from tab 1 to tab 2 pauses
                // playback and shows the cover; moving back to tab 1 resumes, unless the directory
                // has no playable media.
                if (position == 1) {
                    if (!directoryEmpty) {
                        //目录tab
                        picView.setVisibility(View.GONE);
                        videoView.resumePlayback();
                    }
                } else {
                    videoView.pausePlayback();
                    picView.setVisibility(View.VISIBLE);
                }
            }
        });
        tabLayout.setupWithViewPager(viewPager);

        List<String> tabTitles = new ArrayList<>();
        List<Fragment> fragments = new ArrayList<>();
        // Each title goes both into the tab layout and into the adapter's list, so the tab labels
        // and page titles match.
        for (int titleResId : tabTitleResIds) {
            tabTitles.add(getString(titleResId));
            tabLayout.addTab(getString(titleResId));
        }

        fragments.add(CourseIntroduceFragment.newInstance(courseDetailId));
        fragments.add(DirectoryFragment.newInstance(courseDetailId));
        fragments.add(RelatedFragment.newInstance(courseDetailId));
        // Keeps all three children alive off screen, so DirectoryFragment stays subscribed and can
        // drive playback while another tab is shown.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), tabTitles, fragments));
        // Runs after the tabs exist, because it may select tab 1.
        updateSubscribeState();
        registerListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            // Resumes only when the video is showing and the cover is hidden, as after a
            // MediaFile2 event or selecting the directory tab, and not while the cover image is
            // up.
            if (videoView.getVisibility() == View.VISIBLE && picView.getVisibility() == View.GONE) {
                videoView.resumePlayback();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pausePlayback();
            }
        }
    }

    private void registerListeners() {
        subscribeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops when finishActivity() returns true, before any progress dialog is shown.
                if (finishActivity())
                    return;
                showLoadingWithId(R.string.submitting_data, true);
                // Special accounts send a UserRelationRequest through GroupManager and need a
                // local profile for the name. Other accounts send a UserInfo2 through
                // ClassGroupLogic using the role name. Both paths use user type "1" and the course
                // id as the group id, and both replies come back to onResponse.
                if (CommCheck.isSpecialAccount()) {
                    ContentQueries.UserProfile userProfile = ContentQueries.UserProfile.findByUserId(getActivity(), getCurrentUserId());
                    // Without a local profile there is no name to send, so the dialog is closed
                    // and no request is made.
                    if (null == userProfile) {
                        dismissProgress();
                        return;
                    }
                    UserRelationRequest request = new UserRelationRequest();
                    List<UserRelationRequest.UserRelationInfo> relationInfos = new ArrayList<>();
                    UserRelationRequest.UserRelationInfo relationInfo = new UserRelationRequest.UserRelationInfo();
                    relationInfos.add(relationInfo);
                    request.setRelations(relationInfos);
                    relationInfo.setName(userProfile.getName());
                    // Long.parseLong throws NumberFormatException if the current user id is not
                    // numeric.
                    relationInfo.setUserId(Long.parseLong(getCurrentUserId()));
                    relationInfo.setUserType("1");
                    relationInfo.setGroupId(courseDetailId);
                    new GroupManager(getAppContext()).classTreeJoinGroup(getCurrentUserId(), request, getWeakListener());
                } else {
                    ArrayList<UserInfo2> userInfo2List = new ArrayList<>(1);
                    UserInfo2 userInfo2 = new UserInfo2();
                    userInfo2.setGroupId(courseDetailId);
                    userInfo2.setName(cn.soldalix.groups.logic.UserInfo.getInstance().getRoleName());
                    userInfo2.setUserId(getCurrentUserId());
                    userInfo2.setUserType("1");
                    userInfo2List.add(userInfo2);
                    getClassGroupLogic().joinClass(userInfo2List, getCurrentUserId(), getWeakListener());
                }
            }
        });
        // Posted by DirectoryFragment when an item is clicked, auto-played or chosen after
        // completion. Any MediaFile2 on the bus switches the player to it.
        videoDisposable = RxBus.getInstance().subscribe(MediaFile2.class, new Consumer<MediaFile2>() {
            @Override
            public void accept(MediaFile2 mediaFile) {
                videoView.setVisibility(View.VISIBLE);
                picView.setVisibility(View.GONE);
                // On the first event the player has no source yet, so only the URL is set. Later
                // events stop the current playback before loading the new URL.
                if (firstLoad) {
                    //第一次启动
                    videoView.setUrl(UrlHelper.ApiUrls.getFullUrl(mediaFile.getFileId()));
                    firstLoad = false;
                } else {
                    videoView.stopPlayback();
                    videoView.setUrl(UrlHelper.ApiUrls.getFullUrl(mediaFile.getFileId()));
                }
                videoView.setFiveSecTipsStatus(mediaFile.isHideFiveSecTips());
                // Playback resumes whichever tab is currently selected.
                videoView.resumePlayback();
            }
        });
        courseDisposable = RxBus.getInstance().subscribe(CourseResp.class, new Consumer<CourseResp>() {
            @Override
            public void accept(CourseResp courseResp) {
                if (courseResp != null) {
                    // The default drawable serves as the placeholder image for the cover.
                    ImageLoader.loadClassCover(getAppContext(), courseResp.getLogo(), picView, R.drawable.bg_default_class_cover_image);
                }
            }
        });
        purchaseDisposable = RxBus.getInstance().subscribe(PurchaseStateEvent.class, new Consumer<PurchaseStateEvent>() {
            @Override
            public void accept(PurchaseStateEvent purchaseStateEvent) {
                if (purchaseStateEvent != null) {
                    // isShowPic is true when the directory holds no video, audio or url entries.
                    directoryEmpty = purchaseStateEvent.isShowPic();
                }
            }
        });
    }

    private void updateSubscribeState() {
        // Looks up the local group record for this course and user; a found record means the user
        // has subscribed.
        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, courseDetailId, getCurrentUserId());
        subscribeView.setVisibility(groupInfo == null ? View.VISIBLE : View.GONE);
        if (null != groupInfo) {
            //已订阅，根据播放记录决定是否跳转目录Tab
            String playId = AppPrefs.getPlayIdAndUrl(courseDetailId, getCurrentUserId());
            //播放视频Id
            if (!"1".equals(playId))
                tabLayout.getTabLayout().getTabAt(1).select();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Set to true in landscape and false otherwise, then broadcast so other bus listeners can
        // follow full-screen mode.
        FullScreenFlag fullScreenFlag = new FullScreenFlag();
        fullScreenFlag.setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        RxBus.getInstance().post(fullScreenFlag);
        RelativeLayout.LayoutParams params;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//是横屏
            // Landscape hides the button and the title bar and lets the content layout fill the
            // screen.
            if (subscribeView.getVisibility() == View.VISIBLE)
                subscribeView.setVisibility(View.GONE);
            titleBar.setVisibility(View.GONE);
            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            // In portrait the button's visibility is recomputed from subscription state rather
            // than restored, and this may select the directory tab again.
            updateSubscribeState();
            titleBar.setVisibility(View.VISIBLE);
            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The fixed 210 dp player height is converted to pixels, and the top margin places the
            // player below the title bar.
            params.height = cn.soldalix.groups.utils.KeyboardUtils.dp2px(getAppContext(), 210);
            params.topMargin = titleBar.getHeight();
        }
        contentLayout.setLayoutParams(params);
    }
}
