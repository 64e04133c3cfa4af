/*
 * Loads the course outline for one group, shows it in a RecyclerView, and drives the parent's
 * player by posting the chosen MediaFile2 on RxBus. Every media entry gets an id of the form
 * outline index "-" media index. Only video, audio and url entries go into mediaFiles, the
 * playable list used to pick the next item when a CompleteFlag arrives. For a subscribed group,
 * the last played file id from AppPrefs decides the starting item; otherwise the first playable
 * item is auto-played the first time the tab becomes visible. When the view is destroyed, the
 * current playable file id is saved to AppPrefs for the next visit.
 */
package cn.soldalix.oem;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CompleteFlag;
import cn.soldalix.groups.logic.transport.data.CourseOutline;
import cn.soldalix.groups.logic.transport.data.CourseOutlineResp;
import cn.soldalix.groups.logic.transport.data.MediaFile2;
import cn.soldalix.groups.logic.transport.data.PurchaseStateEvent;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.CourseDirectoryAdapter;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.BottomSpaceDecoration;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.RxBus;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

@FragmentName("DirectoryFragment")
public class DirectoryFragment extends TitleBarFragment {
    private CourseManager courseManager;
    private RecyclerView recyclerView;
    private CourseDirectoryAdapter adapter;
    /**
     * The item to start with: the saved last-played entry, or the first playable item on first
     * visibility.
     */
    private MediaFile2 initialMedia;
    /**
     * Null until the outline response arrives; afterwards it holds only playable entries, in
     * outline order.
     */
    private List<MediaFile2> mediaFiles;
    /**
     * Cleared after the first auto-play so later visibility changes do not restart from the first
     * item.
     */
    private boolean needsAutoPlay = true;
    //当前视频
    private MediaFile2 currentMedia;
    private String groupId;
    /**
     * Non-null only when the user has subscribed; this gates use of the saved play record.
     */
    private ContentQueries.GroupInfo2 groupInfo;
    private LinearLayoutManager layoutManager;
    //历史记录，记录播放的Id
    private String lastPlayId;

    private CourseManager getCourseManager() {
        if (this.courseManager == null) {
            this.courseManager = new CourseManager(getAppContext());
        }
        return this.courseManager;
    }

    private void registerListeners() {
        // On completion, finds the current item's index in mediaFiles and posts its successor.
        // Traced with 5 items: index 2 posts index 3; index 3 takes the else branch and, since it
        // is not last, posts index 4; index 4 wraps to index 0. If the current item is not in the
        // list, nothing is posted.
        addDisposable(RxBus.getInstance().subscribe(CompleteFlag.class, new Consumer<CompleteFlag>() {
            @Override
            public void accept(CompleteFlag completeFlag) {
                if (completeFlag.isComplete()) {
                    if (currentMedia != null) {
                        for (int i = 0; i < mediaFiles.size(); i++) {
                            if (mediaFiles.get(i).getId().equals(currentMedia.getId())) {
                                //避免播放第一个和最后一个下标越界
                                if (i < mediaFiles.size() - 2) {
                                    //不是最后一个
                                    RxBus.getInstance().post(mediaFiles.get(i + 1));
                                    currentMedia = mediaFiles.get(i + 1);
                                } else {
                                    if (i == mediaFiles.size() - 1) {
                                        //如果是最后一个
                                        MediaFile2 media = mediaFiles.get(0);
                                        RxBus.getInstance().post(media);
                                        currentMedia = media;
                                    } else {
                                        //如果是倒数第二个
                                        MediaFile2 media = mediaFiles.get(mediaFiles.size() - 1);
                                        RxBus.getInstance().post(media);
                                        currentMedia = media;
                                    }
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }));

        // A click posts the item so the parent switches video. Items marked unread also have their
        // file reported through postReadHistory.
        adapter.setOnDirectoryClickListener(new CourseDirectoryAdapter.OnDirectoryItemClickListener() {
            @Override
            public void onItemClick(MediaFile2 media) {
                if (media.getId().equals(mediaFiles.get(mediaFiles.size() - 1).getId())) {
                    //当前视频为非课件视频的最后一个
                }
                //发送当前选择对象,切换视频
                RxBus.getInstance().post(media);
                currentMedia = media;
                if ("0".equals(media.getReaded())) {
                    //未读状态，需要上报完成状态
                    getCourseManager().postReadHistory(media.getFileId(), getWeakListener());
                }
            }
        });
    }

    private void initRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        adapter = new CourseDirectoryAdapter();
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new BottomSpaceDecoration());
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * The group id travels in the arguments Bundle so it is kept across fragment re-creation;
     * onCreate reads it back.
     */
    public static DirectoryFragment newInstance(String groupId) {
        DirectoryFragment fragment = new DirectoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("group_id", groupId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 1344) {
            // A null outline list leaves mediaFiles, the adapter and the playback state unchanged.
            List<CourseOutline> courseOutlines = ((CourseOutlineResp) response.getData()).getCourseOutlines();
            if (courseOutlines != null) {
                //第一步找出播放Id
                if (groupInfo != null)
                    lastPlayId = AppPrefs.getPlayIdAndUrl(groupId, getCurrentUserId());
                mediaFiles = new ArrayList<>();
                //设置媒体文件xi-xj
                for (int i = 0; i < courseOutlines.size(); i++) {
                    for (int j = 0; j < courseOutlines.get(i).getMedias().size(); j++) {
                        if (Utility.isEmpty(courseOutlines.get(i).getMedias()))
                            break;
                        // Ids are set on every entry, not only playable ones. Example: the third
                        // media of the second outline gets "1-2". scrollAndPlay parses the part
                        // before the dash as the list position.
                        courseOutlines.get(i).getMedias().get(j).setId(i + "-" + j);
                        //只收集视频、音频和链接
                        if (!"video".equals(courseOutlines.get(i).getMedias().get(j).getType())
                                && !"audio".equals(courseOutlines.get(i).getMedias().get(j).getType())
                                && !"url".equals(courseOutlines.get(i).getMedias().get(j).getType()))
                            continue;
                        mediaFiles.add(courseOutlines.get(i).getMedias().get(j));
                        // An empty id or "1" counts as no record. If several entries share the
                        // saved file id, the last one found wins.
                        if (StringUtils.isNotEmpty(lastPlayId) && !lastPlayId.equals("1")) {
                            //最后一个播放视频
                            if (lastPlayId.equals(courseOutlines.get(i).getMedias().get(j).getFileId())) {
                                initialMedia = courseOutlines.get(i).getMedias().get(j);
                            }
                        }
                    }
                }
                adapter.setData(courseOutlines);
                PurchaseStateEvent p = new PurchaseStateEvent();
                // True when there is no playable media, and the parent then keeps the cover image
                // on the directory tab.
                p.setShowPic(mediaFiles.size() == 0);
                //mediaFiles为空就不用自动播放
                RxBus.getInstance().post(p);
                if (groupInfo != null && initialMedia != null) {
                    //有播放记录，则定位并播放该记录
                    scrollAndPlay();
                }
            }
        }
    }

    //延时滚动到对应位置并点击播放
    private void scrollAndPlay() {
        // Waits a second so rows can lay out, then scrolls one row past the target outline unless
        // it is the last row, so the target is likely on screen. After another second it clicks
        // the target's child view. Example: id "1-2" gives position 1; with 4 rows it scrolls to
        // row 2 and then clicks the child at 1 minus the first visible position. If that row is
        // off screen the child is null and no click happens.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                String[] ss = initialMedia.getId().split("-");
                if (ss.length > 0) {
                    if (recyclerView.getAdapter() != null) {
                        int position = Integer.parseInt(ss[0]);
                        if (position < recyclerView.getAdapter().getItemCount() - 1) {
                            recyclerView.scrollToPosition(position + 1);
                        } else {
                            recyclerView.scrollToPosition(position);
                        }
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                View view = layoutManager.getChildAt(position - layoutManager.findFirstVisibleItemPosition());
                                if (view == null) {
                                    return;
                                }
                                view.performClick();
                            }
                        }, 1000);
                    }
                }
            }
        }, 1000);
        // Posted at once rather than after the delays, so the parent starts playback straight
        // away.
        currentMedia = initialMedia;
        RxBus.getInstance().post(initialMedia);

    }


    @Override
    protected int popFragment() {
        return R.layout.course_directory_fragment;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView(view);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // Fires once, on the first visibility after the outline has loaded while nothing is
            // playing. If the tab becomes visible before the response arrives, nothing is
            // auto-played here.
            if (Utility.isNotEmpty(mediaFiles) && needsAutoPlay && currentMedia == null) {
                initialMedia = mediaFiles.get(0);
                scrollAndPlay();
                needsAutoPlay = false;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up before the outline request is sent, because onResponse reads groupInfo.
        groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupId, getCurrentUserId());
        getCourseManager().getCourseDirectory(groupId, getWeakListener());
        registerListeners();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getString("group_id");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves nothing when finishActivity() returns true. The type check repeats the playable
        // filter, so only video, audio and url file ids are stored.
        if (currentMedia != null) {
            if (!finishActivity()) {
                String type = currentMedia.getType();
                if ("audio".equals(type) || "video".equals(type) || "url".equals(type))
                    AppPrefs.setPlayIdAndUrl(currentMedia.getFileId(), groupId, getCurrentUserId());
            }
        }
    }
}
