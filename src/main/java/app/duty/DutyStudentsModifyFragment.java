/*
 * Shows a group's duty roster as a five-column grid and lets managers add or remove students on
 * duty for each day. On creation it requests the roster through DutyManager and also applies any
 * stored copy. applyDays filters the days, and loadCells flattens them off the main thread into
 * section rows, student cells and, for managers, an add row of type 4 that points back at its day,
 * followed by a row of type 5. Picked members, or a deleted cell marked "d", are sent as a one-day
 * TimetableData through addDutyStudents, and response 5125 reloads the roster. selectedItem is
 * shared between onItemClick and the member-picker callback.
 */
package app.duty;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.DutyManager;
import cn.soldalix.groups.logic.transport.data.TimetableData;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.HorizontalChoiceMemAdapter;
import cn.soldalix.groups.ui.adapter.RVSectionAndContentAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.SectionAndContentFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GroupMembersIntents;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

@FragmentName("DutyStudentsModifyFragment")
public class DutyStudentsModifyFragment extends SectionAndContentFragment<TimetableData.TimetableCell> implements BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Created in onActivityCreated; loadDutyList and both submissions dereference it, so none of
     * them may run earlier.
     */
    private DutyManager dutyService;
    /**
     * Cached by createLayoutManager, so every call returns the same five-span grid.
     */
    private GridLayoutManager gridLayoutManager;
    /**
     * Set on every item click. selectMembers and its result callback read its target, so it must
     * be an add row (type 4), the only kind whose target loadCells sets.
     */
    private TimetableData.TimetableCell selectedItem;

    /**
     * The reply arrives in onRequestResponse, where id 5124 hands the TimetableData to applyDays.
     */
    private void loadDutyList() {
        dutyService.queryDutyStudents(GroupSessionFacade.getGroupNumber(), getCurrentUserId(), getWeakListener());
    }

    private void selectMembers() {

        TimetableData.TimetableDay day = selectedItem.target;
        // Stays null when the day is missing or has no cells; otherwise it holds each on-duty user
        // id, passed to the member screen as the checked list.
        ArrayList<String> checked = null;
        if (day != null && Utility.isNotEmpty(day.cells)) {
            List<TimetableData.TimetableCell> cells = day.cells;
            checked = new ArrayList<>();
            for (TimetableData.TimetableCell cell : cells) {
                checked.add(cell.userId);
            }
        }
        Intent intent = GroupMembersIntents.newGroupMembersIntent(getActivity(), GroupSessionFacade.getGroupId(), GroupSessionFacade.getGroupNumber(), GroupSessionFacade.getGroupName(), true, false, 0, null, checked);
        // A single user type, "4", is given as the set of types the member screen shows.
        ArrayList<String> showUserTypes = new ArrayList<String>(1);
        showUserTypes.add("4");
        GroupMembers.putShowUserTypes(intent, showUserTypes);
        startActivityWithCallback(intent, 0, new BaseFragment.ResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent intent) {
                String text = intent.getStringExtra("text");
                // An empty result, or one that parses to no members, returns before any progress
                // is shown or request is sent.
                if (StringUtil.isEmpty(text)) {
                    return;
                }
                List<GroupRelationInfo> list = Utility.parseArrayList(text, GroupRelationInfo.class);
                if (Utility.isEmpty(list)) {
                    return;
                }

                showLoadingRes(R.string.please_wait);

                // The selected day object is reused and its cells are replaced in place, so the
                // request carries one day holding only the newly picked students, each with status
                // "1". The day held by the add row shows the same cells until the roster reloads.
                TimetableData.TimetableDay day = selectedItem.target;
                TimetableData dutyData = new TimetableData();
                List<TimetableData.TimetableDay> days = CollectionFactory.newList(1);
                List<TimetableData.TimetableCell> cells = CollectionFactory.newList(list.size());
                dutyData.days = days;
                days.add(day);
                day.cells = cells;
                for (GroupRelationInfo info : list) {
                    TimetableData.TimetableCell cell = new TimetableData.TimetableCell();
                    cell.userId = info.getUserId();
                    cell.status = "1";
                    cells.add(cell);
                }

                // Completion comes back as 5125, which dismisses the progress and reloads.
                dutyService.addDutyStudents(dutyData, getWeakListener());
            }
        });
    }

    public static Intent newIntent(Context context) {
        return TitleBarFragment.newNormalIntent(context, DutyStudentsModifyFragment.class);
    }

    /**
     * Appends a blank cell of the given item type and returns it so the caller can fill its
     * fields.
     */
    private TimetableData.TimetableCell addCell(List<TimetableData.TimetableCell> list, int itemType) {

        TimetableData.TimetableCell cell = new TimetableData.TimetableCell();
        cell.itemType = itemType;
        list.add(cell);
        return cell;
    }

    /**
     * A null or empty day list leaves the adapter untouched. For non-managers the given list
     * itself is pruned.
     */
    private void applyDays(TimetableData data) {
        List<TimetableData.TimetableDay> days = data.days;
        if (Utility.isNotEmpty(days)) {
            // Non-managers only see days that already have students on duty
            if (!GroupSessionFacade.isManager()) {
                Iterator<TimetableData.TimetableDay> iterator = days.iterator();
                while (iterator.hasNext()) {
                    TimetableData.TimetableDay day = iterator.next();
                    if (Utility.isEmpty(day.cells)) {
                        iterator.remove();
                    }
                }
            }

            loadCells(days);
        }
    }

    /**
     * The collect call starts from an empty list and appends each day's rows in order. For a
     * manager, one day with two students gives [section, student, student, add(4), row(5)], five
     * rows; a non-manager gets only the first three. The work runs on the io scheduler, the
     * adapter is updated on the main thread, and addDisposable takes the subscription.
     */
    private void loadCells(List<TimetableData.TimetableDay> days) {
        // Flattens each day into a section row, its cells and, for managers, the add/edit rows
        addDisposable(Observable.fromIterable(days).collect(new Callable<List<TimetableData.TimetableCell>>() {
            @Override
            public List<TimetableData.TimetableCell> call() {
                return CollectionFactory.newList();
            }
        }, new io.reactivex.functions.BiConsumer<List<TimetableData.TimetableCell>, TimetableData.TimetableDay>() {
            @Override
            public void accept(List<TimetableData.TimetableCell> cells, TimetableData.TimetableDay day) {
                TimetableData.TimetableCell cell = addCell(cells, 1);
                // The section cell reuses fields: avatar holds the time type, userName the date
                // and createTime the week name. convertSection reads them back to build the title.
                String dateTitle = day.timeType;
                cell.avatar = dateTitle;
                cell.userName = day.date;
                cell.createTime = day.weekName;
                List<TimetableData.TimetableCell> dutyCells = day.cells;
                if (Utility.isNotEmpty(dutyCells)) {
                    cells.addAll(dutyCells);
                }
                if (GroupSessionFacade.isManager()) {
                    cell = addCell(cells, 4);
                    cell.target = day;
                    cell = addCell(cells, 5);
                    cell.mode = 4;
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<List<TimetableData.TimetableCell>>() {
            @Override
            public void accept(List<TimetableData.TimetableCell> strings) {
                adapter.setNewData(strings);
            }
        }));
    }

    @Override
    protected boolean hasSubTitle() {
        return true;
    }

    @Override
    public RVSectionAndContentAdapter getAdapter() {
        // The layout manager must be set before the adapter is returned. The adapter starts with
        // null data and is filled later by setNewData.
        recyclerView.setLayoutManager(createLayoutManager());
        HorizontalChoiceMemAdapter adapter = new HorizontalChoiceMemAdapter<TimetableData.TimetableCell>(getItemLayout(), getSectionItemLayout(), null);
        adapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
            @Override
            public int getSpanSize(GridLayoutManager gridLayoutManager, int i) {

                // Reads the fragment's adapter field rather than the local one. An empty list
                // gives span 1. Otherwise an item type of 1 spans all 5 columns and every other
                // row takes one.
                List<TimetableData.TimetableCell> cells = DutyStudentsModifyFragment.this.adapter.getData();
                if (!Utility.isNotEmpty(cells)) {
                    return 1;
                }
                TimetableData.TimetableCell cell = cells.get(i);
                Integer itemType = cell.itemType;
                // Section rows take the whole row of the grid
                return itemType == null ? 1 : (1 == itemType) ? 5 : 1;
            }
        });
        return adapter;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.members_grid_item_del;
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Returns the cached grid when present, so the adapter and the recycler share one span
        // count of 5.
        if (gridLayoutManager != null) {
            return gridLayoutManager;
        }

        gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        return gridLayoutManager;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper baseRVHolderWrapper, TimetableData.TimetableCell cell) {
        // Student cells show userName and load the avatar into the icon view.
        baseRVHolderWrapper.setText(R.id.name, cell.userName);
        ImageLoader.loadAvatar(getActivity(), cell.avatar, (ImageView) baseRVHolderWrapper.getView(R.id.icon));
    }

    @Override
    public void convertSection(BaseRVHolderWrapper baseRVHolderWrapper, TimetableData.TimetableCell cell) {
        // modifyTime caches the built title, so the am/pm suffix is appended to userName only on
        // the first bind and not again when the row is rebound.
        if (!StringUtil.isNotEmpty(cell.modifyTime)) {
            String modifyTime = cell.avatar;
            // "am" maps to R.string.am and "pm" to R.string.pm. Any other or empty time type adds
            // no suffix.
            String timeSuffix = StringUtil.isNotEmpty(modifyTime) ? (("am".equals(modifyTime)) ? getString(R.string.am) : (("pm".equals(modifyTime)) ? getString(R.string.pm) : null)) : null;
            if (StringUtil.isNotEmpty(timeSuffix)) {
                cell.userName = cell.userName + timeSuffix;
            }
            // dom_fmt is filled with the week name, then the date with any suffix.
            cell.modifyTime = getResources().getString(R.string.dom_fmt, cell.createTime, cell.userName);
        }
        baseRVHolderWrapper.setText(R.id.section_title, cell.modifyTime);
    }

    @Override
    protected void onRequestResponse(Response response) {
        // The base class handles the response first; only the ids below get extra work here.
        super.onRequestResponse(response);
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // 5124 carries the TimetableData for the list. onPostActivityCreated uses the same id as a
            // key.
            case 5124:
                applyDays((TimetableData) response.getData());
                break;
            // Both submissions go through addDutyStudents. This id dismisses the progress shown
            // before sending and requests the roster again.
            case 5125:
                dismissProgress();
                loadDutyList();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onRightTextClicked(View v, int position) {
        super.onRightTextClicked(v, position);
        // Any result from the settings screen, whatever its result code, reloads the roster.
        startActivityWithCallback(DutyStudentsSettingFragment.newIntent(getActivity()),
                0, new BaseFragment.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        loadDutyList();
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Prepares the handler before dutyService is built and the first request is sent.
        ensureHandler();
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        adapter.setOnItemChildClickListener(this);
        dutyService = new DutyManager(getAppContext());
        loadDutyList();
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View v, int position) {

        int id = v.getId();
        switch (id) {
            case R.id.delete:
                TimetableData.TimetableCell deleted = (TimetableData.TimetableCell) adapter.getItem(position);
                // The deleted cell's mode is cleared before it is sent back as the only cell of
                // its day.
                deleted.mode = null;
                List<TimetableData.TimetableCell> cells = adapter.getData();
                int size = cells.size();
                TimetableData.TimetableDay day = null;
                // Scans forward from the deleted cell to the first add row (type 4). loadCells
                // places that row right after the day's students, so its target is the day owning
                // the cell. For rows [section, A, B, add], deleting B at 2 checks 2, then finds
                // the add row at 3.
                for (int i = position; i < size; i++) {
                    TimetableData.TimetableCell cell = cells.get(i);
                    Integer itemType = cell.itemType;
                    if (itemType != null && itemType == 4) {
                        day = cell.target;
                        break;
                    }
                }
                showLoadingRes(R.string.please_wait);
                if (day == null) {
                    return;
                }
                TimetableData dutyData = new TimetableData();
                List<TimetableData.TimetableDay> days = CollectionFactory.newList(1);
                List<TimetableData.TimetableCell> cellList = CollectionFactory.newList(1);
                dutyData.days = days;
                days.add(day);
                // The day's cells are replaced by just the deleted cell with status "d", marking
                // it for removal in the same addDutyStudents request used for additions.
                day.cells = cellList;
                cellList.add(deleted);
                deleted.status = "d";
                dutyService.addDutyStudents(dutyData, getWeakListener());
                break;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Stored before the switch so selectMembers and updateItemModes see the tapped cell.
        selectedItem = (TimetableData.TimetableCell) adapter.getItem(position);
        int itemViewType = adapter.getItemViewType(position);
        switch (itemViewType) {
            // A type-5 row passes itself and its position to updateItemModes.
            case 5:
                List<TimetableData.TimetableCell> list = adapter.getData();
                ((HorizontalChoiceMemAdapter<TimetableData.TimetableCell>) this.adapter).updateItemModes(list, selectedItem, position);
                break;
            // Opens the member picker for this add row's day. loadCells always places the type-5
            // row right after the add row, so position + 1 addresses it; an add row at 3 updates
            // the row at 4.
            case 4:
                selectMembers();
                List<TimetableData.TimetableCell> data = adapter.getData();
                position = position + 1;
                Object target = adapter.getItem(position);
                HorizontalChoiceMemAdapter<TimetableData.TimetableCell> adp = (HorizontalChoiceMemAdapter<TimetableData.TimetableCell>) this.adapter;
                adp.updateItemModes(data, (TimetableData.TimetableCell) target, position);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only managers get the settings button, which leads to onRightTextClicked.
        if (GroupSessionFacade.isManager()) {
            UIAction.setRightTitleButton(view, R.string.setting, this);
        }
        showShortToast2(R.string.duty_stu_title);
        showLongToast(GroupSessionFacade.getGroupName());
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        String groupNumber = GroupSessionFacade.getGroupNumber();
        // Looks up a stored TimetableData keyed by group number and request id 5124. A null result
        // means there is nothing to show yet.
        TimetableData data = obtainHelper(TimetableData.class, new String[]{groupNumber, String.valueOf(5124)});
        // A stored copy is shown at once. The network reply for 5124 later replaces it through
        // setNewData.
        if (data != null) {
            applyDays(data);
        }
    }
}
