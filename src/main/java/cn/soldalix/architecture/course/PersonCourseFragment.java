/*
 * Shows a timetable that arrives as a JSON string instead of being fetched. When the base class
 * calls lazyLoad, Gson parses the text into a CourseSchedule on an io thread. The result is
 * delivered on the main thread to showCourses, which sets equal column widths from the titles and
 * adds each row after padding it to the column count.
 */
package cn.soldalix.architecture.course;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CourseTableResp;
import cn.soldalix.groups.ui.base.LazyLoadFragment;
import cn.soldalix.groups.ui.view.table.ClassCourseTableViewInfo;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.Gson;
import com.soldalix.SimpleAutowire;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
* 功能描述:
* <br> 课表
*
*/
@FragmentName("PersonCourseFragment")
public class PersonCourseFragment extends LazyLoadFragment {


    /**
     * text holds the schedule JSON, and isNeedTitle set to false hides the title bar.
     */
    public static PersonCourseFragment newInstance(String text, boolean isNeedTitle) {
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        bundle.putBoolean("is_new",isNeedTitle);
        PersonCourseFragment fragment = new PersonCourseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @SimpleAutowire("text")
    String mText;
    /**
     * When false, the title bar is hidden in onViewCreated.
     */
    @SimpleAutowire("is_new")
    boolean isNeedTitle=true;

    private ClassCourseTableViewInfo timeTable;


    @Override
    protected int popFragment() {
        return R.layout.fragment_class_course_table;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!isNeedTitle){
            Utility.hideTitleBar(view,getActivity());
        }
        timeTable = findViewInRoot(R.id.time_table);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 显示指定课表
     * @param data 课表
     */
    private void showCourses(CourseTableResp.CourseSchedule data) {
        // The previous rows are removed first, and a null schedule, or one without titles, hides
        // the table.
        timeTable.clear();

        if (data == null) {
            timeTable.setVisibility(View.GONE);
        } else {
            List<String> titles = data.titles;
            if (Utility.isEmpty(titles)) {
                timeTable.setVisibility(View.GONE);
            } else {
                timeTable.setVisibility(View.VISIBLE);
                // The usable width is the screen width less both margins and 5 pixels, split
                // evenly; 1015 usable pixels over 7 titles gives 145 each.
                int expectWidth = KeyboardUtils.getScreenWidth(getActivity());
                expectWidth -= getResources().getDimensionPixelOffset(R.dimen.pref_item_key_margin_left) * 2;
                expectWidth -= 5;
                int colounsCount = titles.size();
                int width = expectWidth / (titles.size());
                int[] widths = new int[colounsCount];
                for (int i = 0; i < colounsCount; i++) {
                    widths[i] = width;
                }
                timeTable.setTitles(titles.toArray(new String[titles.size()]), widths);

                ArrayList<ArrayList<CourseTableResp.CourseSchedule.CourseEntry>> itemData = data.getDatas();
                // Without rows the table shows only its headers.
                if (Utility.isEmpty(itemData)) {
                    return;
                }
                for (ArrayList<CourseTableResp.CourseSchedule.CourseEntry> rowData : itemData) {
                    // pad short rows so every row has one cell per column
                    if (Utility.isNotEmpty(rowData)&&rowData.size()<colounsCount){
                        // A row of 5 entries with 7 columns gets 2 null entries. Empty rows are
                        // added unpadded, and longer rows are not trimmed. The padding changes the
                        // parsed lists in place.
                        int supply=colounsCount-rowData.size();
                        for (int i=0;i<supply;i++){
                            rowData.add(null);
                        }
                    }
                    timeTable.addRow(rowData);
                }

            }
        }

    }

    @Override
    protected void lazyLoad() {
        // The JSON parse runs off the main thread, and the subscription is handed to
        // addDisposable.
        addDisposable(Observable.just(mText).map(new io.reactivex.functions.Function<String, CourseTableResp.CourseSchedule>() {
            @Override
            public CourseTableResp.CourseSchedule apply(String s) throws Exception {
                Gson gson = GsonUtil.getGson();
                return gson.fromJson(s, CourseTableResp.CourseSchedule.class);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<CourseTableResp.CourseSchedule>() {
            @Override
            public void accept(CourseTableResp.CourseSchedule schedule) {
                // Runs on the main thread because showCourses works on views.
                showCourses(schedule);
            }
        }));

    }
}
