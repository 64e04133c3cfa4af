/*
 * Screen for naming a new column, or renaming or removing an existing one, built on the shared
 * single-text editor with a delete option. createIntent decides from the category id whether
 * removal is offered, and onCreate reads the school and category ids back. A confirmed text and
 * the delete option both send a ProjectDetailResp through CategoryRequestManager.editInsitu and
 * store the intent to return. onResponse passes that intent to setResultAndFinish when request
 * 1329 answers.
 */
package cn.soldalix.architecture.institutional_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.EditSingleTextWithDelFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.ProjectDetailResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;

/**
 * 编辑，新增栏目
 */
@FragmentName("EditColumnInfoFragment")
public class EditColumnInfoFragment extends EditSingleTextWithDelFragment {
    private String schoolId;
    private Integer categoryId;
    /**
     * Set by the last save or delete action and handed back to the caller when request 1329
     * answers.
     */
    private Intent resultIntent;

    public static Intent createIntent(Context context, Integer categoryId, String schoolId) {
        Intent intent = NormalActivityIntents.createIntent(context, EditColumnInfoFragment.class)
                .putExtra("school_id", schoolId).putExtra("category_id", categoryId);
        //when add, do not show remove;when update, show remove
        EditSingleTextWithDelFragment.putShowPushSet(intent, categoryId != null);
        return intent;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResponse(Response response) {
        int reqId = response.getRequestInfo().getRequestId();
        switch (reqId) {
            // 1329 is the answer to editInsitu from either action; other ids go to the base
            // editor.
            case 1329:
                dismissProgress();
                setResultAndFinish(resultIntent);
                break;
            default:
                super.onResponse(response);
        }
    }

    @Override
    protected void onAddOptionClick(View v) {
        super.onAddOptionClick(v);
        ensureHandler();
        ProjectDetailResp resp = new ProjectDetailResp();
        ProjectDetailResp.Project project = new ProjectDetailResp.Project();
        resp.project = project;
        // A missing key reads back as 0 in onCreate, so both null and 0 leave the id unset and the
        // request carries a project without id.
        if (categoryId != null && categoryId != 0) {
            project.id = categoryId;
        }
        // No name is set here as in returnResult; the status "d" marks the request, and the result
        // carries IS_DELETED for the caller.
        project.status = "d";
        project.schoolId = schoolId;
        CategoryRequestManager dataLoader = new CategoryRequestManager(getAppContext());
        dataLoader.editInsitu(resp, getWeakListener());
        resultIntent = new Intent();
        resultIntent.putExtra("IS_DELETED", true);
    }

    @Override
    protected void returnResult(String text) {
        ensureHandler();
        showLoadingRes(R.string.please_wait);
        ProjectDetailResp resp = new ProjectDetailResp();
        ProjectDetailResp.Project project = new ProjectDetailResp.Project();
        resp.project = project;
        if (categoryId != null && categoryId != 0) {
            project.id = categoryId;
        }
        project.schoolId = schoolId;
        project.name = text;
        CategoryRequestManager dataLoader = new CategoryRequestManager(getAppContext());
        dataLoader.editInsitu(resp, getWeakListener());
        resultIntent = new Intent();
        // The caller reads the new name from the "text" extra.
        resultIntent.putExtra("text", text);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Bundle.getInt returns 0 when the key is absent, for example when createIntent was given
        // a null categoryId.
        categoryId = bundle.getInt("category_id");
        schoolId = bundle.getString("school_id");
    }
}
