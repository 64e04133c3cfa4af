/*
 * Vertical form that holds a growing list of AddPersonView rows for adding members to a group and
 * submits them together. Rows are created by addContacts or by tapping the add item, and each row
 * reports its clicks back here. Those clicks record currentView and currentIndex, which the
 * pickers, setBirthDay and onActivityResult later use to reach the right row. The parent identity
 * options are requested as soon as the view is built and arrive through onResponse, which also
 * handles the reply to submitPersons. setData has to run before any rows are created or submit is
 * called, because rows copy its values when they are set up and submitPersons uses uiPage without
 * a null check.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.LocalContactsManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Date;

public class DiectAddpersonGroup extends LinearLayout implements AddPersonView.AddPersonListener, View.OnClickListener,OptionPicker.OnOptionSelectedListener
,Response.ResponseListener{

    private LinearLayout rootView;
    private TextView addItemText;
    private View addItem;
    private ArrayList<AddPersonView> personViews;
    private String groupNumber;
    private String memberType;
    private String sourceId;
    /**
     * Passed to every new row in setup; what it controls is decided inside AddPersonView.
     */
    private boolean addFlag;

    private BaseFragment uiPage;
    /**
     * Shared by the birthday and sex flows, so it holds the value from whichever of those rows was
     * clicked last.
     */
    private int currentIndex;
    /**
     * The row that the next picker result, date or activity result will be sent to.
     */
    private AddPersonView currentView;
    private OptionPicker parentIdentityDialog;

    private OptionPicker categoryDialog;
    private ArrayList<CategoryResp.Category> categories;

    private DatePickerBase datePicker;
    private GroupActionListener groupActionListener;
    public DiectAddpersonGroup(Context context) {
        this(context,null);
    }

    public DiectAddpersonGroup(Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);
    }

    public DiectAddpersonGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private AddPersonView createPersonView(boolean first) {
        // Inflated without attaching so that the row is added to rootView only after it has been
        // set up.
        AddPersonView addPersonView = (AddPersonView) LayoutInflater.from(getContext()).inflate(R.layout.add_person_view,rootView,false);
        if(personViews==null)
            personViews = new ArrayList<>();
        personViews.add(addPersonView);
        addPersonView.setListener(this);  //设置该点击监听
        addPersonView.setDatePick(datePicker); //设置选择日期的类
        // The row copies the current setData values, so calling setData later does not change rows
        // that already exist.
        addPersonView.setup(groupNumber,memberType,sourceId,uiPage,first,addFlag); //设置自带的参数
        rootView.addView(addPersonView);
        return addPersonView;
    }

    private void initViews(){
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.direct_add_person_group,this);
        rootView = (LinearLayout) findViewById(R.id.root_view);
        addItemText = (TextView) findViewById(R.id.add_item_text);
        addItem = findViewById(R.id.add_item);
        addItem.setOnClickListener(this);//添加一项
        getParentIdentity(); //获取家长身份选项
    }

    private void showParentIdentityDialog() {
        if (parentIdentityDialog == null) {
            parentIdentityDialog = Utility.createOptionPicker(getContext(), this);
        }
        parentIdentityDialog.show();
    }

    //提交成员
    public void submit(){
        if(personViews==null || personViews.isEmpty())
            return;
        // index only grows after a row builds successfully, so every row is checked as the first
        // one until one succeeds; for rows A (null), B (valid) and C, both A and B get true and C
        // gets false.
        int index = 1;
        ArrayList<UserInfo2> users = new ArrayList<UserInfo2>();
        for(AddPersonView addPersonView:personViews){
            UserInfo2 userInfo2 = addPersonView.buildPersonRequest(index==1);//检查第一个成员
            if(userInfo2==null){
                continue;//跳过执行本次循环体中余下尚未执行的语句，立即进行下一次的循环条件判定
            }
            users.add(userInfo2);
            index++;
        }

        // When no row yields a request, nothing is sent and the keyboard stays open.
        if(users.isEmpty())
            return;
        KeyboardUtils.hideSoftInput(getContext(),this);
        submitPersons(users);//提交成员到后台
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(currentView!=null){
            currentView.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onParentIdentityClick(AddPersonView addPersonView) {
        // If the options have not loaded yet, the user is told that data is loading and the
        // request is sent again instead of opening an empty picker.
        if (categories == null || categories.isEmpty()) {
            ToastUtil.showToast(getContext(), R.string.loading_data);
            getParentIdentity();
            return;
        }

        // The picker is built only once, from the categories loaded at that time, with each list
        // index used as the option id.
        if (categoryDialog == null) {
            categoryDialog = new OptionPicker(getContext());
            categoryDialog.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(OptionPicker dialog, OptionPicker.OptionItem item) {
                    int s = item.getId();
                    // The option id is turned back into a category by its position in the list.
                    CategoryResp.Category category = categories.get(s);
                    currentView.setParentIdentity(category);
                }
            });

            for (int i = 0; i < categories.size(); i++) {
                CategoryResp.Category category = categories.get(i);
                categoryDialog.addItem(i, category.getName());
            }
        }
        // Set before the dialog opens so that the anonymous listener above writes the choice to
        // the row that was tapped.
        currentView = addPersonView;
        categoryDialog.show();
    }

    @Override
    public void onIdentityClick(AddPersonView addPersonView) {
        currentView = addPersonView;//当前的AddPersonView
    }

    @Override
    public void onBirthdayClick(AddPersonView addPersonView, int identity) {
        currentView = addPersonView;
        currentIndex = identity;
        if(groupActionListener!=null){
            // Showing the date picker is left to the outer listener; the chosen date returns
            // through setBirthDay.
            groupActionListener.onPersonSelected(addPersonView, identity);
        }
    }

    @Override
    public void onSexClick(AddPersonView addPersonView, int sex) {
        currentIndex = sex;
        currentView = addPersonView;
        // The sex value is kept in currentIndex, and the option chosen from the picker is applied
        // together with it in onOptionSelected.
        showParentIdentityDialog();
    }

    @Override
    public void onOptionSelected(OptionPicker dialog, OptionPicker.OptionItem optionItem) {
        // Only the picker created with this as its listener is handled here, because
        // categoryDialog has its own listener.
        if(dialog==parentIdentityDialog){
            if(currentView==null)
                return;
            int sexIndex = optionItem.getId();
            currentView.updateChildSex(sexIndex,currentIndex);
        }
    }

    public void setData(String groupNumber,String memberType,String classId,boolean addFlag,DatePickerBase datePicker,BaseFragment uiPage){
        this.sourceId = classId;
        this.memberType = memberType;
        this.groupNumber = groupNumber;
        this.addFlag = addFlag;
        this.uiPage = uiPage;
        this.datePicker = datePicker;
        // For member type "16" only the label changes and the add item keeps the visibility set by
        // the layout; all other types make it visible.
        if("16".equals(this.memberType)){
            addItemText.setText(R.string.add_crm_client_member);
        }else {
            ViewUtil.setVisible(addItem);
            addItemText.setText(R.string.add_person_member);
        }

    }

    protected void submitPersons(ArrayList<UserInfo2> person){
        ClassGroupLogic classGoupLogic = new ClassGroupLogic(getContext().getApplicationContext());
        // The listener is wrapped in WeakRefResponseListener, so the reply arrives in onResponse;
        // the loading dialog opened next is closed there.
        classGoupLogic.addPersons(person,UserInfo.getInstance().getUserId(),new WeakRefResponseListener(this));
        uiPage.showLoadingWithId(R.string.submitting_data, true);
    }

    // 增加组成员联系人（本地）
    public void addContacts(ArrayList<LocalContactsManager.ContactEntity> entities,boolean newContact) {
        boolean first = true;
        // With no contacts, one empty row is created and marked as the first row.
        if (Utility.isEmpty(entities)) {
            createPersonView(true);
        } else {
            for (LocalContactsManager.ContactEntity contactEntity : entities) {
                AddPersonView addPersonView = createPersonView(first);
                addPersonView.bindContact(contactEntity,first,newContact);
                // Only the first contact's row is flagged as first.
                first = false;
            }
        }

    }

    public void setBirthDay(Date date){
        if(currentView!=null){
            // Uses the identity value stored by onBirthdayClick, unless a later sex click has
            // replaced it.
            currentView.onBirthdaySelected(date,currentIndex);
        }
    }

    public void getParentIdentity(){
        CategoryRequestManager categoryRequestManager = new CategoryRequestManager(
                getContext().getApplicationContext());
        categoryRequestManager.getCategoryNewListByType(UserInfo.getInstance()
                .getUserId(), 0L, false, "172", null,new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View view) {
        // 增加组员
        createPersonView(false);
    }

    @Override
    public void onResponse(Response response) {
        int reqId = response.getRequestInfo().getRequestId();
        switch (reqId) {
            // Closes the submitting dialog whatever the result; a reply with code 1 sends a
            // broadcast carrying the group number and then notifies the listener.
            case 2057: {
                uiPage.dismissProgress();
                GroupResp resp = (GroupResp) response.getData();
                if (resp!= null && resp.getCode() == 1 ) {//添加成功
                    Intent intent = new Intent("cn.soldalix.classtree.action.ADD_PERSON");
                    intent.putExtra("group_number", groupNumber);
                    GroupManager.sendBroadcast2(getContext(),intent);
                    if(groupActionListener!=null){
                        groupActionListener.onSubmitted();
                    }
                } else {
                    UIAction.showResponseMessage(uiPage,getContext(), response, 0);
                }
                break;
            }
            case 1280: {
                CategoryResp resp = (CategoryResp) response.getData();
                // Failed or empty replies leave categories as they were, so onParentIdentityClick
                // keeps requesting the list again.
                if(resp==null || resp.getCode()!=1)//数据获取失败
                    return;
                ArrayList<CategoryResp.Category> lengthList = resp.getCategoryList();
                if(lengthList == null || lengthList.isEmpty())//没有获取到角色
                    return;
                categories = lengthList;
                break;
            }
        }
    }

    public void setGroupActionListener(GroupActionListener groupActionListener) {
        this.groupActionListener = groupActionListener;
    }

    public interface GroupActionListener{

        void onSubmitted();

        void onPersonSelected(AddPersonView addPersonView,int identitis);
    }
}
