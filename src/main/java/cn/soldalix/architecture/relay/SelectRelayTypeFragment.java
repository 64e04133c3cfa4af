/*
 * Lets the user pick a relay type and edit the options of its single question, then returns both
 * to the caller. Header checkboxes choose between type 1 and a choice type, and a third box makes
 * that choice multiple (3) instead of single (2). Below them, each option has one editable row,
 * and a footer adds empty options. Text typed in a row is written straight into its option through
 * OptionTextWatcher. On confirm, empty options are removed and the question JSON and type are
 * returned as "json_string" and "type".
 */
package cn.soldalix.architecture.relay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@FragmentName("SelectRelayTypeFragment")
public class SelectRelayTypeFragment extends BaseListFragment<QuestionInfo.QuestionOption> implements CompoundButton.OnCheckedChangeListener {

    private QuestionInfo.QuestionItem question;
    /**
     * The same list object the question holds, whether built by initDefaultOptions or taken from
     * the incoming question.
     */
    List<QuestionInfo.QuestionOption> options;
    /**
     * Type handed in by the caller, default 1; used only to preset the checkboxes.
     */
    private int relayType;

    private View headerView;
    private CheckBox synthesizeTypeCheck;
    private CheckBox selectTypeCheck;
    private CheckBox optionSelectCheck;

    public static final Intent newIntent(Context context) {
        return TitleBarFragment.newNormalIntent(context, SelectRelayTypeFragment.class);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_edit;
    }

    /**
     * Default question with two options, used when the caller sends no question JSON.
     */
    public void initDefaultOptions() {
        question = new QuestionInfo.QuestionItem();
        options = new ArrayList<QuestionInfo.QuestionOption>();
        question.setOptions(options);
        options.add(new QuestionInfo.QuestionOption(getString(R.string.join)));
        options.add(new QuestionInfo.QuestionOption(getString(R.string.un_join)));
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, QuestionInfo.QuestionOption item) {
        super.convertItem(helper, item);
        EditText edit = (EditText) helper.getView(R.id.edit);

        edit.setHint(R.string.hint_optional);
        edit.setTextColor(getActivity().getResources().getColor(R.color.second_text_color));
        // Rows are recycled, so each EditText keeps a single watcher in its tag and only points it
        // at the newly bound option; adding one per bind would write a row's text into several
        // options.
        OptionTextWatcher watcher = (OptionTextWatcher) edit.getTag();
        if (watcher == null) {
            watcher = new OptionTextWatcher();
            edit.addTextChangedListener(watcher);
            edit.setTag(watcher);
        }
        // The option is assigned before setText, so the echo from setText writes this row's own
        // text back to it unchanged.
        watcher.setOption(item);
        edit.setText(StringUtil.nullToEmpty(item.getContent()));
    }

    @Override
    protected void onRightImageClicked(View view, int id) {
        super.onRightImageClicked(view, id);

        Intent data = new Intent();

        // Options with empty content are removed in place, e.g. ["Join", "", "Maybe"] leaves
        // ["Join", "Maybe"], before the question is serialized.
        Iterator<QuestionInfo.QuestionOption> iterator = options.iterator();
        while (iterator.hasNext()) {
            QuestionInfo.QuestionOption option = iterator.next();
            if (StringUtil.isEmpty(option.getContent())) {
                iterator.remove();
            }
        }

        data.putExtra("json_string", question.toJson());
        // Stays -1 when neither type box is checked.
        int type  = -1;
        if (synthesizeTypeCheck.isChecked()) {
            type = 1;
        } else if (selectTypeCheck.isChecked()) {
            // The option-select box counts only when the select type is checked.
            type = optionSelectCheck.isChecked() ? 3 : 2;
        }

        data.putExtra("type", type);

        setResultAndFinish(data);
    }

    /**
     * Checking one type box unchecks the other, but unchecking one does not check the other, so
     * both can end up unchecked.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.synthesize_type:
                if (!isChecked) {
                    return;
                }
                selectTypeCheck.setChecked(false);
                break;

            case R.id.select_type:
                if (!isChecked) {
                    return;
                }
                synthesizeTypeCheck.setChecked(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        String jsonString = arguments.getString("json_string");
        // A missing type defaults to 1.
        relayType = arguments.getInt("type", 1);

        if (StringUtil.isNotEmpty(jsonString)) {
            question = QuestionInfo.QuestionItem.fromJson(jsonString);
            options = question.getOptions();
        } else {
            initDefaultOptions();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerView = addHeader(R.layout.select_relay_type_header);
        synthesizeTypeCheck = (CheckBox) headerView.findViewById(R.id.synthesize_type);
        selectTypeCheck     = (CheckBox) headerView.findViewById(R.id.select_type);
        optionSelectCheck   = (CheckBox) headerView.findViewById(R.id.option_select_type);

        // Listeners are attached before the boxes are preset, so the presets also go through the
        // exclusivity rule.
        synthesizeTypeCheck.setOnCheckedChangeListener(this);
        selectTypeCheck.setOnCheckedChangeListener(this);

        // A type other than 1, 2 or 3 leaves every box unchecked.
        switch (relayType) {
            case 1:
                synthesizeTypeCheck.setChecked(true);
                break;
            case 2:
                selectTypeCheck.setChecked(true);
                optionSelectCheck.setChecked(false);
                break;
            case 3:
                selectTypeCheck.setChecked(true);
                optionSelectCheck.setChecked(true);
                break;
        }

        View addFooterView = addFooter(R.layout.pref_item);
        addFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New options start empty and are dropped on confirm unless text is typed into
                // them.
                adapter.addData(new QuestionInfo.QuestionOption());
            }
        });
        ((TextView) addFooterView.findViewById(R.id.key)).setText(R.string.new_option);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        getAdapter().setNewData(question.getOptions());
        showShortToast2(R.string.relay_type);
    }

    public static class OptionTextWatcher implements TextWatcher {

        QuestionInfo.QuestionOption option;

        public void setOption(QuestionInfo.QuestionOption option) {
            this.option = option;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Ignores edits made before the watcher has been given an option.
            if (option != null) {
                option.setContent(s.toString());
            }
        }
    }
}
