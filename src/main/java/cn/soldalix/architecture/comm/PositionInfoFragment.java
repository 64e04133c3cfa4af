/*
 * Shows a group's positions in a four-column grid: each category is a full-width header, followed
 * by its positions and a trailing "add" tile. onActivityCreated creates the request manager and
 * fetches the list, and handleResponse turns response 1325 into the flattened list through
 * onPositionsLoaded. The right title button toggles editing, which enables dragging inside one
 * category. Each drag swaps two entries and records the dragged item in updatedPositions, and
 * toggling with recorded drags uploads the new order; response 1341 clears the record. Arrow
 * clicks send a delete, response 1284 reloads the list, and the add and edit screens reload it
 * when they return.
 */
package cn.soldalix.architecture.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.comm.adapter.BaseMultiItemFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.PositionListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.SwipeDeleteCallback;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 职位设置页面
 */
@FragmentName("PositionInfoFragment")
public class PositionInfoFragment extends BaseMultiItemFragment<PositionListResp.PositionItem> implements BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Used as the school id for fetching positions and parsed with Long.parseLong for the sort
     * upload, so a non-numeric value throws NumberFormatException there.
     */
    @SimpleAutowire("parent_id")
    String parentId;

    /**
     * Sent with every sort entry and with the add, edit and delete requests.
     */
    @SimpleAutowire("group_id")
    String groupId;

    /**
     * Built lazily the first time editing starts, then left attached; its callbacks check editing,
     * so leaving edit mode needs no detach.
     */
    private ItemTouchHelper dragHelper;
    /**
     * Null until onActivityCreated, so loadPositions must not run before that.
     */
    private CategoryRequestManager requestLogic;
    // 编辑状态
    private boolean editing;

    /**
     * Pixel elevation read in onViewCreated and given only to editable tiles in convert.
     */
    private int elevation;

    // 需要更新已经位置的排序列表
    private Map<Long, PositionListResp.PositionItem> updatedPositions = new HashMap<>(1);

    /**
     * clazz picks the hosting activity; the three values are handed to ArgumentInjector in this
     * order for the fragment's autowired fields.
     */
    public static Intent createIntent(Context context, String schoolId, String groupId,
                                      String groupType, Class clazz) {
        Intent i = NormalActivityIntents.createIntent(context, clazz);
        ArgumentInjector.injectIntent(i, PositionInfoFragment.class, schoolId, groupId, groupType);
        return i;
    }

    /**
     * 加载职务信息
     */
    private void loadPositions() {
        // The result comes back through handleResponse; the weak listener lets the fragment be
        // collected while the request is pending.
        requestLogic.getSchoolPositions(parentId, getCurrentUserId(), getWeakListener());
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Header rows (itemType 1) take all 4 spans and the other rows take 1, so positions sit
        // four to a row under a full-width title.
        RecyclerView.Adapter adapter = super.createAdapter();
        ((MultiItemAdapter) adapter).setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
            @Override
            public int getSpanSize(GridLayoutManager gridLayoutManager, int position) {
                PositionListResp.PositionItem positionItem = PositionInfoFragment.this.adapter.getItem(position);
                return positionItem.getItemType() == 1 ? 4 : 1;
            }
        });
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // The column count must stay equal to the 4 returned for headers by the span lookup, or
        // headers stop filling a row.
        return new GridLayoutManager(getActivity(), 4);
    }

    @Override
    protected void initItemTypes(SparseArray itemTypes) {
        super.initItemTypes(itemTypes);
        // Type 1 is the value onPositionsLoaded assigns to each group entry, so group entries bind
        // section_item and are handled by case 1 in convert.
        itemTypes.put(1, R.layout.section_item);
        itemTypes.put(0, R.layout.position_item);
    }

    /**
     * Flattens groups into one list: the group itself, then its categorys, then a synthetic add
     * tile. Example: A{a1,a2}, B{}, C{c1} gives A,a1,a2,addA,B,addB,C,c1,addC, with a1 and a2 at
     * dragType 1 and c1 at dragType 2. A null response or an empty positions list leaves the shown
     * list as it is.
     */
    protected void onPositionsLoaded(PositionListResp positionListResp) {
        if (positionListResp == null) {
            return;
        }
        List<PositionListResp.PositionItem> items = positionListResp.positions;
        if (Utility.isEmpty(items)) {
            return;
        }

        List<PositionListResp.PositionItem> position = new ArrayList<>();
        int index = 0;
        for (PositionListResp.PositionItem positionItem : items) {
            positionItem.itemType = 1;
            position.add(positionItem);
            List<PositionListResp.PositionItem> positionChild = positionItem.categorys;
            if (Utility.isNotEmpty(positionChild)) {
                position.addAll(positionChild);
                // Pre-increment, so the first group with children gets 1 and each later non-empty
                // group gets the next number; onMove refuses moves between different dragType
                // values, which keeps drags inside one group.
                int cycleIndex = ++index;
                // 循环位置列表，设置拖拽分组，同时设置上传编辑位置时使用的type参数
                for (PositionListResp.PositionItem posInner : positionChild) {
                    posInner.dragType = cycleIndex;
                    // Children inherit the group's categoryType, which the sort upload uses to
                    // restart numbering and sends as each entry's type.
                    posInner.categoryType = positionItem.categoryType;
                }
            }
            // The add tile has no id and is marked only by addFlag "1"; onMove, getMovementFlags
            // and the sort upload all skip it because of that flag.
            PositionListResp.PositionItem add = new PositionListResp.PositionItem();
            add.name = getString(R.string.add_new_pos);
            add.categoryType = positionItem.categoryType;
            add.editAble = true;
            add.isUpdate = true;
            add.addFlag = "1";
            position.add(add);
        }
        // Replaces the whole list, so every reload resets the order to the server's.
        adapter.setNewData(position);
    }

    @Override
    public void convert(BaseViewHolder holder, PositionListResp.PositionItem item) {
        super.convert(holder, item);
        int type = holder.getItemViewType();
        switch (type) {
            case 0:
                holder.setText(R.id.key, item.name);

                // True for real positions, whose addFlag is empty. The arrow (the delete button)
                // shows only for editable real positions while editing, and is always hidden on
                // add tiles.
                boolean addFlag = StringUtils.isEmpty(item.addFlag);
                if (addFlag) {
                    holder.setGone(R.id.arrow, item.isUpdate && editing);
                } else {
                    holder.setGone(R.id.arrow, false);
                }
                TextView positionName = (TextView) holder.getView(R.id.key);
                // Editable items, add tiles included, get the white raised look; the rest stay
                // gray and flat.
                positionName.setBackgroundResource(item.isUpdate ? R.drawable.bg_white_radius : R.drawable.bg_gray_radius);
                positionName.setTextColor(item.isUpdate ? getResources().getColor(R.color.content_color) : getResources().getColor(R.color.second_text_color));
                // This later call wins over the one above it, so add tiles are drawn in
                // second_text_color even though isUpdate is true.
                positionName.setTextColor(addFlag&&item.isUpdate ? getResources().getColor(R.color.content_color) : getResources().getColor(R.color.second_text_color));
                positionName.setElevation(item.isUpdate ?  elevation : 0);
                // Arrow taps go to onItemChildClick, which issues the delete.
                holder.addOnClickListener(R.id.arrow);
                break;
            case 1:
                // Headers show title rather than name.
                holder.setText(R.id.section_title, item.title);
                holder.getView(R.id.section).setBackgroundColor(getResources().getColor(R.color.transparent));
                break;
        }
    }

    // 初始化拖拽事件
    private void initDragHelper() {
        // Only one helper is ever attached, however often editing is switched on.
        if (dragHelper != null) {
            return;
        }
        dragHelper = new ItemTouchHelper(new SwipeDeleteCallback() {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                if (!editing) {
                    return false;
                }
                //获取目标位置
                List<PositionListResp.PositionItem> positions = adapter.getData();
                if (Utility.isEmpty(positions)) {
                    return false;
                }
                PositionListResp.PositionItem fromPos = positions.get(viewHolder.getAdapterPosition());
                PositionListResp.PositionItem targetPos = positions.get(target.getAdapterPosition());

                // 判断拖动的是否是添加职位，添加职位条目不可进行移动操作

                if (!StringUtils.isNotEmpty(fromPos.addFlag)
                        && !StringUtils.isNotEmpty(targetPos.addFlag)
                        && fromPos.isUpdate
                        && targetPos.isUpdate) {

                    BaseRVHolderWrapper fromHolder = (BaseRVHolderWrapper) viewHolder;
                    BaseRVHolderWrapper targetHolder = (BaseRVHolderWrapper) target;

                    int type = fromHolder.getItemViewType();
                    int targetType = targetHolder.getItemViewType();

                    // 如果拖拽项和目标项类型一直，进行拖拽移动
                    if ( type != 1
                            && targetType == type
                            && fromPos.dragType == targetPos.dragType) {

                        //交换List中位置
                        Collections.swap(adapter.getData(),
                                viewHolder.getAdapterPosition(),
                                target.getAdapterPosition());

                        //刷新RecyclerView
                        adapter.notifyItemMoved(viewHolder.getAdapterPosition(),
                                target.getAdapterPosition());

                        // 记录已经发生过变化的 Position id
                        updatedPositions.put(fromPos.id, fromPos);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 disables dragging. Real editable non-header items get all four drag
                // directions and no swipe, since the swipe flags are 0.
                if (!editing) {
                    return 0;
                }
                // 获取到选中项
                List<PositionListResp.PositionItem> positions = adapter.getData();
                if (Utility.isEmpty(positions)) {
                    return 0;
                }
                PositionListResp.PositionItem positionItem = positions.get(viewHolder.getAdapterPosition());
                int type = viewHolder.getItemViewType();

                //控制拖动标识
                if (positionItem.isUpdate && !StringUtils.isNotEmpty(positionItem.addFlag)
                        && type != 1) {
                    int dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                    return ItemTouchHelper.Callback.makeMovementFlags(dragFlag, 0);
                } else {
                    return 0;
                }
            }
        });

        dragHelper.attachToRecyclerView(recyclerView);
    }


    @Override
    protected void onRightTextClicked(View view, int identifier) {
        super.onRightTextClicked(view, identifier);

        // Flips edit mode and the button label. Drags can only happen while editing, so a
        // non-empty map below normally means the user has just tapped Done.
        if (!editing) {
            editing = true;
            UIAction.setRightTitleButton(getView(), R.string.register_verify_mobile_act_done, this);
            initDragHelper();
        } else {
            editing = false;
            UIAction.setRightTitleButton(getView(), R.string.edit_update, this);
        }

        // The upload is sent only when at least one drag was recorded; the map is cleared only
        // when response 1341 arrives.
        if (Utility.isMapNotEmpty(updatedPositions)) {
            showProgressDialog(R.string.please_wait);

            // 1. 提交并更新列表
            //若顺序有变动，请求更新排序
            Collection<PositionListResp.PositionItem> updated = updatedPositions.values();
            ArrayList<CategoryResp.Category> positions = new ArrayList<>(updated.size());

            List<PositionListResp.PositionItem> items = adapter.getData();
            // 改变sort值，从1开始
            int sort = 1;
            String type = null;
            CategoryResp categories = new CategoryResp();
            categories.schoolId = Long.parseLong(parentId);
            categories.setCategorys(positions);
            // Walks the current adapter order, which already holds the swaps, and skips add tiles
            // and non-editable items.
            for (PositionListResp.PositionItem position : items) {
                // 只需要上传 update 的部分，add 的部分不需要上传（还未添加）
                if (StringUtils.isNotEmpty(position.addFlag) || !position.isUpdate) {
                    continue;
                }
                if (!StringUtils.equals(type, position.categoryType)) {
                    // 重新排序
                    sort = 1;
                }
                type = position.categoryType;
                CategoryResp.Category newPosition = new CategoryResp.Category();
                newPosition.setId(position.id);
                newPosition.setName(position.name);
                newPosition.setGroupId(groupId);
                newPosition.setType(position.categoryType);
                newPosition.setSort(String.valueOf(sort));
                positions.add(newPosition);
                sort++;
            }
            requestLogic.sortPosition(categories, getWeakListener());
        }
        // Rebinds every row so arrows, colors and elevation match the new edit state.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        // 1341 closes the wait dialog and forgets the recorded drags, 1325 rebuilds the list, and
        // 1284 closes the dialog and fetches the list again.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1341:
                dismissProgress();
                updatedPositions.clear();
                break;
            case 1325: // 更新列表
                onPositionsLoaded((PositionListResp) response.getData());
                break;
            case 1284:
                dismissProgress();
                loadPositions();
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleText(R.string.position_info_title);
        showProgress();
        // Must be assigned before loadPositions, which uses it.
        requestLogic = new CategoryRequestManager(getAppContext());
        loadPositions();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The screen starts out of edit mode with the "edit" label; onRightTextClicked swaps the
        // label afterwards.
        UIAction.setRightTitleButton(view, R.string.edit_update, this);
        adapter.setOnItemChildClickListener(this);
        elevation = getResources().getDimensionPixelOffset(R.dimen.globar_elevation);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item) {
            // The clicked view's tag is expected to hold the item for this row.
            PositionListResp.PositionItem item = (PositionListResp.PositionItem) v.getTag();
            addPosition(item);
        } else {
            super.onClick(v);
        }
    }

    private void addPosition(PositionListResp.PositionItem position) {
        // A null id makes it an add; the add tile's categoryType decides which category receives
        // the new position.
        Intent intent = NormalActivity.newEditCategoryIntent(getActivity(), groupId, null, position.categoryType);
        EditSingleText.putTextExtras(intent, getString(R.string.position_add_title), null, getStringWithArg(R.string.hint_input_what, R.string.position_info_title), 0, getStringWithArg(R.string.hint_input_what, R.string.position_info_title), 1, true, 10);
        // The list is reloaded on any return from the editor, including cancel.
        startActivityWithCallback(intent, 1, new BaseFragment.ResultCallback() {
            @Override
            public void onResult(int action, int resultCode, Intent data) {
                loadPositions();
            }
        });
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // 删除按钮点击事件
        final PositionListResp.PositionItem position1 = this.adapter.getItem(position);
        if (null == position1) {
            return;
        }

        showProgressDialog(R.string.please_wait);

        CategoryResp.Category category = new CategoryResp.Category();
        category.setId(position1.id);
        category.setStatus("d");
        category.setType(position1.categoryType);
        requestLogic.editCategory(getCurrentUserId(), position1.categoryType, groupId, category, getWeakListener());

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        PositionListResp.PositionItem positionItem = (PositionListResp.PositionItem) adapter.getItem(position);
        // Add tiles open the add screen even outside edit mode. Editable positions open the editor
        // only while editing, and other taps do nothing.
        if (StringUtils.isNotEmpty(positionItem.addFlag)) {
            // 添加新职位
            addPosition(positionItem);
        } else if (editing && positionItem.isUpdate) {
            // 编辑职位
            Intent intent = NormalActivity.newEditCategoryIntent(getActivity(), groupId, String.valueOf(positionItem.id), positionItem.categoryType);
            EditSingleText.putTextExtras(intent, getString(R.string.edit), positionItem.name, getStringWithArg(R.string.hint_input_what, R.string.position_info_title), 0, getStringWithArg(R.string.hint_input_what, R.string.position_info_title), 1, true, 10);
            startActivityWithCallback(intent, 1, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int action, int resultCode, Intent data) {
                    loadPositions();
                }
            });
        }
    }
}
