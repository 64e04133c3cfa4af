/*
 * Adds, renames or deletes one leave type, stored as a category of type "36" for a group. An
 * existing category arrives as JSON under json_string. Without it, the screen is in add mode, is
 * titled as an add and hides the delete button. Confirming requires a name, then fills in the
 * category's name, group, type and current user and sends it through editCategory. Deleting sends
 * a copy marked with status "d". A 1284 reply with code 1 finishes with an OK result, while other
 * codes only dismiss the progress and keep the screen open.
 */
package app.leave;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 请假类型编辑
 */
@FragmentName("LeaveTypeSettingFragment")
public class LeaveTypeSettingFragment extends TitleBarFragment {

    private EditText nameInput;

    private View deleteButton;

    /**
     * Null in add mode, set from the JSON extra in edit mode, and created on the first confirm
     * when absent.
     */
    public CategoryResp.Category category;

    public String groupNumber;

    public static final Intent createIntent(Context context, String groupNumber) {
        return createIntentWithCategory(context, groupNumber, null);
    }

    public static final Intent createIntentWithCategory(Context context, String groupNumber, CategoryResp.Category category) {
        Intent intent = TitleBarFragment.newNormalIntent(context, LeaveTypeSettingFragment.class);
        if (category != null) {
            intent.putExtra("json_string", category.toJson());
        }
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /**
     * Saving and deleting both go through editCategory; a deletion differs only in the status on
     * the category.
     */
    private void saveCategory(CategoryResp.Category category) {
        showLoadingRes(R.string.submitting_data);
        // The handler is set up before the request is sent.
        ensureHandler();
        final CategoryRequestManager manger = new CategoryRequestManager(getAppContext());
        manger.editCategory(getCurrentUserId(), "36", groupNumber, category, new WeakRefResponseListener(this));
    }


    @Override
    protected int popFragment() {
        return R.layout.leave_type_setting_fragment;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        final int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1284:
                dismissProgress();
                BaseResp r = (BaseResp) response.getData();
                // Only code 1 closes the screen.
                if (r.getCode() == 1) {
                    setResultAndFinish(new Intent());
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected void onRightImageClicked(View v, int resId) {
        String name = nameInput.getText().toString();
        if (StringUtils.isEmpty(name)) {
            showShortToast(R.string.leave_setting_input_type_hint);
            return;
        }
        // In add mode a new category is created here and kept, so a second confirm after a failed
        // save reuses the same object.
        if (category == null) {
            category = new CategoryResp.Category();
        }
        category.setName(name);
        category.setGroupId(groupNumber);
        category.setType("36");
        category.setUserId(getCurrentUserId());
        saveCategory(category);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.del_btn) {
            // The JSON round trip makes a separate copy, so the held category keeps its status if
            // the delete does not succeed. The button is visible only when category is set, so it
            // is not null here.
            CategoryResp.Category deleted = CategoryResp.Category.fromJson(category.toJson());
            deleted.setStatus("d");
            saveCategory(deleted);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        String jsonString = arguments.getString("json_string");
        // An absent or empty extra leaves category null, which means add mode.
        if (StringUtils.isNotEmpty(jsonString)) {
            category = CategoryResp.Category.fromJson(jsonString);
        }
        groupNumber = arguments.getString("group_number");
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title reads add or edit depending on whether a category came in.
        showShortToast2(category == null ? R.string.add : R.string.edit_update);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        View v = view.findViewById(R.id.edit_item);
        nameInput = (EditText) v.findViewById(R.id.edit);
        nameInput.setHint(R.string.type_name);
        if (category != null) {
            nameInput.setText(StringUtils.emptyIfNull(category.getName()));
        }
        deleteButton = view.findViewById(R.id.del_btn);
        deleteButton.setOnClickListener(this);
        // Deleting is offered only for an existing type.
        deleteButton.setVisibility(category == null ? View.GONE : View.VISIBLE);
    }
}
