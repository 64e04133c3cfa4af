/*
 * Screen for creating or editing one time-table rule with a name, a start and end hour, places,
 * role rows and weekday rows. onActivityCreated picks the mode: with no injected text it builds
 * default weekday rows and requests categories, which onResponse turns into role rows; with text
 * it parses a TimeTable and fills the form. onClick routes taps by view id, the hour picker
 * reports back through onConfirm, and place choice returns through onActivityResult. The lists
 * selectedPlaces, ruleSections and weekItems are changed in place by those handlers and sent as
 * they are when the title bar's right image saves the rule.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MonitoringLogic;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.PlaceResp;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.ButtonDrawableCenterCheckbox;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@FragmentName("MonitoringOpenRuleEditFragment")
public class MonitoringOpenRuleEditFragment extends TitleBarFragment implements PickerBase.PickerEventListener, KeyboardCallback {

    /**
     * Set only by the hour picker; in edit mode both stay null even though the time views show
     * loaded text, so tapping the end time first asks for a start time.
     */
    private Date endDate;
    private Date startDate;
    /**
     * Set by onClick just before showing the picker, so onConfirm knows whether the picked hour is
     * the start or the end.
     */
    private boolean pickingStart;

    /**
     * Read back from the time views at save time, so they hold either the formatHourMinute text or
     * the text loaded from the rule's JSON.
     */
    private String startTimeText;
    private String endTimeText;

    private DateHourPicker datePicker;

    private Button deleteButton;
    private EditText nameEdit;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView placeView;
    /**
     * Filled from the loaded rule or from the place-selection result; it must be non-empty for a
     * save to pass validation.
     */
    private List<PlaceResp.PlaceSelect> selectedPlaces;
    /**
     * Row taps flip the selected flag on these same objects, so the list sent on save already
     * reflects every tap.
     */
    private List<PlaceResp.RoleSelect> ruleSections;
    private LinearLayout ruleSectionRoot;
    private LinearLayout weekSectionRoot;
    private List<PlaceResp.WeekSelect> weekItems;

    /**
     * Non-null only in edit mode; its id is copied onto the saved rule, and delete marks this
     * object with status "d".
     */
    private PlaceResp.TimeTable editingRule;

    /**
     * Sent as the school id on save, parsed as a long, and only when non-empty.
     */
    private String ruleId;

    public static Intent createIntent(Context context) {
        return newNormalIntent(context, MonitoringOpenRuleEditFragment.class);
    }

    public static Intent createIntentWithRule(Context context,String text) {
        Intent intent = newNormalIntent(context, MonitoringOpenRuleEditFragment.class);
        ArgumentInjector.injectIntent(intent, MonitoringOpenRuleEditFragment.class, text);
        return intent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.monitoring_open_edit_role_title);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        UIAction.setKeyTextRes(findViewInRoot(R.id.name_item), R.string.monitoring_open_name);

        // With this callback, a keyboard appearing hides the hour picker through onKeyboardShown.
        DetectKeyboardRelativeLayout window = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        window.setCallback(this);
        window.setDetectOnMeasure(true);

        nameEdit = (EditText) findViewInRoot(R.id.name_item).findViewById(R.id.value);
        nameEdit.setHint(R.string.hint_should);

        startTimeView = UIAction.bindRightAlignedClickItem(view, R.id.start_time_item, R.string.monitoring_open_role_start_time, this);
        startTimeView.setHint(R.string.hint_should);

        endTimeView = UIAction.bindRightAlignedClickItem(view, R.id.end_time_item, R.string.monitoring_open_role_end_time, this);
        endTimeView.setHint(R.string.hint_should);

        placeView = UIAction.bindRightAlignedClickItem(view, R.id.place_item, R.string.monitoring_open_role_place, this);
        placeView.setHint(R.string.hint_should);

        UIAction.setChildSectionTitleRes(view.findViewById(R.id.rule_section_item), R.id.section_title, R.string.monitoring_open_rule_section);
        UIAction.setChildSectionTitleRes(view.findViewById(R.id.week_section_item), R.id.section_title, R.string.monitoring_open_rule_week_section);

        ruleSectionRoot = (LinearLayout) view.findViewById(R.id.rule_root_view);
        weekSectionRoot = (LinearLayout) view.findViewById(R.id.week_root_view);

        // The day column is disabled and the hour column enabled, so start and end are times of
        // day, shown through formatHourMinute.
        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setDayEnabled(false);
        datePicker.setHourEnabled(true);
        datePicker.setPickerEventListener(this);

        deleteButton = (Button) view.findViewById(R.id.del_btn);

        // The listener is attached only when the layout has the button; edit mode makes it visible
        // later.
        if (deleteButton != null){
            deleteButton.setOnClickListener(this);
        }
    }

    /**
     * When non-empty, onActivityCreated parses this as TimeTable JSON and switches the screen into
     * edit mode.
     */
    @SimpleAutowire("text")
    String mText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Worked out once here and reused as the school id when saving.
        ruleId = Utility.getMediaTitle(getActivity(), getCurrentUserId(), GroupSessionFacade.getGroupNumber());

        if (StringUtils.isEmpty(mText)) {

            // Must run before renderWeekSections, which draws nothing for a null list.
            initWeekItems();

            renderWeekSections(weekItems);

            // Role rows stay empty until onResponse builds them from the category response.
            new CategoryRequestManager(getActivity())
                    .getCategoryListByTs(getCurrentUserId(),0L,"271",false,getWeakListener());

        } else {

           PlaceResp.TimeTable timeTable = PlaceResp.TimeTable.fromJson(mText);

            // Text that does not parse closes the screen instead of showing an empty edit form.
            if (null == timeTable) {
                finishCurrent();
                return;
            } else {
                deleteButton.setVisibility(View.VISIBLE);
            }

            editingRule = timeTable;

            nameEdit.setText(timeTable.getTitle());
            nameEdit.setHint(R.string.hint_should);
            startTimeView.setText(timeTable.getStartTime());
            endTimeView.setText(timeTable.getEndTime());
            List<PlaceResp.PlaceSelect> places = timeTable.getPlaces();

            // With no places, weekItems and ruleSections stay null and neither section is drawn,
            // so saving stops at the place prompt.
            if (places != null && !places.isEmpty()) {
                selectedPlaces = places;

                // One place shows its name; more show a count, for example three places format
                // monitoring_place_fmt with 3.
                if (selectedPlaces.size() ==1){
                    placeView.setText(places.get(0).getPlaceName());
                }else{
                    placeView.setText(getString(R.string.monitoring_place_fmt,selectedPlaces.size()));
                }

                weekItems = timeTable.getWeeks();
                ruleSections = timeTable.getRoles();

                renderRuleSections(ruleSections);
                renderWeekSections(weekItems);
            }

        }

    }

    @Override
    public void onClick(View v) {
        // Besides layout ids, the generated rows use the literal ids 1 (role rows) and 2 (weekday
        // rows).
        int id = v.getId();
        if (id == R.id.start_time_item) {
            pickingStart = true;
            // The first start pick opens at the current time; later picks reopen at the last
            // confirmed value.
            if (startDate == null) {
                startDate = new Date();
            }
            datePicker.setDate(startDate);
            datePicker.show();
        } else if (id == R.id.end_time_item) {
            if (startDate == null) {
                showShortToast(R.string.meeting_start_time_toast);
                return;
            }
            pickingStart = false;
            if (endDate == null) {
                endDate = new Date();
            }
            datePicker.setDate(endDate);
            datePicker.show();
        } else if (id == R.id.place_item) {
            // Place ids are passed as strings with duplicates dropped; request code 1 is the one
            // onActivityResult handles.
            ArrayList<String> selectedIds = new ArrayList<>();

            if (selectedPlaces != null && !selectedPlaces.isEmpty()) {
                for (PlaceResp.PlaceSelect place:selectedPlaces){
                    String id1 = String.valueOf(place.getPlaceId());

                    if (selectedIds.contains(id1)){
                        continue;
                    }
                    selectedIds.add(id1);
                }
            }

            String groupNumber = GroupSessionFacade.getGroupNumber();
            String user = Utility.getMediaTitle(getActivity(), getCurrentUserId(), groupNumber);

            Intent intent = MonitoringSelectPlaceFragment.newIntent(getActivity(), user, groupNumber, selectedIds);
            startActivityForResult(intent, 1);
        }else if (id == R.id.del_btn) {
            //delete

            if (editingRule == null){
                return;
            }

            // Deletion goes through the same addTimeTable call as saving, with only the status
            // changed on the loaded rule.
            editingRule.setStatus("d");

            ArrayList<PlaceResp.TimeTable> list = new ArrayList<>();
            list.add(editingRule);

            PlaceResp resp = new PlaceResp();
            resp.setTimeTables(list);

            new MonitoringLogic(getActivity().getApplicationContext()).addTimeTable(resp,getWeakListener());
            return;

        }else if (id ==1){

            // The tag is the same RoleSelect held in ruleSections. A null flag counts as false, so
            // the first tap sets both the checkbox and the item to true.
            PlaceResp.RoleSelect item = (PlaceResp.RoleSelect) v.getTag();

            boolean selected = item.getSelected() == null?false:item.getSelected();

            ButtonDrawableCenterCheckbox checkbox = (ButtonDrawableCenterCheckbox) v.findViewById(R.id.checkbox);
            if (null!=checkbox){
                checkbox.setChecked(!selected);
            }

            item.setSelected(!selected);

            v.setTag(item);

        } else if ( id == 2){
            // Works like the role rows, but the tag is a WeekSelect from weekItems.
            PlaceResp.WeekSelect item = (PlaceResp.WeekSelect) v.getTag();

            boolean selected = item.getSelected() == null?false:item.getSelected();

            ButtonDrawableCenterCheckbox checkbox = (ButtonDrawableCenterCheckbox) v.findViewById(R.id.checkbox);
            if (null!=checkbox){
                checkbox.setChecked(!selected);
            }

            item.setSelected(!selected);

            v.setTag(item);
        }else {
            super.onClick(v);
        }
    }

    // Rule rows carry view id 1 so onClick can tell them apart
    private void renderRuleSections(List<PlaceResp.RoleSelect> list) {
        // Old rows are removed first so a repeat call does not duplicate them; a null or empty
        // list leaves the section blank.
        if(ruleSectionRoot != null) {
            ruleSectionRoot.removeAllViews();
        }
        if(list == null || list.isEmpty()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (PlaceResp.RoleSelect item : list) {
            View view = inflater.inflate(R.layout.check_pref_item, ruleSectionRoot, false);
            CheckBox checkBox = (ButtonDrawableCenterCheckbox) view.findViewById(R.id.checkbox);
            TextView textView = (TextView) view.findViewById(R.id.key);

            view.setTag(item);
            view.setId(1);
            view.setOnClickListener(this);
            // The checkbox ignores touches, so every tap reaches the row's onClick, which keeps
            // the checkbox and the item's flag in step.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);

            checkBox.setChecked(item.getSelected() == null? false:item.getSelected());
            textView.setText(StringUtils.nullToEmpty(item.getRoleName()));

            ruleSectionRoot.addView(view);
        }
    }

    // Week rows carry view id 2 so onClick can tell them apart
    private void renderWeekSections(List<PlaceResp.WeekSelect> list) {
        // Same clearing and empty-list rule as the role section.
        if(weekSectionRoot != null) {
            weekSectionRoot.removeAllViews();
        }
        if(list == null || list.isEmpty()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (PlaceResp.WeekSelect item : list) {
            View view = inflater.inflate(R.layout.check_pref_item, weekSectionRoot, false);
            view.setId(2);
            view.setOnClickListener(this);
            view.setTag(item);
            CheckBox checkBox = (ButtonDrawableCenterCheckbox) view.findViewById(R.id.checkbox);
            TextView textView = (TextView) view.findViewById(R.id.key);

            checkBox.setClickable(false);
            checkBox.setFocusable(false);

            checkBox.setChecked(item.getSelected() == null? false:item.getSelected());
            textView.setText(StringUtils.nullToEmpty(item.getWeekName()));
            weekSectionRoot.addView(view);
        }

    }

    private void initWeekItems() {
        weekItems = new ArrayList<>();

        String[]items = getResources().getStringArray(R.array.week_infos);
        // Starts at 1 and stops before the last entry, so an array of 8 names yields 7 items with
        // week codes "1" to "7" paired with names items[0] to items[6]; the last array entry is
        // not used.
        for (int i = 1; i < items.length; i++) {
            PlaceResp.WeekSelect  weekSelect = new PlaceResp.WeekSelect();
            weekSelect.setWeek(String.valueOf(i));
            weekSelect.setWeekName(items[i-1]);
            // Every weekday starts selected, so a new rule passes the weekday check unless the
            // user clears them all.
            weekSelect.setSelected(true);
            weekItems.add(weekSelect);
        }
    }

    @Override
    public void onKeyboardShown(int which) {
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    public void onConfirm() {
        // The picker closes only on an accepted value; a rejected hour shows a toast and leaves it
        // open for another try.
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }
        if (pickingStart) {
            // A start later than an existing end is refused; for example, with end 08:00, picking
            // start 09:00 shows the start-before-end toast.
            if (endDate != null) {
                if (endDate.before(date)) {
                    showShortToast(R.string.meeting_start_before_end_toast);
                    return;
                }
            }
            datePicker.dismiss();
            startDate = date;
            startTimeView.setText(TimeFormatUtil.formatHourMinute(getActivity(), startDate));
        } else {
            // An end needs a start and may not come before it; a start at 09:00 and a pick of
            // 08:00 is refused.
            if (startDate == null) {
                showShortToast(R.string.meeting_start_time_toast);
                return;
            }
            if (date.before(startDate)) {
                showShortToast(R.string.meeting_end_before_start_toast);
                return;
            }
            datePicker.dismiss();
            endDate = date;
            endTimeView.setText(TimeFormatUtil.formatHourMinute(getActivity(), endDate));
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    protected int popFragment() {
        // Supplies the layout resource id to the base class.
        return R.layout.monitoring_open_rule_edit;
    }

    @Override
    public void onLayoutChanged(boolean showKeyboard, int l, int t, int r, int b) {

    }

    @Override
    public boolean onKeyboardHidden(int state) {
        return false;
    }

    @Override
    public boolean isKeyboardListening() {
        return false;
    }

    @Override
    protected void onRightImageClicked(View v, int rightImageId) {
        super.onRightImageClicked(v, rightImageId);

        // Checks run in this order and stop at the first failure, each showing a please-input or
        // please-select toast: name, start, end, places, role list, at least one selected role,
        // weekday list, at least one selected weekday.
        String name = nameEdit.getText().toString().trim();
        startTimeText = startTimeView.getText().toString().trim();
        endTimeText = endTimeView.getText().toString().trim();

        if (StringUtils.isEmpty(name)) {
            showShortToast(getString(R.string.please_input_fmt, getString(R.string.monitoring_open_name)));
            return;
        }

        if (StringUtils.isEmpty(startTimeText)) {
            showShortToast(getString(R.string.please_select_fmt, getString(R.string.monitoring_open_role_start_time)));
            return;
        }

        if (StringUtils.isEmpty(endTimeText)) {
            showShortToast(getString(R.string.please_select_fmt, getString(R.string.monitoring_open_role_end_time)));
            return;
        }

        if (selectedPlaces == null || selectedPlaces.isEmpty()){
            showShortToast(getString(R.string.please_select_fmt, getString(R.string.monitoring_open_role_place)));
            return;
        }

        if (ruleSections == null || ruleSections.isEmpty()){
            showShortToast(getString(R.string.please_select_fmt, getString(R.string.monitoring_open_rule_section)));
            return;
        }

        boolean ruleChecked = false;

        for (PlaceResp.RoleSelect item:ruleSections){
            if (item.getSelected() != null&&item.getSelected()){
                ruleChecked = true;
                break;
            }
        }

        if (!ruleChecked){
            showShortToast(getString(R.string.please_select_fmt, getString(R.string.monitoring_open_rule_section)));
            return;
        }

        if (weekItems == null || weekItems.isEmpty()){
            showShortToast(getString(R.string.please_select_fmt, getString(R.string.monitoring_open_rule_week_section)));
            return;
        }

        boolean weekChecked = false;

        for (PlaceResp.WeekSelect item:weekItems){
            if (item.getSelected() != null && item.getSelected()){
                weekChecked = true;
                break;
            }
        }

        if (!weekChecked){
            showShortToast(getString(R.string.please_select_fmt, getString(R.string.monitoring_open_rule_week_section)));
            return;
        }

        PlaceResp timeTable = new PlaceResp();

        // A fresh TimeTable is built; only the id is carried over from the rule being edited.
        PlaceResp.TimeTable tt = new PlaceResp.TimeTable();

        if (editingRule != null){
            tt.setId(editingRule.getId());
        }


        if (!StringUtils.isEmpty(ruleId)) {

            tt.setSchoolId(Long.parseLong(ruleId));
        }

        // New and edited rules both go out with status "1"; delete uses "d" instead.
        tt.setStatus("1");

        tt.setTitle(name);
        tt.setEndTime(endTimeText);
        tt.setStartTime(startTimeText);
        // The whole lists are sent, unselected entries included, each carrying its own selected
        // flag.
        tt.setWeeks(weekItems);
        tt.setPlaces(selectedPlaces);
        tt.setRoles(ruleSections);

        ArrayList<PlaceResp.TimeTable> list = new ArrayList<>();

        list.add(tt);

        timeTable.setTimeTables(list);
        new MonitoringLogic(getActivity()).addTimeTable(timeTable,getWeakListener());
    }

    @Override
    public void onResponse(Response response) {
        // Request id 1280 carries the category list, 5377 with code 1 closes the screen with an
        // empty result Intent, and any other id goes to the base class.
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 1280){
            if (requestId != 5377){
                super.onResponse(response);
            }else{
                PlaceResp resp = (PlaceResp) response.getData();
                // A missing body or any code other than 1 goes to handleError and the screen stays
                // open.
                if (null == resp || resp.getCode() != 1){
                    handleError(response);
                    return;
                }

                setResultAndFinish(new Intent());
            }
        }else{
            CategoryResp resp = (CategoryResp)response.getData();

            if (null == resp || resp.getCode() != 1){
                handleError(response);
                return;
            }

            List<CategoryResp.Category> categories = resp.getCategorys();

            // An empty category list leaves ruleSections as it was, so a new rule then stops at
            // the role-section prompt.
            if (null == categories || categories.isEmpty()){
                return;
            }

            // Each category becomes one selected role row, named after the category and typed with
            // its value.
            ruleSections = new ArrayList<>();
            for (CategoryResp.Category category:categories){
                PlaceResp.RoleSelect roleSelect = new PlaceResp.RoleSelect();
                ruleSections.add(roleSelect);

                roleSelect.setRoleName(category.getName());
                roleSelect.setType(category.getValue());
                roleSelect.setSelected(true);
            }

            renderRuleSections(ruleSections);

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result with data returns without calling the base class, but only request code 1
        // is processed.
        if (resultCode == Activity.RESULT_OK && data != null) {

            if (requestCode==1){
                ArrayList<EvroVexResp.Place> list = (ArrayList<EvroVexResp.Place>) data.getSerializableExtra("place_list");

                // An empty or missing list keeps the previous selection unchanged.
                if (list == null || list.isEmpty()){
                    return ;
                }

                ArrayList<PlaceResp.PlaceSelect> dataList = new ArrayList<>();

                for (EvroVexResp.Place place:list){
                    PlaceResp.PlaceSelect place1 = new PlaceResp.PlaceSelect();
                    place1.setPlaceId(place.placeId);
                    place1.setPlaceName(place.name);
                    place1.setSelected(true);
                    dataList.add(place1);
                }

                if (selectedPlaces == null){
                    selectedPlaces = new ArrayList<>();
                }else{
                    // keep the ids of places that were already selected
                    for(PlaceResp.PlaceSelect place1: selectedPlaces){
                        // For example, if place 5 was saved with id 12 and the new pick is places
                        // 5 and 7, the new entry for 5 gets id 12 and 7 has none.
                        for (PlaceResp.PlaceSelect place2:dataList){
                            if (place1.getPlaceId() == place2.getPlaceId()){
                                place2.setId(place1.getId());
                            }
                        }
                    }

                    selectedPlaces.clear();
                }

                // The existing list object is refilled rather than replaced, so when it came from
                // the loaded rule, that rule's list changes too.
                selectedPlaces.addAll(dataList);

                if (selectedPlaces == null || selectedPlaces.isEmpty()) {
                    placeView.setText("");
                }else{

                    // Same label rule as in edit mode: one place shows its name, more show a
                    // count.
                    if (selectedPlaces.size() ==1){
                        placeView.setText(selectedPlaces.get(0).getPlaceName());
                    }else{
                        placeView.setText(getString(R.string.monitoring_place_fmt,selectedPlaces.size()));
                    }
                }

            }

            return;
        }

        // Reached only for a canceled result or a missing data Intent.
        super.onActivityResult(requestCode, resultCode, data);

    }

}
