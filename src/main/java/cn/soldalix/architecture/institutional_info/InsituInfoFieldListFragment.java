/*
 * Lists the custom fields of one project, requested by project id, and in select mode lets the
 * user add a field, open an existing one, or rename or delete the whole column. The selectType
 * flag, read once from the "select_type" argument, controls the add row, item arrows, item taps
 * and the right title button. Child screens are started with request codes 1 to 3. The field
 * screens reload the list when they return. The column editor either finishes this screen when the
 * column was deleted, or updates the title and sets columnEdited so that going back returns a
 * result.
 */
package cn.soldalix.architecture.institutional_info;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ProjectDetailResp;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 项目详情 - 自定义字段
 */
@FragmentName("InsituInfoFieldListFragment")
public class InsituInfoFieldListFragment extends InputInsituInfoFragment {

    /**
     * Set once the column name has been changed in the editor; from then on the back button
     * finishes with a result instead of taking the default path.
     */
    private boolean columnEdited;
    /**
     * When false the list is read-only: there is no add row, arrows are hidden, item taps are
     * ignored and there is no edit button.
     */
    private boolean selectType;

    @Override
    protected void requestParams() {
        // Capacity 1 because only projectId is sent; id is the project id held by the superclass.
        Map<String, String> params = new HashMap<>(1);
        params.put("projectId", String.valueOf(id));
        dataLogic.getSchoolColumnItemsList(params, getCurrentUserId(), getWeakListener());
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    @Override
    protected void onItemsEmpty() {
        addSectionTitle();
    }

    @Override
    protected void onItemTypeSelected(ProjectDetailResp.ProjectItem item) {
        // Outside select mode tapping a field does nothing.
        if (!selectType) {
            return;
        }
        // The tapped item goes to the same add-field screen that addField uses, serialized as
        // JSON, where addField passes null instead.
        Intent intent = AddNewFieldFragment.createIntent(getActivity(), parentId, id,
                GsonUtil.getGson().toJson(item));
        // Request code 3; the list is fetched again whatever the result code.
        startActivityWithCallback(intent, 3,new BaseFragment.ResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                requestParams();
            }
        });
    }

    @Override
    protected void onRightTextClicked(View view, int id) {
        super.onRightTextClicked(view, id);

        // this.id is needed here because the id parameter hides the project id field.
        Intent intent = EditColumnInfoFragment.createIntent(getActivity(), this.id, parentId);
        EditSingleText.putTextExtras(intent, getString(R.string.edit_column), name,
                getString(R.string.edit_column), 0,
                getStringWithArg(R.string.hint_input_what, R.string.edit_column),
                1, false, 16);
        startActivityWithCallback(intent,1, new BaseFragment.ResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                // A deleted column leaves nothing to show, so this screen finishes at once with an
                // empty result.
                if (data.getBooleanExtra("IS_DELETED", false)) {
                    setResultAndFinish(new Intent());
                    return;
                }
                // Otherwise the returned name becomes the title and the edit is recorded for
                // onLeftButtonClicked.
                String text = data.getStringExtra("text");
                UIAction.setTitleText(InsituInfoFieldListFragment.this,text);
                columnEdited = true;
            }
        });
    }

    @Override
    protected void onLeftButtonClicked(View v, int id) {
        if (columnEdited) {
            setResultAndFinish(new Intent());
        } else {
            super.onLeftButtonClicked(v, id);
        }
    }

    @Override
    protected void onItemViewAdded(View v) {
        View arrowView = v.findViewById(R.id.arrow);
        // Rows cannot be opened outside select mode, so their arrows are hidden.
        if (!selectType) {
            ViewUtil.hideIfVisible(arrowView);
        }
    }

    @Override
    public void onClick(View v) {
        // This local id hides the project id field inside this method.
        int id = v.getId();
        // R.id.custom_id is set on the add row by addSectionTitle; every other click goes to the
        // superclass.
        if (id == R.id.custom_id) {
            addField();
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; a missing flag reads as false.
        selectType = getArguments().getBoolean("select_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The superclass's date picker is not used on this screen.
        ViewUtil.hideIfVisible(datePicker);
        View v = view.findViewById(R.id.title_right_img_btn);
        // The right image button is hidden; in select mode a text button for editing the column
        // replaces it and leads to onRightTextClicked.
        ViewUtil.hideIfVisible(v);
        if (selectType) {
            UIAction.setRightTitleButton(view, R.string.edit_column, this);
        }
    }

    @Override
    protected void onPostActivityCreated() {
        // If obtainHelper returns a response for the project id and "1", its items are shown right
        // away.
        ProjectDetailResp resp = obtainHelper(ProjectDetailResp.class,new String[]{String.valueOf(id),"1"});
        if (resp != null) {
            showItems(resp);
        }
    }

    private void addField() {
        // A null item opens the screen for a new field; request code 2 reloads the list on return.
        Intent intent = AddNewFieldFragment.createIntent(getActivity(), parentId, id, null);
        startActivityWithCallback(intent,2, new BaseFragment.ResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                requestParams();
            }
        });
    }

    @Override
    protected void addSectionTitle() {
        // The add row exists only in select mode; onItemsEmpty also calls this, so it is the only
        // row when there are no fields.
        if (selectType) {
            View add = addItemView(R.layout.pref_item_add_with_img);
            add.setId(R.id.custom_id);
            TextView key = (TextView) add.findViewById(R.id.key);
            key.setText(R.string.add_field);
            add.setOnClickListener(this);
            View arrow = add.findViewById(R.id.arrow);
            arrow.setVisibility(View.GONE);
        }
    }
}
