/*
 * Reuses the recite app settings screen for homework, supplying the homework module id 1002, the
 * score-type metadata key and the intent used to open a category. Of the metadata it receives,
 * only m_homework_score_type is applied, as the adapter's selected id.
 */
package app.homework;

import android.content.Context;
import android.content.Intent;

import app.recite.ReciteAppSettingFragment;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 作业应用设置页面
 */
@FragmentName("HomeWorkAppSettingFragment")
public class HomeWorkAppSettingFragment extends ReciteAppSettingFragment {
    /**
     * Carries the group identifiers and the module id as extras for NormalActivity, which hosts
     * this fragment.
     */
    public static Intent createIntent(Context context, String groupId, String enGroupId, String groupName, String groupType, String moduleId){
        Intent intent = NormalActivity.createIntent(context, HomeWorkAppSettingFragment.class);
        intent.putExtra("group_number", groupId);
        intent.putExtra("group_id", enGroupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", moduleId);

        return intent;
    }

    @Override
    public String getModuleId() {
        return "1002";
    }

    @Override
    public String getScoreTypeKey() {
        return "m_homework_score_type";
    }

    /**
     * Empty body, so no header is set up here.
     */
    @Override
    public void initHeader() {

    }
    @Override
    protected void applyMetaData(MetaData data) {
        final String metaType = data.getMetaType();
        if ("m_homework_score_type".equals(metaType)) {
            // The stored value must be a decimal number; Long.valueOf throws NumberFormatException
            // otherwise.
            adapter.setSelectedId(Long.valueOf(data.getObj()).longValue());
        }
    }
    @Override
    protected Intent createCategoryIntent(CategoryResp.Category category) {
        return NormalActivity.createCategoryIntent(getActivity(), groupNumber, category);
    }
}
