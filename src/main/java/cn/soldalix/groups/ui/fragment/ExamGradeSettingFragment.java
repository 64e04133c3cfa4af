/*
 * Shows a group's exam grade settings as a list and lets the user open each one for editing. When
 * the activity is created, it first fills the list from a cached GradeSettingsResp if one exists,
 * and then always asks the server. A reply to request 1307 with code 1 replaces the rows, and any
 * other reply shows the server message. Tapping a setting starts an editor for result with request
 * code 1, and an OK result with data triggers a fresh query so the list reflects the edit. The
 * group number and message type from the arguments scope both the cache lookup and every query.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.GradeSettingsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("ExamGradeSettingFragment")
public class ExamGradeSettingFragment extends BaseListFragment2<GradeSettingsResp.GradeSetting> {

    private String groupNumber;
    private String messageType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Arguments are required; a fragment created without them fails here.
        groupNumber = arguments.getString("group_number");
        messageType = arguments.getString("message_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called on start and again after a returned edit; the reply comes back to handleResponse as
     * request 1307.
     */
    private void requestGrades() {
        ensureHandler();
        CategoryRequestManager examManager = new CategoryRequestManager(getActivity().getApplicationContext());
        examManager.queryExamGradeSetting(getCurrentUserId(), groupNumber, messageType,
                "exam_grade_cache", true, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The file name is built from the same user, group, message type and cache key that
        // requestGrades passes, with the unused parts left empty, so the cached copy matches this
        // list.
        String newFileName = CategoryRequestManager.buildFileName(getCurrentUserId(), groupNumber, "", "exam_grade_cache", "",
                "", "", messageType);
        GradeSettingsResp cachedResp = Utility.readCacheFile(getActivity(), getCurrentUserId(),
                newFileName, GradeSettingsResp.class);
        // The cache only gives a quick first view; the server request below runs whether or not a
        // cached copy was found.
        if (null != cachedResp) {
            showGrades(cachedResp);
        }

        requestGrades();
    }

    private void showGrades(GradeSettingsResp gradeSettings) {
        PrefItemAdapter2<GradeSettingsResp.GradeSetting> adapter = getAdapter();
        // Replaces the whole source with the response's settings rather than appending to it.
        adapter.setSource(gradeSettings.getSettings());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected PrefItemAdapter2<GradeSettingsResp.GradeSetting> getAdapter() {
        // Created once on first use with the row text provider; later calls return the same
        // adapter, so showGrades only swaps its source.
        if (null == adapter) {
            adapter = new PrefItemAdapter2<>(getActivity(), getItemLayoutRes(), true);
            adapter.setSource(new ItemTextProvider());
        }
        return adapter;
    }

    @Override
    protected int getTitleResId() {
        return R.string.exam_score_grade_set;
    }

    @Override
    protected String getItemTitle(GradeSettingsResp.GradeSetting data) {
        // Null grade names and extensions go through StringUtils.orEmpty instead of reaching the
        // row as null.
        return StringUtils.orEmpty(data.getGradeName());
    }

    @Override
    protected String getItemValue(GradeSettingsResp.GradeSetting data) {
        return StringUtils.orEmpty(data.getExtension());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int headerCount = ((ListView) parent).getHeaderViewsCount();
            // Positions include list headers: with one header, position 0 is the header and
            // returns here, while position 1 is the first setting.
            if (position - headerCount < 0) {
                return;
            }
        }
        Object item = parent.getItemAtPosition(position);
        if (null == item) {
            return;
        }
        GradeSettingsResp.GradeSetting gradeSetting = (GradeSettingsResp.GradeSetting) item;
        String grade = gradeSetting.getGrade();
        String gradeName = gradeSetting.getGradeName();
        // Settings that lack either a grade or a grade name are not opened.
        if (!StringUtils.isEmpty(grade) && !StringUtils.isEmpty(gradeName)) {
            startActivityForResult(NormalActivity.createExamGradeIntent(getActivity(), gradeName, grade, groupNumber, messageType), 1);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1307: { // exam grade settings query
                GradeSettingsResp settingsResp = (GradeSettingsResp) response.getData();
                if (settingsResp != null && settingsResp.getCode() == 1) {
                    showGrades(settingsResp);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            default: {
                super.handleResponse(response);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Cancelled results, and OK ones without data, go to the superclass unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1: {
                // The editor saved a change, so the list is queried again.
                requestGrades();
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
