/*
 * Lets the user name an approval item and pick its type from a category list; the type with
 * extension "6" also carries a growing list of text options edited inline in the same list.
 * onActivityCreated parses any item passed as JSON under "text", adds the name header and, when
 * editing, a delete footer, shows cached categories and then requests fresh ones, whose reply
 * handleResponse passes to populateOptions. Row clicks update selectedItem and selectedExtensions,
 * which bindItemView uses to check one row, while option rows write their text back into their
 * Category through OptionTextWatcher. submitItem returns the item as JSON; the footer button
 * returns IS_DELETED instead.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp.Category;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.CategoryAdapter2;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("ChooseApprovalItemFragment")
public class ChooseApprovalItemFragment extends BaseListFragment implements CategoryAdapter2.ItemBinder {

    /**
     * The chosen type; when editing it starts as the item parsed from the arguments, and it is
     * what submitItem serializes.
     */
    private  CategoryResp.Category selectedItem;
    /**
     * Holds at most one extension, that of the selected row, since every change clears it first;
     * bindItemView checks the row whose extension equals it.
     */
    private List<String> selectedExtensions;
    private EditText inputView;
    private CategoryAdapter2 adapter;
    /**
     * Options of the item being edited; populateOptions attaches them to the "6" category and
     * appends them as rows.
     */
    private List<CategoryResp.Category> options;
    /**
     * Exists only when an existing item is edited; populateOptions sets it visible once a
     * non-empty category list arrives.
     */
    private View footerView;


    //提交
    private void submitItem() {
        // A blank name after trimming, or no chosen type, shows a toast and keeps the screen open
        // without a result.
        String input = inputView.getText().toString().trim();
        if (StringUtils.isEmpty(input)) {
            showShortToast(R.string.approval_item_add_item_title);
            return;
        }
        if (selectedItem == null) {
            String type = getStringWithArg(R.string.teacher_development_archive_input,
                    R.string.crm_client_info_v1p1_type);
            showShortToast(type);
            return;
        }
        // Options are kept only for the "6" type, so choosing another type does not carry options
        // left from earlier into the result.
        if(!"6".equals(selectedItem.getExtension())){
            selectedItem.options = null;
        }

        //审批项名
        selectedItem.setParentName(input);
        //描述
        selectedItem.setDescription(selectedItem.getName());
        // The result uses the same "text" key that onActivityCreated reads, so passing it back in
        // reopens the screen in edit mode.
        Intent intent = new Intent();
        intent.putExtra("text",selectedItem.toJson());
        setResultAndFinish(intent);

    }


    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped, since populating needs
        // the adapter and resources.
        if(!isAdded()){
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // 1280: category list request
        if (requestId != 1280) {
            super.handleResponse(response);
        } else {
            Object data = response.getData();
            CategoryResp categoryResp=(CategoryResp)data;
            // A null body or a code other than 1 shows the response message and leaves the list as
            // it is, so cached rows stay visible.
            if(data==null || categoryResp.getCode()!=1){
                UIAction.showResponseMessage(this,getActivity(),response,0);
                return;
            }
            populateOptions(categoryResp);
        }
    }

    private void populateOptions(CategoryResp categoryResp){
        List<Category> data=categoryResp.getCategorys();
        // An empty category list leaves the adapter and the footer untouched.
        if(Utility.isNotEmpty((Collection) data)){
            if(Utility.isNotEmpty((Collection) options)){
                for(Category category:data){
                    // Only the first category with extension "6" receives the existing options;
                    // they are also appended after all categories, where rows with an empty
                    // extension are drawn as editable option rows.
                    if("6".equals(category.getExtension())){
                        category.options = options;
                        break;
                    }
                }
                //默认加上范围赋值
                data.addAll(options);
            }
            adapter.setData(data);
            if(footerView!=null){
                footerView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void bindItemView(int position, GridItemViews.AddressViewHolder holder) {
        CategoryResp.Category category=(CategoryResp.Category)adapter.getItem(position);
        holder.titleView.setText(category.getName());
        // Only the row whose extension equals the single recorded one is checked; with nothing
        // recorded the check box is not set here.
        if(Utility.isNotEmpty((Collection) selectedExtensions)){
            holder.checkBox.setChecked(selectedExtensions.get(0).equals(category.getExtension()));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UIAction.setTitleRes(this, R.string.approval_item_add_item);
        UIAction.setRightImageButton(getView(), R.drawable.ic_ok, this);

        Bundle bundle = getArguments();
        String value = bundle.getString("text");

        // Created before parsing so onItemClick and bindItemView can use it even when no item is
        // passed in.
        selectedExtensions = new ArrayList<>();
        if (value != null) {
            selectedItem=Category.fromJson(value);

            if(selectedItem==null){
                return;
            }
            selectedExtensions.add(selectedItem.getExtension());
            options = selectedItem.options;//范围
            if(Utility.isNotEmpty((Collection) options)){
                // Existing options are renumbered 1, 2, 3 in list order; the score is the number
                // shown in each option row's label.
                int i=1;
                for(Category category:options){
                    category.setScore(i);
                    i++;
                }
            }
        }
        //create header views
        buildHeaderViews(value);
        // The header and footer were added above, before the adapter is set below, which older
        // ListView versions require.
        ListView listView = getListView();
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        adapter =new OptionAdapter(getActivity());
        adapter.setItemBinder(this);
        listView.setAdapter(adapter);

        //search approval item
        String filename = CategoryRequestManager.buildFileName(getCurrentUserId(),
                null, null,"156", null, null, null, null);
        // Cached categories for type "156" are shown at once if present; the request below later
        // replaces them through handleResponse.
        CategoryResp body=Utility.readCacheFile(getActivity(), getCurrentUserId(), filename, CategoryResp.class);
        if(body!=null){
            populateOptions(body);
        }
        Map<String,String> datas=new HashMap<>(1);
        datas.put("type","156");
        ensureHandler();
        CategoryRequestManager manger= new CategoryRequestManager(getActivity().getApplicationContext());
        manger.getCategoryNewListByMap(datas, getCurrentUserId(),0L,"156", true, new WeakRefResponseListener(this));

    }

    private void buildHeaderViews(String value) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Reuses a preference row with its key label and arrow hidden, leaving only the edit field
        // for the item name.
        View root=inflater.inflate(R.layout.pref_item_edit_text_a,getListView(),false);
        View key = root.findViewById(R.id.key);
        key.setVisibility(View.GONE);
        View arrow = root.findViewById(R.id.arrow);
        arrow.setVisibility(View.GONE);
        inputView = (EditText) root.findViewById(R.id.value);
        inputView.setGravity(Gravity.LEFT);
        inputView.setTextColor(getResources().getColor(R.color.first_text_color));
        inputView.setHint(R.string.crm_project_name);
        // A non-empty value means an existing item is being edited: its name is prefilled with the
        // cursor at the end, and a delete button is added as a footer.
        if (!StringUtils.isEmpty(value)) {
            inputView.setText(selectedItem.getParentName());
            inputView.setSelection(selectedItem.getParentName().length());
            footerView = inflater.inflate(R.layout.pref_btn, getListView(), false);
            Button button=(Button) footerView.findViewById(R.id.footer);
            button.setText(R.string.delete);
            button.setOnClickListener(this);
            getListView().addFooterView(footerView);
        }
        // The name row and a section divider sit above the categories, so list positions are
        // offset by two; onItemClick reads items through getItemAtPosition, which accounts for the
        // headers.
        getListView().addHeaderView(root);
        View sectionView=inflater.inflate(R.layout.list_section_item,null);
        getListView().addHeaderView(sectionView);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The title's right button submits, the footer button finishes with IS_DELETED set instead
        // of an item, and other ids go to the base class.
        if (id == R.id.title_right_img_btn) {
            submitItem();
        }else if(id==R.id.footer){
            Intent intent = new Intent();
            intent.putExtra("IS_DELETED",true);
            setResultAndFinish(intent);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // Header and footer rows carry no item.
        if(item==null){
            return;
        }
        String extension=((CategoryResp.Category) item).getExtension();
        // Rows with no extension are option rows, so tapping one changes no selection.
        if(StringUtils.isEmpty(extension)){
            return;
        }
        selectedItem = (CategoryResp.Category) item;
        // Picking the "6" type when it is not already selected gives it two blank options scored 1
        // and 2 if it has none; they are inserted directly after its row, found by identity, so a
        // "6" row at index 3 gets options at 4 and 5.
        if("6".equals(extension) && !selectedExtensions.contains(extension)){
            List<Category> datas=adapter.getData();
            if(Utility.isEmpty((Collection) selectedItem.options)){
                for(int i=0;i<datas.size();i++){
                    Category category=datas.get(i);
                    if(category==selectedItem){
                        List<Category> options= CollectionFactory.newList();
                        category.options = options;
                        Category option=new Category();
                        option.score = 1;
                        options.add(option);

                        option=new Category();
                        option.score = 2;
                        options.add(option);

                        datas.addAll(i+1,options);
                        break;
                    }
                }
            }

        }
        // The selection is replaced rather than added to, so at most one row is checked after the
        // refresh.
        selectedExtensions.clear();
        selectedExtensions.add(selectedItem.getExtension());
        adapter.notifyDataSetChanged();
    }


    /**
     * Draws two row kinds: rows with a non-empty extension (type 0) use the base adapter's view,
     * and rows without one (type 1) get an inline option editor.
     */
    public class OptionAdapter extends CategoryAdapter2{

        private final LayoutInflater inflater;
        private final int itemHeight;
        public OptionAdapter(Context mContext) {
            super(mContext);
            inflater = LayoutInflater.from(mContext);
            // The item height doubles as the left margin of option labels, indenting them under
            // their category.
            itemHeight = mContext.getResources().getDimensionPixelSize(R.dimen.notify_list_item_height);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type=getItemViewType(position);
            if(type==0){
                return super.getView(position, convertView, parent);
            }
            // A recycled option row keeps its OptionViewHolder in the view tag, so lookups happen
            // only once per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pref_item_edit_text, getListView(), false);
                convertView.setTag(new OptionViewHolder(convertView));
            }
            Category category=(Category)getItem(position);
            final OptionViewHolder holder = (OptionViewHolder)convertView.getTag();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.keyView.getLayoutParams();
            layoutParams.leftMargin = itemHeight;

            EditText valueView = holder.valueView;
            // On finger lift in any option field, the first "6" category with options is checked;
            // when at most one of its options is still empty, a blank option numbered size+1 is
            // added to that category and to the end of the list. With two options and one filled,
            // valueSize is 1, which is at least 2-1, so a third option appears. Returning false
            // lets the field still take focus and place the cursor.
            valueView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction()==MotionEvent.ACTION_UP){
                        List<Category> source=adapter.getData();
                        if(Utility.isNotEmpty((Collection) source)){
                            Category category1;
                            for(int i=0;i<source.size();i++){
                                 category1 = source.get(i);
                                List<Category> options = category1.options;
                                if(!"6".equals(category1.getExtension()) || !Utility.isNotEmpty((Collection) options)){
                                    continue;
                                }
                                int valueSize = 0;
                                for(Category category:options){
                                    if(StringUtils.isNotEmpty(category.content)){
                                        valueSize=valueSize+1;
                                    }
                                }
                                // all but at most one option filled: append an empty option
                                if(valueSize>=options.size()-1){
                                    Category op=new Category();
                                    op.score = options.size()+1;
                                    source.add(op);
                                    options.add(op);
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                    return false;
                }
            });
            valueView.setTag(R.id.key, position);
            String key;
            // The label shows the option's score, so renumbering in onActivityCreated and the
            // size+1 scores keep labels in sequence.
            key = getString(R.string.answer_options_hint_fmt,category.score);
            holder.keyView.setText(key);
            // The old watcher is removed and the row's Category is tagged before setText, so
            // filling a recycled field never writes this row's text into the previous row's
            // Category; the new watcher is added only afterwards.
            OptionTextWatcher textWatcher = (OptionTextWatcher)holder.valueView.getTag(R.id.value);
            if (textWatcher != null) {
                valueView.removeTextChangedListener(textWatcher);
            }
            valueView.setTag(category);
            valueView.setText(StringUtils.nullToEmpty(category.content));
            textWatcher = new OptionTextWatcher(holder.valueView);
            valueView.addTextChangedListener(textWatcher);
            valueView.setTag(R.id.value, textWatcher);
            return convertView;

        }

        @Override
        public int getItemViewType(int position) {
            Category category=(Category)getItem(position);
            // A position with no item counts as an option row.
            if(category!=null){
                String extension=category.getExtension();
                return StringUtils.isNotEmpty(extension)?0:1;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    public static class OptionTextWatcher extends SimpleTextWatcher{

        EditText editText;
        public OptionTextWatcher(EditText editText){
            this.editText=editText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            if(ViewUtil.isNotNull(editText)){
                Category category=(Category)editText.getTag();
                category.content = s.toString();
            }
        }
    }

    /**
     * Holds the label and edit field of one option row, looked up once when the row is inflated.
     */
    private class OptionViewHolder{

        public TextView keyView;
        public EditText valueView;
        public OptionViewHolder(View view) {
            keyView = (TextView)view.findViewById(R.id.key);
            valueView =(EditText)view.findViewById(R.id.value);
        }
    }

}
