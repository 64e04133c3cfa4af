/*
 * Adds or edits one message field: its key text, whether it is required, and its input type. The
 * required flag and type live in an EnterOptionData that is stored as JSON in the MetaData
 * extension. createIntent sends the MetaData as JSON under "extension_json"; onCreate treats a
 * non-empty mMessageJson as editing and parses the extension, otherwise it starts from an empty
 * EnterOptionData. The type row opens EnterMessageTypeSelectFragment with request code 200, and
 * the returned data replaces optionData through setOptionData. Saving or deleting returns the
 * whole MetaData as JSON under the same "extension_json" key.
 */
package cn.soldalix.architecture.publishentry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.EnterOptionData;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

@FragmentName("PublishEnterMessageSettingFragment")
public class PublishEnterMessageSettingFragment extends TitleBarFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Its annotation key matches the extra written by createIntent; a non-empty value switches the
     * screen to editing mode.
     */
    @SimpleAutowire("extension_json")
    String mMessageJson;
    private TextView typeText;
    private CheckBox requiredCheck;

    private EditText contentEdit;
    private Button deleteButton;
    private boolean isEditing = false;
    private EnterOptionData optionData;
    private MetaData messageData;


    public static Intent createIntent(Context context, MetaData metas) {
        Intent intent = TitleBarFragment.newNormalIntent(context, PublishEnterMessageSettingFragment.class);
        if (metas != null) {
            intent.putExtra("extension_json", metas.toJsonString());
        }
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (StringUtils.isNotEmpty(mMessageJson)) {
            isEditing = true;
            messageData = MetaData.fromJsonString(mMessageJson);
            String ext = messageData.getExtension();
            if (StringUtils.isNotEmpty(ext)) {
                optionData = EnterOptionData.parseJson(ext);
            }
        }
        if (optionData == null) {
            optionData = new EnterOptionData();
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.publish_enter_message_setting;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.del_btn) {
            deleteMessage();
        } else if (id == R.id.title_right_img_btn) {
            saveMessage();
        } else if (id == R.id.message_select_type) {
            startActivityForResult(EnterMessageTypeSelectFragment.createIntent(getActivity(), optionData),200);
        } else {
            super.onClick(v);
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When editing, the title shows the existing key; otherwise a fixed "add" title is used.
        UIAction.setTitleText(this, isEditing ? messageData.getKey() :  getString(R.string.add_message_title));
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        contentEdit = (EditText) findViewInRoot(R.id.title);
        contentEdit.setMaxLines(10);
        contentEdit.setHint(R.string.hint_should);
        View requiredView = findViewInRoot(R.id.message_hint_should);

        TextView requiredCheckText = (TextView) requiredView.findViewById(R.id.key);
        requiredCheckText.setText(R.string.hint_should);
        requiredCheck = (CheckBox) requiredView.findViewById(R.id.chk_is_work_on);
        // The tag is the id that onCheckedChanged switches on to tell which checkbox changed.
        requiredCheck.setTag(R.id.message_hint_should);
        requiredCheck.setOnCheckedChangeListener(this);
        // This default fires the listener and sets optionData.required to "1". A stored value is
        // put back afterwards so the setOptionData call below shows it.
        String storedRequired = optionData.required;
        requiredCheck.setChecked(true);
        // For a new message the stored value is null, so the "1" just written stays and new fields
        // start as required.
        if (storedRequired != null) {
            optionData.required = storedRequired;
        }

        typeText = UIAction.bindRequiredValueItem(view,
                R.id.message_select_type,
                R.string.input_format, this, false);

        deleteButton = (Button) findViewInRoot(R.id.del_btn);

        // Must run after typeText and requiredCheck are bound, since setOptionData writes to both.
        setOptionData(optionData);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isEditing) {
            contentEdit.setText(messageData.getKey());
            deleteButton.setVisibility(View.VISIBLE);
            // Delete is only wired up when editing, which guarantees messageData is non-null in
            // deleteMessage.
            deleteButton.setOnClickListener(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (Activity.RESULT_OK != resultCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 200:{
                // The parcelled copy from the selector replaces optionData wholesale, including
                // its type and options.
                EnterOptionData selectName = data.getParcelableExtra("data");
                setOptionData(selectName);
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag holds an Integer id; only requiredCheck gets this listener, so the tag is always
        // set.
        int id = (int) buttonView.getTag();
        switch (id) {
            case R.id.message_hint_should:
                optionData.required = isChecked ? "1" : "0";
                break;
        }
    }

    private void saveMessage() {
        // A new message gets its MetaData on the first save attempt, even one that fails on empty
        // content.
        if (messageData == null) {
            messageData = new MetaData();
        }
        String content = contentEdit.getText().toString().trim();
        if (StringUtils.isEmpty(content)) {
            showShortToast(R.string.principal_mail_box_content_empty);
            return;
        }


        // Read from the checkbox itself, so the saved flag matches what is on screen whatever the
        // listener wrote earlier.
        String required = requiredCheck.isChecked() ? "1" : "0";
        messageData.setKey(content);
        optionData.required = required;
        // The extension is re-serialized from optionData, so the type and options chosen in the
        // selector are saved with it.
        messageData.setExtension(optionData.toJson());
        returnResult();
    }

    private void deleteMessage() {
        // The "d" flag is set on the existing data and sent back through the same result path as a
        // save.
        messageData.setFlag("d");
        returnResult();
    }

    private void returnResult() {
        Intent data = new Intent();
        data.putExtra("extension_json", messageData.toJsonString());
        setResultAndFinish(data);
    }

    public void setOptionData(EnterOptionData data){
        // Assigned before setChecked so the listener writes the required flag into the new object,
        // not the old one.
        optionData = data;
        // With an empty type, typeText keeps whatever bindRequiredValueItem put there.
        if(StringUtils.isNotEmpty(data.type)){
            typeText.setText(EnterOptionData.getTypeLabel(getActivity(),data.type));
        }
        // If this changes the box, the listener writes "1" or "0" into optionData.required; a null
        // required unchecks the box and becomes "0".
        requiredCheck.setChecked("1".equals(data.required));
    }
}
