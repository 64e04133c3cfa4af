/*
 * Lists the pages written with a pen as a vertical list of drawn pages, one DrawViewWrapper per
 * page. Pages arrive by two paths. Cached offline pages are read one at a time from PenDataCache
 * into dataHandler, and each load-more request reads the next one. Live dots reach
 * penCallback.handleDot. Both paths share pageViews, a SparseArray used for lookup, and
 * pageViewList, the sorted list that backs the adapter, so a key gets a single wrapper. When the
 * pen is already connected, an upload through SyncDataHelper runs first, and its onComplete or
 * onFailed callback starts bindAndLoad. Tapping a page puts its wrapper in MGApp loadingDialog and
 * opens DisplaySinglePageFragment. The menu offers unbind, which finishes the screen on reply.
 */
package cn.soldalix.hardware.pen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.RecyclerViewFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.ActionSheet;
import cn.soldalix.groups.ui.view.DrawView;
import cn.soldalix.groups.ui.view.DrawViewWrapper;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.hardware.pen.cache.PenDataCache;
import cn.soldalix.hardware.pen.cache.SyncDataHelper;
import cn.soldalix.hardware.pen.cache.VPenDataBridgeHelper;
import cn.soldalix.hardware.pen.cache.VPenHelper;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldalix.SimpleAutowire;
import com.midera.tqlpencomm.Dot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 描述：vpen数据展示
 */
@FragmentName("DisplayVPenDataFragment")
public class DisplayVPenDataFragment extends RecyclerViewFragment implements
        BaseQuickAdapter.RequestLoadMoreListener, BaseQuickAdapter.OnItemClickListener,
        ActionSheet.ActionSheetListener, SyncDataHelper.SyncCallback,
        VPenDataBridgeHelper.DotRecorderListener {

    /**
     * Card id sent by submitUnbind; when it is empty, unbinding does nothing.
     */
    @SimpleAutowire("text")
    private String mCardId;

    @SimpleAutowire("address")
    private String mMac;

    @SimpleAutowire("userId")
    private String mUserId;

    /**
     * Unboxed in onActivityCreated once mMac is set, so it must be non-null then.
     */
    @SimpleAutowire("flag")
    private Boolean mIsConnect;

    private ActionSheet unbindDialog;

    private PageAdapter pageAdapter;

    /**
     * Together with pageLeft, pageHeight and pageWidth, this geometry is passed to every new
     * DrawViewWrapper.
     */
    private int pageTop;

    private int pageLeft;

    private int pageHeight;

    private int pageWidth;

    /**
     * Position in the cached page-id list of the next page to read; totalPages is the size of that
     * list when it was last read.
     */
    private int loadIndex;
    private int totalPages;

    /**
     * Keyed by sort order from the cache path and by dot.PageID from the live path, so both paths
     * reuse the same wrapper for the same key.
     */
    private SparseArray<DrawViewWrapper> pageViews = new SparseArray<>();
    private List<DrawViewWrapper> pageViewList = new ArrayList<>();

    private SyncDataHelper penDataLoader;
    private VPenDataBridgeHelper penReader;
    private int bookIndex = 0;
    private int currentPageIndex;

    /**
     * -1 means no page has been drawn yet. It lets the posted refresh in handleDot run once per
     * change of page rather than once per dot.
     */
    private int lastPageId = -1;

    public static Intent newIntent(Context context, String cardId, String userId, String address,
                                   Boolean flag) {
        Intent intent = TitleBarFragment.newNormalIntent(context, DisplayVPenDataFragment.class);
        ArgumentInjector.injectIntent(intent, DisplayVPenDataFragment.class,
                cardId, userId, address, flag);
        return intent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.vpen_item_text);
        UIAction.setRightImageButton(view, R.drawable.ic_more, this);
        pageAdapter = new PageAdapter();
        setupLinearLayoutManager();
        pageAdapter.setHasStableIds(true);
        pageAdapter.setEnableLoadMore(true);
        pageAdapter.setOnLoadMoreListener(this, recyclerView);
        pageAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // penDataLoader stays null when there is no bleService.
        if (MGApp.getInstance().bleService != null) {
            penDataLoader = MGApp.getInstance().bleService.getPenConnector(); // 获取同步动作管理器
        }
        // 初始化页面尺寸、布局等信息
        pageLeft = getActivity().getWindow().findViewById(android.R.id.content).getLeft();
        // Adds 2 dp to the content left edge; at density 3.0 that is 6 px.
        pageLeft = (int) (pageLeft + getActivity().getResources().getDisplayMetrics().density * 2.0F);
        pageTop = getActivity().getWindow().findViewById(android.R.id.content).getTop();
        // Replaces the value read just above with the title-bar height plus the status-bar height,
        // for example 144 px + 72 px = 216 px.
        pageTop = (int) (AppResources.getResources().getDimension(R.dimen.title_bar_height)
                + KeyboardUtils.getStatusBarHeight(getActivity()));
        pageWidth = KeyboardUtils.getScreenWidth(getActivity());
        pageHeight = KeyboardUtils.getScreenHeight(getActivity());
        // Without a mac, no pen listener is registered and nothing is loaded.
        if (StringUtil.isEmpty(mMac)) {
            return;
        }
        VPenHelper.getInstance().addListener(penCallback);
        recyclerView.setBackgroundResource(R.drawable.bg_vpen_book_min);
        // 已连接状态
        if (mIsConnect) {
            showLoadingWithId(R.string.vpen_pull_data_hint, true);
            penDataLoader.setCallback(this);
            penDataLoader.uploadPenBook(mUserId, mMac);
        } else { // 若未连接
            bindAndLoad();
            startReading();
        }
    }

    /**
     * Starts reading cached pages if there are any, then either asks the session to download
     * (connected) or stops scanning and connects to mMac. The adapter is attached only here, so
     * the list stays empty until this runs.
     */
    private void bindAndLoad() {
        // 加载存储内的数据
        PenDataCache cache = PenDataCache.getInstance();
        // 判断是否有离线笔迹数据
        boolean existed = cache.hasPages(mUserId, mMac, bookIndex);
        if (existed) {
            showLoadingRes(R.string.vpan_obtain_off_line_hint);
            loadNextPage();
        }
        if (mIsConnect) { // 已经连接pen了
            VPenHelper.getInstance().getSession().tryStartDownload();
        } else {
            VPenHelper.getInstance().getPenComm().stopScan();
            BLEDevice device = new BLEDevice();
            device.mac = mMac;
            device.userId = mUserId;
            // The pending-start mark is set before connect is attempted.
            VPenHelper.getInstance().getSession().markPendingStart();
            if (!VPenHelper.getInstance().connect(device)) {
                ToastUtil.showToast(getActivity(), R.string.text_bind_vpen_fail);
            }
        }
        pageAdapter.setNewData(pageViewList);
        recyclerView.setAdapter(pageAdapter);
    }

    /**
     * Lists the cached ids again on each call and reads the one at loadIndex; the result arrives
     * at dataHandler. For example, with 3 cached ids and loadIndex 3, it dismisses the progress
     * and ends load-more instead.
     */
    private void loadNextPage() {
        PenDataCache cache = PenDataCache.getInstance();
        List<Integer> pageIds = cache.listPageIds(mUserId, mMac, bookIndex);
        totalPages = pageIds.size();
        if (loadIndex >= totalPages) {
            dismissProgress();
            pageAdapter.loadMoreEnd();
            return;
        }
        cache.readPage(mUserId, mMac, bookIndex, pageIds.get(loadIndex), dataHandler);
        loadIndex++;
    }

    private Handler dataHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // After detach, messages are consumed without touching views.
            if (!isAdded()) {
                return true;
            }
            switch (msg.what) {
                case 3:
                    List<Dot> dots = (List<Dot>) msg.obj;
                    if (dots == null) {
                        return true;
                    }
                    int pageId = msg.arg1;
                    int sortOrder = msg.arg2;
                    // Looks the wrapper up by arg2, the sort order. The shared map means a page
                    // already created by a live dot is reused.
                    DrawViewWrapper viewWrapper = pageViews.get(sortOrder);
                    if (viewWrapper == null) {
                        DrawView view = new DrawView(getActivity());
                        viewWrapper = new DrawViewWrapper(view, pageWidth, pageHeight, pageLeft, pageTop);
                        viewWrapper.setSortOrder(sortOrder);
                        pageViews.put(sortOrder, viewWrapper);
                        pageViewList.add(viewWrapper);
                        // Keeps the adapter list in DrawViewWrapper's compareTo order after each
                        // insert, so list positions follow that order.
                        Collections.sort(pageViewList);
                        pageAdapter.notifyDataSetChanged();
                        pageAdapter.setEnableLoadMore(true);
                    }
                    for (Dot dot : dots) {
                        viewWrapper.onDot(dot);
                    }
                    // Completing load-more lets the adapter call onLoadMoreRequested again, so
                    // cached pages load one per request.
                    pageAdapter.loadMoreComplete();
                    dismissProgress();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onRightImageClicked(View v, int index) {
        super.onRightImageClicked(v, index);
        if (unbindDialog == null) {
            unbindDialog = new ActionSheet(getActivity());
            unbindDialog.setActionListener(this);
            unbindDialog.addAction(1, R.string.unbind_name);
        }
        unbindDialog.showSheet();
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // valueAt indexes pageViews by ascending key.
        DrawViewWrapper viewWrapper = pageViews.valueAt(position);
        if (viewWrapper == null) {
            return;
        }
        // DisplaySinglePageFragment reads the page from this shared slot.
        MGApp.getInstance().loadingDialog = viewWrapper;
        startActivity(DisplaySinglePageFragment.newIntent(getActivity(), position, totalPages));
    }

    @Override
    public void onLoadMoreRequested() {
        loadNextPage();
    }

    @Override
    public void onActionSheetItemClick(ActionSheet actionSheet, ActionSheet.ActionSheetItem item) {
        // The sheet holds only the unbind action, so any item submits the unbind.
        submitUnbind();
    }

    @Override
    public void onStatusChanged(int state) {
        currentPageIndex = state;
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // Reply 12033 disconnects the pen and broadcasts base_info_chang. The screen then finishes
        // with that same intent as its result.
        if (response.getRequestInfo().getRequestId() == 12033) {
            dismissProgress();
            showShortToast(R.string.unbind_toast);
            BleManager.getInstance().disconnect();
            Intent intent = new Intent("base_info_chang");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            setResultAndFinish(intent);
        } else {
            super.handleResponse(response);
        }
    }

    private void submitUnbind() {
        String cardId = mCardId;
        if (StringUtil.isEmpty(cardId)) {
            return;
        }
        ensureHandler();
        BandRequest request = new BandRequest();
        BandRequest.CardInfo cardInfo = new BandRequest.CardInfo();
        cardInfo.id = cardId;
        cardInfo.status = "d";
        request.card = cardInfo;
        showLoadingWithId(R.string.submitting_data, false);
        new BandLogic(getActivity().getApplicationContext()).unbindBand(request,
                new WeakRefResponseListener(DisplayVPenDataFragment.this));
    }

    /**
     * The reader starts only on the not-connected path; onOnlineDot sends dots to it.
     */
    private void startReading() {
        penReader = new VPenDataBridgeHelper();
        penReader.setUserId(getCurrentUserId());
        penReader.setListener(this);
        penReader.startMulticast();
    }

    private final PenSignalCallback penCallback = new PenSignalCallback() {
        @Override
        public void onConnectFailed() {
            super.onConnectFailed();
            showLongToast(R.string.vpen_connect_hint);
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            dismissProgress();
            showLongToast(R.string.vpen_disconnect);
        }

        @Override
        public void onOfflineCount(int blockId) {
            super.onOfflineCount(blockId);
            // A count of 0 dismisses the loading indicator, since no offline data will follow.
            if (blockId == 0) {
                dismissProgress();
            }
        }

        @Override
        public void onOnlineDot(Dot dot) {
            super.onOnlineDot(dot);
            // Dots are forwarded only while the last state reported through onStatusChanged is 1.
            if (currentPageIndex == 1 && penReader != null) {
                penReader.sendDot(dot);
            }
        }

        @Override
        protected void handleDot(Dot dot) {
            super.handleDot(dot);
            final int nowPageId = dot.PageID;
            DrawViewWrapper viewWrapper = pageViews.get(nowPageId);
            if (viewWrapper == null) {
                DrawView view = new DrawView(getActivity());
                viewWrapper = new DrawViewWrapper(view, pageWidth, pageHeight, pageLeft, pageTop);
                viewWrapper.setSortOrder(nowPageId);
                pageViews.put(nowPageId, viewWrapper);
                pageViewList.add(viewWrapper);
                Collections.sort(pageViewList);
                pageAdapter.notifyDataSetChanged();
                // Once every cached page has been read, a newly created live page ends load-more.
                if (loadIndex >= totalPages) {
                    pageAdapter.loadMoreEnd(true);
                }
            }
            viewWrapper.onDot(dot);
            int position = pageViewList.indexOf(viewWrapper);
            if (position != -1) {
                recyclerView.scrollToPosition(position);
                // The refresh is posted so it runs after the scroll. lastPageId limits it to the
                // first dot of each new page.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (lastPageId != nowPageId) {
                            pageAdapter.notifyDataSetChanged();
                            lastPageId = nowPageId;
                        }
                    }
                });
            }
            int pages = PenDataCache.getInstance().listPageIds(mUserId, mMac, bookIndex).size();
            // For example, totalPages 2 and 3 cached ids set it to 3 and rebind, so the indicators
            // read x/3.
            if (pages > totalPages) {
                totalPages = pages;
                pageAdapter.notifyDataSetChanged();
            }
        }
    };

    private class PageAdapter extends BaseQuickAdapter<DrawViewWrapper, BaseViewHolder> {

        PageAdapter() {
            super(R.layout.display_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, DrawViewWrapper item) {
            // On the first bind, the placeholder book background is swapped for the content
            // colour; the tag records that this is done.
            if (recyclerView.getTag() == null) {
                recyclerView.setTag(true);
                recyclerView.setBackgroundResource(R.color.bg_content);
            }
            ImageView bookBgImageView = helper.getView(R.id.bookBgImageView);
            ViewGroup.LayoutParams layoutParams = bookBgImageView.getLayoutParams();
            layoutParams.width = (int) item.getViewWidth();
            layoutParams.height = (int) item.getViewHeight();
            helper.setText(R.id.page_indication_text_view,
                    AppResources.getFormattedString(
                            R.string.text_page_indication_string,
                            new Object[]{helper.getAdapterPosition() + 1, totalPages}));
            RelativeLayout displayContainer = helper.getView(R.id.displayContainer);
            for (int i = 0; i < displayContainer.getChildCount(); i++) {
                View child = displayContainer.getChildAt(i);
                // -1 is View.NO_ID, so children without an id are removed and children defined in
                // the layout stay.
                if (child.getId() == -1) {
                    displayContainer.removeView(child);
                }
            }
            // A view can have only one parent, so a view attached elsewhere is detached first, and a
            // view already in this container is redrawn instead of added again.
            if (item.view.getParent() != displayContainer) {
                if (item.view.getParent() != null) {
                    ((ViewGroup) item.view.getParent()).removeView(item.view);
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                displayContainer.addView(item.view, params);
            } else {
                item.view.invalidate();
            }
        }
    }

    @Override
    public void onComplete() {
        // View.post runs the reload on the UI thread, whichever thread reports the sync result.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                bindAndLoad();
            }
        });
    }

    @Override
    public void onFailed() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                bindAndLoad();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (penDataLoader != null) {
            // Runs before the callback is cleared, so no later onComplete or onFailed reaches this
            // destroyed view.
            penDataLoader.downloadPages(mUserId, mMac, String.valueOf(bookIndex), "0");
            penDataLoader.setCallback(null);
        }
        if (unbindDialog != null) {
            unbindDialog.dismissSheet();
        }
        VPenHelper.getInstance().removeListener(penCallback);
        // Releases every wrapper. The shared loadingDialog slot is cleared because it may point to
        // one of them.
        pageViews.clear();
        for (DrawViewWrapper viewWrapper : pageViewList) {
            viewWrapper.release();
        }
        pageViewList.clear();
        MGApp.getInstance().loadingDialog = null;
        PenDataCache.getInstance().cancelPendingReads(); // 清除缓存数据
        // Disconnects the pen and then shuts down the multicast reader if one was started.
        VPenHelper.getInstance().disconnect();
        if (penReader != null) {
            penReader.disconnect();
            penReader.release();
            penReader = null;
        }
    }
}
