/*
 * Composes a new relay in the template editor with message type "1257", a relay type chosen on
 * SelectRelayTypeFragment, and a visibility checkbox. Type 1 sends only the text. Other types also
 * store a single question, titled with the editor text, as ActivityData JSON in the message.
 * onClick opens the type picker with request code 20000, and onActivityResult takes back the type
 * and question JSON; restoreMessage rebuilds the same state from a saved draft. setRelayType keeps
 * relayType and the type label in step.
 */
package cn.soldalix.architecture.relay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("PublishRelayFragment")
public class PublishRelayFragment  extends TemplateFragment{

    /**
     * Null until the picker returns JSON or a draft with questions is restored; for types other
     * than 1, buildMessage refuses to build without it.
     */
    private QuestionInfo.QuestionItem question;

    /**
     * Boxed, and set to 1 in onActivityCreated, so buildMessage has a value to unbox in its
     * comparisons.
     */
    private Integer relayType;

    private TextView selectTypeView;
    private CheckBox visibleCheckBox;

    public static Intent newIntent(Context context, String groupId,
                                   String groupNumber, String groupName, String groupType) {
        Intent intent = NormalActivity.newIntent(context, PublishRelayFragment.class);
        NormalActivity.putGroupExtras(intent, groupId,groupNumber, groupName, groupType);
        return intent;
    }

    @Override
    protected String getMessageType() {
        return "1257";
    }

    @Override
    protected int getTitleRes() {
        return R.string.new_relay;
    }

    @Override
    protected int getHintRes() {
        return R.string.input_content_please;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_relay_fragment;
    }

    @Override
    protected void restoreMessage(@NonNull Message msg) {
        // Writes to visibleCheckBox and selectTypeView, so it needs onViewCreated to have run.
        if (msg != null) {
            String jsonString = msg.getMsgJson();
            if (StringUtil.isNotEmpty(jsonString)) {
                ActivityData data = ActivityData.parse(jsonString);
                List<QuestionInfo.QuestionItem> questionItems = data.getQuestions();
                if (Utility.isNotEmpty(questionItems)) {
                    question = questionItems.get(0);
                }
            }

            // A draft without a message type falls back to "1"; a stored type that is not numeric
            // makes Integer.valueOf throw.
            String msgType = StringUtil.getOrDefault(msg.getMsgType(), String.valueOf(1));
            setRelayType(Integer.valueOf(msgType));

            // Only a remark of "1" checks the box, matching the "1"/"0" that buildMessage writes.
            visibleCheckBox.setChecked("1".equals(msg.getRemark()));
        }
    }

    private void setRelayType(int relayType) {
        this.relayType = relayType;
        int typeStringId;
        switch (this.relayType) {
            case 1:
                typeStringId = R.string.relay_select_type_synthesize;
                break;
            case 2:
                typeStringId = R.string.relay_select_type_single;
                break;
            case 3:
                typeStringId = R.string.relay_select_type_multiple;
                break;
            // Any value outside 1 to 3, such as the -1 the picker returns when no type box is
            // ticked, shows the multiple-choice label while relayType keeps the raw value.
            default:
                typeStringId = R.string.relay_select_type_multiple;
                break;
        }

        selectTypeView.setText(typeStringId);
    }

    @Override
    protected void setupRecommendCheckbox(View view) {

    }

    @Override
    protected Message buildMessage(boolean isTemp) {
        Message m = super.buildMessage(isTemp);

        if (m != null) {
            int msgRes = R.string.relay_type;
            if (validateInput(relayType, 1, msgRes)) {
                return null;
            }

            // Types other than 1 also need a question; both checks report with the same relay_type
            // message.
            if (1 != relayType && validateInput(question, 1, R.string.relay_type)) {
                return null;
            }

            if (1 != relayType) {
                ActivityData data = new ActivityData();
                List<QuestionInfo.QuestionItem> questions = new ArrayList<>(1);
                questions.add(question);
                // This mutates the shared question object, so the title also rides along in later
                // question.toJson calls, such as when the picker is reopened.
                question.setTitle(textEditor.getText().toString().trim());
                data.setQuestions(questions);

                m.setMsgJson(data.toJson());
            }

            m.setMsgType(String.valueOf(relayType));
            // Visibility is encoded as "1" or "0" in the remark, the form restoreMessage reads
            // back.
            m.setRemark(visibleCheckBox.isChecked() ? "1" : "0");
            return m;
        }

        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Default is type 1 with its label, which also gives relayType a value before buildMessage
        // unboxes it.
        relayType = 1;
        selectTypeView.setText(R.string.relay_select_type_synthesize);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving while the fragment is not added are dropped, since handling them writes
        // to its views.
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 20000:
                if (data != null) {
                    String jsonString = data.getStringExtra("json_string");
                    if (StringUtil.isNotEmpty(jsonString)) {
                        // An empty JSON string keeps the previous question while the type is still
                        // updated; a missing "type" extra counts as 1.
                        this.question = QuestionInfo.QuestionItem.fromJson(jsonString);
                    }

                    setRelayType(data.getIntExtra("type", 1));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectTypeView = UIAction.bindRequiredValueItem(view, R.id.select_relay_item, R.string.relay_type, this, false);
        visibleCheckBox = UIAction.setCheckBoxItem(view, R.id.relay_visible_item, R.string.relay_content_visible, true);
        // Keeps the keyboard hidden on open and resizes the window when it does show.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.select_relay_item) {
            Intent intent = SelectRelayTypeFragment.newIntent(getActivity());

            // Type and question are passed only once a question exists; otherwise the picker
            // starts from its defaults of type 1 and two options.
            if (question != null) {
                intent.putExtra("type", relayType);
                intent.putExtra("json_string", question.toJson());
            }

            startActivityForResult(intent, 20000);
        } else {
            super.onClick(view);
        }
    }

}
