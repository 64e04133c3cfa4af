/*
 * Changes the group search entry screen of its parent class: the scan entry moves from the list to
 * a title-bar image button, and the search header becomes a plain clickable bar that opens a
 * separate search screen instead of taking input in place.
 */
package cn.soldalix.oem;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.AddGroupEntryNewFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.UIAction;

/**
 * 查找群入口
 */
@FragmentName("YDAddGroupEntryNewFragment")
public class AddGroupEntryFragment extends AddGroupEntryNewFragment {

    /**
     * Builds an intent that hosts this fragment through NormalActivityIntents.
     */
    public static Intent createIntent(Context context) {
        return NormalActivityIntents.createIntent(context, AddGroupEntryFragment.class);
    }

    @Override
    protected void addScanEntry(LayoutInflater inflater) {
        //相机的入口在标题上
    }

    @Override
    protected void addSearchEntry(boolean isMe, LayoutInflater inflater) {
        // The search bar is added as a list header, and isMe is not used. With the text
        // unfocusable, a tap counts as a click that opens the search screen instead of putting the
        // cursor in the field.
        View v = inflater.inflate(R.layout.search_bar, listView, false);
        View text = v.findViewById(R.id.text);
        text.setFocusable(false);
        text.setOnClickListener(this);
        listView.addHeaderView(v);
    }

    @Override
    public void onClick(View v) {
        // A tap on the text opens search with request code 3; the right text button is ignored;
        // the right image button asks for the CAMERA permission with setFinishOnCancel(false) set
        // first. All other ids go to the parent class.
        int id = v.getId();
        if (id == R.id.text) {
            Intent intent = NormalActivity.createSearchIntent(getActivity());
            startActivityForResult(intent, 3);
        } else if (id == R.id.title_right_btn) {
            return;
        } else if (id == R.id.title_right_img_btn) {
            PermissionManager permissionManager = PermissionManager.getInstance();
            permissionManager.setFinishOnCancel(false);
            permissionManager.requestPermissions(AddGroupEntryFragment.this, Manifest.permission.CAMERA);
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the scan icon on the title's right image button, whose click onClick handles.
        UIAction.setRightImageButton(view, R.drawable.ic_scan, AddGroupEntryFragment.this);

    }
}
