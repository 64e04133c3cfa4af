/*
 * Lists classes grouped under campus headers and returns the one the user picks as JSON. The
 * groups JSON comes in through the annotated text field. onActivityCreated parses it into
 * campuses, grades and classes and flattens them into one list, where each campus becomes a
 * GroupInfo with no type placed ahead of its classes. buildSections turns that list into header
 * and item wrappers for the adapter. Clicking a class sends its JSON back under "text" and
 * finishes; clicks on headers do nothing.
 */
package cn.soldalix.architecture.login_forget_psw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.SectionWrapper;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择班级页面
 */
@FragmentName("SelectClassFragment")
public class SelectClassFragment extends SectionListFragment<SectionWrapper> {

    /**
     * Receives the groups JSON passed to createIntent.
     */
    @SimpleAutowire("text")
    String text;

    /**
     * Sets the "info" flag on the hosting intent and injects text so it lands in the annotated
     * field.
     */
    public static Intent createIntent(Context context, String text) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SelectClassFragment.class)
                .putExtra("info", true);
        ArgumentInjector.injectIntent(intent, SelectClassFragment.class, text);
        return intent;
    }

    /**
     * A null or empty list leaves the adapter's current data untouched.
     */
    private void buildSections(List<GroupInfo> list) {
        if (Utility.isNotEmpty(list)) {
            List<SectionWrapper> result = new ArrayList<>();
            for (GroupInfo g : list) {
                // campus entries have no type and become section headers
                result.add(g.getType() == null ?
                        new SectionWrapper(true, g.getName()) : new SectionWrapper(g));
            }
            sectionAdapter.setNewData(result);
        }
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item;
    }

    @Override
    public void convertSection(BaseRVHolderWrapper helper, SectionWrapper item) {
        super.convertSection(helper, item);
        helper.setText(R.id.key,((GroupInfo)item.t).getName());
    }

    @Override
    public void onSectionItemClick(BaseRVHolderWrapper holder, SectionWrapper item) {
        super.onSectionItemClick(holder, item);
        // Writes the clicked item's header text into that holder's section_title view.
        holder.setText(R.id.section_title,item.header);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIAction.setTitleText(this, getString(R.string.select_class_title));
        // When parsing yields null, the screen closes at once.
        GroupResp resp = GsonUtil.getGson().fromJson(text, GroupResp.class);
        if(resp == null) {
            finishCurrent();
            return;
        }
        List<GroupResp> campuses = resp.campuses;
        // With no campuses the list stays empty, but the screen stays open.
        if(Utility.isEmpty(campuses))
            return;
        List<GroupInfo> result = new ArrayList<>();
        for(GroupResp camp : campuses){
            List<GroupResp> grades = camp.grades;
            // A campus with no grades gets no header. A campus whose grades all lack classes still
            // gets one.
            if(Utility.isEmpty(grades)) continue;
            // A GroupInfo carrying only the campus name, with a null type, marks a header for
            // buildSections.
            GroupInfo gInfo = new GroupInfo();
            gInfo.setName(camp.name);
            result.add(gInfo);
            for(GroupResp grade : grades){
                List<GroupInfo> classes = grade.classes;
                if(Utility.isEmpty(classes)) continue;
                result.addAll(classes);
            }
        }

        buildSections(result);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        SectionWrapper wrapper = (SectionWrapper) adapter.getItem(position);
        GroupInfo info = (GroupInfo) wrapper.t;
        // Headers have a null type and are ignored, so only a class can be returned.
        if (info == null || info.getType() == null) return;
        Intent intent = new Intent();
        intent.putExtra("text", GsonUtil.getGson().toJson(info));
        setResultAndFinish(intent);
    }
}
