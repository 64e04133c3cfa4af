/*
 * Lists users with their registered faces in a two-column grid under a hint header, and routes
 * each tapped card to face capture or face preview. onViewCreated builds the adapter and grid,
 * then loads the list (reply id 15361) into the adapter. Tapping a card's capture area stores that
 * entry in selectedDetect and asks for the camera permission; the permission callback reads
 * selectedDetect to choose the next screen. Both follow-up screens are opened with request code 1,
 * and an OK result clears the grid and reloads the list.
 */
package cn.soldalix.architecture.brushface;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.FaceRequests;
import cn.soldalix.groups.logic.transport.data.FaceDetectResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.base.RecyclerViewFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

@FragmentName("UserFacesListFragment")
public class UserFacesListFragment extends RecyclerViewFragment implements BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Entry whose card was tapped last; it is set before the permission request and read in the
     * permission callback.
     */
    private FaceDetectResp.FaceInfo selectedDetect;

    private SimpleAdapter<FaceDetectResp.FaceInfo> adapter;

    /**
     * The reply is handled as request 15361, which also dismisses this progress dialog.
     */
    private void loadDetectList() {
        showLoadingWithId(R.string.loading_data, true);
        ensureHandler();
        FaceRequests faceRequests = new FaceRequests(getActivity().getApplicationContext());
        faceRequests.listUserFaces2(new WeakRefResponseListener(this));
    }

    public static void launch(Context context) {
        context.startActivity(TitleBarFragment.newNormalIntent(context, UserFacesListFragment.class));
    }

    public void initAdapter() {
        adapter = new SimpleAdapter<FaceDetectResp.FaceInfo>(R.layout.item_user_face_info, null) {
            @Override
            protected void convert(BaseRVHolderWrapper helper, FaceDetectResp.FaceInfo item) {
                super.convert(helper, item);
                // Only clicks on the capture area are reported to onItemChildClick.
                helper.addOnClickListener(R.id.capture_layout);

                boolean exist_school = StringUtils.isNotEmpty(item.schoolName);
                // An empty name gives an empty label. A name together with a school name, for a
                // user where CommCheck.isType4 is true, joins both through the text_join_string
                // format. Otherwise the label is the name alone.
                String text = StringUtils.isNotEmpty(item.name) ? exist_school && CommCheck.isType4(item.userType) ? AppResources.getFormattedString(R.string.text_join_string, item.name, item.schoolName) : item.name : "";
                helper.setText(R.id.user_name_text_view, text);

                ImageView faceImageView = helper.getView(R.id.face_image_view);
                // Cleared first so a recycled view does not keep a previous user's picture when
                // this entry has no face.
                faceImageView.setImageDrawable(null);
                if (item.faces == null || item.faces.isEmpty()) {
                    return;
                }

                // Only the first registered face is shown.
                String face = item.faces.get(0).face;
                if (StringUtils.isNotEmpty(face)) {
                    ImageLoader.load(getActivity(), faceImageView, face, -1);
                }
            }
        };
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        if (Manifest.permission.CAMERA.equals(perms.get(0))) {
            // As on the capture screen, only the first permission entry is checked; the numeric
            // user id is passed on as text.
            if (selectedDetect != null && selectedDetect.userId != null) {
                String userName = String.valueOf(selectedDetect.userId);
                // A first face with a non-empty image opens the preview, an empty faces list opens
                // capture, and a first face with an empty image opens nothing.
                if (selectedDetect.faces != null && !selectedDetect.faces.isEmpty()) {
                    FaceDetectResp.FaceRecord record = selectedDetect.faces.get(0);
                    if (StringUtils.isNotEmpty(record.face)) {
                        UserFacePreviewFragment.launch(this, userName, record.face, 1);
                    }
                } else {
                    DetectFaceCameraPreviewFragment.launch(this, userName, 1);
                }
            }
        }
    }

    @Override
    protected void handleResponse(Response response) {
        int topRequestId = response.getRequestInfo().getRequestId();
        switch (topRequestId) {
            case 15361:
                dismissProgress();
                FaceDetectResp faceResp = (FaceDetectResp) response.getData();
                // A null body or a code other than 1 shows the response message; a null detects
                // list leaves the grid as it was.
                if (faceResp == null || faceResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    List<FaceDetectResp.FaceInfo> detects = faceResp.detects;
                    if (detects == null) {
                        return;
                    }
                    adapter.setNewData(detects);
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1:
                // Clearing first drops the old cards while the list reloads after a face was
                // registered or replaced.
                adapter.setNewData(null);
                loadDetectList();
                break;
        }

    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Reads from this fragment's own adapter field, not from the parameter of the same name.
        selectedDetect = this.adapter.getData().get(position);
        PermissionManager permissionManager = PermissionManager.getInstance();
        permissionManager.setFinishOnCancel(false);
        permissionManager.requestPermissionsFragment(this, Manifest.permission.CAMERA);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.settings_act_face_register);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        initAdapter();
        final int margin = getResources().getDimensionPixelSize(R.dimen.chat_bubble_left_margin_left);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Position 0 is the header added below, so it gets no spacing.
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) {
                    return;
                }
                // Every card gets left and top margin, and cards at even positions also get right
                // margin. With the header at 0, cards at positions 1, 2, 3 and 4 get right margin
                // only at 2 and 4.
                outRect.left = margin;
                outRect.top = margin;
                if (position % 2 == 0) {
                    outRect.right = margin;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item_a, recyclerView, false);
        headerView.findViewById(R.id.arrow).setVisibility(View.GONE);
        TextView text = (TextView) headerView.findViewById(R.id.value);
        text.setGravity(Gravity.CENTER);
        UIAction.setBackgroundKeepPadding(headerView, R.drawable.bg_content);
        text.setText(R.string.update_header_hint);
        // The header is added before the adapter is attached, and the grid spacing above relies on
        // the header occupying position 0.
        adapter.addHeaderView(headerView);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemChildClickListener(this);
        loadDetectList();
    }
}
