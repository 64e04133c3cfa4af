/*
 * An image picker for recordings that caps the selection at 20 and passes the chosen images on to
 * a follow-up screen, not straight back to the caller. That screen runs under request code 2, and
 * its OK result becomes this screen's result. finishActivity relabels the next-step button with
 * the current count.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 录播照片选择
 */
@FragmentName(value = "SelectImagesForRecordingFragment")
public class RecordingImageSelectFragment extends SelectImagesFragment {

    @Override
    protected void submitSelectedImages(ArrayList<String> selectedList) {
        // Passes this fragment's arguments and the selection to the next screen and waits on
        // request code 2.
        startActivityForResult(NormalActivity.recordingImagesIntent(getActivity(), getArguments(), selectedList), 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 2:
                // The next screen's result data is forwarded unchanged as this screen's result.
                setResultAndFinish(data);
                break;
            case 1:
                // Marks the returned data as not completed before the parent class handles code 1.
                data.putExtra("completed", false);
                // continues with the default handling
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same 20 appears in the button label built by finishActivity.
        setMaxCount(20);//录播限制20
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.select_images_for_recording_title);
        UIAction.setRightTitleButton(view, R.string.next_step, this);
    }

    @Override
    protected void finishActivity() {
        // The list from popFragment decides the label: with 3 images selected it reads the
        // limited-count text for 3 of 20, and with none it falls back to the plain next-step text.
        ArrayList<String> selected = popFragment();
        if (selected != null && !selected.isEmpty()) {
            okButton.setText(getString(R.string.next_step_with_limited_count, selected.size(), 20));
        } else {
            okButton.setText(getString(R.string.next_step));
        }
    }
}
