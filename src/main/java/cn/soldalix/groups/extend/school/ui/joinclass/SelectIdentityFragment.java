/*
 * Presents a single-choice list of three fixed identities and returns the one the user taps to the
 * caller. The current identity comes in through the "type" argument. The checkable adapter asks
 * this fragment, as its item provider, for each row's text and checked state, so the row whose
 * value equals that argument shows as checked. A tap sends the chosen item's value back in the
 * "text" extra and finishes the screen.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.CheckableListAdapter;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;

/**
 * 选择身份
 */
@FragmentName("SelectIdentityFragment")
public class SelectIdentityFragment extends PrefListFragment implements CheckableListAdapter.ItemProvider<SelectIdentityFragment.IdentityItem> {

    /**
     * Value of the current identity, read from the "type" argument; null if the argument is
     * absent, in which case no row matches and none is checked.
     */
    private String type;
    private CheckableListAdapter<IdentityItem> adapter;

    @Override
    public CharSequence getItemText(IdentityItem object) {
        return StringUtils.emptyIfNull(object.getLabel());
    }

    /**
     * Compares values rather than labels, so the check mark follows the "type" argument whatever
     * the localized label text is.
     */
    @Override
    public boolean isItemChecked(IdentityItem object) {
        return object != null && StringUtils.isEqual(object.getValue(), type);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        type = bundle.getString("type");
        // Each row pairs a fixed value ("2", "3" or "4") with a localized label; the list order
        // here is the on-screen order.
        ArrayList<IdentityItem> identitys = new ArrayList<>();
        IdentityItem teacher = new IdentityItem();
        teacher.setValue("2");
        teacher.setLabel(getString(R.string.identity_teacher));
        identitys.add(teacher);
        IdentityItem parent = new IdentityItem();
        parent.setValue("3");
        parent.setLabel(getString(R.string.identity_parent));
        identitys.add(parent);
        IdentityItem student = new IdentityItem();
        student.setValue("4");
        student.setLabel(getString(R.string.identity_student));
        identitys.add(student);
        // Adapter is built in onActivityCreated, after onViewCreated has set up the list view, so
        // listView is ready to receive it.
        adapter = new CheckableListAdapter<>(getActivity(), R.layout.select_list_item, false);
        adapter.setData(identitys);
        adapter.setItemProvider(this);
        adapter.setShowCheckbox(true);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row's item comes straight from the adapter; a null item ends the handler
        // without setting a result.
        IdentityItem identityItem = (IdentityItem) parent.getItemAtPosition(position);
        if (identityItem == null) {
            return;
        }

        Intent data = new Intent();
        // Only the value is returned, under the "text" key; a caller needing the label must map
        // the value back itself.
        data.putExtra("text",identityItem.getValue());
        setResultAndFinish(data);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Single-choice mode lets the list show at most one checked row at a time.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    protected int getTitleResId() {
        return R.string.select_role_title;
    }

    /**
     * Plain value/label pair for one row; value is what the caller receives and what isItemChecked
     * matches against "type".
     */
    class IdentityItem {
        String value;
        String label;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }


}
