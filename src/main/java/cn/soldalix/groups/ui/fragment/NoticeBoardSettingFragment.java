package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.soldalix.architecture.comm.ShareManager;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * The settings of a notice board app (message types 1142 and 1184) of a group: its reminder.
 */
@FragmentName("NoticeBoardSettingFragment")
public class NoticeBoardSettingFragment extends BaseFragment implements View.OnClickListener {

    private String groupName;
    private String groupNumber;
    private String groupId;
    private String groupType;
    private String messageType;
    /** The kind of notice the board shows ("112" for 1142, "138" for 1184). */
    private String noticeType;
    private ShareManager.RemindDataReceiver remindReceiver;

    public static Intent newIntent(Context context, String groupName, String groupNumber, String groupId, String groupType,
                                   String messageType, String noticeType) {
        return NormalActivity.newIntent(context, NoticeBoardSettingFragment.class)
                .putExtra("group_name", groupName)
                .putExtra("group_number", groupNumber)
                .putExtra("group_id", groupId)
                .putExtra("group_type", groupType)
                .putExtra("message_type", messageType)
                .putExtra("notice_type", noticeType);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupName = args.getString("group_name");
            groupNumber = args.getString("group_number");
            groupId = args.getString("group_id");
            groupType = args.getString("group_type");
            messageType = args.getString("message_type");
            noticeType = args.getString("notice_type");
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.settings_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        LinearLayout rows = new LinearLayout(getActivity());
        rows.setOrientation(LinearLayout.VERTICAL);
        ((ViewGroup) view).addView(rows);
        remindReceiver = new ShareManager.RemindDataReceiver(this, getActivity(),
                ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber), messageType, getCurrentUserId());
        remindReceiver.attachGroup(rows, -1);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (remindReceiver != null) {
            remindReceiver.unregister();
        }
    }
}
