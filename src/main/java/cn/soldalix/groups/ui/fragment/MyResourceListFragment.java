/*
 * Lists the user's resource categories for a chosen course. With resourceModel "2" the list is
 * keyed on a version id, and with "1" it is keyed on a subject id. When the needed key is missing,
 * nothing loads and a SelectExampleCourse picker opens with request code 24576. Its result stores
 * the new ids, rebuilds the subtitle and loads the categories. Cancelling the picker while the key
 * is still empty closes the fragment, and the title bar's right button reopens the picker at any
 * time.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.AddCourse;
import cn.soldalix.groups.ui.SelectExampleCourse;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("MyResourceListFragment")
public class MyResourceListFragment extends ResourceChapterFragment implements View.OnClickListener {

    private String subTitle;

    /**
     * Skips the parent's load while the id the current model needs is empty. Models other than "1"
     * and "2" always pass straight through to the parent.
     */
    @Override
    protected void loadCategories(String versionId, String subjectId) {
        if (("2".equals(resourceModel) && StringUtils.isEmpty(versionId))
                ||
                ("1".equals(resourceModel) && StringUtils.isEmpty(subjectId))) {
            return;
        }
        super.loadCategories(versionId, subjectId);
    }

    @Override
    protected void forwardResult(Intent intent) {
        // Returns the picked resource to the calling activity and closes, without calling the
        // parent's version.
        setResultAndFinish(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Nothing selected yet: let the user pick one first
        if (("2".equals(resourceModel) && StringUtils.isEmpty(versionId))
                ||
                ("1".equals(resourceModel) && StringUtils.isEmpty(subjectId))) {
            registerResourceBroadcast();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result can arrive after the fragment is detached, and then it is ignored.
        if (!isAdded()) {
            return;
        }

        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 24576:
                    String versionId = data.getStringExtra("version_id");
                    String subjectId = data.getStringExtra("subject_id");
                    // For model "2", an unchanged version means there is nothing to reload.
                    if (StringUtils.isEqual(versionId, this.versionId) && "2".equals(resourceModel)) {
                        return;
                    }
                    // Any other model keys on the subject, so an unchanged subject returns here.
                    if (StringUtils.isEqual(subjectId, this.subjectId) && !"2".equals(resourceModel)) {
                        return;
                    }

                    this.versionId = versionId;

                    String versionName = data.getStringExtra("version_name");
                    String gradeName = data.getStringExtra("grade_name");
                    this.subjectId = data.getStringExtra("subject_id");
                    String subjectName = data.getStringExtra("subject_name");
                    // The subtitle joins grade, subject and version with no separator and skips
                    // empty parts. For example, grade "G7", no subject and version "V2" give
                    // "G7V2".
                    StringBuilder sb = new StringBuilder();
                    if (!StringUtils.isEmpty(gradeName)) {
                        sb.append(gradeName);
                    }
                    if (!StringUtils.isEmpty(subjectName)) {
                        sb.append(subjectName);
                    }
                    if (!StringUtils.isEmpty(versionName)) {
                        sb.append(versionName);
                    }
                    UIAction.setSubTitleText(this, StringUtils.emptyIfNull(sb.toString()));
                    // Uses the ids just read from the result, so loadCategories still returns
                    // early if the one the model needs came back empty.
                    loadCategories(versionId, subjectId);
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            // The picker was cancelled: if the required id is still empty there is nothing to
            // list, so the screen closes.
            if (requestCode == 24576) {
                if (StringUtils.isEmpty(versionId) && "2".equals(resourceModel)
                        || StringUtils.isEmpty(subjectId) && "1".equals(resourceModel)) {
                    finishCurrent();
                }
            }
            // Unlike the OK path, every non-OK result, 24576 included, also reaches the parent.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            registerResourceBroadcast();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an arguments bundle. A missing "sub_title" gives null, which emptyIfNull later
        // turns into an empty subtitle.
        subTitle = getArguments().getString("sub_title");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(subTitle));

        // The right button's label matches what the picker will ask for. Models other than "1" and
        // "2" get no right button.
        if ("2".equals(resourceModel)) {
            UIAction.setRightTitleButton(view, R.string.change_course, this);
        } else if ("1".equals(resourceModel)) {
            UIAction.setRightTitleButton(view, R.string.change_language_points, this);
        }
        // Only types "6" and "3" replace the title; any other type keeps whatever title the parent
        // set.
        if ("6".equals(type)) {
            UIAction.setTitleRes(this, R.string.from_my_resource_title);
        } else if ("3".equals(type)) {
            UIAction.setTitleRes(this, R.string.from_my_praxis_lib);
        }
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.pref_sub_list_view;
    }

    /**
     * Opens the picker in the mode and with the title matching the current model, passing the
     * group number along. The reply comes back to onActivityResult under request code 24576.
     */
    public void registerResourceBroadcast() {
        Intent intent = null;
        if ("2".equals(resourceModel)) {
            intent = SelectExampleCourse.createIntent(getActivity(), "5");
            AddCourse.putTitle(getString(R.string.select_grade_title), intent);
        } else if ("1".equals(resourceModel)){
            intent = SelectExampleCourse.createIntent(getActivity(), "47");
            AddCourse.putTitle(getString(R.string.select_period_title), intent);
        }
        SelectExampleCourse.setGroupNumber(intent, mGroupNumber);
        startActivityForResult(intent, 24576);
    }
}
