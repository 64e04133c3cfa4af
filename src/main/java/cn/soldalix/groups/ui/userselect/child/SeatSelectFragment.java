/*
 * Shows a seat grid in a SeatView and lets a user be placed on or cleared from a seat. Clicks and
 * long clicks lead to selectSeat, which either seats the current user directly or opens a picker
 * whose result comes back through onActivityResult; both paths end in submitSeat, which sends one
 * seat change through GroupManager. handleResponse then writes the result into the grid. The
 * chosen seat's row, column, list position and user are held in fields between the request and its
 * reply, and setSeatPosition has to run before setSeatDatas because the grid size is read there.
 */
package cn.soldalix.groups.ui.userselect.child;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.SeatTableData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.userselect.fragment2.BaseSelectFragment;
import cn.soldalix.groups.ui.userselect.fragment.SelectSeatUserListFragment;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.groups.ui.view.seat.SeatView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@FragmentName("StudentSeatTableSelectFragment")
public class SeatSelectFragment extends BaseSelectFragment implements BaseQuickAdapter.OnItemClickListener, SeatView.SeatInfoListener, BaseQuickAdapter.OnItemLongClickListener {

    private SeatView seatView;
    private View emptyView;
    private View editHintView;

    /**
     * Users that can be seated, kept so onViewCreated can fill the grid when the data arrives
     * before the view exists.
     */
    private List<GroupRelationInfo> seatDatas;
    /**
     * Grid size from setSeatPosition, used to lay out the SeatView and sent with every seat
     * request.
     */
    private int rowIndex;
    private int columnIndex;


    /**
     * Row and column of the seat last picked in selectSeat; sent in the request and written back
     * onto the seat entry after a successful reply.
     */
    private int horizontalIndex;
    private int verticalIndex;
    /**
     * User being placed on or removed from the seat; handleResponse reads it when the reply
     * arrives.
     */
    private GroupRelationInfo selectedInfo;
    private int clickedPosition;

    @Override
    protected int popFragment() {
        return R.layout.seat_view;
    }
    /**
     * Sends a one-seat change for the last picked seat: a non-null info places that user,
     * otherwise isEmpty clears whoever sits at clickedPosition.
     */
    private void submitSeat(GroupRelationInfo info,boolean isEmpty) {
        showLoadingRes(R.string.submitting_data);
        SeatTableData taskData = new SeatTableData();
        taskData.seatTable = new SeatTableData.SeatTable();
        taskData.seatTable.groupId = getSelectOption().groupId;

        taskData.seatTable.columnIndex = columnIndex;
        taskData.seatTable.rowIndex = rowIndex;
        taskData.seatTable.seatings = new ArrayList<>();
        SeatTableData.Seating seating = new SeatTableData.Seating();
        // "1" places the chosen user on the seat, "d" clears the seat
        if(info!=null){
            selectedInfo=info;
            seating.status = "1";
        }else if(isEmpty){
            selectedInfo=seatView.getSeat(clickedPosition);
            // For a seat entry that isPending no request is sent, and the progress shown above is
            // closed before returning.
            if(GroupRelationInfo.isPending(selectedInfo)){
                dismissProgress();
                return;
            }
            seating.status = "d";
        }

        // For "1" this is the user being seated, for "d" the user leaving the seat.
        seating.userId = selectedInfo.getUserId();
        seating.vertical = verticalIndex;
        seating.horizontal = horizontalIndex;
        taskData.seatTable.seatings.add(seating);
        ensureHandler();
        // The reply comes back to this fragment's handleResponse, which compares the request data
        // with "d" to tell a clear from a placement.
        new GroupManager(getAppContext()).operationSeat(taskData, seating.status, SeatSelectFragment.this);
    }

    @Override
    public void refreshList() {
        seatView.refreshAll();
    }

    /**
     * Records the seat and its position, then branches on subTitle: "4" seats the current user
     * without a picker, and any other value opens the picker with request code 100, passing the
     * ids already in the grid.
     */
    public void selectSeat(GroupRelationInfo item,int position){
        clickedPosition=position;
        horizontalIndex = item.getRow();
        verticalIndex = item.getColumn();
        UserSelectOption userSelectOption = getSelectOption();
        List<GroupRelationInfo> datas = seatView.getDatas();
       if ("4".equals(userSelectOption.subTitle)) {
            boolean exist=false;
            if (!Utility.isEmpty((Collection) datas)) {
                GroupRelationInfo temp = new GroupRelationInfo();
                temp.setUserId(getCurrentUserId());
                // Relies on GroupRelationInfo.equals matching an entry that carries only the
                // current user id.
                exist = datas.contains(temp);
            }
            // the current user may only take a seat when not seated yet
            if (!exist) {
                // If the current user is not found in seatDatas, nothing is sent.
                for (GroupRelationInfo seatInfo : seatDatas) {
                    if (seatInfo.getUserId().equals(getCurrentUserId())) {
                        submitSeat(seatInfo,false);
                        return;
                    }
                }
            }
        } else {
            ArrayList<String> userIds = GroupRelationInfo.getUserIds(datas);
            startActivityForResult(SelectSeatUserListFragment.createIntent(getActivity(), userSelectOption.groupId,getString(R.string.seat_info, horizontalIndex, verticalIndex),item.getUserId(), getSelectOption().subTitle,userIds), 100);
        }
    }

    @Override
    public void refreshItem(GroupRelationInfo info) {
        seatView.refreshSeat(info);
    }

    /**
     * Stores the list and fills the grid at once when the view exists; otherwise onViewCreated
     * fills it later.
     */
    public void setSeatDatas(List<GroupRelationInfo> seatDatas) {
        this.seatDatas=seatDatas;
        if(seatView!=null){
            seatView.setSeats(rowIndex, columnIndex, seatDatas);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        // 347 is the seat change reply; any other id goes to the base class.
        if (347 == requestId) {
            dismissProgress();
            BaseResp data = (BaseResp) response.getData();
            // On a failed reply the message is shown and the grid is left as it was.
            if (data == null || data.getCode() != 1) {
                UIAction.showResponseMessage(SeatSelectFragment.this, getActivity(), response, 0);
                return;
            }
            seatView.replaceSeat(selectedInfo);
            if("d".equals((String)requestInfo.getData())){
                // After a clear, a new blank entry is put at clickedPosition in place of the
                // removed user.
                selectedInfo=new GroupRelationInfo();
            }
            // Example: a seat at row 2, column 3 gives the entry row 2 and column 3 before it
            // replaces the item at clickedPosition.
            selectedInfo.setRow(horizontalIndex);
            selectedInfo.setColumn(verticalIndex);
            seatView.updateSeat(clickedPosition,selectedInfo);
        } else {
            super.handleResponse(response);
        }
    }


    @Override
    public void onSeatStateChanged(boolean isSelected) {
        // The empty-seat view is visible only while isSelected is true.
        emptyView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the grid size; call it before setSeatDatas, which passes the size to the SeatView.
     */
    public void setSeatPosition(int r,int c) {
        this.rowIndex=r;
        this.columnIndex=c;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 100 is the seat picker started in selectSeat; the result code is not
        // checked, and a null intent does nothing.
        if (requestCode == 100) {
            if (data != null) {
                String json = data.getStringExtra("json");
                boolean isEmpty = data.getBooleanExtra("isEmpty", false);
                GroupRelationInfo info=null;
                // "json" holds the picked user; without it info stays null and submitSeat goes by
                // the isEmpty flag.
                if(StringUtils.isNotEmpty(json)){
                      info = GroupRelationInfo.fromJson(json);
                }
                submitSeat(info,isEmpty);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        GroupRelationInfo item = (GroupRelationInfo) adapter.getItem(position);
        // With showTitle set, pending seats open seat selection; non-pending items go to the item
        // click handler, and pending items are ignored when showTitle is off.
        if (getSelectOption().showTitle && GroupRelationInfo.isPending(item)) {
            selectSeat(item,position);
        }else{
            if(getItemClickHandler()!=null && !GroupRelationInfo.isPending(item)){
                getItemClickHandler().onItemSelected(item,this,position);
            }
        }
    }

    @Override
    public boolean onItemLongClick(final BaseQuickAdapter adapter, final View view, final int position) {
        String item = getSelectOption().subTitle;
        final GroupRelationInfo groupRelationInfo = (GroupRelationInfo) adapter.getItem(position);
        clickedPosition=position;
        // Long press changes a pending seat, or any seat when subTitle is "2"; returning true
        // marks the press as handled.
        if (GroupRelationInfo.isPending(groupRelationInfo)||"2".equals(item)) {
            selectSeat(groupRelationInfo,position);
        } else {
            showShortToast(R.string.not_power_change_seat);
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        seatView = (SeatView) findViewInRoot(R.id.seat_view);
        emptyView = findViewInRoot(R.id.empty_item);
        editHintView = findViewInRoot(R.id.edit_hint_content);

        seatView.setOnItemClick(this);
        // Long press and the edit hint are enabled only when showTitle is set, matching the click
        // rule in onItemClick.
        if (getSelectOption().showTitle) {
            seatView.setOnItemLongClick(this);
            editHintView.setVisibility(View.VISIBLE);
        }
        seatView.setSeatInfoListener(this);
        // Fills the grid if setSeatDatas ran before the view was created.
        if(seatDatas!=null){
            seatView.setSeats(rowIndex, columnIndex, seatDatas);
        }
    }
}
