/*
 * Edits the badge image and motto shown on virtual screens, for a school or a group.
 * CommCheck.isTypeTwo(mGroupType) chooses the group or school label text. onActivityCreated loads
 * the current Visualize, and onResponse fills the badge and motto from it. Tapping the badge opens
 * an ImagePicker sheet, and an uploaded path replaces the logo. "Next step" copies the motto into
 * visualize and opens the preview with request code 22; a RESULT_OK from the preview finishes this
 * screen too.
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.VisualResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

import java.util.List;

@FragmentName("SchoolMottoAndBadgeFragment")
public class SchoolMottoAndBadgeFragment extends TitleBarFragment implements View.OnClickListener, ImagePicker.PickCallback,
        ImagePicker.ResultCallback {
    @SimpleAutowire("group_id")
    private String mGroupId;
    @SimpleAutowire("group_type")
    private String mGroupType;

    protected ImageView avatarView;

    protected LinearLayout userAvatarLayout;

    protected EditText mottoEditText;

    private TerminalRequests apiClient;

    private ImagePicker avatarUploader;

    /**
     * Null until the load response arrives. Before then a picked logo is not stored, the motto is
     * not saved, and the preview receives null.
     */
    private VisualResp.Visualize visualize;

    private void loadData() {
        showLoadingRes(R.string.loading_data);
        apiClient.getVisualize(mGroupId, new WeakRefResponseListener(this));
    }


    public static void start(Context context, String groupId, String groupType) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SchoolMottoAndBadgeFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_type", groupType);
        context.startActivity(intent);

    }

    /**
     * Created on first use with this fragment as every callback; onDestroyView clears it, so a new
     * picker is built if the view returns.
     */
    private ImagePicker getAvatarUploader() {
        if (avatarUploader == null) {
            avatarUploader = new ImagePicker(getActivity(), this, this, this);
        }
        return avatarUploader;
    }

    @Override
    public void onPicked(ImagePicker imagePicker, String path) {
        // Passes the chosen path to checkImage with the uploading message; the upload outcome
        // comes back in onResult.
        imagePicker.checkImage(path, R.string.uploading_avatar, false);
    }

    @Override
    public void onResult(ImagePicker imagePicker, String path, Response response) {
        dismissProgress();
        // A non-empty path means the upload succeeded and the new logo is shown; an empty path
        // shows the response message instead.
        if(StringUtils.isNotEmpty(path)){
            if (visualize != null) {
                visualize.setLogo(path);
                ImageLoaderUtils.displayAvatar(avatarView, visualize.getLogo());
            }
        } else {
            UIAction.showResponseMessage(this,getActivity(), response, 0);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        getAvatarUploader().onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Every response is checked for code 1 before the switch. A failure clears progress and
        // shows the message, so the parent only receives successful responses.
        BaseResp responseData = (BaseResp) response.getData();
        if (responseData == null || responseData.getCode() != 1) {
            dismissProgress();
            UIAction.showResponseMessage(this,getActivity(), response, 0);
            return;
        }
        switch (requestId) {
            case 17164:
                dismissProgress();
                visualize = ((VisualResp)responseData).getVisualize();
                ImageLoaderUtils.displayAvatar(avatarView, visualize.getLogo());
                mottoEditText.setText(visualize.getMotto());
                // Places the cursor after the loaded motto so typing continues at the end.
                mottoEditText.setSelection(mottoEditText.length());
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        apiClient = new TerminalRequests(getActivity().getApplicationContext());
        ensureHandler();
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker request codes 7001 to 7003 go to the ImagePicker whatever the result code; all
        // other codes need RESULT_OK before this screen acts on them.
        switch (requestCode) {
            case 7001:
            case 7002:
            case 7003: {
                getAvatarUploader().onActivityResult(requestCode, resultCode, data);
                break;
            }
            default: {
                if (resultCode != Activity.RESULT_OK) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                switch (requestCode) {
                    // 22 is the preview request code used in onClick; success there closes this
                    // screen with an empty result.
                    case 22: {
                        Intent intent = new Intent();
                        setResultAndFinish(intent);
                        break;
                    }
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.user_avatar :
                // The sheet opens only when external storage is available; otherwise the tap is
                // ignored.
                if (!Utility.checkSdcardAvailable(getActivity())) {
                    return;
                }
                getAvatarUploader().showSheet();

                break;
            case R.id.title_right_btn:
                if (visualize != null) {
                    visualize.setMotto(mottoEditText.getText().toString());
                }
                // The preview starts even when visualize is still null.
                SchoolMottoAndBadgePreviewFragment.start(this, visualize, mGroupType, 22);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the picker's pending work with the view and clears the reference so
        // getAvatarUploader builds a fresh one.
        if (avatarUploader != null) {
            avatarUploader.cancel();
            avatarUploader = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title, the badge row label and both section headers all use the group wording when
        // isTypeTwo is true, and the school wording otherwise.
        showShortToast2(CommCheck.isTypeTwo(mGroupType)?
                R.string.smart_terminal_vscreen_school_badge_group_motto:
                R.string.smart_terminal_vscreen_school_badge_school_motto);
        UIAction.setRightTitleButton(view, R.string.next_step, this);
        avatarView = (ImageView) findViewInRoot(R.id.avatar);
        userAvatarLayout = (LinearLayout) findViewInRoot(R.id.user_avatar);
        userAvatarLayout.setOnClickListener(this);
        TextView key = (TextView) userAvatarLayout.findViewById(R.id.key);
        key.setText(CommCheck.isTypeTwo(mGroupType) ? R.string.smart_terminal_vscreen_group_badge : R.string.smart_terminal_vscreen_school_badge);

        TextView sectionTitle1 = (TextView) view.findViewById(R.id.section_title1);
        sectionTitle1.setText(CommCheck.isTypeTwo(mGroupType) ?R.string.smart_terminal_vscreen_group_badge : R.string.smart_terminal_vscreen_school_badge);
        TextView sectionTitle = (TextView) view.findViewById(R.id.section_title);
        sectionTitle.setText(CommCheck.isTypeTwo(mGroupType)? R.string.smart_terminal_vscreen_group_motto : R.string.smart_terminal_vscreen_school_motto);

        mottoEditText = (EditText) findViewInRoot(R.id.schoolMotoEditText);

    }

    @Override
    protected int popFragment() {
        return R.layout.fragment_school_motto_and_badge;
    }
}
