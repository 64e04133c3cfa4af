/*
 * Shows a sectioned list of switchable VIot items and sends each change to the server through
 * VIotManager.modifyStatus. setData flattens the sections into header and item wrappers, builds
 * the mode and close-timer pickers and the temperature steps from categoryMap, then hands the rows
 * to the adapter; onActivityCreated repeats the hand-off if the adapter did not exist yet.
 * convertSection binds each row, adding the mode, wind, temperature and close-timer controls for
 * category type "2" items. User input changes the bound VIot in place and submits it; when the
 * response with request id 17670 arrives, each section's parent switch is recomputed from its
 * children and the list is rebound.
 */
package cn.soldalix.architecture.viot;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VIotManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.SectionWrapper;
import cn.soldalix.groups.logic.transport.data.VIotRequestBody;
import cn.soldalix.groups.logic.transport.data.VIotsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionListFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to both the row checkboxes (onCheckedChanged) and the pickers (onOptionSelected); clicks
 * on the mode, close-timer and temperature buttons come in through onClick.
 */
@FragmentName("VIotSwitchFragment")
public class VIotSwitchFragment extends SectionListFragment<SectionWrapper> implements CompoundButton.OnCheckedChangeListener, OptionPicker.OnOptionSelectedListener {
    /**
     * Created in onActivityCreated, so every submission depends on that having run first.
     */
    private VIotManager viotService;
    /**
     * The unflattened sections from setData, kept so handleResponse can recompute each section's
     * parent switch.
     */
    private List<VIotsResp.VIotSection> sections;
    /**
     * Flattened adapter rows: one header wrapper per non-empty section, followed by one wrapper
     * per VIot in it.
     */
    private List<SectionWrapper> items;
    /**
     * Option lists keyed by string codes; setData may replace it with null, which is why every
     * lookup checks for null.
     */
    private Map<String, CategoryResp> categoryMap = new HashMap<>();
    /**
     * Built in setData from the "262" options; stays null if they are absent, and a picker from an
     * earlier setData call is kept, since the field is never cleared.
     */
    protected OptionPicker acModePicker;
    protected OptionPicker closeTimePicker;
    /**
     * Ordered temperature steps from "264"; the add and reduce buttons move the current value one
     * position along this list.
     */
    private ArrayList<CategoryResp.Category> temperatureOptions;
    /**
     * Set by onClick just before a picker is shown, and read by onOptionSelected to know which
     * item the chosen option applies to.
     */
    protected VIotsResp.VIot selectedViot;
    /**
     * Sends one VIot as a single-element request, taking placeId from that item, and shows a
     * loading message until handleResponse dismisses it.
     */
    private void submitViot(VIotsResp.VIot viot){
        ArrayList<VIotsResp.VIot> vIots = new ArrayList<>();
        vIots.add(viot);
        VIotRequestBody body = new VIotRequestBody();
        body.vIots = vIots;
        body.placeId = vIots.get(0).getPlaceId();
        showLoadingRes(R.string.submitting_data);
        viotService.modifyStatus(body, new WeakRefResponseListener(this));
    }
    /**
     * The arguments bundle is empty; the data arrives later through setData.
     */
    public static VIotSwitchFragment newInstance() {
        Bundle args = new Bundle();

        VIotSwitchFragment fragment = new VIotSwitchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_viot_switch;
    }

    @Override
    public void convertSection(BaseRVHolderWrapper helper, SectionWrapper item) {
        super.convertSection(helper, item);
        VIotsResp.VIot viot = (VIotsResp.VIot) item.t;
        helper.setText(R.id.key, StringUtils.nullToEmpty(viot.getName()));
        CheckBox checkBox = (CheckBox) helper.getView(R.id.chk_is_work_on);
        // The listener is detached before setChecked, so restoring the saved state does not call
        // onCheckedChanged and send a request; this matters because handleResponse rebinds every
        // row.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setTag(viot);
        boolean checked = "1".equals(viot.getIsopen());
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(this);
        // Cleared here and set again only for non-parent type "2" rows, so onCheckedChanged
        // toggles detail rows only for holders that have them.
        checkBox.setTag(R.id.tag_id, null);
        ViewUtil.updateVisibility(helper.getView(R.id.item_ac_mode), false);
        ViewUtil.updateVisibility(helper.getView(R.id.item_wind_ckb), false);
        ViewUtil.updateVisibility(helper.getView(R.id.item_temperature_mode), false);
        ViewUtil.updateVisibility(helper.getView(R.id.item_ac_off), false);

        if ("2".equals(viot.getCategoryType())) {  // 空调
            boolean isOpen = checked;
            // Parent rows in type "2" sections get their category type from setData and stop here,
            // keeping only the switch with the details hidden.
            if ("1".equals(viot.getIsParent())) {   // 全开全关
                return;
            }
            checkBox.setTag(R.id.tag_id, helper); //relate view holder
            // Missing settings are filled with defaults and stored on the VIot itself, so any
            // later submission for this item carries model "0", temperature "26" and swingWind
            // "1".
            if (viot.viotAirCoditioningSet == null) {
                viot.viotAirCoditioningSet = new VIotsResp.VIot.AirConditionSetting();
                VIotsResp.VIot.AirConditionSetting set = viot.viotAirCoditioningSet;
                set.model = "0";
                set.temperature = "26";
                set.swingWind = "1";
            }
            if (StringUtils.isEmpty(viot.timingCloseHour)) {
                viot.timingCloseHour = "0";
            }
            ViewUtil.updateVisibility(helper.getView(R.id.item_ac_mode), isOpen);
            helper.getView(R.id.item_ac_mode).setTag(viot);
            // The mode row shows the name of the "262" option whose value equals the current
            // model, and is blank if none matches.
            TextView mode = UIAction.bindRequiredValueItem(helper.itemView, R.id.item_ac_mode, R.string.viot_model, this, false);
            {
                // "262" (and "263" below) may be missing from categoryMap. setData only guards the
                // pickers, so these lookups check for it themselves.
                CategoryResp resp = categoryMap != null ? categoryMap.get("262") : null;
                if (resp != null && Utility.isNotEmpty(resp.getCategories())) {
                    String text = "";
                    for (CategoryResp.Category category : resp.getCategories()) {
                        if (viot.viotAirCoditioningSet.model.equals(category.getValue())) {
                            text = category.getName();
                            break;
                        }
                    }
                    mode.setText(StringUtils.nullToEmpty(text));
                }
            }
            // Model "1" hides the wind, temperature and close-timer rows even when the switch is
            // on (the mode row stays visible); model "2" keeps them but hides only the reduce
            // button, so the temperature can only be stepped through add, which wraps around.
            boolean shouldHideWindAndTemp = false;
            if ("1".equals(viot.viotAirCoditioningSet.model)) {
                isOpen = false;
            } else {
                shouldHideWindAndTemp = "2".equals(viot.viotAirCoditioningSet.model);
            }
            //风 switch
            View wind = helper.getView(R.id.item_wind_ckb);
            ViewUtil.updateVisibility(wind, isOpen);
            TextView windText = wind.findViewById(R.id.key);
            windText.setText(R.string.viot_air_wind_switch);
            CheckBox ckb_wind = wind.findViewById(R.id.chk_is_work_on);
            ckb_wind.setTag(viot);
            boolean work = "1".equals(viot.viotAirCoditioningSet.swingWind);
            // Same detach, set and reattach order as the main switch, so binding never submits the
            // wind flag.
            ckb_wind.setOnCheckedChangeListener(null);
            ckb_wind.setChecked(work);
            ckb_wind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    VIotsResp.VIot viot = (VIotsResp.VIot) buttonView.getTag();
                    // The new swing flag is written into the shared settings object before it is
                    // submitted, so the next bind already shows it.
                    viot.viotAirCoditioningSet.swingWind = UIAction.toCheckedFlag((Checkable) buttonView);
                    submitViot(viot);
                }
            });
            View temperature = helper.getView(R.id.item_temperature_mode);
            ViewUtil.updateVisibility(temperature, isOpen);
            TextView temperatureText = temperature.findViewById(R.id.temperature_value);
            temperatureText.setText(viot.viotAirCoditioningSet.temperature);

            // The reduce and add buttons carry the VIot under tag_obj, which onClick reads to find
            // the item it changes.
            TextView reduceTem = temperature.findViewById(R.id.reduce);
            reduceTem.setOnClickListener(this);
            reduceTem.setTag(R.id.tag_obj, viot);
            reduceTem.setTag(R.id.tab_layout, temperatureText);
            ViewUtil.updateVisibility(reduceTem, !shouldHideWindAndTemp);
            TextView addTem = temperature.findViewById(R.id.add);
            addTem.setOnClickListener(this);
            addTem.setTag(R.id.tag_obj, viot);
            addTem.setTag(R.id.tab_layout, temperatureText);
            ViewUtil.updateVisibility(helper.getView(R.id.item_ac_off), isOpen);
            helper.getView(R.id.item_ac_off).setTag(viot);
            // The close-timer row uses the "263" options together with closeTime, as worked out
            // below.
            TextView time = UIAction.bindRequiredValueItem(helper.itemView, R.id.item_ac_off, R.string.viot_air_off, this, false);

            String text;
            CategoryResp categoryResp = categoryMap != null ? categoryMap.get("263") : null;
            String closeTime = viot.closeTime;
            // With no close time or a timer of "0", the timer option's name is shown. Otherwise
            // the server time is reformatted for display, and no close time at all shows nothing.
            if ((StringUtils.isEmpty(closeTime) || "0".equals(viot.timingCloseHour))
                    && categoryResp != null && Utility.isNotEmpty(categoryResp.getCategories())) {
                CategoryResp.Category matched = null;
                for (CategoryResp.Category category : categoryResp.getCategories()) {
                    if (viot.timingCloseHour.equals(category.getValue())) {
                        matched = category;
                        break;
                    }
                }
                // no matching option: the text is cleared
                text = matched == null ? "" : matched.getName();
            } else {
                text = StringUtils.isEmpty(closeTime) ? "" : TimeFormatUtil.formatDateTimeMinuteDate(null, TimeFormatUtil.parseGmtTime(null, closeTime));
            }
            time.setText(StringUtils.nullToEmpty(text));
        }
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Nothing happens unless onClick has recorded the item that opened the picker.
        if (selectedViot == null) return;
        if (picker.equals(acModePicker)) { //mode
            // Example: choosing the option whose value is "2" sets temperature to "21" and model
            // to "2", and both go out in one request; viotAirCoditioningSet is already set because
            // convertSection filled it in before the row could be clicked.
            String model = ((CategoryResp.Category) item.getData()).getValue();
            if ("2".equals(model)) {    // mode 2 resets the temperature to 21
                selectedViot.viotAirCoditioningSet.temperature = "21";
            }
            selectedViot.viotAirCoditioningSet.model = model;
            submitViot(selectedViot);
        } else if (picker.equals(closeTimePicker)) {// close timer
            CategoryResp.Category category = (CategoryResp.Category) item.getData();
            // Only values "2" and "5" compute a new closeTime; any other value, such as "0",
            // leaves the old closeTime in place, which convertSection then ignores because the
            // timer is "0".
            selectedViot.timingCloseHour = category.getValue();
            Calendar calendar = Calendar.getInstance();
            if ("2".equals(category.getValue())) {    // 2 hours
                // Example: picked at 10:00 local time, "2" gives 12:00, stored through
                // formatGmtDateTime and parsed back with parseGmtTime when displayed.
                calendar.add(Calendar.HOUR_OF_DAY, 2);
                selectedViot.closeTime = TimeFormatUtil.formatGmtDateTime(null, calendar.getTime());
            } else if ("5".equals(category.getValue())) {    // 5 hours
                calendar.add(Calendar.HOUR_OF_DAY, 5);
                selectedViot.closeTime = TimeFormatUtil.formatGmtDateTime(null, calendar.getTime());
            }
            submitViot(selectedViot);
        }
    }


    /**
     * May run before or after onActivityCreated: if the adapter does not exist yet, items is only
     * stored and onActivityCreated passes it on later.
     */
    public void setData(List<VIotsResp.VIotSection> sections, Map<String, CategoryResp> categoryResp) {
        this.sections = sections;
        this.categoryMap = categoryResp;
        if (this.categoryMap != null) {
            CategoryResp categoryResp0 = this.categoryMap.get("262");
            if (categoryResp0 != null && Utility.isNotEmpty(categoryResp0.getCategories())) {   // 冷气模式
                acModePicker = new OptionPicker(getActivity());
                acModePicker.setOnOptionSelectedListener(this);
                ArrayList<CategoryResp.Category> categories = categoryResp0.getCategories();
                for (int i = 0; i < categories.size(); i++) {
                    CategoryResp.Category category = categories.get(i);
                    String key = category.getName();
                    // Each option is labelled with the category name, takes its list position as
                    // index, and carries the category itself, which onOptionSelected casts back
                    // out.
                    acModePicker.addOption(i, key, category);
                }
            }
            CategoryResp categoryResp1 = this.categoryMap.get("263");
            if (categoryResp1 != null && Utility.isNotEmpty(categoryResp1.getCategories())) {   // 多少时间段
                closeTimePicker = new OptionPicker(getActivity());
                closeTimePicker.setOnOptionSelectedListener(this);
                ArrayList<CategoryResp.Category> categories = categoryResp1.getCategories();
                for (int i = 0; i < categories.size(); i++) {
                    CategoryResp.Category category = categories.get(i);
                    String key = category.getName();
                    closeTimePicker.addOption(i, key, category);
                }
            }
            CategoryResp categoryResp2 = this.categoryMap.get("264");
            if (categoryResp2 != null && Utility.isNotEmpty(categoryResp2.getCategories())) {   // temperature steps
                temperatureOptions = categoryResp2.getCategories();
            }
        }
        items = new ArrayList<>();
        if (Utility.isNotEmpty(sections)) {
            for (VIotsResp.VIotSection section : sections) {
                // Null sections and sections with no VIots get neither a header nor rows.
                if (section != null && !Utility.isEmpty(section.getViots())) {
                    SectionWrapper s = new SectionWrapper(section);
                    s.isHeader = true;
                    s.header = section.getName();
                    items.add(s);
                    List<VIotsResp.VIot> viots = section.getViots();
                    for (VIotsResp.VIot viot : viots) {
                        // A parent gets a reference to its whole section list, itself included, so
                        // onCheckedChanged can switch every sibling, and the section's category
                        // type, so convertSection treats it like its siblings.
                        if ("1".equals(viot.getIsParent())) {
                            viot.viots = viots;
                            viot.setCategoryType(section.getCategoryType());
                        }
                        items.add(new SectionWrapper(viot));
                    }
                }
            }
        }
        if (sectionAdapter != null) {
            sectionAdapter.setNewData(items);
        }
    }

    @Override
    public void onSectionItemClick(BaseRVHolderWrapper helper, SectionWrapper item) {
        super.onSectionItemClick(helper, item);
        helper.setText(R.id.section_title, item.header);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped, so no views are
        // touched.
        if (!isAdded()) return;
        final int requestId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        // Every request id other than 17670 goes to the base handler, which has error handling
        // switched on above.
        if (requestId != 17670) {
            super.handleResponse(response);
        } else {
            dismissProgress();
            sectionAdapter.getData();
            if (Utility.isNotEmpty(sections)) {
                for (VIotsResp.VIotSection section : sections) {
                    if (section != null && !Utility.isEmpty(section.getViots())) {
                        // If a section holds more than one parent, only the last one is updated,
                        // since global is overwritten on each match.
                        VIotsResp.VIot global = null;
                        List<VIotsResp.VIot> viots = section.getViots();
                        List<Boolean> eqs = new ArrayList<>();
                        for (VIotsResp.VIot viot : viots) {
                            if ("1".equals(viot.getIsParent())) {
                                global = viot;
                            } else {
                                eqs.add("1".equals(viot.getIsopen()));
                            }
                        }
                        if (global != null) {
                            // Example: children open, closed gives "1"; all closed, or no children
                            // at all, gives "0".
                            global.setIsopen(eqs.contains(true) ? "1" : "0");
                        }
                    }
                }
            }
            // Rebinds every row so the parent switches show their recomputed state;
            // convertSection's listener detach keeps this from sending new requests.
            sectionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.list_recyleview;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // If the list is empty, the empty view is updated and then hidden before the items are
        // handed to the adapter.
        super.onActivityCreated(savedInstanceState);
        viotService = new VIotManager(getAppContext());
        ensureHandler();
        if (sectionAdapter != null) {
            if (Utility.isEmpty(items)) {
                updateEmptyView();
                hideEmptyView();
            }
            sectionAdapter.setNewData(items);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        VIotsResp.VIot viot = (VIotsResp.VIot) buttonView.getTag();
        ArrayList<VIotsResp.VIot> vIots = new ArrayList<>();
        // The flag is written to the tapped item first, parent included, so handleResponse later
        // recomputes the parent from its children.
        viot.setIsopen(UIAction.toCheckedFlag((Checkable) buttonView));
        if ("1".equals(viot.getIsParent())) { //全开全关
            List<VIotsResp.VIot> viots = viot.viots;
            if (Utility.isNotEmpty(viots)) {
                for (VIotsResp.VIot reset : viots) {
                    // Parents in the shared list are skipped, including the tapped one, so only
                    // real items are sent.
                    if ("1".equals(reset.getIsParent())) {
                        continue;
                    }
                    // mode 2 resets the temperature to 21
                    if (reset.viotAirCoditioningSet != null && "2".equals(reset.viotAirCoditioningSet.model)) {
                        reset.viotAirCoditioningSet.temperature = "21";
                    }
                    reset.setIsopen(UIAction.toCheckedFlag((Checkable) buttonView));
                    vIots.add(reset);
                }
            }
        } else {
            // mode 2 resets the temperature to 21
            if (viot.viotAirCoditioningSet != null && "2".equals(viot.viotAirCoditioningSet.model)) {
                viot.viotAirCoditioningSet.temperature = "21";
            }
            vIots.add(viot);
        }
        // A parent whose section holds no other items sends nothing and shows no loading message.
        if (vIots.isEmpty()) {
            return;
        }
        VIotRequestBody iotRequestBody = new VIotRequestBody();
        iotRequestBody.vIots = vIots;
        iotRequestBody.placeId = vIots.get(0).getPlaceId();
        showLoadingRes(R.string.submitting_data);
        viotService.modifyStatus(iotRequestBody, new WeakRefResponseListener(this));
        // Only non-parent type "2" rows carry a holder under tag_id, so only their four detail
        // rows are toggled right away from isChecked, before any rebind.
        BaseRVHolderWrapper holder = (BaseRVHolderWrapper) buttonView.getTag(R.id.tag_id);
        if (holder != null) {
            holder.setGone(R.id.item_wind_ckb, isChecked);
            holder.setGone(R.id.item_ac_mode, isChecked);
            holder.setGone(R.id.item_temperature_mode, isChecked);
            holder.setGone(R.id.item_ac_off, isChecked);
        }


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item_ac_mode) {  // 冷气模式
            // The row's tag is the VIot set in convertSection; it is kept in selectedViot because
            // the picker reports only the chosen option.
            selectedViot = (VIotsResp.VIot) v.getTag();
            if (acModePicker != null && !acModePicker.isShowing()) {
                acModePicker.show();
            }
        } else if (id == R.id.item_ac_off) {   // 关闭时间
            selectedViot = (VIotsResp.VIot) v.getTag();
            if (closeTimePicker != null && !closeTimePicker.isShowing()) {
                closeTimePicker.show();
            }
        } else if (id == R.id.reduce) {
            // The current temperature is matched against the step values as a string; if it is not
            // among them nothing changes, and at the first step reduce stops.
            VIotsResp.VIot viot = (VIotsResp.VIot) v.getTag(R.id.tag_obj);
            if (viot.viotAirCoditioningSet != null && Utility.isNotEmpty(temperatureOptions)) {
                int index = -1;
                for (int i = 0; i < temperatureOptions.size(); i++) {
                    if (temperatureOptions.get(i).getValue().equals(viot.viotAirCoditioningSet.temperature)) {
                        index = i;
                        break;
                    }
                }
                // Example: steps "16","17","18" with current "17" give "16" and one request; with
                // current "16" nothing is sent.
                if (index != -1) {
                    if (index != 0) {
                        CategoryResp.Category category = temperatureOptions.get(index - 1);
                        viot.viotAirCoditioningSet.temperature = category.getValue();
                        submitViot(viot);
                    }
                }
            }
        } else if (id == R.id.add) {
            VIotsResp.VIot viot = (VIotsResp.VIot) v.getTag(R.id.tag_obj);
            if (viot.viotAirCoditioningSet != null && Utility.isNotEmpty(temperatureOptions)) {
                int index = -1;
                for (int i = 0; i < temperatureOptions.size(); i++) {
                    if (temperatureOptions.get(i).getValue().equals(viot.viotAirCoditioningSet.temperature)) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    if (index < temperatureOptions.size()) {
                        // In model "2" the temperature cycles: steps "16","17","18" with current
                        // "18" go back to "16"; the return skips the ordinary step below.
                        if ("2".equals(viot.viotAirCoditioningSet.model)) // mode 2 wraps around to the first step
                        {
                            int nextIndex = index == temperatureOptions.size() - 1 ? 0 : (index + 1);
                            CategoryResp.Category category = temperatureOptions.get(nextIndex);
                            viot.viotAirCoditioningSet.temperature = category.getValue();
                            submitViot(viot);
                            return;
                        }
                    }
                }
                if (index != -1) {
                    // Outside model "2" the value stops at the last step, and no request is sent
                    // there.
                    if (index < temperatureOptions.size() - 1) {
                        CategoryResp.Category category = temperatureOptions.get(index + 1);
                        viot.viotAirCoditioningSet.temperature = category.getValue();
                        submitViot(viot);
                    }
                }
            }
        }
        // Runs for every click, including those handled above.
        super.onClick(v);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
    }
}
