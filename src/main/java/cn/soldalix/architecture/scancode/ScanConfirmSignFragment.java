/*
 * Shows a sign-in page for one scanned file id. The page is drawn first from a per-user cache and
 * then refreshed from the server. onCreate reads the file id and onViewCreated binds the views.
 * onActivityCreated renders any cached reply and then sends a fresh request. Replies reach
 * handleResponse, which either renders them through showSignInfo or closes the page after a
 * successful result. The cache key is built from both the current user id and the file id, so a
 * cached page belongs to one user and one file.
 */
package cn.soldalix.architecture.scancode;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ScanManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.SurfaceResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;

/**
 * 扫码直接签到
 */
@FragmentName("ScanConfirmSignFragment")
public class ScanConfirmSignFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Read from the "file_id" argument. It serves both as part of the cache key and as the id sent
     * with the scan-info request.
     */
    private String mFileId;
    /**
     * A local file path that onDestroyView deletes when set. An empty or null path means nothing
     * is deleted.
     */
    private String mFilePath;
    private ImageView mIconView;
    private TextView mNameView;
    private TextView mTipView;
    private Button mConfirmButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mFileId = bundle.getString("file_id");
        // With no file id there is nothing to read or request, so the page is closed.
        if (StringUtil.isEmpty(mFileId)) {
            finishCurrent();
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.scan_confirm_sign, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mIconView = (ImageView) view.findViewById(R.id.icon);
        mNameView = (TextView) view.findViewById(R.id.name);
        mTipView = (TextView) view.findViewById(R.id.tip);
        mConfirmButton = (Button) view.findViewById(R.id.confirm);
        mConfirmButton.setOnClickListener(this);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String userId = getCurrentUserId();
        String key = ScanManager.buildScanFileKey(userId, mFileId);
        // A cached reply is used only when its code is 1. Otherwise the views keep their layout
        // defaults until the server answers.
        SurfaceResp resp = Utility.readCacheFile(getActivity(), userId, key, SurfaceResp.class);
        if (resp != null && resp.getCode() == 1) {
            showSignInfo(resp);
        }

        // The request is sent even when the cache was shown, so the page can be drawn twice: once
        // from cache, then again from the server reply.
        ensureHandler();
        ScanManager logic = new ScanManager(getActivity().getApplicationContext());
        logic.loadScanInfo(mFileId, userId, true, new WeakRefResponseListener(this));
    }

    /**
     * Fills the title, tip, button and user row from the reply's surface. A null surface, or a
     * fragment whose view is not yet created, leaves the screen untouched. Empty content or button
     * text hides that view instead of showing it blank; for example, content "" makes the tip
     * GONE. The avatar and name are set only when user info is present, so a reply without it
     * keeps whatever the previous draw showed.
     */
    private void showSignInfo(SurfaceResp resp) {
        SurfaceResp.Surface2 surface2 = resp.getSurface();
        if (surface2 == null) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }
        UIAction.setTitleText(this, StringUtil.safeString(surface2.getTitle()));
        if (StringUtil.isEmpty(surface2.getContent())) {
            mTipView.setVisibility(View.GONE);
        } else {
            mTipView.setVisibility(View.VISIBLE);
            mTipView.setText(StringUtil.safeString(surface2.getContent()));
        }
        if (StringUtil.isEmpty(surface2.getButtonText())) {
            mConfirmButton.setVisibility(View.GONE);
        } else {
            mConfirmButton.setVisibility(View.VISIBLE);
            mConfirmButton.setText(StringUtil.safeString(surface2.getButtonText()));
        }
        GroupRelationInfo tempUserInfo = surface2.getUserInfo();
        if (tempUserInfo == null) {
            return;
        }
        ImageLoaderUtils.displayAvatar(mIconView, tempUserInfo.getAvatar());
        mNameView.setText(StringUtil.safeString(tempUserInfo.getName()));
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment has been detached, when getActivity() may return
        // null, so they are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 10753:
                SurfaceResp surfaceResp = (SurfaceResp) response.getData();
                // A null body or any code other than 1 shows the server's message. The screen
                // keeps whatever was already drawn from the cache.
                if (surfaceResp == null || surfaceResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                showSignInfo(surfaceResp);
                break;

            case 10754:
                // The response message is shown for every outcome, but only code 1 closes the
                // page.
                BaseResp baseResp = (BaseResp) response.getData();
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                if (baseResp != null && baseResp.getCode() == 1) {
                    finishCurrent();
                }
                break;

            default:
                // Request ids not handled here fall through to the base fragment's handling.
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_img_btn:
                // The title back button behaves like the system back key.
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Deletion happens only for a non-empty path, and only if the file still exists at that
        // point.
        if (StringUtil.isEmpty(mFilePath)) {
            return;
        }
        File file = new File(mFilePath);
        if (file.exists()) {
            file.delete();
        }
    }
}
