/*
 * Shows the detail screen for one discover message: a header with title, play count, course title,
 * share, comment and praise controls, a horizontal strip of related file items, and a media player
 * above the comment list of the parent fragment. onActivityCreated requests the video detail for
 * messageId, and handleResponse passes the requestId 1348 reply to showDetail, which fills the
 * header, counts, praise state and item strip, then selects the item matching messageId. Picking a
 * different item switches messageId, clears and reloads replies, and requests that item's detail,
 * so the same path runs again. A bus subscription moves to the next item when playback completes,
 * and orientation changes switch the player between full screen and a fixed height.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.CompleteFlag;
import cn.soldalix.groups.logic.transport.data.FileMsgInfo;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.data.VideoMediaEntity;
import cn.soldalix.groups.logic.transport.data.VideoMessageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.DiscoverDetailAdapter;
import cn.soldalix.groups.ui.video.IjkVideoCustomView;
import cn.soldalix.groups.utils.DimensionUtils;
import cn.soldalix.groups.utils.DisposableUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.RxBus;
import cn.soldalix.groups.utils.SpaceItemDecoration;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.oem.view.EnhanceTabLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;

import cn.soldalix.groups.utils.KeyboardUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

@FragmentName("DiscoverDetailFragment")
public class DiscoverDetailFragment extends ViewOfficalAccountMessageFragment implements View.OnClickListener,
        EnhanceTabLayout.TabSelectListener, BaseQuickAdapter.OnItemClickListener {

    private TextView titleView;
    private TextView courseTitleView;
    private TextView playCountView;
    private TextView commentCountView;
    private TextView praiseView;
    private RelativeLayout playLayout;
    private IjkVideoCustomView videoView;
    private TextView commentHeaderView;
    private EnhanceTabLayout tabLayout3;
    private RecyclerView recyclerView;
    private DiscoverDetailAdapter adapter;
    private Disposable subscription;
    private CourseManager service;
    /**
     * Set by onConfigurationChanged: true in landscape, false otherwise. onPageSelected reads it
     * to leave full screen instead of passing the page change on.
     */
    private boolean fullScreen;

    private FileMsgInfo currentItem;
    private Media currentMedia;
    /**
     * Adapter position last selected through setCurrentPosition; the playback-complete handler
     * uses it to pick the next item.
     */
    private int currentIndex;
    /**
     * Derived in showDetail from the first media's type or extension; it decides whether
     * refreshMediaView shows the player and whether selectItem stops playback.
     */
    private boolean isVideo;
    /**
     * Starts from the size of the praise list in showDetail and moves by one in
     * onLikeStateChanged.
     */
    private int praiseCount;

    /**
     * Re-selecting the item of the current message only re-highlights it and refreshes the player.
     * Any other item starts a full reload, and the highlight moves later, once showDetail handles
     * the new detail. If the adapter gives no item for the position, only the playback stop runs.
     */
    private void selectItem(int position) {
        currentItem = adapter.getItem(position);
        if (isVideo) {
            videoView.stopPlayback();
        }
        if (currentItem != null) {
            if (String.valueOf(currentItem.getMsgId()).equals(messageId)) {
                setCurrentPosition(position);
            } else {
                showLoadingRes(R.string.loading_data);
                // Old replies are cleared before messageId changes so the list does not mix comments
                // from two messages.
                if (Utility.isNotEmpty(replies)) {
                    replies.clear();
                }
                // messageId must change before the replies reload and before the detail response
                // arrives, because showDetail finds the selected position by matching the item
                // list against messageId.
                messageId = String.valueOf(currentItem.getMsgId());
                resetDetailViews();
                resetReplyPaging();
                loadReplies(1);
                service.getVideoDetail(String.valueOf(currentItem.getMsgId()), getWeakListener());
            }
        }
    }

    /**
     * notifyDataSetChanged makes the adapter redraw the highlight for the new selected position.
     * The player is refreshed from currentMedia, which comes from the latest detail.
     */
    private void setCurrentPosition(int position) {
        currentIndex = position;
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
        refreshMediaView();
        recyclerView.scrollToPosition(currentIndex);
    }

    /**
     * Relies on currentMedia having been set by showDetail before any call.
     */
    private void refreshMediaView() {
        titleView.setText(currentMedia.getFileName());
        if (isVideo) {
            videoView.setVisibility(View.VISIBLE);
            String filePath = currentMedia.getFileId();
            // Paths ending in .mp4, .mp3 or .m3u8 are passed to the player unchanged. For example,
            // "clip.mp4" is played as given, while a path without one of these endings goes
            // through ApiUrls.getFullUrl first.
            if (filePath.endsWith(".mp4") || filePath.endsWith(".mp3") || filePath.endsWith(".m3u8")) {
            } else {
                filePath = ApiUrls.getFullUrl(filePath);
            }
            videoView.setUrl(filePath);
        } else {
            // For non-playable media the player is stopped as well as hidden, so audio from a
            // previous item does not keep running.
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
        }
    }

    /**
     * The group alias goes under "group_id" and the group id under "group_number". The message id
     * is passed as a string because messageId is compared as a string.
     */
    public static Intent newIntent(Context context, Message message) {
        Intent intent = NormalActivityIntents.createIntent(context, DiscoverDetailFragment.class);
        intent.putExtra("group_id", message.getGroupIdAlias());
        intent.putExtra("group_number", message.getGroupId());
        intent.putExtra("msg_id", String.valueOf(message.getId()));
        return intent;
    }

    /**
     * Rebuilds the header from one detail response. The local replies list shadows the inherited
     * field and is used only for counts. With 3 replies, the comment count shows 3, the comment
     * header is formatted with 3 and the second tab reads the reply-number text for 3. With none,
     * all show 0 and the second tab uses the plain comment label.
     */
    private void showDetail(VideoMediaEntity entry) {
        if (entry == null) {
            return;
        }
        // Tabs are cleared first because each detail response adds both tabs again.
        tabLayout3.clearTabs();
        List<Reply> replies = entry.getReplies();
        List<PraiseInfo> praiseInfos = entry.getPraises();
        tabLayout3.addTab(getResources().getString(R.string.txt_common_content));
        playCountView.setText(String.format(getResources().getString(R.string.txt_video_play_count), entry.getPlayCount()));
        courseTitleView.setText(entry.getCourseTitle());
        if (Utility.isEmpty(replies)) {
            commentCountView.setText(String.valueOf(0));
            tabLayout3.addTab(getResources().getString(R.string.evalution_commend));
            commentHeaderView.setText(String.format(getResources().getString(R.string.txt_all_comment_format), 0));
        } else {
            commentHeaderView.setText(String.format(getResources().getString(R.string.txt_all_comment_format), replies.size()));
            commentCountView.setText(String.valueOf(replies.size()));
            tabLayout3.addTab(String.format(getResources().getString(R.string.txt_reply_number), replies.size()));
        }
        // The praise mark is reset, then set if any praise entry's user id, as a string, equals
        // the current user id.
        praiseView.setSelected(false);
        if (Utility.isEmpty(praiseInfos)) {
            praiseCount = 0;
        } else {
            String currentId = getCurrentUserId();
            for (PraiseInfo info : praiseInfos) {
                String userId = String.valueOf(info.getUserId());
                if (currentId.equals(userId)) {
                    praiseView.setSelected(true);
                }
            }
            praiseCount = praiseInfos.size();
        }
        praiseView.setText(String.valueOf(praiseCount));

        List<Media> medias = entry.getMedias();
        if (Utility.isEmpty(medias)) {
            // Without media, currentMedia, isVideo and the item strip keep whatever the previous
            // detail left.
            return;
        }
        currentMedia = medias.get(0);
        String type = currentMedia.getType();
        // Type video, audio or url, or extension mp4 or mp3, counts as playable. Any other media
        // is treated as non-playable and hides the player.
        isVideo = "video".equals(type) || "audio".equals(type)
                || "url".equals(type)
                || "mp4".equals(currentMedia.getExtension())
                || "mp3".equals(currentMedia.getExtension());
        List<FileMsgInfo> infos = entry.getFileMsgInfos();
        // With no file items the strip is not replaced, and only the player is refreshed.
        if (Utility.isEmpty(infos)) {
            refreshMediaView();
            return;
        }
        adapter.setNewData(infos);
        // Only the first item whose messageId matches is selected. If none matches, only the player is
        // refreshed.
        for(int i = 0; i < infos.size(); i++) {
            if (String.valueOf(infos.get(i).getMsgId()).equals(messageId)) {
                currentItem = infos.get(i);
                setCurrentPosition(i);
                return;
            }
        }
        refreshMediaView();

    }

    protected boolean isPullEnabled() {
        return true;
    }

    /**
     * The progress dialog is dismissed for every response, whatever its request id.
     */
    @Override
    protected void handleResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        dismissProgress();
        int requestId = requestInfo.getRequestId();
        // request 1028 needs no handling here
        if (requestId != 1028) {
            if (requestId != 1348) {
                super.handleResponse(response);
            } else {
                // Assumes the data of a 1348 response is a VideoMessageResp; the message inside it
                // is the detail entity.
                showDetail(((VideoMessageResp) response.getData()).getMessage());
            }
        }
    }

    /**
     * The count is read back from the text that showDetail wrote into commentCountView, so nothing
     * changes unless that text is a number. For example, "4" with isAdd becomes 5, and both the
     * comment header and the rebuilt tabs then show 5.
     */
    @Override
    protected void onRepliesChanged(boolean isAdd) {
        String text = commentCountView.getText().toString();
        if (StringUtils.isNumber(text)) {
            int count = Integer.parseInt(text);
            if (isAdd) {
                count += 1;
            } else {
                count -= 1;
            }
            commentHeaderView.setText(String.format(getResources().getString(R.string.txt_all_comment_format), count));
            commentCountView.setText(String.valueOf(count));
            tabLayout3.clearTabs();
            tabLayout3.addTab(getResources().getString(R.string.txt_common_content));
            tabLayout3.addTab(String.format(getResources().getString(R.string.txt_reply_number), count));
        }
    }

    /**
     * Adjusts the locally held count by one rather than refetching the praise list.
     */
    @Override
    protected void onLikeStateChanged(boolean isAdd) {
        if (isAdd) {
            praiseCount += 1;
        } else {
            praiseCount -= 1;
        }
        praiseView.setText(String.valueOf(praiseCount));
    }

    /**
     * Inflates the header against the list without attaching it, then adds it as a non-selectable
     * list header. The comment header is added afterwards so it sits below. The adapter and views
     * bound here are used by showDetail, selectItem and onRepliesChanged.
     */
    @Override
    protected void addExtraHeaders() {
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.head_view_discover_detail, listView.getRefreshableView(), false);
        titleView = (TextView) header.findViewById(R.id.tv_res_title);
        playCountView = (TextView) header.findViewById(R.id.tv_play_count);
        courseTitleView = (TextView) header.findViewById(R.id.tv_course_title);
        TextView shareView = (TextView) header.findViewById(R.id.tv_share);
        shareView.setOnClickListener(this);
        commentCountView = (TextView) header.findViewById(R.id.tv_comment);
        commentCountView.setOnClickListener(this);
        praiseView = (TextView) header.findViewById(R.id.tv_praise);
        praiseView.setOnClickListener(this);
        recyclerView = (RecyclerView) header.findViewById(R.id.rv_course);
        LinearLayoutManager manager = new LinearLayoutManager(getAppContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // 15dp spacing between items in the horizontal strip.
        recyclerView.addItemDecoration(new SpaceItemDecoration(DimensionUtils.dip2px(getAppContext(), 15)));
        recyclerView.setLayoutManager(manager);
        adapter = new DiscoverDetailAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        listView.getRefreshableView().addHeaderView(header, null, false);
        addCommentHeader();
    }

    protected void addCommentHeader() {
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.head_view_discover_comment, listView.getRefreshableView(), false);
        commentHeaderView = (TextView) header.findViewById(R.id.tv_comment);
        listView.getRefreshableView().addHeaderView(header, null, false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_discover_detail;
    }

    /**
     * Hides the message holder's content view, action item and action button. Each one is
     * null-checked, so a holder without one of them is left as it is.
     */
    @Override
    protected void hideEmptyViews() {
        View view = messageHolder.contentView;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        View listener = messageHolder.getActionItemView(true);
        if (listener != null) {
            listener.setVisibility(View.GONE);
        }
        View button = messageHolder.actionButton;
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshData() {
        // Refresh is skipped while interceptGuest reports true (a guest).
        if (interceptGuest()) {
            return;
        }
        super.refreshData();
    }

    @Override
    public boolean onTabPreselect(int position) {
        return false;
    }

    /**
     * The first tab scrolls the list back to the top, where the header is. Any other tab jumps to
     * the replies.
     */
    @Override
    public void onTabChanged(int position) {
        if (position == 0) {
            listView.getRefreshableView().smoothScrollToPosition(0);
        } else {
            scrollToReplies();
        }
    }

    /**
     * While in full screen, a page selection only leaves full screen and is not passed to the
     * parent.
     */
    @Override
    public void onPageSelected(int position) {
        if (!fullScreen) {
            super.onPageSelected(position);
        } else {
            exitFullScreen();
        }
    }

    /**
     * The service is created here, so selectItem and the initial detail request depend on this
     * having run. The bus subscription stays live until onDestroyView disposes it.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        service = new CourseManager(getAppContext());
        showLoadingRes(R.string.loading_data);
        service.getVideoDetail(messageId, getWeakListener());
        // when playback completes, move on to the next item (wrapping to the first)
        subscription = RxBus.getInstance().subscribe(CompleteFlag.class, new Consumer<CompleteFlag>() {
            @Override
            public void accept(CompleteFlag o) {
                if (o.isComplete()) {
                    videoView.stopPlayback();
                    // Wraps around at the end. With 3 items, index 2 selects 0, and index 0
                    // selects 1.
                    if (currentIndex == adapter.getItemCount() - 1) {
                        selectItem(0);
                    } else {
                        selectItem(currentIndex + 1);
                    }
                }
            }
        });
    }

    /**
     * The parent handles the click first, and the ids below add their own actions.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_share) {
            onShareClick();
            return;
        }

        if (id == R.id.tv_praise) {
            if (interceptGuest()) {
                return;
            }
            // For special accounts tied to a group, a like is allowed only if a group row for this
            // group number and the current user is found. Otherwise the user is asked to join the
            // course.
            if (groupNumber != null && CommCheck.isSpecialAccount()) {

                if (ContentQueries.GroupInfo2.findByNumber(getActivity(),
                        ClassTreeContract.GUris.gUri,
                        groupNumber, getCurrentUserId()) == null) {
                    showShortToast(R.string.please_join_course);
                    return;
                }
            }
            // The like always targets the message currently shown, since messageId follows the
            // selected item.
            toggleLike(messageId, praiseView, true);
            return;
        }

        if (id == R.id.tv_comment) {
            scrollToReplies();
        }
    }

    /**
     * Landscape makes the play area and player fill the parent and hides the title bar. Any other
     * orientation restores the 258dp play area and the 210dp player.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreen = true;
            titleBar.setVisibility(View.GONE);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            playLayout.setLayoutParams(param);
            RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            videoView.setLayoutParams(param2);
        } else {
            fullScreen = false;
            titleBar.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.height = KeyboardUtils.dp2px(getAppContext(), 258);
            // The play area is pushed below the title bar by its height as measured at this
            // moment.
            param.topMargin = titleBar.getHeight();
            playLayout.setLayoutParams(param);
            RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param2.height = KeyboardUtils.dp2px(getAppContext(), 210);
            videoView.setLayoutParams(param2);
            refreshLayout();
        }
    }

    /**
     * Disposing the subscription stops completion events from calling selectItem after the views
     * are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (videoView != null) {
            videoView.stopPlayback();
        }
        DisposableUtil.disposeAll(subscription);
    }

    @Override
    public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        selectItem(position);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only while playing, whereas onResume calls resumePlayback whenever the player
        // exists.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pausePlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resumePlayback();
        }
    }

    /**
     * playLayout, videoView and tabLayout3 are looked up here. The methods that resize, play or
     * rebuild tabs rely on these fields.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout();
        setupViews();
        UIAction.hideRightImageButton(view);
        UIAction.setTitleRes(this, R.string.view_message_title);
        playLayout = (RelativeLayout) view.findViewById(R.id.ll_play);
        playLayout.setVisibility(View.VISIBLE);
        videoView = (IjkVideoCustomView) view.findViewById(R.id.play_view);
        tabLayout3 = (EnhanceTabLayout) view.findViewById(R.id.tab_layout);
        tabLayout3.setTabSelectedListener(this);

    }

}
