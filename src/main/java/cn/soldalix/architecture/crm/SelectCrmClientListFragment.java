/*
 * Reuses the client list as a picker: tapping a client returns its id, number and name, and the
 * title's "don't select" button finishes with no data.
 */
package cn.soldalix.architecture.crm;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * 选择客户列表
 */
@FragmentName("SelectCRMClientListFragment")
public class SelectCrmClientListFragment extends CrmClientListFragment {

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right_btn) {
            // Finishes with a null intent, unlike a client tap, which returns data.
            setResultAndFinish(null);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CrmClientListFragment.ClientListLoader.ClientItem clientItem = (CrmClientListFragment.ClientListLoader.ClientItem) parent.getItemAtPosition(position);
        // A null item is ignored.
        if (clientItem == null) {
            return;
        }

        Intent data = new Intent();
        // The caller reads the chosen client from the "group_id", "group_number" and "group_name"
        // extras.
        data.putExtra("group_id", clientItem.getId());
        data.putExtra("group_number", clientItem.getNumber());
        data.putExtra("group_name", clientItem.getName());

        setResultAndFinish(data);
    }

    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.select_client_title);
        // The inherited image button is hidden and replaced by the text button, which onClick
        // handles.
        view.findViewById(R.id.title_right_img_btn).setVisibility(View.GONE);
        UIAction.setRightTitleButton(view, R.string.dont_select, this);
    }
}
