/*
 * Shows the schools passed in by the caller as a list and returns the tapped one to it. start
 * sends the list under school_list and opens the screen for a result. onActivityCreated sets the
 * title and loads mSchools into the adapter. onItemClick puts the chosen school under
 * select_school and finishes; InputBaseInfoFragment reads that extra for its request code 3.
 */
package cn.soldalix.hardware.band;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;

@FragmentName("SelectBandSchoolFragment")
public class SelectBandSchoolFragment extends KvRecycleViewFragment<GroupRelationInfo.School> {
    @SimpleAutowire("school_list")
    private ArrayList<GroupRelationInfo.School> mSchools;

    /**
     * The request code comes back to the calling fragment's onActivityResult together with the
     * chosen school.
     */
    public static void start(@NonNull Fragment fragment, int requestCode, ArrayList<GroupRelationInfo.School> schools) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), SelectBandSchoolFragment.class);
        intent.putExtra("school_list", schools);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupRelationInfo.School item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, StringUtil.nullToEmpty(item.name));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIAction.setTitleRes(this, R.string.ble_title);
        this.adapter.setNewData(this.mSchools);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Position indexes the adapter's data, which is the list set in onActivityCreated.
        GroupRelationInfo.School school = this.adapter.getData().get(position);
        Intent intent = new Intent();
        intent.putExtra("select_school", school);
        this.setResultAndFinish(intent);
    }
}
