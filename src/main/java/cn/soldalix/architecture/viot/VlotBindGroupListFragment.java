/*
 * Lists the places bound under one parent id, grouped into sections, and marks a row with a green
 * dot when the place reports something open. The parent id and name arrive as extras from start.
 * onActivityCreated sends getBindPlaces, and reply 17666 is flattened by bindPlaces into sections;
 * that same list backs both the adapter and onItemClick. Tapping a place opens the status list for
 * that parent and place.
 */
package cn.soldalix.architecture.viot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VIotManager;
import cn.soldalix.groups.logic.transport.data.SectionWrapper;
import cn.soldalix.groups.logic.transport.data.VIotPlacesResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.SectionEntity;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@FragmentName("VlotBindGroupListFragment")
public class VlotBindGroupListFragment extends SectionListFragment {
    /**
     * Comes from the "parent_id" extra; used as the request argument, in the obtainHelper key and
     * as the id passed on to the status list.
     */
    @SimpleAutowire("parent_id")
    private String mParentId;
    /**
     * Shown through showShortToast in onViewCreated, as an empty string when null.
     */
    @SimpleAutowire("name")
    private String mName;
    /**
     * The rows given to sectionAdapter; onItemClick indexes it by position.
     */
    private List<SectionWrapper> sections;
    private VIotManager viotLoader;

    public static void start(Context context, String gId, String groupName) {
        Intent intent = TitleBarFragment.newNormalIntent(context, VlotBindGroupListFragment.class);
        intent.putExtra("parent_id", gId);
        intent.putExtra("name", groupName);
        context.startActivity(intent);
    }

    /**
     * Adds one header per section followed by its places. Unlike bindPlaces in
     * VIotGroupListFragment, an empty result goes straight to setNewData without the empty-view
     * helpers. Example: one section with three places gives four rows, with places at positions 1
     * to 3.
     */
    private void bindPlaces(VIotPlacesResp resp) {
        sections = new ArrayList<>();
        List<VIotPlacesResp.VIotPlaceSection> sections_ = resp.getSections();
        if (Utility.isNotEmpty((Collection) sections_)) {
            for (VIotPlacesResp.VIotPlaceSection section : sections_) {
                SectionWrapper sectionEntity = new SectionWrapper<>(section);
                sectionEntity.isHeader = true;
                sectionEntity.header = section.getName();
                sections.add(sectionEntity);
                List<VIotPlacesResp.VIotPlace> vIotsResps = section.getPlaces();
                if (Utility.isNotEmpty((Collection) vIotsResps)) {
                    for (VIotPlacesResp.VIotPlace vIotPlace : vIotsResps) {
                        sections.add(new SectionWrapper(vIotPlace));
                    }
                }
            }
        }
        sectionAdapter.setNewData(sections);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a_redot;
    }

    /**
     * Every non-header row holds a VIotPlace. The dot is visible only when getIsHaveOpen returns
     * exactly "1"; null or any other value hides it.
     */
    @Override
    public void convertSection(BaseRVHolderWrapper holder, SectionWrapper item) {
        super.convertSection(holder, item);
        VIotPlacesResp.VIotPlace vIotPlace = (VIotPlacesResp.VIotPlace) item.t;
        holder.setText(R.id.key, StringUtils.emptyIfNull(vIotPlace.getName()));
        // The green circle resource is set again on every bind, together with the visibility
        // below.
        NotifyNumberView notifyNumberView = (NotifyNumberView) holder.getView(R.id.shop_number);
        notifyNumberView.setNotifyResource(R.drawable.ic_notify_number_circle_green);
        ViewUtil.updateVisibility(notifyNumberView, "1".equals(vIotPlace.getIsHaveOpen()));
    }

    @Override
    public void onSectionItemClick(BaseRVHolderWrapper holder, SectionWrapper item) {
        super.onSectionItemClick(holder, item);
        holder.setText(R.id.section_title, item.header);
    }

    @Override
    protected void handleResponse(Response resp) {
        // Replies that arrive after the fragment is detached are ignored; ids other than 17666 go
        // to the base class.
        if (!isAdded()) {
            return;
        }

        int requestId = resp.getRequestInfo().getRequestId();
        Object result = resp.getData();
        switch (requestId) {
            case 17666:
                dismissProgress();
                bindPlaces((VIotPlacesResp) result);
                break;
            default:
                super.handleResponse(resp);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viotLoader = new VIotManager(getAppContext());
        ensureHandler();
        showLoadingRes(R.string.loading_data);
        viotLoader.getBindPlaces(mParentId, new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Header rows are ignored.
        SectionEntity sectionEntity = sections.get(position);
        if (sectionEntity.isHeader) {
            return;
        }
        VIotPlacesResp.VIotPlace vIotPlace = (VIotPlacesResp.VIotPlace) sectionEntity.t;
        // Started with plain startActivity, so nothing comes back to this screen.
        VlotsStatusListFragment.startByPlace(getActivity(), mParentId, vIotPlace);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast(StringUtils.emptyIfNull(mName));
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // Keyed by the request id as text and mParentId; a non-null reply is bound at once.
        final VIotPlacesResp resp = obtainHelper(VIotPlacesResp.class, new String[]{Integer.toString(17666), mParentId});
        if (resp != null) {
            bindPlaces(resp);
        }
    }
}
