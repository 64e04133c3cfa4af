/*
 * Lets the user choose the weeks of a read-info push cycle and returns the choice to the caller.
 * onCreate takes JSON from the "text" argument, and onActivityCreated parses it into
 * CoursePushInfo and hands its week settings to WeekListAdapter. The adapter draws type "2"
 * entries as section headers and all other entries as checkable rows. A click on a type "1" row
 * runs selectAllItems; a click on any other row runs toggleWeekItem, and both change the shared
 * WeekSetting objects that the adapter draws. The confirm button gathers the enabled entries into
 * an id string, a name string and a JSON copy of the list, then finishes.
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.ClassSchedule;
import cn.soldalix.groups.logic.transport.data.CoursePushInfo;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.CheckBoxView;

import java.util.ArrayList;
import java.util.List;

@FragmentName("ReadInfoCycleSettingFragment")
public class ReadInfoCycleSettingFragment extends BaseListFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The same list object the adapter holds, so toggling an item changes what the list draws
     * after notifyDataSetChanged. It is null until setWeekItems runs.
     */
    private List<ClassSchedule.WeekSetting> weekItems;
    private WeekListAdapter weekAdapter;
    private String inputText;

    /**
     * Created lazily so onViewCreated and setWeekItems share one adapter, whichever of them runs
     * first.
     */
    private WeekListAdapter getWeekAdapter() {
        if (weekAdapter == null) {
            weekAdapter = new WeekListAdapter(getActivity());
        }
        return weekAdapter;
    }

    private void setWeekItems(List<ClassSchedule.WeekSetting> items) {
        WeekListAdapter adapter = getWeekAdapter();
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        this.weekItems = items;
    }

    /**
     * Enables every type "1" entry and disables every other checkable entry, leaving type "2"
     * headers untouched. It is reached only from item clicks, which need the list to be set.
     */
    protected void selectAllItems() {
        final List<ClassSchedule.WeekSetting> weekItems = this.weekItems;
        for (ClassSchedule.WeekSetting item : weekItems) {
            String type = item.getType();
            if ("2".equals(type)) {
                continue;
            }
            item.setIsSelect("1".equals(type) ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED);
        }
    }

    protected void toggleWeekItem(ClassSchedule.WeekSetting weekSetting) {
        // A null or non-ENABLED flag becomes ENABLED, and ENABLED becomes DISABLED.
        weekSetting.setIsSelect(weekSetting.getIsSelect() != null
                && Constants.ToggleFlag.ENABLED.equals(weekSetting.getIsSelect())
                ? Constants.ToggleFlag.DISABLED : Constants.ToggleFlag.ENABLED);

        final List<ClassSchedule.WeekSetting> weekItems = this.weekItems;
        // Choosing a single entry clears every type "1" entry. For example, with the type "1" row
        // ENABLED and Monday DISABLED, tapping Monday leaves Monday ENABLED and the type "1" row
        // DISABLED.
        for (ClassSchedule.WeekSetting item : weekItems) {
            String type = item.getType();
            if ("2".equals(type)) {
                continue;
            }
            if ("1".equals(type)) {
                item.setIsSelect(Constants.ToggleFlag.DISABLED);
            }
        }
    }

    /**
     * Maps each WeekSetting to a header view (type 0) or a checkbox row (type 1), and reuses
     * convertView through a holder stored in its tag.
     */
    private class WeekListAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public WeekListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            setDividersEnabled(false);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
            ClassSchedule.WeekSetting weekSetting;
            TextView textView;
            switch (viewType) {
                default:
                    // Any other view type returns the recycled view as it is, without binding
                    // data.
                    return convertView;
                case 0: {
                    GridItemViews.SectionViewHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                        holder = new GridItemViews.SectionViewHolder();
                        holder.bindView(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.SectionViewHolder) convertView.getTag();
                    }
                    weekSetting = (ClassSchedule.WeekSetting) getItem(position);
                    textView = holder.titleText;
                    break;
                }
                case 1: {
                    GridItemViews.CategoryViewHolder holder;
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.select_list_item, parent, false);
                        holder = new GridItemViews.CategoryViewHolder();
                        holder.groupView = convertView.findViewById(R.id.group);
                        holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                        holder.textView = (TextView) convertView.findViewById(R.id.text);
                        ((CheckBoxView.CheckableChild) holder.groupView).setCheckableChild(holder.checkBox);
                        convertView.setTag(holder);
                    } else {
                        holder = (GridItemViews.CategoryViewHolder) convertView.getTag();
                    }

                    weekSetting = (ClassSchedule.WeekSetting) getItem(position);
                    if (weekSetting == null) {
                        return convertView;
                    }

                    // The box is ticked only when the flag is exactly ENABLED; null or any other
                    // value leaves it unticked.
                    if (weekSetting.getIsSelect() == null || !Constants.ToggleFlag.ENABLED.equals(weekSetting.getIsSelect())) {
                        holder.checkBox.setChecked(false);
                    } else {
                        holder.checkBox.setChecked(true);
                    }
                    textView = holder.textView;
                    break;
                }
            }

            // Both branches set textView, and a null name is shown as empty text.
            textView.setText(StringUtils.nullToEmpty(weekSetting.getName()));
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            ClassSchedule.WeekSetting item = (ClassSchedule.WeekSetting) getItem(position);
            // Type "2" entries become headers (0); every other type becomes a checkable row (1).
            return "2".equals(item.getType()) ? 0 : 1;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no input text the screen closes at once. A failed parse, a missing schedule or an
        // empty week list instead leaves the list empty and the screen open.
        if (StringUtils.isEmpty(inputText)) {
            finishCurrent();
            return;
        }
        CoursePushInfo info = CoursePushInfo.parse(inputText);
        if (info != null) {
            ClassSchedule data = info.getCoursePush();
            if (data == null) {
                return;
            }
            final List<ClassSchedule.WeekSetting> weekItems = data.getWeekSettings();
            if (weekItems == null || weekItems.isEmpty()) {
                return;
            } else {
                setWeekItems(weekItems);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            // Confirming does nothing until a non-empty week list has been loaded.
            if (weekItems == null || weekItems.isEmpty()) {
                return;
            }
            List<String> weekIds = new ArrayList<>();
            StringBuilder name = new StringBuilder();
            for (ClassSchedule.WeekSetting weekItem : weekItems) {
                // Only entries that are ENABLED and have a non-null id are included, in list
                // order.
                if (weekItem.getIsSelect() != null && Constants.ToggleFlag.ENABLED.equals(weekItem.getIsSelect())
                        && weekItem.getId() != null) {
                    weekIds.add(String.valueOf(weekItem.getId()));
                    String weekName = weekItem.getName();
                    if (!StringUtils.isEmpty(weekName)) {
                        name.append(weekName);
                        name.append(getString(R.string.punctuation_format_string));
                    }
                }
            }
            // Ids are joined with a trailing comma and the last character is then removed; for
            // example, ids 3 and 5 give "3,5," and then "3,5". With no selection the extra is an
            // empty string.
            final StringBuilder weekId = new StringBuilder();
            if (!weekIds.isEmpty()) {
                for (String s: weekIds) {
                    weekId.append(s);
                    weekId.append(",");
                }
                if (!StringUtils.isEmpty(weekId.toString())) {
                    if (weekId.length() > 0) {
                        weekId.deleteCharAt(weekId.length() - 1);
                    }
                }
            }
            Intent intent = new Intent();
            intent.putExtra("push_set_week_id", weekId.toString());
            // Each name was followed by the punctuation_format_string resource, and one trailing
            // character is removed here; the name extra is added only when some name was
            // collected.
            if (!StringUtils.isEmpty(name.toString())) {
                if (name.length() > 0) {
                    name.deleteCharAt(name.length() - 1);
                    intent.putExtra("push_set_week_name ", name.toString());
                }
            }

            // The returned JSON wraps only the edited week list in a new CoursePushInfo and
            // ClassSchedule, so no other schedule field from the input is carried back.
            CoursePushInfo coursePushInfo = new CoursePushInfo();
            ClassSchedule coursePush = new ClassSchedule();
            coursePush.setWeekSettings(weekItems);
            coursePushInfo.setCoursePush(coursePush);
            intent.putExtra("text", coursePushInfo.toJsonString());
            setResultAndFinish(intent);

        } else {
            super.onClick(v);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Without a "text" argument, inputText stays null and onActivityCreated closes the screen.
        if (b.containsKey("text")) {
            inputText = b.getString("text");
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // A negative adapter position means a header view was tapped, and that click is
            // ignored.
            int adapterPosition = position - ((ListView) parent).getHeaderViewsCount();
            if (adapterPosition < 0) {
                return;
            }
        }

        // getItemAtPosition takes the raw position, because the parent itself accounts for header
        // views.
        ClassSchedule.WeekSetting weekSetting = (ClassSchedule.WeekSetting) parent.getItemAtPosition(position);
        if (weekSetting == null) {
            return;
        }

        if ("1".equals(weekSetting.getType())) {
            selectAllItems();
        } else {
            toggleWeekItem(weekSetting);
        }
        // Both handlers change the items in place, so one refresh redraws all the changed
        // checkboxes.
        getWeekAdapter().notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.seclect_read_seeting_period);
        // The right image button is the confirm action handled in onClick.
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(getWeekAdapter());
    }
}
