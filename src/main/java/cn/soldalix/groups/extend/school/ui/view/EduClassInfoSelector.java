/*
 * Three-wheel picker for a class: a top level, a second level filtered by the top level, and an
 * independent third level. setList splits one mixed category list into the three levels by type
 * code and then fills the wheels. setEduData must come before setList for its values to preselect
 * the wheels, since setList triggers the setup at once. Turning the first wheel rebuilds the
 * second wheel's list. The selected fields shared by these paths are read back by getSelectData as
 * a ClassGradeInfo.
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
import cn.soldalix.groups.logic.transport.data.ClassGradeInfo;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.OnWheelChangedListener;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;
import cn.soldalix.groups.ui.view.picker.PickerBase;

import java.util.ArrayList;
import java.util.List;

public class EduClassInfoSelector extends PickerBase implements OnWheelChangedListener {

    private ArrayList<CategoryResp.Category> levelOneList;
    private ArrayList<CategoryResp.Category> levelTwoList;
    private ArrayList<CategoryResp.Category> levelThreeList;
    /**
     * Second-level entries whose parent is the selected top-level entry; positions on the second
     * wheel index this list, not levelTwoList.
     */
    private ArrayList<CategoryResp.Category> shownLevelTwoList;
    private CategoryResp.Category selectedLevelOne;
    private CategoryResp.Category selectedLevelTwo;
    private CategoryResp.Category selectedLevelThree;
    protected WheelNumTextView firstWheel;
    protected WheelNumTextView secondWheel;
    protected WheelNumTextView thirdWheel;

    //编辑时显示回传的信息
    private ClassGradeInfo eduData;

    public EduClassInfoSelector(Context context) {
        super(context);
        initView();
    }

    public EduClassInfoSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EduClassInfoSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public EduClassInfoSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Fills all three wheels in order, top level first, because the second level's entries depend
     * on the top-level selection.
     */
    private void setupWheels() {
        ClassCategoryAdapter adapterLevelOne = new ClassCategoryAdapter(levelOneList);
        firstWheel.setAdapter(adapterLevelOne);
        // In edit mode each wheel is positioned on the entry whose value matches eduData; if none
        // matches, that wheel's selection field is left as it was.
        if (eduData != null) {
            String value = eduData.getGradeType();
            int index = 0;
            for (CategoryResp.Category tempList : levelOneList) {
                if (value.equals(tempList.getValue())) {
                    selectedLevelOne = tempList;
                    firstWheel.setCurrentItem(index);
                    break;
                }
                index++;
            }
        } else {
            firstWheel.setCurrentItem(0);
            selectedLevelOne = levelOneList != null && !levelOneList.isEmpty() ? levelOneList.get(0) : null;
        }

        // An empty list comes back when there is no top-level selection, so the second wheel then
        // shows no entries.
        shownLevelTwoList = filterLevelTwo(selectedLevelOne);
        ClassCategoryAdapter adapterLevelTwo = new ClassCategoryAdapter(shownLevelTwoList);
        secondWheel.setAdapter(adapterLevelTwo);
        if (eduData != null) {
            String value = eduData.getGradeIndex();
            int index = 0;
            for (CategoryResp.Category tempList : shownLevelTwoList) {
                if (value.equals(tempList.getValue())) {
                    selectedLevelTwo = tempList;
                    secondWheel.setCurrentItem(index);
                    break;
                }
                index++;
            }
        } else {
            // Without eduData the second wheel is rebuilt with the same parent filter as
            // filterLevelTwo and set to its first entry, or to no selection when the filtered list
            // is empty.
            secondWheel.setCurrentItem(0);
            ArrayList<CategoryResp.Category> list = new ArrayList<>();
            if (levelTwoList != null && !levelTwoList.isEmpty()) {
                if (selectedLevelOne != null) {
                    String parentId = String.valueOf(selectedLevelOne.getId());
                    for (CategoryResp.Category temp : levelTwoList) {
                        if (temp.getParentId().equals(parentId)) {
                            list.add(temp);
                        }
                    }
                }
            }

            shownLevelTwoList = list;
            adapterLevelTwo = new ClassCategoryAdapter(list);
            secondWheel.setAdapter(adapterLevelTwo);
            secondWheel.setCurrentItem(0);
            selectedLevelTwo = list.isEmpty() ? null : list.get(0);
        }

        // The third level is not filtered by the other wheels; every third-level entry is always
        // offered.
        ClassCategoryAdapter adapterLevelThree = new ClassCategoryAdapter(levelThreeList);
        thirdWheel.setAdapter(adapterLevelThree);
        if (eduData != null) {
            String value = eduData.getClassIndex();
            int index = 0;
            for (CategoryResp.Category tempList : levelThreeList) {
                if (value.equals(tempList.getValue())) {
                    selectedLevelThree = tempList;
                    thirdWheel.setCurrentItem(index);
                    break;
                }
                index++;
            }
        } else {
            thirdWheel.setAdapter(adapterLevelThree);
            thirdWheel.setCurrentItem(0);
            selectedLevelThree = levelThreeList != null && !levelThreeList.isEmpty() ? levelThreeList.get(0) : null;
        }
    }

    /**
     * Matches on parentId against the parent's id as a string; for example a parent with id 5
     * keeps entries whose parentId is "5".
     */
    private ArrayList<CategoryResp.Category> filterLevelTwo(CategoryResp.Category parent) {
        ArrayList<CategoryResp.Category> list = new ArrayList<>();
        if (levelTwoList != null && parent != null) {
            String parentId = String.valueOf(parent.getId());
            for (CategoryResp.Category temp : levelTwoList) {
                if (temp.getParentId().equals(parentId)) {
                    list.add(temp);
                }
            }
        }
        return list;
    }

    /**
     * Exposes a category list to a wheel; a null list reads as zero items.
     */
    private class ClassCategoryAdapter implements WheelAdapter {

        public ClassCategoryAdapter(ArrayList<CategoryResp.Category> list) {
            items = list;
        }

        private ArrayList<CategoryResp.Category> items;

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getMaxLength() {
            // Fixed width hint of 10 for every entry, whatever the name lengths are.
            return 10;
        }

        @Override
        public String getItem(int index) {
            // An empty list yields "" and a null entry shows as "", so the wheel draws a blank
            // rather than failing.
            if (items == null || items.isEmpty()) {
                return "";
            }
            CategoryResp.Category item = items.get(index);
            return item != null ? item.getName() : "";
        }
    }


    @Override
    public void onWheelChanged(WheelNumTextView wheel, int oldValue, int newValue) {

        // Changing the top level replaces the second wheel's list and resets it to index 0, so the
        // old second-level choice never survives a parent change.
        if (wheel == firstWheel) {
            int index = wheel.getCurrentItem();
            CategoryResp.Category bean = levelOneList.get(index);
            if (bean == null) {
                return;
            }
            selectedLevelOne = bean;
            ArrayList<CategoryResp.Category> list = new ArrayList<>();
            if (levelTwoList != null && !levelTwoList.isEmpty()) {
                if (selectedLevelOne != null) {
                    String parentId = String.valueOf(selectedLevelOne.getId());
                    for (CategoryResp.Category temp : levelTwoList) {
                        if (temp.getParentId().equals(parentId)) {
                            list.add(temp);
                        }
                    }
                }
            }
            shownLevelTwoList = list;
            ClassCategoryAdapter adapterLevelTwo = new ClassCategoryAdapter(list);
            secondWheel.setAdapter(adapterLevelTwo);
            secondWheel.setCurrentItem(0);
            selectedLevelTwo = list.isEmpty() ? null : list.get(0);
        } else if (wheel == secondWheel) {
            // Second-wheel positions are looked up in shownLevelTwoList, the filtered list the
            // wheel is showing.
            int index = wheel.getCurrentItem();
            CategoryResp.Category bean = shownLevelTwoList.get(index);
            if (bean == null) {
                return;
            }
            selectedLevelTwo = shownLevelTwoList.get(index);
        } else if (wheel == thirdWheel) {
            int index = wheel.getCurrentItem();
            CategoryResp.Category bean = levelThreeList.get(index);
            if (bean == null) {
                return;
            }
            selectedLevelThree = levelThreeList.get(index);
        }
    }

    /**
     * Called from every constructor; the wheels exist once it returns, which setupWheels relies
     * on.
     */
    protected void initView() {
        setOrientation(LinearLayout.VERTICAL);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.edu_class_info_selector, null);
        //添加标题
        View header = view.findViewById(R.id.header);
        // The header and wheel group are detached from the inflated layout and added straight to
        // this view, so the inflated root is not kept.
        ViewGroup parent = (ViewGroup) header.getParent();
        parent.removeView(header);
        addView(header);
        //添加滚轮
        View newsTime = view.findViewById(R.id.wheel_group);
        parent = (ViewGroup) newsTime.getParent();
        parent.removeView(newsTime);
        addView(newsTime);
        Resources resources = getResources();
        // Each wheel registers this view as its change listener, so onWheelChanged receives all
        // three wheels and tells them apart by identity.
        firstWheel = createWheel(this, R.id.widget_wheel_1, this, resources);
        secondWheel = createWheel(this, R.id.widget_wheel_2, this, resources);
        thirdWheel = createWheel(this, R.id.widget_wheel_3, this, resources);
        finishInit();
    }

    /**
     * Builds a new ClassGradeInfo on each call; a level with no selection leaves its field unset.
     */
    public ClassGradeInfo getSelectData() {
        ClassGradeInfo classGradeInfo = new ClassGradeInfo();
        StringBuilder sb = new StringBuilder();
        if (selectedLevelOne != null) {
            classGradeInfo.setGradeType(selectedLevelOne.getValue());
            sb.append(selectedLevelOne.getName());
        }
        if (selectedLevelTwo != null) {
            classGradeInfo.setGradeIndex(selectedLevelTwo.getValue());
            sb.append(selectedLevelTwo.getName());
        }
        if (selectedLevelThree != null) {
            classGradeInfo.setClassIndex(selectedLevelThree.getValue());
            sb.append(selectedLevelThree.getName());
        }
        // The full name is the three names joined without separators, and is set only when that
        // text is longer than one character.
        if (sb.length() > 1) {
            classGradeInfo.setFullName(sb.toString());
        }
        return classGradeInfo;
    }

    public void setEduData(ClassGradeInfo eduData) {
        this.eduData = eduData;
    }

    /**
     * Entries are sorted by type code: "275" to the top level, "276" to the second and "277" to
     * the third; other codes are dropped, and the lists are appended to rather than replaced.
     */
    public void setList(List<CategoryResp.Category> list) {
        if (list != null && !list.isEmpty()) {
            for (CategoryResp.Category temp : list) {
                String type = temp.getType();
                if ("275".equals(type)) {
                    if (levelOneList == null) {
                        levelOneList = new ArrayList<>();
                    }
                    levelOneList.add(temp);
                } else if ("276".equals(type)) {
                    if (levelTwoList == null) {
                        levelTwoList = new ArrayList<>();
                    }
                    levelTwoList.add(temp);
                } else if ("277".equals(type)) {
                    if (levelThreeList == null) {
                        levelThreeList = new ArrayList<>();
                    }
                    levelThreeList.add(temp);
                }
            }
            // Wheels are rebuilt only for a non-empty list; null or empty input changes nothing.
            setupWheels();
        }
    }
}
