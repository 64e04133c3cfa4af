/*
 * Shows the categories that CategoryRequestManager returns for this group and lets the user set an
 * executer on each of them. Tapping a category opens an executer screen from NormalActivity with
 * request code 16386; when that screen returns OK, onActivityResult finds the category by id and
 * writes the returned user name and id into it in place. The arguments read in onCreate feed both
 * the category request and the intent. A centred tip sits above the list as a header that cannot
 * be selected.
 */
package cn.soldalix.groups.ui.demandwork.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.demandwork.adapter.CategoryAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;

@FragmentName("SettingExecuterFragment")
public class SettingExecuterFragment extends BaseFragment
        implements View.OnClickListener,AdapterView.OnItemClickListener{


    /**
     * These four fields come from the arguments in onCreate and are passed to the request and to
     * the executer intent.
     */
    private String gradeName;
    private String groupNumber;
    private String groupId;
    private String withUser;

    protected ProgressBar progressBar;
    protected LinearLayout emptyView;


    private ListView listView;
    private CategoryAdapter adapter;


    private CategoryRequestManager service;



    /**
     * Asks for the category list of groupNumber with withUser; the reply is handled in onResponse.
     */
    private void loadCategories() {
        ensureHandler();
        getService().getAppCategoryList(getCurrentUserId(),groupNumber,withUser,null,false,
                new WeakRefResponseListener(this));
    }


    /**
     * The list view, progress bar and empty view are looked up here because onResponse switches
     * between them.
     */
    private void initViews(View view) {

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        UIAction.setTitleText(this, getString(getTitleResId()));

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);

        listView = (ListView) view.findViewById(R.id.listViewId);
        listView.setOnItemClickListener(this);
        CategoryAdapter adapter = new CategoryAdapter(getActivity());
        this.adapter = adapter;
        listView.setAdapter(adapter);

        addSectionHeader();
    }


    /**
     * Add section header to the listview
     */
    private void addSectionHeader() {
        // Inflating with listView as parent but not attached gives the header the list's layout
        // params.
        final View sectionHeader = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_item, listView, false);

        // Passing false for isSelectable keeps the header from being treated as a selectable list
        // row.
        listView.addHeaderView(sectionHeader, null, false);

        final TextView sectionTxt = (TextView) sectionHeader.findViewById(R.id.section_title);
        sectionTxt.setGravity(Gravity.CENTER);
        sectionTxt.setText(R.string.work_excuter_tips);
    }


    private int getLayoutId() {
        return R.layout.setting_excuter_fragment;
    }

    private CategoryRequestManager getService(){
        if (service == null){
            service = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return service;
    }


    private int getTitleResId() {
        return R.string.group_switch_title;
    }

    /**
     * getArguments is used without a null check, so the fragment must be created with arguments.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        gradeName = b.getString("grade_name");
        b.getString("message_type");
        groupNumber = b.getString("group_number");
        groupId = b.getString("group_id");
        withUser = b.getString("withUser");
    }

    @Nullable
    @Override
    protected View createView(final LayoutInflater inflater, final ViewGroup container,
                     final Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * The categories are requested once the activity exists, because getService needs getActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadCategories();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.title_left_img_btn == id) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Only an OK result with data for request 16386, the code that onItemClick starts, is handled
     * here; every other result goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (Activity.RESULT_OK == resultCode) {
            if (data == null) {
                return;
            }

            switch (requestCode) {
                case 16386:{

                    String userId = data.getStringExtra("userId");
                    String userNanme = data.getStringExtra("userName");
                    String appCategoryId = data.getStringExtra("appCategoryId");
                    if (StringUtils.isEmpty(appCategoryId)){
                        return;
                    }
                    // Long.valueOf throws NumberFormatException if appCategoryId is not a number.
                    long id = Long.valueOf(appCategoryId);
                    // Only the first category with a matching id is updated; the name is replaced
                    // only when it is not empty, but userId is always set, even to null.
                    for (CategoryResp.Category category: adapter.getItems()){
                        if (id == category.getId()){
                            if (!StringUtils.isEmpty(userNanme)){
                                category.setExtension(userNanme);
                            }
                            category.setUserId(userId);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The progress bar is hidden for every reply, including ones passed to the superclass.
     */
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        ViewUtil.hideIfVisible(progressBar);

        Object data = response.getData();
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1314:{
                CategoryResp resp = (CategoryResp) data;
                // Code 1 counts as success; any other code, or a null reply, leaves the list as it
                // was.
                if (resp!=null&&resp.getCode() == 1){
                    ArrayList<CategoryResp.Category > list = resp.getCategoryList();
                    // An empty or missing list shows the empty view and hides the list.
                    if (list == null || list.isEmpty()){
                        ViewUtil.setVisibleIfHidden(emptyView);
                        ViewUtil.hideIfVisible(listView);
                    }else {
                        ViewUtil.setVisibleIfHidden(listView);
                        ViewUtil.hideIfVisible(emptyView);
                        adapter.setData(list);
                        adapter.notifyDataSetChanged();
                    }
                }
            }break;
            default:
                super.onResponse(response);
                break;
        }
    }





    /**
     * getItemAtPosition goes through the list's adapter, which accounts for the header, so no
     * offset is needed here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryResp.Category  category = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (category == null){
            return;
        }
        String userId = category.getExtension();

        // Type 1 is sent when the category has no extension and type 2 when it has one.
        int type = 1;
        if (!StringUtils.isEmpty(userId)){
            type = 2;
        }
        Intent intent = NormalActivity.createExecuterIntent(getActivity(), type,
                String.valueOf(category.getId()), groupId, groupNumber ,gradeName);
        // This request code must match the case in onActivityResult, or the returned executer is
        // ignored.
        startActivityForResult(intent, 16386);
    }
}
