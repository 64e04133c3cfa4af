/*
 * Shows the courses of one category as a pull-to-refresh list backed by loader 0, a
 * SuMessageLoader over stored messages, while CourseMessageManager fetches pages from the server.
 * A fetch is sent when the view is created and on each refresh or load-more gesture, and the reply
 * arrives in onResponse as request 3075. A successful reply hands the last result's create time to
 * the loader as its since time and restarts it. It also stores the next page number, which
 * controls whether load-more stays on. The loader's results reach the adapter through
 * onLoadFinished, and the adapter picks icon, status and summary per item from its first
 * attachment or, if there is none, from the item type.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CourseMessageManager;
import cn.soldalix.groups.logic.loader.SuMessageLoader;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ExamResultData;
import cn.soldalix.groups.logic.transport.data.ResourceData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.Example;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@FragmentName("CollegeCourseListFragment")
public class CollegeCourseListFragment extends BaseFragment implements View.OnClickListener,
        MGSwipeRefreshListView.RefreshListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks {

    private String categoryId;

    private CourseListAdapter adapter;
    private MGSwipeRefreshListView refreshList;
    private String title;
    /**
     * Kept after onDestroyView destroys loader 0, so onCreateLoader can hand back this same
     * instance when the view is created again.
     */
    private SuMessageLoader courseLoader;
    private CourseMessageManager courseListApi;
    /**
     * Set from the last 3075 reply: true when it carried a page number, false when it did not;
     * also decides whether the last row keeps its divider.
     */
    private boolean hasMore = true;
    /**
     * Starts at 0 and changes only to the page number of a successful 3075 reply; refresh and
     * load-more both send the current value.
     */
    private int page;

    private class CourseListAdapter extends BaseListAdapter2<SuMessageLoader.MessageItem> {
        /**
         * When false, the last row gets a background without a bottom divider.
         */
        private boolean showLastDivider;

        public CourseListAdapter(Context context) {
            super(context);
        }

        /**
         * Adds the row container whose background getItemView swaps; the icon, title, status and
         * summary views come from the base holder.
         */
        class ListItemViewHolder extends GridItemViews.BaseViewHolder2 {

            View itemContainer;
            @Override
            public void bindView(View contentView) {
                super.bindView(contentView);
                itemContainer = contentView.findViewById(R.id.item);
            }
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ListItemViewHolder holder;
            View v;
            // Rows are recycled: a new row is inflated and tagged with its holder once, and a
            // reused row gets its holder back from the tag.
            if (convertView == null) {
                holder = new ListItemViewHolder();
                v = getInflater().inflate(R.layout.notify_list_item, parent, false);
                holder.bindView(v);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ListItemViewHolder)convertView.getTag();
            }
            SuMessageLoader.MessageItem mi = getItem(position);
            // Only the first attachment is shown; a list that is null or empty falls through to
            // the type-based branch below.
            ArrayList<ContentQueries.Attachment> attachments = mi.getAttachments();
            if (attachments != null && !attachments.isEmpty()) {
                ContentQueries.Attachment attachment = attachments.get(0);
                if (attachment == null) {
                    holder.iconView.setImageResource(R.drawable.ic_other_square);
                    holder.statusView.setText("");
                    holder.summaryView.setText("");
                } else {
                    String n = attachment.getName();
                    String s = attachment.getSize();
                    int status = attachment.getLocalStatus();
                    String extension = Utility.getFileExtension(n);
                    int r = Utility.getFileTypeIcon(extension);
                    holder.iconView.setImageResource(r);
                    // An empty size leaves the status blank; otherwise local status 100 shows the
                    // downloaded label and any other status shows the size.
                    if (StringUtils.isEmpty(s)) {
                        holder.statusView.setText("");
                    } else {
                        if (100 == status) {
                            holder.statusView.setText(R.string.chat_file_status_download_ok);
                        } else {
                            // The size string must hold a whole number of bytes, or Long.parseLong
                            // throws.
                            long size = Long.parseLong(s);
                            holder.statusView.setText(Utility.bytesToSize(size));
                        }
                    }

                    // Only mp4 and 3gp attachments get a summary; every other file type gets a
                    // blank one.
                    if ("mp4".equals(extension) || "3gp".equals(extension)) {
                        long writeTime = attachment.getWriteTime();
                        // A write time of 0 shows the unwatched label.
                        if (writeTime == 0) {
                            holder.summaryView.setText(R.string.un_look_video_fmt);
                        } else {
                            long downloadRate = attachment.getDownloadRate();
                            // A download rate of 0 blanks the summary, so the division below never
                            // divides by zero.
                            if (downloadRate == 0) {
                                holder.summaryView.setText("");
                            } else {
                                // Example: writeTime 30000 and downloadRate 120000 give
                                // 30000*100/120000 = 25. Any value over 100 is capped at 100.
                                int percent = (int) (writeTime * 100 / downloadRate);
                                percent = percent > 100 ? 100 : percent;
                                holder.summaryView.setText(getString(R.string.video_percent_fmt,
                                        formatDuration(writeTime), percent + "%"));
                            }
                        }
                    } else {
                        holder.summaryView.setText("");
                    }
                }
            } else {
                // Items with no attachment and type 1013 get the example icon and a score line;
                // all other such items get a blank row with the generic icon.
                if ("1013".equals(String.valueOf(mi.getType()))) {
                    holder.iconView.setImageResource(R.drawable.ic_example_square);
                    holder.statusView.setText("");
                    int ia = mi.getIa();
                    int score = mi.getScore();
                    int tScore = mi.getTScore();
                    // When ia equals ENABLED, the summary shows the score out of the total;
                    // otherwise it shows only the total.
                    if (Constants.ToggleFlag.ENABLED.intValue() == ia) {
                        holder.summaryView.setText(getString(R.string.answer_example_fmt, score, tScore));
                    } else {
                        holder.summaryView.setText(getString(R.string.un_answer_fmt, tScore));
                    }
                }else {
                    holder.iconView.setImageResource(R.drawable.ic_other_square);
                    holder.statusView.setText("");
                    holder.summaryView.setText("");
                }
            }
            holder.titleView.setText(StringUtils.nullToEmpty(mi.getName()));
            // Sets the background without losing the container's padding.
            UIAction.setBackgroundKeepPadding(holder.itemContainer, getItemBackground(position));
            return v;
        }

        /**
         * Returns the no-divider background only for the last row, when showLastDivider is false.
         */
        protected int getItemBackground(int position) {
            if (!showLastDivider && getCount() == position + 1) {
                return R.drawable.bg_pref_item_divider_none;
            }
            return R.drawable.bg_notify_list_item;
        }

        /**
         * @param millis 毫秒
         * @return 格式化视频时常
         */
        private String formatDuration(long millis) {
            // The time is rounded up to whole seconds, then split into h, m and s. Example:
            // 3725400 ms becomes 3726 s, so h=1, m=(3726-3600)/60=2, s=6, giving "1:02:06". 61500
            // ms becomes 62 s, giving "01:02".
            int seconds = (int)Math.ceil(millis/1000.0f);
            int h = seconds / 60 / 60;
            int m = seconds - h * 60 * 60;
                m = m / 60;
            int s = seconds - h * 60 * 60 - m *60;
            // Anything under one second, including 0, is shown as "00:01" rather than "00:00".
            if (h == 0 && m == 0 && s == 0) {
                s = 1;
            }
            if (h > 0) {
                return String.format("%d:%02d:%02d", h, m, s);
            }
            return String.format("%02d:%02d", m, s);
        }

        public void setShowLastDivider(boolean showLastDivider) {
            this.showLastDivider = showLastDivider;
        }
    }

    private CourseListAdapter getListAdapter() {
        if (adapter == null) {
            adapter = new CourseListAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Created once, with the application context rather than the activity.
     */
    private CourseMessageManager getCourseListApi() {
        if (courseListApi == null) {
            courseListApi = new CourseMessageManager(getActivity().getApplicationContext());
        }

        return courseListApi;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_pull_list_view, container, false);
    }

    /**
     * Refresh and load-more differ only in the direction argument, "down" or "up". The reply is
     * handled in onResponse.
     */
    private void refreshCourses() {
        ensureHandler();
        getCourseListApi().getCollegeCourseList(getCurrentUserId(), categoryId, page, "down", new WeakRefResponseListener(this));
    }

    private void loadMoreCourses() {
        ensureHandler();
        getCourseListApi().getCollegeCourseList(getCurrentUserId(), categoryId, page, "up", new WeakRefResponseListener(this));
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView listView) {
        loadMoreCourses();
    }

    @Override
    public void onResponse(Response response) {
        // Replies can arrive after the fragment is detached, and the code below needs the view and
        // the activity.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Replies other than 3075 go to the base class.
        if (requestId != 3075) {
            super.onResponse(response);
        } else {
            // Load-more is reset before the result is checked, so the footer is also reset when
            // the request fails.
            refreshList.resetLoadMore();
            ResourceData resourceData = (ResourceData) response.getData();
            if (resourceData != null && resourceData.getCode() == 1) {
                List<ExamResultData> examResults = resourceData.getResources();
                if (examResults != null && !examResults.isEmpty()) {
                    // The since time comes from the last entry in the reply. The loader is
                    // restarted only when it exists and the parsed time is positive.
                    ExamResultData lastExam = examResults.get(examResults.size() - 1);
                    Date date = TimeFormatUtil.parseGmtTime(getActivity(), lastExam.getCreateTime());
                    if (date != null) {
                        long sinceTime = date.getTime();
                        final SuMessageLoader courseResultLoader = courseLoader;
                        if (courseResultLoader != null && sinceTime > 0) {
                            courseResultLoader.setSinceTime(sinceTime);
                            courseResultLoader.onContentChanged();
                        }
                    }
                }
                // A reply without a page number turns load-more off. A reply with one stores it
                // for the next request.
                if (resourceData.getPage() == null) {
                    refreshList.setCanLoadMore(false);
                    hasMore = false;
                } else {
                    hasMore = true;
                    page = resourceData.getPage();
                }
                refreshList.setCanLoadMore(hasMore);
            }
        }
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView listView) {
        refreshCourses();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {// left title button
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Arguments must be set, or getString fails on null. An empty category id closes the host
        // activity, although onCreate still returns normally.
        categoryId = args.getString("category_id");
        title = args.getString("title");
        if (StringUtils.isEmpty(categoryId)) {
            getActivity().finish();
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Only id 0 is served. An existing loader is told its content changed and returned again,
        // instead of being rebuilt.
        switch (id) {
            case 0: {
                Loader loader = courseLoader;
                if (loader == null) {
                    courseLoader = new SuMessageLoader(getActivity(), categoryId, getCurrentUserId(), true);
                } else {
                    loader.onContentChanged();
                }
                return courseLoader;
            }
            default:
                return null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LoaderManager lm = getLoaderManager();
        // Loader 0 is destroyed along with the view; the courseLoader field keeps the object for
        // reuse.
        lm.destroyLoader(0);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on header rows are ignored.
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        SuMessageLoader.MessageItem mi = (SuMessageLoader.MessageItem) parent.getItemAtPosition(position);
        if (mi == null) {
            return;
        }
        Intent intent = null;
        // Type 1013 items open the example screen; all other items open the course detail screen
        // with their own name as the title.
        if ("1013".equals(String.valueOf(mi.getType()))) {
            intent = Example.newIntent(getActivity(), mi.getMsgId(), categoryId, getString(R.string.example_detail_title));
        } else {
            intent = NormalActivity.courseDetailIntent(getActivity(), mi.getMsgId(), categoryId, mi.getName());
        }
        startActivity(intent);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case 0: {
                CourseListAdapter listAdapter = getListAdapter();
                // Null data clears the adapter. The divider flag is set after
                // notifyDataSetChanged, so it applies to rows bound afterwards.
                listAdapter.setItems(data == null ? null : (List) data);
                listAdapter.notifyDataSetChanged();
                listAdapter.setShowLastDivider(hasMore);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, CollegeCourseListFragment.this);

        refreshList = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        UIAction.setTitleText(CollegeCourseListFragment.this, StringUtils.nullToEmpty(title));
        // The default empty view is attached to the inner list.
        UIAction.setEmptyViewDefault(refreshList.getRefreshableView(), getActivity(), null);
        refreshList.setOnRefreshListener(CollegeCourseListFragment.this);
        refreshList.setOnItemClickListener(CollegeCourseListFragment.this);
        refreshList.setAdapter(getListAdapter());
        refreshList.setCanLoadMore(true);
        refreshList.setCanRefresh(true);
        // The loader shows stored items while the first server request runs. The request uses page
        // 0 and the "down" direction, like a refresh.
        getLoaderManager().initLoader(0, null, CollegeCourseListFragment.this);

        ensureHandler();
        getCourseListApi().getCollegeCourseList(getCurrentUserId(), categoryId, page, "down", new WeakRefResponseListener(this));
    }
}
