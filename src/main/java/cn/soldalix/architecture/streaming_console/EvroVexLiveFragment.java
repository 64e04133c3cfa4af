/*
 * Plays a live stream and shows a paged list of replies under it, together with a spectator count
 * and a box for posting replies. onCreate reads the arguments. onActivityCreated then starts
 * playback and shows the cover, taken from the arguments or, when that is empty, requested from
 * the console settings. It also fetches the first backward page and starts a five-second poll.
 * Every network result returns through handleResponse, keyed by request id: reply pages are merged
 * at the top or the bottom according to their direction, a posted reply triggers a "now" fetch
 * above the newest item, and the settings supply the cover. Rotation switches between a 16:9
 * portrait layout and a full-screen landscape one.
 */
package cn.soldalix.architecture.streaming_console;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VisionService;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.data.ReplyListResp;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.EmojiSpanHelper;
import cn.soldalix.groups.ui.view.video.LiveVideoView;
import cn.soldalix.groups.utils.ClassCoverLoader;
import cn.soldalix.groups.utils.DrawableBuilder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.DimensionUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

@FragmentName("EvroVexLiveFragment")
public class EvroVexLiveFragment extends TitleBarFragment implements
        LiveVideoView.VideoEventListener, BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {


    @Override
    protected int popFragment() {
        return R.layout.evrovex_live_framgent;
    }

    /**
     * Stream address passed to startPlay, read from the "path" argument.
     */
    public String path;

    private VisionService requestHelper;
    private LiveVideoView videoView;

    private String coverPath;
    private String groupNumber;

    private RecyclerView recyclerView;
    private ReplyAdapter replyAdapter;
    private LinearLayoutManager layoutManager;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Blocks overlapping page requests. loadReplies sets it, and it is cleared whenever a
     * reply-page response reaches handleResponse, whether that response succeeded or failed.
     */
    private boolean loading;

    private ImageView cover;

    private View fullScreenView, backFullScreenView;

    /**
     * Portrait height of the video area. It stays zero until the first layout measures the width,
     * and it is reapplied when the screen returns from landscape.
     */
    private int videoHeight;
    private View videoRoot;

    /**
     * Id of the message whose replies are listed, read from the arguments. sendReply also parses
     * it to a Long.
     */
    private String msgId;
    private TextView countView;
    private EditText replyEdit;

    private View bottomRoot, titleBar, bottomReplyRoot;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoView = view.findViewById(R.id.video_view);
        // Player events arrive in onPrepared and onError, which hide and show the cover.
        videoView.setVideoListener(this);
        cover = videoView.getCover();
        // The cover stays visible until the player reports that it is prepared.
        cover.setVisibility(View.VISIBLE);

        bottomRoot = view.findViewById(R.id.bottom_root);
        bottomReplyRoot = view.findViewById(R.id.bottom_reply_root);
        titleBar = view.findViewById(R.id.title_bar);

        showShortToast2(R.string.live_detail);
        UIAction.setChildSectionTitleRes(view, R.id.section, R.string.evalution_commend);
        // The fragment is passed in so that a tap on the count row reaches onClick, which opens
        // the online person list.
        countView = UIAction.bindRequiredValueItem(view, R.id.person_count_item, R.string.current_spectator_count, this, false);
        // Shows 0 until the first reply page reports a count.
        countView.setText(getString(R.string.group_info_count_fmt, 0));

        recyclerView = view.findViewById(R.id.rv);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        replyAdapter = new ReplyAdapter();
        // Scrolling to the end of the list calls onLoadMoreRequested, which pages older replies
        // in.
        replyAdapter.setOnLoadMoreListener(this, recyclerView);
        recyclerView.setAdapter(replyAdapter);
        swipeRefreshLayout = view.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setOnRefreshListener(this);


        view.findViewById(R.id.send_reply).setOnClickListener(this);
        replyEdit = view.findViewById(R.id.reply_edit);

        fullScreenView = view.findViewById(R.id.full_screen);
        backFullScreenView = view.findViewById(R.id.back_full_screen);
        videoRoot = view.findViewById(R.id.video_root);
        fullScreenView.setOnClickListener(this);
        backFullScreenView.setOnClickListener(this);

        // The enter and leave full-screen buttons get the same rounded background.
        DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
        builder.setView(fullScreenView);
        builder.createGradient();
        builder.setCornerRadius2(R.dimen.oval_corner);
        builder.setColor2(R.color.full_screen_bg_color);
        builder.apply();

        builder = DrawableBuilder.create();
        builder.setView(backFullScreenView);
        builder.createGradient();
        builder.setCornerRadius2(R.dimen.oval_corner);
        builder.setColor2(R.color.full_screen_bg_color);
        builder.apply();

        // Keep the video area at 16:9 once its width is known
        videoRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so it runs only once. Otherwise the
                // setLayoutParams below would trigger another layout pass and run it again.
                videoRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The division is done before the multiplication, so the result is truncated: a
                // 1080 px width gives 1080 / 16 = 67, and 67 * 9 = 603 rather than 607.
                videoHeight = videoRoot.getWidth() / 16 * 9;
                ViewGroup.LayoutParams params = videoRoot.getLayoutParams();
                params.height = videoHeight;
                videoRoot.setLayoutParams(params);
            }
        });

        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.person_count_item),R.drawable.bg_pref_item_divider_none);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        requestHelper = new VisionService(getAppContext());


        // An empty cover argument shows a placeholder and asks for the console settings, and the
        // 65547 response may later replace the placeholder with the configured cover.
        if (StringUtil.isEmpty(coverPath)) {
            videoView.getCover().setImageResource(R.drawable.ic_evrovex_hight_live_bg);
            requestHelper.loadConsoleSetting(groupNumber, new WeakRefResponseListener(this));
        } else {
            ClassCoverLoader.loadCover(getActivity(), videoView.getCover(),
                    coverPath);
        }
        videoView.startPlay(path);
        loadBackward();
        // The first poll tick comes five seconds after the initial page is requested.
        refreshHandler.sendEmptyMessageDelayed(0, 5000);
    }

    // Polls for new replies every five seconds
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            onRefresh();
            sendEmptyMessageDelayed(0, 5000);
        }
    };


    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        // 65552 carries a page of replies.
        if (requestId == 65552) {
            dismissProgress();
            // The busy flag and the spinner are reset before the result is checked, so a failed
            // page does not block later loads.
            loading = false;
            swipeRefreshLayout.setRefreshing(false);
            ReplyListResp resp = (ReplyListResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                replyAdapter.loadMoreFail();
                return;
            }
            // The direction is read back from the request and decides where the page is merged.
            String direction = (String) request.getData();
            List<Reply> list = resp.replies;

            // After a "now" fetch the poll timer restarts, so the next tick comes a full five
            // seconds after the refreshed list.
            if (direction == "now") {
                refreshHandler.removeMessages(0);
                refreshHandler.sendEmptyMessageDelayed(0, 5000);
            }

            if (Utility.isNotEmpty(list)) {
                // "now" falls through to "forward", so both put newer replies on top and scroll to
                // them, while "backward" appends older ones at the bottom.
                switch (direction) {
                    case "now":
                        // 刷新
                    case "forward":
                        replyAdapter.addData(0, list);
                        layoutManager.scrollToPosition(0);
                        break;
                    case "backward":
                        replyAdapter.addData(list);
                        break;
                }

            }
            // A missing count is shown as 0.
            Integer i = resp.count;
            countView.setText(getString(R.string.group_info_count_fmt, i == null ? 0 : i));

            // A backward page of fewer than 20 replies, an empty one included, marks the list as
            // fully loaded. A full page of 20 leaves load-more enabled.
            if (direction == "backward" && (list == null || list.size() < 20)) {
                replyAdapter.loadMoreEnd();
            } else {
                replyAdapter.loadMoreComplete();
            }
        } else if (requestId == 65556) {
            // 65556 answers a posted reply.
            BaseResp resp = (ReplyListResp) response.getData();

            if (resp != null && resp.getCode() == 1) {
                // The input is cleared only after the server accepts the post, so a failed post
                // keeps the typed text.
                replyEdit.setText("");

                List<Reply> ls = replyAdapter.getData();
                // With replies on screen, the fetch uses "now" anchored at the newest item. "now"
                // bypasses the busy flag, and its page handler restarts the poll. With an empty
                // list, the poll is restarted here and the first page is loaded.
                if (Utility.isNotEmpty(ls)) {
                    loadReplies("now", ls.get(0).getId());
                } else {
                    refreshHandler.removeMessages(0);
                    refreshHandler.sendEmptyMessageDelayed(0, 5000);
                    loadBackward();
                }
            }
        } else if (requestId == 65547) {
            // 65547 returns the console settings, which are searched for the cover entry.
            EvroVexResp resp = (EvroVexResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                return;
            }
            List<MetaData> metaDatas = resp.metaDatas;
            if (!Utility.isNotEmpty(metaDatas)) {
                return;
            }
            String meta_cover = "m_streaming_live_cover";
            for (MetaData metaData : metaDatas) {
                /**
                 * 背景封面
                 */
                if (meta_cover.equals(metaData.getMetaType())) {
                    coverPath = metaData.getObj();
                    // The first entry with the cover type is used and the loop stops, and an empty
                    // value leaves the current image in place.
                    if (StringUtil.isNotEmpty(coverPath)) {
                        ClassCoverLoader.loadCover(getActivity(), videoView.getCover(),
                                coverPath);
                    }
                    break;
                }
            }

        } else {
            super.handleResponse(response);
        }
    }

    @Override
    protected void onResponseError(Response response) {
        super.onResponseError(response);
        // A failed post does not reach handleResponse, so the polling paused in sendReply is
        // restarted here.
        if (response.getRequestInfo().getRequestId() == 65556) {
            refreshHandler.removeMessages(0);
            refreshHandler.sendEmptyMessageDelayed(0, 5000);
        }
    }

    private void loadBackward() {
        loadReplies("backward", null);
    }

    /**
     * "now" skips the busy check, so a fetch after a post is not dropped behind a poll or a page
     * load that is still running, while other directions are ignored while a request is out.
     * anchorPackageId is null for the first page, and otherwise it is the id of the top item
     * (forward or now) or the bottom item (backward).
     */
    public void loadReplies(String direction, @Nullable Long anchorPackageId) {
        if (loading && direction != "now") {
            return;
        }
        loading = true;
        requestHelper.queryReplys(msgId, anchorPackageId, direction, new WeakRefResponseListener(this));
    }

    /**
     * Binds each reply's avatar, name, content with its emoji faces, and creation time to a row.
     */
    public class ReplyAdapter extends BaseQuickAdapter<Reply, BaseRVHolderWrapper> {

        public ReplyAdapter() {
            super(R.layout.evrovex_live_reply_item);
        }

        @Override
        protected void convert(BaseRVHolderWrapper helper, Reply item) {
            ClassCoverLoader.loadAvatar(getActivity(), StringUtil.nullToEmpty(item.getAvatar()), (ImageView) helper.getView(R.id.avatar));
            helper.setText(R.id.name, item.getUserName());
            String content = StringUtil.nullToEmpty(item.getContent());
            int size = EmojiSpanHelper.FaceParserFactory.getFaceSize(getActivity());
            SpannableStringBuilder spannable = new SpannableStringBuilder(content);
            int length = spannable.length() - (content != null ? content.length() : 0) - 1;
            helper.setText(R.id.content, EmojiSpanHelper.getInstance(getActivity()).replaceFaces(spannable, length, size));
            // The creation time is parsed to a date and then shown relative to the current time.
            helper.setText(R.id.date, TimeFormatUtil.formatRelativeDateTime(getActivity(), TimeFormatUtil.parseDate(getActivity(), item.getCreateTime()).getTime()));
        }
    }


    @Override
    public void onPrepared(IMediaPlayer mp) {
        // The cover is hidden once the stream is ready to render.
        cover.setVisibility(View.GONE);
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // The cover is shown again over a failed stream.
        cover.setVisibility(View.VISIBLE);
        return false;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {

    }


    @Override
    public void onLoadMoreRequested() {
        // Older replies are anchored at the last and oldest item, and an empty list falls back to
        // the first page.
        List<Reply> ls = replyAdapter.getData();
        if (Utility.isNotEmpty(ls)) {
            loadReplies("backward", ls.get(ls.size() - 1).getId());
        } else {
            loadBackward();
        }
    }

    @Override
    public void onRefresh() {
        // Runs for both swipe refresh and poll ticks, fetching replies newer than the top item,
        // and an empty list falls back to the first page.
        List<Reply> ls = replyAdapter.getData();
        if (Utility.isNotEmpty(ls)) {
            loadReplies("forward", ls.get(0).getId());
        } else {
            loadBackward();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The cast requires the video container to sit inside a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoRoot.getLayoutParams();
        // Landscape hides the title bar, the count and reply sections and the enter button, and
        // lets the video fill its parent.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomRoot.setVisibility(View.GONE);
            titleBar.setVisibility(View.GONE);
            backFullScreenView.setVisibility(View.VISIBLE);
            fullScreenView.setVisibility(View.GONE);
            bottomReplyRoot.setVisibility(View.GONE);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        } else {
            bottomReplyRoot.setVisibility(View.VISIBLE);
            bottomRoot.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
            backFullScreenView.setVisibility(View.GONE);
            fullScreenView.setVisibility(View.VISIBLE);
            // If rotation comes before the first layout has measured the width, 220 dp converted
            // to pixels is used as the portrait height.
            if (videoHeight == 0) {
                videoHeight = DimensionUtils.dip2px(getActivity(), 220);
            }
            params.height = videoHeight;
        }
        videoRoot.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.send_reply == id) {
            sendReply();
        } else if (R.id.person_count_item == id) {
            Intent intent = OnlinePersonListFragment.newIntent(getActivity(), msgId);
            startActivity(intent);
        } else if (R.id.full_screen == id || R.id.back_full_screen == id) {
            // Both buttons toggle the orientation by requesting the opposite of the current one,
            // and an undefined orientation does nothing.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments must be present, because a null bundle here throws.
        path = bundle.getString("path");
        groupNumber = bundle.getString("group_number");
        coverPath = bundle.getString("cover_path");
        msgId = bundle.getString("msg_id");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is released and the pending poll is removed, so no tick runs against a
        // destroyed view.
        videoView.release();
        refreshHandler.removeMessages(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view has to be focusable and focused to receive the key events handled below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Back key leaves landscape full screen first
        getView().setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        return true;
                    }
                }
            }
            return false;
        });
    }

    private void sendReply() {
        String content = replyEdit.getText().toString();
        // Blank input shows the hint as a toast and sends nothing.
        if (StringUtil.isEmpty(content)) {
            showShortToast(R.string.reply_footer_panel_hint_text);
            return;
        }
        // Polling is paused while the post is in flight. It is restarted once the post returns.
        refreshHandler.removeMessages(0);
        showLoadingRes(R.string.submitting_data);
        // The sender name is looked up in the group's member data for the current user.
        String name = ContentQueries.GroupMember.getLatestName(getActivity(), groupNumber,
                getCurrentUserId(), getCurrentUserId());

        Reply reply = new Reply();
        reply.setUserId(Long.valueOf(getCurrentUserId()));
        reply.setContent(content);
        reply.setDepartmentName(UserInfo.getInstance().getDepartmentName());
        // msgId must be numeric, or Long.valueOf throws a NumberFormatException.
        reply.setMsgId(Long.valueOf(msgId));
        reply.setUserName(name);
        reply.setFromClientId(MGApp.getClientId(getActivity()));
        // A random local id tags this post on the client side.
        reply.setLocalId(MessageManager.randomId());
        requestHelper.sendReply(reply, new WeakRefResponseListener(this));
    }
}
