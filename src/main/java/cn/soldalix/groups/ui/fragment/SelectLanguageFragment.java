/*
 * Lets the user pick the app language from three fixed rows, automatic, Chinese and English, in a
 * single-choice list. onViewCreated puts the list into single-choice mode before onActivityCreated
 * fills it and checks the row whose value matches the stored preference; that row index is kept in
 * selectedIndex. Pressing the title bar's OK button compares the checked row with selectedIndex,
 * saves a changed value, and then either relaunches the main screen or simply closes this one.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ListView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.ui.adapter.CheckableListAdapter;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择语言
 */
@FragmentName("SelectLanguageFragment")
public class SelectLanguageFragment extends BaseListFragment4<SelectLanguageFragment.LanguageItem> {

    /**
     * Row index of the stored language when the screen opened; it stays 0, the "auto" row, when
     * the stored value matches no row.
     */
    private int selectedIndex;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<LanguageItem> list = new ArrayList<LanguageItem>();
        list.add(new LanguageItem(getString(R.string.select_language_auto), "auto"));
        list.add(new LanguageItem(getString(R.string.language_zh), "zh"));
        list.add(new LanguageItem(getString(R.string.language_en), "en"));

        showItems(list, false);
        String language = AppPrefs.getLanguage(getActivity());
        // Example: a stored value of "en" fails on "auto" and "zh" and matches the third row, so
        // selectedIndex becomes 2.
        int i = 0;
        for (LanguageItem item : list) {
            if (StringUtils.isEqual(language, item.getValue())) {
                selectedIndex = i;
                break;
            }
            i ++;
        }

        ListView listView = getListView();
        // The row is checked on the ListView itself, because the item provider below reports every
        // row as unchecked.
        listView.setItemChecked(selectedIndex, true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right_img_btn) {

            ListView listView = getListView();
            int i = listView.getCheckedItemPosition();
            // When the checked row is unchanged nothing is saved and the screen just closes.
            if (i != selectedIndex) {
                LanguageItem item = (LanguageItem) listView.getItemAtPosition(i);
                // The preference is written even when no relaunch follows.
                AppPrefs.setLanguage(getActivity(), item.getValue());

                // 语言设置发生变化
                if (MGApp.getInstance().checkLocaleChanged()) {
                    // 语言变化后要重新启动程序
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || isInDualPanel()) {
                        // 结束其它正在显示的主界面
                        MGBaseActivity.finishActivities(getActivity());
                        // 重新启动主界面
                        startActivity(MGApp.getInstance().getMainIntent(getActivity(), true));
                        // After the running activities are finished and the main screen is started
                        // again, finishCurrent is skipped.
                        return;
                    }
                }

            }
            // Reached when nothing changed, when the locale check reports no change, or on
            // Honeycomb and later outside dual-panel mode; in each case only this screen closes.
            finishCurrent();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        ListView listView = getListView();
        // Single-choice mode is what lets getCheckedItemPosition in onClick report the row the
        // user picked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(true);
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.settings_language);
    }

    @Override
    protected CheckableListAdapter createListAdapter() {
        CheckableListAdapter<LanguageItem> adapter = super.createListAdapter();
        // Checkboxes are hidden, so each row shows only its label.
        adapter.setShowCheckbox(false);
        adapter.setDividerResource(R.drawable.bg_check_list_item_divider);
        return adapter;
    }

    @Override
    protected CheckableListAdapter.ItemProvider createItemBinder() {
        return new LanguageItemFormatter();
    }

    private class LanguageItemFormatter implements CheckableListAdapter.ItemProvider<LanguageItem> {
        @Override
        public CharSequence getItemText(LanguageItem item) {
            return item.getLabel();
        }

        @Override
        public boolean isItemChecked(LanguageItem item) {
            // Always false: the selection lives in the ListView's choice state, not in the items.
            return false;
        }
    }

    public class LanguageItem {
        private String value;
        private String label;

        /**
         * The label comes first and the value second; the values "auto", "zh" and "en" are what
         * AppPrefs stores.
         */
        public LanguageItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }
    }
}
