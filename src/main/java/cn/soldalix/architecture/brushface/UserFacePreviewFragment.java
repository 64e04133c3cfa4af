/*
 * Shows the face photo already registered for a user and lets them replace it. The reset button
 * opens the capture screen for the same user with request code 1. When that returns OK, this
 * screen also finishes with a result, so its own caller sees the change.
 */
package cn.soldalix.architecture.brushface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.CustomSelectorBtn;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;

import com.soldalix.SimpleAutowire;

@FragmentName("UserFacePreviewFragment")
public class UserFacePreviewFragment extends TitleBarFragment {

    private CustomSelectorBtn resetButton;
    @SimpleAutowire("userId")
    private String mUserId;
    /**
     * Image id of the registered face, passed straight to ImageLoader.
     */
    @SimpleAutowire("detect_face_img_id")
    private String mFaceId;

    /**
     * Started for a result; the list screen uses request code 1 and reloads on an OK result.
     */
    public static void launch(@NonNull Fragment fragment, String userId,String faceId, int requestCode) {
        Intent i = TitleBarFragment.newNormalIntent(fragment.getActivity(), UserFacePreviewFragment.class);
        i.putExtra("userId", userId);
        i.putExtra("detect_face_img_id",faceId);
        fragment.startActivityForResult(i, requestCode);
    }

    @Override
    protected int popFragment() {
        return R.layout.fragment_user_face_preview;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture leaves this screen open.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // Code 1 is the capture screen launched from the reset button.
            case 1:
                setResultAndFinish(new Intent());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.reset_btn:
                DetectFaceCameraPreviewFragment.launch(this, mUserId, 1);
                break;
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.settings_act_face_register);
        resetButton = (CustomSelectorBtn) findViewInRoot(R.id.reset_btn);
        resetButton.setOnClickListener(this);
        ImageView faceImageView = (ImageView) findViewInRoot(R.id.face_image_view);
        ImageLoader.load(getActivity(),faceImageView,mFaceId,-1);
    }
}
