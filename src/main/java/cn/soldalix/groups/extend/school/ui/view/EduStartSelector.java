/*
 * Two-wheel picker for a category and a start year. Each constructor builds the wheels and then
 * loads an empty category list, which also points the year wheel at the current year. setBaseData
 * later supplies the real categories. onWheelChanged keeps selectedCategory and selectedYear in
 * step with the wheels. getEduInfo and getSelectData read those fields into an EduInfo, with the
 * category's status as its name and the year as its status.
 */
package cn.soldalix.groups.extend.school.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.OnWheelChangedListener;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EduStartSelector extends PickerBase implements OnWheelChangedListener {

    private ArrayList<CategoryResp.Category> items;
    private CategoryResp.Category selectedCategory;
    /**
     * The constructors replace this value with the current calendar year before any wheel is read.
     */
    protected int currentYear = 2900;
    private int selectedYear;
    protected WheelNumTextView categoryWheel;
    protected WheelNumTextView yearWheel;
    private EduInfo eduInfo;

    public EduStartSelector(Context context) {
        super(context);
        initView();
        // Loading null shows an empty category wheel and sets both wheels to index 0 until
        // setBaseData gives real categories.
        loadCategories(null);
    }

    public EduStartSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        loadCategories(null);
    }

    public EduStartSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        loadCategories(null);
    }

    public EduStartSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
        loadCategories(null);
    }

    @Override
    public void onWheelChanged(WheelNumTextView wheel, int oldValue, int newValue) {
        if (wheel == categoryWheel) {
            CategoryResp.Category bean = items.get(wheel.getCurrentItem());
            if (bean == null) {
                return;
            }
            selectedCategory = bean;
        } else if (wheel == yearWheel) {
            // The year wheel counts downward, so index 0 is currentYear and, for example, index 3
            // gives currentYear - 3.
            selectedYear = currentYear - wheel.getCurrentItem();
        }
    }

    /**
     * Lists years from startYear down to endYear, newest first.
     */
    private class YearWheelAdapter implements WheelAdapter {

        private int startYear;
        private int endYear;
        private Context context;

        public YearWheelAdapter(Context context, int startYear, int endYear) {
            this.startYear = startYear;
            this.endYear = endYear;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Inclusive count; with startYear one more than endYear, for example, that gives 2
            // entries.
            return startYear - endYear + 1;
        }

        @Override
        public int getMaxLength() {
            // The digit count of the larger year plus 2 for the format's extra text; for
            // four-digit years that is 6.
            return Integer.toString(Math.max(Math.abs(startYear), Math.abs(endYear))).length() + 2;
        }

        @Override
        public String getItem(int index) {
            int year = startYear - index;
            return context.getString(R.string.year_fmt, year);
        }
    }

    private class StartCategoryAdapter implements WheelAdapter {

        public StartCategoryAdapter(ArrayList<CategoryResp.Category> list) {
            items = list;
        }

        private ArrayList<CategoryResp.Category> items;

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getMaxLength() {
            return 10;
        }

        @Override
        public String getItem(int index) {
            if (items == null || items.isEmpty()) {
                return "";
            }
            CategoryResp.Category item = items.get(index);
            return item != null ? item.getName() : "";
        }
    }


    /**
     * Also resets the year to the current calendar year and moves both wheels to index 0, so each
     * call drops the previous choices.
     */
    protected void loadCategories(ArrayList<CategoryResp.Category> list) {
        Date date = new Date();
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        currentYear = instance.get(Calendar.YEAR);
        selectedYear = currentYear;
        YearWheelAdapter adapterA = new YearWheelAdapter(getContext(), currentYear, 1900);
        yearWheel.setAdapter(adapterA);

        StartCategoryAdapter adapterB = new StartCategoryAdapter(list);
        // The first category is selected by default, matching the wheel position set below, or
        // none when the list is empty.
        selectedCategory = Utility.isEmpty(list) ? null : list.get(0);
        categoryWheel.setAdapter(adapterB);
        categoryWheel.setCurrentItem(0);
        yearWheel.setCurrentItem(0);
    }

    /**
     * The header and wheel group are moved from the inflated layout into this view; both wheels
     * report changes to onWheelChanged.
     */
    protected void initView() {
        setOrientation(LinearLayout.VERTICAL);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.edu_start_wheel, null);
        //添加标题
        View header = view.findViewById(R.id.header);
        ViewGroup parent = (ViewGroup) header.getParent();
        parent.removeView(header);
        addView(header);
        //添加滚轮
        View newsTime = view.findViewById(R.id.widget_wheel_group);
        parent = (ViewGroup) newsTime.getParent();
        parent.removeView(newsTime);
        addView(newsTime);
        Resources resources = getResources();
        categoryWheel = createWheel(this, R.id.widget_wheel_1, this, resources);
        yearWheel = createWheel(this, R.id.widget_wheel_2, this, resources);
        finishInit();
    }

    /**
     * Unlike getSelectData, falls back to the first item of the list set by setBaseData when no
     * category is selected.
     */
    public EduInfo getEduInfo() {
        eduInfo = new EduInfo();
        if (selectedCategory == null && items != null && !items.isEmpty()) {
            selectedCategory = items.get(0);
        }
        if (selectedCategory != null) {
            eduInfo.setName(selectedCategory.getStatus());
            eduInfo.setRemark(selectedCategory.getName());
        }
        eduInfo.setStatus(selectedYear);
        return eduInfo;
    }

    /**
     * Uses the current selection as is, so with no category selected the name stays null while the
     * year is still set.
     */
    public EduInfo getSelectData() {
        eduInfo = new EduInfo();
        if (selectedCategory != null) {
            eduInfo.setName(selectedCategory.getStatus());
            eduInfo.setRemark(selectedCategory.getName());
        }
        eduInfo.setStatus(selectedYear);
        return eduInfo;
    }

    /**
     * name holds the category's status value and status holds the chosen year, as getCategoryId
     * and getYear show.
     */
    public class EduInfo {
        private String name;
        private int status;

        public String getName() {
            return name;
        }

        public void setRemark(String remark) {
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setName(String name) {
            this.name = name;
        }

        /** The chosen category, held in name. */
        public String getCategoryId() {
            return name;
        }

        /** The chosen start year, held in status. */
        public int getYear() {
            return status;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The list is stored before loading, because onWheelChanged and getEduInfo read the stored
     * list while the wheel's adapter reads its own.
     */
    public void setBaseData(ArrayList<CategoryResp.Category> data) {
        items = data;
        loadCategories(data);
    }
}
