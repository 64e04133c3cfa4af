/*
 * Shows one locker box: a form with its name, serial code, MAC address, place and cell count, plus
 * a two-column grid of its cells whose look and tap behavior depend on the box type passed in
 * ("1", "2" or another value). Every server call goes out through requestService with this
 * fragment as a weak-reference listener, and each reply comes back to handleResponse, which
 * switches on the request id. A tap stores the cell and its grid position in selectedAllot and
 * selectedPosition, and later reply branches and picker callbacks read those fields to update that
 * same cell. Box-level actions (save, remove) send the whole box, and several replies either
 * reload the grid through loadPlaces or end the screen.
 */
package cn.soldalix.hardware.terminal.vlocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.PlacesResp;
import cn.soldalix.groups.logic.transport.data.VLockerBoxAllotsResp;
import cn.soldalix.groups.logic.transport.data.VLockerBoxsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.GridSpacingItemDecoration;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.DimensionUtils;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.hardware.terminal.TerminalDetailsFragment;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldalix.SimpleAutowire;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

@FragmentName("VLockerDetailsFragment")
public class VLockerDetailsFragment extends TerminalDetailsFragment implements BaseQuickAdapter.OnItemClickListener {


    /**
     * The autowired fields below use the same keys that start writes into the Intent.
     */
    @SimpleAutowire("school_id")
    private String mSchoolId;
    @SimpleAutowire("group_number")
    private String mGroupNumber;
    @SimpleAutowire("message_type")
    private String mMessageType;

    @SimpleAutowire("id")
    private Long mBoxId;
    /**
     * Chooses how cells are drawn, what a tap does and which list of the load reply fills the
     * grid: "1", "2" or "3"; any other value leaves the grid unfilled after a load.
     */
    @SimpleAutowire("type")
    private String mBoxType;
    @SimpleAutowire("type_name")
    private String mBoxTypeName;

    /**
     * Created on the first tap on a bound cell and reused after that; onOptionSelected tells it
     * apart from superclass pickers by identity.
     */
    protected OptionPicker optionsDialog;
    private TerminalRequests requestService;
    /**
     * Holds the tapped object from the adapter's own list, so fields changed on it show up when
     * position selectedPosition is redrawn.
     */
    private VLockerBoxAllotsResp.Allot selectedAllot;
    private int selectedPosition;
    private CategoryResp.Category pendingCategory;
    /**
     * Null until a load reply carries a box; the remove button does nothing while it is null.
     */
    private VLockerBoxsResp.Box box;
    private RecyclerView recyclerView;


    private BaseQuickAdapter<VLockerBoxAllotsResp.Allot, BaseViewHolder> adapter;

    /**
     * Requests the box and its cells for mBoxId behind a loading indicator, with the reply handled
     * in handleResponse. It runs on creation, after a cell is bound through the class and user
     * screens (code 294), and after a 17413 reply, so in those cases the grid is rebuilt from the
     * server rather than patched.
     */
    private void loadPlaces() {
        showLoadingRes(R.string.loading_data);
        ensureHandler();
        requestService.getVLockerBoxAllot(mBoxId, new WeakRefResponseListener(this));
    }

    /**
     * Opens this screen for a result; boxType must be "1", "2" or "3" for the grid to fill, and
     * schoolId must parse as a long because several actions pass it to Long.valueOf.
     */
    public static void start(Fragment fragment, String schoolId, String groupNumber, String messageType,
                             Long boxId, String typeName, String boxType, int requestCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VLockerDetailsFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);

        intent.putExtra("id", boxId);
        intent.putExtra("type_name", typeName);
        intent.putExtra("type", boxType);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Static and fed the box type, so the adapter built in onViewCreated can call it for each
     * cell. Example: boxType "1" with boxStatus "0" shows the cell number and the empty tip, while
     * boxStatus "1" shows the number with a blank tip.
     */
    public static void bindItem(BaseViewHolder holder, VLockerBoxAllotsResp.Allot item, String boxType) {
        String classes = item.getGname();
        if ("1".equals(boxType)) {
            holder.setText(R.id.numberTextView, String.valueOf(item.getBoxnum())).setTextColor(R.id.numberTextView, AppResources.getColor(R.color.first_text_color));
            holder.setText(R.id.tipsTextView, "0".equals(item.boxStatus) ? AppResources.getString(R.string.empty) : "");
        } else if ("2".equals(boxType)) {
            holder.setText(R.id.numberTextView, String.valueOf(item.getBoxnum())).setTextColor(R.id.numberTextView, AppResources.getColor(R.color.first_text_color));
            // A value of "0" marks a cell with no equipment and shows the tip in the warning
            // color; name holds the equipment type that the 17418 branch applies.
            holder.setText(R.id.tipsTextView, "0".equals(item.value) ? AppResources.getString(R.string.nothing_equipment) : "").setTextColor(R.id.tipsTextView, "0".equals(item.value) ? AppResources.getColor(R.color.text_warn) : AppResources.getColor(R.color.first_text_color));
            holder.setText(R.id.userNameTextView, StringUtil.nullToEmpty(item.name));
        } else {
            // A non-empty class name means the cell is bound, so class, user and tip are drawn in
            // white on the title bar color.
            if (StringUtil.isNotEmpty(classes)) {
                holder.setText(R.id.numberTextView, classes).setTextColor(R.id.numberTextView, AppResources.getColor(R.color.white));
                holder.setText(R.id.userNameTextView, item.getUname()).setTextColor(R.id.userNameTextView, AppResources.getColor(R.color.white));
                holder.setText(R.id.tipsTextView, R.string.crm_client_info_manager).setTextColor(R.id.tipsTextView, AppResources.getColor(R.color.white));
                holder.itemView.setBackgroundColor(AppResources.getColor(R.color.bg_title_bar));
            } else {
                holder.setText(R.id.numberTextView, String.valueOf(item.getBoxnum()))
                        .setTextColor(R.id.numberTextView, AppResources.getColor(R.color.first_text_color));

                holder.setText(R.id.userNameTextView, "").setTextColor(R.id.userNameTextView, AppResources.getColor(R.color.first_text_color));
                holder.setText(R.id.tipsTextView, R.string.band_touch_to_bind).setTextColor(R.id.tipsTextView, AppResources.getColor(R.color.first_text_color));
                // The background is set in both branches because grid rows are recycled; without
                // the reset, a bound cell's color would carry over to an unbound one.
                holder.itemView.setBackgroundColor(AppResources.getColor(R.color.white));
            }
        }
        // Runs last so the read-only tip replaces whatever tip the type branch set; onItemClick
        // also blocks taps on such cells.
        Boolean readonly = item.readonly;
        if (readonly != null && readonly) {
            holder.setText(R.id.tipsTextView, R.string.v_locker_read_only).setTextColor(R.id.tipsTextView, AppResources.getColor(R.color.first_text_color));
        }
    }

    @Override
    protected void setVolume(CategoryResp.Category category, String categoryId) {

    }

    @Override
    public void onOptionSelected(OptionPicker dialog, OptionPicker.OptionItem item) {
        // Only the bound-cell picker is handled here; any other picker goes to the superclass.
        if (dialog == optionsDialog) {
            switch (item.getId()) {
                case 0:
                    break;
                case 1:
                    // Unbinding sends the tapped cell itself, stamped with the school id and
                    // status "d", as the only entry of the list, so those fields stay changed on
                    // the object the grid holds.
                    showLoadingRes(R.string.submitting_data);
                    VLockerBoxAllotsResp allots = new VLockerBoxAllotsResp();
                    List<VLockerBoxAllotsResp.Allot> allotsList = new ArrayList<>();
                    selectedAllot.setSchoolId(Long.valueOf(mSchoolId));
                    selectedAllot.setStatus("d");
                    allotsList.add(selectedAllot);
                    allots.setAllots(allotsList);
                    requestService.allotVLockerToUser(allots, new WeakRefResponseListener(this));
                    break;
            }
        } else {
            super.onOptionSelected(dialog, item);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment has left its activity; they are dropped then,
        // before any view is touched.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        // A null body or any code other than 1 counts as failure: the indicator is hidden, the
        // server message is shown and no branch runs.
        if (resp == null || resp.getCode() != 1) {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        List<VLockerBoxAllotsResp.Allot> data = null;
        switch (requestId) {
            case 17411:
            case 17419:
                dismissProgress();
                setResultAndFinish(new Intent());
                return;
            // The grid is rebuilt from a fresh load rather than by editing one cell.
            case 17413:
                dismissProgress();
                loadPlaces();
                break;
            case 17417:
                dismissProgress();
                // Flips the stored state locally instead of reloading: "0" becomes "1" and any
                // other value becomes "0". Only that cell is redrawn, so a cell with boxStatus "0"
                // turns to "1" and bindItem clears its empty tip.
                selectedAllot.boxStatus = "0".equals(selectedAllot.boxStatus) ? "1" : "0";
                adapter.notifyItemChanged(selectedPosition);
                break;
            case 17418:
                dismissProgress();
                // The category chosen in onActivityResult is applied to the cell only now that
                // the server has accepted it.
                if (pendingCategory != null) {
                    selectedAllot.id = pendingCategory.getId();
                    selectedAllot.name = pendingCategory.getName();
                    pendingCategory = null;
                }
                adapter.notifyItemChanged(selectedPosition);
                break;
            case 17412:
                dismissProgress();
                // The body is cast to VLockerBoxAllotsResp, so this branch expects that reply
                // type.
                VLockerBoxAllotsResp boxAllotsResp = (VLockerBoxAllotsResp) resp;
                box = boxAllotsResp.getBox();
                if (box != null) {
                    String name = box.getName();
                    deviceNameEdit.setText(StringUtil.nullToEmpty(name));
                    String boxcode = box.getBoxcode();
                    serialNumEdit.setText(StringUtil.nullToEmpty(boxcode));
                    macEdit.setText(StringUtil.nullToEmpty(box.macAddress));
                    placeTypeText.setText(StringUtil.nullToEmpty(mBoxTypeName));
                    // volumeCategory is set only when a total count comes back; the save button
                    // parses its value.
                    if (box.getTotalCount() != null) {
                        volumeText.setText(AppResources.getFormattedString(R.string.smart_terminal_vlock_type, new Object[]{box.getTotalCount()}));
                        volumeCategory = new CategoryResp.Category();
                        volumeCategory.setValue(String.valueOf(box.getTotalCount()));
                    }
                    bindPlaceText.setText(StringUtil.nullToEmpty(box.placeName));
                    // bindPlace is rebuilt on each load from the box's place name and id, and the
                    // save button sends bindPlace.id.
                    bindPlace = new PlacesResp.Place();
                    bindPlace.name = StringUtil.nullToEmpty(box.placeName);
                    bindPlace.id = box.getPlaceId();
                }
                // Each type keeps its cells in a separate list of the reply: "1" the deposit list,
                // "2" the equipment list, "3" the general allot list.
                switch (mBoxType) {
                    case "1":
                        data = boxAllotsResp.storageDepositAllots;
                        adapter.setNewData(data);
                        break;
                    case "2":
                        data = boxAllotsResp.storageEquipmentAllots;
                        adapter.setNewData(data);
                        break;
                    case "3":
                        data = boxAllotsResp.getAllots();
                        adapter.setNewData(data);
                        break;
                    default:
                        break;
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected void onPlacesLoaded(Response response) {
        // The same place list is stored as the view tag of both the bind-place and the door-name
        // items, so the choices live on those rows rather than in fields.
        PlacesResp resp = (PlacesResp) response.getData();
        bindPlaceItem.setTag(resp.places);
        schoolDoorNameItem.setTag(resp.places);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The superclass unbind button is relabeled and acts as the remove-box button handled in
        // onClick.
        showUnbindButton();
        unbindButton.setText(R.string.smart_terminal_vlock_remove);
        // requestService must exist before loadPlaces, which uses it for the first request.
        requestService = new TerminalRequests(getAppContext());
        loadPlaces();
        setTitleText(StringUtil.nullToEmpty(mBoxTypeName));
        // The type row is hidden; the type name is shown as the title instead.
        ViewUtil.hideIfVisible(placeTypeItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 294:
                    // A class and user were bound to a cell through the screens opened from
                    // onItemClick, so the grid is reloaded to show the change.
                    loadPlaces();
                    break;
                case 295:
                    // The picker returns its choice as a JSON array; only the first element is
                    // used, and a missing or empty string does nothing.
                    String content = data.getStringExtra("json_string");
                    if (StringUtil.isNotEmpty(content)) {
                        UserPrefsCache.markStartUpSyviLia(getActivity(), getCurrentUserId());
                        List<CategoryResp.Category> categories = Utility.parseArrayList(content, CategoryResp.Category.class);
                        if (Utility.isNotEmpty(categories)) {
                            CategoryResp.Category category = categories.get(0);
                            // The cell's id and name are changed by the success branch, which
                            // then redraws the cell.
                            pendingCategory = category;
                            VLockerBoxAllotsResp boxAllotsResp = new VLockerBoxAllotsResp();
                            boxAllotsResp.storageEquipmentAllot = new VLockerBoxAllotsResp.Allot();
                            // The request carries only the cell's box code and number and the
                            // chosen category id.
                            boxAllotsResp.storageEquipmentAllot.boxcode = selectedAllot.boxcode;
                            boxAllotsResp.storageEquipmentAllot.boxnum = selectedAllot.boxnum;
                            boxAllotsResp.storageEquipmentAllot.categoryId = category.getId();
                            showLoadingRes(R.string.submitting_data);
                            requestService.setEquipmentType(boxAllotsResp, new WeakRefResponseListener(this));
                        }
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.unbind_btn) {
            // Remove is ignored until a box has loaded.
            if (box == null) {
                return;
            }
            // The box can only be removed when no cell is still bound to a user
            Observable.just(Boolean.valueOf(Observable.fromIterable(adapter.getData()).filter(new io.reactivex.functions.Predicate<VLockerBoxAllotsResp.Allot>() {
                // The cell list is filtered and read through a blocking iterator on the calling
                // thread, so the result is known before subscribe runs accept; a single cell with
                // a user id is enough to block removal.
                @Override
                public boolean test(VLockerBoxAllotsResp.Allot allot) {
                    return allot.getUserId() != null;
                }
            }).blockingIterable().iterator().hasNext()))
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean hasUser) {
                            if (hasUser) {
                                ToastUtil.showToast(getActivity(), R.string.smart_terminal_vlock_all_remove_tips);
                            } else {
                                showLoadingRes(R.string.submitting_data);
                                // Removal is sent as the loaded box marked with status "d" through
                                // addVLockerBox.
                                box.setStatus("d");
                                requestService.addVLockerBox(box, new WeakRefResponseListener(VLockerDetailsFragment.this));
                            }
                        }
                    });

        } else if (id == R.id.title_right_img_btn) {
            // Save sends a one-item box list built from the edited name and serial code plus the
            // loaded place and cell count. It depends on bindPlace and volumeCategory set by the
            // box load, and on mSchoolId parsing as a long.
            VLockerBoxsResp boxesResp = new VLockerBoxsResp();
            ArrayList<VLockerBoxsResp.Box> boxes = new ArrayList<>(1);
            boxesResp.setBoxes(boxes);
            VLockerBoxsResp.Box mBox = new VLockerBoxsResp.Box();
            mBox.setId(mBoxId);
            mBox.setName(deviceNameEdit.getText().toString().trim());
            mBox.setBoxcode(serialNumEdit.getText().toString().trim());
            mBox.setSchoolId(Long.valueOf(mSchoolId));
            mBox.setPlaceId(bindPlace.id);
            mBox.setTotalCount(Long.valueOf(volumeCategory.getValue()));
            boxes.add(mBox);
            showLoadingRes(R.string.submitting_data);
            requestService.modifyVLocker(boxesResp, new WeakRefResponseListener(this));

        } else if (id == R.id.reboot_btn) {

        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The picker is dismissed with the view so it does not stay on screen after the view is
        // gone; the object is kept and shown again on the next tap.
        if (optionsDialog != null) {
            optionsDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Read-only cells stop here, before selectedAllot changes, so a reply still pending
        // applies to the earlier cell.
        VLockerBoxAllotsResp.Allot allot = this.adapter.getData().get(position);
        Boolean readonly = allot.readonly;
        if (readonly != null && readonly) {
            showShortToast(R.string.v_locker_read_only);
            return;
        }
        selectedAllot = allot;
        selectedPosition = position;
        switch (this.mBoxType) {
            // Type "1" sends only the box code and number; the cell changes only when the 17417
            // branch flips boxStatus.
            case "1":
                VLockerBoxAllotsResp boxAllotsResp = new VLockerBoxAllotsResp();
                boxAllotsResp.storageDepositAllot = new VLockerBoxAllotsResp.Allot();
                boxAllotsResp.storageDepositAllot.setBoxcode(selectedAllot.boxcode);
                boxAllotsResp.storageDepositAllot.setBoxnum(selectedAllot.boxnum);
                requestService.setVLockerEmpty(boxAllotsResp, new WeakRefResponseListener(this));
                showLoadingRes(R.string.submitting_data);
                break;
            case "2":
                // Type "2" opens the equipment-type picker, whose JSON result comes back under
                // request code 295.
                Intent intent = VLockerSelectStorageEquipmentTypeFragment.createIntent(getActivity(), "220", mGroupNumber, 0, getString(R.string.select_equipment));
                startActivityForResult(intent, 295);
                break;
            default:
                // A cell with no user id starts the class-then-user selection chain, answered with
                // code 294; a bound cell shows the picker with open and unbind options.
                if (selectedAllot.getUserId() == null) {
                    VLockerSelectClassFragment.start(this, mSchoolId, selectedAllot, 294);
                } else {
                    if (optionsDialog == null) {
                        optionsDialog = new OptionPicker(getActivity());
                        optionsDialog.addItem(0, R.string.smart_terminal_vlock_open_lock);
                        optionsDialog.addItem(1, R.string.unbind_name);
                        optionsDialog.setListener(this);
                    }
                    // The check avoids showing the picker twice when a tap repeats while it is
                    // open.
                    if (!optionsDialog.isShowing()) {
                        optionsDialog.show();
                    }
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Group, terminal type and school id are handed to the superclass before the grid is
        // built.
        setGroupId(mGroupNumber);
        setTerminalType(mMessageType);
        setSchoolId(mSchoolId);
        recyclerView = (RecyclerView) findViewInRoot(R.id.recycle_view);
        ViewUtil.setVisibleIfHidden(recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new BaseQuickAdapter<VLockerBoxAllotsResp.Allot, BaseViewHolder>(R.layout.iten_vlocker_cell) {
            @Override
            protected void convert(BaseViewHolder helper, VLockerBoxAllotsResp.Allot item) {
                bindItem(helper, item, mBoxType);
            }
        };
        // The 10 dp gap is converted to pixels for the two-column spacing decoration.
        int spacingInPixels = DimensionUtils.dip2px(getActivity(), 10);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacingInPixels, false));
        recyclerView.setAdapter(adapter);
        // With nested scrolling off, the grid does not run its own nested scroll.
        recyclerView.setNestedScrollingEnabled(false);
        adapter.setOnItemClickListener(this);
        findViewInRoot(R.id.reboot_btn).setVisibility(View.GONE);
    }
}
