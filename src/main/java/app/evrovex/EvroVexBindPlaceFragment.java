/*
 * Builds the form for adding or editing one place's camera binding: a list of camera devices
 * framed by a place row, a video-quality picker, two server pickers and a big-screen address
 * field. Edit mode is chosen by a non-empty source id in the arguments; it loads the existing
 * place, locks the place row and adds an unbind button. Row clicks are routed by the view tag set
 * in bindRow, and pickers report back through onActivityResult by request code. The confirm button
 * validates the fields and submits a single-place request through VisionService. Saved devices
 * deleted in edit mode are kept in pendingDevices so the next save also sends them, marked "d".
 */
package app.evrovex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.VisionService;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.PlacesResp;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.fragment.SelectCategoryFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.hardware.terminal.SelectBindPlaceFragment;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter items are the camera devices only; the header and footer rows added in onViewCreated are
 * not adapter data, so they never appear in adapter.getData().
 */
@FragmentName("EvroVexBindPlaceFragment")
public class EvroVexBindPlaceFragment extends BaseListFragment<EvroVexResp.Device> implements OptionPicker.OnOptionSelectedListener, BaseQuickAdapter.OnItemLongClickListener {

    /**
     * Selected place; set by the place picker result or rebuilt from the loaded detail, and
     * required before saving.
     */
    private PlacesResp.Place place;
    private TextView placeView;
    private TextView recordingServerView;
    private TextView streamingServerView;
    private TextView qualityView;
    private OptionPicker qualityMenu;
    private OptionPicker itemMenu;
    /**
     * Server choices; only getValue is read on save, and in edit mode they are rebuilt holding
     * just the stored address as their value.
     */
    private CategoryResp.Category recordingServer;
    private CategoryResp.Category streamingServer;
    private EditText screenAddressView;
    /**
     * Parallel to QUALITY_LABELS, and each value equals its own index, which lets a stored quality
     * be turned back into a label by indexing QUALITY_LABELS directly.
     */
    public static final int[] QUALITY_VALUES = new int[]{0, 1, 2, 3};
    public static final int[] QUALITY_LABELS = new int[]{R.string.video_quality_self_adaption, R.string.video_quality_720p, R.string.video_quality_1080p, R.string.video_quality_4k};
    /**
     * Null until a quality is picked or loaded; saving is refused while it is null.
     */
    private Integer quality;
    /**
     * Adapter position of the last tapped or long-pressed device, reused by the delete option and
     * by the 301 result to know which row to change.
     */
    private int position;
    /**
     * Passed unchanged to the place picker.
     */
    private ArrayList<String> filterIds;
    /**
     * Saved devices removed from the list; they are appended, with status "d", to the next save
     * request.
     */
    public List<EvroVexResp.Device> pendingDevices;
    public String groupNumber;
    /**
     * Looked up from the group number in onCreate and sent with every request body built here.
     */
    public String schoolId;
    public String sourceId;
    /**
     * Id of the existing record, known only after the detail has loaded; sent as the entity id on
     * save and required by unbind.
     */
    private Long placeId;

    /**
     * The extra keys must match those read in onCreate; a non-empty sourceId opens the form in
     * edit mode.
     */
    public static final Intent newIntent(Context context, String groupNumber, String sourceId, ArrayList<String> filterIds) {
        Intent intent = newNormalIntent(context, EvroVexBindPlaceFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("id", sourceId);
        intent.putExtra("filter_ids", filterIds);
        return intent;
    }

    /**
     * Add-mode variant: no source id, so isEditMode returns false.
     */
    public static final Intent newIntent(Context context, String groupNumber, ArrayList<String> filterIds) {
        return newIntent(context, groupNumber, null, filterIds);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    /**
     * Decided only by the source id argument, so a null or empty id both mean add mode.
     */
    public boolean isEditMode() {
        return StringUtils.isNotEmpty(sourceId);
    }

    /**
     * @see #QUALITY_VALUES
     */
    public void showQualityPicker() {
        // The picker is built once and reused; each item carries its quality value as id, which
        // onOptionSelected stores as is.
        if (qualityMenu == null) {
            qualityMenu = OptionPicker.create(getActivity());
            for (int i = 0; i < QUALITY_VALUES.length; i++) {
                qualityMenu.addItem(QUALITY_VALUES[i], QUALITY_LABELS[i]);
            }
            qualityMenu.setOnOptionSelectedListener(this);
        }
        qualityMenu.show();
    }

    /**
     * The row's tag is the number onClick switches on, and the fragment is its click listener; a
     * hint of -1 leaves the layout's hint untouched. Returns the value view so callers can keep it
     * for later updates.
     */
    public TextView bindRow(View rootView, @StringRes int key, @StringRes int hint, int position) {
        rootView.setTag(position);
        ((TextView) rootView.findViewById(R.id.key)).setText(key);
        TextView textView = (TextView) rootView.findViewById(R.id.value);
        if (hint != -1) {
            textView.setHint(hint);
        }
        rootView.setOnClickListener(this);
        return textView;
    }

    @Override
    protected void onRightImageClicked(View v, int id) {
        // Checks run in a fixed order and stop at the first missing field, each with its own
        // toast.
        if (place == null) {
            showShortToast(R.string.please_select_place);
            return;
        }
        if (quality == null) {
            showShortToast(R.string.please_select_video_quality);
            return;
        }
        if (streamingServer == null) {
            showShortToast(R.string.please_select_push_video_stream);
            return;
        }
        if (recordingServer == null) {
            showShortToast(R.string.please_select_live_address_ip);
            return;
        }
        String screenAddress = screenAddressView.getText().toString();
        if (StringUtils.isEmpty(screenAddress)) {
            showShortToast(R.string.please_input_push_big_screen_url);
            return;
        }
        // Rows whose local address is empty are left out of the submission, so the two blank rows
        // of add mode are ignored unless filled; if no row remains the save is refused.
        List<EvroVexResp.Device> devices = adapter.getData();
        List<EvroVexResp.Device> localDevices = new ArrayList<>();
        for (int i = 0, m = 1, l = devices.size(); i < l; i++) {
            EvroVexResp.Device d = devices.get(i);
            String address = d.localAddress;
            if (StringUtils.isNotEmpty(address)) {
                localDevices.add(d);
                d.sort = m++;
            }
        }
        if (localDevices.size() == 0) {
            showShortToast(R.string.please_select_camera);
            return;
        }
        showLoadingRes(R.string.submitting_data);
        ensureHandler();
        VisionService service = new VisionService(getAppContext());
        EvroVexResp evroVexResp = new EvroVexResp();
        evroVexResp.visionPlaces = new ArrayList<>();
        EvroVexResp.Place entity = new EvroVexResp.Place();
        evroVexResp.visionPlaces.add(entity);
        entity.devices = localDevices;
        // Devices deleted earlier travel in the same list so the server receives their "d" status.
        if (Utility.isNotEmpty(pendingDevices)) {
            entity.devices.addAll(pendingDevices);
        }
        // Sort is renumbered over the combined list, so kept devices get 1..n in list order and
        // pending deletions follow; two kept and one deleted give sorts 1, 2, 3.
        if (Utility.isNotEmpty(entity.devices)) {
            for (int i = 0; i < entity.devices.size(); i++) {
                EvroVexResp.Device device = entity.devices.get(i);
                device.sort = i + 1;
            }
        }
        // Only set once the detail has loaded, so in add mode the entity carries no id.
        if (placeId != null) {
            entity.id = placeId;
        }
        entity.screenAddress = screenAddress;
        entity.streamingServerAddress = streamingServer.getValue();
        entity.recordingServerAddress = recordingServer.getValue();
        entity.schoolId = schoolId;
        // Quality is sent as text, so 2 becomes "2"; handleResponse reads it back with
        // Integer.valueOf.
        entity.quality = String.valueOf(quality);
        entity.placeId = place.id;
        service.addVisionPlace(evroVexResp, new WeakRefResponseListener(this));
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, EvroVexResp.Device item) {
        super.convertItem(holder, item);
        // getAdapterPosition counts the single header row, so the first device is labelled with 1
        // rather than 0.
        holder.setText(R.id.key, getString(R.string.v_vision_camera_count_fmt, holder.getAdapterPosition()));
        TextView tv = (TextView) holder.getView(R.id.value);
        // The address is optional per row; an empty one only excludes the device when saving.
        tv.setHint(R.string.hint_optional);
        tv.setText(StringUtils.nullToEmpty(item.localAddress));
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        CategoryRequestManager manager = new CategoryRequestManager(getAppContext());
        manager.getCategoryNewListByVersion(getCurrentUserId(), 0L, "207", true, new WeakRefResponseListener(this));
        // Edit mode shows a loading dialog until the detail response, id 65539, fills the form;
        // add mode starts with two blank camera rows.
        if (isEditMode()) {
            showLoadingRes(R.string.loading_data);
            new VisionService(getAppContext()).loadVisionPlaceDetailByPlace(sourceId, new WeakRefResponseListener(this));
        } else {
            // 两个空项
            ArrayList<EvroVexResp.Device> data = new ArrayList<>();
            data.add(new EvroVexResp.Device());
            data.add(new EvroVexResp.Device());
            adapter.setNewData(data);
        }
        adapter.setOnItemLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Rows whose root id is R.id.item are dispatched by tag: 0 place, 1 add camera, 2 quality,
        // 3 streaming server, 5 recording server; tag 4, the screen address field, has no branch
        // here.
        if (id == R.id.item) {
            int tag = (Integer) view.getTag();
            if (tag == 0) {
                // Request 300 returns the chosen place; filterIds go to the picker along with
                // schoolId.
                SelectBindPlaceFragment.start(this, AppResources.getString(R.string.smart_terminal_info_bind_place),
                        schoolId, filterIds, 300);
            } else if (tag == 1) {
                adapter.addData(new EvroVexResp.Device());
            } else if (tag == 2) {
                showQualityPicker();
            } else if (tag == 5) {
                // Request 303 fills recordingServer and 302 fills streamingServer; each picker is
                // opened with its own category code.
                Intent i = SelectCategoryFragment.newIntent(getActivity(),
                        "227", groupNumber, 0, getString(R.string.evrovex_server_ip), null);
                startActivityForResult(i, 303);
            } else if (tag == 3) {
                Intent i = SelectCategoryFragment.newIntent(getActivity(),
                        "228", groupNumber, 0, getString(R.string.evrovex_local_server_ip), null);
                startActivityForResult(i, 302);
            }
        } else if (id == R.id.unbind_btn) {
            // Unbinding needs the saved record id, so it does nothing until the detail has loaded.
            if (placeId == null) {
                return;
            }
            // Reuses the save call with a single entity carrying only id, status "d" and schoolId;
            // no loading dialog is shown for it.
            VisionService service = new VisionService(getAppContext());
            EvroVexResp evroVexResp = new EvroVexResp();
            evroVexResp.visionPlaces = new ArrayList<>();
            EvroVexResp.Place entity = new EvroVexResp.Place();
            evroVexResp.visionPlaces.add(entity);
            if (placeId != null) {
                entity.id = placeId;
                entity.status = "d";
            }
            entity.schoolId = schoolId;
            service.addVisionPlace(evroVexResp, new WeakRefResponseListener(this));
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the extras written by newIntent.
        Bundle args = getArguments();
        groupNumber = args.getString("group_number");
        // Derived from the group number rather than passed in the intent.
        schoolId = ContentQueries.GroupInfo2.getPIdByNumber(getActivity(), groupNumber);
        sourceId = args.getString("id");
        filterIds = args.getStringArrayList("filter_ids");
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Stored so the 301 result can replace this row.
        this.position = position;
        // The device list screen receives the whole current list and the tapped device; its result
        // replaces the row at the stored position.
        startActivityForResult(EvroVexDeviceListFragment.newIntent(getActivity(), (ArrayList<EvroVexResp.Device>) this.adapter.getData(), schoolId, this.adapter.getItem(position), groupNumber), 301);
    }

    @Override
    public void onOptionSelected(OptionPicker wheelMenu, OptionPicker.OptionItem extra) {
        // Both pickers report here; 4 is the item menu's delete option and cannot clash with
        // quality values 0 to 3.
        int value = extra.getId();
        if (value == 4) {
            EvroVexResp.Device data = this.adapter.getItem(position);
            // A device without an id was never saved, so it is only dropped from the list; a saved
            // one is marked "d" and queued for the next save.
            if (data.id != null) {
                data.status = "d";
                if (pendingDevices == null) {
                    pendingDevices = new ArrayList<>(1);
                }
                pendingDevices.add(data);
            }
            this.adapter.remove(position);
        } else {
            quality = value;
            qualityView.setText(extra.getText());
        }
    }

    @Override
    public boolean onItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
        // Remembered so the delete option removes this row.
        position = i;
        if (itemMenu == null) {
            OptionPicker menu = OptionPicker.create(getActivity());
            menu.addItem(4, R.string.delete);
            itemMenu = menu;
            itemMenu.setOnOptionSelectedListener(this);
        }
        itemMenu.show();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving while the fragment is not added are ignored, since the handlers touch
        // its views.
        if (!isAdded()) {
            return;
        }
        // Handled codes return early; a RESULT_OK with an unlisted request code falls through to
        // default and reaches super, as does any other result code.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                switch (requestCode) {
                    case 301: {
                        if (data != null) {
                            EvroVexResp.Device device = data.getParcelableExtra("data");
                            // Replaces the device at the position saved in onItemClick.
                            adapter.setData(position, device);
                        }
                        return;
                    }
                    case 300:
                        if (data != null) {
                            // The place arrives serialized under "place_name".
                            place = (PlacesResp.Place) data.getSerializableExtra("place_name");
                            placeView.setText(place.name);
                        }
                        return;
                    case 303: {
                        // Both server pickers return a JSON array of categories; only the first
                        // one is kept.
                        String result = data.getStringExtra("json_string");
                        if (StringUtils.isNotEmpty(result)) {
                            List<CategoryResp.Category> categories = Utility.parseArrayList(result, CategoryResp.Category.class);
                            if (Utility.isNotEmpty(categories)) {
                                recordingServer = categories.get(0);
                                recordingServerView.setText(StringUtils.nullToEmpty(recordingServer.getName()));
                            }
                        }
                        return;
                    }
                    case 302: {
                        String result = data.getStringExtra("json_string");
                        if (StringUtils.isNotEmpty(result)) {
                            List<CategoryResp.Category> categories = Utility.parseArrayList(result, CategoryResp.Category.class);
                            if (Utility.isNotEmpty(categories)) {
                                streamingServer = categories.get(0);
                                streamingServerView.setText(StringUtils.nullToEmpty(streamingServer.getName()));
                            }
                        }
                        return;
                    }
                }
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses are routed by request id; unlisted ids go to the base class.
        switch (response.getRequestInfo().getRequestId()) {
            case 1280: {
                ((CategoryResp) response.getData()).getCategorys();
                return;
            }
            case 65537: {
                // Id 65537 dismisses the dialog and closes the screen through setResultAndFinish
                // with an empty Intent.
                dismissProgress();
                setResultAndFinish(new Intent());
                break;
            }
            case 65539: {
                dismissProgress();
                // Only the first place of the detail response is used; an empty list leaves the
                // form as it was.
                List<EvroVexResp.Place> places = ((EvroVexResp) response.getData()).visionPlaces;
                if (Utility.isNotEmpty(places)) {
                    EvroVexResp.Place place = places.get(0);
                    placeId = place.id;
                    // The selected place is rebuilt from the detail's placeId and name so
                    // validation passes without reopening the picker.
                    this.place = new PlacesResp.Place();
                    this.place.id = place.placeId;
                    this.place.name = place.name;
                    screenAddressView.setText(StringUtils.nullToEmpty(place.screenAddress));
                    streamingServerView.setText(StringUtils.nullToEmpty(place.streamingServerAddress));
                    // Server rows show the raw address, and the rebuilt categories hold only that
                    // address as value, which is all the save reads.
                    streamingServer = new CategoryResp.Category();
                    streamingServer.setValue(place.streamingServerAddress);
                    recordingServerView.setText(StringUtils.nullToEmpty(place.recordingServerAddress));
                    recordingServer = new CategoryResp.Category();
                    recordingServer.setValue(place.recordingServerAddress);
                    placeView.setText(StringUtils.nullToEmpty(place.name));
                    adapter.setNewData(place.devices);
                    // The stored quality indexes QUALITY_LABELS directly, so it must be 0 to 3;
                    // "3" shows the fourth label.
                    if (StringUtils.isNotEmpty(place.quality)) {
                        quality = Integer.valueOf(place.quality);
                        qualityView.setText(QUALITY_LABELS[quality]);
                    }
                }
                break;
            }
            default:
                super.handleResponse(response);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        showShortToast2(isEditMode() ? R.string.edit_v_vision : R.string.add_v_vision);
        // Header and footers appear in screen order: place, add-camera row, a section divider,
        // quality, streaming server, recording server, screen address. The tags passed to bindRow
        // below, not this order, decide what a tap does.
        View item = addHeader(R.layout.pref_item_a);
        View item1 = addFooter(R.layout.pref_item);
        addFooter(R.layout.list_section_item);

        View item4 = addFooter(R.layout.pref_item_a);
        View item5 = addFooter(R.layout.pref_item_a);
        View item6 = addFooter(R.layout.pref_item_a);
        View item7 = addFooter(R.layout.pref_item_edit_text);
        bindRow(item1, R.string.add_camera, -1, 1);

        placeView = bindRow(item, R.string.reservation_place, R.string.hint_should, 0);
        recordingServerView = bindRow(item6, R.string.evrovex_server_ip, R.string.select_address, 5);

        // This row's value view is an EditText, hence the cast; its text is read directly on save.
        screenAddressView = (EditText) bindRow(item7, R.string.bind_big_screen, R.string.hint_should, 4);
        qualityView = bindRow(item4, R.string.select_video_quality, R.string.hint_should, 2);

        streamingServerView = bindRow(item5, R.string.evrovex_local_server_ip, R.string.select_address, 3);


        // 编辑场所时，禁止编辑"场所"
        if (isEditMode()) {
            // The place row is disabled in edit mode, so the bound place cannot be changed.
            item.setEnabled(false);
        }

        getAdapter().setOnItemLongClickListener(this);

        if (isEditMode()) {
            // The unbind button exists only in edit mode and is handled in onClick by its view id.
            View footer = addFooter(R.layout.footer_delete_btn);
            footer.findViewById(R.id.unbind_btn).setOnClickListener(this);
        }
    }

}
