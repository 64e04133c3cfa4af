/*
 * Lists the VIot devices of one place, grouped into sections, with an add row closing each
 * section. The place arrives in the "data" extra. loadData requests the place's devices, and
 * handleResponse passes reply 17667 to bindSections, which flattens the sections into the single
 * sections list given to the adapter. onItemClick uses that same list, so a row's position indexes
 * both. Add rows start the add page with code 1 and device rows start the edit page with code 2;
 * an OK result for either code reloads the whole list.
 */
package cn.soldalix.architecture.viot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VIotManager;
import cn.soldalix.groups.logic.transport.data.SectionWrapper;
import cn.soldalix.groups.logic.transport.data.VIotPlacesResp;
import cn.soldalix.groups.logic.transport.data.VIotsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.SectionEntity;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@FragmentName("VIotDevicesListFragment")
public class VIotDevicesListFragment extends SectionListFragment<SectionWrapper> {
    /**
     * Must be present: loadData, onViewCreated and onPostActivityCreated all read it without a
     * null check.
     */
    @SimpleAutowire("data")
    private VIotPlacesResp.VIotPlace mVIotPlace;
    private VIotManager viotLoader;
    /**
     * Holds exactly the rows given to sectionAdapter; onItemClick looks up positions here.
     */
    private List<SectionWrapper> sections;

    private void loadData() {
        showLoadingRes(R.string.loading_data);
        // A new manager is created on every call, including each reload after a child page returns
        // OK.
        viotLoader = new VIotManager(getAppContext());
        viotLoader.getVIotDevices(String.valueOf(mVIotPlace.getId()), new WeakRefResponseListener(this));
    }

    public static void start(Context context, VIotPlacesResp.VIotPlace vIotPlace) {
        Intent intent = TitleBarFragment.newNormalIntent(context, VIotDevicesListFragment.class);
        intent.putExtra("data", vIotPlace);
        context.startActivity(intent);
    }

    /**
     * Each section yields a header wrapper, then one wrapper per device, then a second, non-header
     * wrapper of the section itself that serves as its add row. Example: section A with two
     * devices and section B with none give six rows: A header, device, device, A add, B header, B
     * add.
     */
    private void bindSections(VIotsResp resp) {
        sections = new ArrayList<>();
        List<VIotsResp.VIotSection> sections_ = resp.getSections();
        if (Utility.isNotEmpty((Collection) sections_)) {
            for (VIotsResp.VIotSection section : sections_) {
                SectionWrapper sectionEntity = new SectionWrapper<>(section);
                sectionEntity.isHeader = true;
                sectionEntity.header = section.getName();
                sections.add(sectionEntity);
                List<VIotsResp.VIot> vIotsResps = section.getVIots();
                if (Utility.isNotEmpty((Collection) vIotsResps)) {
                    for (VIotsResp.VIot vIots : vIotsResps) {
                        sections.add(new SectionWrapper(vIots));
                    }
                }
                // trailing "add" entry of the section
                sections.add(new SectionWrapper(section));
            }
        }
        // With no sections, the empty-view helpers run before the empty list is set.
        if (Utility.isEmpty((Collection) sections)) {
            updateEmptyView();
            hideEmptyView();
        }
        sectionAdapter.setNewData(sections);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    /**
     * A wrapped VIotSection is shown as the add caption in the section colour. Any other object is
     * cast to a device and shows its name, or an empty string when the name is null.
     */
    @Override
    public void convertSection(BaseRVHolderWrapper holder, SectionWrapper item) {
        Object object = item.t;
        int colorId;
        if (object instanceof VIotsResp.VIotSection) {
            holder.setText(R.id.key, AppResources.getString(R.string.add_category_course_title));
            colorId = R.color.list_section_text;
        } else {
            holder.setText(R.id.key, StringUtils.emptyIfNull(((VIotsResp.VIot) object).getName()));
            colorId = R.color.first_text_color;
        }
        holder.setTextColor(R.id.key, AppResources.getColor(colorId));
    }

    @Override
    public void onSectionItemClick(BaseRVHolderWrapper holder, SectionWrapper item) {
        super.onSectionItemClick(holder, item);
        holder.setText(R.id.section_title, item.header);
    }

    /**
     * Replies to a detached fragment are ignored; ids other than 17667 go to the base class.
     */
    @Override
    protected void handleResponse(Response resp) {
        if (!isAdded()) {
            return;
        }

        int requestId = resp.getRequestInfo().getRequestId();
        Object result = resp.getData();
        switch (requestId) {
            case 17667:
                dismissProgress();
                bindSections((VIotsResp) result);
                break;
            default:
                super.handleResponse(resp);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Code 1 comes back from the add page and code 2 from the edit page; both reload the list.
        switch (requestCode) {
            case 1:
            case 2:
                loadData();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        SectionEntity sectionEntity = sections.get(position);
        // Taps on headers do nothing. In the six-row example, position 3 is A's add row and passes
        // A's name, type and sub-type to the add page.
        if (sectionEntity.isHeader) {
            return;
        }
        Object object = sectionEntity.t;
        if (object instanceof VIotsResp.VIotSection) {
            VIotsResp.VIotSection vIotSection = (VIotsResp.VIotSection) object;
            AddSimpleVIotFragment.start(this, mVIotPlace, vIotSection.getName(), vIotSection.getType(), vIotSection.getSubType(), 1);
        } else {
            EditSimpleVIotFragment.start(this, (VIotsResp.VIot) object, 2);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast(StringUtils.emptyIfNull(mVIotPlace.getName()));
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // The reply is looked up by the request id as text and the place id; a non-null reply is
        // bound immediately.
        final VIotsResp resp = obtainHelper(VIotsResp.class, new String[]{Integer.toString(17667), String.valueOf(mVIotPlace.getId())});
        if (resp != null) {
            bindSections(resp);
        }
    }
}
