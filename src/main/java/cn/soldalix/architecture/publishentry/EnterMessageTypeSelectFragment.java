/*
 * Lets the user pick one input format for a message field from five fixed type keys, and for the
 * two choice types edit the list of options in a child screen. onCreate reads the EnterOptionData
 * passed by createIntent, and selectedOptions shares its options list. convertItem and
 * onCheckedChanged make the checkboxes act as one choice: each check records selectedType and
 * refreshes the list, so only the matching row stays checked. A tap on a choice row's value opens
 * SelectTypeEditOptionsFragment with request code 200, and onActivityResult stores the returned
 * list. The OK button checks that choice types have options, then returns the updated data under
 * "data".
 */
package cn.soldalix.architecture.publishentry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.EnterOptionData;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;

@FragmentName("EditSelectTypeFragment")
public class EnterMessageTypeSelectFragment extends BaseListFragment<String>
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * The five type keys in display order; onActivityCreated hands this same list to the adapter,
     * so row positions index into it.
     */
    public ArrayList<String> typeList = new ArrayList<>(5);
    /**
     * True only around the setChecked call in convertItem, so a bind never starts another refresh
     * of the list it is binding.
     */
    public boolean bindingChecks;
    private EnterOptionData optionData;
    public String selectedType;
    public ArrayList<String> selectedOptions;


    public EnterMessageTypeSelectFragment() {
        typeList.add("textArea");
        typeList.add("date");
        typeList.add("imageArea");
        typeList.add("select");
        typeList.add("multi_select");
    }

    public static final Intent createIntent(Context context, EnterOptionData optionData){
        Intent intent = TitleBarFragment.newNormalIntent(context,EnterMessageTypeSelectFragment.class);
        intent.putExtra("data",optionData);
        return intent;
    }

    @Override
    protected int getItemLayout(){
        return R.layout.item_select_enter_message;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        optionData = getArguments().getParcelable("data");
        // Aliases the options list inside optionData, so the list shown to the editor and the one
        // returned are the same object until onActivityResult replaces both.
        selectedOptions = optionData.options;

        selectedType = optionData.type;
        if(StringUtils.isEmpty(selectedType)){
            selectedType = "textArea";
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, String item){
        super.convertItem(holder,item);
        // The row's type key is stored on the checkbox so onCheckedChanged can read back which
        // type was checked.
        holder.setTag(R.id.checkbox,item);
        // The listener is attached before setChecked, so a recycled row whose state flips still
        // calls onCheckedChanged. That is harmless because a row is checked only when its item
        // already equals selectedType.
        holder.setOnCheckedChangeListener(R.id.checkbox, this);
        // suppress adapter refresh while the check state is being bound
        bindingChecks = true;
        holder.setChecked(R.id.checkbox, item.equals(selectedType));
        bindingChecks = false;

        holder.setText(R.id.text, EnterOptionData.getTypeLabel(getActivity(), item));

        // Only select and multi_select rows show the arrow and the add prompt; other rows get
        // empty text, though the value view still gets the click listener.
        holder.setVisible(R.id.arrow,isSelectType(item));
        holder.setText(R.id.value,isSelectType(item) ? getString(R.string.click_add_message) : "");
        holder.addOnClickListener(R.id.value);
    }

    @Override
    protected void onRightImageClicked(View v, int id) {
        // For example, type "select" with no options shows a toast and keeps the screen open;
        // "date" passes with any options.
        if (("multi_select".equals(selectedType) || "select".equals(selectedType))
                && Utility.isEmpty(selectedOptions)){
            showShortToast(R.string.at_least_have_a_option);
            return;
        }
        // Only the type is written here; the options were already stored into optionData when the
        // editor returned.
        optionData.type = selectedType;
        Intent intent = new Intent();
        intent.putExtra("data",optionData);
        setResultAndFinish(intent);
    }

    public boolean isSelectType(String type){
        return "multi_select".equals(type) || "select".equals(type);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter.setNewData(typeList);
        showShortToast2(R.string.input_format);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results may arrive after the fragment is detached, when getString or the adapter are no
        // longer usable.
        if (!isAdded()) {
            return;
        }
        if (Activity.RESULT_OK != resultCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode){
            case 200:{
                // Both the field and optionData.options now point to the returned list, which is
                // shared by select and multi_select.
                selectedOptions = data.getStringArrayListExtra("datas");
                optionData.options = selectedOptions;
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking is ignored, so selectedType keeps its value and the refresh below re-checks
        // that row; the user cannot leave no type selected.
        if(isChecked){
            selectedType = (String) buttonView.getTag();
        }
        if(!bindingChecks) {
            // Rebinding every row unchecks the previous choice, because convertItem checks only
            // the row equal to selectedType.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemChildClick(adapter, view, position);
        String item = this.adapter.getItem(position);
        if(isSelectType(item)) {
            // Request code 200 matches the case in onActivityResult; the current options and the
            // tapped type's label are passed to the editor.
            startActivityForResult(SelectTypeEditOptionsFragment.newIntent(getActivity(), selectedOptions, EnterOptionData.getTypeLabel(getActivity(),item)), 200);
        }
    }
}
