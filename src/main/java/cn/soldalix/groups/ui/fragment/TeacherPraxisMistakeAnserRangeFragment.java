/*
 * Lets a teacher pick the range for answering mistakes from a group tree fetched from the server
 * when the activity is created. Reply 4380 is flattened into adapter items. Each top-level group
 * is typed "5" and its children "1", and both become rows. Each child's own children are typed "2"
 * and attached to it as collapsible sub-items. Tapping a row of view type 0 or 2 returns that item
 * as JSON to the caller, and view type 1 toggles its sub-items.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.GroupExpandableItem;
import cn.soldalix.groups.logic.transport.data.PraxisGroupInfo;
import cn.soldalix.groups.logic.transport.data.PraxisListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 *  老师选择错题作答范围
 */
@FragmentName("TeacherPraxisMistakeAnserRangeFragment")
public class TeacherPraxisMistakeAnserRangeFragment extends TitleBarFragment implements BaseQuickAdapter.OnItemClickListener {
    private RecyclerView recyclerView;
    private GroupInfoAdpater groupAdapter;

    public static Intent newIntent(Context context) {
        return NormalActivity.buildIntent(context, TeacherPraxisMistakeAnserRangeFragment.class);
    }

    /**
     * Created once with its click listener so onViewCreated and handleResponse work on the same
     * adapter.
     */
    private GroupInfoAdpater getGroupAdapter() {
        if (groupAdapter == null) {
            groupAdapter = new GroupInfoAdpater<>(null);
            groupAdapter.setOnItemClickListener(this);
        }
        return groupAdapter;
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 4380) {
            PraxisListResp praxis = (PraxisListResp) response.getData();
            // A null reply or any code other than 1 shows the response message and leaves the
            // current list unchanged.
            if (praxis == null || praxis.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            List<PraxisGroupInfo> infos = praxis.getGroups();
            List<GroupExpandableItem> data = new ArrayList<>();
            if (infos != null && !infos.isEmpty()) {
                // The type set on each PraxisGroupInfo is what convert reads to hide the arrow on
                // "5" rows. For example, one top group with two children, each holding three
                // grandchildren, gives three top-level items, and each child item carries three
                // sub-items.
                for (PraxisGroupInfo in : infos) {
                    in.setType("5");
                    GroupExpandableItem item = new GroupExpandableItem(in);
                    data.add(item);
                    List<PraxisGroupInfo> groupInfos = in.getChildren();
                    if (groupInfos != null && !groupInfos.isEmpty()) {
                        for (PraxisGroupInfo i : groupInfos) {
                            i.setType("1");
                            GroupExpandableItem item1 = new GroupExpandableItem(i);
                            data.add(item1);
                            List<PraxisGroupInfo> informations = i.getChildren();
                            if (informations != null && !informations.isEmpty()) {
                                for (PraxisGroupInfo info : informations) {
                                    info.setType("2");
                                    GroupExpandableItem item2 = new GroupExpandableItem(info);
                                    item1.addSubItem(item2);
                                }
                            }
                        }
                    }
                }
            }
            // Replaces all rows; an empty group list clears the list.
            getGroupAdapter().setNewData(data);
        } else {
            super.handleResponse(response);
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PraxisRequestService praxisRequestService = new PraxisRequestService(getActivity().getApplicationContext());
        // Runs once per activity creation. The reply comes back through the weak listener to
        // handleResponse as request 4380.
        praxisRequestService.getMistakeAnswerGroups(getWeakListener());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        // Shows the hint about choosing the answer range when the view is created.
        showShortToast2(R.string.praxis_mistake_answer_rang);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(getGroupAdapter());

    }
    @Override
    protected int popFragment() {
        return R.layout.recycler_view;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

        // View types 0 and 2 select the tapped item and finish. Type 1 only toggles its children,
        // and any other type does nothing.
        int arrowLavel = adapter.getItemViewType(position);
        GroupExpandableItem item = (GroupExpandableItem) adapter.getItem(position);
        String text = null;
        switch (arrowLavel) {
            case 0:
            case 2:
                // The whole item is serialized and returned under the "text" extra through
                // setResultAndFinish.
                text = item.toJsonString();
                Intent intent = new Intent();
                intent.putExtra("text", text);
                setResultAndFinish(intent);
                break;
            case 1:
                List<GroupExpandableItem> subItems = item.getSubItems();
                if(item.isExpanded()) {
                    adapter.collapse(position, true);
                    return;
                }
                // A collapsed item with no sub-items stays as it is.
                if (Utility.isNotEmpty(subItems)) {
                    adapter.expand(position, true);
                }
                break;
        }
    }

    /**
     * Registers the same row layout for item types 0, 1 and 2; convert decides what each shows.
     */
    public class GroupInfoAdpater<T extends MultiItemEntity> extends BaseMultiItemQuickAdapter<T, BaseViewHolder> {

        public GroupInfoAdpater(List<T> data) {
            super(data);
            addItemType(0, R.layout.pref_item_a); //第0级班级
            addItemType(1, R.layout.pref_item_a); //第一级班级
            addItemType(2, R.layout.pref_item_a); //第二级班级

        }

        @Override
        protected void convert(BaseViewHolder helper, T item) {

            // Type 0 shows the name, or the group name when the name is empty, right-aligns the
            // value and hides the arrow. Types 1 and 2 show the group name and count, with a null
            // count shown as "0". They hide the arrow for "5" groups and otherwise set it from the
            // expanded state.
            int type = item.getItemType();
            GroupExpandableItem groupInfoT =  (GroupExpandableItem) item;
            switch (type) {
                case 0:
                    TextView textView = (TextView) helper.getView(R.id.value);
                    textView.setGravity(Gravity.RIGHT);
                    boolean nameEmpty = StringUtils.isEmpty(groupInfoT.groupInfo.getName());
                    helper.setText(R.id.key, StringUtils.emptyIfNull(nameEmpty ? groupInfoT.groupInfo.getGroupName() : groupInfoT.groupInfo.getName()));
                    helper.getView(R.id.arrow).setVisibility(View.INVISIBLE);
                    return;
                case 1:
                case 2:
                    helper.setText(R.id.key, StringUtils.emptyIfNull(groupInfoT.groupInfo.getGroupName()));
                    helper.setText(R.id.value, String.valueOf(groupInfoT.groupInfo.getCount() == null ? 0 : groupInfoT.groupInfo.getCount()));
                    String type2 = groupInfoT.groupInfo.getType();
                    final ImageView arrow = (ImageView) helper.getView(R.id.arrow);
                    if ("5".equals(type2)) {
                        arrow.setVisibility(View.INVISIBLE);
                    } else {
                        helper.setImageResource(R.id.arrow, groupInfoT.isExpanded() ? R.drawable.ic_bottom_arrow : R.drawable.ic_up_arrow);
                    }
                    return;

            }
        }
    }
}
