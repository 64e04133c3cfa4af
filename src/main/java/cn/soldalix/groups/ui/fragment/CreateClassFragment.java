/*
 * Builds a class the way the shared group-creation form does, but sends the entered name and cover
 * URL to ApplyJoinClass instead of submitting them itself, and passes that screen's result back.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;

import cn.soldalix.groups.R;
import cn.soldalix.groups.extend.school.ui.ApplyJoinClass;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("CreateClassFragment")
public class CreateClassFragment extends CreateGroupBaseFragment {

    @Override
    protected void submitForm(String name, String coverUrl) {
        // Request code 4 is matched in onActivityResult.
        startActivityForResult(ApplyJoinClass.createIntent(getActivity(), name, coverUrl), 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Only RESULT_OK for request 4 finishes this screen with the returned data; every other
        // result goes to the base class.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 4:
                        setResultAndFinish(data);
                        break;
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected CharSequence getNameLabel() {
        return getString(R.string.create_group_hint_class_name);
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.create_group_class_title);
    }
}
