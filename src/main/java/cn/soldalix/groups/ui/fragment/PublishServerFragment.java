/*
 * Builds and checks a service message that is tied to a chosen client and one or more sign-in or
 * sign-out places. The user first picks a client (request 307) and then the places (request
 * 32769). Picking a client stores its location and asks for its activity rate, which a response
 * with request id 3863 writes into reporterView. When the message is sent, buildMessage checks the
 * fields, attaches the client JSON, turns each place into a Position with an in-range flag
 * measured from the client location, and adds the activity rate as the extension.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.Address;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.DataItemResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ObjectRangeReq;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.DistanceCalculator;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布 服务
 */
@FragmentName("PublishServerFragment")
public class PublishServerFragment extends BaseContentFragment implements View.OnClickListener {

    /**
     * Type taken from the "message_type" argument. buildMessage sets it as the final message type.
     */
    private String messageType;
    private TextView objectView;
    /**
     * Places returned by the place picker. This list is replaced as a whole on each pick, and the
     * list to sort stays empty or null until the first pick.
     */
    private List<DataItemResp.DataItem> addresses;

    /**
     * Location of the selected client, taken from selectedObject.getObject(). If it is null, every
     * place is marked in range.
     */
    private Address location;

    private TextView reporterView;//活跃指数

    private  String groupNumber;
    private TextView addressView;//签到或签退地点
    private String groupName;
    private AgentSchoolResp.AgentItem selectedObject;
    private CrmManager requestHelper;
    private String addressText;

    /**
     * Creates the CrmManager on first use and then returns the same one. It is built from the
     * application context, so a pending request does not hold on to the activity.
     */
    private CrmManager clearGridDeleteMode() {
        if (requestHelper == null) {
            requestHelper = new CrmManager(getActivity().getApplicationContext());
        }
        return requestHelper;
    }

    /**
     * 计算出身处位置与签到地点的距离和地图半径的关系
     */
    private void buildPositions(List<Position> positions, List<DataItemResp.DataItem> addresses) {
        // With no places, positions is left as it was, so the caller gets an empty list.
        if(Utility.isEmpty(addresses)) {
            return;
        }
        // Radius for the current user. Each distance is compared with it using a strict less-than.
        int range = UserManager.getSignMapArea(getActivity(), getCurrentUserId());
        for (DataItemResp.DataItem addr : this.addresses) {
            // The extension field holds the latitude and the value field holds the longitude. If
            // either is not numeric, parseDouble throws and the exception leaves buildMessage.
            String latitude=addr.getExtension();
            String longtitude= addr.getValue();
            Double lat = Double.parseDouble(latitude);
            Double lon = Double.parseDouble(longtitude);

            Position position = new Position();
            position.setModifyTime(addr.getModifyTime());
            position.setName(addr.getName());
            position.setType(addr.type);
            position.setLatitude(latitude);
            position.setLongitude(longtitude);
            // Worked example: if haversineDistance returns 320 and range is 500, then 320 < 500
            // and the flag is ENABLED. A distance of exactly 500 gives DISABLED.
            position.setInRange(String.valueOf(location == null || DistanceCalculator.haversineDistance(location.latitude, location.longtitude, lat, lon) < range ?
                    Constants.ToggleFlag.ENABLED :
                    Constants.ToggleFlag.DISABLED));
            positions.add(position);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // groupName is read in onCreate, so it is already set when the subtitle is drawn here.
        UIAction.setTitleText(this, getString(R.string.add_option_fmt, getString(R.string.publish_server_title)));
        UIAction.setSubTitleText(this, groupName);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        //拜访客户
        objectView = UIAction.bindRequiredValueItem(view, R.id.client_item, R.string.server_object_title, this, false);
        //拜访签到
        addressView = UIAction.bindRequiredValueItem(view, R.id.sign_in_or_out_address_item, R.string.visit_sign_out_or_int, this, false);
        //活跃指数
        reporterView = UIAction.bindRightAlignedItem(view, R.id.user_reporter_item, R.string.visit_activi);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments() must not be null, or these reads throw a NullPointerException.
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        messageType = bundle.getString("message_type");

    }

    @Nullable
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_server, container, false);
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected Message buildMessage(boolean publish) {
        // A client is required only when publishing. A missing place, however, stops both
        // publishing and non-publishing builds.
        if (publish && selectedObject == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.server_object_title));
            return null;
        }

        if (Utility.isEmpty(addresses)) {
            showShortToast(R.string.please_select_sign_in_or_out_address);
            return null;
        }

        // Only the base message is built here. Any null it returns is passed straight back, so its
        // own checks stop the send.
        Message message = super.buildMessage(publish);
        if (message == null) {
            return null;
        }
        //填写内容为空
        if (StringUtils.isEmpty(message.getContent())) {
            showShortToast(R.string.server_content_empty_toast);
            return null;
        }
        // 设置客户信息json,type=1082
        if (selectedObject != null) {
            message.setType("1082");
            ObjectRangeReq objectRangeReq = new ObjectRangeReq();
            ObjectRangeReq.ObjectRef object = new ObjectRangeReq.ObjectRef();
            object.setAgentId(selectedObject.getId());
            objectRangeReq.setObject(object);
            message.setMsgJson(objectRangeReq.toJson());
            message.setTitle(selectedObject.getName());
        }
        // The list is sized to the place count, because buildPositions adds one Position for each
        // place.
        List<Position> positions = new ArrayList<>(addresses.size());
        //设置签到地址、出勤报告的标注地点。
        buildPositions(positions, addresses);

        //设置活跃指数
        String vitality=  reporterView.getText().toString();
        // The extension is set only when an activity rate has been shown. It has the form
        // "<label>：<rate>".
        if (!StringUtils.isEmpty(vitality)){
            message.setExtension(getString(R.string.vitality_indices)+"："+vitality);
        }
        //设置标注地点
        message.setPositions(positions);
        //设置消息类型
        message.setType(messageType);
        return message;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped before any view is
        // touched.
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                //选择客户
                case 307:{
                    if (data == null ) {
                        return;
                    }

                    String jsonString = data.getStringExtra("text");
                    if (StringUtils.isEmpty(jsonString)) {
                        return;
                    }

                    AgentSchoolResp.AgentItem item = AgentSchoolResp.AgentItem.parse(jsonString);
                    if (item == null) {
                        return;
                    }

                    Long id = item.getId();
                    // Picking the same client again does nothing. This keeps the current client
                    // and does not send a second activity request.
                    if (selectedObject != null && (selectedObject.getId().equals(item.getId()))) {
                        return;
                    }
                    // ensureHandler runs before the request starts, so the WeakRefResponseListener
                    // has a handler to deliver to.
                    ensureHandler();
                    clearGridDeleteMode().getSchoolActive(String.valueOf(id), new WeakRefResponseListener(this));
                    selectedObject = item;
                    objectView.setText(StringUtils.nullToEmpty(selectedObject.getName()));
                    location = selectedObject.getObject();

                    break;
                }
                case 32769: {
                    if (data == null) {
                        return;
                    }
                    // The new list replaces the old one even when it parses to empty. In that case
                    // the label keeps its old text, but buildMessage will then refuse to send.
                    addresses = Utility.parseArrayList(data.getStringExtra("text"), DataItemResp.DataItem.class);
                    if (Utility.isNotEmpty(addresses)) {
                        addressView.setText(R.string.select_count_title);
                    }
                    break;
                }
                default : {
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            doSend();
        } else if (id == R.id.sign_in_or_out_address_item) {
            // Places can be chosen only after a client is chosen.
            if (selectedObject == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.server_object_title));
                return;
            }
            Intent intent = NormalActivity.selectSignAddress(getActivity(), getMessageType(), 1, groupNumber, getString(R.string.visit_sign_out_or_int));
            if (Utility.isNotEmpty(addresses)) {
                // The current places are sent back to the picker as JSON under "category_name", so
                // it can show what is already selected.
                intent.putExtra("category_name", GsonUtil.getGson().toJson(addresses));
            }
            //地址描述
            intent.putExtra("text", addressText);
            startActivityForResult(intent, 32769);
        } else if (id == R.id.client_item){//客户

            Intent intent = NormalActivity.selectCrmClient(getActivity(), getGroupNumber(), 1);
            startActivityForResult(intent, 307);
        }else {

            super.onClick(v);
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Only the response with request id 3863 and a code of 1 sets the activity rate. Any other
        // outcome for that id shows the server message, and all other ids go to the base class.
        if (response.getRequestInfo().getRequestId() == 3863){
            CrmClientInfoResp resp = (CrmClientInfoResp) response.getData();
            if (resp != null&&resp.getCode() ==1) {
                String  active = resp.getActiveRate();
                //默认活跃度
                reporterView.setText(active);
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.onRequestResponse(response);

        }

    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    protected int getHintRes() {
        return R.string.server_content_hint;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.server_content_empty_toast;
    }

}
