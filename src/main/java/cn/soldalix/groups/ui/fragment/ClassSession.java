/*
 * Runs a live classroom screen. Cards from a cached message response become pages in a
 * non-swipeable pager: praxis questions, photos, web pages, audio and video. The creator drives
 * page changes, doodles, screen control and medals, other members mirror them, and members can
 * raise hands. Remote events arrive as local broadcasts. VcActionReceiver parses each one into a
 * ClassroomMessage, drops any whose msgId differs, and posts it to uiHandler as a numbered
 * message, and handleMessage then does the UI work on the main thread. Outgoing actions mostly go
 * through PainterManager.runAsync so the sends leave the click handlers. onActivityCreated must
 * filter the cards before initFragments builds the pages from them, using the same rules, so each
 * kept message becomes the page at the same index; receivers are registered only after the pages
 * exist.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soldalix.architecture.vclib.PraxisResultDialog;
import cn.soldalix.architecture.vclib.StudentInClassPraxisFragment;
import cn.soldalix.architecture.vclib.TeacherInClassPraxisFragment;
import cn.soldalix.architecture.vclib.publish.OnlineCheckDialog;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MediaDownloadManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.URLInfoManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VcMemberManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.data.OnlineCheck;
import cn.soldalix.groups.logic.transport.data.AnswerStatsResp;
import cn.soldalix.groups.logic.transport.data.PraxisAnswer;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.User;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.InClassOnlineUsers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.MemberGridAdapter;
import cn.soldalix.groups.ui.adapter.MessageAdapter;
import cn.soldalix.groups.ui.adapter.PagerItemAdapter;
import cn.soldalix.groups.ui.adapter.TabStatePagerAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.PaintPanelView;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.ui.view.VcClassPaletteView;
import cn.soldalix.groups.ui.view.VcDoodleView;
import cn.soldalix.groups.ui.view.video.IjkVideoView;
import cn.soldalix.groups.utils.DomainUtils;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.BaseAlertDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.ui.comm_view.NoScrollViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Hosts the whole class screen and acts as the listener for clicks, pager changes, the handler,
 * doodle drawing, option dialogs, the image picker, teacher praxis results and the stream player,
 * so most callbacks of the views it owns land back in this one object.
 */
@FragmentName("InClassFragment")
public class ClassSession extends BaseFragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener, Selectable, Handler.Callback, PaintPanelView.Listener, VcDoodleView.DrawListener
        , OptionPicker.OnOptionSelectedListener, VcClassPaletteView.ClassPaletteListener, ImagePicker.ResultCallback
        , ImagePicker.PickCallback, TeacherInClassPraxisFragment.ResultListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener {

    private String groupNumber;
    private String cacheFileName;
    private String messageUserId;
    private String userType;
    private String messageType;

    private View titleBar;
    private TextView onlineCountView;
    private View titleLeftButton;
    private View onlineRootView;
    private NoScrollViewPager pager;
    private RecyclerView chapterBar;
    private View maskView;
    private View switchTitleBar;
    /**
     * Wait dialog shown while the online member list is requested; the reply paths dismiss it, and
     * VcActionReceiver only processes a returned id list while this dialog is still showing.
     */
    private ProgressDialog onlineDialog;
    /**
     * Member relations for the group, taken from the member cache file or from the request
     * answered in onResponse with id 7431; null until loaded, and an empty list when a successful
     * response carries none.
     */
    private List<GroupRelationInfo> groupMembers;
    private View medalView;
    private ScaleFixedImageView medalImage;
    private ImageView medalAvatar;
    private TextView medalName;
    private TextView medalContent;
    private View raiseHandRootView;
    private TextView raiseHandTime;
    private MessageAdapter chapterAdapter;

    private boolean isCreator;
    private String groupId;
    /**
     * Id of the class message; every outgoing PainterManager call carries it, and VcActionReceiver
     * ignores any broadcast whose parsed msgId differs from it.
     */
    private String msgId;
    private View handDisplayView;
    private TextView handPersonView;
    /**
     * Cooldown shown to non-creators after a raise-hand broadcast: 20 seconds during which the
     * raise-hand button is not clickable and shows the remaining seconds.
     */
    private RollCallCountdownTimer rollCallTimer;
    private BaseAlertDialog rollCallDialog;
    private PraxisStatusReceiver praxisStatusReceiver;
    private View handMembersDetailView;
    private MemberGridExtGridView handMembersGrid;
    private VcActionReceiver vcActionReceiver;
    private Button allowQuitButton;
    private ImageView quitSwitchButton;
    private Chronometer timerView;
    private PainterManager dataManager;
    /**
     * Main-thread handler whose callback is this fragment; the broadcast receivers post numbered
     * messages to it, and it stays null until onActivityCreated has passed all its early exits,
     * which is why the receiver checks it before each post.
     */
    private Handler uiHandler;
    private ProgressDialog quitDialog;
    /**
     * Value the creator sends next with sendControlScreen; updateScreenSwitch stores the opposite
     * of the state it is given, so starting from "off" the creator's first tap sends "on".
     */
    private String screenSwitchState = "off";
    private PaintPanelView.Color paintColor;
    private PaintPanelView.Size paintSize;
    /**
     * Colour and stroke size attached to every finished stroke the creator sends; saveDoodleStyle
     * creates and fills it, and while it is null onDrawFinished sends nothing.
     */
    private ClassroomMessage.Paint doodlePaint;
    /**
     * Looper thread started only for the creator and quit in onDestroyView.
     */
    private HandlerThread vcHandlerThread;
    private VcMemberManager memberManager;
    private TabStatePagerAdapter pagerAdapter;
    /**
     * Page fragments in pager order; insertMessage adds to this list and then rebuilds
     * pagerAdapter from it.
     */
    private ArrayList<Fragment> fragments;
    /**
     * Filtered cards; the page at pager index i was built from messages.get(i), which
     * updateDoodleState, hasPhotoNeighbor and updateChapterArrows rely on when they look up the
     * current or neighbouring card.
     */
    private List<Message> messages;
    /**
     * Message from the last online-user list shown, or one built for a student photo upload; its
     * JSON is handed to the supervise screen started with request 203.
     */
    private ClassroomMessage classroomMessage;
    /**
     * Sent with every PainterManager call: "1" for the creator, "0" for everyone else.
     */
    private String role = "0";
    /**
     * Page size in pixels from computePageSize, a 16:9 box fitted inside the screen; image pages
     * are laid out at this size and it is sent along with doodle and page-sync data.
     */
    private int pageWidth;
    private int pageHeight;
    private String groupName;
    private String groupType;
    /**
     * Raised-hand state kept by the creator: handUserIds holds ids as strings for de-duplication,
     * handUsers the users shown in the grid, and handCount how many distinct users raised a hand.
     */
    private int handCount;
    private List<User> handUsers;
    private List<String> handUserIds;
    private BaseAlertDialog exitDialog;
    private View timerRootView;
    private View prevView;
    private View nextView;
    /**
     * True while the creator's current card is a photo; updateDoodleState sets it and
     * showOnlineUsers passes it to the online users screen.
     */
    private boolean canPushScreen;
    private ImageView pickImageButton;
    private MemberGridAdapter membersAdapter;
    private ImagePicker imagePicker;
    // 进来时模式判断
    private boolean isChallengerMode;
    // 比赛
    private View challengerModeRoot;
    private TextView redScoreView;
    private TextView greenScoreView;
    private PraxisResultDialog challengeDialog;

    private VcClassPaletteView palettePanel;

    private PopupWindow doodlePopup;
    private View doodlePanelView;
    private PaintPanelView paintPanel;
    private View submitView;
    /**
     * Set by the first exitClass call so that the back button, the end dialog and a leave
     * broadcast together start only one exit.
     */
    private boolean isExiting;
    /**
     * Medal categories awarded to the current user during this session; each one also gets an icon
     * added to medalCategoryRoot.
     */
    private List<CategoryResp.Category> medalCategories;
    private LinearLayout medalCategoryRoot;
    private View medalCategoryHint;
    /**
     * Student praxis page currently shown, or null; refreshed after every page change by a posted
     * updatePraxisFragment and used by the submit button and updateChapterPadding.
     */
    private StudentInClassPraxisFragment currentPraxisFragment;
    /**
     * Pager index last selected; PraxisStatusReceiver updates the submit button only when a report
     * is for this index.
     */
    private int currentPosition = 0;
    /**
     * Raised around page changes made in code, so onPageSelected does not send the creator's page
     * sync for a jump that came from outside; onPageSelected clears it again.
     */
    private boolean suppressPageSync = false;
    /**
     * Last stream path passed to playVideo; the reset button reloads it after a playback error.
     */
    private String videoPath;
    private OnlineCheckDialog answerDialog;

    // video
    private IjkVideoView videoView;
    private View resetVideoView;

    private View toolbarOpenView;
    private OptionPicker raiseHandDialog;
    private OptionPicker endClassDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies launch arguments into fields. With no arguments everything stays null, and
        // onActivityCreated then ends the fragment because messageUserId is empty.
        Bundle arguments = getArguments();
        if (arguments != null) {
            cacheFileName = arguments.getString("cache_file_name");
            groupNumber = arguments.getString("group_number");
            groupName = arguments.getString("group_name");
            groupType = arguments.getString("group_type");
            groupId = arguments.getString("group_id");
            msgId = arguments.getString("msg_id");
            arguments.getInt("from_where", -1);
            messageUserId = arguments.getString("messaeg_from_user_id");
            isChallengerMode = arguments.getBoolean("isChallengerMode", false);
            userType = arguments.getString("user_type");
            messageType = arguments.getString("message_type");
        }
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.in_class, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only finds views and attaches listeners here; which controls each role sees is decided
        // later in onActivityCreated, once isCreator is known.
        titleBar = view.findViewById(R.id.title_bar);
        titleLeftButton = view.findViewById(R.id.title_left_img_btn);
        titleLeftButton.setOnClickListener(this);

        challengerModeRoot = view.findViewById(R.id.challenger_mode_root);
        // The team score bar appears only in challenger mode, and its click is handled only for
        // the creator or userType "2".
        if (isChallengerMode) {
            challengerModeRoot.setVisibility(View.VISIBLE);
            challengerModeRoot.setOnClickListener(this);
        }
        redScoreView = (TextView) view.findViewById(R.id.team_red_score);
        greenScoreView = (TextView) view.findViewById(R.id.team_green_score);

        chapterBar = (RecyclerView) view.findViewById(R.id.chapter_bar);
        pager = (NoScrollViewPager) view.findViewById(R.id.pager);
        pager.addOnPageChangeListener(this);

        onlineRootView = view.findViewById(R.id.online_root_view);
        onlineCountView = (TextView) view.findViewById(R.id.members_onlincount);
        onlineCountView.setOnClickListener(this);
        view.findViewById(R.id.members_onlin_icon).setOnClickListener(this);
        toolbarOpenView = view.findViewById(R.id.open_toolbar);
        toolbarOpenView.setOnClickListener(this);
        maskView = view.findViewById(R.id.mask);
        maskView.setOnClickListener(this);
        medalView = view.findViewById(R.id.medal_view);
        medalImage = (ScaleFixedImageView) view.findViewById(R.id.background);
        medalAvatar = (ImageView) view.findViewById(R.id.avatar);
        medalName = (TextView) view.findViewById(R.id.name);
        medalContent = (TextView) view.findViewById(R.id.content);
        raiseHandRootView = view.findViewById(R.id.raise_hand_root_view);
        raiseHandRootView.setOnClickListener(this);
        raiseHandTime = (TextView) view.findViewById(R.id.raise_hand_time);
        handDisplayView = view.findViewById(R.id.hand_display_view);
        handDisplayView.setOnClickListener(this);
        handPersonView = (TextView) view.findViewById(R.id.hand_person_view);
        handMembersDetailView = view.findViewById(R.id.hand_members_detial_view);
        handMembersGrid = (MemberGridExtGridView) view.findViewById(R.id.member_grid);
        view.findViewById(R.id.delete_hand_view).setOnClickListener(this);
        allowQuitButton = (Button) view.findViewById(R.id.allow_quit_btn);
        quitSwitchButton = (ImageView) view.findViewById(R.id.quit_swith_btn);
        allowQuitButton.setOnClickListener(this);
        quitSwitchButton.setOnClickListener(this);
        pickImageButton = (ImageView) view.findViewById(R.id.pick_image);
        pickImageButton.setOnClickListener(this);
        switchTitleBar = view.findViewById(R.id.switch_title_bar);
        view.findViewById(R.id.swith_btn).setOnClickListener(this);
        timerRootView = view.findViewById(R.id.timer_root_view);
        timerView = (Chronometer) view.findViewById(R.id.timer);
        prevView = view.findViewById(R.id.prev);
        prevView.setOnClickListener(this);
        nextView = view.findViewById(R.id.next);
        nextView.setOnClickListener(this);
        palettePanel = (VcClassPaletteView) view.findViewById(R.id.creater_palette_view);
        palettePanel.setOnVcClassPaletteViewClick(this);
        submitView = view.findViewById(R.id.submit);
        submitView.setOnClickListener(this);
        medalCategoryHint = view.findViewById(R.id.evaluate_hint);
        view.findViewById(R.id.evaluate_close).setOnClickListener(this);
        medalCategoryRoot = (LinearLayout) view.findViewById(R.id.evaluate_root);
        // Only this message type wires up the stream player; for every other type videoView stays
        // null and playVideo, pauseVideo and showVideoView do nothing.
        if ("1269".equals(messageType)) { //视频
            initVideoView(view);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view id. Several ids share a branch, and some branches only
        // send a request whose reply is finished later in handleMessage.
        int id = view.getId();
        if (id == R.id.raise_hand_root_view) {
            showRaiseHandDialog();
        } else if (id == R.id.reset_video) {
            // Reloads the last stream path given by the creator and hides the retry button that
            // onError showed.
            if (videoView != null) {
                videoView.setVideoPath(getVideoPath());
            }
            resetVideoView.setVisibility(View.GONE);
        } else if (id == R.id.evaluate_close) {
            setEvaluateHintVisible(false);
        } else if (id == R.id.hand_display_view) {
            if (handUsers != null) {
                handMembersDetailView.setVisibility(View.VISIBLE);
                refreshMembersGrid();
                handMembersGrid.refresh();
            }
        } else if (id == R.id.delete_hand_view) {
            // Closes the raised-hand detail grid and forgets every raised hand, so the next raise
            // starts the count from one again.
            handMembersDetailView.setVisibility(View.GONE);
            if (handUsers != null) {
                handUsers.clear();
                handCount = 0;
                if (handUserIds != null) {
                    handUserIds.clear();
                }
            }
            if (handDisplayView != null) {
                handDisplayView.setVisibility(View.GONE);
            }
        } else if (id == R.id.submit) {
            if (currentPraxisFragment != null) {
                currentPraxisFragment.showSubmitConfirmDialog();
            }
        } else if (id == R.id.pick_image) {
            // Image picking needs the SD card; without it the tap is ignored.
            if (!Utility.checkSdcardAvailable(getActivity())) {
                return;
            }
            getImagePicker().showSheet();
        } else if (id == R.id.allow_quit_btn || id == R.id.quit_swith_btn) {
            // Shows a wait dialog and sends the current screenSwitchState from a background
            // thread; the ACTION_CONTROL_SCREEN reply dismisses this dialog in handleMessage and
            // flips the state through updateScreenSwitch.
            if (quitDialog == null) {
                quitDialog = UIAction.createProgressDialog(getActivity());
                quitDialog.setMessage(getString(R.string.please_wait));
            }
            quitDialog.show();
            dataManager.runAsync(new Runnable() {
                @Override
                public void run() {
                    dataManager.sendControlScreen(msgId, role, screenSwitchState);
                }
            });
        } else if (id == R.id.title_left_img_btn) {
            // The creator gets the end-class choices; everyone else confirms leaving, and
            // confirming calls exitClass(true).
            if (isCreator) {
                showEndClassDialog();
                return;
            }
            if (exitDialog == null) {
                exitDialog = UIAction.createCommonDialog(getActivity());
                exitDialog.setMessageRes(R.string.in_class_end_student);
                exitDialog.setDefaultButton(-1);
                exitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
                exitDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitClass(true);
                    }
                });
            }

            // The dialog is built once and reused, and is not shown a second time while already
            // open.
            if (exitDialog != null && !exitDialog.isShowing()) {
                exitDialog.show();
            }
        } else if (id == R.id.members_onlin_icon || id == R.id.members_onlincount) {
            // Asks the server for the online members; the answer comes back as a VC_ONLINE_PERSON
            // broadcast, and both its success and failure paths dismiss this dialog.
            if (onlineDialog == null) {
                onlineDialog = UIAction.createProgressDialog(getActivity());
                onlineDialog.setMessage(getString(R.string.please_wait));
            }
            onlineDialog.show();
            dataManager.runAsync(new Runnable() {
                @Override
                public void run() {
                    dataManager.sendOnlinePersons(msgId, role);
                }
            });
        } else if (id == R.id.design_item) {
            // Chapter items carry a 1-based position tag, so the page index is the tag minus one:
            // tag 3 selects page 2. Tapping the item of the page already shown does nothing.
            Integer tag = (Integer) view.getTag(R.id.tag_position);
            if (tag != null && currentPosition != tag.intValue() - 1) {
                pager.setCurrentItem(tag.intValue() - 1, false);
                view.setSelected(true);
                resetToolbar();
            }
        } else if (id == R.id.swith_btn) {
            if (switchTitleBar == null) {
                return;
            }
            // The same toggle as the mask: if the switch bar is visible the content panels close,
            // otherwise they open.
            if (switchTitleBar.getVisibility() == View.VISIBLE) {
                showOnlineCount();
            } else {
                showContentPanels();
            }
        } else if (id == R.id.mask || id == R.id.open_toolbar) {
            if (maskView.getVisibility() == View.VISIBLE) {
                showOnlineCount();
            } else {
                showContentPanels();
            }
        } else if (id == R.id.prev) {
            // Prev and next move only onto an adjacent photo card, so stepping never leaves the
            // photo pages used for doodling.
            if (!hasPhotoNeighbor(false)) {
                return;
            }
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
        } else if (id == R.id.next) {
            if (!hasPhotoNeighbor(true)) {
                return;
            }
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        } else if (id == R.id.challenger_mode_root && ("2".equals(userType) || isCreator)) {
            challengeDialog = getResultDialog();
            Fragment fragment = pagerAdapter.getItem(pager.getCurrentItem());
            if (fragment instanceof TeacherInClassPraxisFragment) {
                TeacherInClassPraxisFragment praxisFragment = (TeacherInClassPraxisFragment) fragment;
                challengeDialog.showResult(praxisFragment.loadBackground(), "2".equals(userType), isCreator);
            }
        }
    }

    public int getCurrentPageIndex() {
        // Returns the pager index, or 0 on platform versions older than GINGERBREAD.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return pager.getCurrentItem();
        } else {
            return 0;
        }
    }

    public void onToolbarClick() {
    }

    /**
     * Opens the content panels: hides the title bar and online count and shows the switch bar, the
     * mask and the chapter bar.
     */
    private void showContentPanels() {
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }

        if (switchTitleBar != null) {
            switchTitleBar.setVisibility(View.VISIBLE);
        }
        maskView.setVisibility(View.VISIBLE);
        if (chapterBar != null) {
            chapterBar.setVisibility(View.VISIBLE);
        }
        if (onlineCountView != null) {
            onlineCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Reverses showContentPanels: the title bar and online count come back, while the mask, the
     * switch bar and the chapter bar are hidden.
     */
    private void showOnlineCount() {
        if (titleBar != null) {
            titleBar.setVisibility(View.VISIBLE);
        }
        if (switchTitleBar != null) {
            switchTitleBar.setVisibility(View.GONE);
        }
        maskView.setVisibility(View.GONE);
        if (chapterBar != null) {
            chapterBar.setVisibility(View.GONE);
        }
        if (onlineCountView != null) {
            onlineCountView.setVisibility(View.VISIBLE);
        }
    }

    private void resetToolbar() {
        showOnlineCount();
    }

    /**
     * Called when a page becomes current; only web pages are asked to refresh, and other page
     * kinds are left as they are.
     */
    private void refreshPage(int position) {
        Fragment fragment = pagerAdapter.getItem(position);
        if (fragment != null && fragment instanceof InClassWebPagerFragment) {
            ((InClassWebPagerFragment) fragment).refresh();
        }
    }

    /**
     * Selects a page chosen in code, as insertMessage does, repeating the chapter-bar selection of
     * onPageSelected without sending the creator's page sync.
     */
    private void selectPage(int position) {
        currentPosition = position;
        if (isCreator) {
            updateDoodleState(position, messages.get(position));
        }
        setPageDoodle(true, position);

        if (chapterBar == null) {
            return;
        }
        // 转换为卡片id，从1开始
        int id = position + 1;
        if (chapterAdapter != null) {
            chapterAdapter.setSelectedPosition(id);
        }
        int count = chapterBar.getChildCount();
        // With fewer than two laid-out children there is no visible range to compare against, so
        // only the adapter's selected position changes.
        if (count < 2) {
            return;
        }
        View vFirst = chapterBar.getChildAt(0);
        View vLast = chapterBar.getChildAt(count - 1);

        int first = chapterBar.getChildAdapterPosition(vFirst);
        int last = chapterBar.getChildAdapterPosition(vLast);

        // 当在ChapterBar留有选中项时
        if (id >= first && id <= last) {
            // The id lies inside the visible range: only the child whose adapter position equals
            // id stays selected.
            for (int i = 0; i < count; i++) {
                View v = chapterBar.getChildAt(i);
                if (chapterBar.getChildAdapterPosition(v) == id) {
                    v.setSelected(true);
                } else {
                    v.setSelected(false);
                }
            }
            // 选中项在右边界时，滚动显示下一个
            if (id == last && id < chapterAdapter.getItemCount() - 1) {
                chapterBar.scrollToPosition(id + 1);
            }
        } else {
            for (int i = 0; i < count; i++) {
                View v = chapterBar.getChildAt(i);
                if (v.isSelected()) {
                    v.setSelected(false);
                }
            }
            // The id lies outside the visible range: stale highlights are cleared and the bar
            // scrolls so the item after id shows too. With total 12 and id 4 it scrolls to 5; with
            // id 11, which is not below total - 1, it scrolls to 11.
            int total = chapterAdapter.getItemCount();
            chapterBar.scrollToPosition((id < total - 1) ? id + 1 : id);
        }
    }

    /**
     * Builds the horizontal chapter bar over messages, padded at both ends by blank header and
     * footer views whose width comes from a dimension resource. Item clicks are reported to this
     * fragment's onClick.
     */
    private void initChapterBar() {
        if (chapterBar == null) {
            return;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        chapterBar.setLayoutManager(layoutManager);

        chapterAdapter = new MessageAdapter(getActivity(), getCurrentUserId(), true);
        chapterAdapter.setItemLayoutRes(R.layout.in_class_chapter_bar_item);
        chapterAdapter.setMessages(messages);
        chapterAdapter.setItemClickListener(this);
        View headerView = new View(getActivity());
        headerView.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.in_class_chapter_bar_padding_h));
        chapterAdapter.setHeaderView(headerView);
        View footView = new View(getActivity());
        footView.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.in_class_chapter_bar_padding_h));
        chapterAdapter.setFooterView(footView);
        chapterAdapter.setSelectedPosition(1);
        chapterBar.setAdapter(chapterAdapter);
    }

    /**
     * Makes the open-doodle control of the palette visible if it is not already; nothing happens
     * before the palette view exists.
     */
    private void showDoodleView() {
        if (palettePanel == null) {
            return;
        }
        if (palettePanel.getOpenDoodleView().getVisibility() != View.VISIBLE) {
            palettePanel.getOpenDoodleView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one page per message in order, picking the page class from the card type and, for
     * media cards, from the first media's type. It then installs a fresh TabStatePagerAdapter. The
     * skip branches repeat the filter in onActivityCreated, and i is the page position handed to
     * the praxis pages.
     */
    private void initFragments() {
        fragments = new ArrayList<Fragment>(messages.size());
        int i = 0;
        for (Message message : messages) {
            final String asType = message.getMessageType();
            BaseFragment fragment;
            // Question cards become praxis pages: members who are neither the creator nor userType
            // "2" get the student page; everyone else gets the teacher page, whose results come
            // back through onScoresUpdated and onResultIntent.
            if ("1047".equals(asType)) {
                String pushMessage = message.getContent();
                if (StringUtils.isEmpty(pushMessage)) {
                    continue;
                }
                if (!isCreator && !"2".equals(userType)) {
                    Fragment praxisFragment = new StudentInClassPraxisFragment();
                    Bundle args = new Bundle();
                    args.putString("msg_id", String.valueOf(message.getId()));
                    args.putString("group_number", groupNumber);
                    args.putString("text", pushMessage);
                    args.putString("parent_id", msgId);
                    args.putInt("position", i);
                    args.putString("group_name", groupName);
                    args.putBoolean("isChallengerMode", isChallengerMode);
                    args.putString("role", role);
                    args.putString("message_type", messageType);
                    args.putString("user_type", userType);

                    praxisFragment.setArguments(args);
                    fragments.add(praxisFragment);
                } else {
                    // A teacher page needs content that PushContent can parse; the filter in
                    // onActivityCreated drops cards that fail this for the same users.
                    if (PushContent.parse(pushMessage) == null) {
                        continue;
                    }
                    Bundle args = new Bundle();
                    args.putString("group_number", groupNumber);
                    args.putString("text", pushMessage);
                    args.putString("msg_id", String.valueOf(message.getId()));
                    args.putString("parent_id", msgId);
                    args.putString("message_type", messageType);
                    args.putString("group_name", groupName);
                    args.putInt("position", i);
                    args.putString("user_type", userType);
                    args.putString("role", role);
                    args.putBoolean("isChallengerMode", isChallengerMode);
                    TeacherInClassPraxisFragment teacherFragment = new TeacherInClassPraxisFragment();
                    fragment = teacherFragment;
                    teacherFragment.setResultListener(this);
                    fragment.setArguments(args);
                    fragments.add(fragment);
                }
            } else if ("1100".equals(asType) || "1101".equals(asType)) {
                // Media cards use only their first media; the filter guarantees that it exists and
                // has one of the five handled types.
                Media media = message.getMedias().get(0);
                String type = media.getType();
                if ("photo".equals(type)) {
                    InClassImagePagerFragment imageFragment = new InClassImagePagerFragment();
                    fragment = imageFragment;
                    String json = GsonUtil.getGson().toJson(media);
                    if (!StringUtils.isEmpty(json)) {
                        imageFragment.setMediaJson(json);
                    }
                    // Image pages get full and thumbnail URLs from the file id plus the fitted
                    // page size, and the media JSON is kept for the supervise screen.
                    imageFragment.setImageUrl(UrlHelper.ApiUrls.getFileUrl(media.getFileId()));
                    imageFragment.setThumbUrl(UrlHelper.ApiUrls.getThumbUrl(media.getFileId()));
                    imageFragment.setImageWidth(pageWidth);
                    imageFragment.setImageHeight(pageHeight);
                    fragments.add(fragment);
                } else if ("url".equals(type)) {
                    InClassWebPagerFragment webFragment = new InClassWebPagerFragment();
                    fragment = webFragment;
                    webFragment.setUrl(URLInfoManager.ensureHttpScheme(media.getFileId()));
                    webFragment.setGroupId(groupNumber);
                    fragments.add(fragment);
                } else if ("video".equals(type)) {
                    fragment = new InClassVideoPagerFragment();
                    Bundle bundle = new Bundle(4);
                    bundle.putString("path", UrlHelper.ApiUrls.getFileUrl(media.getFileId()));
                    bundle.putString("file_id", media.getFileId());
                    bundle.putString("title", media.getFileName());
                    bundle.putBoolean("finish_on_completion", false);
                    fragment.setArguments(bundle);

                    fragments.add(fragment);
                } else if ("audio".equals(type)) {
                    InClassAudioPagerFragment audioFragment = new InClassAudioPagerFragment();
                    fragment = audioFragment;
                    audioFragment.setMedia(media);
                    fragments.add(fragment);
                } else if ("file".equals(type)) {
                    // A "file" media becomes an audio or video page when its name says so,
                    // otherwise a web page over the server's file view path. These two branches
                    // bump i themselves because continue skips the shared increment below.
                    String name = media.getFileName();
                    if (Utility.isAudioFile(name)) {
                        InClassAudioPagerFragment audioFloder = new InClassAudioPagerFragment();
                        audioFloder.setMedia(media);
                        fragments.add(audioFloder);
                        i++;
                        continue;
                    }
                    if (Utility.isVideoFile(name)) {
                        Fragment vodeoFolder = new InClassVideoPagerFragment();
                        Bundle bundle = new Bundle(4);
                        bundle.putString("path", UrlHelper.ApiUrls.getFileUrl(media.getFileId()));
                        bundle.putString("file_id", media.getFileId());
                        bundle.putString("title", media.getFileName());
                        bundle.putBoolean("finish_on_completion", false);
                        vodeoFolder.setArguments(bundle);
                        fragments.add(vodeoFolder);
                        i++;
                        continue;
                    }
                    InClassWebPagerFragment webFragment = new InClassWebPagerFragment();
                    webFragment.setUrl(UrlHelper.ApiUrls.format("/commons/file/view/%1$s", new Object[]{media.getFileId()}));
                    webFragment.setGroupId(groupNumber);
                    fragments.add(webFragment);
                }
            }
            i++;
        }

        pagerAdapter = new TabStatePagerAdapter(getFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        // The first praxis lookup is posted so it runs after the pager has taken the new adapter;
        // it also sets the submit button for page 0.
        pager.post(new Runnable() {
            @Override
            public void run() {
                currentPraxisFragment = updatePraxisFragment(0, fragments);
            }
        });
    }

    /**
     * Returns the student praxis page at position, starting its elapsed timer and showing submit
     * only if the student has not joined yet. Any other page hides submit and returns null. With
     * no adapter or no pages it returns null and leaves the button alone.
     */
    private StudentInClassPraxisFragment updatePraxisFragment(int position, ArrayList<Fragment> list) {
        if (pagerAdapter != null && !list.isEmpty()) {
            Fragment fragment = pagerAdapter.getItem(position);
            if (fragment instanceof StudentInClassPraxisFragment) {
                StudentInClassPraxisFragment praxisFragment = (StudentInClassPraxisFragment) fragment;
                praxisFragment.startElapsedTimerIfNeeded();
                if (submitView != null) {
                    submitView.setVisibility(praxisFragment.hasJoined ? View.GONE : View.VISIBLE);
                }
                return praxisFragment;
            }
            if (submitView != null) {
                submitView.setVisibility(View.GONE);
            }
        }
        return null;
    }

    /**
     * Fits a 16:9 page inside the screen. On 1920x1080 the height 1080 gives width 1920, which
     * fits. On 1080x1920 the height 1920 would need width 3413, so the width becomes 1080 and the
     * height 1080 / 1.7777778, truncated to 607.
     */
    private void computePageSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // pageHeight取屏幕高度
        // pageWidth与pageHeight的比例取16/9
        pageHeight = height;
        pageWidth = (int) (pageHeight * 1.7777778F);
        if (pageWidth > width) {
            pageWidth = width;
            pageHeight = (int) (pageWidth / 1.7777778F);
            if (pageHeight > height) {
                pageHeight = height;
            }
        }
    }

    /**
     * Registers once, through the Activity context, for the submit results of praxis pages;
     * unregisterPraxisReceiver removes it in onDestroyView.
     */
    private void registerPraxisReceiver() {
        if (praxisStatusReceiver == null) {
            praxisStatusReceiver = new PraxisStatusReceiver(uiHandler);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS");
            intentFilter.addAction("cn.soldalix.classtree.action.PRAXIS_HAS_SUBMITED");
            getActivity().registerReceiver(praxisStatusReceiver, intentFilter, null, null);
        }
    }

    /**
     * Registers the shared VcActionReceiver with LocalBroadcastManager. The creator listens for
     * online-person replies and everyone else for roll calls; all other actions are common. Called
     * during setup and again whenever a screen started with request 203 returns.
     */
    private void registerVcReceiver() {
        if (vcActionReceiver == null) {
            vcActionReceiver = new VcActionReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(isCreator ? "cn.soldalix.classtree.action.VC_ONLINE_PERSON" : "cn.soldalix.classtree.action.VC_ROLL_CALL");
        intentFilter.addAction("cn.soldalix.classtree.action.ACTION_VC_PUSH_SCREEN");
        intentFilter.addAction("cn.soldalix.classtree.action.VC_LEAVE");
        intentFilter.addAction("cn.soldalix.classtree.action.VC_DOODLE");
        intentFilter.addAction("cn.soldalix.classtree.action.VC_CLEAN");
        intentFilter.addAction("cn.soldalix.classtree.action.ACTION_CONTROL_SCREEN");
        intentFilter.addAction("cn.soldalix.classtree.action.ACTION_EVALUATION_OF_THE_MEDAL");
        intentFilter.addAction("cn.soldalix.classtree.action.PAISE_HAND");
        intentFilter.addAction("cn.soldalix.classtree.action.ACTION_INSERT_PHOTO");
        intentFilter.addAction("cn.soldalix.classtree.action.VC_DISPATCH");
        intentFilter.addAction("cn.soldalix.classtree.action.ACTION_ATTENDANCE");
        intentFilter.addAction("cn.soldalix.classtree.action.ACTION_SELECT_STU_PUSH");
        intentFilter.addAction("cn.soldalix.classtree.action.SYNCHRONIZATION_ANSWER_LIST");
        intentFilter.addAction("cn.soldalix.classtree.action.SYNCHRONIZATION_TEAM_SCORE");
        intentFilter.addAction("cn.soldalix.classtree.action.SHOW_EXPLAIN");
        intentFilter.addAction("cn.soldalix.classtree.action.SYNCHRONIZATION_QUESTION_INFO");
        intentFilter.addAction("cn.soldalix.classtree.action.START_ANSWER");
        intentFilter.addAction("cn.soldalix.classtree.action.DISPLAY_PRAXIS_RESULT");
        intentFilter.addAction("cn.soldalix.classtree.action.CHANGE_DISPLAY_LINE");
        intentFilter.addAction("cn.soldalix.classtree.action.ONLINE_CHECK");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(vcActionReceiver, intentFilter);
    }

    /**
     * Copies the chosen paint colour, converted to a hex string, and the stroke size into
     * doodlePaint; paintColor and paintSize must both be set before this runs.
     */
    private void saveDoodleStyle() {
        if (doodlePaint == null) {
            doodlePaint = new ClassroomMessage.Paint();
        }
        doodlePaint.setColor(Utility.toHexColor((long) paintColor.getColor()));
        doodlePaint.setSize(Integer.valueOf(paintSize.getSize()));
    }

    /**
     * With a student praxis page showing and submit visible, moves submit's right edge relative to
     * the raise-hand button: if that button measured 120 px wide and 10 dp came to 30 px, the
     * right padding would be 60 - 30 = 30 px.
     */
    private void updateChapterPadding() {
        if (currentPraxisFragment != null) {
            if (submitView != null && submitView.getVisibility() == View.VISIBLE) {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                raiseHandRootView.measure(widthSpec, heightSpec);
                int padding_right = raiseHandRootView.getMeasuredWidth() / 2 - KeyboardUtils.dpToPx(getActivity(), 10f);
                submitView.setPadding(KeyboardUtils.dpToPx(getActivity(), 10f), 0, padding_right, 0);
            }
        }
    }

    /**
     * Option 1 sends the raise-hand request and option 2 only closes the dialog; onOptionSelected
     * tells the picks apart by these ids and by which dialog sent them.
     */
    private void showRaiseHandDialog() {
        if (raiseHandDialog != null && raiseHandDialog.isShowing()) {
            return;
        }
        if (raiseHandDialog == null) {
            raiseHandDialog = new OptionPicker(getActivity());
            raiseHandDialog.setOnOptionSelectedListener(this);
            raiseHandDialog.addOption(1, R.string.vc_paise_hand_confirm);
            raiseHandDialog.addOption(2, R.string.cancel);
        }
        raiseHandDialog.show();
    }

    /**
     * Option 3 leaves only this screen, and option 4 ends the class for everyone through
     * exitClass(false).
     */
    private void showEndClassDialog() {
        if (endClassDialog != null && endClassDialog.isShowing()) {
            return;
        }
        if (endClassDialog == null) {
            endClassDialog = new OptionPicker(getActivity());
            endClassDialog.setOnOptionSelectedListener(this);
            endClassDialog.addOption(3, R.string.vc_back_to_previous);
            endClassDialog.addOption(4, R.string.vc_end);
        }
        endClassDialog.show();
    }

    /**
     * Exits only once, since isExiting guards repeated calls. A wait dialog is shown while a
     * background thread notifies the others: the creator sends a leave notice, while any other
     * member broadcasts VC_EXIT_DETAIL synchronously so its listeners run before the screen
     * finishes.
     */
    private synchronized void exitClass(final boolean initiative) {
        if (isExiting) {
            return;
        }
        isExiting = true;
        showProgressDialog(R.string.please_wait, false);
        new Thread() {
            @Override
            public void run() {
                String creatorFlag = isCreator ? "1" : "0";
                PainterManager manager = PainterManager.getInstance(getActivity().getApplicationContext());
                if (isCreator) {
                    manager.sendLeaveNotice(msgId, creatorFlag);
                }
                if (!isCreator) {
                    Intent intent = new Intent("cn.soldalix.classtree.action.VC_EXIT_DETAIL");
                    if (initiative) {
                        intent.putExtra("end_class_initiative ", true);
                    }
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(intent);
                }
                // Finishing happens on the background thread after the notice has gone out, so the
                // leave notice is sent before the screen closes.
                setResultAndFinish(new Intent());
            }
        }.start();
    }

    /**
     * Reacts to praxis submit reports by hiding or showing the submit button; reports arriving
     * after the fragment has been detached are dropped.
     */
    private class PraxisStatusReceiver extends BroadcastReceiver {

        public PraxisStatusReceiver(Handler uiHandler) {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();
            if ("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS".equals(action)) {
                if (submitView != null) {
                    submitView.setVisibility(View.GONE);
                }
            }

            // A page reports whether the student has already joined; only a report for the current
            // page changes submit, and a missing position is treated as page 0.
            if ("cn.soldalix.classtree.action.PRAXIS_HAS_SUBMITED".equals(action)) {
                int position = intent.getIntExtra("position", 0);
                boolean hasSubmited = intent.getBooleanExtra("extra_has_join", false);
                if (position == currentPosition && submitView != null) {
                    submitView.setVisibility(hasSubmited ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Turns each class broadcast into a handler message for handleMessage. The intent's "text"
     * extra must parse into a ClassroomMessage with this class's msgId, otherwise the broadcast is
     * ignored.
     */
    private class VcActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            ClassroomMessage cm = ClassroomMessage.parse(intent.getStringExtra("text"));
            if (cm == null) {
                return;
            }
            if (!StringUtils.equals(msgId, cm.getMsgId())) {
                return;
            }
            String action = intent.getAction();
            if ("cn.soldalix.classtree.action.PAISE_HAND".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                // Each action posts its parsed message under its own code, and those codes match
                // the constants declared above handleMessage.
                uiHandler.obtainMessage(15, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.ACTION_EVALUATION_OF_THE_MEDAL".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(12, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.ACTION_CONTROL_SCREEN".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(14, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.VC_ONLINE_PERSON".equals(action)) {
                // A reply carrying a count only updates the counter; a reply with an id list
                // matters only while the online dialog waits for it.
                Integer onlineCount = cm.getOnlineCount();
                if (onlineCount != null) {
                    if (uiHandler != null) {
                        uiHandler.obtainMessage(1, onlineCount).sendToTarget();
                    }
                } else {
                    List<String> ids = cm.getUserIds();
                    if (onlineDialog != null && onlineDialog.isShowing()) {
                        // An empty id list ends the wait with the failure code 10, which just
                        // dismisses the dialog.
                        if (ids == null || ids.isEmpty()) {
                            if (uiHandler == null) {
                                return;
                            }
                            uiHandler.sendEmptyMessage(10);
                        } else {
                            // With a non-empty member cache file the list is shown at once through
                            // code 9; otherwise the members are loaded first, and onResponse shows
                            // the list carried along as the request extra.
                            String key = VcMemberManager.buildVcMembersKey(groupNumber);

                            File f = Utility.getCacheFile(getActivity(), getCurrentUserId(), key);
                            if (f.exists() && f.length() > 0) {
                                if (uiHandler == null) {
                                    return;
                                }
                                uiHandler.obtainMessage(9, cm).sendToTarget();
                            } else {
                                memberManager.loadVcMembers(getCurrentUserId(), groupNumber, cm, new WeakRefResponseListener(ClassSession.this));
                            }
                        }
                    }
                }
            } else if ("cn.soldalix.classtree.action.VC_LEAVE".equals(action)) {
                if (uiHandler == null) {
                    return;
                }

                uiHandler.sendEmptyMessage(2);
            } else if ("cn.soldalix.classtree.action.VC_ROLL_CALL".equals(action)) {
                if (uiHandler == null) {
                    return;
                }

                uiHandler.obtainMessage(6, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.VC_DOODLE".equals(action)) {
                if (uiHandler == null) {
                    return;
                }

                uiHandler.obtainMessage(7, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.VC_CLEAN".equals(action)) {
                if (uiHandler == null) {
                    return;
                }

                uiHandler.obtainMessage(8, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.ACTION_VC_PUSH_SCREEN".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(13, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.ACTION_INSERT_PHOTO".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(16, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.VC_DISPATCH".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(17, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.ACTION_ATTENDANCE".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(18, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.ACTION_SELECT_STU_PUSH".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(19, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.SYNCHRONIZATION_ANSWER_LIST".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(20, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.SYNCHRONIZATION_TEAM_SCORE".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(21, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.SHOW_EXPLAIN".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(22, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.SYNCHRONIZATION_QUESTION_INFO".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(23, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.START_ANSWER".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(24, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.DISPLAY_PRAXIS_RESULT".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(25, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.CHANGE_DISPLAY_LINE".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(26, cm).sendToTarget();
            } else if ("cn.soldalix.classtree.action.ONLINE_CHECK".equals(action)) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.obtainMessage(27, cm).sendToTarget();
            }
        }
    }

    private void showRollCall(ClassroomMessage cm) {
        // A person in the message shows that name in a dialog that cannot be cancelled by touching
        // outside; a message without a person closes the dialog instead.
        ClassroomMessage.Person p = cm.getRollCallPerson();
        if (p != null) {
            if (rollCallDialog == null) {
                rollCallDialog = UIAction.createCommonDialog(getActivity());
                rollCallDialog.setMessageGravity(Gravity.CENTER);
                UIAction.configureNonCancelable(rollCallDialog);
                rollCallDialog.setTitle(R.string.in_class_roll_call);
                rollCallDialog.setResources(getResources());
                rollCallDialog.setDismissOnClick(true);
                rollCallDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
            }
            rollCallDialog.setMessage(StringUtils.nullToEmpty(p.getName()));
            if (!rollCallDialog.isShowing()) {
                rollCallDialog.show();
            }
        } else {
            if (rollCallDialog != null && rollCallDialog.isShowing()) {
                rollCallDialog.dismiss();
            }
        }
    }

    /**
     * Applies the cards returned after a photo insert: child cards of this class are inserted as
     * pages, and the class card itself updates its stored update time. A null entry or id stops
     * the loop, and the remaining entries are skipped.
     */
    private void handleSubmitResult(MessageResp resp) {
        if (resp == null || resp.getCode() != 1) {
            return;
        }
        List<Message> messages = resp.getMessages();
        if (messages == null || messages.isEmpty()) {
            return;
        }

        for (Message m : messages) {
            if (m == null || m.getId() == null) {
                return;
            }

            if ("2".equals(m.getSourceType()) && m.getParentId() != null
                    && StringUtils.isEqual(msgId, String.valueOf(m.getParentId()))) {
                // 插入卡片
                insertMessage(m);
                continue;
            }
            // The class card's own entry refreshes the locally stored message with the server
            // update time, parsed as a long.
            if (!StringUtils.isEmpty(m.getMessageType()) && "1073".equals(m.getMessageType())
                    && StringUtils.isEqual(msgId, String.valueOf(m.getId())) && !StringUtils.isEmpty(groupNumber)) {
                Uri uri = MessageManager.getGroupUri(groupNumber);
                if (uri != null) {
                    ContentQueries.ContentRecord.updateMessage(getActivity(), uri, msgId, getCurrentUserId(), Long.parseLong(m.getUpdateTime()));
                }
            }
        }
    }

    @Override
    public void onDrawStart() {

    }

    @Override
    public void onDrawDenied() {

    }

    /**
     * Clears the strokes on the current image page, if it is attached, and tells the other members
     * to clear theirs as well.
     */
    @Override
    public void onClear() {
        Fragment fragment = pagerAdapter.getItem(pager.getCurrentItem());
        if (fragment.isAdded() && fragment instanceof InClassImagePagerFragment) {
            ((InClassImagePagerFragment) fragment).clearDoodle();
        }
        dataManager.runAsync(new Runnable() {
            @Override
            public void run() {
                dataManager.sendCleanDefault(msgId, role);
            }
        });
    }

    /**
     * Sends each finished stroke with the current paint and page size; strokes drawn before any
     * paint style exists, and empty strokes, are dropped.
     */
    @Override
    public void onDrawFinished(final List<ClassroomMessage.Point> points) {
        if (doodlePaint == null) {
            return;
        }
        if (points == null || points.isEmpty()) {
            return;
        }
        dataManager.runAsync(new Runnable() {
            @Override
            public void run() {
                dataManager.sendDoodleList(points, doodlePaint, msgId, role, pageWidth, pageHeight);
            }
        });
    }

    /**
     * Routes picks from the two option dialogs: option 1 of the raise-hand dialog sends the raise,
     * while options 3 and 4 of the end dialog leave the screen or end the class.
     */
    @Override
    public void onOptionSelected(OptionPicker dialog, OptionPicker.OptionItem item) {
        int actionId = item.getId();
        if (dialog == raiseHandDialog) {    //点击举手
            if (actionId == 1) {
                dataManager.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        dataManager.sendRaiseHand(msgId, role, getCurrentUserId());
                    }
                });
            }
        } else if (dialog == endClassDialog) {
            if (actionId == 3) {    //点击返回上节课
                finishCurrent();
            } else if (actionId == 4) {    //点击结束课程
                exitClass(false);
            }
        }
    }

    @Override
    public void onPicked(ImagePicker picker, String picPath) {
        // Hands the picked file to the picker for checking; the outcome arrives later in onResult.
        picker.checkImage(picPath, R.string.view_group_image_avatar_uploading, true);
    }

    /**
     * Handles the upload result. A failed response shows the server message, and an upload without
     * a view path or a local path shows a failure toast.
     */
    @Override
    public void onResult(ImagePicker picker, final String picPath, Response response) {
        FileResp resp = (FileResp) response.getData();
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        } else {
            FileResp.FileInfo info = resp.getFile();
            if (info != null && !StringUtils.isEmpty(info.getViewpath())) {
                if (StringUtils.isEmpty(picPath)) {
                    showShortToast(R.string.action_failed);
                    dismissProgress();
                    return;
                }

                // The creator turns the uploaded photo into a new media card placed after the
                // current page and sends it to the class; the page itself appears when a matching
                // card reaches insertMessage through the insert-photo broadcast.
                if (isCreator) {
                    Media media = new Media();
                    media.setFileId(picPath);
                    media.setFileName(info.getName());
                    media.setSize(String.valueOf(info.getSize()));
                    media.setType("photo");

                    ArrayList<Media> photos = new ArrayList<Media>();
                    photos.add(media);
                    Message m = new Message();
                    m.setAction("1");
                    m.setParentId(Long.valueOf(msgId));
                    m.setSourceType("2");
                    m.setMessageType("1100");
                    m.setSortIndex(Integer.valueOf(this.getCurrentPageIndex() + 1));
                    m.setMedias(photos);
                    MessageWrapper mw = new MessageWrapper();
                    mw.setMessage(m);
                    final String messageJ = mw.toJsonString();
                    dataManager.runAsync(new Runnable() {
                        @Override
                        public void run() {
                            dataManager.sendInsertPhoto(msgId, role, messageJ);
                        }
                    });
                    return;
                }
                // Other members instead open the supervise screen with the photo and themselves as
                // the only person, and stop listening to class broadcasts until that screen
                // returns with request 203.
                ArrayList<Object> persons = new ArrayList<Object>();
                ClassroomMessage.Person p = new ClassroomMessage.Person();
                p.setUserId(Long.valueOf(Long.parseLong(getCurrentUserId())));
                p.setName(UserInfo.getInstance().getUserName());
                persons.add(p);
                Gson gson = GsonUtil.getGson();
                if (classroomMessage == null) {
                    classroomMessage = new ClassroomMessage();
                }
                classroomMessage.setMsgId(msgId);
                Media media = new Media();
                media.setFileId(picPath);
                media.setFileName(info.getName());
                media.setSize(String.valueOf(info.getSize()));
                media.setType("photo");
                classroomMessage.setMediaJson(media.toJson());
                Intent intent = NormalActivity.createSuperviseIntent(getActivity(), classroomMessage.toJson(), gson.toJson(persons),
                        UrlHelper.ApiUrls.getFileUrl(picPath), media.toJson(), "1");
                intent.putExtra("is_vc_creater", isCreator);
                startActivityForResult(intent, 203);
                unregisterVcReceiver();
                pickImageButton.setVisibility(View.GONE);
            } else {
                showShortToast(R.string.action_failed);
            }
        }
        dismissProgress();
    }

    /**
     * Counts down the raise-hand cooldown in whole seconds, blocking the raise-hand button until
     * onFinish.
     */
    private class RollCallCountdownTimer extends CountDownTimer {

        public RollCallCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            raiseHandTime.setVisibility(View.GONE);
            raiseHandRootView.setClickable(true);
            updateChapterPadding();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            raiseHandRootView.setClickable(false);
            raiseHandTime.setVisibility(View.VISIBLE);
            // Remaining time is truncated to whole seconds: 19985 ms shows 19. At 1 second the
            // padding is recomputed, since the countdown text is about to disappear.
            long time = millisUntilFinished / 1000;
            raiseHandTime.setText(String.valueOf(time));
            if (time == 1) {
                updateChapterPadding();
            }
        }
    }

    /**
     * Handler message codes; VcActionReceiver posts the matching numbers as plain literals, so a
     * change here needs the same change there.
     */
    private static final int MSG_EXIT = 2;
    private static final int MSG_ONLINE_COUNT = 1;
    private static final int MSG_ROLL_CALL = 6;
    private static final int MSG_DOODLE = 7;
    private static final int MSG_CLEAN = 8;
    private static final int MSG_ONLINE_PERSON_REQ_SUCCESS = 9;
    private static final int MSG_ONLINE_PERSON_REQ_FAILED = 10;
    private static final int MESSAGE_EVALUATION_OF_THE_MEDAL = 12;
    private static final int MESSAGE_AICTION_PUSH_SCREEN = 13;
    private static final int MESSAGE_GROUP_MEMBERS = 4;
    private static final int MESSAGE_ACTION_CONTROL_SCREEN = 14;
    private static final int MESSAGE_AICTION_PAISE_HAND = 15;
    private static final int MESSAGE_INSERT_PHOTO = 16;
    private static final int MESSAGE_VC_DISPATCH = 17;
    private static final int MSG_REMOVE_HAND = 11;

    private static final int MESSAGE_AICTION_ATTENDANCE = 18;
    private static final int MESSAGE_AICTION_SELECT_STU_PUSH = 19;
    private static final int MESSAGE_AICTION_SYNCHRONIZATION_ANSWER_LIST = 20;
    private static final int MESSAGE_AICTION_SYNCHRONIZATION_TEAM_SCORE = 21;
    private static final int MESSAGE_AICTION_SHOW_EXPLAIN = 22;
    private static final int MESSAGE_AICTION_SYNCHRONIZATION_QUESTION_INFO = 23;
    private static final int MESSAGE_AICTION_START_ANSWER = 24;
    private static final int MESSAGE_AICTION_DISPLAY_PRAXIS_RESULT = 25;
    private static final int MESSAGE_AICTION_COMMAND_LINE = 26;
    private static final int MESSAGE_AICTION_ONLINE_CHECK = 27;

    @Override
    public boolean handleMessage(android.os.Message msgO) {
        if (!isAdded()) {
            return false;
        }
        switch (msgO.what) {
            case MSG_ONLINE_COUNT:
                onlineCountView.setText(String.valueOf((Integer) msgO.obj));
                return true;

            case MSG_EXIT:
                exitClass(false);
                return true;

            // Makes sure the group members are known, reading the member cache first and loading
            // it when the cache has none. The message is forwarded under code 5 only once the
            // members are present.
            case MESSAGE_GROUP_MEMBERS: {
                if (groupMembers == null) {
                    String key = VcMemberManager.buildVcMembersKey(groupNumber);
                    GroupResp r = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, GroupResp.class);
                    if (r != null && r.getCode() == 1) {
                        List<GroupRelationInfo> list = r.getRelations();
                        if (list == null || list.isEmpty()) {
                            memberManager.loadVcMembers(getCurrentUserId(), groupNumber, msgO.obj, new WeakRefResponseListener(this));
                        } else {
                            groupMembers = list;
                        }
                    }
                }

                if (groupMembers != null) {
                    uiHandler.obtainMessage(5, msgO.obj).sendToTarget();
                }
                return true;
            }

            case MSG_ROLL_CALL: {
                ClassroomMessage rollCallCm = (ClassroomMessage) msgO.obj;
                showRollCall(rollCallCm);
                return true;
            }

            // Only doodle data with state "1" is drawn. When it arrives, the creator copies into
            // doodlePaint any incoming colour or size that differs from the local choice. The
            // points are then drawn on the current page if it is an attached image page.
            case MSG_DOODLE: {
                ClassroomMessage doodleData = (ClassroomMessage) msgO.obj;
                if (doodleData == null || StringUtils.isEmpty(doodleData.getDoodleState())
                        || !StringUtils.equals(doodleData.getDoodleState(), "1")) {
                    return false;
                }
                Fragment fragment = pagerAdapter.getItem(pager.getCurrentItem());
                if (fragment.isAdded() && fragment instanceof InClassImagePagerFragment) {
                    InClassImagePagerFragment inClassImageFragment = (InClassImagePagerFragment) fragment;
                    if (isCreator) {
                        ClassroomMessage.Paint paint = doodleData.getPaint();
                        if (paint != null) {
                            if (doodlePaint == null) {
                                doodlePaint = new ClassroomMessage.Paint();
                            }
                            if (paint.getColor() != null && paintColor != null
                                    && !StringUtils.isEqual(paint.getColor(), Utility.toHexColor((long) paintColor.getColor()))) {
                                doodlePaint.setColor(paint.getColor());
                            }
                            if (paint.getSize() != null) {
                                if (paintSize != null && paintSize.getSize() != paint.getSize().intValue()) {
                                    doodlePaint.setSize(paint.getSize());
                                }
                            }
                        }
                    }
                    inClassImageFragment.setDoodleData(doodleData);
                }
                return true;
            }

            // A clean with state "1" clears the strokes on the current page through setPageDoodle.
            case MSG_CLEAN: {
                ClassroomMessage cleanData = (ClassroomMessage) msgO.obj;
                if (cleanData == null || StringUtils.isEmpty(cleanData.getDoodleState())
                        || !StringUtils.equals(cleanData.getDoodleState(), "1")) {
                    return false;
                }
                setPageDoodle(true, pager.getCurrentItem());
                return true;
            }

            case MSG_ONLINE_PERSON_REQ_SUCCESS: {
                if (onlineDialog != null && onlineDialog.isShowing()) {
                    onlineDialog.dismiss();
                }

                showOnlineUsers((ClassroomMessage) msgO.obj);
                return true;
            }

            case MSG_ONLINE_PERSON_REQ_FAILED: {
                if (onlineDialog != null && onlineDialog.isShowing()) {
                    onlineDialog.dismiss();
                }
                return true;
            }

            // Posted with a 3 second delay by the medal case to hide the medal banner again.
            case MSG_REMOVE_HAND: {
                if (medalView != null) {
                    medalView.setVisibility(View.GONE);
                }
                return false;
            }

            case MESSAGE_EVALUATION_OF_THE_MEDAL: {
                ClassroomMessage medalData = (ClassroomMessage) msgO.obj;
                if (medalData == null) {
                    return false;
                }

                // A positive score shows the reward artwork and text colour; zero or a negative
                // score shows the deduction one.
                if (medalData.getScore() > 0.0F) {
                    medalImage.setImageResource(R.drawable.vc_medal_add_sore);
                    medalContent.setTextColor(getResources().getColor(R.color.encourage_text_color_press));
                } else {
                    medalImage.setImageResource(R.drawable.vc_medal_redu_sore);
                    medalContent.setTextColor(getResources().getColor(R.color.text_warn));
                }

                Integer team = medalData.getTeam();
                if (team != null) {
                    String n;
                    int avaterResId;
                    // A team award shows a team badge: a team equal to
                    // Constants.SelectionMode.SINGLE gets the red name and badge, and any other
                    // team the green one. Without a team the user's avatar and name are shown.
                    if (Constants.SelectionMode.SINGLE.equals(team)) {
                        n = getString(R.string.vc_lib_team_red);
                        avaterResId = R.drawable.vc_lib_team_red;
                    } else {
                        n = getString(R.string.vc_lib_team_green);
                        avaterResId = R.drawable.vc_lib_team_green;
                    }
                    medalName.setText(n);
                    medalAvatar.setImageResource(avaterResId);
                } else {
                    ImageLoaderUtils.displayAvatar(medalAvatar, medalData.getUserAvatar());
                    medalName.setText(StringUtils.nullToEmpty(medalData.getUserName()));
                }
                medalContent.setText(StringUtils.nullToEmpty(medalData.getContent()));

                medalView.setVisibility(View.VISIBLE);
                uiHandler.sendEmptyMessageDelayed(MSG_REMOVE_HAND, 3000L);

                // If the current user is among the awarded ids, the medal is also kept as a
                // category icon for the rest of the session.
                ArrayList<String> list = medalData.getUserIds();
                if (Utility.isNotEmpty(list)) {
                    String userId = getCurrentUserId();
                    for (String str : list) {
                        if (userId.equals(str)) {
                            if (medalCategories == null) {
                                medalCategories = new ArrayList<>();
                            }
                            CategoryResp.Category category = new CategoryResp.Category();
                            category.setLogo(medalData.getLogo());
                            category.setName(medalData.getContentTxt());
                            medalCategories.add(category);
                            addMedalCategory(category);
                            break;
                        }
                    }
                }

                return false;
            }

            case MESSAGE_AICTION_PUSH_SCREEN: {
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;
                if (myMessage == null) {
                    return false;
                }
                // Opens the push-screen view only when persons are listed, and stops listening to
                // class broadcasts until it returns with request 203.
                List<ClassroomMessage.Person> persons = myMessage.getPersons();
                if (persons != null && !persons.isEmpty()) {
                    String personsJson = GsonUtil.getGson().toJson(persons);
                    String data = myMessage.getData();
                    startActivityForResult(NormalActivity.createPushScreenIntent(getActivity(), myMessage.toJson(),
                            personsJson, data, isCreator ? "1" : "0", true), 203);
                    unregisterVcReceiver();
                }
                return false;
            }

            case MESSAGE_ACTION_CONTROL_SCREEN: {
                if (quitDialog != null && quitDialog.isShowing()) {
                    quitDialog.dismiss();
                }
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;
                if (myMessage != null) {
                    updateScreenSwitch(myMessage.getContentTxt());
                }
                return false;
            }

            case MESSAGE_AICTION_PAISE_HAND: {
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;
                if (myMessage == null) {
                    return false;
                }
                if (isCreator) {
                    addHandUser(myMessage);
                    return false;
                }
                // The creator collects raised hands, while other members only start the 20 second
                // cooldown, reusing one timer object.
                if (rollCallTimer == null) {
                    rollCallTimer = new RollCallCountdownTimer(20000L, 1000L);
                }
                rollCallTimer.start();
                return false;
            }

            case MESSAGE_INSERT_PHOTO: {
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;
                if (myMessage == null) {
                    return false;
                }
                dismissProgress();
                String data = myMessage.getData();
                if (StringUtils.isEmpty(data)) {
                    return false;
                }
                // The payload is a message response whose cards are applied by handleSubmitResult;
                // a local PRAXIS_SUBMIT_SUCCESS broadcast follows.
                handleSubmitResult(MessageResp.parseJson(data));
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(new Intent("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS"));
                return false;
            }

            case MESSAGE_VC_DISPATCH: {
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;
                ClassroomMessage.Background background = myMessage.getBackground();
                if (background != null && background.getIndex() != null) {
                    // Jumps to the page the creator dispatched. The flag keeps onPageSelected from
                    // sending its own sync for this jump.
                    suppressPageSync = true;
                    pager.setCurrentItem(background.getIndex().intValue());
                    suppressPageSync = false;
                }
                return false;
            }

            case MESSAGE_AICTION_ATTENDANCE: {
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;
                if (myMessage == null) {
                    return false;
                }
                if (!StringUtils.isEmpty(myMessage.getUserName())) {
                    showShortToast(myMessage.getUserName());
                }
                return false;
            }

            case MESSAGE_AICTION_SELECT_STU_PUSH: {
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;
                if (myMessage == null) {
                    return false;
                }
                // Only type "21" messages that name the current user reveal the image pick button
                // for this member.
                if ("21".equals(myMessage.getType())) {
                    ArrayList<String> userIds = myMessage.getUserIds();
                    if (userIds != null && !userIds.isEmpty() && userIds.contains(getCurrentUserId())) {
                        if (pickImageButton != null) {
                            pickImageButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                return false;
            }

            case MESSAGE_AICTION_SYNCHRONIZATION_ANSWER_LIST: {
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;
                // The question index picks the page. A teacher page loads the answer statistics
                // and a student page binds the whole message; without a question only the score
                // part below runs.
                ClassroomMessage.Question questionPos = myMessage.getQuestion();
                if (questionPos != null) {
                    // The question position indexes the pager.
                    Fragment fragment = pagerAdapter.getItem(questionPos.getIndex());
                    if (fragment instanceof TeacherInClassPraxisFragment) {
                        TeacherInClassPraxisFragment mfragment = (TeacherInClassPraxisFragment) fragment;
                        String questionInfoJson = myMessage.getQuestion().getAnswers();
                        if (StringUtils.isNotEmpty(questionInfoJson)) {
                            mfragment.loadAnswers(Utility.parseArrayList(questionInfoJson,
                                    AnswerStatsResp.AnswerItem.class));
                        }
                    } else if (fragment instanceof StudentInClassPraxisFragment) {
                        StudentInClassPraxisFragment mfragment = (StudentInClassPraxisFragment) fragment;
                        String questionInfoJson = myMessage.getQuestion().getAnswers();
                        if (StringUtils.isNotEmpty(questionInfoJson)) {
                            mfragment.bindAnswerList(myMessage.toJson());
                        }
                    }
                }
                // falls through to the team score update
            }
            case MESSAGE_AICTION_SYNCHRONIZATION_TEAM_SCORE: {
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;
                String scoreInfo = myMessage.getData();
                // Scores come as a JSON map keyed by team: the key
                // Constants.SelectionMode.MULTIPLE fills the green total and
                // Constants.SelectionMode.SINGLE the red one.
                if (StringUtils.isNotEmpty(scoreInfo)) {
                    Type roster = new TypeToken<Map<Integer, Integer>>() {
                    }.getType();
                    Map<Integer, Integer> scoreMap = GsonUtil.getGson().fromJson(scoreInfo, roster);
                    if (scoreMap != null && scoreMap.size() > 0) {
                        greenScoreView.setText(String.valueOf(scoreMap.get(Constants.SelectionMode.MULTIPLE)));
                        redScoreView.setText(getString(R.string.praxis_red_group_total_score, scoreMap.get(Constants.SelectionMode.SINGLE)));
                    }
                }
                return false;
            }

            case MESSAGE_AICTION_SHOW_EXPLAIN: {
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;
                String statusJson = myMessage.getData();
                // The background index names the page; a student page shows or hides the analysis
                // and the answer according to the settings in the data.
                Integer pageNo = myMessage.getBackground().getIndex();
                Fragment fragment = pagerAdapter.getItem(pageNo);
                if (fragment instanceof StudentInClassPraxisFragment) {
                    PushContent.AnswerSettings settings = GsonUtil.getGson().fromJson(statusJson, PushContent.AnswerSettings.class);
                    ((StudentInClassPraxisFragment) fragment).updateAnswerVisibility(settings.openAnalysis, settings.openAnswer);
                }
                return false;
            }

            case MESSAGE_AICTION_SYNCHRONIZATION_QUESTION_INFO: {
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;
                // The teacher page at the given index requests fresh answers; other page kinds
                // ignore the message.
                Integer pageNo = myMessage.getBackground().getIndex(); //页码
                Fragment fragment = pagerAdapter.getItem(pageNo);
                if (fragment instanceof TeacherInClassPraxisFragment) {
                    ((TeacherInClassPraxisFragment) fragment).requestAnswer();
                }
                return false;
            }

            case MESSAGE_AICTION_START_ANSWER: {    //开始答题
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;
                // The student page at the given index starts its answer countdown if it needs one.
                Integer pageNo = myMessage.getBackground().getIndex(); //页码
                Fragment fragment = pagerAdapter.getItem(pageNo);
                if (fragment instanceof StudentInClassPraxisFragment) {
                    ((StudentInClassPraxisFragment) fragment).startCountdownIfNeeded();
                }
                return false;
            }

            case MESSAGE_AICTION_DISPLAY_PRAXIS_RESULT: {
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;
                String statusJson = myMessage.getData();
                // getResultDialog creates challengeDialog when missing, so dialog and
                // challengeDialog are the same object here. An open state shows the stats, and a
                // closed one dismisses the dialog.
                PushContent.ScoreStats scoreStats = PushContent.ScoreStats.parse(statusJson);
                if (scoreStats != null) {
                    PraxisResultDialog dialog = getResultDialog();
                    dialog.setOpenState(scoreStats.isOpen);
                    if (scoreStats.isOpen) {
                        challengeDialog.showResult(scoreStats, "2".equals(userType), isCreator);
                    } else {
                        dialog.dismiss();
                    }
                }
                return false;
            }

            case MESSAGE_AICTION_COMMAND_LINE: {
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;

                // Screen type "2" plays the given stream and shows the player; any other non-empty
                // type pauses it and hides the player.
                ClassroomMessage.ScreenInfo screenInfo = myMessage.screen;
                if (screenInfo != null) {
                    String type = screenInfo.type;
                    if (StringUtils.isEmpty(type)) {
                        return false;
                    }
                    boolean showVideo = true;
                    if ("2".equals(type)) {
                        playVideo(screenInfo.flv);
                    } else {
                        pauseVideo();
                        showVideo = false;
                    }
                    showVideoView(showVideo);
                }
                return false;
            }

            case MESSAGE_AICTION_ONLINE_CHECK: {
                // Members with userType "2" never get the online check dialog; everyone else gets
                // one reused dialog bound to each parsed check.
                if ("2".equals(userType)) {
                    return false;
                }
                ClassroomMessage myMessage = (ClassroomMessage) msgO.obj;
                String e = myMessage.getData();
                if (StringUtils.isNotEmpty(e)) {
                    OnlineCheck check = OnlineCheck.parse(e);
                    if (check != null) {
                        if (answerDialog == null) {
                            answerDialog = new OnlineCheckDialog(getActivity());
                        }
                        answerDialog.bindPraxis(check, userType, msgId);
                        answerDialog.show();
                    }
                }
                return false;
            }

            default:
                return false;
        }
    }

    /**
     * Sends the ids of the students picked on the online users screen from a background thread.
     */
    private void pushSelectedStudents(final ArrayList<String> userIds) {
        dataManager.runAsync(new Runnable() {
            @Override
            public void run() {
                dataManager.sendSelectStudents(msgId, role, userIds);
            }
        });
    }

    /**
     * Adds a raised hand for the creator. The same user raising again is not counted twice, so two
     * raises by one user still show that user's name, while raises by two users show the count
     * format with 2. An open detail grid is refreshed at once.
     */
    private void addHandUser(ClassroomMessage cm) {
        if (cm == null) {
            return;
        }
        if (cm.getUserId() == null) {
            return;
        }
        if (handUsers == null) {
            handUsers = new ArrayList<User>();
        }
        if (handUserIds == null) {
            handUserIds = new ArrayList<String>();
        }
        User u = new User();
        u.setName(StringUtils.nullToEmpty(cm.getUserName()));
        u.setAvatar(cm.getUserAvatar());
        u.setUserId(cm.getUserId());
        if (!handUserIds.contains(String.valueOf(u.getUserId()))) {
            handUserIds.add(String.valueOf(u.getUserId()));
            handUsers.add(u);
            handCount++;
        }
        if (handDisplayView != null && handDisplayView.getVisibility() != View.VISIBLE) {
            handDisplayView.setVisibility(View.VISIBLE);
        }
        if (handCount > 1) {
            handPersonView.setText(getString(R.string.duty_person_fmt, handCount));
        } else {
            handPersonView.setText(StringUtils.nullToEmpty(cm.getUserName()));
        }

        if (handUsers != null && handMembersDetailView != null && handMembersDetailView.getVisibility() == View.VISIBLE) {
            refreshMembersGrid();
            handMembersGrid.refresh();
        }

    }

    /**
     * Opens the online users screen for the ids in the message and remembers the message, because
     * the 202 result uses its JSON for the supervise screen. An empty id list opens nothing.
     */
    private void showOnlineUsers(ClassroomMessage cm) {
        if (cm == null) {
            return;
        }
        ArrayList<String> ids = cm.getUserIds();

        if (ids != null && !ids.isEmpty()) {
            if (onlineDialog != null && onlineDialog.isShowing()) {
                onlineDialog.dismiss();
            }
            classroomMessage = cm;
            Intent intent = InClassOnlineUsers.createIntent(getActivity(), groupNumber, ids, messageType);
            intent.putExtra("vc_is_can_push_screen", canPushScreen);
            intent.putExtra("group_name", groupName);
            intent.putExtra("group_id", groupId);
            intent.putExtra("group_type", groupType);
            intent.putExtra("msg_id", msgId);
            intent.putExtra("role", role);
            startActivityForResult(intent, 202);
        }
    }

    private void pauseVideo() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    public boolean isSelectable() {
        return true;
    }

    @Override
    protected boolean shouldAdjustTitleBar() {
        return false;
    }

    @Override
    protected boolean shouldSetStatusBar() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Does the real setup once the Activity exists, in a fixed order: role, cached cards,
        // filtering, then managers, pages and receivers. Every early exit pops the fragment.
        super.onActivityCreated(savedInstanceState);
        // A restored instance is not rebuilt; the fragment pops itself instead.
        if (savedInstanceState != null) {
            finishCurrent();
            return;
        }
        FileLogger.info("InClassFragment", "onActivityCreated");
        KeyboardUtils.setupWindow(getActivity().getWindow());
        String userId = getCurrentUserId();

        // When no user type was passed in, it is looked up from the stored group membership of the
        // current user.
        if (StringUtils.isEmpty(userType)) {
            userType = ContentQueries.GroupMember.getUserType(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
        }

        if (StringUtils.isEmpty(messageUserId)) {
            FileLogger.warn("InClassFragment", "msg not found");
            finishCurrent();
            return;
        }
        // The creator is the author of the class message, and role "1" then goes with every
        // PainterManager call.
        isCreator = StringUtils.equals(messageUserId, userId);
        if (isCreator) {
            role = "1";
        }
        // Applies the initial "off" state: for the creator this sets the switch icon and stores
        // "on" as the next value to send, and for others it hides the back button.
        updateScreenSwitch(screenSwitchState);
        // The cards come from a cache file named in the arguments; a missing or unsuccessful
        // response ends the screen.
        MessageResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), cacheFileName, MessageResp.class);
        if (resp == null || resp.getCode() != 1) {
            finishCurrent();
            return;
        }

        List<Message> messages = resp.getMessages();
        if (messages == null || messages.isEmpty()) {
            finishCurrent();
            return;
        }
        // Keeps only cards with an id, a status other than "d" and sourceType "2", of type "1047",
        // "1100" or "1101". A "1047" card needs content its praxis page can show. Media cards also
        // need a non-null first media of a known type. A "file" must be previewable, audio or
        // video. If nothing is left, the fragment pops.
        List<Message> filterMessages = null;
        for (Message m : messages) {
            if (m == null || m.getId() == null || "d".equals(m.getStatus())) {
                continue;
            }

            if ("2".equals(m.getSourceType())) {
                String asType = m.getMessageType();
                if ("1047".equals(asType) || "1100".equals(asType) || "1101".equals(asType)) {

                    if ("1047".equals(asType) && (StringUtils.isEmpty(m.getContent())
                            || ((isCreator || "2".equals(userType)) && PushContent.parse(m.getContent()) == null))) {
                        continue;
                    }

                    if ("1100".equals(asType) || "1101".equals(asType)) {
                        List<Media> mediaList = m.getMedias();
                        if (mediaList == null || mediaList.isEmpty()) {
                            continue;
                        }
                        Media media = mediaList.get(0);
                        if (media == null) {
                            continue;
                        }
                        String type = media.getType();
                        if (!"photo".equals(type) && !"url".equals(type) && !"video".equals(type) && !"audio".equals(type)
                                && !"file".equals(type)) {
                            continue;
                        }
                        if ("file".equals(type)) {
                            String name = media.getFileName();
                            if (!Utility.isOfficeOrTextFile(name) && !Utility.isAudioFile(name) && !Utility.isVideoFile(name)) {
                                continue;
                            }
                        }
                    }

                    if (filterMessages == null) {
                        filterMessages = new ArrayList<Message>();
                    }
                    filterMessages.add(m);
                }
            }
        }
        if (filterMessages == null || filterMessages.isEmpty()) {
            finishCurrent();
            return;
        }
        this.messages = filterMessages;

        // The handler and receivers are created only after filtering succeeds, so the exits above
        // leave uiHandler null and nothing registered.
        dataManager = PainterManager.getInstance(getActivity().getApplicationContext());
        uiHandler = new Handler(this);
        registerPraxisReceiver();

        computePageSize();
        initFragments();
        // The creator starts the class clock, sees the title bar and chapter bar, announces page 0
        // to the others, loads the member list, and sets the doodle state for the first card.
        if (isCreator) {
            startTimer();
            titleBar.setVisibility(View.VISIBLE);
            maskView.setVisibility(View.GONE);

            initChapterBar();
            dataManager.runAsync(new Runnable() {
                @Override
                public void run() {
                    dataManager.sendDoodle(0, msgId, role, pageWidth, pageHeight);
                }
            });
            onlineCountView.setText(String.valueOf(dataManager.getOnlineCount()));
            registerVcReceiver();
            updateDoodleState(0, this.messages.get(0));
            memberManager = new VcMemberManager(getActivity().getApplicationContext());
            memberManager.loadVcMembers(userId, groupNumber, null, new WeakRefResponseListener(this));

            vcHandlerThread = new HandlerThread("VC-Creator");
            vcHandlerThread.start();
            new Handler(vcHandlerThread.getLooper(), this);
            setPageDoodle(false, 0);
        } else {
            // Other members lose the creator's controls, cannot swipe the pager, and follow the
            // creator's dispatches; an "info" argument first jumps to the page it names.
            timerRootView.setVisibility(View.GONE);
            pickImageButton.setVisibility(View.GONE);
            onlineRootView.setVisibility(View.GONE);
            toolbarOpenView.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            pager.setNoScroll(true);
            raiseHandRootView.setVisibility(View.VISIBLE);
            jumpToMessage(getArguments().getString("info"));
            registerVcReceiver();
            onlineCountView.setText(String.valueOf(dataManager.getOnlineCount()));
        }
        // Runs after the branches above because the padding depends on which controls each role
        // sees.
        updateChapterPadding();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (requestCode == 7001 || requestCode == 7002 || requestCode == 7003) {
            getImagePicker().onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 203) {
                registerVcReceiver();
            }
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // Result of the online users screen: "submit_enable" opens the supervise screen for
            // the chosen users, the push flag sends the chosen ids, and otherwise the returned
            // JSON is sent as a typed message, "20" for attendance and "11" otherwise.
            case 202: {
                if (data != null) {
                    final String userJson = data.getStringExtra("text");
                    boolean flag = data.getBooleanExtra("submit_enable", false);
                    boolean isPush = data.getBooleanExtra("in_class_select_stu_push ", false);
                    ArrayList<String> selectStudent = null;
                    if (flag) {
                        if (StringUtils.isEmpty(userJson)) {
                            return;
                        }
                        Type type = new TypeToken<ArrayList<User>>() {
                        }.getType();
                        ArrayList<User> tempList = null;
                        try {
                            tempList = GsonUtil.getGson().fromJson(userJson, type);
                        } catch (Exception e) {
                            FileLogger.error("InClassFragment", "at fromJson error", e);
                        }
                        ArrayList<Object> persons = new ArrayList<Object>();
                        if (tempList != null && !tempList.isEmpty()) {
                            for (User u : tempList) {
                                ClassroomMessage.Person p = new ClassroomMessage.Person();
                                p.setUserId(Long.valueOf(Long.parseLong(u.getUserId())));
                                p.setName(u.getName());
                                persons.add(p);
                            }
                        }

                        // Media and label stay empty unless the current page is an attached image
                        // page, in which case its image URL and media JSON are passed on.
                        String media = "";
                        String label = "";

                        Fragment fragment = pagerAdapter.getItem(pager.getCurrentItem());

                        if (fragment.isAdded() && fragment instanceof InClassImagePagerFragment) {
                            InClassImagePagerFragment inClassImageFragment = (InClassImagePagerFragment) fragment;
                            media = inClassImageFragment.getImageUrl();
                            label = inClassImageFragment.getMediaJson();
                        }

                        Gson gson = GsonUtil.getGson();
                        Intent intent = NormalActivity.createSuperviseIntent(getActivity(), classroomMessage.toJson(), gson.toJson(persons), media, label, role);
                        intent.putExtra("is_vc_creater", isCreator);
                        startActivityForResult(intent, 203);
                        unregisterVcReceiver();
                    } else if (isPush) {
                        if (StringUtils.isEmpty(userJson)) {
                            return;
                        }
                        Type type = new TypeToken<ArrayList<User>>() {
                        }.getType();
                        ArrayList<User> tempList = null;
                        try {
                            tempList = GsonUtil.getGson().fromJson(userJson, type);
                        } catch (Exception e) {
                            FileLogger.error("InClassFragment", "at fromJson error", e);
                        }
                        if (tempList != null && !tempList.isEmpty()) {
                            for (User u : tempList) {
                                // Users without an id are skipped; if none have one, null is
                                // passed to pushSelectedStudents.
                                if (u != null && !StringUtils.isEmpty(u.getUserId())) {
                                    if (selectStudent == null) {
                                        selectStudent = new ArrayList<>();
                                    }
                                    selectStudent.add(u.getUserId());
                                }
                            }
                            pushSelectedStudents(selectStudent);
                        }
                    } else {
                        if (!StringUtils.isEmpty(userJson)) {
                            final boolean isAttendance = data.getBooleanExtra("is_in_class_attendance", false);
                            dataManager.runAsync(new Runnable() {
                                @Override
                                public void run() {
                                    dataManager.sendTypedMessage(msgId, role, userJson, isAttendance ? "20" : "11", -1);
                                }
                            });
                        }
                    }
                }
                break;
            }
            // Any screen started with 203 unregistered the class receiver, so it is registered
            // again on return.
            case 203: {
                registerVcReceiver();
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the display on while the class screen is started, and onStop clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FileLogger.info("InClassFragment", "onDestroyView");
        unregisterPraxisReceiver();
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            exitDialog = null;
        }
        unregisterVcReceiver();
        if (vcHandlerThread != null) {
            vcHandlerThread.quit();
        }
        if (rollCallDialog != null) {
            if (rollCallDialog.isShowing()) {
                rollCallDialog.dismiss();
            }
            rollCallDialog = null;
        }
        if (onlineDialog != null) {
            if (onlineDialog.isShowing()) {
                onlineDialog.dismiss();
            }
            onlineDialog = null;
        }
        if (raiseHandDialog != null) {
            if (raiseHandDialog.isShowing()) {
                raiseHandDialog.dismiss();
            }
            raiseHandDialog = null;
        }
        if (rollCallTimer != null) {
            rollCallTimer.cancel();
        }
        if (quitDialog != null) {
            if (quitDialog.isShowing()) {
                quitDialog.dismiss();
            }
            quitDialog = null;
        }
        if (endClassDialog != null) {
            if (endClassDialog.isShowing()) {
                endClassDialog.dismiss();
            }
            endClassDialog = null;
        }
        if (imagePicker != null) {
            imagePicker.cancel();
            imagePicker = null;
        }
        stopTimer();
        if (videoView != null) {
            videoView.release(true);
        }
    }

    /**
     * Audio page that plays a locally cached copy of its media, downloading it first if needed,
     * and resets whenever the page is hidden. A seek bar scaled 0..100 tracks progress through
     * handler code 0, and code 1 retries playback after a download finishes.
     */
    @FragmentName("InClassAudioFragment")
    public static class InClassAudioPagerFragment extends BaseFragment implements View.OnClickListener
            , SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
            , MediaPlayer.OnErrorListener, Handler.Callback {

        private ImageView playButton;
        private Media media;
        private TextView currentTimeView;
        private TextView totalTimeView;
        private SeekBar seekBar;
        private boolean isSeeking;
        private int seekProgress;
        private Handler progressHandler;
        /**
         * Delay between progress updates while playing, in milliseconds.
         */
        private int progressIntervalMs = 1000;
        private MediaPlayer mediaPlayer;
        private boolean isVisibleToUser;
        private TextView titleView;
        private DownloadCompleteReceiver downloadReceiver;
        /**
         * Set at the end of onActivityCreated; before that, setUserVisibleHint calls cannot start
         * playback because the views and handler are not ready.
         */
        private boolean isActive;
        private boolean isPrepared;

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.in_class_pager_audio_item, container, false);
        }

        public void setMedia(Media media) {
            this.media = media;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            playButton = (ImageView) view.findViewById(R.id.play_or_pause);
            playButton.setOnClickListener(this);

            view.findViewById(R.id.fullscreen).setVisibility(View.GONE);

            currentTimeView = (TextView) view.findViewById(R.id.current);
            totalTimeView = (TextView) view.findViewById(R.id.total);
            seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
            seekBar.setOnSeekBarChangeListener(this);
            seekBar.setMax(100);
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
            seekBar.setEnabled(false);
            titleView = (TextView) view.findViewById(R.id.name);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            progressHandler = new Handler(this);

            // 设置标题
            titleView.setText(StringUtils.nullToEmpty(media.getFileName()));

            downloadReceiver = new DownloadCompleteReceiver();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver,
                    new IntentFilter("cn.soldalix.classtree.action.DOWNLOAD_VC_MEDIA_SUCCESSFUL"));
            isActive = true;
            if (isVisibleToUser) {
                playAudio(true);
            }
        }

        @Override
        protected boolean shouldAdjustTitleBar() {
            return false;
        }

        /**
         * Shows the pause icon only while a player exists and is playing.
         */
        private void updatePlayButton() {
            playButton.setImageResource(mediaPlayer != null && mediaPlayer.isPlaying() ? R.drawable
                    .ic_video_player_pause : R.drawable.ic_video_player_play);
        }

        /**
         * Plays only from local storage. A missing or empty file starts a download when needdown
         * is true and returns; the download receiver later calls this with false, so a failed
         * download is not retried in a loop. Any earlier player is released before a new one is
         * built.
         */
        private void playAudio(boolean needdown) {
            if (FileUtil.isExternalStorageMounted() && isActive) {
                String userId = getCurrentUserId();
                File file = MediaDownloadManager.getLocalMediaFile(media, userId);
                if (file == null) {
                    return;
                }
                if (!file.exists() || file.length() < 1) {
                    if (needdown) {
                        MediaDownloadManager.getInstance(getActivity().getApplicationContext()).cacheMedia(media, userId);
                    }
                    return;
                }
                progressHandler.removeMessages(0);
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);

                try {
                    mediaPlayer.setDataSource(file.getPath());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception e) {
                    FileLogger.error("InClassAudioFragment", "play audio error", e);
                }
            }
        }

        protected boolean onItemLongClick(View view, int listType) {
            return false;
        }

        private void updateProgress() {
            // Converts the play position to a percentage of the duration: 30000 of 120000 ms gives
            // 25.
            long postion = mediaPlayer.getCurrentPosition();
            currentTimeView.setText(formatTime(postion, true));
            int progress = (int) (postion * 100 / mediaPlayer.getDuration());

            seekBar.setProgress(progress);
        }

        /**
         * Turns a 0..100 seek value into milliseconds: 25 percent of 200000 ms seeks to 50000.
         */
        private void seekToPercent(int p) {
            if (mediaPlayer != null) {
                long duration = mediaPlayer.getDuration();
                mediaPlayer.seekTo((int) (duration * p / 100));
            }
        }

        private String formatTime(long time, boolean isCh) {
            // Rounds up to whole seconds and formats as m:ss or h:mm:ss: 3725400 ms becomes 3726
            // s, shown as 1:02:06, and 65000 ms is shown as 01:05. The flag gives the same format
            // either way.
            int timeS = (int) Math.ceil(time / 1000f);
            int hour = timeS / 60 / 60;
            timeS = timeS - hour * 60 * 60;
            int minute = timeS / 60;
            int second = timeS - minute * 60;

            if (hour > 0) {
                return isCh ? String.format("%d:%02d:%02d", hour, minute, second) :
                        String.format("%d:%02d:%02d", hour, minute, second);
            } else {
                return isCh ? String.format("%02d:%02d", minute, second) :
                        String.format("%02d:%02d", minute, second);
            }
        }

        /**
         * Returns the page to its idle look and releases the player, so the next play tap builds a
         * new one.
         */
        private void resetPlayer() {
            currentTimeView.setText(formatTime(0, true));
            updatePlayButton();
            seekBar.setProgress(0);
            seekBar.setEnabled(false);
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            isPrepared = false;
        }

        @Override
        public boolean handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // While playing, refreshes progress unless the user is dragging the bar and
                // schedules itself again, keeping a single pending update.
                case 0:
                    if (!isAdded()) {
                        return false;
                    }

                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        if (!isSeeking) {
                            updateProgress();
                        }
                        progressHandler.removeMessages(0);
                        progressHandler.sendEmptyMessageDelayed(0, progressIntervalMs);
                    }

                    return true;

                // Sent by the download receiver; it plays the downloaded file without asking for
                // another download, and only while the page is visible.
                case 1:
                    if (!isAdded() || !isVisibleToUser) {
                        return false;
                    }
                    playAudio(false);
                    return true;
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.play_or_pause) {
                // Once a player is prepared the button pauses or resumes it; before that a tap
                // starts playback, downloading the file first if needed.
                if (mediaPlayer != null && isPrepared) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        progressHandler.removeMessages(0);
                    } else {
                        mediaPlayer.start();
                        progressHandler.sendEmptyMessageDelayed(0, progressIntervalMs);
                    }
                } else {
                    playAudio(true);
                }

                updatePlayButton();
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                seekProgress = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeeking = true;
        }

        /**
         * Seeks when the drag ends to the last value the user chose, then restarts the progress
         * updates.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isSeeking = false;
            seekToPercent(seekProgress);
            updateProgress();
            progressHandler.removeMessages(0);
            progressHandler.sendEmptyMessageDelayed(0, progressIntervalMs);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            resetPlayer();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            FileLogger.warn("InClassAudioFragment", String.format("onError(%d,%d)", what, extra));
            resetPlayer();
            return false;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            FileLogger.debug("InClassAudioFragment", "onPrepared");
            long mediaLength = mediaPlayer.getDuration();
            mediaLength = (mediaLength < 0) ? 0 : mediaLength;
            totalTimeView.setText(formatTime(mediaLength, false));
            currentTimeView.setText(formatTime(0, true));
            playButton.setImageResource(R.drawable.ic_video_player_pause);

            if (mediaLength > 0) {
                progressHandler.sendEmptyMessageDelayed(0, progressIntervalMs);
                seekBar.setEnabled(true);
            }

            isPrepared = true;
        }

        @Override
        public void onStop() {
            // Leaving the screen pauses playback and stops the progress updates.
            super.onStop();
            FileLogger.debug("InClassAudioFragment", "onStop");
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePlayButton();
                progressHandler.removeMessages(0);
            }
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser) {
                playAudio(true);
            } else if (this.isVisibleToUser) {
                resetPlayer();
            }
            this.isVisibleToUser = isVisibleToUser;
        }

        private class DownloadCompleteReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra("media_id");
                if (media.getId() != null && id.equals(String.valueOf(media.getId()))) {
                    if (isVisibleToUser) {
                        progressHandler.removeMessages(1);
                        progressHandler.sendEmptyMessage(1);
                    }
                }
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (downloadReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
                downloadReceiver = null;
            }

            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Image page showing a thumbnail until the full image loads, with a doodle layer on top that
     * the creator can draw on and everyone can receive strokes on.
     */
    @FragmentName("InClassImageFragment")
    public static class InClassImagePagerFragment extends BaseFragment implements PagerItemAdapter.PageLifecycle {
        private ImageView imageView;
        private ImageView thumbView;
        private VcDoodleView doodleView;
        private String imageUrl;
        private String thumbUrl;
        private String mediaId;
        private FrameLayout image_parent;
        private int imageWidth;
        private int imageHeight;

        public void setImageHeight(int h) {
            imageHeight = h;
        }

        public void setImageWidth(int w) {
            imageWidth = w;
        }

        @Override
        @Nullable
        protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.in_class_pager_image_item, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The image container takes the fitted page size when both sides are positive,
            // otherwise the layout's own size.
            image_parent = (FrameLayout) view.findViewById(R.id.image_parent);
            // 图片的大小在程序里动态设置
            if (imageHeight > 0 && imageWidth > 0) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                image_parent.setLayoutParams(params);
            }
            imageView = (ImageView) view.findViewById(R.id.image);
            thumbView = (ImageView) view.findViewById(R.id.imageThumb);
            doodleView = (VcDoodleView) view.findViewById(R.id.doodle);
            // Drawing starts disabled; setDoodleState enables it for the creator while doodle mode
            // is on.
            doodleView.setDrawEnabled(false);
            doodleView.setOptionPerssion(true);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            onPageShown();
        }

        public void setDoodleData(ClassroomMessage cm) {
            // Draws received points scaled with the screen size carried in the message; the
            // message must carry both sizes.
            doodleView.drawPoints(cm.getPoints(), cm.getPaint(), cm.getScreenWidth().intValue(), cm.getScreenHeight().intValue());
        }

        /**
         * Attaches the listener and turns drawing on or off; colour and stroke width change only
         * when drawing is enabled and a value is given.
         */
        public void setDoodleState(boolean doodleEnabled, PaintPanelView.Color color, PaintPanelView.Size size,
                                   VcDoodleView.DrawListener listener) {
            doodleView.setDrawListener(listener);
            doodleView.setDrawEnabled(doodleEnabled);
            if (doodleEnabled) {
                if (color != null) {
                    doodleView.setColor(color.getColor());
                }
                if (size != null) {
                    doodleView.setStrokeWidth(PaintPanelView.getStrokeWidth(getActivity(), size));
                }
            }
        }

        public void setMediaJson(String mediaId) {
            this.mediaId = mediaId;
        }

        public void setThumbUrl(String thumbUrl) {
            this.thumbUrl = thumbUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void clearDoodle() {
            doodleView.clearDrawing();
        }

        public String getMediaJson() {
            return mediaId;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        @Override
        protected boolean shouldAdjustTitleBar() {
            return false;
        }

        @Override
        protected boolean shouldSetStatusBar() {
            return false;
        }

        @Override
        public void onPageShown() {
            if (!ViewUtil.hasImage(imageView)) {
                ImageLoaderUtils.displayImageWithOptions(thumbView, thumbUrl, null);
            }

            ImageLoaderUtils.displayImageWithListener(imageView, imageUrl, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ViewUtil.setVisible(imageView);
                    ViewUtil.animateVisibility(thumbView, ViewUtil.AnimationState.STATE_HIDDEN, 500L);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }

        @Override
        public void onPageDestroyed() {
            thumbView.clearAnimation();
            ImageLoaderUtils.getImageLoader().cancelDisplayTask(thumbView);
            ImageLoaderUtils.getImageLoader().cancelDisplayTask(imageView);
            imageView.setImageBitmap(null);
            thumbView.setImageBitmap(null);
            doodleView.clearDrawing();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (imageView != null) {
                imageView.setImageBitmap(null);
            }
            if (thumbView != null) {
                thumbView.setImageBitmap(null);
            }
        }
    }

    /**
     * Web page that loads its URL with client and group headers, and a token header when the host
     * matches.
     */
    @FragmentName("InClassWebFragment")
    public static class InClassWebPagerFragment extends BaseFragment {
        private MGWebView webView;

        private String groupId;
        private String url;

        @Override
        @Nullable
        protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.in_class_pager_web_item, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            webView = (MGWebView) view.findViewById(R.id.webview);
            Utility.setupWebView(webView, getActivity());
            // The back key steps back through the page's own history before it reaches the screen.
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            loadUrl(url);
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        protected boolean shouldAdjustTitleBar() {
            return false;
        }

        @Override
        protected boolean shouldSetStatusBar() {
            return false;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (webView != null) {
                webView.setVisibility(View.GONE);
                webView.destroy();
            }
        }

        public void refresh() {

        }

        /**
         * Always sends clientId. tokenId is added only when a token exists and the URL's top
         * domain matches one of the two values read from UserInfo; a failure while parsing the
         * host is logged and the token left out. groupId is added when set.
         */
        private void loadUrl(String url) {
            HashMap<String, String> headers = new HashMap<String, String>(3);
            headers.put("clientId", MGApp.getClientId(getActivity()));
            UserInfo ui = UserInfo.getInstance();
            String tokenId = ui.getToken();
            if (!StringUtils.isEmpty(tokenId)) {
                String oldBind = ui.getAvatarUrl();
                String newBind = ui.getSignature();
                if (!StringUtils.isEmpty(oldBind) || !StringUtils.isEmpty(newBind)) {
                    try {
                        String host = Uri.parse(url).getHost();
                        host = DomainUtils.getTopDomain(host);
                        if ((!StringUtils.isEmpty(oldBind) && DomainUtils.isSameDomain(host, oldBind)) ||
                                (!StringUtils.isEmpty(newBind) && DomainUtils.isSameDomain(host, newBind))) {
                            headers.put("tokenId", tokenId);
                        }
                    } catch (Exception e) {
                        FileLogger.error("InClassFragment", "loadUrl error", e);
                    }
                }
            }

            if (groupId != null) {
                headers.put("groupId", groupId);
            }
            webView.loadUrl(url, headers);
        }

    }

    @Override
    public void onPaint() {
        if (doodlePopup != null && doodlePopup.isShowing()) {
            dismissDoodlePanel();
        } else {
            showDoodlePanel(palettePanel.getPaintView());
        }
    }

    /**
     * Inflates the panel and popup once, then reads the panel's current colour and size into
     * paintColor and paintSize and saves them into doodlePaint, so strokes sent right after
     * opening use the shown style.
     */
    private void showDoodlePanel(View v) {
        if (v == null) {
            return;
        }
        if (doodlePanelView == null) {
            doodlePanelView = LayoutInflater.from(getActivity()).inflate(R.layout.in_class_doodle_panel_new_view, null);
        }
        if (doodlePopup == null) {
            doodlePopup = new PopupWindow(doodlePanelView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }

        doodlePopup.setBackgroundDrawable(new BitmapDrawable());
        doodlePopup.setOutsideTouchable(true);
        if (paintPanel == null) {
            paintPanel = (PaintPanelView) doodlePanelView.findViewById(R.id.more_panel);
        }
        paintPanel.setCallback(this);
        paintColor = paintPanel.getColor();
        paintSize = paintPanel.getSize();
        saveDoodleStyle();
        doodlePopup.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

    private void dismissDoodlePanel() {
        if (doodlePopup != null && doodlePopup.isShowing()) {
            doodlePopup.dismiss();
        }
    }

    /**
     * Follows a class message for non-creators: a question index wins, jumping to that page and
     * binding the answers on a student page, and then returns even when the index is out of range.
     * Otherwise a valid background index that differs from the current page moves there.
     */
    private void jumpToMessage(String text) {
        if (StringUtils.isEmpty(text)) {
            return;
        }
        ClassroomMessage cm = ClassroomMessage.parse(text);
        if (cm == null) {
            return;
        }
        ClassroomMessage.Question q = cm.getQuestion();
        if (q != null) {
            Integer p = q.getIndex();
            if (p != null) {
                if (p.intValue() >= 0 && p.intValue() < pagerAdapter.getCount()) {
                    pager.setCurrentItem(p.intValue());
                    Fragment f = pagerAdapter.getItem(p);
                    if (f instanceof StudentInClassPraxisFragment) {
                        ((StudentInClassPraxisFragment) f).bindAnswerList(text);
                    }
                }
                return;
            }
        }

        ClassroomMessage.Background background = cm.getBackground();
        if (background != null) {
            Integer p = background.getIndex();
            // 位置变化
            if (p != null && p.intValue() != pager.getCurrentItem() && p.intValue() >= 0
                    && p.intValue() < pagerAdapter.getCount()) {
                pager.setCurrentItem(p.intValue());
            }
        }
    }

    /**
     * For the creator, shows the icon for the given state and stores the opposite value as the
     * next one to send, so "off" stores "on". For others "off" hides the back button and any other
     * value shows it; an empty state changes nothing.
     */
    private void updateScreenSwitch(String state) {
        if (StringUtils.isEmpty(state)) {
            return;
        }
        if ("off".equals(state)) {
            if (isCreator) {
                quitSwitchButton.setImageResource(R.drawable.vc_switch_contral_screen_on);
                screenSwitchState = "on";
                return;
            }
            titleLeftButton.setVisibility(View.GONE);
        } else {
            if (isCreator) {
                quitSwitchButton.setImageResource(R.drawable.vc_swicth_contral_screen_off);
                screenSwitchState = "off";
                return;
            }
            titleLeftButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets the host forward a newly delivered intent; only non-creators follow its "info" payload.
     */
    public void handleInfoIntent(Intent intent) {
        if (!isCreator && intent.hasExtra("info")) {
            jumpToMessage(intent.getStringExtra("info"));
        }
    }

    public void setEvaluateHintVisible(boolean visible) {
        medalCategoryHint.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        // Runs for swipes and for setCurrentItem calls that change the page. It records the page,
        // refreshes web pages and posts the praxis lookup so it runs after the page change
        // settles.
        currentPosition = position;
        // 如果有WebView,需要做一些处理
        refreshPage(position);
        pager.post(new Runnable() {
            @Override
            public void run() {
                currentPraxisFragment = updatePraxisFragment(position, fragments);
            }
        });

        updateChapterPadding();
        // 创作者同步
        if (isCreator) {
            if (!suppressPageSync) {
                dataManager.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        dataManager.sendDoodle(position, msgId, role, pageWidth, pageHeight);
                    }
                });
            }
            updateDoodleState(position, messages.get(position));
        }
        suppressPageSync = false;
        // Then clears the flag and the strokes on the new page, and updates the chapter bar as
        // selectPage does.
        setPageDoodle(true, position);

        if (chapterBar == null) {
            return;
        }
        // 转换为卡片id，从1开始
        int id = position + 1;
        if (chapterAdapter != null) {
            chapterAdapter.setSelectedPosition(id);
        }

        int count = chapterBar.getChildCount();
        if (count < 2) {
            return;
        }
        View vFirst = chapterBar.getChildAt(0);
        View vLast = chapterBar.getChildAt(count - 1);

        int first = chapterBar.getChildAdapterPosition(vFirst);
        int last = chapterBar.getChildAdapterPosition(vLast);

        // 当在ChapterBar留有选中项时
        if (id >= first && id <= last) {
            for (int i = 0; i < count; i++) {
                View v = chapterBar.getChildAt(i);
                if (chapterBar.getChildAdapterPosition(v) == id) {
                    v.setSelected(true);
                } else {
                    v.setSelected(false);
                }
            }
            // 选中项在右边界时，滚动显示下一个
            if (id == last && id < chapterAdapter.getItemCount() - 1) {
                chapterBar.scrollToPosition(id + 1);
            }
        } else {
            for (int i = 0; i < count; i++) {
                View v = chapterBar.getChildAt(i);
                if (v.isSelected()) {
                    v.setSelected(false);
                }
            }
            int total = chapterAdapter.getItemCount();
            chapterBar.scrollToPosition((id < total - 1) ? id + 1 : id);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * On a photo card the doodle button shows; if doodle mode is on, swiping stays locked and the
     * arrows are set, and the method returns early. Every other path unlocks swiping, and a
     * non-photo card hides the doodle button.
     */
    private void updateDoodleState(int position, Message message) {
        if (isPhotoMessage(message)) {
            canPushScreen = true;
            showDoodleView();
            if (palettePanel != null) {
                palettePanel.getOpenDoodleView().setVisibility(View.VISIBLE);
            }
            if (palettePanel != null) {
                // 涂鸦模式是开启的
                if (palettePanel.getDoodleBarView().getVisibility() == View.VISIBLE) {
                    pager.setNoScroll(true);
                    updateChapterArrows(position);
                    return;
                }
            }
        } else {
            canPushScreen = false;
            if (palettePanel != null) {
                palettePanel.getOpenDoodleView().setVisibility(View.GONE);
            }
        }
        pager.setNoScroll(false);
    }

    /**
     * The creator's image page gets drawing turned on exactly while the doodle bar is visible,
     * with the current paint and this fragment as listener. Other members only clear strokes.
     * trySwitch clears the page's strokes in both roles.
     */
    private void setPageDoodle(boolean trySwitch, int position) {
        if (isCreator) {
            Fragment fragment = pagerAdapter.getItem(position);
            if (fragment.isAdded() && fragment instanceof InClassImagePagerFragment) {
                InClassImagePagerFragment inClassImageFragment = (InClassImagePagerFragment) fragment;
                inClassImageFragment.setDoodleState(palettePanel.getDoodleBarView() != null && palettePanel.getDoodleBarView().getVisibility() == View.VISIBLE, paintColor, paintSize, this);
                if (trySwitch) {
                    inClassImageFragment.clearDoodle();
                }
            }
        } else {
            if (trySwitch) {
                Fragment fragment = pagerAdapter.getItem(position);
                if (fragment.isAdded() && fragment instanceof InClassImagePagerFragment) {
                    InClassImagePagerFragment inClassImageFragment = (InClassImagePagerFragment) fragment;
                    inClassImageFragment.clearDoodle();
                }
            }
        }
    }

    /**
     * Photo cards are media cards whose first media is a photo; the first media must exist, which
     * the filter in onActivityCreated guarantees for the cards it keeps.
     */
    private boolean isPhotoMessage(Message m) {
        // 当前卡片类型
        String asType = m.getMessageType();

        return ("1100".equals(asType) || "1101".equals(asType))
                && "photo".equals(m.getMedias().get(0).getType());
    }

    /**
     * Looks at the card just after or before the current page: with 5 cards and page 4, next finds
     * no card and returns false.
     */
    private boolean hasPhotoNeighbor(boolean next) {
        int position = pager.getCurrentItem();
        Message m = next ? (position >= messages.size() - 1 ? null : messages.get(position + 1))
                : (position <= 0 ? null : messages.get(position - 1));
        return m != null && isPhotoMessage(m);
    }

    /**
     * Enables each arrow only when the neighbouring card on that side is a photo; the first page
     * has no prev and the last no next.
     */
    private void updateChapterArrows(int position) {
        boolean enabled = false;
        if (position > 0) {
            Message m = messages.get(position - 1);
            enabled = isPhotoMessage(m);
        }
        boolean nextEnabled = false;
        if (position < messages.size() - 1) {
            Message m = messages.get(position + 1);
            nextEnabled = isPhotoMessage(m);
        }
        prevView.setEnabled(enabled);
        nextView.setEnabled(nextEnabled);
    }

    @Override
    public void onOpenDoodle(int pos) {
        if (palettePanel.getDoodleBarView().getVisibility() == View.VISIBLE) {
            palettePanel.getDoodleBarView().setVisibility(View.INVISIBLE);
            palettePanel.getOpenDoodleView().setBackgroundResource(R.drawable.bg_vc_tittle_view);
            prevView.setVisibility(View.GONE);
            nextView.setVisibility(View.GONE);
            dismissDoodlePanel();
            pager.setNoScroll(false);
            // 通知其它成员
            dataManager.runAsync(new Runnable() {
                @Override
                public void run() {
                    dataManager.sendCleanDefault(msgId, role);
                }
            });
            setPageDoodle(true, pager.getCurrentItem());
        } else {
            palettePanel.getDoodleBarView().setVisibility(View.VISIBLE);
            palettePanel.getOpenDoodleView().setBackgroundResource(R.drawable.bg_vc_paint_view);
            prevView.setVisibility(View.VISIBLE);
            nextView.setVisibility(View.VISIBLE);
            // 初始化画笔
            if (paintPanel == null) {
                paintColor = PaintPanelView.Color.RED;
                paintSize = PaintPanelView.Size.SMALL;
                saveDoodleStyle();
            }
            pager.setNoScroll(true);
            updateChapterArrows(pager.getCurrentItem());
            setPageDoodle(false, pager.getCurrentItem());
        }
    }

    @Override
    public void onScoresUpdated(int red, int green) {
        if (isChallengerMode) {
            greenScoreView.setText(String.valueOf(green));
            redScoreView.setText(getString(R.string.praxis_red_group_total_score, red));
            dataManager.sendTeamScore(red, green, msgId);
        }
    }

    @Override
    public void onResultIntent(Intent intent) {
        final String text = intent.getStringExtra("text");
        final int teamType = intent.getIntExtra("team_type", -1);
        if (!StringUtils.isEmpty(text)) {
            intent.getBooleanExtra("is_in_class_attendance", false);

            dataManager.runAsync(new Runnable() {
                @Override
                public void run() {
                    dataManager.sendTypedMessage(msgId, role, text, "11", teamType);
                }
            });
        }
    }

    @Override
    public void onPaintColorChanged(PaintPanelView paintPanelView, PaintPanelView.Color color) {
        paintColor = color;
        setPageDoodle(false, pager.getCurrentItem());
        saveDoodleStyle();
    }

    @Override
    public void onPaintSizeChanged(PaintPanelView paintPanelView, PaintPanelView.Size size) {
        paintSize = size;
        setPageDoodle(false, pager.getCurrentItem());
        saveDoodleStyle();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> deniedList) {
        super.onPermissionsDenied(requestCode, deniedList);
        getImagePicker().onPermissionsDenied(requestCode, deniedList);
    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        switch (request.getRequestId()) {
            default:
                break;
            case 7431: {
                GroupResp resp = (GroupResp) response.getData();
                // 请求失败
                if (resp == null || resp.getCode() != 1) {
                    if (onlineDialog != null && onlineDialog.isShowing()) {
                        onlineDialog.dismiss();
                    }
                } else {
                    groupMembers = resp.getRelations();
                    if (groupMembers == null) {
                        groupMembers = new ArrayList<GroupRelationInfo>();
                    }
                    if (onlineDialog != null && onlineDialog.isShowing()) {
                        VcMemberManager.VcMembersParams params = (VcMemberManager.VcMembersParams) request.getData();
                        Object extra = params.getExtra();
                        if (extra instanceof ClassroomMessage) {
                            showOnlineUsers((ClassroomMessage) extra);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Video page built on VideoPlayerFragment without top bar or fullscreen; it plays only while
     * it is the visible page and releases the player when it is hidden.
     */
    @FragmentName("InClassVideoFragment")
    public static class InClassVideoPagerFragment extends VideoPlayerFragment {
        private boolean isVisibleToUser;
        private boolean isCreated;

        @Override
        protected void hideTopBar() {

        }

        @Override
        protected boolean isAutoPlayEnabled() {
            return isVisibleToUser;
        }

        @Override
        protected boolean shouldAdjustTitleBar() {
            return false;
        }

        @Override
        protected boolean shouldSetStatusBar() {
            return false;
        }

        @Override
        protected boolean isFullscreenEnabled() {
            return false;
        }

        @Override
        protected void enterFullScreen() {

        }

        protected void onFullscreenExited() {
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            isCreated = true;
            if (isVisibleToUser) {

                loadVideoSource();
            }
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            view.findViewById(R.id.title_left_img_btn).setVisibility(View.GONE);
            view.findViewById(R.id.title_right_img_btn).setVisibility(View.GONE);
            view.findViewById(R.id.fullscreen).setVisibility(View.GONE);
        }

        @Override
        protected void showTopBar() {

        }

        @Override
        public void onPrepared(IMediaPlayer mp) {
            super.onPrepared(mp);
            if (isVisibleToUser && isCreated) {
                IjkVideoView videoView = getVideoView();
                if (!videoView.isPlaying()) {
                    videoView.seekTo(0);
                    videoView.start();
                }
            }
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            this.isVisibleToUser = isVisibleToUser;
            if (isVisibleToUser) {
                if (isCreated) {
                    IjkVideoView videoView = getVideoView();
                    videoView.pause();
                    loadVideoSource();
                }
            } else {
                if (isCreated) {
                    getVideoView().pause();
                    getVideoView().release(true);
                    prepared = false;
                }
            }
        }
    }

    /**
     * Adds a 45 dp square icon for an awarded medal and shows the hint row.
     */
    private void addMedalCategory(CategoryResp.Category category) {
        int padding = KeyboardUtils.dpToPx(getActivity(), 45f);
        ImageView imageView = new ImageView(getActivity());
        medalCategoryRoot.addView(imageView, padding, padding);
        ImageLoader.loadImage(getActivity(),
                category.getLogo(), imageView);
        setEvaluateHintVisible(true);
    }

    /**
     * Inserts a card returned by the server at its sort index, or after the current page when it
     * has none. The creator's card list and chapter bar grow with every handled media type, but a
     * page is added only for photos. The pager then gets a fresh adapter and jumps there without a
     * page sync.
     */
    private void insertMessage(Message m) {
        final String asType = m.getMessageType();
        if ("1100".equals(asType) || "1101".equals(asType)) {
            List<Media> media = m.getMedias();
            if (media != null && !media.isEmpty()) {
                Media media_ = media.get(0);
                if (media_ == null) {
                    return;
                }
                String type = media_.getType();
                if (!"photo".equals(type) && !"url".equals(type) && !"video".equals(type) && !"audio".equals(type)
                        && !"file".equals(type)) {
                    return;
                }
                Integer index = m.getSortIndex();
                if (index == null) {
                    index = this.getCurrentPageIndex() + 1;
                }
                if (isCreator) {
                    if (messages != null) {
                        messages.add(index.intValue(), m);
                        chapterAdapter.setMessages(messages);
                        chapterAdapter.notifyDataSetChanged();
                    }
                }
                if ("photo".equals(type)) {
                    InClassImagePagerFragment fragment = new InClassImagePagerFragment();
                    fragment.setImageUrl(UrlHelper.ApiUrls.getFileUrl(media_.getFileId()));
                    fragment.setThumbUrl(UrlHelper.ApiUrls.getThumbUrl(media_.getFileId()));
                    String json = GsonUtil.getGson().toJson(media_);
                    if (!StringUtils.isEmpty(json)) {
                        fragment.setMediaJson(json);
                    }
                    fragment.setImageWidth(pageWidth);
                    fragment.setImageHeight(pageHeight);
                    fragments.add(index.intValue(), fragment);
                    pagerAdapter = new TabStatePagerAdapter(getFragmentManager(), fragments);
                    pager.setAdapter(pagerAdapter);
                    suppressPageSync = true;
                    pager.setCurrentItem(index.intValue());
                    if (isCreator) {
                        selectPage(index.intValue());
                    }
                }
            }
        }
    }

    private void startTimer() {
        // The class clock runs only for the creator; stopTimer also resets its base to now.
        if (timerView != null) {
            timerView.start();
        }
    }

    private void stopTimer() {
        if (timerView != null) {
            timerView.stop();
            timerView.setBase(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Unregisters the praxis receiver once and clears the field, so a second call does nothing.
     */
    private void unregisterPraxisReceiver() {
        if (praxisStatusReceiver != null) {
            getActivity().unregisterReceiver(praxisStatusReceiver);
            praxisStatusReceiver = null;
        }
    }

    /**
     * Keeps the receiver object after unregistering so registerVcReceiver can register the same
     * instance again.
     */
    private void unregisterVcReceiver() {
        if (vcActionReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(vcActionReceiver);
        }
    }

    /**
     * Binds the raised-hand users to the grid and sizes the columns by count: one, two and three
     * users each get their own width, and two also get no spacing; four or more use the default
     * width. An empty list keeps the previous sizing.
     */
    private void refreshMembersGrid() {
        if (membersAdapter == null) {
            membersAdapter = new MemberGridAdapter(getActivity());
        }
        membersAdapter.setUsers(handUsers);
        if (!handUsers.isEmpty()) {
            handMembersGrid.setHorizontalSpacing(getResources().getDimensionPixelOffset(R.dimen.vc_hand_view_horizontal_space));
            if (handUsers.size() == 1) {
                handMembersGrid.setColumnWidth(getResources().getDimensionPixelOffset(R.dimen.vc_hand_view_max_width));
            } else if (handUsers.size() == 2) {
                handMembersGrid.setHorizontalSpacing(0);
                handMembersGrid.setColumnWidth(getResources().getDimensionPixelOffset(R.dimen.vc_hand_view_med_width));
            } else if (handUsers.size() == 3) {
                handMembersGrid.setColumnWidth(getResources().getDimensionPixelOffset(R.dimen.vc_hand_view_min_width));
            } else {
                handMembersGrid.setColumnWidth(getResources().getDimensionPixelOffset(R.dimen.pref_item_course_margin_left));
            }
        }
        handMembersGrid.setMembers(membersAdapter);
    }

    /**
     * Creates the picker on first use, with this fragment as both picker callbacks and the given
     * crop size, and reuses it until onDestroyView cancels it.
     */
    private ImagePicker getImagePicker() {
        if (imagePicker == null) {
            imagePicker = new ImagePicker(getActivity(), this, this, this);
            imagePicker.setCropSize(64, 45);
        }
        return imagePicker;
    }

    public void setPagerNoScroll(boolean noScroll) {
        if (pager != null) {
            pager.setNoScroll(noScroll);
        }
    }

    /**
     * Creates the result dialog for this class once and reuses it.
     */
    public PraxisResultDialog getResultDialog() {
        if (challengeDialog == null) {
            challengeDialog = new PraxisResultDialog(getActivity(), msgId);
        }
        return challengeDialog;
    }

    /**
     * Starts playback as soon as the player is prepared, and shows the retry button after an
     * error.
     */
    private void initVideoView(View view) {
        videoView = (IjkVideoView) view.findViewById(R.id.video_view);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        videoView.setKeepScreenOn(true);

        resetVideoView = view.findViewById(R.id.reset_video);
        resetVideoView.setOnClickListener(this);
    }

    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Pauses the current stream first; an empty path leaves the previous path and player
     * untouched.
     */
    public void playVideo(String videoPath) {
        pauseVideo(); // 先暂停当前正在播放的视频
        if (StringUtils.isNotEmpty(videoPath)) {
            this.videoPath = videoPath;
            if (videoView != null) {
                videoView.setVideoPath(videoPath);
            }
        }
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        videoView.start();
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        resetVideoView.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Showing or hiding the player also hides the retry button.
     */
    public void showVideoView(boolean show) {
        if (videoView != null) {
            videoView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (resetVideoView != null) {
            resetVideoView.setVisibility(View.GONE);
        }
    }
}
