/*
 * Lists a school's places grouped under section headers and binds a virtual screen, named by the
 * clientId argument, to the place the user picks. onCreate reads the arguments and closes the
 * screen when clientId or school_id is missing; onActivityCreated loads the enabled places. The
 * place list reply is grouped by showGroupedItems and shown through PlaceAdapter, which uses
 * header rows with a null id. Tapping a real place opens a confirmation dialog whose OK button
 * calls submitBind, and a successful bind reply sets a result and closes the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.ScanManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ScreenLoginData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 虚拟屏绑定的封装。
 *
 */
@FragmentName("VScreenBindPlaceFragment")
public class VScreenBindPlaceFragment extends BaseListFragment {

    /**
     * Created on first use by getPlaceAdapter; onActivityCreated attaches it to the list.
     */
    public PlaceAdapter adapter;
    // 学校id
    private String schoolId;
    private String clientId;
    private String categoryId;
    // 状态
    private String status;

    // 当前选中的数据。
    private ScreenLoginData.PlaceInfo selectedItem;

    private MessageDialog confirmDialog;

    private PlaceAdapter getPlaceAdapter() {
        if (adapter == null) {
            adapter = new PlaceAdapter(getActivity());
        }
        return adapter;
    }

    @Override
    protected int getTitleResId() {
        return R.string.scan_v_screen_place_title;
    }

    /**
     * school_id was checked to be non-empty in onCreate, but category_id was not. Long.parseLong
     * throws NumberFormatException if either is null or not a number.
     */
    private void submitBind() {
        ScreenLoginData request = new ScreenLoginData();
        ScreenLoginData.ScreenInfo info = new ScreenLoginData.ScreenInfo();
        info.setSchoolId(Long.parseLong(schoolId));
        info.setCategoryId(Long.parseLong(categoryId));
        info.setPlaceId(selectedItem.getId());
        info.setClientId(clientId);
        request.setScreen(info);

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        ScanManager scanManager = new ScanManager(getActivity().getApplicationContext());
        scanManager.bindVScreenPlace(request, new WeakRefResponseListener(this));

    }

    /**
     * Places without an id, including section headers, are ignored. The dialog is built only once,
     * so its prompt follows the status read in onCreate: the unbind text when status is "1", the
     * bind text otherwise.
     */
    private void showConfirmDialog(ScreenLoginData.PlaceInfo item) {
        if (item != null) {
            if ((item.getId() == null)) {
                return;
            }
            selectedItem = item;
            if (confirmDialog == null) {
                confirmDialog = UIAction.createCommonDialog(getActivity());
                confirmDialog.setMaxProgress("1".equals(status) ? R.string.scan_v_screen_confirm_un_bind : R.string.scan_v_screen_confirm_bind);
                confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitBind();
                    }
                });
            }
            // A second tap while the dialog is open keeps the new selectedItem but does not show
            // the dialog again.
            if (confirmDialog.isShowing()) {
                return;
            }
            confirmDialog.show();
        }
    }

    /**
     * A null or empty list goes straight to the adapter. Otherwise places are grouped by groupName
     * in the order each group first appears, and each group gets a header PlaceInfo with only its
     * name set. For example, A(g1), B(g2), C(g1) becomes g1-header, A, C, g2-header, B.
     */
    private void showGroupedItems(List<ScreenLoginData.PlaceInfo> items) {
        PlaceAdapter adapter = getPlaceAdapter();
        if (items == null || items.isEmpty()) {
            adapter.setItems(items);
        } else {
            List<ScreenLoginData.PlaceInfo> sl = new ArrayList<>();
            // LinkedHashMap keeps the order in which groups first appear and accepts a null group
            // name as one key. That key gives a header with an empty title.
            Map<String, ArrayList<ScreenLoginData.PlaceInfo>> classifyItems = new LinkedHashMap<>();
            for (ScreenLoginData.PlaceInfo item : items) {
                String key = item.getGroupName();
                if (!classifyItems.containsKey(key)) {
                    classifyItems.put(key, new ArrayList<ScreenLoginData.PlaceInfo>());
                }
                classifyItems.get(key).add(item);
            }

            if (!classifyItems.isEmpty()) {
                String key;
                ArrayList<ScreenLoginData.PlaceInfo> values;
                ScreenLoginData.PlaceInfo group;
                for (Map.Entry<String, ArrayList<ScreenLoginData.PlaceInfo>> entry : classifyItems.entrySet()) {
                    key = entry.getKey();
                    values = entry.getValue();
                    if (values != null && !values.isEmpty()) {
                        group = new ScreenLoginData.PlaceInfo();
                        group.setName(key);
                        sl.add(group);
                        sl.addAll(values);
                    }

                }
            }
            adapter.setItems(sl);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached before the load starts, so the reply only has to replace its
        // items and notify.
        listView.setAdapter(getPlaceAdapter());
        ensureHandler();
        ScanManager scanManager = new ScanManager(getActivity().getApplicationContext());
        // Only places with the enabled toggle flag are requested. The reply comes back to
        // handleResponse as request 10760.
        scanManager.loadPlaceList(schoolId, String.valueOf(Constants.ToggleFlag.ENABLED), new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without a clientId or school_id nothing can be bound. The screen is closed, and the
        // remaining arguments are not read.
        clientId = args.getString("clientId");
        if (StringUtils.isEmpty(clientId)) {
            finishCurrent();
            return;
        }
        schoolId = args.getString("school_id");
        if (StringUtils.isEmpty(schoolId)) {
            finishCurrent();
            return;
        }
        status = args.getString("status");
        categoryId = args.getString("category_id");
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // The place list load. No progress dialog is dismissed here, since onActivityCreated
            // starts the load without showing one.
            case 10760: {
                ScreenLoginData data = (ScreenLoginData) response.getData();
                if (data != null && data.getCode() == 1) {
                    List<ScreenLoginData.PlaceInfo> items = data.getPlaces();    // 显示数据
                    showGroupedItems(items);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;
            // The bind reply. The progress dialog shown in submitBind is dismissed first, and a
            // success returns an empty result Intent to the caller.
            case 10761: {
                dismissProgress();
                BaseResp data = (BaseResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    showShortToast(R.string.action_successful);
                    setResultAndFinish(new Intent());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Positions that fall inside the ListView's header views are passed to super. Section
        // headers in the data have a null id, so they never reach the confirmation dialog.
        if (parent instanceof ListView &&
                (position - (((ListView) parent).getHeaderViewsCount()) < 0)) {
            super.onItemClick(parent, view, position, id);
        } else {
            ScreenLoginData.PlaceInfo item = (ScreenLoginData.PlaceInfo) parent.getItemAtPosition(position);
            if (item != null && item.getId() != null) {
                showConfirmDialog(item);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the dialog means the next view builds it again, along with its button listener.
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
    }

    public class PlaceAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public PlaceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            View v = convertView;
            ScreenLoginData.PlaceInfo item = (ScreenLoginData.PlaceInfo) getItem(position);
            switch (type) {
                case 0: {
                    GridItemViews.SectionViewHolder sectionHolder;
                    if (v == null) {
                        v = inflater.inflate(R.layout.list_section_item, parent, false);
                        sectionHolder = new GridItemViews.SectionViewHolder();
                        sectionHolder.titleView = (TextView) v.findViewById(R.id.section_title);
                        v.setTag(sectionHolder);
                    } else {
                        sectionHolder = (GridItemViews.SectionViewHolder) v.getTag();
                    }
                    sectionHolder.titleView.setText(StringUtils.nullToEmpty(item.getName()));
                    break;
                }
                case 1: {
                    GridItemViews.ItemViewHolder2 holder2;
                    if (v == null) {
                        v = inflater.inflate(R.layout.pref_item_a, parent, false);
                        holder2 = new GridItemViews.ItemViewHolder2();
                        holder2.findViews(v);
                        v.setTag(holder2);
                    } else {
                        holder2 = (GridItemViews.ItemViewHolder2) v.getTag();
                    }
                    holder2.titleView.setText(StringUtils.nullToEmpty(item.getName()));
                    String resident = item.getResident();
                    // Places without a resident value hide the summary line. Others show it
                    // through the resident_fmt string.
                    if (!StringUtils.isNotEmpty(resident)) {
                        holder2.summaryView.setVisibility(View.GONE);
                    } else {
                        holder2.summaryView.setVisibility(View.VISIBLE);
                        holder2.summaryView.setText(VScreenBindPlaceFragment.this.getString(R.string.resident_fmt, resident));
                    }
                    break;
                }
            }
            return v;
        }

        /**
         * A non-null item with a null id is a section header (type 0); anything else, including a
         * null item, is a place row (type 1).
         */
        @Override
        public int getItemViewType(int position) {
            ScreenLoginData.PlaceInfo item = (ScreenLoginData.PlaceInfo) getItem(position);
            if (item != null && item.getId() == null) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Header rows are disabled, so the list does not treat them as clickable.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != 0;
        }

    }

}
