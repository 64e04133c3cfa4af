/*
 * Hosts three tabbed selection pages for classes, groups and reservation places, and returns the
 * combined choice to the caller. onActivityCreated builds the three child fragments from the
 * autowired id lists and hands them to the tab pager. When the OK button is tapped, each child
 * builds its own selection, and each non-empty selection is serialized with Gson into its own
 * extra of the result intent before the screen finishes.
 */
package cn.soldalix.architecture.publish_to_vscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupSelection2;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.ui.base.AbstractMutilTabVpFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.fragment.SelectNoticeGroupFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 选择发布对象
 */
@FragmentName("SelectPublishToVscreenFragment")
public class SelectPublishToVscreenFragment extends AbstractMutilTabVpFragment {

    /**
     * Set in onActivityCreated and null until then, which onRightImageClicked checks before using
     * any of the three pages.
     */
    private SelectGroupFragment groupFragment;
    private SelectPublishClassFragment classFragment;
    private SelectNoticeGroupFragment placeFragment;//预约场地
    @SimpleAutowire("group_number")
    String mGroupNumber;
    @SimpleAutowire("message_type")
    String mMessageType;
    @SimpleAutowire("selected_ids_in")
    ArrayList<String> selectClassIds;
    @SimpleAutowire("selected_id_out")
    ArrayList<String> selectGroupIds;
    //预约场地ids
    @SimpleAutowire("select_all")
    ArrayList<String> selectPlaceIds;

    public static Intent newIntent(Context context, String groupNumber, String messageType, ArrayList<String> in1, ArrayList<String> in2, ArrayList<String> in3) {
        Intent i = TitleBarFragment.newNormalIntent(context, SelectPublishToVscreenFragment.class);
        ArgumentInjector.injectIntent(i, SelectPublishToVscreenFragment.class, groupNumber, messageType, in1, in2, in3);
        return i;
    }


    /**
     * Writes the selection only when its data collection is non-empty, so a tab with nothing
     * chosen leaves no extra in the result and the caller finds that key absent.
     */
    private void putPublishData(GroupSelection2 s, Gson gson, Intent intent, String key) {
        if (Utility.isNotEmpty((Collection<?>) s.data)) {
            intent.putExtra(key, gson.toJson(s));
        }
    }

    @Override
    protected void initViews() {
        UIAction.setTitleRes(this, R.string.publish_message_select_group_title);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the R.id.ll part of the inherited layout and installs an OK button on the right,
        // whose taps arrive in onRightImageClicked.
        view.findViewById(R.id.ll).setVisibility(View.GONE);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

    @Override
    protected void onAdapterReady(final BaseQuickAdapter adapter) {
        super.onAdapterReady(adapter);
        // Tab labels are built in the same order as the fragments added in onActivityCreated:
        // classroom, group, reservation place; only the first is marked selected.
        List<TabListData.TabItem.TempletInfo> datas = new ArrayList<>();
        TabListData.TabItem.TempletInfo info1 = new TabListData.TabItem.TempletInfo();
        info1.name = getString(R.string.classroom);
        info1.isSelect = true;
        datas.add(info1);
        TabListData.TabItem.TempletInfo info2 = new TabListData.TabItem.TempletInfo();
        info2.name = getString(R.string.search_in_group_base_info_group_title);
        datas.add(info2);
        TabListData.TabItem.TempletInfo info3 = new TabListData.TabItem.TempletInfo();
        info3.name = getString(R.string.reservation_place);
        datas.add(info3);
        adapter.setNewData(datas);
    }


    @Override
    protected void onRightImageClicked(View view, int action) {
        super.onRightImageClicked(view, action);
        // The child fragments exist only after onActivityCreated, so a tap on OK before then does
        // nothing.
        if (classFragment == null || groupFragment == null || placeFragment == null) {
            return;
        }
        GroupSelection2 classSelection2 = classFragment.buildSubmitResult();
        GroupSelection2 groupSelection2 = groupFragment.buildSubmitResult();
        // The place page is a different fragment type and exposes buildSelectionResult rather than
        // buildSubmitResult.
        GroupSelection2 placeSelection2 = placeFragment.buildSelectionResult();

        Gson gson = GsonUtil.getGson();
        Intent intent = createResultIntent();
        // Each selection goes under its own extra key, so the caller can read the three results
        // independently.
        putPublishData(classSelection2, gson, intent, "class_is_open_anonymous");
        putPublishData(groupSelection2, gson, intent, "end_class_initiative ");
        putPublishData(placeSelection2, gson, intent, "in_class_select_stu_push ");
        setResultAndFinish(intent);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<Fragment> fragments = CollectionFactory.newList();
        classFragment = SelectPublishClassFragment.newInstance(selectClassIds, mMessageType, mGroupNumber, false, false);
        groupFragment = SelectGroupFragment.newInstance(selectGroupIds, mMessageType, mGroupNumber, false, false);
        placeFragment = SelectNoticeGroupFragment.newInstance(selectPlaceIds, mGroupNumber, mMessageType,
                getString(R.string.publish_select_publish_rang),
                getString(R.string.publish_select_publish_rang_tip), true, false);
        fragments.add(classFragment);
        fragments.add(groupFragment);
        fragments.add(placeFragment);
        // The order here is class, group, place, matching the tab labels built in onAdapterReady.
        setFragments(fragments);
    }
}
