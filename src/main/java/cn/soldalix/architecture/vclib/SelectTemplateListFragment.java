/*
 * Template list used for picking. It adds a non-selectable header row labelled with the
 * vc_not_open_evaluation string, and a click on a view with id item ends the screen with an empty
 * result. newIntent builds the launching intent with the group id, group number and message type
 * extras, then passes it through NormalActivity.prepareIntent.
 */
package cn.soldalix.architecture.vclib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.TemplateListFragment;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 选择模板界面
 */
@FragmentName("SelectTemplateListFragment")
public class SelectTemplateListFragment extends TemplateListFragment {

    public static Intent newIntent(Context context, String groupId, String groupNumber, String messageType) {
        Intent matter = NormalActivity.createIntent(context, SelectTemplateListFragment.class);
        matter.putExtra("group_id", groupId);
        matter.putExtra("group_number", groupNumber);
        matter.putExtra("message_type", messageType);
        NormalActivity.prepareIntent(matter);
        return matter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item: {
                // The result intent carries no extras, so the caller only receives the result
                // itself.
                setResultAndFinish(new Intent());
            }
            break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public String popFragment() {
        return "vc_lib_template_list";
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listview = getListView();
        // The header is inflated against the list but not attached, so addHeaderView below can add
        // it.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item, listview, false);
        TextView textView = (TextView) headerView.findViewById(R.id.key);
        textView.setText(cn.soldalix.groups.R.string.vc_not_open_evaluation);
        headerView.setOnClickListener(this);
        // Passing false for isSelectable keeps the list from treating the header as an item; the
        // header's own click listener sends taps to onClick.
        getListView().addHeaderView(headerView, null, false);
    }
}
