/*
 * Shows a fixed notice screen with a back button and a title from the "title" argument; the
 * layout's empty view is made visible and filled with the please_login_pc_web_user string.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("SchoolSmsUnableFragment")
public class SchoolSmsUnableFragment extends BaseFragment implements View.OnClickListener {

    private String title;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sms_unable, container, false);
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's left image button, registered in onViewCreated, is handled, and it
        // acts as the back key.
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is read here and applied in onViewCreated, which runs later, so this fragment
        // must be created with an arguments bundle.
        title = getArguments().getString("title");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleText(this, title);

        // The layout's empty view is the whole message display: it is shown and its text is
        // replaced.
        View emptyView = view.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.VISIBLE);
        TextView emptyText = (TextView) view.findViewById(R.id.empty_text);
        emptyText.setText(getString(R.string.please_login_pc_web_user));
    }
}
