/*
 * Reuses the SelectCourseFragment list screen to choose a diagnosis cause. It loads the list with
 * getSymptomTemp instead of the base request, and it hides the footer. Tapping a category with
 * status "7" opens a text editor, and the reply returns the typed text. Any other category returns
 * its id, name and status at once. mSelectedCategory holds the tapped category between the tap and
 * the editor's result.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 选择诊断类别
 */
@FragmentName("SelectDiagnoseTypeFragment")
public class SelectDiagnoseTypeFragment extends SelectCourseFragment {

    /**
     * Set on every tap and read when the editor's result returns.
     */
    private CategoryResp.Category mSelectedCategory;

    @Override
    protected int getTitleRes() {
        return R.string.leave_reason;
    }

    @Override
    protected boolean shouldShowFooter() {
        return false;
    }

    @Override
    protected void requestCategoryList(String type, long parentId, String groupNumber) {
        // The media URL is sent when available; otherwise the group number is sent. The type and
        // parentId arguments are not used.
        String url = Utility.getMediaUrl(getActivity(), getCurrentUserId(), groupNumber);
        getCourseService().getSymptomTemp(StringUtils.isEmpty(url) ? groupNumber : url, new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // Only request id 1318 is handled here; other ids go to the base class.
        if (response.getRequestInfo().getRequestId() != 1318) {
            super.onResponse(response);
            return;
        }
        CategoryResp resp = (CategoryResp) response.getData();
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        // An empty list leaves what is shown unchanged.
        List<CategoryResp.Category> categories = resp.category.getDatas();
        if (Utility.isNotEmpty(categories)) {
            applyCategories(categories);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            // 12291 is the code used when the editor is opened in onItemClick. A null "text" is
            // returned as an empty string together with the remembered category's id and status.
            if (requestCode == 12291) {
                if (mSelectedCategory == null) {
                    return;
                }
                Intent intent = new Intent();
                String text = data.getStringExtra("text");
                intent.putExtra("diagnosisCauseId", String.valueOf(mSelectedCategory.getId()));
                intent.putExtra("diagnosisCauseText", StringUtils.nullToEmpty(text));
                intent.putExtra("status", mSelectedCategory.getStatus());
                setResultAndFinish(intent);
            }
        } else {
            // Reached for non-OK results, and also for OK results that have no data.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (parent instanceof ListView) {
            // Taps on list header rows are ignored; their position minus the header count is
            // negative.
            if (pos - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }
        Object o = parent.getItemAtPosition(pos);
        if (o == null) {
            return;
        }
        CategoryResp.Category c = (CategoryResp.Category) o;
        mSelectedCategory = c;
        if ("7".equals(c.getStatus())) {// 需要输入具体原因
            Intent i = NormalActivity.createEditTextIntent(getActivity());
            // The editor is titled with the category name and hinted with the leave reason hint;
            // the other arguments are passed through unchanged.
            EditSingleText.putTextExtras(i, c.getName(), null, getString(R.string.leave_reason_hint), R.string.leave_reason_hint, null, 3, true, 32);
            i.putExtra("from_vc", fromVc);
            startActivityForResult(i, 12291);
        } else {
            Intent intent = new Intent();
            intent.putExtra("diagnosisCauseId", String.valueOf(c.getId()));
            intent.putExtra("diagnosisCauseText", StringUtils.nullToEmpty(c.getName()));
            intent.putExtra("status", c.getStatus());
            setResultAndFinish(intent);
        }
    }

}
