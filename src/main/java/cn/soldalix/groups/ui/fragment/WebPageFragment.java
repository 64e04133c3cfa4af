/*
 * Hosts a web view that loads an HTML5 page named by the fragment arguments, and wires it to
 * native screens of the app. onCreate reads the arguments, onViewCreated finds the views and
 * installs the page and chrome clients, and onActivityCreated configures the web settings,
 * registers the "jsObj" bridge and makes the first load through loadUrl. loadUrl adds client,
 * token and group data when the page host matches the user's API or H5 host. Bridge calls,
 * broadcasts and delayed tasks all meet in messageHandler, which opens screens, starts payment or
 * image upload, or draws pushed strokes. Async results return through onActivityResult and
 * onResponse, and many are reported back to the page by calling wc.jsAction.
 */
package cn.soldalix.groups.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.CardPayLogic;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.H5PageUrls;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.SocialShare;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CardInfoResp;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.GroupUserResp;
import cn.soldalix.groups.logic.transport.data.MessageData;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.ReportQuery;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.ViewMessage;
import cn.soldalix.groups.ui.ViewOfficalAccountMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.SummarySwitchAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.PublishMessageFooter;
import cn.soldalix.groups.ui.view.VcDoodleView;
import cn.soldalix.groups.ui.view.VcOptionBar;
import cn.soldalix.groups.utils.Base64Utils;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.DimensionUtils;
import cn.soldalix.groups.utils.DomainUtils;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileViewLauncher;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.ScreenUtils;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.task.ScheduledTask;
import cn.soldalix.groups.utils.task.TaskScheduler;
import cn.soldalix.hardware.band.AboutBandFragment;
import cn.soldalix.architecture.comm.CommCheck;

import app.appraisal.TeacherAppraisalAnalyzeFragment;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * HTML5 展示页面
 */
@FragmentName("WebPageFragment")
public class WebPageFragment extends BaseFragment implements View.OnClickListener, OptionPicker.OnOptionSelectedListener, Selectable, VcDoodleView.DrawListener, VcOptionBar.OptionClickListener, SummarySwitchAdapter.OnSwitchItemClickListener {

    /**
     * Created in onViewCreated, configured and first loaded in onActivityCreated, and destroyed in
     * onDestroyView, so methods that touch it assume the view exists.
     */
    protected MGWebView webView;

    /**
     * 页面 URL
     */
    private String pageUrl;

    /**
     * 页面标题
     */
    protected String pageTitle;

    /**
     * 分组Id
     */
    protected String groupNumber;

    /**
     * Content URI of the attachment table; together with attachmentId it decides whether the right
     * button offers download or open actions instead of URL actions.
     */
    private Uri attachmentUri;

    /**
     * 群类型
     */
    protected String groupType;

    /**
     * 群名称
     */
    protected String groupName;

    /**
     * Group id passed on to search, settings and grade screens; it is separate from groupNumber,
     * which is used for message URIs and the groupId header.
     */
    protected String groupId;

    /**
     * 附件id
     */
    private String attachmentId;

    /**
     * Set only when the "grade_id" argument exists; a non-empty value shows the evaluate_covert
     * button, which then opens the grade report.
     */
    private String gradeId;

    private String gradeName;

    /**
     * Whether the right image button may be shown. It starts from the "extra_show_right_buttom"
     * argument and is cleared by onViewCreated and loadUrl; updateRightButton checks it after
     * every load or error.
     */
    private boolean showRightButton = true;

    /**
     * 应用标识
     */
    protected String messageType;

    /**
     * Attachment row read by showFileActions; options 3 and 4 in onOptionSelected use its size,
     * URL, path and MIME type, so they depend on that menu having been built first.
     */
    private ContentQueries.Attachment attachmentInfo;

    /** 文件操作对话框 */
    private OptionPicker moreDialog;

    /** 退出投屏对话框 */
    private OptionPicker exitDialog;

    /** 全屏的View */
    private View customView;

    /** 全屏的父容器 */
    private FullscreenContainer fullscreenContainer;

    /** 全屏回调 */
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * When true the back button starts invisible, and pageFinished shows it only while the web
     * view has history to go back to.
     */
    private boolean hideInitialBack;

    /**
     * Built on first use and then reused; only its option 5 acts, sending shareUrl and shareTitle
     * to the forward screen.
     */
    private OptionPicker forwardDialog;

    /**
     * Optional hook asked when the handler gets what 1; if it can handle the fragment, the
     * fragment is not finished.
     */
    private PageInterceptor pageInterceptor;

    /**
     * Despite its name this holds a group number: it is set just before queryMessage runs and read
     * by the 1034 response to find the group for the view intent.
     */
    private String pendingMessageId;

    /**
     * Screen-casting mode from the "from_vc" argument. It picks the bar layout, forces landscape,
     * adds type=1 to the URL, hides the title bar, registers the receivers and sends back presses
     * to the exit dialog.
     */
    private boolean fromVc;

    /**
     * When true the back button gets wider padding and a back press finishes at once, without
     * going through the page history.
     */
    private boolean fromVs;

    /**
     * Id passed with every PainterManager call in cast mode; it also names the cache folder from
     * which pushed stroke files are read.
     */
    private String parentId;

    /**
     * Drawing layer in cast mode; it is shown only for presentations and is also used to draw
     * strokes pushed from elsewhere.
     */
    private VcDoodleView doodleView;
    private VcOptionBar optionBar;
    /**
     * Brush sent with each outgoing stroke list. Color and size changes update it, and every
     * incoming ClassroomMessage replaces it with the sender's brush.
     */
    private ClassroomMessage.Paint paintStyle;

    /**
     * 当前讲解对象
     */
    private GroupRelationInfo relationInfo;

    /**
     * Set when an answerer is chosen (request 3) and cleared in onAnswerEnd; while it is true,
     * back presses in cast mode are swallowed.
     */
    private boolean vcExitRequested;

    /**
     * Built on first use; because its title is set only then, the amount shown is the one from the
     * first pay request on this fragment.
     */
    private OptionPicker payDialog;

    /**
     * 分享按钮
     */
    private Button shareButton;

    /**
     * Bridge object exposed to pages as "jsObj"; each call is posted to messageHandler as what 5
     * with a MessageData.
     */
    private MGWebView.ActionBridge jsInterface;

    /**
     * 年册标识
     */
    private boolean yearBook;

    /**
     * Legacy upload callback, answered once in onActivityResult (request 1) or with null on a
     * non-OK result, then cleared.
     */
    private ValueCallback<Uri> uploadCallback;

    /**
     * Set by openFileChooser and answered exactly once in onActivityResult, with an empty array
     * when nothing was picked or the picker was cancelled.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /** 最近一次加载的 url */
    private String currentUrl;

    private String year;
    /**
     * Read from the "id" argument, which getLong turns into 0 when absent, and passed on to
     * AboutBandFragment.
     */
    private Long recordId;
    private String cardId;
    /**
     * When set, the year-book URL built for request 6 is keyed by studentId instead of groupId.
     */
    private String contactId;
    /**
     * Reset-password dialog, built once and reused; the OK handler reads resetStudent, so the
     * latest student is used each time it is shown.
     */
    private MessageDialog actionDialog;
    /**
     * Student that the reset-password OK button acts on; replaced on every showResetPasswordDialog
     * call before the dialog shows.
     */
    private MessageData.MessageParams resetStudent;
    private UserManager userManager;
    /**
     * Receiver shared by registerReceivers and registerUploadReceiver; whichever of them runs
     * first decides which action it listens for.
     */
    private CommonBroadcastReceiver broadcastReceiver2;
    private PublishMessageFooter publishFooter;

    /**
     * Set in cast mode when the page title names a presentation file; it decides whether the
     * doodle view and the full option bar are shown and how an answerer is chosen.
     */
    private boolean isPresentation;
    /**
     * Set by the "title" bridge action; while non-empty, the right image button opens the forward
     * dialog instead of the file actions.
     */
    private String shareUrl;
    /* 分享 title */
    private String shareTitle;
    /**
     * Y position of the last ACTION_DOWN in cast mode, compared on ACTION_UP to detect a page
     * swipe.
     */
    private float touchStartY;
    /**
     * Receiver for PAY_RESULT broadcasts, which reach messageHandler as what 8; cleared on
     * unregister so a later registerReceivers can create it again.
     */
    private UIAction.PayResultReceiver payResultReceiver;
    /**
     * Order id parsed in showPayDialog; requestPayInfo asks for pay info with it, and the pay
     * result sent back to the page carries it.
     */
    private Long orderId;

    protected TextView titleText;
    private ImageButton backButton;
    private ImageButton rightImageButton;

    /**
     * Looked up at the end of onViewCreated; showCustomView hides it and exitFullscreen shows it
     * again.
     */
    private View titleBar;

    /*来自芭德*/
    private boolean fromVbadge;
    /**
     * 记录当前页面是否加载出错
     */
    private int errorCode;

    /**
     * Same view id as shareButton, so in the "1123" layout one button serves both roles and
     * onClick decides by its tag.
     */
    private Button rightTextButton;
    private LinearLayout subTitleLayout;
    private TextView firstTitleText;
    private TextView secondTitleText;
    private String subTitle;

    private ProgressBar progressBar;
    /**
     * Display size measured in cast mode and sent with every stroke list and screenshot, so that
     * drawing can be scaled on the receiving side.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Extra id of the last pay bridge message; product "1326" with a successful result opens the
     * order detail page instead of telling the page.
     */
    private String payProductId;
    private boolean fromEverySport;
    /*来自第三方*/
    private boolean fromThirdApp;
    /*是否刷新页面*/
    private boolean pendingRefresh = false;
    /*vband*/
    private boolean fromVbracelet;
    /**
     * 显示样式
     */
    private String displayModel;
    /*切换按钮栏*/
    private TextView chartTitle;
    private RecyclerView switchList;
    private View emptyView;
    /**
     * Created by setupSwitchList from the first tab list it receives and reused after that;
     * onItemClick6 moves its selection.
     */
    private SummarySwitchAdapter switchAdapter;
    protected String startDate;
    protected String endDate;
    /**
     * Tab data that must be set through setChartData before onViewCreated, because initChartView
     * reads it while the view is built.
     */
    private ReportResp.TabItem chartData;
    /**
     * Container of the tab list, made visible only once setupSwitchList has installed the adapter.
     */
    private View switchBar;
    /**
     * 是否需要header
     */
    public Boolean needHeader = true;
    /**
     * Query suffix built in initChartView from startDate and endDate, appended to the first chart
     * URL and to every tab URL chosen later.
     */
    private String queryJson;
    /**
     * From the "landscape" argument; onResume then sets the window to fullscreen and hides the
     * system bars.
     */
    private boolean landscape;
    /**
     * Bridge message that waits for an async result (image pick and upload, or grow record); its
     * action, and for uploads its user or group, are used when the result arrives.
     */
    private MessageData pendingBridgeMessage;
    /**
     * View path of the last image submitted by submitGroupMeta; the 285 response sends it back to
     * the page as the value.
     */
    private String uploadedValue;

    /**
     * URL-to-title cache filled by notifyTitle and read by pageStarted, so going back to a page
     * shows its title again before the new document title arrives.
     */
    private HashMap<String, String> pageTitles;

    /**
     * 隐藏退出全屏按钮
     */
    private void exitFullscreen() {
        // Undoes showCustomView: clears the fullscreen flag, takes the container off the decor
        // view and tells the page its custom view is gone. Returning early when nothing is shown
        // makes a second call harmless, so both the back key and onHideCustomView can call it.
        if (customView == null) return;
        setFullscreenFlag(true);
        FrameLayout fl = (FrameLayout) getActivity().getWindow().getDecorView();
        fl.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;
        // The callback stored by showCustomView lets the page leave its own fullscreen state.
        customViewCallback.onCustomViewHidden();
        webView.setVisibility(View.VISIBLE);
        ViewUtil.setVisible(titleBar);
    }

    /**
     * Attachment pages close outright. Other pages step back through the web view history when a
     * page URL was given, and the fragment finishes once no history remains.
     */
    private void handleBack() {
        if (!StringUtils.isEmpty(attachmentId)) {
            finishCurrent();
            return;
        }
        if (webView.canGoBack() && pageUrl != null) {
            webView.goBack();
            return;
        }
        finishCurrent();
    }

    /**
     * Runs after each page finish and each load error, so the spinner shown by showLoading always
     * gives way here.
     */
    private void updateRightButton() {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        // The right button is hidden for activity pages, band pages, pages without a URL and when
        // showRightButton was cleared.
        if (rightImageButton == null || pageUrl == null || pageUrl.contains("/rest/activity/page/") || fromVbracelet || !showRightButton) {
            if (rightImageButton != null) {
                rightImageButton.setVisibility(View.GONE);
            }
            // Year-book pages fall through and show the button even when one of the hide
            // conditions held.
            if (!yearBook) {
                return;
            }
        }
        rightImageButton.setVisibility(View.VISIBLE);
    }

    /**
     * Main dispatcher. what 1 finishes unless the interceptor takes over, 2 applies pageTitle, 3
     * sets orientation, 4 captures and sends the screen, 5 handles a bridge message, 7 draws
     * pushed strokes, 8 reports a pay result and 9 refreshes after a sport data upload. Work from
     * bridge threads, receivers and delayed posts all runs here, on the handler's thread.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Delayed captures and broadcasts can arrive after the fragment is detached, so every
            // message is dropped then.
            if (!isAdded()) {
                return false;
            }
            switch (message.what) {
                case 1:
                    if (pageInterceptor != null && pageInterceptor.canHandle(WebPageFragment.this)) {
                        return false;
                    }
                    finishCurrent();
                    break;
                case 2: {
                    // Badge pages keep a fixed title whatever the page or the script asks for.
                    if (fromVbadge) {
                        titleText.setText(R.string.ble_badge_title);
                        return false;
                    }
                    // The Boolean tag set below stops notifyTitle and pageStarted from overwriting
                    // a script-set title with the document title.
                    if (titleText != null && !StringUtils.isEmpty(pageTitle)) {
                        titleText.setText(pageTitle);
                        //标记标题已被设置
                        titleText.setTag(Boolean.valueOf(true));
                    }
                }
                break;
                case 3: {
                    // "screen" bridge messages arrive here as what 3; the value
                    // String.valueOf(ToggleFlag.ENABLED) means landscape, and any other value
                    // means portrait.
                    String orientation = (String) message.obj;
                    applyOrientation(orientation);
                }
                break;
                case 4: {
                    onScreenClick();
                }
                break;
                case 5: {
                    MessageData md = (MessageData) message.obj;

                    if (md == null)
                        return false;

                    // Each branch below is picked by the bridge action. Branches that lack a
                    // required field return without acting, and unknown actions go to
                    // handleBridgeMessage.
                    String s = md.getAction();
                    if ("login".equals(s)) {
                        Intent loginIntent = new Intent();
                        loginIntent.putExtra("text", md.getContent());
                        // The page's content text goes back to the caller under the "text" extra.
                        setResultAndFinish(loginIntent);
                    } else if ("exit".equals(s)) {
                        // The refresh broadcast uses the group number of the current session, not
                        // this fragment's group.
                        Intent intent = new Intent("cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
                        intent.putExtra("group_number", GroupSessionFacade.getGroupNumber());
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                        finishCurrent();
                    } else if ("title".equals(s)) {
                        // A script-set title goes through setTitleText, so it is marked as set and
                        // later document titles do not replace it.
                        String title = md.getContent();
                        if (!StringUtils.isEmpty(title)) {
                            setTitleText(title);
                        }
                        String messageUrl = md.getUrl();
                        // A URL in the message makes the page shareable: shareTitle joins the
                        // group name and title, so group "Class 3" and title "Notice" give "Class
                        // 3Notice", and the right button now opens the forward dialog.
                        if (!StringUtils.isEmpty(messageUrl)) {
                            shareUrl = messageUrl;
                            shareTitle = StringUtils.nullToEmpty(groupName) + StringUtils.nullToEmpty(title);
                            if (rightImageButton != null) {
                                rightImageButton.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if ("screen".equals(s)) {
                        // Re-posted rather than applied here, so orientation changes always go
                        // through the what 3 path.
                        Message message1 = WebPageFragment.this.messageHandler.obtainMessage();
                        message1.what = 3;
                        message1.obj = md.getContent();
                        WebPageFragment.this.messageHandler.sendMessage(message1);
                    } else if ("crm_summary".equals(s)) {
                        // Bridge fields are reused for other meanings here: title becomes the
                        // search title, userId the user, appType the app type and startTime the
                        // start date, all for search type 10.
                        String materialId = md.getTitle();
                        String materialName = md.getUserId();
                        String startTime = md.getAppType();
                        String remark = md.getStartTime();
                        SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                        searchParams.setSearchType(10);
                        searchParams.setTitle(materialId);
                        searchParams.setUserId(materialName);
                        if (!StringUtils.isEmpty(remark)) {
                            searchParams.setStartDate(remark);
                        }
                        searchParams.setAppType(startTime);
                        // Each summary branch sends the search-changed broadcast first and then
                        // opens SearchMessage with the same flag value.
                        Utility.sendSearchChangedBroadcast(getActivity().getApplicationContext());
                        Intent intent = SearchMessage.createIntentWithOptionsFlags(getActivity(), searchParams, 32768);
                        startActivity(intent);
                    } else if ("workorder_summary".equals(s)) {
                        // Search type 13; userId and extraId are copied only when non-empty, while
                        // title and subtype are always set.
                        String appType = md.getTitle();
                        String workOrder = md.getSubType();
                        String startTime = md.getAppType();
                        String result = md.getExtraId();
                        String title = md.getUserId();
                        SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                        searchParams.setSearchType(13);
                        searchParams.setTitle(appType);
                        searchParams.setSubType(workOrder);
                        if (!StringUtils.isEmpty(title)) {
                            searchParams.setUserId(title);
                        }
                        if (!StringUtils.isEmpty(result)) {
                            searchParams.setExtraId(result);
                        }
                        searchParams.setAppType(startTime);
                        Utility.sendSearchChangedBroadcast(getActivity().getApplicationContext());
                        Intent intent = SearchMessage.createIntentWithOptionsFlags(getActivity(), searchParams, 32768);
                        startActivity(intent);
                    } else if ("homework_summary".equals(s)) {
                        StringUtils.nullToEmpty(groupName);
                        // Search type 15; the category name and start date are copied only when
                        // non-empty.
                        String workOrder = md.getSubType();
                        String startTime = md.getAppType();
                        String title = md.getUserId();
                        String remark = md.getStartTime();
                        String workType = md.getCategoryName();

                        SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                        searchParams.setSearchType(15);
                        searchParams.setSubType(workOrder);
                        if (!StringUtils.isEmpty(title)) {
                            searchParams.setUserId(title);
                        }
                        if (!StringUtils.isEmpty(workType)) {
                            searchParams.setCategoryName(workType);
                        }
                        searchParams.setAppType(startTime);
                        if (!StringUtils.isEmpty(remark)) {
                            searchParams.setStartDate(remark);
                        }
                        Utility.sendSearchChangedBroadcast(getActivity().getApplicationContext());
                        Intent intent = SearchMessage.createIntentWithOptionsFlags(getActivity(), searchParams, 32768);
                        startActivity(intent);
                    } else if ("vshow".equals(s)) {
                        // Needs a group number, a local row for that group and an app type; if any
                        // is missing, nothing opens. The bridge start time becomes the end date of
                        // search type 12.
                        String name = md.getCategoryName();
                        String gn = md.getGroupNumber();
                        if (StringUtils.isEmpty(gn)) {
                            return false;
                        }

                        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, gn, getCurrentUserId());
                        if (groupInfo == null) {
                            return false;
                        }
                        SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(groupInfo.getGroupId(), groupInfo.getGroupNumber(), groupInfo.getGroupType(), groupInfo.getGroupName());
                        searchParams.setSearchType(12);
                        searchParams.setTitle(StringUtils.nullToEmpty(md.getTitle()));
                        String startTime = md.getAppType();
                        if (StringUtils.isEmpty(startTime)) {
                            return false;
                        }
                        searchParams.setAppType(startTime);
                        if (!StringUtils.isEmpty(name)) {
                            searchParams.setCategoryName(name);
                        }
                        searchParams.setUserId(StringUtils.nullToEmpty(md.getUserId()));
                        searchParams.setSubType(StringUtils.nullToEmpty(md.getSubType()));
                        String remark = md.getStartTime();
                        if (!StringUtils.isEmpty(remark)) {
                            searchParams.setEndDate(remark);
                        }
                        Utility.sendSearchChangedBroadcast(getActivity().getApplicationContext());
                        Intent intent = SearchMessage.createIntentWithOptionsFlags(getActivity(), searchParams, 32768);
                        startActivity(intent);
                    } else if ("queryMessage".equals(s)) {//消息发送之后，刷新消息列表
                        // Finishing is requested first; the refresh broadcast for the given group
                        // goes out afterwards, and is skipped when the message has no group
                        // number.
                        finishCurrent();

                        String gn = md.getGroupNumber();
                        if (StringUtils.isEmpty(gn)) {
                            return false;
                        }
                        Intent intent = new Intent("cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
                        intent.putExtra("group_number", gn);
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                    } else if ("basicDepartment".equals(s) || "basicClass".equals(s)) {
                        // Department and class entries both open the group info screen for the
                        // group's number.
                        GroupInfo groupInfo = md.getGroupInfo();
                        if (groupInfo == null) {
                            return false;
                        }
                        String id = groupInfo.getNumber();
                        Intent intent = NormalActivity.newGroupInfoIntent(getActivity(), id);
                        startActivity(intent);
                    } else if ("basicGraduatingclass".equals(s)) {
                        GroupInfo groupInfo = md.getGroupInfo();
                        if (groupInfo == null) {
                            return false;
                        }
                        MessageData.SchoolInfo schoolInfo = md.getSchool();
                        if (schoolInfo == null) {
                            return false;
                        }
                        // A graduating class needs its school and parent id; a null parent id or
                        // an empty string stops here.
                        String groupParentId = groupInfo.getParentId() == null ? null : String.valueOf(groupInfo.getParentId());
                        if (StringUtils.isEmpty(groupParentId)) {
                            return false;
                        }
                        Intent intent = NormalActivity.newGraduatingClassIntent(getActivity(), schoolInfo.getGroupId(), groupParentId, StringUtils.nullToEmpty(groupInfo.getName()));
                        startActivity(intent);
                    } else if ("assess_summary".equals(s)) {
                        String studentId = md.getUserId();
                        String schoolId = md.getTitle();
                        String gn = md.getGroupNumber();
                        // Defaults to this fragment's group, with the school taken from the
                        // message title; a group number in the message rebuilds the intent for
                        // that group and marks the source type as "18".
                        Intent intent = NormalActivity.newEvaluateIntent(getActivity(), studentId, schoolId, groupNumber);

                        if (!StringUtils.isEmpty(gn)) {
                            intent = NormalActivity.newEvaluateIntent(getActivity(), md.getUserId(), schoolId, gn);
                            NormalActivity.setSourceType(intent, "18");
                        }
                        String time = md.getStartTime();
                        String endTime = md.getEndTime();
                        if (!StringUtils.isEmpty(time)) {
                            intent.putExtra("time", time);
                        }
                        if (!StringUtils.isEmpty(endTime)) {
                            intent.putExtra("end_time", endTime);
                        }
                        startActivity(intent);

                    } else if ("modifyGroupImage".equals(s) || "modifyGroupLogo".equals(s) || "modifyUserImage".equals(s)) {
                        // Kept so that the picked image can later be uploaded and reported back
                        // under this action. The chain runs from request 5 in onActivityResult to
                        // upload response 768, then submitGroupMeta, then response 285 and
                        // wc.jsAction.
                        pendingBridgeMessage = md;
                        // 发起修改
                        Intent selectIntent = SelectImages.createIntent(getActivity());
                        SelectImages.setMaxCount(selectIntent, 1);
                        startActivityForResult(selectIntent, 5);

                    } else if ("queryMessageById".equals(s)) {
                        String gn = md.getGroupNumber();
                        String id = md.getMsgId();
                        String type = md.getAppType();

                        if (StringUtils.isEmpty(id)) {
                            return false;
                        }

                        if (StringUtils.isEmpty(gn)) {
                            return false;
                        }

                        // Stored before the local lookup so that the 1034 response can find the
                        // group if the message has to be fetched.
                        pendingMessageId = gn;
                        Intent intent;
                        Uri uri = MessageManager.buildMessageUri(gn);
                        // A message missing from the local store is fetched by id, and the screen
                        // is opened later by the 1034 branch of onResponse.
                        if (ContentQueries.ContentRecord.findRecord(getActivity(), MessageManager.buildMessageUri(gn), id, getCurrentUserId()) == null) {
                            queryMessage(gn, id);
                            return false;
                        }
                        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, gn, getCurrentUserId());
                        if (groupInfo == null) {
                            return false;
                        }

                        // The screen depends on the message type: special notify types, form and
                        // flow types, the "1173" list, and a default message view marked as not
                        // online.
                        if (MessageManager.isSpecialNotifyType(type)) {
                            intent = ViewOfficalAccountMessage.newIntent(getActivity(), groupInfo.getGroupId(), groupInfo.getGroupNumber(), groupInfo.getGroupType(), groupInfo.getGroupName(), id, uri, false);
                        } else if (Utility.isFormMessageType(type) || "1157".equals(type) || "1161".equals(type) || "1159".equals(type) || "1163".equals(type)) {
                            intent = NormalActivity.newFlowMessageIntent(getActivity(), groupInfo.getGroupId(), groupInfo.getGroupNumber(), groupInfo.getGroupType(), groupInfo.getGroupName(), id, false, MessageManager.buildMessageUri(gn), false);
                        } else if ("1173".equals(type)) {
                            intent = NormalActivity.newAppMessageListIntent(getActivity(), groupInfo.getGroupId(), groupInfo.getGroupNumber(), groupInfo.getGroupName(), groupInfo.getGroupType(), "1132");
                        } else {
                            intent = ViewMessage.newIntent(getActivity(), groupInfo.getGroupId(), groupInfo.getGroupNumber(), groupInfo.getGroupType(), groupInfo.getGroupName(), id);
                            ViewMessage.putGroupOnline(intent, false);
                        }
                        startActivity(intent);

                    } else if ("overall".equals(s)) {
                        String gn = md.getGroupNumber();
                        String title = md.getTitle();
                        String type = md.getAppType();
                        String id = md.getCategoryId();
                        if (StringUtils.isEmpty(gn)) {
                            return false;
                        }
                        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, gn, getCurrentUserId());
                        if (groupInfo == null) {
                            return false;
                        }
                        SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(groupInfo.getGroupId(), groupInfo.getGroupNumber(), groupInfo.getGroupType(), groupInfo.getGroupName());
                        // A category id narrows the search to that filter with type 18; without it
                        // a plain type 2 search is used.
                        if (!StringUtils.isEmpty(id)) {
                            params.setSearchType(18);
                            params.setFilterId(id);
                        } else {
                            params.setSearchType(2);
                        }
                        params.setTitle(title);
                        params.setAppType(type);
                        Intent intent = SearchMessage.createIntentWithOptions(getActivity(), params);
                        startActivity(intent);

                    } else if ("parentId".equals(s)) {
                        String type = md.getAppType();
                        String gn = md.getGroupNumber();
                        String id = md.getCategoryId();
                        String title = md.getTitle();
                        if (StringUtils.isEmpty(gn)) {
                            return false;
                        }
                        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, gn, getCurrentUserId());
                        if (groupInfo == null) {
                            return false;
                        }
                        SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(groupInfo.getGroupId(), groupInfo.getGroupNumber(), groupInfo.getGroupType(), groupInfo.getGroupName());
                        // Same pattern as "overall", but the filtered search type is 7 and the
                        // title is set only when non-empty.
                        if (!StringUtils.isEmpty(id)) {
                            params.setSearchType(7);
                            params.setFilterId(id);
                        } else {
                            params.setSearchType(2);
                        }
                        if (!StringUtils.isEmpty(title)) {
                            params.setTitle(title);
                        }
                        params.setAppType(type);
                        Intent intent = SearchMessage.createIntentWithOptions(getActivity(), params);
                        startActivity(intent);

                    } else if ("album".equals(s)) {
                        String type = md.getAppType();
                        String gn = md.getGroupNumber();
                        if (StringUtils.isEmpty(gn)) {
                            return false;
                        }
                        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, gn, getCurrentUserId());
                        if (groupInfo == null) {
                            return false;
                        }
                        // The app message list opens for the given type; a user id limits it to
                        // that contact.
                        String userId = md.getUserId();
                        Intent intent = NormalActivity.newAppMessageListIntent(getActivity(), groupInfo.getGroupId(), groupInfo.getGroupNumber(), groupInfo.getGroupName(), groupInfo.getGroupType(), type);
                        if (!StringUtils.isEmpty(userId)) {
                            intent.putExtra("contact_id", userId);
                        }
                        startActivity(intent);
                    } else if ("studentGrowRecord".equals(s)) {
                        String studentId = md.getUserId();
                        String termId = md.getTermId();
                        String url = md.getUrl();
                        String recordType = md.getRecordType();
                        if (StringUtils.isEmpty(studentId)) {
                            return false;
                        }
                        // Kept so that the return from request 7 can echo this action back to the
                        // page.
                        pendingBridgeMessage = md;
                        Intent intent = NormalActivity.newGrowRecordIntent(getActivity(), studentId, termId, url, recordType);
                        intent.putExtra("school_id", getArguments().getString("school_id"));
                        startActivityForResult(intent, 7);
                    } else if ("evaluate".equals(s)) {
                        String studentId = md.getUserId();
                        if (StringUtils.isEmpty(studentId)) {
                            return false;
                        }
                        String gn = md.getGroupNumber();
                        if (StringUtils.isEmpty(gn)) {
                            return false;
                        }
                        String termId = md.getTermId();
                        String time = md.getTime();
                        String endTime = md.getEndTime();
                        // The term id fills the argument that "assess_summary" fills with a school
                        // id; time and end time are added only when present.
                        Intent intent = NormalActivity.newEvaluateIntent(getActivity(), studentId, termId, gn);
                        if (!StringUtils.isEmpty(time)) {
                            intent.putExtra("time", time);
                        }
                        if (!StringUtils.isEmpty(endTime)) {
                            intent.putExtra("end_time", endTime);
                        }
                        startActivity(intent);

                    } else if ("grade".equals(s)) {
                        String studentId = md.getUserId();
                        if (StringUtils.isEmpty(studentId)) {
                            return false;
                        }
                        String gn = md.getGroupNumber();
                        if (StringUtils.isEmpty(gn)) {
                            return false;
                        }
                        String termId = md.getTermId();
                        Intent intent = NormalActivity.newGradeIntent(getActivity(), studentId, termId, gn);
                        startActivity(intent);
                    } else if ("commend".equals(s)) {
                        String studentId = md.getUserId();
                        if (StringUtils.isEmpty(studentId)) {
                            return false;
                        }
                        String gn = md.getGroupNumber();
                        if (StringUtils.isEmpty(gn)) {
                            return false;
                        }
                        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, gn, getCurrentUserId());
                        if (groupInfo == null) {
                            return false;
                        }
                        String termId = md.getTermId();

                        // Opens the student's records as a type 2 search under app type "1048",
                        // with the term id carried as the extension and a fixed title.
                        SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(groupInfo.getGroupId(), groupInfo.getGroupNumber(), groupInfo.getGroupType(), groupInfo.getGroupName(), studentId);
                        params.setSearchType(2);
                        params.setAppType("1048");
                        params.setExtension(termId);
                        params.setTitle(getString(R.string.student_info_honour_record));
                        Intent intent = SearchMessage.createIntentWithOptions(getActivity(), params);
                        startActivity(intent);
                    } else if ("growShow".equals(s)) {
                        String studentId = md.getUserId();
                        if (StringUtils.isEmpty(studentId)) {
                            return false;
                        }
                        String gn = md.getGroupNumber();
                        if (StringUtils.isEmpty(gn)) {
                            return false;
                        }
                        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, gn, getCurrentUserId());
                        if (groupInfo == null) {
                            return false;
                        }
                        String termId = md.getTermId();
                        Intent intent = NormalActivity.newGrowShowIntent(getActivity(), groupInfo.getGroupId(), groupInfo.getGroupNumber(), groupInfo.getGroupName(), groupInfo.getGroupType(), studentId, termId);
                        startActivity(intent);
                    } else if ("pay".equals(s)) {
                        // The order code is in the content, the amount in the extension and the
                        // product id in the extra id; showPayDialog returns when the code is not a
                        // number.
                        String orderCode = md.getContent();
                        if (StringUtils.isEmpty(orderCode)) {
                            return false;
                        }
                        String orderAmount = md.getExtension();
                        payProductId = md.getExtraId();
                        showPayDialog(orderCode, orderAmount);
                    } else if ("vbracelet".equals(s)) {
                        //绑定V带
                        String userId = md.getUserId();
                        Bundle arguments = getArguments();
                        String schoolId = arguments.getString("school_id");
                        String categoryName = arguments.getString("category_name");
                        // The "school_id" argument is parsed as a long, and an empty one becomes
                        // 0; the result of request 8 closes this page.
                        startActivityForResult(AboutBandFragment.newIntent(getActivity(), userId, fromVbadge, recordId, cardId, Long.valueOf(StringUtils.isEmpty(schoolId) ? 0L : Long.parseLong(schoolId)), categoryName), 8);
                    } else if ("custom".equals(s) || "list".equals(s)) {
                        if (md.params == null) {
                            return false;
                        }
                        String op = md.getAction();
                        // The inner switch repeats the outer check on the action, so "custom" goes
                        // to handleAppTypeAction and "list" to onBridgeMessageQueryMessage.
                        switch (op) {
                            case "custom":
                                handleAppTypeAction(md);
                                break;
                            case "list":
                                onBridgeMessageQueryMessage(md);
                                break;
                            default:
                                return false;
                        }
                    } else if ("activityEnroll".equals(s)) {
                        String enrollId = md.getMsgId();//报名id
                        Uri uri = MessageManager.buildMessageUri(groupNumber);
                        // The local record's flag is set to ENABLED, and listeners of the single
                        // message URI are told only when the update changed a row.
                        if (ContentQueries.ContentRecord.updateRecord(getActivity(), uri, enrollId, getCurrentUserId(), null, Constants.ToggleFlag.ENABLED.intValue())) {
                            MessageManager.notifyUriChanged(getActivity(), MessageManager.buildSingleUri(groupNumber, enrollId));
                        }
                        finishCurrent();
                    } else if ("activityEnrollAudit".equals(s)) {
                        String extension = md.getExtension();
                        String status = md.getStatus();
                        // The audit status and the extension JSON go to local listeners before the
                        // page closes.
                        Intent intent = new Intent("action_audit_state_change");
                        intent.putExtra("status", status);
                        intent.putExtra("extension_json", extension);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        finishCurrent();
                    } else if ("cancelEnroll".equals(s)) {
                        String enrollId = md.getMsgId();//报名id
                        Uri uri = MessageManager.buildMessageUri(groupNumber);

                        // Mirror of "activityEnroll": the flag is set to DISABLED, and the success
                        // toast shows even when no local row changed.
                        if (ContentQueries.ContentRecord.updateRecord(getActivity(), uri, enrollId, getCurrentUserId(), null, Constants.ToggleFlag.DISABLED.intValue())) {
                            MessageManager.notifyUriChanged(getActivity(), MessageManager.buildSingleUri(groupNumber, enrollId));
                        }
                        showShortToast(R.string.cancel_enroll_success);
                        finishCurrent();
                    } else if ("resetPassword".equals(s)) {
                        // The dialog's result becomes the handler's return value.
                        return showResetPasswordDialog(md);
                    } else if ("back".equals(s)) {
                        finishCurrent();
                    } else if ("fixOrderReport".equals(s)) {
                        Integer level = md.level;
                        // Only level 3 opens the detail page, built from the message group, the
                        // current user, the date range and the "time" and "template_id" arguments;
                        // other levels go to the subclass hook.
                        if (level.intValue() != 3) {
                            handleBridgeMessage(md);
                        } else {
                            Bundle arg = getArguments();
                            String url = UrlHelper.ApiUrls.buildUrl(String.format("/html5/pages/1302/Detail?groupId=%1$s&fromUserId=%2$s&startDate=%3$s&endDate=%4$s&timeType=%5$s&templetId=%6$s&appType=%7$s", md.getGroupNumber(), getCurrentUserId(), startDate, endDate, arg.get("time"), arg.get("template_id"), messageType));
                            Intent intent = ViewWebPage.newIntent(getActivity(), null, url);
                            startActivity(intent);
                        }
                    } else if ("share".equals(s)) {
                        if (!StringUtils.isEmpty(md.getUrl())) {
                            // The share button keeps the message as its tag; onClick reads title,
                            // text, image and URL from it when tapped.
                            shareButton.setText(R.string.share);
                            // 分享
                            shareButton.setTag(md);

                            shareButton.setVisibility(View.VISIBLE);
                            shareButton.setOnClickListener(WebPageFragment.this);
                        } else {
                            shareButton.setVisibility(View.GONE);
                            shareButton.setOnClickListener(null);
                        }
                    } else {
                        handleBridgeMessage(md);
                    }
                }
                break;
                //接收笔迹推送
                case 7: {
                    // A pushed-stroke broadcast names a cached file in "text"; the file under the
                    // parentId cache folder is read as a ClassroomMessage and deleted whether or
                    // not it parsed.
                    Intent data = (Intent) message.obj;
                    if (data == null)
                        return false;
                    String result = data.getStringExtra("text");
                    if (StringUtils.isEmpty(result)) {
                        return false;
                    }
                    ClassroomMessage classroomMessage = Utility.readCacheFile(getActivity(), parentId, result, ClassroomMessage.class);
                    File file = new File(Utility.getCacheDirectory(getActivity(), parentId), result);
                    if (file.exists()) {
                        file.delete();
                    }

                    if (classroomMessage == null)
                        return false;
                    drawClassroomMessage(classroomMessage);
                }
                break;
                case 8:
                    Intent payData = (Intent) message.obj;
                    if (payData == null) {
                        return false;
                    }
                    // "-1", "0" and "-2" map to failed, success and cancelled toasts; any other
                    // code shows no toast but still goes through the branches below.
                    String status = payData.getStringExtra("errorCode");
                    if ("-1".equals(status)) {
                        showShortToast(getString(R.string.confirm_select_greeting_card_pay_failed));
                    } else if ("0".equals(status)) {
                        showShortToast(getString(R.string.confirm_select_greeting_card_pay_ok));
                    } else if ("-2".equals(status)) {
                        showShortToast(getString(R.string.confirm_select_greeting_card_pay_cancelled));
                    }
                    // Only a successful payment for product "1326" leaves for the order detail
                    // page; every other result, including failures for that product, is passed to
                    // the page on API 21 and later.
                    if (StringUtils.isNotEmpty(payProductId) && "1326".equals(payProductId) && "0".equals(status)) {
                        //支付完成后跳转订单详情
                        String token = UserInfo.getInstance().getToken();
                        StringBuilders.ChainStringBuilder sb = StringBuilders.newBuilder();
                        sb.append("http://h5.shop.example/#/userInfo/orders?page=detail");
                        sb.append("&");
                        sb.append("tokenId=");
                        sb.append(UserInfo.getInstance().getToken());
                        sb.append("&");
                        sb.append("ClientId=");
                        sb.append(MGApp.getClientId(getActivity()));
                        sb.append("&");
                        sb.append("access_token=");
                        // The token without its "Bearer " prefix, so "Bearer abc" becomes "abc"
                        // for the access_token parameter.
                        sb.append(token.replace("Bearer ", ""));
                        sb.append("&");
                        sb.append("orderId=");
                        sb.append(String.valueOf(orderId));
                        String url = sb.build();
                        startActivity(ViewWebPage.newIntent(getActivity(), getString(R.string.shop_order_detail), url));
                        finishCurrent();
                    } else if (CommCheck.isLollipopOrLater()) {
                        MessageData md = new MessageData();
                        md.setId(String.valueOf(orderId));
                        md.setCode(status);
                        md.setAction("pay");
                        // The JSON is placed inside single quotes in the script, and the page's
                        // wc.jsAction gets the order id, the code and the action "pay".
                        webView.evaluateJavascript("javascript:wc.jsAction('" + md.toJsonString() + "')", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                            }
                        });
                    }
                    break;
                case 9:
                    //数据上传成功
                    pendingRefresh = true;
                    if (pendingRefresh) {
                        refreshPage();
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Goes through evaluateJs, which falls back to loading the javascript URL before API 21.
     */
    private void refreshPage() {
        evaluateJs("javascript:wc.refresh()");
    }

    /**
     * Turns VC_PUSH into what 7 and UPLOAD_SPORT_DATA into what 9, with the intent as the message
     * object, so handling happens on the handler's thread.
     */
    public class CommonBroadcastReceiver extends BroadcastReceiver {
        private Handler h;

        public CommonBroadcastReceiver(Handler h) {
            this.h = h;
        }

        @Override
        public void onReceive(Context context, Intent data) {
            if (!isAdded()) {
                return;
            }
            String action = data.getAction();
            if ("cn.soldalix.classtree.action.VC_PUSH".equals(action)) {
                h.obtainMessage(7, data).sendToTarget();
            } else if ("cn.soldalix.classtree.action.UPLOAD_SPORT_DATA".equals(action)) {
                h.obtainMessage(9, data).sendToTarget();
            }
        }
    }

    /**
     * Each receiver is created and registered only while its field is null, so repeated calls from
     * onViewCreated and each requestPayInfo do not register it twice.
     */
    private void registerReceivers() {
        //接收笔迹
        if (broadcastReceiver2 == null) {
            broadcastReceiver2 = new CommonBroadcastReceiver(messageHandler);
            IntentFilter filterBrand = new IntentFilter();
            filterBrand.addAction("cn.soldalix.classtree.action.VC_PUSH");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver2, filterBrand);
        }
        //接收支付
        if (payResultReceiver == null) {
            // The pay receiver posts its result to messageHandler as what 8.
            payResultReceiver = new UIAction.PayResultReceiver(this, messageHandler, 8);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cn.soldalix.classtree.action.PAY_RESULT");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(payResultReceiver, intentFilter);
        }
    }

    /**
     * Uses the same field as registerReceivers; when that one created the receiver first, the
     * upload action is not added here.
     */
    private void registerUploadReceiver() {
        if (broadcastReceiver2 == null) {
            broadcastReceiver2 = new CommonBroadcastReceiver(messageHandler);
            IntentFilter filterBrand = new IntentFilter();
            filterBrand.addAction("cn.soldalix.classtree.action.UPLOAD_SPORT_DATA");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver2, filterBrand);
        }
    }

    /**
     * 显示转发对话框
     */
    private void showForwardDialog() {
        // A second request while the dialog is showing is ignored.
        if (forwardDialog != null && forwardDialog.isShowing()) {
            return;
        }
        if (forwardDialog == null) {
            forwardDialog = new OptionPicker(getActivity());
            forwardDialog.setOnOptionSelectedListener(this);
            forwardDialog.addOption(5, R.string.crm_forward);
            forwardDialog.addOption(6, R.string.cancel);
        }
        forwardDialog.show();
    }

    /**
     * 显示退出投屏对话框
     */
    private void showExitVcDialog() {
        if (exitDialog != null && exitDialog.isShowing()) {
            return;
        }
        if (exitDialog == null) {
            exitDialog = new OptionPicker(getActivity());
            exitDialog.setOnOptionSelectedListener(this);
        }
        // Options are cleared and added again every time, so the dialog always holds exactly the
        // exit and cancel entries.
        exitDialog.clear();
        exitDialog.addOption(5, R.string.vc_exit_vc_screen);
        exitDialog.addOption(6, R.string.cancel);
        exitDialog.show();
    }

    /**
     * 显示页面或附件的操作选项
     */
    private void showFileActions() {
        if (moreDialog == null) {
            moreDialog = new OptionPicker(getActivity());
            moreDialog.setOnOptionSelectedListener(this);
        } else {
            moreDialog.clear();
        }

        // Without an attachment id the menu acts on the page URL; opening in a browser is offered
        // only when the feature flag allows it.
        if (StringUtils.isEmpty(attachmentId)) {
            // url跳转
            if (AppConfig2.FeatureFlags.isBrowserOpenEnabled()) {
                moreDialog.addOption(2, R.string.open_in_other_browser);
            }
            moreDialog.addOption(1, R.string.copy_url);
        } else {
            if (attachmentUri == null) {
                // An attachment page without its content URI shows no menu at all.
                return;
            }

            if (!StringUtils.isEmpty(attachmentId)) {
                attachmentInfo = ContentQueries.Attachment.queryByAId(getActivity(), attachmentUri, attachmentId, getCurrentUserId());
                if (attachmentInfo != null) {
                    boolean exists = false;
                    String p = attachmentInfo.getLocalPath();
                    File f = StringUtils.isEmpty(attachmentInfo.getLocalPath()) ? null : new File(p);
                    long length = 0;
                    String s = attachmentInfo.getSize();
                    if (!StringUtils.isEmpty(s)) {
                        try {
                            length = Long.parseLong(s);
                        } catch (Exception ignored) {
                        }
                    }
                    // A local file counts as present only if its length equals a positive recorded
                    // size. A size of "2048" and a 2048-byte file offer open (4); a missing,
                    // unreadable or different size offers download (3).
                    if (f != null && f.exists() && f.isFile()) {
                        if (length > 0) {
                            if (length == f.length()) {
                                exists = true;
                            }
                        }
                    }

                    if (exists) {
                        moreDialog.addOption(4, R.string.view_file_action_open_by_other_apps);
                    } else {
                        moreDialog.addOption(3, R.string.down_course);
                    }
                } else {
                    moreDialog.addOption(3, R.string.down_course);
                }
            }
        }
        moreDialog.show();
    }

    /**
     * The spinner and the right button share the title bar slot; updateRightButton reverses this
     * when the page finishes or fails.
     */
    protected void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (rightImageButton != null) {
            rightImageButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both receivers are unregistered, but only the pay receiver field is cleared.
     */
    private void unregisterReceivers() {
        if (broadcastReceiver2 != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver2);
        }
        if (payResultReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(payResultReceiver);
            payResultReceiver = null;
        }
    }

    /**
     * 设置自定义View用来全屏播放
     *
     * @param customView
     * @param callback
     */
    @SuppressWarnings("deprecation")
    private void showCustomView(View customView, WebChromeClient.CustomViewCallback callback) {
        // Only one custom view at a time: a second request is refused by calling its own callback
        // at once.
        if (this.customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        getActivity().getWindow().getDecorView();
        FrameLayout fl = (FrameLayout) getActivity().getWindow().getDecorView();
        fullscreenContainer = new FullscreenContainer(getActivity());
        fullscreenContainer.addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The black container goes on the decor view, above the whole activity content, and
        // swallows touches that its child does not take.
        fl.addView(fullscreenContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.customView = customView;
        setFullscreenFlag(false);
        this.customViewCallback = callback;
        ViewUtil.setGone(titleBar);
    }

    /**
     * true clears FLAG_FULLSCREEN and false sets it; the mask limits the change to that single
     * flag.
     */
    private void setFullscreenFlag(boolean exitFullscreen) {
        int flags = exitFullscreen ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getActivity().getWindow().setFlags(flags, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Black backing for fullscreen video; returning true from onTouchEvent keeps touches from
     * reaching the views underneath.
     */
    static class FullscreenContainer extends FrameLayout {
        public FullscreenContainer(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

    /**
     * 用来处理网页标题及用户选择文件
     */
    private class WebChromeHandler extends MGWebView.TitleChromeClient {

        public WebChromeHandler() {
        }

        /**
         * The document title is shown and cached by URL, unless a script already set the title, in
         * which case the tag keeps it.
         */
        @Override
        public void notifyTitle(MGWebView webView, String title) {
            super.notifyTitle(webView, title);
            TextView title1 = titleText;
            String url = webView.getUrl();
            if (!StringUtils.isEmpty(url)) {
                // 不覆盖javascript中设置的标题
                if (titleText.getTag() == null || !((Boolean) titleText.getTag())) {
                    if (pageTitles == null) {
                        pageTitles = new HashMap<>();
                    }
                    titleText.setText(title);
                    pageTitles.put(url, title);
                }
            }
        }

        @Override
        public boolean showFileChooser(MGWebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning true means this fragment now owns the callback and must answer it, which
            // onActivityResult does for request 2.
            WebPageFragment.this.openFileChooser(filePathCallback);
            return true;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            exitFullscreen();
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            showCustomView(view, callback);// 全屏显示处理
        }
    }

    private class WebViewHandler extends MGWebView.MGWebClient {
        /**
         * Passed to the base client; shouldInjectImageScript turns it off for some message types
         * and third-party launches.
         */
        public WebViewHandler(boolean injectImgDone) {
            injectImageScript = injectImgDone;
        }

        @Override
        public void pageFinished(MGWebView webView, String url) {
            super.pageFinished(webView, url);
            // Every finished page ends the loading state, including the blank page loaded after an
            // error.
            updateRightButton();
            //加载出错时清空的页面不处理返回按钮
            if (hideInitialBack && !"javascript:document.body.innerHTML=\"\"".equals(url)) {
                if (webView.canGoBack()) {
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.INVISIBLE);
                }
            }

            if (fromVc) {
                // In cast mode the screen is captured and sent one second after each page finishes
                // loading.
                messageHandler.sendEmptyMessageDelayed(4, 1000L);
            }
            if (pendingRefresh) {
                pendingRefresh = false;
                refreshPage();
            }
            WebPageFragment.this.onPageLoaded(webView, url);
        }

        @Override
        public void receivedError(MGWebView webView, int code, String description, String failingUrl) {
            super.receivedError(webView, code, description, failingUrl);
            // The code is kept, and the page body is then blanked by script so the error page is
            // not shown.
            errorCode = code;
            updateRightButton();
            webView.loadUrl("javascript:document.body.innerHTML=\"\"");
        }

        @Override
        public void pageStarted(MGWebView webView, String url, Bitmap bitmap) {
            super.pageStarted(webView, url, bitmap);
            // Local file pages change neither the spinner nor the title; pages opened for a
            // third-party app never show the spinner.
            if (!url.startsWith("file://")) {
                if (!fromThirdApp) {
                    showLoading();
                }
                if (pageTitles != null) {
                    String title = pageTitles.get(url);
                    if (title != null && titleText != null) {
                        // 不覆盖javascript中设置的标题
                        if (titleText.getTag() == null || !((Boolean) titleText.getTag())) {
                            titleText.setText(title);
                        }
                    }
                }
            }
            WebPageFragment.this.onPageStarted(webView, url, bitmap);
        }

        // loadUrl方法打开http以外的页面,或者页面是http加载其他schema需有下列代码。
        @Override
        public boolean shouldOverride(MGWebView webView, String url) {
            // Only http(s), file, genseetb and tel URLs are handled here; any other scheme returns
            // false and the web view loads it itself.
            if (url.startsWith("http") || url.startsWith("https") || url.startsWith("file://") || url.startsWith("genseetb://") || url.startsWith("tel:")) {
                // tel and genseetb links go to the system; if no app handles them, the base client
                // decides.
                if (handleSpecialScheme(url)) {
                    return true;
                }
                return super.shouldOverride(webView, url);
            }
            return false;
        }
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLayoutRes depends on fromVc, which onCreate has already read by the time the view is
        // created.
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments every field keeps its default and no page is loaded.
        if (arguments != null) {
            // 页面地址
            if (arguments.containsKey("page_url")) {
                pageUrl = arguments.getString("page_url");
            }
            if (!StringUtils.isEmpty(pageUrl)) {
                // Normalized once here; setPageUrl and initChartView can still replace it later.
                pageUrl = Utility.ensureHttpPrefix(pageUrl);
            }
            pageTitle = arguments.getString("page_title");

            groupNumber = arguments.getString("group_number");
            groupType = arguments.getString("group_type");
            groupId = arguments.getString("group_id");
            groupName = arguments.getString("group_name");
            landscape = arguments.getBoolean("landscape", false);
            messageType = arguments.getString("message_type");
            hideInitialBack = arguments.getBoolean("hide_initial_back", false);
            // The key spelling must match the one used by callers that pass this flag.
            showRightButton = arguments.getBoolean("extra_show_right_buttom", true);
            if (arguments.containsKey("attachment_uri")) {
                attachmentUri = (Uri) arguments.getParcelable("attachment_uri");
            }

            if (arguments.containsKey("attachment_id")) {
                attachmentId = arguments.getString("attachment_id");
            }
            if (arguments.containsKey("display_model")) {
                displayModel = arguments.getString("display_model");
            }
            if (arguments.containsKey("contact_id")) {
                contactId = arguments.getString("contact_id");
            }
            if (arguments.containsKey("year")) {
                year = arguments.getString("year");
            }
            fromEverySport = arguments.getBoolean("extra_from_every_sport", false);
            // 从芭德过来
            fromVbadge = arguments.getBoolean("from_vbadge", false);
            recordId = arguments.getLong("id");
            cardId = arguments.getString("card_id", "");
            //是否是年册
            yearBook = arguments.getBoolean("year_book", false);

            fromVc = arguments.getBoolean("from_vc");
            fromVs = arguments.getBoolean("from_vs", false);
            fromThirdApp = arguments.getBoolean("from_third_app", false);
            fromVbracelet = arguments.getBoolean("from_vbracelet");
            // Cast mode needs a page URL: type=1 is added with "?" or "&", so "a.html" becomes
            // "a.html?type=1" and "a.html?x=1" becomes "a.html?x=1&type=1".
            if (fromVc) {
                parentId = arguments.getString("parent_id");
                applyOrientation(String.valueOf(Constants.ToggleFlag.ENABLED));
                // Presentation detection relies on the page title, which is the file name in cast
                // mode.
                isPresentation = Utility.isPresentationFile(pageTitle);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (pageUrl.contains("?")) {
                    pageUrl = pageUrl + "&type=1";
                } else {
                    pageUrl = pageUrl + "?type=1";
                }
            }
            subTitle = arguments.getString("sub_title");
            if (arguments.containsKey("start_time")) {
                startDate = arguments.getString("start_time");
            }
            if (arguments.containsKey("end_time")) {
                endDate = arguments.getString("end_time");
            }
            if (arguments.containsKey("grade_id")) {
                gradeId = arguments.getString("grade_id");
                gradeName = arguments.getString("grade_name");
            }
            needHeader = arguments.getBoolean("need_header", true);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backButton = UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // Pages opened with from_vs get a wider touch area on the back button, 30 dp on each side.
        if (fromVs && backButton != null) {
            int padding = DimensionUtils.dp2px(getActivity(), 30);
            backButton.setPadding(padding, 0, padding, 0);
        }
        if (hideInitialBack) {
            backButton.setVisibility(View.INVISIBLE);
        }
        titleText = (TextView) view.findViewById(R.id.title_text);
        progressBar = (ProgressBar) view.findViewById(R.id.title_right_btn);
        webView = (MGWebView) view.findViewById(R.id.webview);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewHandler(shouldInjectImageScript()));
        webView.setWebChromeClient(new WebChromeHandler());
        // Created here but only added to the web view in onActivityCreated, before the first page
        // load.
        jsInterface = new MGWebView.ActionBridge(messageHandler, 5);
        if (pageTitle != null) {
            titleText.setText(pageTitle);
        }
        rightImageButton = (ImageButton) view.findViewById(R.id.title_right_img_btn);
        rightImageButton.setOnClickListener(this);
        // Message type "1123" swaps the single title for a two-line title and a text button; the
        // second line falls back to the group name when no subtitle was given.
        if (!StringUtils.isEmpty(messageType) && "1123".equals(messageType)) {
            if (titleText != null) {
                titleText.setVisibility(View.GONE);
            }
            subTitleLayout = (LinearLayout) view.findViewById(R.id.sub_tittle_view);
            firstTitleText = (TextView) view.findViewById(R.id.first_title_text);
            secondTitleText = (TextView) view.findViewById(R.id.second_title_text);
            firstTitleText.setText(StringUtils.nullToEmpty(pageTitle));
            secondTitleText.setText(StringUtils.nullToEmpty(StringUtils.isEmpty(subTitle) ? groupName : subTitle));
            subTitleLayout.setVisibility(View.VISIBLE);
            rightTextButton = (Button) view.findViewById(R.id.tittle_bar_right_btn);
            rightTextButton.setOnClickListener(this);
            rightTextButton.setText(R.string.exam_tabulation);
        } else {
            // Replaces the button found above with the helper's right button; year-book pages get
            // the calendar icon.
            rightImageButton = UIAction.setRightImageButton(view, yearBook ? R.drawable.bg_calendar : R.drawable.ic_more, this);
        }
        // The right button stays hidden for activity pages, band pages, third-party launches and
        // pages without a URL. It is also hidden for an attachment whose row is not in the local
        // store.
        if (pageUrl != null && !pageUrl.contains("/rest/activity/page/") && !fromVbracelet && !fromThirdApp) {
            if (attachmentUri != null && !StringUtils.isEmpty(attachmentId)
                    && ContentQueries.Attachment.queryByAId(getActivity(), attachmentUri, attachmentId, getCurrentUserId()) == null) {
                rightImageButton.setVisibility(View.GONE);
                showRightButton = false;
            } else {
                rightImageButton.setVisibility(View.VISIBLE);
            }
        } else {
            rightImageButton.setVisibility(View.GONE);
            showRightButton = false;
        }
        // In the "1123" layout this is the same button as rightTextButton; third-party launches
        // turn it into a close button.
        shareButton = (Button) view.findViewById(R.id.tittle_bar_right_btn);
        if (fromThirdApp) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setText(R.string.close);
            shareButton.setOnClickListener(this);
        }
        doodleView = (VcDoodleView) view.findViewById(R.id.doodle);
        if (doodleView != null) {
            paintStyle = new ClassroomMessage.Paint();
            // The outgoing brush starts at the small size and the "read" color, matching the
            // doodle view's own settings below.
            paintStyle.setSize(Integer.valueOf((int) getResources().getDimension(R.dimen.vc_paint_small_size)));
            paintStyle.setColor(getString(R.string.vc_paint_read_color));
            doodleView.setColor(getResources().getColor(R.color.vc_paint_read_color));
            doodleView.setStrokeWidth(getResources().getDimension(R.dimen.vc_paint_small_size));
            doodleView.setOptionPerssion(true);
            doodleView.setDrawListener(this);
            if (!isPresentation) {
                doodleView.setVisibility(View.GONE);
            }
        }
        optionBar = (VcOptionBar) view.findViewById(R.id.vc_option_bar);
        if (optionBar != null) {
            optionBar.setOnOptionClick(this);
            // Outside a presentation only the screen button remains; pen, pause, page and clean
            // controls are hidden.
            if (!isPresentation) {
                optionBar.setPauseVisibility(View.GONE);
                optionBar.setPenVisibility(View.GONE);
                optionBar.setScreenVisibility(View.VISIBLE);
                optionBar.setPrevNextVisibility(View.GONE);
                optionBar.setCleanVisibility(View.GONE);
            }
        }
        if (fromVc) {
            registerReceivers();
            view.findViewById(R.id.title_bar).setVisibility(View.GONE);
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            // Uses the deprecated display size calls; the values go out with every doodle and
            // screenshot.
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();
            doodleView.setScreenWidth(screenWidth);
            doodleView.setScreenHeight(screenHeight);
            if (!isPresentation) {
                // 滑动翻页后延迟截屏
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        if (action == MotionEvent.ACTION_DOWN) {
                            touchStartY = event.getY();
                        } else if (action == MotionEvent.ACTION_UP && Math.abs(event.getY() - touchStartY) > 100.0F) {
                            messageHandler.sendEmptyMessageDelayed(4, 500L);
                        }
                        return false;
                    }
                });
            }
        }
        // May set pageUrl from the chart data and load it at once, before onActivityCreated makes
        // its own load.
        initChartView(view);
        if (!StringUtils.isEmpty(gradeId) || fromEverySport) {
            Button button = (Button) view.findViewById(R.id.evaluate_covert);
            if (fromEverySport) {
                button.setText(R.string.go_movement);
            }
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        }
        if (fromVbracelet) {
            registerUploadReceiver();
            // Band pages repeat a 15-second check that warns while the band is not connected;
            // onDestroyView cancels it by the same tag.
            TaskScheduler.Builder builder = TaskScheduler.getInstance().newTask();
            builder.setTag("tag_timer_check_vband");
            builder.setDelay(15L, TimeUnit.SECONDS);
            builder.repeat();
            builder.setTask(new ScheduledTask.Action() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    if (!BleManager.getInstance().isConnected()) {
                        ToastUtils.show(getActivity(), R.string.band_connect_timeout);
                    }
                }
            });
            builder.start();
        }
        // Message type "10041" sizes the title bar with the helper's height.
        if ("10041".equals(messageType)) {
            view.findViewById(R.id.title_bar).getLayoutParams().height = ScreenUtils.getTitleBarHeight(getActivity());
        }
        // Assigned last; showCustomView and exitFullscreen hide and show it.
        titleBar = view.findViewById(R.id.title_bar);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // The web view is hidden before being destroyed; dialogs, receivers, the title cache
            // and the band timer are released after it.
            webView.setVisibility(View.GONE);
            webView.destroy();
        }
        if (moreDialog != null) {
            moreDialog.release();
            moreDialog = null;
        }

        unregisterReceivers();

        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            exitDialog = null;
        }

        if (pageTitles != null) pageTitles.clear();

        if (fromVbracelet) {
            TaskScheduler.getInstance().cancel("tag_timer_check_vband");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The web view's own pause and resume are called only on API 11 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (webView != null) {
                webView.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (webView != null) {
                webView.onResume();
            }
        }

        // The fullscreen handling below applies only when a page URL exists.
        if (StringUtils.isEmpty(pageUrl)) {
            return;
        }

        if (landscape) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            UIAction.hideSystemBars(getActivity());
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // need_header false hides the title bar once the activity exists.
        if (!needHeader) {
            Utility.hideTitleBar(getView(), getActivity());
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 支持JavaScript
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        boolean disableCache = false;
        // File access and universal file access from file URLs are turned off, while JavaScript
        // and DOM storage are turned on.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, compatibility mode lets some http content load inside https pages.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        Bundle args = getArguments();
        if (args != null) {
            boolean disableLongClick = args.getBoolean("disable_long_click", false);
            if (disableLongClick) {
                webView.setLongClickable(false);
            }

            disableCache = args.getBoolean("disable_cache", false);
        }
        // disable_cache bypasses the cache for every load; otherwise the app cache is enabled
        // through the helper.
        if (disableCache) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            Utility.enableAppCache(webView);
        }

        Utility.enableHardwareAcceleration(getActivity());

        // Added before loadUrl so the first page can already call jsObj.
        webView.addJavascriptInterface(jsInterface, "jsObj");

        if (StringUtils.isNotEmpty(pageUrl)) {
            loadUrl(pageUrl);
        }
        if (publishFooter != null) {
            publishFooter.bind(this, messageType, groupId, groupNumber, groupName, groupType, isInDualPanel(), getCurrentUserId());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // A cancelled or failed result answers both chooser callbacks, with null and with an empty
        // array, so the page's file input finishes and can be used again.
        if (responseCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, responseCode, data);
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(null);
                uploadCallback = null;
            }
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(new Uri[0]);
                filePathCallback = null;
            }
            return;
        }
        switch (requestCode) {
            case 1: {
                if (uploadCallback == null) {
                    return;
                }
                // Legacy upload path: a null intent gives a null URI.
                Uri result = data == null ? null : data.getData();
                uploadCallback.onReceiveValue(result);
                uploadCallback = null;
                break;
            }
            case 2: {
                if (filePathCallback == null) {
                    return;
                }
                // Answered with a single URI or with an empty array, never left pending.
                Uri data2 = data == null ? null : data.getData();

                if (data2 != null) {
                    filePathCallback.onReceiveValue(new Uri[]{data2});
                } else {
                    filePathCallback.onReceiveValue(new Uri[0]);
                }
                filePathCallback = null;
                break;
            }
            case 3:
                if (data == null)
                    return;
                String data3 = data.getStringExtra("text");
                if (StringUtils.isEmpty(data3)) {
                    return;
                }
                // The chosen answerer comes back as JSON in "text"; while it is set, back presses
                // are swallowed until onAnswerEnd.
                relationInfo = GroupRelationInfo.fromJson(data3);
                if (relationInfo == null) {
                    return;
                }
                vcExitRequested = true;
                optionBar.showAnswerPerson(relationInfo.getName());
                break;
            case 5: {
                if (pendingBridgeMessage == null) {
                    return;
                }
                if (data == null) {
                    return;
                }

                // Only the first selected path is used, since the picker was limited to one image.
                String[] paths = data.getStringArrayExtra("selected_paths");
                if (paths == null || paths.length <= 0) {
                    return;
                }

                String localFilePath = paths[0];
                if (StringUtils.isEmpty(localFilePath)) {
                    return;
                }

                File f = new File(localFilePath);
                if (!f.exists()) {
                    return;
                }

                showLoadingWithId(R.string.submitting_data, false);
                ensureHandler();
                // The upload response comes back as request 768, which passes the file's view path
                // to submitGroupMeta.
                FileTransferManager.getInstance(getActivity().getApplicationContext()).upload(localFilePath, f.getName(), null, null, new WeakRefResponseListener(this));
                break;
            }
            //应用中用来更改学年
            case 6: {
                if (data == null) {
                    return;
                }
                String selectedYear = data.getStringExtra("year");
                // The year is stored even when empty, so a later submitGroupMeta uses the latest
                // choice.
                year = selectedYear;
                if (StringUtils.isEmpty(selectedYear)) {
                    return;
                }
                String url;
                StringBuilder builder;
                // With a contact id the URL is built as base?studentId=C&year=Y. Otherwise it is
                // base?groupId=G&year=Y, or base?year=Y when no group, plus &display=D when a
                // display model is set.
                if (!StringUtils.isEmpty(contactId)) {
                    url = UrlHelper.ApiUrls.buildUrl(UrlHelper.ApiUrls.yearbookUrl);
                    builder = new StringBuilder();
                    builder.append(url);
                    builder.append("?studentId=");
                    builder.append(contactId);
                    builder.append("&year=");
                    builder.append(selectedYear);
                } else {
                    url = UrlHelper.ApiUrls.buildUrl(UrlHelper.ApiUrls.yearbookUrl);
                    builder = new StringBuilder();
                    builder.append(url);
                    if (!StringUtils.isEmpty(groupNumber)) {
                        builder.append("?groupId=").append(groupNumber);
                    }
                    builder.append(StringUtils.isEmpty(groupNumber) ? "?year=" : "&year=");
                    builder.append(selectedYear);
                    if (!StringUtils.isEmpty(displayModel)) {
                        builder.append("&display=");
                        builder.append(displayModel);
                    }
                }
                loadUrl(builder.toString());
                break;
            }
            case 7: {
                // Returning from the grow record screen tells the page with a message that carries
                // only the original action.
                if (CommCheck.isLollipopOrLater()) {
                    if (pendingBridgeMessage == null) {
                        return;
                    }
                    MessageData md = new MessageData();

                    md.setAction(pendingBridgeMessage.getAction());

                    webView.evaluateJavascript("javascript:wc.jsAction('" + md.toJsonString() + "')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                }
            }
            break;
            case 8: {
                // Returning OK from the band screen closes this page with an empty OK result.
                setResultAndFinish(new Intent());
            }
            break;
            default:
                super.onActivityResult(requestCode, responseCode, data);
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        Intent intent;

        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            // When a diagnosis text argument is present, the band is disconnected before leaving.
            clearDiagnosisCacheIfNeeded();
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // The right image button does one thing, chosen in this order: year selection, the
            // forward dialog, group settings for group type "5", or the file action menu.
            if (yearBook) {
                Intent intent1 = NormalActivity.newYearSelectIntent(getActivity(), groupNumber, contactId);
                startActivityForResult(intent1, 6);
            } else if (!StringUtils.isEmpty(shareUrl)) {
                showForwardDialog();
            } else if ("5".equals(groupType)) {
                if (groupNumber == null) {
                    return;
                }
                intent = NormalActivity.newGroupSettingIntent(getActivity(), groupId, groupName);
                startActivity(intent);
            } else {
                showFileActions();
            }

        } else if (id == R.id.evaluate_covert) {
            if (StringUtils.isNotEmpty(gradeId)) {
                intent = NormalActivity.newGradeReportIntent(getActivity(), gradeId, gradeName, groupId, groupNumber);
                startActivity(intent);
            } else {
                if (fromEverySport) {
                    // Every-sport pages return result code 8 to the caller and close.
                    getActivity().setResult(8);
                    finishCurrent();
                }
            }

        } else if (id == R.id.tittle_bar_right_btn) {
            Object obj = v.getTag();
            // A share tag set by the "share" bridge action shares that message; without a tag,
            // third-party launches close instead.
            if (obj instanceof MessageData) {
                MessageData md = (MessageData) obj;
                SocialShare.ShareContent shareContent = new SocialShare.ShareContent();
                shareContent.setTitle(md.getTitle());
                shareContent.setText(md.getContent());
                // A page image URL wins; otherwise a local default share image is used.
                if (StringUtils.isNotEmpty(md.img)) {
                    shareContent.setImageUrl(md.img);
                } else {
                    shareContent.setImagePath(Utility.getShareImagePath(getActivity(), "url"));
                }
                shareContent.setUrl(md.getUrl());
                SocialShare.create(getAppContext()).share(getActivity(), shareContent, null);
            } else if (fromThirdApp) {
                finishCurrent();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed. Cast mode asks before leaving unless an answer is in progress,
        // from_vs pages close at once, fullscreen video exits first, and other pages go through
        // handleBack.
        if (fromVc) {
            //正在讲解时不处理返回
            if (vcExitRequested) {
                return true;
            }
            showExitVcDialog();
            return true;
        } else if (fromVs) {
            finishCurrent();
            return true;
        }
        if (customView != null) {//全屏播放按退出全屏
            exitFullscreen();
            return true;
        }
        handleBack();
        return true;
    }

    @Override
    public void onColorChanged(int color) {
        if (doodleView != null) {
            doodleView.setColor(color);
        }
        Resources resources = getResources();
        // The color int maps back to its named string for the outgoing brush; a color outside
        // these four changes the doodle view but leaves the brush's color name as it was.
        if (color == resources.getColor(R.color.vc_paint_read_color)) {
            paintStyle.setColor(getString(R.string.vc_paint_read_color));
        } else if (color == resources.getColor(R.color.vc_paint_blue_color)) {
            paintStyle.setColor(getString(R.string.vc_paint_blue_color));
        } else if (color == resources.getColor(R.color.vc_paint_yellow_color)) {
            paintStyle.setColor(getString(R.string.vc_paint_yellow_color));
        } else if (color == resources.getColor(R.color.vc_paint_green_color)) {
            paintStyle.setColor(getString(R.string.vc_paint_green_color));
        }
    }

    @Override
    public void onPenSizeChanged(float size) {
        if (doodleView != null) {
            doodleView.setStrokeWidth(size);
        }
        // The brush size is stored as an int, so 4.7 becomes 4.
        paintStyle.setSize(Integer.valueOf((int) size));
    }

    @Override
    public void onPauseToggled(boolean enabled) {
        doodleView.setOptionPerssion(enabled);
    }

    @Override
    public void stop() {
        showExitVcDialog();
    }

    @Override
    public void next() {
        // After the page moves to the next slide, the doodle is cleared and the screen is sent a
        // second later; before API 21 nothing happens.
        if (CommCheck.isLollipopOrLater()) {
            webView.evaluateJavascript("javascript:wc.postAction('next')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    doodleView.clear();
                    messageHandler.sendEmptyMessageDelayed(4, 1000L);
                }
            });
        }
    }

    @Override
    public void onPrev() {
        if (CommCheck.isLollipopOrLater()) {
            webView.evaluateJavascript("javascript:wc.postAction('prev')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    doodleView.clear();
                    messageHandler.sendEmptyMessageDelayed(4, 1000L);
                }
            });
        }
    }

    @Override
    public void onScreenClick() {
        // The option bar is hidden during the capture so it does not appear in the screenshot sent
        // with the screen size.
        optionBar.setVisibility(View.GONE);
        String screenBitmapBase64 = Utility.captureScreenBase64(getActivity());
        if (StringUtils.isEmpty(screenBitmapBase64))
            return;
        PainterManager.getInstance(getActivity().getApplicationContext()).sendDoodleAsync(screenBitmapBase64, parentId, "1", screenWidth, screenHeight);
        optionBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCleanClick() {
        doodleView.clear();
        // Clearing is followed by a capture a second later, so the remote side sees the clean
        // page.
        messageHandler.sendEmptyMessageDelayed(4, 1000L);
    }

    @Override
    public void onPersonClick() {
        // Outside a presentation the helper picks an answerer directly; presentations open the
        // selection screen, whose result comes back as request 3.
        if (!isPresentation) {
            Utility.selectAnswerPerson(getActivity(), groupNumber, parentId, getCurrentUserId(), getCurrentUserId(), isPresentation);
            return;
        }
        startActivityForResult(NormalActivity.newSelectAnswerPersonIntent(getActivity(), groupNumber, parentId, "1", true), 3);
    }

    @Override
    public void onDrawStart() {
        if (optionBar != null) {
            optionBar.hidePanels();
        }
    }

    @Override
    public void onDrawFinished(List<ClassroomMessage.Point> points) {
        // An empty stroke sends nothing.
        if (points == null || points.isEmpty()) {
            return;
        }

        PainterManager painter = PainterManager.getInstance(getActivity().getApplicationContext());
        painter.runAsync(new Runnable() {
            @Override
            public void run() {
                // Runs on PainterManager's worker and reads paintStyle when the task runs, not
                // when the stroke ended.
                painter.sendDoodleList(points, paintStyle, parentId, "1", screenWidth, screenHeight);
            }
        });
    }

    @Override
    public void onDrawDenied() {

    }

    @Override
    public void onAnswerEnd() {
        if (relationInfo == null) {
            return;
        }
        // The back key is released at once; the answer badge is hidden on the handler only after
        // the server call succeeds.
        vcExitRequested = false;
        PainterManager painter = PainterManager.getInstance(getActivity().getApplicationContext());
        painter.runAsync(new Runnable() {
            @Override
            public void run() {
                if (painter.sendUnAnswer(parentId, "1", relationInfo)) {
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            optionBar.hideAnswer();
                        }
                    });
                }
            }
        });
    }

    private synchronized void showPayDialog(String id, String amount) {
        if (StringUtils.isEmpty(id)) {
            return;
        }
        // The order code must parse as a long; otherwise no dialog is shown and orderId keeps its
        // previous value.
        try {
            orderId = Long.parseLong(id);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        if (payDialog != null && payDialog.isShowing()) {
            return;
        }
        if (payDialog == null) {
            payDialog = new OptionPicker(getActivity());
            payDialog.setOnOptionSelectedListener(this);
            if (!StringUtils.isEmpty(amount)) {
                payDialog.setTitle(getString(R.string.shop_order_amount, amount));
            }
            payDialog.setCancelable(true);
            // Options 1 and 3 are added; in onOptionSelected option 1 requests pay info and option
            // 3 returns.
            payDialog.addOption(1, R.string.confirm_select_greeting_card_weixin_pay);
            payDialog.addOption(3, R.string.cancel);
        }
        payDialog.show();
    }

    @Override
    public void onOptionSelected(OptionPicker dialog, OptionPicker.OptionItem optionItem) {
        // The branch is chosen by which dialog fired, so each OptionPicker must keep this fragment
        // as its listener.
        if (dialog == moreDialog) {
            switch (optionItem.getId()) {
                case 1: {
                    Utility.copyToClipboard((Context) getActivity(), (CharSequence) pageUrl);
                }
                break;
                case 2: {
                    // Normalized in place before it is handed to ACTION_VIEW; a missing browser is
                    // caught and only logged.
                    pageUrl = Utility.ensureHttpPrefix(pageUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(pageUrl));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 3:
                case 4: {
                    // Download and open share one path; FileViewLauncher gets the parsed size, 0
                    // when missing, and the full URL of the attachment.
                    ContentQueries.Attachment attachment = attachmentInfo;
                    if (attachment == null) {
                        return;
                    }
                    String sl = attachment.getSize();
                    long length = 0;
                    if (!StringUtils.isEmpty(sl)) {
                        try {
                            length = Long.parseLong(sl);
                        } catch (Exception e) {
                        }
                    }
                    String link = attachmentInfo.getUrl();
                    if (!StringUtils.isEmpty(link)) {
                        link = UrlHelper.ApiUrls.getFullUrl(link);
                    }

                    FileViewLauncher.openFileForResult(this, attachmentUri,
                            attachmentInfo.getFileName(), link,
                            attachmentInfo.getLocalPath(),
                            attachmentInfo.getMimeType(), length, true, 0);
                }
                break;
            }
        } else if (dialog == exitDialog) {
            int id = optionItem.getId();
            if (id == 5) {//退出投屏
                // Leaving cast mode tells the other side, stores the disabled screen flag and then
                // closes.
                PainterManager painter = PainterManager.getInstance(getActivity().getApplicationContext());
                painter.sendExitPushScreen(parentId, "1", getCurrentUserId());
                AppPrefs.setVcScreen(getActivity(), Constants.ToggleFlag.DISABLED.intValue());
                finishCurrent();
            }
        } else if (dialog == forwardDialog) {
            int id = optionItem.getId();
            if (id == 5) {//分享
                // Forwarding needs both the title and the URL set by the "title" action.
                if (StringUtils.isEmpty(shareTitle) || StringUtils.isEmpty(shareUrl)) {
                    return;
                }
                startActivity(NormalActivity.newForwardIntent(getActivity(), shareUrl, groupNumber, "1068", shareTitle));
            }
        } else if (dialog == payDialog) {
            int wid = optionItem.getId();
            String type;
            if (wid == 1) {
                type = "wx";
            } else if (wid == 2) {
                type = "alipay";
            } else {
                return;
            }
            requestPayInfo(type);
        }
    }

    private synchronized void requestPayInfo(String type) {
        // The pay receiver must be registered before payment starts, so the PAY_RESULT broadcast
        // reaches what 8.
        registerReceivers();
        ensureHandler();
        showLoadingWithId(R.string.please_wait, false);
        CardPayLogic payLogic = new CardPayLogic(getActivity().getApplicationContext());
        // The 9473 response carries the pay info that starts payment.
        payLogic.getPayInfo(orderId, "wx", getCurrentUserId(), "pay_info", false, new WeakRefResponseListener(this));
    }

    /**
     * 设置当前界面的title
     *
     * @param title
     */
    private void setTitleText(String title) {
        // Applied through what 2, which also tags the title as set by script.
        pageTitle = title;
        messageHandler.sendEmptyMessage(2);
    }

    /**
     * 未处理的 js 消息，供子类处理
     *
     * @param md 消息
     */
    protected void handleBridgeMessage(MessageData md) {

    }

    private void queryMessage(String groupNumber, String msgId) {
        // The reply is request 1034, which relies on pendingMessageId having been set by the
        // caller.
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext()).getMessageById2(msgId, groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // Branches that break fall through to showResponseMessage at the end; a code of 1 means
        // success in each branch.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 768: {
                FileResp resp = (FileResp) response.getData();
                // A successful upload with a view path continues to submitGroupMeta; other
                // outcomes end the progress dialog.
                if (resp != null && resp.getCode() == 1) {
                    FileResp.FileInfo info = resp.getFile();
                    if (info != null && !StringUtils.isEmpty(info.getViewpath())) {
                        submitGroupMeta(info.getViewpath());
                    } else {
                        showShortToast(R.string.action_failed);
                        dismissProgress();
                    }
                } else {
                    dismissProgress();
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                return;
            }

            case 285: {
                dismissProgress();
                BaseResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // On success the page gets the uploaded path under the pending action, and
                    // local listeners get MODIFY_INFO.
                    if (CommCheck.isLollipopOrLater()) {
                        if (pendingBridgeMessage == null) {
                            return;
                        }
                        MessageData md = new MessageData();
                        md.setValue(uploadedValue);
                        md.setAction(pendingBridgeMessage.getAction());

                        webView.evaluateJavascript("javascript:wc.jsAction('" + md.toJsonString() + "')", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                            }
                        });
                    }

                    Intent intent = new Intent();
                    intent.setAction("cn.soldalix.classtree.action.MODIFY_INFO");
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                    return;
                }
                break;
            }

            case 31: {
                BaseResp baseResp = (BaseResp) response.getData();
                if (baseResp != null && baseResp.getCode() == 1) {
                    showShortToast(R.string.reset_pwd_succ);
                    return;
                }
                break;
            }
            case 1034: {
                MessageResp data = (MessageResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                cn.soldalix.groups.logic.transport.data.Message md = data.getMessage();
                if (md == null) {
                    return;
                }
                String type = md.getType();
                // The group number stored by the bridge action that started the lookup.
                String gn = pendingMessageId;
                if (StringUtils.isEmpty(gn)) {
                    return;
                }
                ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, gn, getCurrentUserId());
                if (groupInfo == null) {
                    return;
                }
                Intent intent;
                Uri uri = MessageManager.buildMessageUri(gn);

                String id = String.valueOf(md.getId());
                if (MessageManager.isSpecialNotifyType(type)) {
                    intent = ViewOfficalAccountMessage.newIntent(getActivity(), groupInfo.getGroupId(), groupInfo.getGroupNumber(), groupInfo.getGroupType(), groupInfo.getGroupName(), id, uri, false);
                } else if (Utility.isFormMessageType(type) || "1157".equals(type) || "1161".equals(type) || "1159".equals(type) || "1163".equals(type)) {
                    intent = NormalActivity.newFlowMessageIntent(getActivity(), groupInfo.getGroupId(), groupInfo.getGroupNumber(), groupInfo.getGroupType(), groupInfo.getGroupName(), id, false, MessageManager.buildMessageUri(gn), false);
                } else if ("1173".equals(type)) {
                    intent = NormalActivity.newAppMessageListIntent(getActivity(), groupInfo.getGroupId(), groupInfo.getGroupNumber(), groupInfo.getGroupName(), groupInfo.getGroupType(), "1132");
                } else if ("1142".equals(type)) {
                    String targetGroupNumber = md.getTargetGroupNumber();
                    intent = ViewMessage.newIntent(getActivity(), groupInfo.getGroupId(), targetGroupNumber, "2", groupInfo.getGroupName(), id);
                    if (!StringUtils.isEmpty(targetGroupNumber)) {
                        ViewMessage.putContentUri(intent, MessageManager.buildMessageUri(targetGroupNumber));
                    }
                } else {
                    intent = ViewMessage.newIntent(getActivity(), groupInfo.getGroupId(), groupInfo.getGroupNumber(), groupInfo.getGroupType(), groupInfo.getGroupName(), id);
                    ViewMessage.putGroupOnline(intent, false);
                }
                startActivity(intent);
                return;
            }
            case 9473: {
                dismissProgress();
                CardInfoResp data = (CardInfoResp) response.getData();
                // Success starts payment with the returned info; the result comes back later as a
                // PAY_RESULT broadcast.
                if (data != null && data.getCode() == 1) {
                    CardInfoResp.WxPayInfo payInfo = data.getWx();
                    CardPayLogic.startWeChatPay(getActivity(), payInfo);
                    return;
                }
                break;
            }
            default:
                super.onResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * 页面加载完成，供子类使用
     */
    protected void onPageLoaded(MGWebView webView, String url) {

    }

    /**
     * Hook called after the built-in pageStarted handling, for subclasses.
     */
    public void onPageStarted(MGWebView webView, String url, Bitmap favicon) {

    }

    protected void applyOrientation(String key) {
        // The ENABLED flag string selects landscape. Any other value clears the fullscreen and
        // no-limits window flags before locking to portrait.
        if (StringUtils.isEqual(key, String.valueOf(Constants.ToggleFlag.ENABLED))) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attr);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected int getLayoutRes() {
        // Read during createView; fromVc must already be set, which onCreate does.
        if (fromVc) {
            return R.layout.bar_web_page;
        } else {
            return R.layout.web_page;
        }
    }

    public String stripScheme(String url) {
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        if (url.contains("http://") || url.contains("https://")) {
            return url.replace("http://", "").replace("https://", "");
        } else {
            return url;
        }
    }

    /**
     * Affects the first load only when called before onActivityCreated, and this path skips the
     * http prefix normalizing done in onCreate.
     */
    public void setPageUrl(String url) {
        pageUrl = url;
    }

    public void setChartData(ReportResp.TabItem chartData) {
        this.chartData = chartData;
    }

    /**
     * 初始化切换变量
     *
     * @param view 切换选项
     */
    private void initChartView(View view) {

        // The empty view is looked up even without chart data; everything else needs setChartData
        // to have been called.
        emptyView = view.findViewById(R.id.empty_view);
        if (chartData == null) {
            return;
        }
        switchBar = view.findViewById(R.id.switch_bar);
        chartTitle = (TextView) view.findViewById(R.id.chart_title);
        switchList = (RecyclerView) view.findViewById(R.id.switch_list);
        switchList.setHorizontalScrollBarEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        switchList.setLayoutManager(manager);
        //应用切换按钮
        ReportResp.TabItem.TabParams params = chartData.getParams();
        if (params == null) {
            return;
        }
        if (!StringUtils.isEmpty(chartData.getParams().getTitle())) {
            chartTitle.setText(StringUtils.nullToEmpty(chartData.getParams().getTitle()));
        }
        // A URL in the tab params wins; only without one are the children turned into switch tabs.
        if (!StringUtils.isEmpty(params.getUrl())) {
            pageUrl = params.getUrl();
        } else {
            //处理切换按钮
            List<ReportResp.TabItem.TabChild> children = chartData.getChildren();
            if (children != null && !children.isEmpty()) {
                ArrayList<ReportQuery> queries = new ArrayList<>();
                int i = 0;
                for (ReportResp.TabItem.TabChild child : children) {
                    if (child != null && !StringUtils.isEmpty(child.getName())) {
                        ReportQuery query = new ReportQuery();
                        ReportResp.TabItem.TabParams tabParams = child.getParams();
                        if (tabParams != null) {
                            query.setParams(tabParams);
                        }
                        query.data = child.getName();
                        // Only the child at index 0 can be preselected, and its URL becomes the
                        // page URL.
                        if (i == 0) {
                            query.isSelect = Boolean.valueOf(true);
                            if (query.getParams() != null && !StringUtils.isEmpty(query.getParams().getUrl())) {
                                pageUrl = query.getParams().getUrl();
                            }
                        }
                        queries.add(query);
                    }
                    i++;
                }
                setupSwitchList(queries);
            }
        }
        JsonObject jsonObject = new JsonObject();
        if (!StringUtils.isEmpty(startDate)) {
            jsonObject.addProperty("startDate", startDate);
        }
        if (!StringUtils.isEmpty(endDate)) {
            jsonObject.addProperty("endDate", endDate);
        }
        queryJson = Utility.buildQueryString(jsonObject);
        // With a URL the page loads with the date query appended; without one the empty view
        // replaces the web view.
        if (!StringUtils.isEmpty(pageUrl)) {
            webView.setBackgroundColor(Color.parseColor("#f2f4f9"));
            pageUrl = pageUrl + queryJson;
            loadUrl(pageUrl);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick6(View v, int position, List<ReportQuery> dataSource) {
        if (dataSource != null && !dataSource.isEmpty()) {
            // The clicked tab is marked selected even when it has no URL; only tabs with a URL
            // load, with the date query appended.
            switchAdapter.setSelectedPosition(position);
            ReportQuery query = dataSource.get(position);
            if (query != null) {
                ReportResp.TabItem.TabParams params = query.getParams();
                if (params != null) {
                    String tabUrl = params.getUrl();
                    if (!StringUtils.isEmpty(tabUrl)) {
                        loadUrl(tabUrl + queryJson);
                    }
                }
            }
        }
    }

    /**
     * 设置切换TAB数据
     *
     * @param dataSource 切换项
     */
    private void setupSwitchList(List<ReportQuery> dataSource) {
        if (this.switchList == null) {
            return;
        }

        if (dataSource == null || dataSource.isEmpty()) {
            return;
        }

        // The adapter is made from the first list only; later calls reattach it with its original
        // data.
        if (switchAdapter == null) {
            switchAdapter = new SummarySwitchAdapter(dataSource, getActivity());
        }
        switchList.setAdapter(switchAdapter);
        switchAdapter.setOnItemClickListener(this);
        switchBar.setVisibility(View.VISIBLE);
    }

    /**
     * 按 appType 跳转
     *
     * @param messageData 消息内容
     */
    private void handleAppTypeAction(MessageData messageData) {
        MessageData.MessageParams params = messageData.params;
        String appType = params.appType;
        Intent intent;
        // "1197" and "1237" open the remark editor and reload the last requested URL whatever the
        // result.
        if ("1197".equals(appType) || "1237".equals(appType)) {
            intent = AttendanceRemarkFragment.createIntent(getActivity(), String.valueOf(params.id));
            EditSingleText.putTextExtras(intent, getString(R.string.crm_client_info_v1p1_remark), null, getString(R.string.patrol_content_hint), R.string.patrol_content_hint, getString(R.string.patrol_content_hint), 10, true, 1000);
            startActivityWithCallback(intent, 4105, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    loadUrl(currentUrl);
                }
            });
        } else if ("1213".equals(appType)) {
            // Opens the band sport data page for the user and school, with point and isArrow both
            // 0.
            intent = ViewWebPage.newIntent(getActivity(), getString(R.string.sport_data), UrlHelper.ApiUrls.buildUrl(String.format("/html5/pages/1218/vbracelet/%1$s?schoolId=%2$s&point=%3$s&isArrow=%4$s", params.userId, params.schoolId, Integer.valueOf(0), Integer.valueOf(0))));
            startActivity(intent);
        } else if ("1005".equals(appType)) {
            String extensionType = params.extensionType;
            // For "1005", extension type "2" opens sport data and "4" opens a history search; any
            // other value opens nothing.
            if ("2".equals(extensionType)) {
                intent = NormalActivity.newSportDataIntent(getActivity(), params.startDate, "", "1005", messageData.getGroupNumber(), groupType, true, params.timeType, params.startDate, params.endDate, params.extension, null);
                intent.putExtra("userId", params.userId);
            } else if ("4".equals(extensionType)) {
                //查看综合日志
                SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(groupId, params.groupId, "5", groupName);
                searchParams.setSearchType(2);
                searchParams.setCategory("history");
                searchParams.setAppType("1005");
                searchParams.setExtension(params.extension);
                searchParams.setFilterId(params.userId);
                searchParams.setStartDate(params.startDate);
                searchParams.setEndDate(params.endDate);
                searchParams.setSourceGroupType(groupType);
                searchParams.setTimeType(params.timeType);
                intent = NormalActivity.newSearchIntent(getActivity(), searchParams);
            } else {
                return;
            }
            startActivity(intent);
        } else if ("1178".equals(appType)) {
            intent = TeacherAppraisalAnalyzeFragment.newIntent(getActivity(), params.categoryId, params.fromUserId, params.extension, groupNumber);
            startActivity(intent);
        }
    }

    private void onBridgeMessageQueryMessage(MessageData md) {
        MessageData.MessageParams params = md.params;
        String type = params.type;
        // Only type "1142" is handled: its group and message id are stored and fetched, and the
        // 1034 branch opens it.
        if ("1142".equals(type)) {
            pendingMessageId = md.getGroupNumber();
            queryMessage(md.getGroupNumber(), params.msgId);
        }
    }

    /**
     * Lets a host decide whether what 1 may finish the fragment.
     */
    public interface PageInterceptor {
        boolean canHandle(WebPageFragment fragment);
    }

    /**
     * 网页选择图片
     *
     * @param filePathCallback 回调
     */
    private void openFileChooser(ValueCallback<Uri[]> filePathCallback) {
        // Stored first so that request 2 can answer it; only images are offered, through the
        // system chooser.
        this.filePathCallback = filePathCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        startActivityForResult(chooserIntent, 2);
    }

    protected boolean shouldInjectImageScript() {
        // Image script injection is off for message types "1002", "1127", "10041" and "1004101"
        // and for third-party launches.
        return !"1002".equals(messageType)
                && !"1127".equals(messageType)
                && !"10041".equals(messageType)
                && !"1004101".equals(messageType)
                && !fromThirdApp;
    }

    /**
     * 拨号等外部协议交给系统处理
     */
    private boolean handleSpecialScheme(String url) {
        // Returns false when no app handles the link, so the caller falls back to the base client.
        if (url.startsWith("tel:") || url.startsWith("genseetb:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * 执行JS代码
     *
     * @param script js or js url
     */
    private void evaluateJs(@NonNull String script) {
        // From API 21 the script is evaluated directly; earlier the javascript URL is loaded
        // instead.
        if (CommCheck.isLollipopOrLater()) {
            webView.evaluateJavascript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } else {
            webView.loadUrl(script);
        }
    }

    @SuppressWarnings("deprecation")
    protected void loadUrl(String url) {
        String targetUrl = url;
        // Every request carries clientId. Token headers are added only when the URL's host is in
        // the same domain as the user's API or H5 host.
        HashMap<String, String> headers = new HashMap<String, String>(3);
        headers.put("clientId", MGApp.getClientId(getActivity()));
        UserInfo info = UserInfo.getInstance();
        String token = info.getToken();

        if (!StringUtils.isEmpty(token)) {
            String access_token = token.replace("Bearer ", "");
            String hosta = info.getApiHost();
            String hostb = info.getH5Host();

            // With no token or no known host, the URL loads unchanged with only the client and
            // group headers.
            if (!StringUtils.isEmpty(hosta) || !StringUtils.isEmpty(hostb)) {
                try {
                    String aimhost = Uri.parse(url).getHost();
                    String thost = DomainUtils.getDomainHost(aimhost);
                    boolean sameDomain = thost != null && ((!StringUtils.isEmpty(hosta) && DomainUtils.isSameDomain(thost, hosta)) || (!StringUtils.isEmpty(hostb) && DomainUtils.isSameDomain(thost, hostb)));
                    if (sameDomain) {
                        headers.put("tokenId", token);
                        if (!StringUtils.isEmpty(access_token)) {
                            headers.put("access_token", access_token);
                        }

                        // On matching year-book pages without a display model the calendar button
                        // is shown; other non-attachment pages hide the right button.
                        if (yearBook && StringUtils.isEmpty(displayModel)) {
                            rightImageButton.setVisibility(View.VISIBLE);
                        } else {
                            if (rightImageButton != null && StringUtils.isEmpty(attachmentId)) {
                                showRightButton = false;
                                rightImageButton.setVisibility(View.GONE);
                            }

                            // When the flag allows it, a new https URL on the matching domain is
                            // loaded over http; reloading the same URL keeps its scheme.
                            if (AppConfig2.FeatureFlags.isHttpDowngradeEnabled() && !StringUtils.isSameValue(url, currentUrl) && url.length() > 8 && "https://".equalsIgnoreCase(url.substring(0, 8))) {
                                targetUrl = "http://" + url.substring(8);
                            }
                        }
                    }
                    // Query parameters are added only for matching pages whose URL holds the API
                    // host or the home URL, leaving out URLs containing "1143" and message type
                    // "10041".
                    if (StringUtils.isNotEmpty(token) && sameDomain && (targetUrl.contains(stripScheme(StringUtils.nullToEmpty(UserInfo.getInstance().getApiHost()))) || targetUrl.contains(UrlHelper.ApiUrls.getHomeUrl())) && !targetUrl.contains("1143") && !"10041".equals(messageType)) {
                        if (targetUrl.contains("?")) {
                            targetUrl = StringUtils.joinStrings(targetUrl, "&clientId=", MGApp.getClientId(getActivity()));
                        } else {
                            targetUrl = StringUtils.joinStrings(targetUrl, "?clientId=", MGApp.getClientId(getActivity()));
                        }
                        //vband需求
                        if (!getString(R.string.sport_data).equals(pageTitle) && !"1055".equals(messageType)) {
                            if (!targetUrl.contains("tokenId")) {
                                targetUrl = StringUtils.joinStrings(targetUrl, "&tokenId=", token);
                            }
                            if (!targetUrl.contains("userId") && !"1073".equals(messageType)) {
                                targetUrl = StringUtils.joinStrings(targetUrl, "&userId=", info.getUserId());
                            }
                            if (StringUtils.isNotEmpty(GroupSessionFacade.getGroupNumber())) {
                                targetUrl = H5PageUrls.appendQueryParam(targetUrl, "groupId", GroupSessionFacade.getGroupNumber());
                            }
                        } else if (!targetUrl.contains("token")) {
                            targetUrl = StringUtils.joinStrings(targetUrl, "&token=", token);
                        }

                        if (!targetUrl.contains("access_token") && !StringUtils.isEmpty(access_token)) {
                            targetUrl = StringUtils.joinStrings(new String[]{targetUrl, "&access_token=" + access_token});
                        }
                    }

                } catch (Exception e) {
                    // A parse or domain error is logged, and the page still loads with whatever
                    // URL and headers were built so far.
                    FileLogger.errorWithThrowable("WebPageFragment", "loadUrl error", e);
                }
            }
        }

        if (groupNumber != null) {
            headers.put("groupId", groupNumber);
        }

        // Message type "1152" also sends the current user id as a header.
        if ("1152".equals(messageType)) {
            headers.put("userId", getCurrentUserId());
        }

        webView.loadUrl(targetUrl, headers);
        // Stores the caller's URL, not the rewritten one, so reloading currentUrl runs the
        // rewriting again and the downgrade check compares against caller input.
        currentUrl = url;
    }

    /**
     * 重置密码
     */
    private boolean showResetPasswordDialog(MessageData msg) {
        MessageData.MessageParams student = msg.student;
        if (student == null) {
            return false;
        }
        String openAccount = student.openAccount;
        // A student without an open account, empty or "2", gets a toast and no dialog.
        if (StringUtils.isEmpty(openAccount) || (StringUtils.isNotEmpty(openAccount) && "2".equals(openAccount))) {
            showShortToast(R.string.dont_have_acc);
            return false;
        }
        if (actionDialog == null) {
            actionDialog = UIAction.createCommonDialog((Context) getActivity());
            actionDialog.setTitle(R.string.main_right_menu_filter_notification);
            // The dialog text is set from the reset_pwd_fmt string resource.
            actionDialog.setMaxProgress(R.string.reset_pwd_fmt);
            actionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
            actionDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final MessageData.MessageParams student = resetStudent;
                    ensureHandler();
                    if (userManager == null) {
                        userManager = new UserManager(getAppContext());
                    }
                    GroupUserResp gr = new GroupUserResp();
                    GroupUserResp.StudentUser s = new GroupUserResp.StudentUser();
                    gr.groupId = student.groupId;
                    gr.user = s;
                    s.studentNo = student.studentNo;
                    s.userId = student.userId;

                    userManager.sendResetPassword(gr, getWeakListener());
                }
            });
            actionDialog.setIconResId(DialogInterface.BUTTON_NEGATIVE);
        }
        // Updated on every call, because the reused OK handler reads this field, not the argument.
        resetStudent = student;
        actionDialog.show();
        return true;
    }

    private void clearDiagnosisCacheIfNeeded() {
        Bundle args = getArguments();
        // Only pages opened with a diagnosis text disconnect the band when leaving.
        if (args != null && !StringUtils.isEmpty(args.getString("diagnosisCauseText"))) {
            BleManager.getInstance().disconnect();
        }
    }

    private void submitGroupMeta(String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        MessageData bridgeMessage = pendingBridgeMessage;
        if (bridgeMessage == null) {
            return;
        }

        String action = bridgeMessage.getAction();
        MetaData md = new MetaData();

        // The meta key follows the pending action: group image, group logo or user image.
        if ("modifyGroupImage".equals(action)) {
            md.setKey("m_group_image");
        } else if ("modifyGroupLogo".equals(action)) {
            md.setKey("m_group_logo");
        } else if ("modifyUserImage".equals(action)) {
            md.setKey("m_user_image");
        }

        md.setObj(value);
        // A user id in the bridge message targets the user; otherwise a group number targets the
        // group.
        if (!StringUtils.isEmpty(pendingBridgeMessage.getUserId())) {
            md.setUserId(Long.valueOf(Long.parseLong(pendingBridgeMessage.getUserId())));
        } else if (!StringUtils.isEmpty(pendingBridgeMessage.getGroupNumber())) {
            md.setGroupNumber(pendingBridgeMessage.getGroupNumber());
        }
        if (!StringUtils.isEmpty(year)) {
            md.setYear(year);
        }
        GroupResp resp = new GroupResp();
        List<MetaData> mds = new ArrayList<MetaData>();
        mds.add(md);
        resp.setMetaDatas(mds);

        ensureHandler();

        GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
        // The reply comes back as request 285, which sends uploadedValue to the page.
        groupManager.addGroupMetaData(resp, getCurrentUserId(), new WeakRefResponseListener(this));
        uploadedValue = value;
    }

    protected synchronized void drawClassroomMessage(ClassroomMessage classroomMessage) {
        if (classroomMessage == null) {
            return;
        }
        ClassroomMessage.Background background = classroomMessage.getBackground();
        if (background != null) {
            // The background picture is decoded from Base64 and scaled by the sender's screen
            // size.
            Bitmap bitmap = Base64Utils.decodeBitmap(background.getPicture());
            if (bitmap != null) {
                doodleView.setBackgroundBitmap(bitmap, classroomMessage.getScreenWidth().intValue(), classroomMessage.getScreenHeight().intValue());
            }
        }
        ClassroomMessage.Paint style = classroomMessage.getPaint();
        // The sender's brush replaces the local one even when it is null, so the next local stroke
        // uses what was received.
        paintStyle = style;
        List<ClassroomMessage.Point> points = classroomMessage.getPoints();
        if (style != null && points != null && !points.isEmpty()) {
            // Points are drawn only when the brush and a non-empty point list are both present,
            // using the sender's screen size for scaling.
            doodleView.drawPoints(points, style, classroomMessage.getScreenWidth().intValue(), classroomMessage.getScreenHeight().intValue());
        }
    }

}
