/*
 * Shows one CRM client record (name, description, avatar and managers) read from the local content
 * provider by group number and current user, and lets the user edit it or leave it. onCreate reads
 * the group_id and group_number arguments, onViewCreated binds the rows, and onActivityCreated
 * loads the record and makes the avatar, name and description rows clickable only for users who
 * pass canManage. Name and description edits run in other activities; when they return, the record
 * is queried again. An avatar goes through ImagePicker upload, then a save request. That save and
 * the leave request both report back through onResponse, keyed by request id.
 */
package cn.soldalix.architecture.crm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.CRMEditClientInfoField;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ManagerAvatarsBar;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/**
 * 客户档案详情
 */
@FragmentName("CRMClientInfoFragment")
public class ClientInfoFragment extends BaseFragment implements View.OnClickListener, OptionPicker.OnOptionSelectedListener, ImagePicker.PickCallback, ImagePicker.ResultCallback {

    /**
     * Both come from the fragment arguments in onCreate. groupNumber keys every local query, while
     * groupId is passed to other screens and parsed to a long only when saving the avatar.
     */
    private String groupId;
    private String groupNumber;
    /**
     * Latest record read from the provider; while it is null, the name, description, activity,
     * managers and icon clicks do nothing.
     */
    private ContentQueries.GroupInfo2 clientInfo;
    private TextView nameView;
    private TextView descView;
    /**
     * Built lazily in finishActivity and dismissed and cleared in onDestroyView.
     */
    private OptionPicker actionSheet;
    private ImageView avatarView;
    /**
     * File id of the most recent uploaded avatar, set in onResult before the save request and read
     * again when the save response arrives.
     */
    private String avatarFileId;
    private ManagerAvatarsBar managerAvatars;
    /**
     * Built lazily by popFragment and cancelled and cleared in onDestroyView.
     */
    private ImagePicker imagePicker;

    /**
     * Used for read-only rows: hides the row's arrow and gives the given child view the preference
     * value right margin, so it lines up where the arrow would have been.
     */
    private void setItemMargin(View item, int viewId) {
        item.findViewById(R.id.arrow).setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                item.findViewById(viewId).getLayoutParams();
        params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.pref_item_value_margin_right);
    }

    private void loadAvatar(String url) {
        // With no url, or no mounted external storage, any pending load into the view is cancelled
        // first so it cannot replace the placeholder set next.
        if (StringUtils.isEmpty(url) || !FileUtil.isExternalStorageMounted()) {
            ImageLoaderUtils.cancelDisplayTask(avatarView);
            avatarView.setImageResource(R.drawable.ic_group_cover_small);
            return;
        }

        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        // Loading, empty and failed states all show the same cover placeholder, and the bitmap is
        // cropped to a circle by the post-processor.
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.ic_group_cover_small);
        builder.showImageForEmptyUri(R.drawable.ic_group_cover_small);
        builder.showImageOnFail(R.drawable.ic_group_cover_small);
        builder.postProcessor(new ImageLoaderUtils.CircleBitmapProcessor(true));

        com.nostra13.universalimageloader.core.DisplayImageOptions displayImageOptions = builder.build();
        // The stored avatar value, or a fresh file id, is turned into a thumbnail URL before
        // display.
        String thumbUri = ApiUrls.getThumbUrl(url);
        ImageLoaderUtils.displayImageWithOptions(avatarView, thumbUri, displayImageOptions);
    }

    /**
     * Returns the fragment's single picker, creating it on first use with this fragment as host
     * and both callbacks. After onDestroyView clears it, the next call builds a new one.
     */
    private ImagePicker popFragment() {
        if (imagePicker == null) {
            imagePicker = new ImagePicker(getActivity(), this, this, this);
            imagePicker.setCropSize(64, 45);
        }
        return imagePicker;
    }


    private void finishActivity() {
        // Returns early if the sheet is already showing so a second tap does nothing; on first use
        // it is built with option 0 (exit) and option 1 (cancel).
        if (actionSheet != null && actionSheet.isShowing()) {
            return;
        }
        if (actionSheet == null) {
            actionSheet = new OptionPicker(getActivity());
            actionSheet.setOnOptionSelectedListener(this);
            actionSheet.addItem(0, R.string.crm_client_info_exit);
            actionSheet.addItem(1, R.string.cancel);
        }
        actionSheet.show();
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        return inflater.inflate(R.layout.crm_client_info, container, false);
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Only the exit sheet is handled, and within it only option 0; cancel just closes the
        // sheet.
        if (picker == actionSheet) {
            if (item.getId() == 0) {
                // The current user's membership row supplies the record id that exitClient needs;
                // if there is no row, nothing is sent and no progress is shown.
                ContentQueries.GroupMember member =
                        ContentQueries.GroupMember.query(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());

                if (member != null) {
                    ensureHandler();
                    showLoadingWithId(R.string.submitting_data, false);

                    CrmManager crmManager = new CrmManager(getActivity().getApplicationContext());
                    // The reply comes back to onResponse under the leave request id.
                    crmManager.exitClient(member.getRecordId(), groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
                }
            }
        }
    }

    @Override
    public void onPicked(ImagePicker view, String imagePath) {
        // Passes the chosen path back to the picker to check and upload, showing the uploading
        // text; the upload outcome arrives in onResult.
        view.checkImage(imagePath, R.string.uploading_cover_page, false);
    }

    @Override
    public void onResult(ImagePicker view, String fileId, Response response) {
        // A non-empty file id means the upload worked: a GroupInfo with only the logo and id is
        // sent. An empty one ends the progress and shows the response message.
        if (!StringUtils.isEmpty(fileId)) {
            avatarFileId = fileId;
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setLogo(fileId);
            try {
                // For example "1024" becomes 1024L; a null or non-numeric groupId throws, is
                // logged, and the request is still sent without an id.
                groupInfo.setId(Long.valueOf(Long.parseLong(groupId)));
            } catch (Exception e) {
                FileLogger.error("CRMClientInfoFragment", "parseLong error", e);
            }
            ensureHandler();
            CrmManager crmManager = new CrmManager(getActivity().getApplicationContext());
            crmManager.sendGroupInfo(groupInfo, getCurrentUserId(), new WeakRefResponseListener(this));
        } else {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onResponse(Response response) {
        // A reply can arrive after the fragment is detached, when views and activity can no longer
        // be used.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // leave client
            case 3845: {
                BaseResp resp = (GroupResp) response.getData();
                // Code 1 means success: the screen closes while progress is still showing. A null
                // reply or any other code ends the progress and falls through to the message at
                // the end.
                if (resp != null && resp.getCode() == 1) {
                    finishCurrent();
                    return;
                }
                dismissProgress();
                break;
            }

            // avatar saved
            case 3841: {
                // Progress ends first, whatever the outcome.
                dismissProgress();
                BaseResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // On success with a recorded file id, the avatar is reloaded from that id and
                    // an EDIT_GROUP_AVATAR broadcast is sent, with no message shown; any other
                    // case falls through to the message.
                    String fileId = avatarFileId;
                    if (fileId != null) {
                        loadAvatar(fileId);

                        Intent i = new Intent("cn.soldalix.classtree.action.EDIT_GROUP_AVATAR");
                        if (clientInfo != null) {
                            i.putExtra("group_number", groupNumber);
                            i.putExtra("file_id", avatarFileId);
                        }
                        GroupManager.sendBroadcast2(getActivity(), i);
                        return;
                    }
                }
                break;
            }

            default:
                // Request ids not handled here go to the base fragment.
                super.onResponse(response);
                return;
        }

        // Reached only through break: a failed leave, or an avatar save without success or without
        // a file id.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String currentUserId = getCurrentUserId();
        // When no record is found, the views stay empty and the managers bar is not loaded.
        clientInfo = ContentQueries.GroupInfo2.query(getActivity(), ClassTreeContract.GUris.gUri,
                groupNumber, currentUserId);
        if (clientInfo != null) {
            nameView.setText(StringUtils.emptyIfNull(clientInfo.getName()));
            descView.setText(StringUtils.emptyIfNull(clientInfo.getDescription()));
            loadAvatar(clientInfo.getAvatar());

            if (managerAvatars != null) {
                managerAvatars.loadManagers(groupNumber, currentUserId);
            }
        }

        View view = getView();
        if (view != null) {
            // Managers get click listeners on the avatar, name and description rows; other users
            // get the arrows hidden instead. The icon's own listener from onViewCreated stays set
            // for everyone, so anyone can view the picture.
            if (!ContentQueries.GroupMember.canManage(getActivity(), groupNumber, currentUserId, currentUserId)) {
                setItemMargin(view.findViewById(R.id.avatar), R.id.icon);
                setItemMargin(view.findViewById(R.id.name), R.id.value);
                setItemMargin(view.findViewById(R.id.desc), R.id.value);

            } else {
                view.findViewById(R.id.avatar).setOnClickListener(this);
                view.findViewById(R.id.name).setOnClickListener(this);
                view.findViewById(R.id.desc).setOnClickListener(this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        switch (requestCode) {
            // image picker requests
            case 7001:
            case 7002:
            case 7003:
                // Picker request codes go to the picker whatever the result code, so it can handle
                // cancels itself.
                popFragment().onActivityResult(requestCode, resultCode, data);
                return;

            default:
                // For other codes, a result other than OK goes to the base fragment unhandled.
                if (resultCode != Activity.RESULT_OK) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                switch (requestCode) {
                    // Codes 1 and 2 are the name and description edits started in onClick. The
                    // record is read again from the provider rather than from the returned Intent,
                    // and the views and clientInfo are updated from it.
                    case 1:
                    case 2: {
                        ContentQueries.GroupInfo2 gi = ContentQueries.GroupInfo2.query(getActivity(), ClassTreeContract.GUris.gUri,
                                groupNumber, getCurrentUserId());
                        if (gi != null) {
                            nameView.setText(StringUtils.emptyIfNull(gi.getName()));
                            descView.setText(StringUtils.emptyIfNull(gi.getDescription()));
                            loadAvatar(gi.getAvatar());
                            clientInfo = gi;
                        }
                        return;
                    }
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();

        } else if (id == R.id.name) {
            if (clientInfo != null) {
                // The same hint string is passed in two argument positions; the editor's result
                // returns under request code 1.
                String hint = getStringWithArg(R.string.hint_input_what, R.string.crm_client_info_name);
                Intent i = CRMEditClientInfoField.createEditNameIntent(getActivity(), groupId, groupNumber);
                EditSingleText.putTextExtras(i, getString(R.string.crm_client_info_name),
                        clientInfo.getName(),
                        hint, 0, hint, 1, false, 16);
                startActivityForResult(i, 1);
            }
        } else if (id == R.id.desc) {
            if (clientInfo != null) {
                Intent i = CRMEditClientInfoField.createEditDescIntent(getActivity(), groupId, groupNumber);
                EditSingleText.putTextExtras(i, getString(R.string.crm_client_info_desc),
                        clientInfo.getDescription(),
                        getStringWithArg(R.string.hint_input_what, R.string.crm_client_info_desc), 0, null, 3, false, 100);
                // Description edits return under request code 2 and are handled like name edits.
                startActivityForResult(i, 2);
            }

        } else if (id == R.id.activity) {
            if (clientInfo != null) {
                Intent i = NormalActivity.newClientActivityIntent(getActivity(), groupId, groupNumber, clientInfo.getName());
                startActivity(i);
            }

        } else if (id == R.id.managers) {
            if (clientInfo != null) {
                Intent i = NormalActivity.newClientManagersIntent(getActivity(), groupId, groupNumber, clientInfo.getName(), clientInfo.getGroupType());
                startActivity(i);
            }

        } else if (id == R.id.title_right_img_btn) {
            finishActivity();

        } else if (id == R.id.avatar) {
            // With no network the tap is silently ignored; otherwise the picker's source sheet
            // opens.
            if (!Utility.isNetworkConnected((Context) getActivity())) {
                return;
            }
            popFragment().showSheet();

        } else if (id == R.id.icon) {
            // Opens a full-screen viewer with one image. With no avatar URL it shows the default
            // cover drawable and turns off saving.
            if (clientInfo == null) {
                return;
            }
            Intent i;
            boolean needCache = true;
            ViewImage image = new ViewImage();
            String originalUrl = clientInfo.getAvatar();
            if (StringUtils.isEmpty(originalUrl)) {
                image.setDrawableResId(R.drawable.bg_default_group_cover_image);
                needCache = false;
            } else {
                image.setRemoteUri(originalUrl);
            }
            ArrayList<ViewImage> list = new ArrayList<>();
            list.add(image);
            i = ViewImages.newIntentForImages(getActivity(), list, 0);
            ViewImages.putSaveEnabled(i, needCache);
            startActivity(i);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments, groupId and groupNumber stay null and the later queries run with a
        // null group number.
        if (args == null) {
            return;
        }

        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
    }

    @Override
    public void onDestroyView() {
        // The sheet, managers bar and picker are released and cleared so that a recreated view
        // builds new ones; managerAvatars is looked up again in onViewCreated.
        super.onDestroyView();

        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }

        if (managerAvatars != null) {
            managerAvatars.release();
            managerAvatars = null;
        }

        if (imagePicker != null) {
            imagePicker.cancel();
            imagePicker = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back and more buttons both route to onClick, which handles them by view id.
        UIAction.setTitleRes(this, R.string.crm_client_info_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_more, this);

        View item = view.findViewById(R.id.avatar);
        TextView title = (TextView) item.findViewById(R.id.key);
        title.setText(R.string.group_info_avatar_title);
        avatarView = (ImageView) item.findViewById(R.id.icon);
        // This listener is on the icon itself, apart from the row listener added only for
        // managers.
        avatarView.setOnClickListener(this);

        item = view.findViewById(R.id.name);
        title = (TextView) item.findViewById(R.id.key);
        title.setText(R.string.crm_client_info_name);
        nameView = (TextView) item.findViewById(R.id.value);

        item = view.findViewById(R.id.desc);
        title = (TextView) item.findViewById(R.id.key);
        title.setText(R.string.crm_client_info_desc);
        descView = (TextView) item.findViewById(R.id.value);
        // The description, activity and managers rows use the background with no divider, while
        // setBackgroundKeepPadding keeps their padding.
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider_none);

        item = view.findViewById(R.id.activity);
        title = (TextView) item.findViewById(R.id.key);
        title.setText(R.string.crm_client_info_activity);
        item.setOnClickListener(this);
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider_none);

        item = view.findViewById(R.id.managers);
        title = (TextView) item.findViewById(R.id.key);
        title.setText(R.string.crm_client_info_managers);
        item.setOnClickListener(this);
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider_none);

        // May be null if the layout lacks the bar, so every use checks for null.
        managerAvatars = (ManagerAvatarsBar) view.findViewById(R.id.manager_avatars);
    }
}
