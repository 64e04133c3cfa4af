/*
 * Lists a fragment's student relations as tappable rows and opens a web page for the tapped
 * student. bindRelations stores the hosting fragment, moves the current rows into a reuse pool,
 * and fills one row per relation, taking pooled rows before it inflates new ones. Each row carries
 * its relation as a tag. onClick reads that tag to build the page URL and the intent extras, then
 * starts the page through the stored fragment. An optional listener is told about freshly inflated
 * rows and about each page launch.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户设置基本信息View
 */
public class ParentBaseInfoView extends LinearLayout implements View.OnClickListener {

    /**
     * Fragment that onClick uses to start activities. bindRelations sets it, so there is no host
     * for clicks that come before the first bind.
     */
    private BaseFragment host;
    private String groupId;
    private String userType;
    private String userId;
    /**
     * Rows detached by recycleChildViews, waiting to be reused in the order they were removed.
     */
    private ArrayList<View> recycleChildViews;
    private OnSelectListener selectListener;

    public ParentBaseInfoView(Context context) {
        super(context);
    }

    public ParentBaseInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParentBaseInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ParentBaseInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Always takes the first child, so the pool keeps the rows in their on-screen order. The pool
     * list is created on first use.
     */
    private void recycleChildViews() {
        while (getChildCount() > 0) {
            View view = getChildAt(0);
            removeViewAt(0);
            if (recycleChildViews == null) {
                recycleChildViews = new ArrayList<>();
            }
            recycleChildViews.add(view);
        }
    }

    private void addStudentItem(GroupRelationInfo relation, boolean isLast) {
        if (relation == null) {
            return;
        }
        // Reuses the oldest pooled row if there is one. Only a newly inflated row is reported to
        // onItemSelected, so a listener sees each row object once, even across rebinds.
        View view = null;
        if (recycleChildViews != null && !recycleChildViews.isEmpty()) {
            view = recycleChildViews.remove(0);
        }

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.pref_item_img_key_a, this, false);

            if (selectListener != null) {
                selectListener.onItemSelected(view);
            }
        }
        View item = view.findViewById(R.id.item);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.ic_document_student);
        TextView keyTextView = (TextView) view.findViewById(R.id.key);
        keyTextView.setText(R.string.user_base_info_student_record);
        TextView valueTextView = (TextView) view.findViewById(R.id.value);
        valueTextView.setText(StringUtils.nullToEmpty(relation.getName()));
        item.setOnClickListener(this);
        // The tag is what onClick reads back to find which student was tapped.
        item.setTag(relation);
        addView(view);

    }

    /**
     * A null or empty list only hides the view. Rows from an earlier bind stay attached but are
     * not shown.
     */
    public void bindRelations(BaseFragment fragment, List<GroupRelationInfo> relations) {
        this.host = fragment;
        if (relations != null && !relations.isEmpty()) {
            setVisibility(VISIBLE);
            recycleChildViews();
            int i = 0;
            boolean last;
            for (GroupRelationInfo info : relations) {
                last = (i == relations.size() - 1);
                addStudentItem(info, last);
                i++;
            }
        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item) {
            GroupRelationInfo info = (GroupRelationInfo) v.getTag();
            // A row whose relation has no user id does nothing when tapped.
            if (info != null && !StringUtils.isEmpty(info.getUserId())) {
                String extension = info.getExtension();
                // Example: user id "42" with extension "7" gives base + "?studentId=42&year=7". An
                // empty extension leaves just "?studentId=42".
                String base = ApiUrls.buildUrl(ApiUrls.yearbookUrl);
                StringBuilder sb = new StringBuilder();
                sb.append(base);
                if (!StringUtils.isEmpty(info.getUserId())) {
                    sb.append("?studentId=");
                    sb.append(info.getUserId());
                }
                if (!StringUtils.isEmpty(extension)) {
                    sb.append("&year=");
                    sb.append(extension);
                }
                Intent intent = ViewWebPage.newIntent(getContext(), info.getName(), sb.toString());
                ViewWebPage.putStudentId(intent, info.getUserId());
                if (!StringUtils.isEmpty(extension)) {
                    ViewWebPage.putYear(intent, extension);
                }
                ViewWebPage.putStudentRecord(intent, true);
                // Only the first school in the list is passed on, as a string under "school_id".
                if (Utility.isNotEmpty(info.schools)) {
                    GroupRelationInfo.School school = info.schools.get(0);
                    if (school != null) {
                        intent.putExtra("school_id", String.valueOf(school.id));
                    }
                }
                host.startActivity(intent);
                // Called only after a page was actually started.
                if (selectListener != null) {
                    selectListener.onItemActionDone(v);
                }
            }

        } else if (R.id.custom_id == id) {
            // Stores userId, groupId and userType in the app preferences before the teacher info
            // screen is opened from the host fragment's activity.
            AppPrefs.saveTeacherInfo(getContext(), userId, groupId, userType);
            host.startActivity(NormalActivity.newTeacherInfoIntent(host.getActivity()));
        }
    }

    public void setSelectListener(OnSelectListener list) {
        selectListener = list;
    }

    public void setShowLastDivider(boolean show) {

    }

    public interface OnSelectListener {
        void onItemSelected(View item);

        void onItemActionDone(View item);
    }
}
