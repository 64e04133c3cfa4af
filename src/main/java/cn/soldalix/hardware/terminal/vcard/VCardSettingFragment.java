/*
 * Shows a school's virtual card consumption settings as a sectioned list and opens an edit screen
 * for a tapped item. onActivityCreated creates the request sender and loads the settings. The
 * response is flattened into one header per category, each followed by that category's items. The
 * same list backs both the adapter and the position lookup in onItemClick. Returning from the edit
 * screen with RESULT_OK under request code 1 reloads, and a RemindDataReceiver stays attached to
 * the list until onDestroyView unregisters it.
 */
package cn.soldalix.hardware.terminal.vcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.click.RemindDataReceiver;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ConsumeCategoriesResp;
import cn.soldalix.groups.logic.transport.data.SectionWrapper;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.StringUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("VCardSettingFragment")
public class VCardSettingFragment extends SectionListFragment<SectionWrapper> {

    @SimpleAutowire("school_id")
    private String mSchoolId;

    private TerminalRequests requestSender;
    private RemindDataReceiver receiver;
    private List<SectionWrapper> sections;

    /**
     * Needs requestSender, which onActivityCreated creates before the first call.
     */
    private void loadData() {
        showLoadingRes(R.string.loading_data);
        requestSender.getConsumeSettings(mSchoolId, new WeakRefResponseListener(this));
    }

    public static Intent start(Context context, String schoolId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, VCardSettingFragment.class);
        intent.putExtra("school_id", schoolId);
        return intent;
    }

    @Override
    protected boolean hasSubTitle() {
        return true;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    @Override
    public void convertSection(BaseRVHolderWrapper holder, SectionWrapper item) {
        super.convertSection(holder, item);
        // The cast relies on item.t being a MetaData, which is what the load response stores for
        // every non-header entry.
        ConsumeCategoriesResp.MetaData item1 = (ConsumeCategoriesResp.MetaData) item.t;
        // A key of "day_limit" gets the day limit label; every other key, null included, gets the
        // once limit label.
        holder.setText(R.id.key, "day_limit".equals(item1.getKey()) ? R.string.smart_terminal_vcard_day_limit : R.string.smart_terminal_vcard_once_limit);
        holder.setText(R.id.value, StringUtil.nullToEmpty(item1.getObj()));
    }

    @Override
    public void onSectionItemClick(BaseRVHolderWrapper baseRVHolderWrapper, SectionWrapper o) {
        super.onSectionItemClick(baseRVHolderWrapper, o);
        baseRVHolderWrapper.setText(R.id.section_title, o.header);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Positions index sections directly because the adapter was given that same list. Header
        // rows are ignored. An item row opens the edit screen with request code 1, the code
        // onActivityResult reloads on.
        SectionWrapper entity = sections.get(position);
        if (entity.isHeader) {
            return;
        }
        VCardConsumeModifyFragment.start(this, (ConsumeCategoriesResp.MetaData) entity.t, mSchoolId, 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built from the parent id looked up for mSchoolId and the current user, then attached to
        // the recycler view.
        receiver = new RemindDataReceiver(this, getActivity(),
                ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), mSchoolId),
                "1131",
                getCurrentUserId());
        receiver.attachGroup(recyclerView, -1);

        // Created before loadData, which sends through it.
        requestSender = new TerminalRequests(getActivity().getApplicationContext());
        ensureHandler();
        loadData();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showToasts(R.string.group_switch_title, R.string.smart_terminal_vcard);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver != null) {
            receiver.unregister();
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        // A missing body or any code other than 1 shows the response message and leaves the list
        // as it was.
        if (resp == null || resp.getCode() != 1) {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        // Two categories holding two and zero items give four rows: header, item, item, header.
        // Null category names become empty headers.
        if (requestId == 16643) {
            dismissProgress();
            ArrayList<ConsumeCategoriesResp.Category> categories = ((ConsumeCategoriesResp) resp).getCategories();
            // With no categories the list is not rebuilt, so setNewData receives the sections from
            // the previous load, or null before any load.
            if (Utility.isNotEmpty(categories)) {
                sections = new ArrayList<>();
                for (ConsumeCategoriesResp.Category category : categories) {
                    SectionWrapper w = new SectionWrapper(category);
                    w.isHeader = true;
                    w.header = StringUtil.nullToEmpty(category.getName());
                    sections.add(w);
                    ArrayList<ConsumeCategoriesResp.MetaData> metaDatas = category.getMetaDatas();
                    if (Utility.isNotEmpty(metaDatas)) {
                        for (ConsumeCategoriesResp.MetaData metaData : metaDatas) {
                            sections.add(new SectionWrapper(metaData));
                        }
                    }

                }
            }
            sectionAdapter.setNewData(sections);
            return;
        }

        super.onRequestResponse(response);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with request code 1 reloads; everything else is passed to the base class.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                loadData();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
