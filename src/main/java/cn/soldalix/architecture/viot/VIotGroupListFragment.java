/*
 * Shows the VIot places of a group, grouped into sections, on top of the shared group list screen.
 * The inherited groupNumber is resolved through the local group table to a parent id, and that id
 * is the argument for the getPlaces request. Reply 17665 is flattened by bindPlaces into
 * sections2, the list that both the adapter and onItemClick use. Tapping a place opens its device
 * list. onViewCreated hands the autowired entity to the base class before the base setup runs.
 */
package cn.soldalix.architecture.viot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.crm.GroupListFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VIotManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.data.SectionWrapper;
import cn.soldalix.groups.logic.transport.data.VIotPlacesResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.SectionEntity;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@FragmentName("VIotGroupListFragment")
public class VIotGroupListFragment extends GroupListFragment {

    /**
     * Parent id of the group found locally; stays null when the lookup in onActivityCreated finds
     * nothing, and forms part of the obtainHelper key.
     */
    private String groupId6;
    private VIotManager viotLoader;
    private List<SectionWrapper> sections2;
    /**
     * Shadows the base-class field of the same name; onViewCreated copies it across.
     */
    @SimpleAutowire("text")
    private ParameterEntity mEntity;

    public static Intent createIntent(Context context, ParameterEntity entity) {
        Intent intent = TitleBarFragment.newNormalIntent(context, VIotGroupListFragment.class);
        ArgumentInjector.injectIntent(intent, VIotGroupListFragment.class, entity);
        return intent;
    }

    /**
     * Adds one header per section followed by its places, with no add rows. Example: sections with
     * two places and zero places give four rows: header, place, place, header.
     */
    private void bindPlaces(VIotPlacesResp resp) {
        sections2 = new ArrayList<>();
        List<VIotPlacesResp.VIotPlaceSection> sections_ = resp.getSections();
        if (Utility.isNotEmpty((Collection) sections_)) {
            for (VIotPlacesResp.VIotPlaceSection section : sections_) {
                SectionWrapper sectionEntity = new SectionWrapper<>(section);
                sectionEntity.isHeader = true;
                sectionEntity.header = section.getName();
                sections2.add(sectionEntity);
                List<VIotPlacesResp.VIotPlace> vIotsResps = section.getPlaces();
                if (Utility.isNotEmpty((Collection) vIotsResps)) {
                    for (VIotPlacesResp.VIotPlace vIotPlace : vIotsResps) {
                        sections2.add(new SectionWrapper(vIotPlace));
                    }
                }
            }
        }
        // An empty result still reaches setNewData, after the empty-view helpers have run.
        if (Utility.isEmpty((Collection) sections2)) {
            updateEmptyView();
            hideEmptyView();
        }
        sectionAdapter.setNewData(sections2);
    }

    /**
     * Returns false to the base-class hook; the data for this screen comes from the getPlaces
     * request in onActivityCreated instead.
     */
    @Override
    protected boolean shouldRequest() {
        return false;
    }

    /**
     * Every non-header row holds a VIotPlace, which matches what bindPlaces adds; the value column
     * shows the place count, or an empty string when it is null.
     */
    @Override
    public void convertSection(BaseRVHolderWrapper holder, SectionWrapper item) {
        VIotPlacesResp.VIotPlace vIotPlace = (VIotPlacesResp.VIotPlace) item.t;
        holder.setText(R.id.key, StringUtils.emptyIfNull(vIotPlace.getName()));
        holder.setText(R.id.value, StringUtils.emptyIfNull(vIotPlace.getCount()));
    }

    /**
     * Search input has no effect on this list.
     */
    @Override
    public void onSearchTextChanged(SearchBar searchBar, String s) {
    }


    @Override
    public void onSectionItemClick(BaseRVHolderWrapper holder, SectionWrapper item) {
        super.onSectionItemClick(holder, item);
        holder.setText(R.id.section_title, item.header);
    }

    /**
     * Ignores replies once the fragment is detached; ids other than 17665 go to the base class.
     */
    @Override
    protected void handleResponse(Response resp) {
        if (!isAdded()) {
            return;
        }

        int requestId = resp.getRequestInfo().getRequestId();
        Object result = resp.getData();
        switch (requestId) {
            case 17665:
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
        ContentQueries.GroupInfo2 entityFromLocal = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        // If no local group matches, or its parent id is empty, the method returns before any
        // spinner is shown or request sent, so the list stays empty.
        if (entityFromLocal == null) {
            return;
        }
        groupId6 = entityFromLocal.getPId();
        if (StringUtils.isEmpty(groupId6)) {
            return;
        }

        showLoadingRes(R.string.loading_data);
        ensureHandler();

        viotLoader = new VIotManager(getAppContext());
        viotLoader.getPlaces(groupId6, new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Positions index sections2 directly; header rows are ignored.
        SectionEntity sectionEntity = sections2.get(position);
        if (sectionEntity.isHeader) {
            return;
        }
        final VIotPlacesResp.VIotPlace vIotPlace = (VIotPlacesResp.VIotPlace) sectionEntity.t;
        // Started with plain startActivity, so nothing comes back to this screen.
        VIotDevicesListFragment.start(getActivity(), vIotPlace);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The assignment happens before super.onViewCreated, so the base class already holds the
        // entity and its messageType when its own setup runs.
        messageType = (super.mEntity = mEntity).messageType;
        super.onViewCreated(view, savedInstanceState);
        showShortToast(title);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // Keyed by the request id as text and groupId6; a non-null reply is bound at once.
        final VIotPlacesResp resp = obtainHelper(VIotPlacesResp.class, new String[]{Integer.toString(17665), groupId6});
        if (resp != null) {
            bindPlaces(resp);
        }
    }
}
