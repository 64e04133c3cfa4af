/*
 * Collects people to add directly to a group, handing the form itself to the DiectAddpersonGroup
 * view and giving it a shared date picker for birthdays. onCreate reads the group and display
 * options from the arguments. onViewCreated wires the title bar, keyboard detector, picker and
 * form, and onActivityCreated then fills the form with any contacts passed in. The picker opens
 * when the form reports a selected person, closes when the soft keyboard appears, and on confirm
 * hands its date to the form. The right title button submits the form, and onSubmitted finishes
 * with an empty result intent.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.LocalContactsManager;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AddPersonView;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.DiectAddpersonGroup;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 直接绑定班级人员
 */
@FragmentName("DirectAddPersonFragment")
public class DirectAddPersonFragment extends BaseFragment implements View.OnClickListener,
        KeyboardCallback, PickerBase.PickerListener,
        DiectAddpersonGroup.GroupActionListener {

    private String groupNumber;
    private String groupName;
    private String groupType;
    private String title;
    /**
     * One picker shared by the whole form; setData hands it to addPersonGroup.
     */
    protected DatePickerBase datePicker;
    private DiectAddpersonGroup addPersonGroup;
    private boolean showPhone;
    private boolean otherGroup;
    /**
     * Contacts passed under "data"; stays null when the key is absent and is handed to the form as
     * it is.
     */
    private ArrayList<LocalContactsManager.ContactEntity> contacts;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.direct_add_person, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so addPersonGroup is already bound; showPhone goes along with
        // the contacts.
        addPersonGroup.addContacts(contacts, showPhone);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Only successful results carrying data for requests 4101 and 4102 go to the form;
        // everything else, cancelled results included, goes to BaseFragment.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 4101 ||
                    requestCode == 4102) {
                addPersonGroup.onActivityResult(requestCode, resultCode, data);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            Activity activity = getActivity();
            activity.onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            addPersonGroup.submit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments there is no group to add to, so finishCurrent is called and the rest
        // of the setup is skipped.
        if (args == null) {
            finishCurrent();
            return;
        }
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        groupType = args.getString("group_type");
        if (args.containsKey("data")) {
            contacts = args.getParcelableArrayList("data");
        }
        if(args.containsKey("title")){
            title = args.getString("title");
        }
        // When the arguments omit these flags, phone fields default to shown and the other-group
        // flag to off.
        showPhone = args.getBoolean("show_phone", true);
        otherGroup = args.getBoolean("EXTR_OTHER_GROUP", false);

        // An empty group number finishes the activity, but the method does not return early here.
        if (StringUtils.isEmpty(groupNumber)) {
            Activity a = getActivity();
            a.finish();
        }
    }

    @Override
    public void onSubmitted() {
        Intent intent = new Intent();
          // Callback from the form; the empty intent carries no data back.
          setResultAndFinish(intent);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        if(!StringUtils.isEmpty(title)){
            UIAction.setTitleText(this, title);
        }else {
            UIAction.setTitleRes(this, R.string.direct_add_group_member_title);
        }
        if (groupName != null) {
            UIAction.setSubTitleText(this, groupName);
        }
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // The root layout reports keyboard changes to this fragment through the KeyboardCallback
        // methods below.
        DetectKeyboardRelativeLayout detectKeyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        detectKeyboardLayout.setCallback(this);

        datePicker = (DatePickerBase) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);

        addPersonGroup = (DiectAddpersonGroup) view.findViewById(R.id.diect_add_person_group);
        addPersonGroup.setData(groupNumber, groupType, groupName,otherGroup, datePicker, this);
        addPersonGroup.setGroupActionListener(this);
    }

    @Override
    public void onLayoutChanged(boolean on, int x, int y, int w, int h) {
    }

    @Override
    public boolean onKeyboardHidden(int keyCode) {
        return false;
    }

    @Override
    public void onKeyboardShown(int width) {
        // The hide is posted to the picker's queue rather than run inline, and it runs only if the
        // picker is still showing at that point.
        datePicker.post(new Runnable() {
            @Override
            public void run() {
                PickerBase db = datePicker;
                if (db != null && db.isPickerShowing()) {
                    db.hidePicker();
                }
            }
        });
    }

    @Override
    public boolean isKeyboardListening() {
        return true;
    }

    @Override
    public void onPersonSelected(AddPersonView apv, int action) {
        datePicker.showPicker();
    }

    @Override
    public void onConfirm() {
        PickerBase db = datePicker;
        if (db == null) {
            return;
        }
        db.hidePicker();
        java.util.Date d = datePicker.getDate();
        addPersonGroup.setBirthDay(d);
    }

    @Override
    public void onCancel() {
        datePicker.hidePicker();
    }
}
