/*
 * Edits one data-collection question, made up of a title and a unit, and returns it to the caller
 * as JSON. When a "json" argument is present, onActivityCreated prefills both fields from it and
 * shows a delete button. The confirm image button validates the fields and returns a question of
 * type "10" with a single option of type "10" that carries the unit. The delete button instead
 * finishes with only "IS_DELETED" set to true. The views bound in onViewCreated must exist before
 * onActivityCreated fills them.
 */
package cn.soldalix.architecture.clock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("ClockDataCollectionFragment")
public class ClockDataCollectionFragment extends TitleBarFragment {

    private EditText titleEdit;
    private EditText unitEdit;

    /**
     * Made visible only in onActivityCreated, and only when an existing question is being edited.
     */
    private Button deleteButton;

    /**
     * Serialized question item to edit; empty or absent means a new question is being created.
     */
    @SimpleAutowire("json")
    String json;

    public static Intent newIntent(Context context,String json){
        return NormalActivityIntents.createIntentWithArgs(context,
                ClockDataCollectionFragment.class,json);
    }
    @Override
    protected int popFragment() {
        // Supplies the layout this screen inflates.
        return R.layout.clock_data_cllection_layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.data_collection);
        titleEdit = (EditText) UIAction.bindRequiredItem(view, R.id.data_title, R.string.questionnaire_title, false);
        unitEdit  = (EditText)UIAction.bindRequiredItem(view, R.id.data_unit, R.string.questionnaire_unit, false);

        deleteButton = view.findViewById(R.id.del_btn);
        // Clicks on the delete button reach onClick below; other ids fall through to the
        // superclass.
        deleteButton.setOnClickListener(this);


        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A delete result carries no question JSON, so the caller has to check IS_DELETED before
        // reading any text result.
        if (id==R.id.del_btn){
            Intent i = new Intent();
            i.putExtra("IS_DELETED",true);
            setResultAndFinish(i);
        }else {
            super.onClick(v);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onViewCreated, so the fields and deleteButton are already bound here.
        if (StringUtils.isNotEmpty(json)) {
            showShortToast2(R.string.edit_update);
            ViewUtil.setVisible(deleteButton);
            QuestionInfo.QuestionItem questionItem = QuestionInfo.QuestionItem.fromJson(json);
            // Unparsable JSON leaves both fields empty, but the delete button has already been
            // shown.
            if (questionItem==null){
                return;
            }
            titleEdit.setText(questionItem.getTitle());
            // Puts the cursor at the end of the prefilled text.
            titleEdit.setSelection(questionItem.getTitle().length());
            // The unit is read from the first option, which is the only option onRightImageClicked
            // writes.
            String unit = questionItem.getOptions().get(0).getUnit();
            unitEdit.setText(unit);
            unitEdit.setSelection(unit.length());

        }
    }

    @Override
    protected void onRightImageClicked(View view, int id) {
        super.onRightImageClicked(view, id);
        // A true result from validateInput stops the save. The title is checked before the unit,
        // so an empty title is reported first.
        if (validateInput(titleEdit.getText().toString(), 0, R.string.questionnaire_title)){
            return;
        }
        if (validateInput(unitEdit.getText().toString(), 0, R.string.questionnaire_unit)){
            return;
        }
        // A fresh item is built rather than the parsed one reused, so fields of an edited item
        // other than title, unit and types are not carried over.
        QuestionInfo.QuestionItem questionItem = new QuestionInfo.QuestionItem();
        List<QuestionInfo.QuestionOption> list  = new ArrayList<QuestionInfo.QuestionOption>();
        questionItem.setOptions(list);
        QuestionInfo.QuestionOption questionOption = new QuestionInfo.QuestionOption();
        questionOption.setType("10");
        questionOption.setUnit(unitEdit.getText().toString());
        list.add(questionOption);
        questionItem.setTitle(titleEdit.getText().toString());
        questionItem.setType("10");
        // Hands the new question's JSON back to the caller as the text result.
        setResultText(questionItem.toJson());

    }
}
