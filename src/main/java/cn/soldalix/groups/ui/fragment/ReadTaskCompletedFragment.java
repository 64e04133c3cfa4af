/*
 * Screen shown when a reading task is complete. It reads the book, group and task identifiers from
 * the fragment arguments in onCreate. Its start-praxis button closes this screen and opens the
 * praxis screen with those values, and the back button forwards to the activity.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * 阅读任务完成页面
 */
@FragmentName("ReadTaskCompletedFragment")
public class ReadTaskCompletedFragment extends BaseFragment implements View.OnClickListener {

    private String bookId;
    private String bookName;
    private String groupNumber;
    private String taskId;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.read_task_completed, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // All four values come from arguments, so arguments must be set; missing keys give null.
        bookId = bundle.getString("book_id");
        bookName = bundle.getString("book_name");
        groupNumber = bundle.getString("group_number");
        taskId = bundle.getString("task_id");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
                break;
            }
            case R.id.read_start_praxis: {
                finishCurrent();
                // The arguments go in the order group number, task id, the fixed code "1089", task
                // id again, book id and book name; this screen is closed first and the praxis
                // screen is then started.
                startActivity(NormalActivity.createReadPraxisIntent(getActivity(), groupNumber, taskId, "1089", taskId, bookId, bookName));
                break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.read_completed);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        view.findViewById(R.id.read_start_praxis).setOnClickListener(this);
    }
}
