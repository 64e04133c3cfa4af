/*
 * Shows the message search screen for one contact. onCreate reads the contact name from the
 * fragment arguments, and onViewCreated then puts it in the title with a back button whose clicks
 * go to this fragment.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("ReadTaskProcessFragment")
public class ReadTaskProcessFragment extends SearchMessageFragment implements View.OnClickListener {

    private String contactName;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle is used without a null check, so this fragment must be opened with
        // arguments. An absent contact_name leaves the field null until StringUtils.nonNull
        // handles it at display time.
        Bundle bundle = getArguments();
        bundle.getString("contact_id");
        contactName = bundle.getString("contact_name");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nonNull(contactName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

    }
}
