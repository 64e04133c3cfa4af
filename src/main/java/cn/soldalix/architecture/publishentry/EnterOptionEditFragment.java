/*
 * Edits the name of a single option. createIntent passes a title and the current text, which is
 * null for a new option. OK returns the non-empty name under "text". The delete view, shown only
 * when text was given, returns "IS_DELETED" set to true instead.
 */
package cn.soldalix.architecture.publishentry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("OptionEditDetailFragment")
public class EnterOptionEditFragment extends TitleBarFragment {
    public String title;
    public String text;
    private EditText editText;


    /**
     * A null text means a new option: the field starts empty and delete stays hidden.
     */
    public static final Intent createIntent(Context context,String title,@Nullable String text){
        Intent intent = TitleBarFragment.newNormalIntent(context, EnterOptionEditFragment.class);
        intent.putExtra("title",title);
        intent.putExtra("text",text);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        title = bundle.getString("title");
        text = bundle.getString("text");
    }

    @Override
    protected int popFragment() {
        return R.layout.enter_option_edit_detail_fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(title);
        editText = (EditText) view.findViewById(R.id.edit);
        // nullToEmpty keeps a null argument from appearing in the field.
        editText.setText(StringUtils.nullToEmpty(text));
        UIAction.setRightImageButton(view, R.drawable.ic_ok,this);
        View del = findViewInRoot(R.id.del);
        // Delete only makes sense for an existing option, so it is hidden when no text was passed
        // in.
        del.setVisibility(StringUtils.isNotEmpty(text) ? View.VISIBLE : View.GONE);
        del.setOnClickListener(this);
    }

    @Override
    protected void onRightImageClicked(View v, int id) {
        String optionName = editText.getText().toString();
        // An empty name blocks the result and shows a toast; the screen stays open.
        if(StringUtils.isEmpty(optionName)){
            showShortToast(R.string.please_input_option_name);
            return;
        }
        Intent data = new Intent();
        data.putExtra("text",optionName);
        setResultAndFinish(data);
    }

    @Override
    public void onClick(View v) {
        // Any click other than delete, such as the title bar buttons, goes to the base class.
        if(R.id.del == v.getId()){
            Intent data = new Intent();
            data.putExtra("IS_DELETED",true);
            setResultAndFinish(data);
        }else
        super.onClick(v);
    }
}
