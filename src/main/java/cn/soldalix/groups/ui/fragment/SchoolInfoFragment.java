/*
 * Shows the information page of a school group. onCreate reads the group id, name and online flag
 * from the arguments. onViewCreated sets up the title bar and finds the info layout and subtitle.
 * onActivityCreated then looks up the group record under the online or local content URI, binds
 * the layout and shows the record's name as the subtitle. The layout also handles successful
 * activity results and is released with the view.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SchoolInfoLayout;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("SchoolInfoFragment")
public class SchoolInfoFragment extends TitleBarFragment {

    private String groupName;
    private String groupId;

    private TextView subTitleView;

    private SchoolInfoLayout schoolInfoLayout;

    private ContentQueries.GroupInfo2 schoolInfo;

    /**
     * Selects which content URI getSchoolUri queries and is passed to the layout; false when the
     * argument is absent.
     */
    private boolean isOnline = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        schoolInfo = ContentQueries.GroupInfo2.findByGId(getActivity(), getSchoolUri(), groupId, userId);

        schoolInfoLayout.bind(this, groupId, groupName, groupId, isOnline);

        // When no record is found the subtitle text is left unset.
        if (schoolInfo != null) {
            String schoolName = schoolInfo.getName();
            subTitleView.setText(StringUtils.emptyIfNull(schoolName));
        }
    }

    private Uri getSchoolUri() {
        return isOnline ? ClassTreeContract.GUris.ogUri : ClassTreeContract.GUris.gUri;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        schoolInfoLayout.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        groupName = bundle.getString("group_name");
        isOnline = bundle.getBoolean("group_online", false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        schoolInfoLayout.release();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.main_right_menu_act_info);
        schoolInfoLayout = (SchoolInfoLayout) view.findViewById(R.id.window);
        subTitleView = (TextView) view.findViewById(R.id.sub_title_text);
    }

    @Override
	protected int popFragment() {
		return R.layout.school_detail;
	}
}
