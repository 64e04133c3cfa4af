/*
 * Specializes the evaluation publishing screen for teacher reviews: saveDraft hands back no draft,
 * and categories are fetched as the teacher review list for the inherited groupNumber2, with the
 * response routed back to this fragment through a weak-reference listener.
 */
package app.evaluation.teacher;

import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("PublishEvaluateTeacherFragment")
public class PublishEvaluateTeacherFragment extends PublishEvaluateFragment {

    @Override
    protected CategoryResp saveDraft() {
        return null;
    }

    @Override
    protected void requestCategories() {
        new CategoryRequestManager(getAppContext()).getTeacherReviewList(groupNumber2, new WeakRefResponseListener(this));
    }
}
