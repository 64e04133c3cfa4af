/*
 * Lets the user pick an accompaniment audio for a group from a paged list and returns the choice
 * to the calling screen as JSON. onActivityCreated shows any cached result and then requests the
 * first page. Each reply with request id 1309 goes to handleMediaResult, which merges items into
 * mediaList, toggles the empty view and records the paging values that onLoadMore sends next.
 * Pull-to-refresh is turned off. Tapping a row finishes with the media JSON, and tapping a row's
 * link text opens a player.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.SearchResultResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择伴奏音乐
 */
@SuppressWarnings("unused")
@FragmentName("SelectAccompanimentFragment")
public class SelectAccompanimentFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, MGSwipeRefreshListView.RefreshListener {

    private MediaAdapter mediaAdapter;
    private MGSwipeRefreshListView listView;
    private String groupNumber;
    /**
     * Accumulates items across pages; it stays null until a reply carries at least one item.
     */
    private List<Media> mediaList;
    private View emptyView;
    // 加载更多的查询mode
    private Integer loadMode;
    //是否能加载更多
    private Integer nextCursor;
    /**
     * Created lazily with the application context and shared by the first query and load-more.
     */
    private CategoryRequestManager mediaService;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        bundle.getString("message_type");
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_pull_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.select_accompaniment_music_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        emptyView = view.findViewById(R.id.empty_view);

        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        // Only load-more fetches data here; onRefresh is never triggered.
        listView.setCanRefresh(false);
        listView.setAdapter(getMediaAdapter());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String currentUserId = getCurrentUserId();
        String groupNumber = this.groupNumber;
        // This fixed string is both part of the cache key and the type passed to the first query.
        String messageType = "accompaniment_audio_cache";
        String cacheKey = CategoryRequestManager.buildFileName(currentUserId, groupNumber, "", messageType, "", "", "", "");
        SearchResultResp response = Utility.readCacheFile(getActivity(), currentUserId, cacheKey, SearchResultResp.class);
        if (response != null) {
            // Cached data is marked as cache, so it fills the list but leaves loadMode and
            // nextCursor unset.
            handleMediaResult(response, true);
        }
        requestMedia(messageType);
    }

    private void requestMedia(String messageType) {
        String currentUserId = getCurrentUserId();
        String groupNumber = this.groupNumber;
        showProgress();
        CategoryRequestManager mediaService = getMediaService();
        // The first request passes a null page and true; onLoadMore instead passes loadMode, false
        // and an empty type.
        mediaService.queryAccompanimentMusic(currentUserId, groupNumber, null, true, messageType, new WeakRefResponseListener(this));
    }

    /**
     * Merges one reply into mediaList and updates the empty view, the load-more state and the
     * adapter. A null or empty list keeps the existing items. A server reply whose currentPage is
     * 2 clears the list first, so it replaces cached items instead of adding to them. Example: 10
     * cached items plus a page-2 reply of 10 gives 10, and a following page-3 reply of 10 gives
     * 20.
     */
    private void handleMediaResult(SearchResultResp response, boolean cache) {
        List<Media> list = response.getMedias();
        if (list != null && !list.isEmpty()) {
            if (mediaList == null) {
                mediaList = new ArrayList<>();
            }
            if (!cache && response.getCurrentPage() != null && response.getCurrentPage() == 2) {
                mediaList.clear();
            }
            mediaList.addAll(list);
        }
        if (mediaList == null || mediaList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // The load-more footer is reset before the flags below decide whether it stays enabled.
        listView.resetLoadMore();

        // Only server replies move the paging state, so a cache hit alone leaves nextCursor null
        // and load-more off.
        if (!cache) {
            loadMode = response.getCurrentPage() == null ? 0: response.getCurrentPage();
            nextCursor = response.getHasNextPage();
        }
        // With no next page, loading is disabled and the footer hidden; otherwise the list may ask
        // for more.
        if (nextCursor == null || nextCursor.equals(Constants.ToggleFlag.DISABLED)) {
            listView.setCanLoadMore(false);
            listView.setNoMore(null);
            listView.setLoadMoreVisible(false);
        } else {
            listView.setCanLoadMore(true);
        }
        MediaAdapter adapter = getMediaAdapter();
        adapter.setItems(mediaList);
        adapter.notifyDataSetChanged();
    }

    private MediaAdapter getMediaAdapter() {
        if (mediaAdapter == null) {
            mediaAdapter = new MediaAdapter(getActivity());
        }
        return mediaAdapter;
    }

    private CategoryRequestManager getMediaService() {
        if (mediaService == null) {
            mediaService = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return mediaService;
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView refreshView) {
        // Intentionally empty, since refreshing is turned off in onViewCreated.
        return;
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView refreshView) {
        showProgress();
        CategoryRequestManager mediaService = getMediaService();
        // Sends the page recorded by the last reply; the result comes back to onResponse and is
        // merged by handleMediaResult.
        mediaService.queryAccompanimentMusic(getCurrentUserId(), groupNumber, loadMode, false, "", new WeakRefResponseListener(this));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 1309) {
            super.onResponse(response);
        } else {
            // Progress is dismissed for success and failure alike, before the reply is inspected.
            dismissProgress();

            SearchResultResp resp = (SearchResultResp) response.getData();
            if (resp != null) {
                int code = resp.getCode();
                if (code == 1) {
                    handleMediaResult(resp, false);
                    return;
                }
            }
            // On failure the message is shown and existing items stay; the empty view appears only
            // when there is nothing to show.
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            if (mediaList == null || mediaList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Header rows are skipped by subtracting the header count; the raw position still goes
            // to getItemAtPosition.
            int index = position - ((ListView) parent).getHeaderViewsCount();
            if (index < 0) {
                return;
            }
        }

        Media media = (Media) parent.getItemAtPosition(position);
        if (media == null) {
            return;
        }

        // A media that does not serialize to JSON is ignored, so the caller never receives an
        // empty selection.
        String mediaString = media.toJson();
        if (StringUtils.isEmpty(mediaString)) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("text", mediaString);
        // The chosen media's JSON goes back to the caller under the "text" extra.
        setResultAndFinish(intent);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();

        } else if (id == R.id.value) {
            Media message = (Media) v.getTag();
            if (message == null) {
                return;
            }
            String medias = message.toJson();
            if (StringUtils.isEmpty(medias)) {
                return;
            }
            Intent intent = NormalActivity.createMediaPlayIntent(getActivity(), medias);
            startActivity(intent);
        }
    }


    public class MediaAdapter extends BaseListAdapter2<Media> {

        public MediaAdapter(Context context) {
            super(context);
        }

        /**
         * Picks the row background with or without a bottom divider.
         */
        private int getDividerResId(boolean hasDivider) {
            if (hasDivider) {
                return R.drawable.bg_pref_item_divider;
            } else {
                return R.drawable.bg_pref_item_divider_none;
            }
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            MediaViewHolder holder;
            View v;
            if (convertView == null) {
                v = getInflater().inflate(R.layout.pref_template_item, parent, false);
                holder = new MediaViewHolder();
                holder.titleView = (TextView) v.findViewById(R.id.title);
                holder.contentView = (TextView) v.findViewById(R.id.content);
                holder.valueView = (TextView) v.findViewById(R.id.value);
                holder.arrowView = (ImageView) v.findViewById(R.id.arrow);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (MediaViewHolder) v.getTag();
            }
            // 根据position获取数据
            Media media = getItem(position);

            //body
            holder.arrowView.setVisibility(View.GONE);
            holder.contentView.setVisibility(View.GONE);
            // Rows reuse one layout; arrow and content are hidden and the title may wrap over
            // several lines.
            holder.titleView.setSingleLine(false);

            String fileName = media.getFileName();
            if (!StringUtils.isEmpty(fileName)) {
                // The file extension is removed from the shown name; a missing name shows as empty
                // text.
                holder.titleView.setText(StringUtils.nullToEmpty(Utility.removeFileExtension(fileName)));
            } else {
                holder.titleView.setText("");
            }

            // The listen label appears only when the media has a file id; otherwise the value view
            // is empty but keeps its click listener and tag.
            String mediaString = StringUtils.isEmpty(media.getFileId()) ? "" : SelectAccompanimentFragment.this.getString(R.string.listen_background_music);
            holder.valueView.setText(mediaString);

            holder.valueView.setTextColor(SelectAccompanimentFragment.this.getActivity().getResources().getColor(R.color.link_text));
            holder.valueView.setOnClickListener(SelectAccompanimentFragment.this);
            holder.valueView.setTag(media);

            //divider
            v.setBackgroundResource(position == getCount() - 1 ?
                    getDividerResId(false) : getDividerResId(true));
            return v;
        }

        public class MediaViewHolder {
            TextView titleView;
            TextView contentView;
            TextView valueView;
            ImageView arrowView;
        }
    }
}
