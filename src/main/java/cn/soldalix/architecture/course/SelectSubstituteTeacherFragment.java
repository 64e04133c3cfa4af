/*
 * Lets the user pick a substitute teacher for a course slot and returns the choice to the caller.
 * start launches this screen for a result with an id, a date range and an optional subject id, and
 * on activity creation these are sent as a substitute-teacher query. The answer either fills the
 * list or shows an empty message. Tapping an entry asks for confirmation before the entry is sent
 * back under select_course_substitution_user.
 */
package cn.soldalix.architecture.course;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TimeTableManager;
import cn.soldalix.groups.logic.transport.data.SubstitutionCourseUserResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SelectSubstituteTeacherFragment")
public class SelectSubstituteTeacherFragment extends KvRecycleViewFragment<SubstitutionCourseUserResp.User> {

    /**
     * The extra keys match the autowired field names below. subjectId may be null, and it is also
     * written onto the returned user as courseId.
     */
    public static void start(@NonNull Fragment fragment, int requestCode,String id, String startDate, String endate, @Nullable String subjectId) {
        Activity parent = fragment.getActivity();
        Intent intent = TitleBarFragment.newNormalIntent(parent, SelectSubstituteTeacherFragment.class);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endate);
        intent.putExtra("id", id);
        intent.putExtra("subject_id", subjectId);
        fragment.startActivityForResult(intent, requestCode);
    }

    @SimpleAutowire("startDate")
    private String mStartDate;
    @SimpleAutowire("endDate")
    private String mEndDate;
    @SimpleAutowire("id")
    private String mId;
    @SimpleAutowire("subject_id")
    private String mSubjectId;
    /**
     * Holds the last confirmation dialog built by showConfirmDialog.
     */
    private MessageDialog dialog;

    private void showConfirmDialog(final SubstitutionCourseUserResp.User item) {
        dialog = UIAction.createCommonDialog(getActivity());
        dialog.setMaxProgress(R.string.take_course_confirm_msg);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The user object is changed in place before it is returned, so the caller
                // receives the subject id as courseId.
                item.courseId = mSubjectId;
                Intent intent = new Intent();
                intent.putExtra("select_course_substitution_user", item);
                setResultAndFinish(intent);
            }
        });
        // Cancel has no listener, so no result is set from it.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
        dialog.show();
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, SubstitutionCourseUserResp.User item) {
        super.convertItem(holder, item);
        // Each row shows only the name, with null shown as empty text.
        holder.setText(R.id.key, StringUtil.nullToEmpty(item.name));
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 15877: {
                dismissProgress();
                SubstitutionCourseUserResp resp = (SubstitutionCourseUserResp) response.getData();
                ArrayList<SubstitutionCourseUserResp.User> datas = resp.datas;
                // With no candidates, the adapter's empty view is made visible and its text is set
                // to the no-substitute message.
                if (Utility.isEmpty(datas)) {
                    updateEmptyView();
                    View emptyView = adapter.getEmptyView();
                    ViewUtil.setVisibleIfHidden(emptyView.findViewById(R.id.empty_view));
                    TextView emptyText = emptyView.findViewById(R.id.empty_text);
                    emptyText.setText(R.string.substitute_teacher_empty_toast);
                } else {
                    // A non-empty list replaces the adapter data.
                    adapter.setNewData(datas);
                }
            }
            break;
            default: {
                super.handleResponse(response);
            }
            break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIAction.setTitleRes(this, R.string.title_select_substitute_teacher);
        // The loading indicator is dismissed when the candidate response arrives.
        showLoadingRes(R.string.loading_data);
        ensureHandler();
        TimeTableManager manager = new TimeTableManager(getAppContext());
        // The date range, the id and the subject id come from the intent extras set in start.
        manager.getSubstitutionTeachers(getCurrentUserId(), mId, mStartDate, mEndDate, mSubjectId, new WeakRefResponseListener<>(this));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // The tapped item is read from this fragment's own adapter at the clicked position.
        List<SubstitutionCourseUserResp.User> data = this.adapter.getData();
        SubstitutionCourseUserResp.User item = data.get(position);
        showConfirmDialog(item);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

}
