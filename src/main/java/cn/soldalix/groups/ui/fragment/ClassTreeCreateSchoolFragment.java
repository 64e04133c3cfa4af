/*
 * Collects a school's area, name and learning-section categories and submits them as a new school.
 * After the location permission request, the device location fills the area text, and a lookup by
 * district sets the area id. The user can also pick an area and categories on separate screens,
 * which return JSON under "text". The right title button checks all three inputs, sums the
 * category values into a school type and submits. On success the group list is reloaded and either
 * the school's screen or the main screen is opened.
 */
package cn.soldalix.groups.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.location.LocationData;
import cn.soldalix.groups.logic.location.LocationHelper;
import cn.soldalix.groups.logic.location.LocationInfoCallback;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.SchoolInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.regionclass.RegionListLogic;
import cn.soldalix.groups.region.model.RegionData;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.oem.SelectTreeGroupSchoolIdFragment;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("ClassTreeCreateSchoolFragment")
public class ClassTreeCreateSchoolFragment extends TitleBarFragment implements LocationInfoCallback {

    /**
     * 名称
     */
    @SimpleAutowire(value = "name")
    String mName;
    /**
     * Categories returned by the category screen, also passed back to that screen as the current
     * selection.
     */
    private ArrayList<CategoryResp.Category> selectedCategories;
    /**
     * Area to submit, of which only the area id is sent. It can come from the location lookup or
     * from the region picker, whichever finishes last.
     */
    private RegionData.Area selectedArea;
    private TextView areaView;
    private EditText nameEdit;
    private TextView categoryView;
    /**
     * Set only by startLocating and released in onDestroyView.
     */
    private LocationHelper locator;

    public static Intent createIntent(Context context, String name) {
        Intent intent = TitleBarFragment.newNormalIntent(context, ClassTreeCreateSchoolFragment.class);
        ArgumentInjector.injectIntent(intent, ClassTreeCreateSchoolFragment.class, name);
        return intent;
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        // Locating is started even after a denial.
        startLocating();
    }

    @Override
    public void onLocationData(int locationType, LocationData data) {
        // Without a location the area stays unset, so the user must pick one before submitting.
        if (data == null) {
            showShortToast(R.string.get_local_error);
            return;
        }
        String province = data.getProvince();
        String city = data.getCity();
        String district = data.getDistrict();
        // Null parts are dropped. For example, a null district shows only province and city.
        areaView.setText(StringUtils.nullToEmpty(province)
                + StringUtils.nullToEmpty(city)
                + StringUtils.nullToEmpty(district));

        RegionListLogic manager = new RegionListLogic(getActivity().getApplicationContext());
        // The text is shown at once, but selectedArea is set only when this id lookup answers.
        manager.queryAreaId("area", district, "VXiao", getWeakListener());
    }

    @Override
    protected void handleResponse(Response response) {
        int id = response.getRequestInfo().getRequestId();
        // Request id 1795 is handled as the area id lookup. A failure, a null id or an id of 0 is
        // ignored silently and leaves selectedArea as it was.
        if (id == 1795) {
            RegionData regionData = (RegionData) response.getData();
            if (regionData == null || regionData.getCode() != 1) {
                return;
            }
            if (regionData.getAreaId() == null || regionData.getAreaId() == 0) {
                return;
            }

            // A new Area holding only the id. The area text shown comes from the location, not
            // from this object.
            selectedArea = new RegionData.Area();
            selectedArea.setAreaId(regionData.getAreaId());
        } else if (id == 373) {
            dismissProgress();
            GroupResp groupResp = (GroupResp) response.getData();
            if (groupResp == null || groupResp.getCode() != 1) {
                handleError(response);
                return;
            }

            showShortToast(R.string.action_successful);

            GroupManager groupManager = new GroupManager(getAppContext());
            // Reloads the current user's group list, with 0L passed as the second argument.
            groupManager.getGroupList(getCurrentUserId(), 0L, getWeakListener());

            SchoolInfo schoolInfo = groupResp.getSchool();
            Intent intent = null;
            // When a school id comes back, this screen is closed first and the school screen is
            // opened. Otherwise the main screen opens with FLAG_ACTIVITY_CLEAR_TOP.
            if (schoolInfo != null && schoolInfo.getId() != null) {
                getActivity().onBackPressed();
                intent = SelectTreeGroupSchoolIdFragment.createIntent(getActivity(),String.valueOf(schoolInfo.getId()), schoolInfo.getName(), schoolInfo.getOpenType(), true);
            } else {
                intent = MGApp.getInstance().getMainIntent(getActivity(), false);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivity(intent);
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    protected void onRightImageClicked(View v, int id) {
        // Checks run in the order area, name, category, and the first failure shows a toast and
        // stops. The name is checked trimmed but stored as typed.
        if (selectedArea == null) {
            showShortToast(getString(R.string.please_select_fmt, getString(R.string.competition_city)));
            return;
        }
        if (StringUtils.isEmpty(nameEdit.getText().toString().trim())) {
            showShortToast(getString(R.string.please_input_fmt, getString(R.string.class_tree_create_school_name)));
            return;
        }
        if (selectedCategories == null || selectedCategories.isEmpty()) {
            showShortToast(getString(R.string.please_select_fmt, getString(R.string.class_learning_section)));
            return;
        }
        SchoolInfo info = new SchoolInfo();
        info.setAreaId(selectedArea.getAreaId());
        info.setName(nameEdit.getText().toString());
        int type = 0;
        // Category values are numeric strings summed into one school type: values "1", "2" and "4"
        // give 7, which is sent as "7". Empty values are skipped, and a non-numeric value makes
        // Integer.valueOf throw.
        for (CategoryResp.Category category : selectedCategories) {
            if (StringUtils.isEmpty(category.getValue())) {
                continue;
            }
            type += Integer.valueOf(category.getValue());
        }

        // The loading dialog stays open until the 373 reply arrives.
        showLoadingRes(R.string.submitting_data);

        info.setSchoolType(String.valueOf(type));
        GroupManager groupManager = new GroupManager(getAppContext());
        groupManager.addSchool(info, getCurrentUserId(), getWeakListener());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PermissionManager manager = PermissionManager.getInstance();
        // Cancelling the permission request finishes this screen.
        manager.setFinishOnCancel(true);
        manager.requestPermissionsFragment(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.area_item) {
            // Opens the region picker at level "1". The result's "text" extra is parsed into
            // selectedArea, and if parsing yields null the area text is cleared.
            Intent intent = NormalActivity.createRegionIntent(getActivity(), "1", null, getString(R.string.select_province));
            startActivityWithCallback(intent, 4097, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    String jsonInfo = data.getStringExtra("text");
                    if (StringUtils.isEmpty(jsonInfo)) {
                        return;
                    }

                    selectedArea = RegionData.Area.parse(jsonInfo);
                    areaView.setText(selectedArea == null ? "" : StringUtils.nullToEmpty(selectedArea.getArea()));
                }
            });
        } else if (id == R.id.category_item) {
            // The current selection is passed as JSON so the category screen can show it, or an
            // empty string when nothing has been chosen yet.
            String text = "";
            if (selectedCategories != null) {
                CategoryResp resp = new CategoryResp();
                resp.setCategorys(selectedCategories);
                text = resp.toJsonString();
            }
            Intent intent = ClassTreeSchoolCategoryFragment.newIntent(getActivity(), text);
            startActivityWithCallback(intent, 4100, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    String jsonInfo = data.getStringExtra("text");
                    if (StringUtils.isEmpty(jsonInfo)) {
                        return;
                    }
                    CategoryResp resp = CategoryResp.parseJson(jsonInfo);
                    if (resp == null)
                        return;
                    selectedCategories = resp.getCategorys();
                    // An empty returned list clears both the selection and the shown text.
                    if (selectedCategories == null || selectedCategories.isEmpty()) {
                        categoryView.setText("");
                        return;
                    }
                    // Names are joined with "、" and the trailing separator is removed, so A and B
                    // give "A、B".
                    StringBuilder builder = new StringBuilder();
                    for (CategoryResp.Category cat : selectedCategories) {
                        builder.append(cat.getName()).append("、");
                    }
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    categoryView.setText(builder.toString());
                }
            });
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the locator only if startLocating has run.
        if (locator != null) {
            locator.release();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.class_tree_create_school_title);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        areaView = UIAction.bindRightAlignedClickItem(view, R.id.area_item, R.string.competition_city, this);
        areaView.setHint(R.string.hint_should);

        UIAction.setItemKeyText(view, R.id.name_item, R.string.class_tree_create_school_name);
        View v = view.findViewById(R.id.name_item);
        nameEdit = (EditText) v.findViewById(R.id.value);
        nameEdit.setHint(R.string.hint_should);
        // Prefills the name field with the injected mName.
        nameEdit.setText(mName);

        categoryView = UIAction.bindRightAlignedClickItem(view, R.id.category_item, R.string.class_learning_section, this);
        categoryView.setHint(R.string.hint_should);

        // Opens the keyboard on the name field.
        showKeyboard(nameEdit);
    }

    @Override
    protected int popFragment() {
        return R.layout.class_tree_create_school;
    }

    /**
     * 启动定位
     */
    protected void startLocating() {
        // Each call builds a new helper with this fragment as callback, and results arrive in
        // onLocationData.
        locator = new LocationHelper(getActivity(), false, this);
        locator.registerListener();
        locator.start();
    }
}
