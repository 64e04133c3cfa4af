/*
 * Shows pen handwriting as a scrolling list of drawn pages and keeps it in step with the pen. Two
 * server requests are issued first: one finds the user's pen binding, the other fetches the page
 * ids for the message. Whichever of those arrives second starts loading cached pages one at a time
 * through load-more, and each page's dots come back through pageHandler. Live dots from the pen go
 * straight into the matching page view through penListener. pageViewsByPageId and pageViewList
 * hold the same DrawViewWrapper objects, which are created on first use for a page id and released
 * in onDestroyView.
 */
package cn.soldalix.hardware.pen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.VPenManager;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.data.VPenBookData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.RecyclerViewFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.DrawViewWrapper;
import cn.soldalix.groups.ui.view.DrawView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.hardware.pen.cache.PenDataCache;
import cn.soldalix.hardware.pen.cache.SyncDataHelper;
import cn.soldalix.hardware.pen.cache.VPenDataBridgeHelper;
import cn.soldalix.hardware.pen.cache.VPenHelper;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldalix.SimpleAutowire;
import com.midera.tqlpencomm.Dot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Acts as its own load-more listener, sync callback, pen connect listener, cell-touch listener for
 * every page view, and dot-recorder listener.
 */
@FragmentName("AIPracticeFragment")
public class AIPracticeFragment extends RecyclerViewFragment
        implements BaseQuickAdapter.RequestLoadMoreListener, SyncDataHelper.SyncCallback, VPenHelper.ConnectListener, DrawViewWrapper.OnCellTouchListener, VPenDataBridgeHelper.DotRecorderListener {

    /**
     * 绘图宽度
     */
    private int screenWidth;
    /**
     * 绘图高度
     */
    private int screenHeight;
    /**
     * 绘图区左侧边距
     */
    private int leftMargin;
    /**
     * 绘图区上侧偏移
     */
    private int titleBarOffset;

    /**
     * 页码缓存
     */
    private Set<String> seenPageIds = new CopyOnWriteArraySet<>();
    /**
     * Page ids collected from the server response and from live dots; passed to PenDataCache as
     * the set of pages to look up. Ids are not de-duplicated here.
     */
    private List<Integer> pageIds = new ArrayList<>();
    /**
     * Page id of the last dot that triggered a full refresh; starting at -1 makes the first dot's
     * page always count as a change.
     */
    private int lastPageId = -1;

    /**
     * 页数
     */
    private int pageCount;
    /**
     * 笔的用户id
     */
    private String userId;

    /**
     * 笔macAddress
     */
    private String macAddress;

    /**
     * 笔工作模式
     */
    private int penMode;

    @SimpleAutowire("msg_id")
    private String mMsgId;

    /**
     * 词语内容
     */
    @SimpleAutowire("content_text")
    private String mWordContent;

    /**
     * 绑定接口访问器
     */
    private BandLogic bindRequester;

    /**
     * 提示文字
     */
    private TextView hintView;


    /**
     * Assigned only here, so every cache and sync call uses book 0.
     */
    private int bookIndex = 0;

    private TextView contentView;

    /**
     * Keyed by page id, so each incoming dot or cached page finds its view without a list search.
     */
    private SparseArray<DrawViewWrapper> pageViewsByPageId = new SparseArray<>();
    /**
     * Backing list of the adapter, kept sorted after each insertion.
     */
    private List<DrawViewWrapper> pageViewList = new ArrayList<>();

    private PageAdapter pageAdapter;

    /**
     * Index into the cache's page-id list of the next page to load; it only grows, one step per
     * load-more request.
     */
    private int pageCursor;

    /**
     * Receives page reads started on the cache. Returning true on the early exits marks the
     * message as consumed; handled cases fall through to false.
     */
    private Handler pageHandler = new Handler(new Handler.Callback() {
        @SuppressWarnings("unchecked")
        @Override
        public boolean handleMessage(Message msg) {
            // Drops messages that arrive while the fragment is not attached, since the code below
            // needs getActivity() and the adapter.
            if (!isAdded()) {
                return true;
            }

            switch (msg.what) {
                // 一页的点数据
                case 3: {
                    // What = 3 carries a page's dot list, with book id in arg1 and page id in
                    // arg2.
                    List<Dot> list = (List<Dot>) msg.obj;
                    if (list == null) {
                        return true;
                    }
                    int bookId = msg.arg1;
                    int pageId = msg.arg2;
                    // The same page may already exist from live dots, in which case cached dots
                    // are drawn onto that view.
                    DrawViewWrapper wrapper = pageViewsByPageId.get(pageId);
                    if (wrapper == null) {
                        DrawView drawView = new DrawView(getActivity());
                        wrapper = new DrawViewWrapper(drawView, screenWidth, screenHeight, leftMargin, titleBarOffset);
                        wrapper.setup();
                        wrapper.setGridListener(AIPracticeFragment.this);
                        wrapper.setSortOrder(pageId);
                        pageViewsByPageId.put(pageId, wrapper);
                        pageViewList.add(wrapper);
                        // Sorting uses the order key set to the page id just above, so a
                        // late-arriving page is placed among the others rather than at the end.
                        Collections.sort(pageViewList);
                        pageAdapter.notifyDataSetChanged();
                        // A new page means more may follow, so load-more is re-enabled even if an
                        // earlier read had ended it.
                        pageAdapter.setEnableLoadMore(true);
                    }
                    for (Dot dot : list) {
                        wrapper.onDot(dot);
                    }
                    // Ends the current load-more round so the adapter can request the next page
                    // when the user scrolls to the bottom.
                    pageAdapter.loadMoreComplete();
                    dismissProgress();
                }
                break;

                // 一页的原始数据
                case 5: {
                    // What = 5 carries a page's raw bytes, which are only forwarded to the
                    // recorder.
                    byte[] data = (byte[]) msg.obj;
                    int bookId = msg.arg1;
                    int pageId = msg.arg2;
                    if (penRecorder != null) {
                        penRecorder.sendData(data);
                        // Reads one queued page per raw message with the extra flag set; the id is
                        // removed right after its read is started, so each queued id is requested
                        // once.
                        if (pendingPageIds != null && pendingPageIds.iterator().hasNext()) {
                            Iterator<Integer> it = pendingPageIds.iterator();
                            Integer next = it.next();
                            PenDataCache.getInstance().readPage(userId, macAddress, bookIndex, next,
                                    pageHandler, true);
                            it.remove();
                        }
                    }
                }
                break;

                default:
                    break;
            }
            // Handled cases report false, leaving the message unconsumed by this callback.
            return false;
        }
    });

    /**
     * Computes the geometry every DrawViewWrapper needs, so it must run before the first page view
     * is built.
     */
    private void initMetrics() {
        leftMargin = getActivity().getWindow().findViewById(android.R.id.content).getLeft();
        // Adds 2 dp to the content view's left edge; at density 3.0 a left of 0 becomes 6 px.
        leftMargin = (int) (leftMargin + 2 * getActivity().getResources().getDisplayMetrics().density);

        titleBarOffset = getActivity().getWindow().findViewById(android.R.id.content).getTop();
        // The final vertical offset is the title bar height plus the status bar height, replacing
        // the value read on the line above.
        titleBarOffset = (int) (AppResources.getResources().getDimension(R.dimen.title_bar_height) + KeyboardUtils.getStatusBarHeight(getActivity()));

        // Full screen size is passed to each wrapper as its drawing area.
        screenWidth = KeyboardUtils.getScreenWidth(getActivity());
        screenHeight = KeyboardUtils.getScreenHeight((Context) getActivity());
    }

    /**
     * 跳转进入
     *
     * @param context 上下文
     * @param msgId   消息id
     */
    public static void startPage(Context context, String msgId, String contentText,
                                 String groupNumber, String groupType, String groupId, String groupName) {
        // Only msg_id and content_text are read back, through the SimpleAutowire fields mMsgId and
        // mWordContent.
        Intent intent = TitleBarFragment.newNormalIntent(context, AIPracticeFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("content_text", contentText);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_type", groupType);
        context.startActivity(intent);
    }

    /**
     * 展示绑定笔的提示
     */
    public void showBindHint() {
        hintView.setVisibility(View.VISIBLE);
        hintView.setText(R.string.vpen_bind_hint);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(cn.soldalix.groups.R.string.vpen_item_text);
        UIAction.setRightImageButton(view, R.drawable.icon_vpen_connect, this);

        // The hint view is shared by the bind and connect hints; whichever was shown last wins.
        hintView = (TextView) view.findViewById(cn.soldalix.groups.R.id.hintContentTextView);
        contentView = (TextView) view.findViewById(R.id.textContentTextView);
        // A null word becomes an empty string so the text view never shows the text "null".
        contentView.setText(StringUtils.emptyIfNull(mWordContent));
        pageAdapter = new PageAdapter();
        // The adapter is built here but only attached to recyclerView in refreshPages, so no pages
        // show before that first call.
        setupLinearLayoutManager();
        pageAdapter.setHasStableIds(true);
        pageAdapter.setEnableLoadMore(true);
        // Load-more is tied to recyclerView and leads to loadNextPage through onLoadMoreRequested.
        pageAdapter.setOnLoadMoreListener(this, recyclerView);
    }

    /**
     * 展示连接提示文字
     */
    public void showConnectHint() {
        hintView.setVisibility(View.VISIBLE);
        hintView.setText(R.string.vpen_connect_hint);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected int popFragment() {
        return R.layout.fragment_ai_practice;
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
    }

    @Override
    public void onCellTouched(View view, List<Dot> dotList, Point point, PointF relativePoint, RectF rect) {
        // Opens the detail screen for the touched cell with its dots, the touch point relative to
        // the cell and the cell bounds.
        PracticeWordDetailFragment.start(getActivity(), dotList,relativePoint,rect);
    }

    @Override
    public void onComplete() {
        // Posting to the view runs the refresh on its UI thread, since the sync callback may come
        // from elsewhere.
        recyclerView.post(new Runnable() {
            public void run() {
                dismissProgress();
                refreshPages();
            }
        });
    }

    @Override
    public void onFailed() {
        // Treated like success: whatever reached the cache is shown.
        recyclerView.post(new Runnable() {
            public void run() {
                dismissProgress();
                refreshPages();
            }
        });
    }

    @Override
    public void onLoadMoreRequested() {
        loadNextPage();
    }

    /**
     * Each call reads at most one page; the next read waits for the next load-more request.
     */
    private void loadNextPage() {
        PenDataCache local = PenDataCache.getInstance();
        // The local list shadows the field: it is the cache's answer for the known ids and also
        // sets the page total shown on every item.
        List<Integer> pageIds = local.listPageIds(userId, macAddress, bookIndex, this.pageIds);
        pageCount = pageIds.size();
        // With 3 cached pages, calls at cursor 0, 1 and 2 read a page each, and the fourth call
        // ends load-more.
        if (pageCursor >= pageCount) {
            pageAdapter.loadMoreEnd();
        } else {
            int pageId = pageIds.get(pageCursor);
            local.readPage(userId, macAddress, bookIndex, pageId, pageHandler);
            // The cursor moves on as soon as the read is started, so a failed read is not retried.
            pageCursor++;
        }
    }

    /**
     * 获取数据
     */
    private void requestData() {
        // The loading dialog is dismissed by whichever response handler runs.
        showLoadingRes(R.string.loading_data);
        // Needs bindRequester, so it can only run after onActivityCreated has created it.
        bindRequester.getCards(getCurrentUserId(), new WeakRefResponseListener(this));
        //按消息id请求页码
        getLoader().fetchMessage(mMsgId, new WeakRefResponseListener(this));
    }

    /**
     * Binds one page per row; the row hosts the page's own DrawView rather than a copy.
     */
    private class PageAdapter extends BaseQuickAdapter<DrawViewWrapper, BaseViewHolder> {

        PageAdapter() {
            super(R.layout.display_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, DrawViewWrapper item) {
            // The tag marks that the background was set, so it happens once on the first bind.
            if (recyclerView.getTag() == null) {
                recyclerView.setTag(true);
                recyclerView.setBackgroundResource(R.color.bg_content);
            }
            // The background image takes the page view's size so the two line up.
            ImageView child = helper.getView(R.id.bookBgImageView);
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            layoutParams.width = (int) item.getViewWidth();
            layoutParams.height = (int) item.getViewHeight();
            // Shows position plus one over pageCount, e.g. the third row reads 3 of 7 when seven
            // pages are cached.
            helper.setText(R.id.page_indication_text_view, AppResources.getFormattedString(R.string.text_page_indication_string, helper.getAdapterPosition() + 1, pageCount));
            RelativeLayout view = helper.getView(R.id.displayContainer);
            // Children without an id are removed, keeping only the layout's own views that have
            // ids.
            final int childCount = view.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View childAt = view.getChildAt(i);
                if (childAt.getId() == View.NO_ID) {
                    view.removeView(childAt);
                }
            }
            // A view can have only one parent, so a view attached elsewhere is detached first, and a
            // view already in this container is only redrawn.
            if (item.view.getParent() != view) {
                // A recycled row may still hold this view under another container.
                if (item.view.getParent() != null) {
                    ((ViewGroup) item.view.getParent()).removeView(item.view);
                }
                // The drawing view fills the container and is centred over the background image.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                view.addView(item.view, lp);
            } else {
                item.view.invalidate();
            }
        }
    }


    @Override
    public void onResponse(Response response) {
        // Responses can arrive after the fragment is detached; nothing is touched then.
        if (!isAdded()) {
            return;
        }
        // Request ids tell the binding query, card detail and page-id responses apart.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 12038: {
                // 查询绑定信息
                canConnect = false;
                // Both flags are reset so a repeat query does not keep the previous pen's state.
                needsBind = false;
                dismissProgress();
                List<GroupRelationInfo> users = ((UserBaseInfoResp) response.getData()).users;
                // With no users the connect button does nothing, because bindResult stays null.
                if (Utility.isEmpty((Collection<?>) users)) {
                    return;
                }
                // Only a single bound user is handled directly; more than one needs the user to
                // choose.
                if (users.size() == 1) {
                    //获取当前用户的扫描笔
                    List<BandRequest.BindResult> cards = users.get(0).cards;
                    if (Utility.isEmpty((Collection<?>) cards)) {
                        return;
                    }
                    // The first card passing CommCheck.isType11 is used and the loop returns right
                    // after it.
                    for (BandRequest.BindResult result : cards) {
                        if (CommCheck.isType11(result.cardType)) {
                            bindResult = result;
                            // A card without a MAC address cannot be connected and gets the bind
                            // hint.
                            canConnect = StringUtils.isNotEmpty(result.macAddress);
                            if (canConnect) {
                                BLEDevice bleDevice = new BLEDevice();
                                bleDevice.mac = result.macAddress;
                                bleDevice.userId = String.valueOf(result.userId);
                                userId = bleDevice.userId;
                                macAddress = bleDevice.mac;
                                // deviceReady lets the page-id response start page loading once it
                                // arrives.
                                deviceReady = true;
                                // Starts loading only if the page-id response has not already done
                                // so; this branch does not set dataLoaded, so a later page-id
                                // response refreshes again.
                                if (!dataLoaded) {
                                    refreshPages();
                                }
                                // connect reports at once whether the link is up; the hint follows
                                // that result.
                                boolean connected = VPenHelper.getInstance().connect(bleDevice);
                                if (connected) {
                                    hideHint();
                                } else {
                                    showConnectHint();
                                }
                            } else {
                                showBindHint();
                            }
                            return;
                        }
                    }
                } else {
                    // Makes the right-hand button open the pen selection screen.
                    needsBind = true;
                    showBindHint();
                }
                break;
            }

            // Opens the pen connection screen for the first card in the response and does nothing
            // if the list is empty.
            case 12039: {
                dismissProgress();
                UserBaseInfoResp.UserBaseData user = ((UserBaseInfoResp) response.getData()).getUser();
                if (Utility.isNotEmpty((Collection<?>) user.cards)) {
                    BandRequest.BindResult bindResult = user.cards.get(0);
                    startActivity(ConnectVPENFragment.newIntent(getActivity(), bindResult.schoolId,
                            String.valueOf(bindResult.userId), false));
                }
                break;
            }
            // Rebuilds pageIds from every page of every book of every card of every relation of
            // the user.
            case 17924: {
                // Cleared first so a repeat response replaces the ids rather than adding to them.
                pageIds.clear();
                UserBaseInfoResp data = (UserBaseInfoResp) response.getData();
                UserBaseInfoResp.UserBaseData userBaseData = data.user;
                if (userBaseData != null) {
                    List<GroupRelationInfo> relations = userBaseData.getRelations();
                    if (Utility.isNotEmpty((Collection<?>) relations)) {
                        for (GroupRelationInfo info : relations) {
                            if (Utility.isNotEmpty((Collection<?>) info.cards)) {
                                for (BandRequest.BindResult result : info.cards) {
                                    if (Utility.isNotEmpty((Collection<?>) result.vPenBooks)) {
                                        for (VPenBookData.VPenBook book : result.vPenBooks) {
                                            if (Utility.isNotEmpty((Collection<?>) book.pages)) {
                                                for (VPenBookData.VPenPage page : book.pages) {
                                                    pageIds.add(page.vpenPageId);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Loading starts only once the pen identity is known; otherwise the binding
                // response starts it later because dataLoaded is still false.
                dismissProgress();
                if (deviceReady) {
                    refreshPages();
                    dataLoaded = true;
                }
            }

        }
    }


    /**
     * True when the binding query returned more than one user.
     */
    private boolean needsBind;
    /**
     * The pen card found by the binding query; null until then, and the connect button does
     * nothing while it is null.
     */
    private BandRequest.BindResult bindResult;
    /**
     * True when bindResult has a MAC address.
     */
    private boolean canConnect;
    /**
     * 笔登录绑定是否完成
     */
    private boolean deviceReady;

    /**
     * Set only by the page-id response after it loads pages.
     */
    private boolean dataLoaded; // 再次绑定笔后，如果数据已经加载，不用去重新加载了。

    /**
     * The branches are checked in order: several users, no card yet, connectable card, card
     * without a school id, then a card with a school id.
     */
    @Override
    protected void onRightImageClicked(View v, int id) {
        super.onRightImageClicked(v, id);
        if (needsBind) { // 绑定多个笔的状况
            SelectUserBindVPenFragment.start(getActivity());
        } else if (bindResult == null) {
        } else if (canConnect) {
            // Same identity set-up as the binding response, so later cache reads use this pen.
            BLEDevice bleDevice = new BLEDevice();
            bleDevice.mac = bindResult.macAddress;
            bleDevice.userId = String.valueOf(bindResult.userId);
            userId = bleDevice.userId;
            macAddress = bleDevice.mac;
            deviceReady = true;
            boolean connected = VPenHelper.getInstance().connect(bleDevice);
            if (connected) {
                hideHint();
            }
            // The connecting dialog is shown even when connect returned true; pen callbacks
            // dismiss it.
            showLoadingRes(R.string.ble_conning_dis);
        } else if (bindResult.schoolId == null) {
            //如果没有学校id说明未绑定 请求绑定
            showLoadingWithId(R.string.please_wait, false);
            // A missing school id is taken as not yet bound, so the card details are fetched
            // before going to the connect screen.
            bindRequester.getCardDetail(bindResult.userId, bindResult.cardType, new WeakRefResponseListener(this));
        } else {
            // A card with a school id goes straight to the connect screen.
            startActivity(ConnectVPENFragment.newIntent(getActivity(), bindResult.schoolId, String.valueOf(bindResult.userId), false));
        }

    }

    /**
     * The boolean parameter bindResult hides the field of the same name inside this method.
     */
    @Override
    public void onConnectResult(boolean result, boolean bindResult, String newUserId, String newMacAddress) {
        // The pen can report a different user or address than the binding query, and later reads
        // follow the pen.
        userId = newUserId;
        macAddress = newMacAddress;
        deviceReady = true;
        // On a fresh binding the pen's book is uploaded through the sync helper taken from the BLE
        // service.
        if (bindResult) {
            penSyncManager.uploadPenBook(userId, macAddress);
        }
    }

    /**
     * Queue of page ids read one by one when raw page data arrives; null unless filled.
     */
    private List<Integer> pendingPageIds;

    /**
     * Mode 1 turns on forwarding of live dots to the recorder in handleDot.
     */
    @Override
    public void onStatusChanged(int mode) {
        this.penMode = mode;
    }

    /**
     * Comes from the BLE service and stays null when that service is absent.
     */
    private SyncDataHelper penSyncManager;

    private VPenManager pageLoader;

    /**
     * Created lazily so the application context is used only when a request is sent.
     */
    private VPenManager getLoader() {
        if (pageLoader == null) {
            pageLoader = new VPenManager(getAppContext());
        }
        return pageLoader;
    }

    /**
     * Set in initPenSession and cleared in onDestroyView; both handler and dot paths check it for
     * null.
     */
    private VPenDataBridgeHelper penRecorder;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler is prepared before any request that may post back to it.
        ensureHandler();

        //初始化绑定接口访问类
        bindRequester = new BandLogic(getActivity().getApplicationContext());

        //请求数据 词典的笔记
        requestData();
        //笔同步数据的工具类
        if (MGApp.getInstance().bleService != null) {
            // penSyncManager is used again in onConnectResult and onDestroyView.
            penSyncManager = MGApp.getInstance().bleService.getPenConnector();
        }

        // Metrics are read here, after requestData, and before any live dot can arrive.
        initMetrics();
        // getSession is called before the listeners are added.
        VPenHelper penHelper = VPenHelper.getInstance();
        penHelper.getSession();
        penHelper.addListener(penListener);

        // Routes onConnectResult and onStatusChanged to this fragment; onDestroyView sets it back
        // to null.
        penHelper.setConnectListener(this);
        // Recording starts with the logged-in user's id, which may differ from the pen's user id.
        initPenSession();
    }

    /**
     * 初始化笔迹录制
     */
    private void initPenSession() {
        // A new recorder for each view creation; the old one is released in onDestroyView.
        penRecorder = new VPenDataBridgeHelper();
        penRecorder.setUserId(getCurrentUserId());
        penRecorder.setListener(this);
        // startMulticast is called once listener and user id are set.
        penRecorder.startMulticast();
    }

    /**
     * Reacts to pen events, drawing live dots onto page views and keeping hints and dialogs in
     * step.
     */
    private final PenSignalCallback penListener = new PenSignalCallback() {

        @Override
        public void onOfflineProgress(int progress) {
            super.onOfflineProgress(progress);
            // Only a progress of 0 closes the dialog.
            if (progress == 0) {
                dismissProgress();
            }
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            dismissProgress();
            showLongToast(R.string.vpen_disconnect);
            showConnectHint();
        }

        @Override
        public void onConnected() {
            super.onConnected();
            dismissProgress();
            hideHint();
            // Cleared so pages written after a reconnect are added to pageIds again.
            seenPageIds.clear();
        }

        @Override
        public void onConnectFailed() {
            super.onConnectFailed();
            showLongToast(R.string.vpen_connect_hint);
        }

        @Override
        public void handleDot(final Dot dot) {
            // Order per dot: record the page id, find or build its view, draw, scroll, refresh the
            // page total, then forward when recording.
            super.handleDot(dot);
            //记录收到的点所在的页码
            final int pageId = dot.PageID;

            // The set's add returns true only for a page not seen since the last connect, so
            // pageIds grows once per page per connection.
            if (seenPageIds.add(String.valueOf(pageId))) {
                pageIds.add(pageId);
            }
            // Shares the page map with the handler's cached pages, so live and cached dots for a
            // page land in one view.
            DrawViewWrapper wrapper = pageViewsByPageId.get(pageId);
            if (wrapper == null) {
                DrawView drawView = new DrawView(getActivity());
                wrapper = new DrawViewWrapper(drawView, screenWidth, screenHeight, leftMargin, titleBarOffset);
                wrapper.setup();
                wrapper.setGridListener(AIPracticeFragment.this);
                wrapper.setSortOrder(pageId);
                pageViewsByPageId.put(pageId, wrapper);
                pageViewList.add(wrapper);
                Collections.sort(pageViewList);
                pageAdapter.notifyDataSetChanged();
                // A page created from live dots ends load-more, unlike a page from the cache.
                pageAdapter.loadMoreEnd(true);
            }
            wrapper.onDot(dot);

            // Scrolls to the page just written on.
            int index = pageViewList.indexOf(wrapper);
            if (index != -1) {
                recyclerView.scrollToPosition(index);
                // The full refresh runs later and only when the dot is on a different page than
                // the last one, so a stream of dots on one page triggers it once.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (lastPageId != pageId) {
                            pageAdapter.notifyDataSetChanged();
                            lastPageId = pageId;
                        }
                    }
                });
            }
            // The page total grows as live pages appear in the cache; a rise rebinds rows so every
            // label shows it.
            int count = PenDataCache.getInstance().listPageIds(userId, macAddress, bookIndex, pageIds).size();
            if (count > pageCount) {
                pageCount = count;
                pageAdapter.notifyDataSetChanged();
            }
            // penMode 1 is the recording mode set through onStatusChanged.
            if (penMode == 1 && penRecorder != null) { // 录制状态
                penRecorder.sendDot(dot);
            }
        }
    };

    /**
     * 隐藏连接笔提示文字
     */
    public void hideHint() {
        // ViewUtil.setGone hides the shared hint view, whichever hint it holds.
        ViewUtil.setGone(hintView);
    }

    /**
     * Called after a sync finishes or fails, and by the binding and page-id responses.
     */
    private void refreshPages() {
        // Starts the first cached page read only if the cache has any of the known pages.
        boolean result = PenDataCache.getInstance().hasPages(userId, macAddress, bookIndex, pageIds);
        if (result) {
            showLoadingRes(R.string.vpan_obtain_off_line_hint);
            loadNextPage();
        }
        // Attaches the adapter with the current page list every time, including when no cached
        // page was found.
        pageAdapter.setNewData(pageViewList);
        recyclerView.setAdapter(pageAdapter);
    }

    /**
     * Teardown order: start the final sync, unhook the pen, free page views, then stop pending
     * reads and the recorder.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Before its callback is cleared, the helper gets the message id and is asked to download
        // book bookIndex with the argument "1".
        SyncDataHelper syncHelper = penSyncManager;
        if (syncHelper != null) {
            syncHelper.setMsgId(mMsgId);
            syncHelper.downloadPages(userId, macAddress, String.valueOf(bookIndex), "1");
            syncHelper.setCallback(null);
        }
        // Listeners are removed before disconnecting so the disconnect callback does not touch
        // views being torn down.
        VPenHelper.getInstance().removeListener(penListener);
        VPenHelper.getInstance().setConnectListener(null);
        VPenHelper.getInstance().disconnect();
        // Every wrapper is released before the list is cleared, since both collections hold the
        // same objects.
        pageViewsByPageId.clear();
        for (DrawViewWrapper wrapper : pageViewList) {
            wrapper.release();
        }
        pageViewList.clear();
        // Clears the app-wide loading dialog reference.
        MGApp.getInstance().loadingDialog = null;
        // Cancels queued cache reads so no new page messages are started after the views are gone.
        PenDataCache.getInstance().cancelPendingReads();
        VPenHelper.getInstance().disconnect();
        // The recorder is nulled so handler messages arriving late skip forwarding.
        if (penRecorder != null) {
            penRecorder.disconnect();
            penRecorder.release();
            penRecorder = null;
        }
    }

}
