/*
 * A preference row with a label and a checkbox that loads and saves one group's
 * electronic-signature setting for one user. bindGroup resolves the user id and asks ApprovalLogic
 * for the current setting; its reply, request 9745, stores the returned ApprovalMetaData and sets
 * the box without triggering a save. Each toggle by the user then sends that metadata, with obj
 * set to "1" or "0", through GroupManager.addGroupMetaData, and a successful reply, request 285,
 * shows a toast. Both calls report back to onResponse through a WeakRefResponseListener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ApprovalLogic;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ApprovalMetaData;
import cn.soldalix.groups.logic.transport.data.ApprovalResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ApprovalSignSettingView extends FrameLayout implements Response.ResponseListener,
        CompoundButton.OnCheckedChangeListener {
    private TextView titleView;
    private CheckBox checkBox;

    public ApprovalSignSettingView(Context context) {
        this(context, null);
    }

    public ApprovalSignSettingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ApprovalSignSettingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.pref_item_check, this);
        titleView = (TextView) view.findViewById(R.id.key);
        checkBox = (CheckBox) view.findViewById(R.id.chk_is_work_on);
        titleView.setText(R.string.electronic_signature);
        checkBox.setOnCheckedChangeListener(this);
    }

    /**
     * Set only by bindGroup; userId is looked up from the pid passed in rather than taken as is.
     */
    private String groupId;
    private String userId;

    public void bindGroup(String gid, String pid) {
        this.groupId = gid;
        this.userId = ContentQueries.GroupInfo2.getPIdByNumber(getContext(), pid);
        ApprovalLogic logic = new ApprovalLogic(getContext().getApplicationContext());
        logic.getApproveSignSetting(groupId, userId, new WeakRefResponseListener(this));
    }

    /**
     * Last setting loaded from the server, or the one created on the first toggle; later toggles
     * reuse and change this same object.
     */
    private ApprovalMetaData metaData;
    /**
     * Raised while onResponse sets the box from server data so that onCheckedChanged does not send
     * that change back as a save.
     */
    boolean ignoreCheck;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (ignoreCheck) {
            return;
        }

        // The GroupManager is created lazily on the first toggle that is not ignored.
        if (requester == null) {
            requester = new GroupManager(getContext().getApplicationContext());
        }

        GroupResp resp = new GroupResp();
        ArrayList<MetaData> metaDatas = new ArrayList<>(1);
        // Without a loaded setting, a new record is built with type m_approve_signature, keyed by
        // the group id.
        if (metaData == null) {
            metaData = new ApprovalMetaData();
            metaData.setMetaType("m_approve_signature");
            metaData.setKey(groupId);
        }
        // Long.valueOf throws if userId is null or not numeric, so bindGroup must have run and
        // resolved a numeric id before the box is toggled.
        metaData.setUserId(Long.valueOf(this.userId));
        metaData.setObj(isChecked ? "1" : "0");
        metaDatas.add(metaData);
        resp.setMetaDatas(metaDatas);
        requester.addGroupMetaData(resp,
                UserInfo.getInstance().getUserId(),
                new WeakRefResponseListener(this));
    }

    private GroupManager requester;

    @Override
    public void onResponse(Response response) {
        if (null == response) {
            return;
        }
        Request request = response.getRequestInfo();

        Object resp = response.getData();
        if (null == resp) {
            return;
        }
        // Replies whose code is not 1 are dropped silently, so a failed save leaves the box in its
        // toggled state with no message.
        if (((BaseResp) resp).getCode() != 1) {
            return;
        }

        switch (request.getRequestId()) {
            // setting saved
            case 285:
                ToastUtils.show(getContext(), R.string.action_successful);
                break;
            // current setting loaded
            case 9745:
                ApprovalResp roleResp = (ApprovalResp) response.getData();
                if (roleResp != null) {
                    List<ApprovalMetaData> list = roleResp.getMetaDatas();
                    if (Utility.isNotEmpty(list)) {
                        metaData = list.get(0);
                        // setChecked calls onCheckedChanged at once when the state changes, which
                        // is why ignoreCheck is raised around it.
                        ignoreCheck = true;
                        checkBox.setChecked("1".equals(metaData.getObj()));
                        ignoreCheck = false;
                    }
                }
                break;
        }
    }
}
