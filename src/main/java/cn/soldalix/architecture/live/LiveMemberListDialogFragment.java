/*
 * Full-screen dialog that lists live audience members in a six-column grid with an online/total
 * count line. Callers push data through updateMembers, which caches the list and counts so
 * bindViews can apply them when the view is created. If the fragment is already added,
 * updateMembers also refreshes the adapter and text at once. setReadOnly switches the adapter to
 * its light theme, but only for binds and updates after the call. Tapping the backdrop view
 * dismisses the dialog.
 */
package cn.soldalix.architecture.live;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.live.adapter.MemberListThumbAdapter;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.GridDividerDecoration;
import cn.soldalix.groups.utils.KeyboardUtils;

import java.util.List;

/**
 * 直播观看成员弹窗
 */
public class LiveMemberListDialogFragment extends DialogFragment implements View.OnClickListener {

    protected RecyclerView membersRv;
    protected TextView onlineTv;
    private MemberListThumbAdapter adapter;
    /**
     * Latest list from updateMembers, passed to setNewData as is; it stays null if no update came
     * before binding.
     */
    private List<LiveRoomResp.LiveParticipant> members;
    private int totalCount;
    private int onlineCount;
    /**
     * Turned on by setReadOnly and applied as the adapter's light theme on the next bind or
     * update.
     */
    private boolean readOnly = false;


    private void bindViews(View view) {
        View window = view.findViewById(R.id.window);
        window.setOnClickListener(this);
        onlineTv = (TextView) view.findViewById(R.id.live_online_tv);
        membersRv = (RecyclerView) view.findViewById(R.id.members_rv);
        membersRv.setHasFixedSize(true);
        // Six columns per row, with a 5 dp gap converted to pixels for the grid divider.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 6);
        membersRv.setLayoutManager(manager);
        int spacingInPixels = KeyboardUtils.dpToPx(getActivity(), 5.0F);
        GridDividerDecoration dividerDecoration = new GridDividerDecoration(spacingInPixels, 0);
        membersRv.addItemDecoration(dividerDecoration);

        adapter = new MemberListThumbAdapter();
        // Stable ids must be enabled before the adapter is attached to the RecyclerView, which is
        // why this precedes setAdapter.
        adapter.setHasStableIds(true);
        membersRv.setAdapter(adapter);
        adapter.setNewData(members);
        adapter.setLightTheme(readOnly);
        // Arguments are online count first, then total: 3 online out of 20 viewers passes {3, 20}.
        onlineTv.setText(AppResources.getFormattedString(R.string.live_main_online_user_num_fmt,
                new Object[]{onlineCount, totalCount}));
    }


    public static LiveMemberListDialogFragment newInstance() {
        Bundle bundle = new Bundle();
        LiveMemberListDialogFragment fragment = new LiveMemberListDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 更新成员列表展示
     *
     * @param members     成员集合
     * @param totalCount  浏览总用户数
     * @param onlineCount 当前在线
     */
    public void updateMembers(List<LiveRoomResp.LiveParticipant> members, int totalCount, int onlineCount) {
        this.members = members;
        this.totalCount = totalCount;
        this.onlineCount = onlineCount;
        // Before the fragment is added the values are only cached, and bindViews applies them
        // later.
        if (!isAdded()) {
            return;
        }
        // The views may still be null between attach and onCreateView, so each one is checked
        // separately.
        if (adapter != null) {
            adapter.setLightTheme(readOnly);
            adapter.setNewData(members);
        }
        if (onlineTv != null) {
            this.onlineTv.setText(AppResources.getFormattedString(R.string.live_main_online_user_num_fmt,
                    new Object[]{onlineCount, totalCount}));
        }

    }


    protected void initStyle() {
        setStyle(DialogFragment.STYLE_NO_TITLE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? android.R.style.Theme_Material_NoActionBar_Fullscreen
                : android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
    }

    /**
     * One-way switch; no method shown sets it back to false.
     */
    public void setReadOnly() {
        readOnly = true;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.window) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStyle();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.live_member_list_dialog_fragment, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // Sized in onStart so the dialog fills the screen over the transparent_10
                // backdrop.
                window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                ColorDrawable colorDrawable=new ColorDrawable(AppResources.getColor(R.color.transparent_10));
                window.setBackgroundDrawable(colorDrawable);
            }
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

}
