/*
 * Shows the chapter categories of one textbook version for a group and returns the chosen chapter
 * to the caller. Setup runs in order: onCreate reads the group arguments, onViewCreated binds the
 * list view, and onActivityCreated loads the group's saved grade, subject and version. If nothing
 * is saved, the course picker opens at once. Otherwise the title is built from the saved names and
 * loadCourses shows cached chapters before asking the server for newer ones. A new version picked
 * in the course picker clears the list and reloads it, and tapping a chapter finishes with its
 * JSON under "text".
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.AddCourse;
import cn.soldalix.groups.ui.SelectExampleCourse;
import cn.soldalix.groups.ui.adapter.CategoryListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.PublishMessageFooter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SelectChapterFragment")
public class SelectChapterFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private String title;
    private String groupNumber;
    private String groupName;
    private String groupId;
    private String groupType;
    private String messageType;
    private ListView mLstView;
    private CategoryListAdapter mAdapter;
    private PublishMessageFooter mFooter;

    /**
     * Currently shown version; onActivityResult compares the picker's returned id with it to skip
     * a reload when the version did not change.
     */
    private String versionId;
    private String versionName;

    /**
     * Opens the course picker for this group; its result comes back to onActivityResult under
     * request code 24576.
     */
    private void startSelectCourse(boolean isAnim) {
        Intent intent = SelectExampleCourse.createIntent(getActivity(),"5");

        AddCourse.putTitle(getString(R.string.select_grade_title), intent);
        SelectExampleCourse.setGroupNumber(intent, groupNumber);
        // Full group details are added only on the automatic launch from onActivityCreated, not
        // when the user asks to change course.
        if(isAnim) {
            SelectExampleCourse.setGroupInfo(intent, groupId, groupNumber, groupName, groupType, messageType);
        }
        startActivityForResult(intent,24576);
    }

    /**
     * Creates the adapter lazily so that onActivityCreated, showCategories and onActivityResult
     * all share the one instance attached to the list.
     */
    private CategoryListAdapter getAdapter() {
        if(mAdapter == null) {
            mAdapter = new CategoryListAdapter(getActivity());
            mAdapter.setShowArrow(true);
        }
        return mAdapter;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_list_view, container, false);
    }

    /**
     * A null or empty list is ignored rather than clearing the adapter, so chapters already shown
     * stay visible; onActivityResult clears the adapter itself when the version changes.
     */
    public void showCategories(List<CategoryResp.Category> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        CategoryListAdapter adapter = getAdapter();
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses can arrive after the fragment is detached, when getActivity() would no longer
        // be usable.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Only request id 1286 is handled here; any other id goes to the base class.
            case 1286:
                CategoryResp cr = (CategoryResp)response.getData();
                // A missing body or a code other than 1 shows the response message and keeps the
                // current list.
                if (cr == null || cr.getCode() != 1) {
                    UIAction.showResponseMessage(SelectChapterFragment.this, getActivity(), response,0);
                    return;
                }
                showCategories(cr.getCategorys());
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    /**
     * Fills the list from the per-user cache file keyed by version, then asks for the version's
     * chapters. The cached lastUpdateTime is sent with the request, or 0 when there is no usable
     * cache.
     */
    protected void loadCourses(final String versionId,final String subjectId) {
        final String userId = getCurrentUserId();
        long lastUpdateTime = 0;
        String key = CategoryRequestManager.buildFileName(userId, null, null, null, null, versionId, null, null);
        CategoryResp cr = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, CategoryResp.class);
        List<CategoryResp.Category> list = null;
        // Only a cached response with code 1 is trusted; otherwise list stays null and
        // lastUpdateTime stays 0.
        if ((cr != null) && (cr.getCode() == 1)) {
            if (cr.getLastUpdateTime() != null) {
                lastUpdateTime = cr.getLastUpdateTime();
            }
            list = cr.getCategorys();
        }
        // Shows cached data at once, before the network request returns; a null list leaves the
        // view unchanged.
        showCategories(list);

        ensureHandler();

        CategoryRequestManager manager = new CategoryRequestManager(getActivity());
        manager.getVersionCategoryList(getCurrentUserId(), versionId, lastUpdateTime, false, null, true, new WeakRefResponseListener(this));
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needs mLstView, which onViewCreated assigns earlier in the lifecycle.
        mLstView.setAdapter(getAdapter());

        String gradeId = null;
        PushContent content = UserPrefsCache.loadPraxisInfo(getActivity(), getCurrentUserId(), groupNumber);
        // With no saved course for this group number, the user must pick one first, so the picker
        // opens and no chapters are loaded.
        if (content == null) {
            if (mFooter != null) {
                mFooter.hideWithAnimation();
            }
            startSelectCourse(true);
            return;
        } else {
            if (mFooter != null) {
                mFooter.setup(this,messageType,this.groupId,this.groupNumber,this.groupName,this.groupType,isInDualPanel(),getCurrentUserId());
            }

            if (content.getGradeId() != null) {
                gradeId = String.valueOf(content.getGradeId());
            }
            gradeName = content.getGradeName();

            if (content.getSubjectId() != null) {
                subjectId = String.valueOf(content.getSubjectId());
            } else {
                subjectId = null;
            }

            if (content.getSubjectName() != null) {
                subjectName = content.getSubjectName();
            } else {
                subjectName = null;
            }
            versionId = content.getVersionId()!=null ? String.valueOf(content.getVersionId()):null;
            versionName = content.getVersionName();

            // Names are joined with no separator, skipping empty ones, e.g. grade "Grade 7", no
            // subject, version "Ed. A" gives "Grade 7Ed. A"; this replaces the argument title set
            // in onViewCreated.
            StringBuilder buffer = new StringBuilder();
            if (!StringUtils.isEmpty(gradeName)) {
                buffer.append(gradeName);
            }
            if (!StringUtils.isEmpty(subjectName)) {
                buffer.append(subjectName);
            }
            if (!StringUtils.isEmpty(versionName)) {
                buffer.append(versionName);
            }

            UIAction.setTitleText(this, buffer.toString());

            // versionId may be null here when the saved content has no version id.
            loadCourses(versionId,subjectId);

        }
    }

    private String gradeName;
    private String subjectId;
    private String subjectName;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 24576: {
                    String newVersionId = data.getStringExtra("version_id");
                    // Picking the same version again returns early, without a reload and without
                    // calling super.
                    if (StringUtils.areEqual(newVersionId, versionId)) {
                        return;
                    }
                    versionId = newVersionId;
                    data.getStringExtra("grade_id");
                    gradeName = data.getStringExtra("grade_name");
                    subjectId = data.getStringExtra("subject_id");
                    subjectName = data.getStringExtra("subject_name");
                    versionName = data.getStringExtra("version_name");
                    StringBuilder buffer = new StringBuilder();
                    if (!StringUtils.isEmpty(gradeName)) {
                        buffer.append(gradeName);
                    }
                    if (!StringUtils.isEmpty(subjectName)) {
                        buffer.append(subjectName);
                    }
                    if (!StringUtils.isEmpty(versionName)) {
                        buffer.append(versionName);
                    }

                    UIAction.setTitleText(this, buffer.toString());

                    // The list is emptied explicitly because showCategories ignores empty input,
                    // so the old version's chapters would remain if the new version has no cached
                    // data.
                    CategoryListAdapter adapter = getAdapter();
                    adapter.setItems(new ArrayList<CategoryResp.Category>());
                    adapter.notifyDataSetChanged();

                    loadCourses(versionId,subjectId);

                    return;
                }
            }
        }else {
            // Leaving the picker with any non-OK result also finishes this screen, passing the
            // picker's data, which may be null, as the result.
            if (requestCode == 24576) {
                setResultAndFinish(data);
            }
        }
        // Reached for any non-OK result and for OK results with other request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.item || id == R.id.title_right_btn) {
            // Opened without the full group details, unlike the automatic launch.
            startSelectCourse(false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, since title, group_name and group_number are read without a
        // null check.
        Bundle args = getArguments();
        title = args.getString("title");
        groupName = args.getString("group_name");
        groupNumber = args.getString("group_number");
        // The optional keys are read only when present, so their fields stay null when absent.
        if (args.containsKey("group_id")) {
            groupId = args.getString("group_id");
        }
        if (args.containsKey("group_type")) {
            groupType = args.getString("group_type");
        }
        if (args.containsKey("message_type")) {
            messageType = args.getString("message_type");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        // Rows without an id are ignored and the screen stays open.
        if (category == null || category.getId() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("text", category.toJson());
        setResultAndFinish(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Temporary title; onActivityCreated replaces it with the course names when a saved course
        // exists.
        UIAction.setTitleText(this, StringUtils.nullToEmpty(title));
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightTitleButton(view, R.string.change_course, this);
        mLstView = (ListView) view.findViewById(R.id.list);
        mLstView.setOnItemClickListener(this);
        UIAction.setEmptyViewDefault(mLstView, getActivity(), null);
    }
}
