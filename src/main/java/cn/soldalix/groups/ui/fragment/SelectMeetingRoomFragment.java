/*
 * Lists meeting rooms for a group's parent node over a time window and hands the picked room back
 * to the caller. onCreate reads the group number and the start and end times from the arguments.
 * onActivityCreated then resolves the parent id from the local group table, reformats both times
 * and asks MeetingManager for rooms. The reply reaches handleResponse under request id 4096, and
 * showRooms orders the rooms for the inner RoomAdapter, which draws separator and room rows as two
 * view types. onItemClick returns a status "1" room as JSON, or opens a room screen for a status
 * "2" room.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MeetingManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AddressRoomResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SelectMeetingRoomFragment")
public class SelectMeetingRoomFragment extends BaseListFragment {

    /**
     * Parent id of the group found in the local group table; stays null when no group matches
     * groupNumber, and is sent to the room request as it stands.
     */
    private String parentId;
    private String groupNumber;
    /**
     * Hold the raw argument strings after onCreate, and the compact-minute form once
     * onActivityCreated has reformatted them.
     */
    private String startTime;
    private String endTime;

    /**
     * Created lazily by ensureAdapter, so showRooms and onViewCreated share the same instance
     * whichever of them runs first.
     */
    private RoomAdapter roomAdapter;

    private RoomAdapter ensureAdapter() {
        if (roomAdapter == null) {
            roomAdapter = new RoomAdapter(getActivity());
        }
        return roomAdapter;
    }

    /**
     * Builds the list with status "1" rooms first, then one blank Room as a separator, then the
     * status "2" rooms; rooms with any other status are dropped. For statuses [2, 1, 3, 1] the
     * result is [1, 1, separator, 2]. The separator is added only when at least one status "2"
     * room exists, and a null or empty input clears the list.
     */
    private void showRooms(List<AddressRoomResp.Room> rooms) {
        List<AddressRoomResp.Room> temp = new ArrayList<>();
        if (rooms != null && !rooms.isEmpty()) {
            List<AddressRoomResp.Room> takeOut = new ArrayList<>();
            for (AddressRoomResp.Room room : rooms) {
                if ("1".equals(room.getStatus())) {
                    temp.add(room);
                } else if ("2".equals(room.getStatus())) {
                    takeOut.add(room);
                }
            }

            if (!takeOut.isEmpty()) {
                // 添加分割节点
                temp.add(new AddressRoomResp.Room());
                temp.addAll(takeOut);
            }
        }
        RoomAdapter adapter = ensureAdapter();
        adapter.setItems(temp);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        // The listener can deliver a reply after the fragment has left its activity, and
        // getActivity() would then be null in the error path.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 4096 is handled here; every other id is passed to the base class.
        if (requestId != 4096) {
            super.handleResponse(response);
        } else {
            AddressRoomResp resp = (AddressRoomResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                showRooms(resp.getRooms());
            } else {
                UIAction.showResponseMessage(SelectMeetingRoomFragment.this, getActivity(), response, 0);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        new AddressRoomResp.AddressDateRequest();
        ContentQueries.GroupInfo2 gp = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        parentId = null;
        if (gp != null) {
            parentId = gp.getPId();
        }

        // These lines overwrite the argument strings in place, so from here on the fields hold the
        // compact-minute form sent to the server.
        startTime = TimeFormatUtil.formatCompactMinute(TimeFormatUtil.parseGmtTime(getActivity(), startTime));
        endTime = TimeFormatUtil.formatCompactMinute(TimeFormatUtil.parseGmtTime(getActivity(), endTime));

        ensureHandler();
        new MeetingManager(getActivity().getApplicationContext()).getMeetingRooms(parentId, startTime, endTime,
                new WeakRefResponseListener(SelectMeetingRoomFragment.this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        startTime = bundle.getString("start_time");
        endTime = bundle.getString("end_time");
    }

    /**
     * Header rows give a negative adjusted position and are ignored. Status "1" rooms are
     * serialized with toJsonString and returned under the "text" extra. Status "2" rooms open a
     * room screen by id and name. Rows with any other status, including the separator unless it
     * has one, do nothing.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            if ((position - ((ListView) parent).getHeaderViewsCount()) < 0) {
                return;
            }
        }

        AddressRoomResp.Room room = (AddressRoomResp.Room) parent.getItemAtPosition(position);
        if (room == null) {
            return;
        }
        String status = room.getStatus();
        if ("1".equals(status)) {
            String json = room.toJsonString();

            Intent intent = new Intent();
            intent.putExtra("text", json);
            setResultAndFinish(intent);
        } else if ("2".equals(status)) {
            startActivity(NormalActivity.createMeetingRoomIntent(getActivity(), String.valueOf(room.getId()),
                    room.getName()));
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.meeting_select_room_title);
        listView.setAdapter(ensureAdapter());
    }

    @Override
    protected int getTitleResId() {
        return R.string.meeting_select_room_title;
    }

    /**
     * Renders the list that showRooms builds. Type 0 rows use the section divider layout and type
     * 1 rows use the preference item layout. Dividers between rows are switched off, so the only
     * separators are the inserted type 0 items.
     */
    private class RoomAdapter extends DividerListAdapter {
        private LayoutInflater inflater;
        private Context context;

        public RoomAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            setDividersEnabled(false);
        }

        /**
         * A status "1" room shows an empty value and no arrow. A status "2" room shows the
         * meeting_lock_title text with the arrow visible. Other statuses leave the recycled
         * holder's value and arrow as they were.
         */
        private void bindRoomItem(Context context, int position, GridItemViews.ItemViewHolder2 holder) {
            AddressRoomResp.Room room = (AddressRoomResp.Room) getItem(position);
            String status = room.getStatus();
            holder.titleView.setText(StringUtils.nullToEmpty(room.getName()));
            if ("1".equals(status)) {
                holder.valueView.setText("");
                holder.arrowView.setVisibility(View.GONE);
            } else if ("2".equals(status)) {
                holder.valueView.setText(context.getString(R.string.meeting_lock_title));
                holder.arrowView.setVisibility(View.VISIBLE);
            }
        }

        private LayoutInflater getInflater() {
            return inflater;
        }


        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            switch (type) {
                case 0: {
                    if (convertView == null) {
                        convertView = getInflater().inflate(R.layout.list_section_divider_item, parent, false);
                    }
                }
                break;
                case 1: {
                    GridItemViews.ItemViewHolder2 holder;
                    if (convertView == null) {
                        convertView = getInflater().inflate(R.layout.pref_item_a, parent, false);
                        holder = new GridItemViews.ItemViewHolder2();
                        holder.findViews(convertView);
                        // The warning text colour is applied once, when the row is inflated,
                        // because recycled rows keep it through their holder.
                        holder.valueView.setTextColor(context.getResources().getColor(R.color.text_warn));
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.ItemViewHolder2) convertView.getTag();
                    }
                    bindRoomItem(context, position, holder);
                }
                break;
            }
            return convertView;
        }

        /**
         * Any room with a non-null id is a room row (type 1). A null item or a room without an id
         * is drawn as a divider (type 0).
         */
        @Override
        public int getItemViewType(int position) {
            AddressRoomResp.Room room = (AddressRoomResp.Room) getItem(position);
            if (room != null && room.getId() != null) {
                return 1;
            }
            return 0;
        }
    }
}
