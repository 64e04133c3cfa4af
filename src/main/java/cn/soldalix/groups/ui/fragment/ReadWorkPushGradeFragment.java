/*
 * Lets the user tick reading-homework grades for a group and returns the chosen ids and names to
 * the caller. Ids selected earlier come in through the "push_set_grade_id" argument, and
 * selectedIds is the list that GradeAdapter, toggleGrade and the OK button all read and change.
 * The grades are shown from the cache first and then from the server's 7684 response via
 * showGrades. Tapping a row flips the grade's check state, and the OK button builds the result
 * from gradeItems in their list order.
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.ReadCourseService;
import cn.soldalix.groups.logic.transport.data.ReadCourseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckBoxView;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读作业关联年级
 */
@FragmentName("ReadInfoGradeSettingFragment")
public class ReadWorkPushGradeFragment extends PrefListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private String groupNumber;
    /**
     * Created lazily by getGradeAdapter, so onViewCreated and showGrades share the same instance.
     */
    private GradeAdapter gradeAdapter;
    /**
     * The latest grade list shown; the OK button does nothing while it is null or empty.
     */
    private List<ReadCourseResp.GradeItem> gradeItems;
    /**
     * Null when the caller passed no "push_set_grade_id"; then toggles change only each item's
     * check state, and the result carries a null id list.
     */
    private ArrayList<String> selectedIds;//选中的

    private GradeAdapter getGradeAdapter() {
        if (gradeAdapter == null) {
            gradeAdapter = new GradeAdapter(getActivity());
        }
        return gradeAdapter;
    }

    /**
     * A response with no grade list returns early and leaves the grades already on screen.
     */
    private void showGrades(ReadCourseResp resp) {
        List<ReadCourseResp.GradeItem> l = resp.getGradeItems();
        if (l == null) {
            return;
        }
        GradeAdapter adapter = getGradeAdapter();
        adapter.setItems(resp.getGradeItems());
        adapter.notifyDataSetChanged();
        gradeItems = resp.getGradeItems();
    }

    /**
     * The check state of the item and its presence in selectedIds are changed together, and the
     * contains checks stop an id from being added twice or removed when absent.
     */
    protected void toggleGrade(ReadCourseResp.GradeItem gradeItem) {
        if (gradeItem.getCheckState() != null && Constants.ToggleFlag.ENABLED.equals(gradeItem.getCheckState())) {
            gradeItem.setCheckState(Constants.ToggleFlag.DISABLED);
            if (selectedIds != null && gradeItem.getId() != null && selectedIds.contains(gradeItem.getId())) {
                selectedIds.remove(gradeItem.getId());
            }
        } else {
            gradeItem.setCheckState(Constants.ToggleFlag.ENABLED);
            if (selectedIds != null && gradeItem.getId() != null && !selectedIds.contains(gradeItem.getId())) {
                selectedIds.add(gradeItem.getId());
            }
        }
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // On failure the server message is shown and any cached grades stay visible.
        if (requestId == 7684) {
            ReadCourseResp d = (ReadCourseResp) response.getData();
            if (d == null || d.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            showGrades(d);
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The cache key uses the same "read_course_grade" category that the load request below
        // passes.
        String key = ReadCourseService.buildFileKey(userId, "read_course_grade", null, groupNumber, "");
        ReadCourseResp response = Utility.readCacheFile(getActivity(), userId, key, ReadCourseResp.class);
        if (response != null && response.getCode() == 1) {
            showGrades(response);
        }
        ensureHandler();
        // Runs even when the cache was valid, so the server list replaces the cached one.
        new ReadCourseService(getActivity().getApplicationContext()).loadReadCourseGradeList(userId, groupNumber, "read_course_grade", true, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.title_right_img_btn: {
                if (gradeItems == null || gradeItems.isEmpty()) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                // Names are joined in gradeItems order, not selection order, and each name is
                // followed by the punctuation string; grades whose names are empty are left out.
                for (ReadCourseResp.GradeItem gradeItem : gradeItems) {
                    if (selectedIds != null && !selectedIds.isEmpty() && selectedIds.contains(gradeItem.getId())) {
                        String gradeName = gradeItem.getName();
                        if (!StringUtils.isEmpty(gradeName)) {
                            sb.append(gradeName).append(getString(R.string.punctuation_format_string));
                        }
                    }
                }
                Intent intent = new Intent();
                if (!StringUtils.isEmpty(sb.toString()) && sb.length() > 0) {
                    // Drops the final character of the joined text, removing a one-character
                    // separator after the last name; when no names were added, no name extra is
                    // sent at all.
                    sb.deleteCharAt(sb.length() - 1);
                    intent.putExtra("push_set_grade_name", sb.toString());
                }
                // The ids are always returned, even when the list is empty or null.
                intent.putStringArrayListExtra("push_set_grade_id", selectedIds);
                setResultAndFinish(intent);
            }
            break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        groupNumber = arg.getString("group_number");
        // Kept only when the key is present, so selectedIds stays null otherwise.
        if (arg.containsKey("push_set_grade_id")) {
            selectedIds = arg.getStringArrayList("push_set_grade_id");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // A negative offset points at a list header, which has no grade.
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }
        ReadCourseResp.GradeItem gradeItem = (ReadCourseResp.GradeItem) parent.getItemAtPosition(position);
        if (gradeItem == null) {
            return;
        }
        toggleGrade(gradeItem);
        // Redraws the list so the checkbox follows the new check state.
        getGradeAdapter().notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.selce_read_work_push_grade);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // listView comes from PrefListFragment; this fragment handles the row taps and supplies
        // the adapter.
        listView.setOnItemClickListener(this);
        listView.setAdapter(getGradeAdapter());
    }

    /**
     * Shows each grade as a row with a checkbox; dividers are turned off in the constructor, and
     * every row has the same view type.
     */
    private class GradeAdapter extends DividerListAdapter {
        private LayoutInflater inflater;

        public GradeAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            setDividersEnabled(false);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
            if (viewType == 1) {
                GridItemViews.CategoryViewHolder holder;
                if (convertView == null) {
                    // Rows are inflated once and then reused through the tag holder; the group
                    // view is linked to its checkbox through setCheckableChild.
                    convertView = inflater.inflate(R.layout.select_list_item, parent, false);
                    holder = new GridItemViews.CategoryViewHolder();
                    holder.groupView = convertView.findViewById(R.id.group);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    holder.textView = (TextView) convertView.findViewById(R.id.text);
                    ((CheckBoxView.CheckableChild) holder.groupView).setCheckableChild(holder.checkBox);
                    convertView.setTag(holder);
                } else {
                    holder = (GridItemViews.CategoryViewHolder) convertView.getTag();
                }
                ReadCourseResp.GradeItem t = (ReadCourseResp.GradeItem) getItem(position);
                if (t != null) {
                    // Any item whose id is in selectedIds is forced to the checked state, so
                    // selections from the arguments show on first draw; this only ever sets the
                    // state and never clears it.
                    if (selectedIds != null && t.getId() != null && selectedIds.contains(t.getId())) {
                        t.setCheckState(Constants.ToggleFlag.ENABLED);
                    }
                    if (t.getCheckState() != null && Constants.ToggleFlag.ENABLED.equals(t.getCheckState())) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                    holder.textView.setText(StringUtils.nullToEmpty(t.getName()));
                }
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // Always returns 1, so getItemView fills every row.
            return 1;
        }
    }
}
