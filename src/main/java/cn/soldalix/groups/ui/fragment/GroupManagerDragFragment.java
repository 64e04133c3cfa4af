/*
 * Lists the current user's groups as a list that can be reordered by dragging, and sends either
 * the new order or a show-organization switch to the server. The "parent_id" argument read in
 * onCreate picks the mode for the whole screen. Without it, a GroupListLoader feeds top-level
 * groups and a header with the switch is added. With it, a ParentGroupLoader lists that parent's
 * child groups. The right title button turns on edit mode, and the image button then submits the
 * order through updateGroupSort. handleResponse closes the screen with a result for one request id
 * and only hides progress for another.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.DraggableListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@FragmentName("GroupManagerDragFragment")
public class GroupManagerDragFragment extends DraggableListFragment<GroupListLoader.GroupEntry>
        implements View.OnClickListener, LoaderManager.LoaderCallbacks, CompoundButton.OnCheckedChangeListener, BaseQuickAdapter.OnItemClickListener {

    private Button titleRightButton;
    private ImageButton titleRightImageButton;
    private GroupListLoader groupLoader;
    private ParentGroupLoader parentGroupLoader;
    /**
     * Null or empty means top-level mode, which decides the loader, the header and how
     * onLoadFinished treats null data.
     */
    private String parentId;
    /**
     * Exists only in top-level mode, because onActivityCreated adds the header only when parentId
     * is empty.
     */
    private CheckBox headerCheckBox;
    /**
     * Set only when a stored record is found, so that onCheckedChanged can send the same metadata
     * id back.
     */
    private ContentQueries.MessageExt orgShowSetting;
    private View headerView;


    // Reads the stored "m_user_org_show" setting into the header switch
    private void initOrgShowSwitch() {
        // The current user id is passed twice, as both the user and the cid argument of the
        // lookup.
        ContentQueries.MessageExt ext = ContentQueries.MessageExt.findByTypeUserCid(getActivity(), "m_user_org_show", getCurrentUserId(), getCurrentUserId());
        if (null == ext) {
            headerCheckBox.setChecked(false);
        } else {
            // Kept even when its text is empty, because only its MId is reused later.
            orgShowSetting = ext;
            String status = ext.getObj();
            if (StringUtils.isEmpty(status)) {
                headerCheckBox.setChecked(false);
            }
            // Checked only when the stored text equals ENABLED in string form, so any other value,
            // including DISABLED, leaves the switch off.
            headerCheckBox.setChecked(String.valueOf(Constants.ToggleFlag.ENABLED).equals(status));
        }
    }


    @Override
    protected int getDragViewId() {
        return R.id.item;
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.drag_list_item;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, GroupListLoader.GroupEntry item) {
        super.convertItem(helper, item);
        helper.setText(R.id.drag_list_item_text, item.getName());
        // The confirm image button is visible only in edit mode, so rows show a drag handle while
        // editing and an arrow otherwise; onClick calls notifyDataSetChanged to rebind the rows
        // after switching.
        helper.setImageResource(R.id.drag_list_item_image, ViewUtil.isVisible(titleRightImageButton) ? R.drawable.ic_drag : R.drawable.ic_right_arrow);
    }

    @Override
    protected void configureDragCallback(ItemDragAndSwipeCallback itemDragAndSwipeCallback) {
        super.configureDragCallback(itemDragAndSwipeCallback);
        // Rows can only be dragged up or down.
        itemDragAndSwipeCallback.setDragMoveFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN);
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Closes the screen with an empty result intent once this request id answers.
            case 278: {
                dismissProgress();
                setResultAndFinish(new Intent());
                break;
            }
            case 285:
                dismissProgress();
                break;
            default:
                // Any other request id is left to the base class.
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the same id that onDestroyView destroys.
        getLoaderManager().initLoader(0, null, this);
        if (StringUtils.isEmpty(parentId)) {
            // The header is built only in top-level mode, so headerCheckBox stays null in
            // child-group mode.
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.org_on_header_item, recyclerView, false);
            adapter.addHeaderView(headerView);
            headerCheckBox = (CheckBox) headerView.findViewById(R.id.chk_is_on);
            // The initial state is set before the listener is attached at the next step, so
            // restoring the stored value does not trigger a submit through onCheckedChanged.
            initOrgShowSwitch();
            headerCheckBox.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        showLoadingWithId(R.string.submitting_data, false);
        GroupResp resp = new GroupResp();
        List<MetaData> metaDataList = new ArrayList<MetaData>();
        MetaData data = new MetaData();
        // Reuses the id of the stored record when one exists, so the request targets that entry;
        // otherwise the id is left unset.
        if (null != orgShowSetting && !StringUtils.isEmpty(orgShowSetting.getMId())) {
            data.setId(Long.parseLong(orgShowSetting.getMId()));
        }
        data.setKey("m_user_org_show");
        // The current user id must be numeric text, or Long.parseLong throws
        // NumberFormatException.
        data.setUserId(Long.parseLong(getCurrentUserId()));
        data.setStatus("1");
        // The value is sent as ENABLED or DISABLED text, the same form initOrgShowSwitch compares
        // against when reading it back.
        data.setObj(String.valueOf(isChecked ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED));
        metaDataList.add(data);
        resp.setMetaDatas(metaDataList);
        ensureHandler();
        new GroupManager(getActivity().getApplicationContext()).addGroupMetaData(resp, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
                break;
            }
            case R.id.title_right_img_btn: {
                // The adapter data already reflects any drags, so the list order is the order that
                // gets sent.
                List<GroupListLoader.GroupEntry> items = adapter.getData();
                // An empty list returns early, and no request or progress dialog is started.
                if (Utility.isEmpty(items)) {
                    return;
                }

                LinkedList<String> groups = new LinkedList<String>();
                for (GroupListLoader.GroupEntry item : items) {
                    // The order is carried only by group numbers. For example, rows A(10) and
                    // B(20) dragged into B, A send [20, 10].
                    groups.add(item.getNumber());
                }
                showLoadingWithId(R.string.submitting_data, false);
                ensureHandler();
                new GroupManager(getActivity().getApplicationContext())
                        .updateGroupSort(groups, getCurrentUserId(), new WeakRefResponseListener(this));
            }
            break;
            case R.id.title_right_btn:
                // Enters edit mode by swapping the edit button for the confirm image button,
                // enabling drag and rebinding the rows so they show the drag icon.
                ViewUtil.hideIfVisible(titleRightButton);
                ViewUtil.setVisible(titleRightImageButton);
                setDragEnabled(true);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments to be set; a missing "parent_id" key leaves parentId null, which
        // selects top-level mode.
        parentId = getArguments().getString("parent_id");
    }

    @Override
    public Loader onCreateLoader(int loaderId, Bundle args) {
        // An existing loader is reused and told its content changed, so a restarted loader reloads
        // instead of being rebuilt.
        if (StringUtils.isEmpty(parentId)) {
            if (groupLoader == null) {
                // Top-level mode asks for type "5" groups with no excluded types, and pinned-first
                // ordering is turned off so the order matches the sort being edited.
                groupLoader = new GroupListLoader(getActivity(), getCurrentUserId(), new String[]{"5"}, null);
                groupLoader.setPinnedFirst(false);
            } else {
                groupLoader.onContentChanged();
            }
            return groupLoader;
        }
        if (parentGroupLoader == null) {
            // Types are null because ParentGroupLoader replaces the whole selection with its own.
            parentGroupLoader = new ParentGroupLoader(getActivity(), getCurrentUserId(), null, null, parentId);
        } else {
            parentGroupLoader.onContentChanged();
        }
        return parentGroupLoader;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // A position that has no item, giving null, is ignored.
        GroupListLoader.GroupEntry entry = (GroupListLoader.GroupEntry) adapter.getItem(position);
        if (entry == null) {
            return;
        }
        String type = entry.getType();
        // Only entries passing CommCheck.isType5 open a sub-group screen, and they pass on the
        // entry's own group id as the parent id.
        if (CommCheck.isType5(type)) {
            Intent intent = NormalActivity.createSubGroupIntent(getActivity());
            // The tapped group's own id becomes the parent id of the screen that opens, which
            // brings this fragment up again in child-group mode.
            intent.putExtra("parent_id", entry.getGroupId());
            startActivity(intent);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList<GroupListLoader.GroupEntry> items = (ArrayList<GroupListLoader.GroupEntry>) data;
        // Only top-level mode turns null data into an empty list; in child-group mode null goes
        // straight to setNewData.
        if (StringUtils.isEmpty(parentId) && items == null) {
            items = new ArrayList<>();
        }
        adapter.setNewData(items);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.group_sort_manager_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setRightTitleButton(view, R.string.edit_update, this);
        titleRightButton = (Button) view.findViewById(R.id.title_right_btn);
        titleRightImageButton = (ImageButton) view.findViewById(R.id.title_right_img_btn);
        // The screen starts in view mode, with the confirm button hidden and drag off until the
        // edit button is tapped.
        ViewUtil.hideIfVisible(titleRightImageButton);
        adapter.setOnItemClickListener(this);
        setDragEnabled(false);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }


    /**
     * 获取子群组
     */
    private static class ParentGroupLoader extends GroupListLoader {

        /**
         * Id of the parent group whose children are selected.
         */
        private String parentId;

        public ParentGroupLoader(Context context, String userId, String[] types, String[] noType, String parentId) {
            super(context, userId, types, noType);
            this.parentId = parentId;
        }

        @Override
        protected void buildSelection() {
            // Replaces the inherited selection with rows of the user that are not in status 'd',
            // have this pId and have the single bound type; the arguments follow the placeholder
            // order, so the types passed to the constructor have no effect here.
            selection = "MGroup.userId=? AND MGroup.status NOT IN ('d') AND MGroup.pId=? AND MGroup.type IN(?)";
            selectionArgs = new String[]{userId, parentId, "1"};
        }
    }
}
