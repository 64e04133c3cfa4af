/*
 * Shows and edits the settings of one screen category: a header of setting rows above a list of
 * the category's apps, each app with an on/off check box. onActivityCreated asks for the
 * category's settings, and the 17155 reply is cached in settings, fills the list and is bound to
 * the header by bindSettings. Every check box change goes through onCheckedChanged. That method
 * writes the new value into the cached objects in place and sends either an app update or a
 * category-sets update. If a 17159 or 17160 update fails, the last toggled box is flipped back.
 * Rows that open other screens come back through onActivityResult with request codes 1 to 4, which
 * either reload everything or patch the cache.
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.VScreenCategorySetsResp;
import cn.soldalix.groups.logic.transport.data.VScreenCategorySetsResp.SchoolScreenApp;
import cn.soldalix.groups.logic.transport.data.VScreenSpacesResp.Category;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;

/**
 * 类别设置
 */
@FragmentName("VSreenCategorySettingFragment")
public class VSreenCategorySettingFragment extends KvRecycleViewFragment<SchoolScreenApp> implements CompoundButton.OnCheckedChangeListener {

    /**
     * Filled from the "data" extra that start() puts in. When it is null nothing is loaded, so
     * settings stays null and the header boxes never get their listeners.
     */
    @SimpleAutowire("data")
    private Category mCategory;
    private TerminalRequests requestService;
    /**
     * This holds the last 17155 reply. The check box handlers and the result handlers change its
     * members in place, and those same objects are what the update requests send.
     */
    private VScreenCategorySetsResp settings;
    protected LinearLayout templetItem;
    protected LinearLayout modelManagerItem;
    protected LinearLayout brightItem;
    protected LinearLayout shutDownItem;
    protected LinearLayout voiceBroadcastItem;
    protected CheckBox voiceBroadcastCheckBox;
    protected CheckBox faceRecognitionCheckBox;
    protected LinearLayout attendanceCaptureItem;
    protected CheckBox attendanceCaptureCheckBox;
    protected LinearLayout faceRecognitionItem;
    private CheckBox imCheckBox;

    /**
     * Set on every onCheckedChanged call, including reverts, so a failed update can flip back the
     * box the user touched last.
     */
    private CompoundButton lastCheckedButton;

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_with_check_arrow;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, SchoolScreenApp item) {
        super.convertItem(holder, item);
        CheckBox checkBox = holder.getView(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(null);
        // The listener is removed before setChecked so that binding a recycled row does not fire
        // onCheckedChanged and send an update. The tag carries the row's app to onCheckedChanged.
        checkBox.setChecked("1".equals(item.getStatus()));
        checkBox.setTag(item);
        checkBox.setOnCheckedChangeListener(this);

        holder.setText(R.id.key, item.getAppName());
        Integer frame = item.getFrame();
        // For example, a frame of null or 0 shows the plain play text, while a frame of 5 shows
        // the text_frame string formatted with 5.
        holder.setText(R.id.value,frame == null || frame == 0 ? AppResources.getString(R.string.text_play) : AppResources.getFormattedString(R.string.text_frame,frame));
    }

    @Override
    protected void onRequestResponse(Response response) {
        // A reply can arrive after the fragment is detached, and it is dropped then.
        if (!isAdded()) {
            return;
        }


        int requestId = response.getRequestInfo().getRequestId();
        BaseResp result = (BaseResp) response.getData();
        // Only code 1 counts as success. A null reply or any other code dismisses the progress and
        // ends here.
        if (result == null || result.getCode() != 1) {
            dismissProgress();
            // When 17159 or 17160 fails, the last toggled box is flipped back. The R.id.none tag marks
            // that flip, so onCheckedChanged clears the tag, restores the cached value and sends nothing.
            if (requestId==17159 || requestId==17160){
                ToastUtils.showToast(getActivity(), R.string.text_update_fail);
                if (lastCheckedButton!=null) {
                    lastCheckedButton.setTag(R.id.none, true);
                    // Example: the voice box goes from off to on and the update fails. The tag is
                    // set, and toggle() turns the box off again. onCheckedChanged then sees the
                    // tag, writes "0" back into the cache and sends nothing.
                    lastCheckedButton.toggle();
                }
            }else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
            return;
        }
        switch (requestId) {
            case 17159:
            {
                dismissProgress();
                ToastUtils.showToast(getActivity(), R.string.text_update_success);
            }
            break;
            case 17155:{
                dismissProgress();
                settings = (VScreenCategorySetsResp) result;
                // If the server has no sets for this category, an empty one keyed by the category
                // id and group id is made. This gives the bright and shut-down rows something to
                // open and the header boxes something to write into.
                if (settings.getVscreenSets()==null && mCategory != null){
                    VScreenCategorySetsResp.VscreenSets sets = new VScreenCategorySetsResp.VscreenSets();
                    sets.setCategoryId(mCategory.getId());
                    sets.setGroupId(mCategory.getGroupId());
                    settings.setVscreenSets(sets);
                }
                adapter.setNewData(settings.getSchoolScreenApps());
                // The header is bound after the list so that the template text and the box states
                // reflect this reply.
                bindSettings(settings);
            }
            break;
            case 17160:
            {
                dismissProgress();
                ToastUtils.showToast(getActivity(), R.string.text_update_success);
                VScreenCategorySetsResp response1 = (VScreenCategorySetsResp) result;
                ArrayList<SchoolScreenApp> newSaApps = response1.getSchoolScreenApps();
                if (settings != null && Utility.isNotEmpty(newSaApps)
                        && Utility.isNotEmpty(settings.getSchoolScreenApps())) {
                    // Only the first app in the reply is used. indexOf relies on
                    // SchoolScreenApp.equals, and when it returns -1 the cache is left unchanged.
                    SchoolScreenApp app = newSaApps.get(0);
                    int index = settings.getSchoolScreenApps().indexOf(app);
                    if (index!=-1){
                        settings.getSchoolScreenApps().set(index,app);
                    }
                }
            }
            break;
            default:
                super.onRequestResponse(response);
                break;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mCategory == null) {
            return;
        }
        showShortToast(mCategory.getName());
        requestService = new TerminalRequests(getActivity().getApplicationContext());
        // requestService must exist before loadData runs, so it is created first.
        loadData();
    }

    private void loadData() {
        ensureHandler();
        // The progress shown here is dismissed in onRequestResponse on both the success path and
        // the failure path.
        showLoadingRes(R.string.loading_data);
        requestService.getVScreenCategorySets(mCategory.getSchoolId(), mCategory.getId(), new WeakRefResponseListener(this));
    }

    /**
     * This is started without a result, so the caller gets nothing back when this screen closes.
     */
    public static void start(Fragment fragment, Category category) {
        Activity activity = fragment.getActivity();
        Intent intent = TitleBarFragment.newNormalIntent(activity, VSreenCategorySettingFragment.class);
        intent.putExtra("data", category);
        activity.startActivity(intent);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header is inflated against recyclerView for its layout params but is not attached
        // there, because the adapter adds it as a header that scrolls with the list.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.frament_vscreen_category_setting_header,recyclerView,false);
        adapter.addHeaderView(header);
        bindItems(header);

    }

    /**
     * Every row sends its clicks to onClick. The check boxes are only looked up here; their change
     * listeners are bound later by bindSettings, after their states are set.
     */
    private void bindItems(View view) {
        templetItem = (LinearLayout) view.findViewById(R.id.item_school_templet);
        templetItem.setOnClickListener(this);

        modelManagerItem = (LinearLayout) view.findViewById(R.id.item_model_manager);
        modelManagerItem.setOnClickListener(this);

        brightItem = (LinearLayout) view.findViewById(R.id.item_bright);
        brightItem.setOnClickListener(this);

        shutDownItem = (LinearLayout) view.findViewById(R.id.item_shut_down);
        shutDownItem.setOnClickListener(this);

        voiceBroadcastItem = (LinearLayout) view.findViewById(R.id.item_voice_broadcast);
        voiceBroadcastCheckBox = (CheckBox) voiceBroadcastItem.findViewById(R.id.voice_broadcast_check_box);
        voiceBroadcastItem.setOnClickListener(this);

        attendanceCaptureItem = (LinearLayout) view.findViewById(R.id.item_attendance_capture);
        attendanceCaptureCheckBox = (CheckBox)attendanceCaptureItem.findViewById(R.id.attendance_capture_check_box);
        attendanceCaptureItem.setOnClickListener(this);

        faceRecognitionItem = (LinearLayout) view.findViewById(R.id.item_face_recognition);
        faceRecognitionCheckBox =(CheckBox) faceRecognitionItem.findViewById(R.id.face_recognition_check_box);
        faceRecognitionItem.setOnClickListener(this);

        imItem = (LinearLayout) view.findViewById(R.id.item_im);
        imCheckBox = (CheckBox) imItem.findViewById(R.id.im_check_box);
        imItem.setOnClickListener(this);

         appSortItem = (LinearLayout) view.findViewById(R.id.item_app_sort);
        appSortItem.setOnClickListener(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results go to the superclass and leave the cache as it is.
        if (Activity.RESULT_OK != resultCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // Code 1 comes from the template picker chain and code 2 from the app sort screen;
            // both reload all settings from the server.
            case 1:
            case 2:
                loadData();
                break;
            // Code 3 comes from the bright and shut-down screens, and the edited sets object they
            // return replaces the cached one.
            case 3:
                if (data!=null&&settings!=null){
                    VScreenCategorySetsResp.VscreenSets sets = (VScreenCategorySetsResp.VscreenSets) data.getSerializableExtra("data");
                    settings.setVscreenSets(sets);
                }
                break;
            case 4:
                if (data!=null&&settings!=null){
                    SchoolScreenApp app = (SchoolScreenApp) data.getSerializableExtra("data");
                    // selectedPosition is the list position that onItemClick stored before it
                    // opened the app settings screen with code 4.
                    settings.getSchoolScreenApps().set(selectedPosition,app);
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Only the four header boxes are bound here. App row boxes get their listener in convertItem.
     */
    private void bindCheckListeners() {

        faceRecognitionCheckBox.setOnCheckedChangeListener(this);

        voiceBroadcastCheckBox.setOnCheckedChangeListener(this);

        attendanceCaptureCheckBox.setOnCheckedChangeListener(this);

        imCheckBox.setOnCheckedChangeListener(this);


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item_school_templet) {
            if (settings!=null) {
                VSreenCategoryTempetSettingsFragment.startSelect(this, 1,settings.getSchoolTemplet());
            }

        } else if (id == R.id.item_bright) {
            if (settings!=null) {
                VScreenCategorySetsResp.VscreenSets sets = settings.getVscreenSets();
                if (sets!=null) {
                    VScreenBrightSettingsFragment.openForResult(this,settings.getDefaultPeriods(), sets, 3);
                }
            }
        } else if (id == R.id.item_shut_down) {
            if (settings!=null) {
                VScreenCategorySetsResp.VscreenSets sets = settings.getVscreenSets();
                if (sets!=null) {
                    VScreenShutDownSettingsFragment.openForResult(this,settings.getDefaultPeriods(), sets, 3);
                }
            }
        } else if (id == R.id.item_voice_broadcast) {
            // A row tap toggles its box, and once bindSettings has run that toggle fires
            // onCheckedChanged and sends an update.
            toggleCheckBox(voiceBroadcastCheckBox);
        } else if (id == R.id.item_attendance_capture) {
            toggleCheckBox(attendanceCaptureCheckBox);
        } else if (id == R.id.item_face_recognition) {
            toggleCheckBox(faceRecognitionCheckBox);
        } else if (id == R.id.item_app_sort) {
            if (settings!=null) {
                ArrayList<SchoolScreenApp> apps = new ArrayList<>();
                ArrayList<SchoolScreenApp> schoolScreenApps = settings.getSchoolScreenApps();
                if (Utility.isNotEmpty(schoolScreenApps)){
                    // Only apps whose status is "1" (box on) are passed to the sort screen. A null
                    // or empty app list passes an empty list.
                    for (SchoolScreenApp app : schoolScreenApps) {
                        if ("1".equals(app.getStatus())){
                            apps.add(app);
                        }
                    }
                }
                VScreenAppSortFragment.start(this, 2, apps);
            }
        } else if (id == R.id.item_model_manager) {
            if (mCategory!=null) {
                VSreenModelManagerFragment.start(getActivity(), mCategory);
            }
        } else if (id == R.id.item_im) {
            imCheckBox.toggle();
        } else {
            super.onClick(v);
        }
    }

    private void toggleCheckBox(CheckBox checkBox) {
        checkBox.toggle();
    }


    /**
     * The template row shows the template description, or an empty text when the description is
     * null.
     */
    private void bindSettings(VScreenCategorySetsResp settings) {
        if (settings == null) {
            return;
        }
        VScreenCategorySetsResp.SchoolTemplet schoolTemplet = settings.getSchoolTemplet();
        if (schoolTemplet != null) {
            TextView tv = (TextView) templetItem.findViewById(R.id.value);
            tv.setText(StringUtils.orEmpty(schoolTemplet.getDescription()));
        }
        VScreenCategorySetsResp.VscreenSets vscreenSets = settings.getVscreenSets();
        if (vscreenSets != null) {
            // States are "1" for on and anything else for off. The listeners are removed first and
            // bound again after the states are set.
            voiceBroadcastCheckBox.setOnCheckedChangeListener(null);
            attendanceCaptureCheckBox.setOnCheckedChangeListener(null);
            faceRecognitionCheckBox.setOnCheckedChangeListener(null);
            imCheckBox.setOnCheckedChangeListener(null);
            voiceBroadcastCheckBox.setChecked("1".equals(vscreenSets.getVoiceBroadcast()));
            attendanceCaptureCheckBox.setChecked("1".equals(vscreenSets.getAttendanceTakePhoto()));
            faceRecognitionCheckBox.setChecked("1".equals(vscreenSets.getFaceDetectState()));
            imCheckBox.setChecked("1".equals(vscreenSets.imMsg));
            bindCheckListeners();
        }
    }

    /**
     * appSortItem and imItem are found in bindItems. selectedPosition is the last app row tapped
     * in onItemClick.
     */
    protected LinearLayout appSortItem;
    private LinearLayout imItem;
    private int selectedPosition;


    /**
     * This runs for user toggles and for reverts alike. The cached field for the box is updated
     * either way, and a request is sent only when the change was not a revert.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        lastCheckedButton=buttonView;
        Object tag = buttonView.getTag(R.id.none);
        // The R.id.none tag is only set by the failure path in onRequestResponse. It is cleared at
        // once so that the user's next toggle is sent normally.
        boolean revert = tag != null;
        if (revert){
            buttonView.setTag(R.id.none,null);
        }
        if (settings == null) {
            return;
        }
        if (!revert) {
            // No progress is shown for a revert, because the failure path already dismissed it.
            showLoadingRes(R.string.submitting_data);
        }
        // The request carries only the changed part: the whole cached sets object for header
        // boxes, or a one-item app list for an app box.
        VScreenCategorySetsResp request = new VScreenCategorySetsResp();
        VScreenCategorySetsResp.VscreenSets vscreenSets = settings.getVscreenSets();
        int i = buttonView.getId();
        if (i == R.id.voice_broadcast_check_box) {
            if (vscreenSets != null) {
                vscreenSets.setVoiceBroadcast(isChecked ? "1" : "0");

                request.setVscreenSets(vscreenSets);
            }
        } else if (i == R.id.attendance_capture_check_box) {
            if (vscreenSets != null) {
                vscreenSets.setAttendanceTakePhoto(isChecked ? "1" : "0");
                request.setVscreenSets(vscreenSets);
            }
        } else if (i == R.id.face_recognition_check_box) {
            if (vscreenSets != null) {
                vscreenSets.setFaceDetectState(isChecked ? "1" : "0");
                request.setVscreenSets(vscreenSets);
            }
        } else if (i == R.id.checkbox) {
            tag = buttonView.getTag();
            if (tag != null && tag instanceof SchoolScreenApp) {
                SchoolScreenApp app = (SchoolScreenApp) tag;
                // App status uses "1" for on and "d" for off, while the header flags use "1" and
                // "0".
                app.setStatus(isChecked ? "1" : "d");
                ArrayList<SchoolScreenApp> apps = new ArrayList<>();
                apps.add(app);
                request.setSchoolScreenApps(apps);
            }
            // A revert still restores the app's status above, so the cache matches the box again.
            if (revert) {
                return;
            }
            requestService.modifyVScreenApp(request, new WeakRefResponseListener(this));
            return;
        } else if (i == R.id.im_check_box) {
            // Unlike the other header boxes, this branch writes into vscreenSets without a null
            // check.
            vscreenSets.imMsg = isChecked ? "1" : "0";
            request.setVscreenSets(vscreenSets);
        }
        if (revert) {
            return;
        }
        // The whole sets object is sent, so every header flag goes out with its current cached
        // value.
        requestService.modifyVScreenCategorySets(request, new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        selectedPosition = position;
        // Opens the tapped app's settings for result code 4, passing the category's default
        // periods.
        VScreenAppSettingsFragment.start(this,4,this.adapter.getData().get(position),settings.getDefaultPeriods());
    }
}
