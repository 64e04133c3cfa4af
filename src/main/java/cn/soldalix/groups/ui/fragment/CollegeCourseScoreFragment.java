/*
 * Shows a category's college course scores as a list of section titles and name/value rows.
 * onCreate reads the category id, title and extra URL from the arguments and finishes the activity
 * when the category id is blank. onActivityCreated first shows a cached list whose code is 1 and
 * takes its ts as the timestamp for the request, then asks CourseMessageManager for fresh data.
 * handleResponse replaces the list only when the answer has code 1 and at least one item. Both
 * paths fill the single adapter that onViewCreated attached to the list.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseMessageManager;
import cn.soldalix.groups.logic.transport.data.DataListData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("CollegeCourseScoreFragment")
public class CollegeCourseScoreFragment extends PrefListFragment {
    /**
     * Created on first use from the application context and reused afterwards.
     */
    private CourseMessageManager courseLogic;
    private String categoryId;
    private String title;
    private String extraUrl;
    /**
     * One adapter serves both the cached and the fresh data, so each setItems replaces what is
     * shown.
     */
    private CollegeCourseScoreAdapter courseAdapter;

    private CollegeCourseScoreAdapter getCourseAdapter() {
        if (courseAdapter == null) {
            courseAdapter = new CollegeCourseScoreAdapter(getActivity());
        }
        return courseAdapter;
    }

    private CourseMessageManager getCourseLogic() {
        if (courseLogic == null) {
            courseLogic = new CourseMessageManager(getActivity().getApplicationContext());
        }
        return courseLogic;
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        // Only this request id is handled here; every other response goes to the superclass.
        if (response.getRequestInfo().getRequestId() == 3074) {
            DataListData data = (DataListData) response.getData();
            // A null answer or one whose code is not 1 is ignored, leaving any cached list on
            // screen.
            if (data == null || data.getCode() != 1) {
                return;
            }
            List<DataListData.DataItem> grades = data.getDatas();
            // An empty list does not clear the scores already shown.
            if (grades == null || grades.isEmpty()) {
                return;
            }
            showCourseScores(grades);
        } else {
            super.handleResponse(response);
        }
    }

    public class CollegeCourseScoreAdapter extends DividerListAdapter {
        private LayoutInflater inflater;

        public CollegeCourseScoreAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            setDividersEnabled(false);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
            DataListData.DataItem item = (DataListData.DataItem) getItem(position);
            switch (viewType) {
                // Type 0 is a section title that shows only the item's name.
                case 0: {
                    GridItemViews.SectionViewHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        holder = new GridItemViews.SectionViewHolder();
                        holder.titleView = (TextView) convertView.findViewById(R.id.section_title);
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.SectionViewHolder) convertView.getTag();
                    }
                    holder.titleView.setText(StringUtils.orEmpty(item.getName()));
                    break;
                }

                // Type 1 is a row with the name on the left and the value right-aligned.
                case 1: {
                    GridItemViews.ItemViewHolder2 holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.pref_item, parent, false);
                        holder = new GridItemViews.ItemViewHolder2();
                        holder.item = convertView.findViewById(R.id.item);
                        holder.keyView = (TextView) convertView.findViewById(R.id.key);
                        holder.valueView = (TextView) convertView.findViewById(R.id.value);
                        holder.valueView.setGravity(Gravity.RIGHT);
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.ItemViewHolder2) convertView.getTag();
                    }
                    holder.keyView.setText(StringUtils.orEmpty(item.getName()));
                    holder.valueView.setText(StringUtils.orEmpty(item.getValue()));
                    break;
                }
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            DataListData.DataItem score = (DataListData.DataItem) getItem(position);
            // Type "2" maps to section view 0; any other type, including null, maps to row view 1,
            // e.g. "1" gives 1.
            return "2".equals(score.getType()) ? 0 : 1;
        }
    }

    @SuppressWarnings("unchecked")
    public void showCourseScores(List<DataListData.DataItem> grades) {
        CollegeCourseScoreAdapter curAdapter = getCourseAdapter();
        curAdapter.setItems(grades);
        curAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final String userId = getCurrentUserId();
        // The cache file name is built from the user id, the category id and the same tag the
        // request is given.
        String fp = CourseMessageManager.joinNonEmpty(userId, categoryId, "college_score");
        DataListData localData = Utility.readCacheFile(getActivity(), userId, fp, DataListData.class);
        // Stays 0 when there is no usable cache or no ts in it; otherwise the cached ts is sent
        // with the request.
        long ts = 0L;
        if (localData != null && localData.getCode() == 1) {
            if (localData.getTs() != null) {
                ts = localData.getTs();
            }
            showCourseScores(localData.getDatas());
        }
        ensureHandler();
        getCourseLogic().getCourseCollegeScoreList(userId, categoryId, extraUrl, "college_score", ts, true,
                new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        categoryId = args.getString("category_id");
        // A blank category id finishes the hosting activity, though the remaining arguments are
        // still read.
        if (StringUtils.isBlank(categoryId)) {
            getActivity().finish();
        }
        title = args.getString("title");
        extraUrl = args.getString("extra_url");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.orEmpty(title));
        // The list gets the shared adapter here, before onActivityCreated fills it from the cache
        // or the response.
        listView.setAdapter(getCourseAdapter());

    }
}
