/*
 * Draws one titled section of members as a four-column grid with avatars and names, followed by a
 * footer holding add and delete buttons. itemState switches between two modes. In mode 0, tapping
 * a member opens that member's info screen. In mode 1, each member shows a delete mark, and a tap
 * is reported to the listener through onMemberDelete. The add button asks the listener to add
 * members unless maxSelectCount is reached. A click on the section outside the grid items leaves
 * delete mode.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.Collection;
import java.util.List;

public class SelectManagerView extends FrameLayout implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener {

    private ManagerAdapter adapter;
    private TextView titleView;

    private View sectionView;

    /**
     * Reported back through onAddClick so the listener knows which section asked to add.
     */
    private int level;
    private String groupNumber;
    private View footerView;
    ManagerEventListener eventListener;
    /**
     * 0 is normal browsing and 1 is delete mode. setItemState redraws the items to show or hide
     * their delete marks.
     */
    private int itemState;
    /**
     * The add button refuses to ask for more members once the list reaches this size.
     */
    private int maxSelectCount = Integer.MAX_VALUE;
    private boolean canEdit = true;
    private RecyclerView recyclerView;

    public SelectManagerView(@NonNull Context context) {
        super(context);
        initView();
    }

    public SelectManagerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SelectManagerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_select_app_manager, this, true);
        sectionView = root.findViewById(R.id.section);
        titleView = (TextView) root.findViewById(R.id.section_title);
        recyclerView = (RecyclerView) root.findViewById(R.id.rv);
        adapter = new ManagerAdapter();
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        // Four columns. Member cells span one column, while any position past the data, such as
        // the footer, spans two. For example, with 3 members, position 3 is the footer and takes 2
        // of the 4 columns.
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        // Lets the grid measure itself from its content, so its height follows the number of
        // member rows.
        layoutManager.setAutoMeasureEnabled(true);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                List datas = adapter.getData();
                if (datas != null && position < datas.size()) {
                    return 1;
                }
                return 2;
            }
        });
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.footer_view_select_manager, recyclerView, false);
        adapter.setFooterView(footerView);
        footerView.findViewById(R.id.add).setOnClickListener(this);
        footerView.findViewById(R.id.del).setOnClickListener(this);
        // A click on the section's own area (the else branch in onClick) is how delete mode is
        // left.
        setOnClickListener(this);
    }

    /**
     * Only hides or shows the add and delete footer. It does not change itemState.
     */
    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
        footerView.setVisibility(canEdit ? VISIBLE : GONE);
    }

    public void setData(List<ManagerMember> data) {
        adapter.setNewData(data);
    }

    public void setGroupData(int level, String title, List<ManagerMember> data) {
        this.level = level;
        titleView.setText(StringUtils.nullToEmpty(title));
        adapter.setNewData(data);
    }

    /**
     * 删除群成员
     * @param memberId 成员id
     */
    public void removeMemberById(Long memberId) {
        // Scans the list in order and removes only the first member whose id equals memberId.
        // Members with a null id are skipped. The loop stops right after the removal, so the
        // length counted before the change is never used again.
        if (Utility.isNotEmpty((Collection) adapter.getData())) {
            int len = adapter.getData().size();
            for (int i = 0; i < len; i++) {
                ManagerMember member = adapter.getItem(i);
                if (member.getMemberId() != null) {
                    if (member.getMemberId().equals(memberId)) {
                        adapter.remove(i);
                        break;
                    }
                }
            }
        }
    }

    public void setTitleAndData(String title, List<ManagerMember> data) {
        titleView.setText(StringUtils.nullToEmpty(title));
        adapter.setNewData(data);
    }

    public void setTitleVisibility(boolean shown) {
        sectionView.setVisibility(shown ? VISIBLE : GONE);
    }

    public void addMembers(List<ManagerMember> members) {
        adapter.addData(members);
    }

    public List<ManagerMember> getDatas() {
        return adapter.getData();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setEventListener(ManagerEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public void setItemState(int state) {
        this.itemState = state;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setMaxSelectCount(int maxSelectCount) {
        this.maxSelectCount = maxSelectCount;
    }

    public ManagerEventListener getEventListener() {
        return eventListener;
    }

    public Integer getLevel() {
        return level;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.add == id) {
            List<ManagerMember> datas = adapter.getData();
            if (eventListener != null) {
                if (!Utility.isEmpty((Collection) datas) && datas.size() >= maxSelectCount) {
                    ToastUtils.show(getContext(), getContext().getString(R.string.publish_approval_person_limit_fmt, maxSelectCount));
                } else {
                    eventListener.onAddClick(this, level);
                }
            }
        } else if (R.id.del == id) {
            // The delete button switches between browsing and delete mode.
            if (itemState == 0) {
                setItemState(1);
            } else {
                setItemState(0);
            }
        } else {
            // Any other click on this view only leaves delete mode and does nothing in browsing
            // mode.
            if (itemState == 1) {
                setItemState(0);
            }
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (itemState == 0) {
            ManagerMember member = this.adapter.getItem(position);
            // The member id is turned into a String for the intent, and the group number comes
            // from setGroupNumber.
            getContext().startActivity(NormalActivity.getMemberInfoIntent(getContext(), String.valueOf(member.getMemberId()), groupNumber, member.getName(), false));
        } else {
            if (eventListener != null) {
                eventListener.onMemberDelete(this, this.adapter.getItem(position));
            }
        }
    }

    public class ManagerAdapter extends BaseQuickAdapter<ManagerMember, BaseRVHolderWrapper> {

        public ManagerAdapter() {
            super(R.layout.item_select_app_manager);
        }

        @Override
        protected void convert(BaseRVHolderWrapper helper, ManagerMember item) {
            String imgUrl = item.getAvatar();
            ImageLoader.displayAvatar(SelectManagerView.this.getContext(), imgUrl, (ImageView) helper.getView(R.id.avatar));
            helper.setText(R.id.name, StringUtils.nullToEmpty(item.getName()));
            // The delete mark is shown only in delete mode.
            helper.setVisible(R.id.delete, itemState == 1);
        }
    }

    /**
     * The minimum that a member type must provide to be shown and managed in this grid.
     */
    public interface ManagerMember {
        Long getMemberId();
        String getAvatar();
        String getName();

        Long getId();
    }

    /**
     * Receives add requests, with the section and its level, and members tapped in delete mode.
     * Removing the member from the view is left to the listener, for example through
     * removeMemberById.
     */
    public interface ManagerEventListener {
        void onAddClick(SelectManagerView view, int level);
        void onMemberDelete(SelectManagerView view, ManagerMember member);
    }

}
