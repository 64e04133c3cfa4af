/*
 * Binds, changes or removes the card serial number of one user, or of a rating device when the
 * evaluation flag is set. start() packs the message type, group id, card and flag into the intent
 * through ArgumentInjector, and the autowired fields read them back. onViewCreated finds the
 * serial field and the unbind button, and onActivityCreated creates the request sender and fills
 * the field from the card. The title scan button goes through PermissionManager to the scan
 * screen, whose text returns in onActivityResult. The confirm button sends one of three bind
 * requests, and handleResponse closes the page after a success toast for four known request ids.
 */
package cn.soldalix.hardware.terminal.vcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.VCardsResp;
import cn.soldalix.groups.logic.transport.data.CardResp;
import cn.soldalix.groups.logic.transport.data.AnswerCardData;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.SerialNumberTransformation;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.ToastUtils;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

/**
 * 绑定一卡通的页面
 */
@FragmentName("VCardFragment")
public class VCardFragment extends TitleBarFragment {

    /**
     * 目标卡
     */
    @SimpleAutowire("data")
    private VCardsResp.Card mCard;

    /**
     * 是否是学生评价器
     */
    @SimpleAutowire("flag")
    private boolean mIsEvaluationCard;

    /**
     * Selects the bind request the confirm button sends: "1131" sends addCard, "1243" sends
     * bindAnswerCard and also adds the scan title button.
     */
    @SimpleAutowire("message_type")
    private String mMessageType;

    @SimpleAutowire("group_id")
    private String mGroupId;

    /**
     * 卡号
     */
    protected EditText serialNumEditText;

    /**
     * 解除绑定按钮
     */
    protected Button unbindButton;


    /**
     * Created in onActivityCreated; every request in onClick goes through it, so clicks are only
     * expected after that callback.
     */
    private TerminalRequests requestSender;

    /**
     * 创建一卡通信息页面实例
     *
     * @param fragment      源 fragment
     * @param sourceMsgType 消息类型
     * @param groupId 分组id
     * @param item    目标
     * @param isEvaluationCard 是否是学生评价器
     * @param requestCode   请求码
     */
    public static void start(Fragment fragment, String sourceMsgType, String groupId,
                             VCardsResp.Card item, boolean isEvaluationCard, int requestCode) {
        // ArgumentInjector writes the four values into the intent for VCardFragment.class, and the
        // @SimpleAutowire fields are filled from it on the other side.
        Intent intent = TitleBarFragment.
                newNormalIntent(fragment.getActivity(), VCardFragment.class);
        ArgumentInjector.injectIntent(
                intent, VCardFragment.class, sourceMsgType, groupId, item, isEvaluationCard);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int popFragment() {
        return R.layout.fragment_v_card;
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // Only the first entry of the denied list is checked; when it is the camera permission,
        // the scan screen is still opened with "scan_result" false, and its answer comes back
        // under 0x034C in onActivityResult.
        if ("android.permission.CAMERA".equals(perms.get(0))) {
            Intent intent = NormalActivity.newScanIntent(getActivity());
            intent.putExtra("scan_result", false);
            startActivityForResult(intent, 0x034C);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request requestInfo = response.getRequestInfo();
        BaseResp data = (BaseResp) response.getData();
        if (data != null && data.getCode() == 1) {
            // Cleared only for request ids not handled here, so that an unknown id goes to the
            // base class and the page stays open.
            boolean isOK = true;
            int requestId = requestInfo.getRequestId();
            if (requestId == 16649) {
                dismissProgress();
                // The request's own data is read as a boolean: true shows the update message,
                // false shows the bind-success message.
                boolean out = (boolean) requestInfo.getData();
                ToastUtils.showToast(getActivity(), out ? R.string.text_update_success :
                        R.string.smart_terminal_v_card_bind_success);
            } else if (requestId == 16643) {
                dismissProgress();
                ToastUtils.showToast(getActivity(), R.string.unbind_toast);
            } else if (requestId == 16642) {
                dismissProgress();
                ToastUtils.showToast(getActivity(), R.string.smart_terminal_v_card_bind_success);
            } else if (requestId == 16898) {
                dismissProgress();
                ToastUtils.showToast(getActivity(), R.string.smart_terminal_v_card_bind_success);
            } else {
                isOK = false;
                super.handleResponse(response);
            }
            // Every recognised request id ends the page with an empty result intent.
            if (isOK) {
                Intent intent = new Intent();
                setResultAndFinish(intent);
            }
        } else {
            // A null body or a code other than 1 leaves the page open so the user can retry.
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    private boolean isDefaultCardMessage() {
        // True only for message type "1131", which routes the confirm button to addCard.
        return "1131".equals(mMessageType);
    }

    private boolean isScanMessage() {
        // True only for message type "1243", which routes the confirm button to bindAnswerCard and
        // adds the scan title button.
        return "1243".equals(mMessageType);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request sender has to exist before the first click, since onClick uses it without a
        // check.
        requestSender = new TerminalRequests(getActivity().getApplicationContext());
        ensureHandler();
        if (mCard != null) {
            showShortToast(mCard.getUserName());
            String num = mCard.decimalCardId;
            // The unbind button is shown only when the card already has a decimal card id; an
            // empty or null id hides it.
            ViewUtil.updateVisibility(unbindButton, StringUtils.isNotEmpty(num));
            serialNumEditText.setText(StringUtils.toDisplayText(num));
        }
        if (mIsEvaluationCard) {
            showShortToast2(R.string.smart_terminal_vcard_evaluation_add);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled scan, go to the base class unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 0x034C:
                // The scanned serial number comes back in the "text" extra; if it is null, the
                // field keeps its previous content.
                String sn = data.getStringExtra("text");
                if (sn != null) {
                    serialNumEditText.setText(sn);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.unbind_btn) {//解绑
            showLoadingWithId(R.string.submitting_data, true);
            if (mCard != null) {
                AnswerCardData data = new AnswerCardData();
                AnswerCardData.AnswerCardItem item = new AnswerCardData.AnswerCardItem();
                item.setId(mCard.getId());
                // The delete request carries only the card id and operation type "d".
                item.setOperationType("d");
                data.setCardItem(item);
                requestSender.delCard(data, new WeakRefResponseListener(this));
            }
        } else if (id == R.id.title_right_btn) {
            PermissionManager permissionManager = PermissionManager.getInstance();
            // With finish-on-cancel off, cancelling the permission prompt leaves this page open.
            permissionManager.setFinishOnCancel(false);
            permissionManager.requestPermissionsFragment(this, "android.permission.CAMERA");
        } else if (id == R.id.title_right_img_btn) {
            if (ViewUtil.isEmptyText(serialNumEditText)) {//如果为空，提示并返回
                ToastUtils.showToast(getActivity(), R.string.smart_terminal_info_serial_number_empty);
                return;
            }
            // Without a card there is no school or user to bind to, so it returns before any
            // loading indicator is shown.
            if (mCard == null) {//卡不存在
                return;
            }
            showLoadingWithId(R.string.submitting_data, true);
            // The evaluation flag takes precedence over the message type, and the message type is
            // checked only when the flag is false.
            if (mIsEvaluationCard) {
                CardResp resp = new CardResp();
                CardResp.CardInfo cardInfo = new CardResp.CardInfo();

                cardInfo.setCardId(serialNumEditText.getText().toString().trim());
                cardInfo.setUserName(AppResources.getString(R.string.smart_terminal_vcard_rating));
                cardInfo.setSchoolId(mCard.getSchoolId());
                String oldCardId = mCard.getCardId();
                // 已有卡号时为修改，否则为新增
                boolean update = StringUtils.isNotEmpty(oldCardId);
                // When update is true, the old card id goes along so the server can identify the
                // card being replaced.
                if (update) {
                    cardInfo.setOldCardId(oldCardId);
                }
                resp.setVcard(cardInfo);

                // The update flag tells addRatingCard whether this is a change or a new rating
                // card.
                requestSender.addRatingCard(update, resp, new WeakRefResponseListener(this));
            } else if (isDefaultCardMessage()) {
                //绑定
                CardResp resp = new CardResp();
                CardResp.CardInfo cardInfo = new CardResp.CardInfo();
                cardInfo.setCardId(serialNumEditText.getText().toString().trim());
                // A default card is bound to the card holder's user and school but to this page's
                // group id.
                cardInfo.setUserName(mCard.getUserName());
                cardInfo.setGroupId(mGroupId);
                cardInfo.setSchoolId(mCard.getSchoolId());
                cardInfo.setUserId(mCard.getUserId());
                resp.setVcard(cardInfo);
                requestSender.addCard(resp, new WeakRefResponseListener(this));
            }else if (isScanMessage()) {
                //绑定
                AnswerCardData resp = new AnswerCardData();
                List<AnswerCardData.AnswerCardItem> answerCardItems = new ArrayList<>();
                AnswerCardData.AnswerCardItem answerCardItem = new AnswerCardData.AnswerCardItem();
                answerCardItem.setSerialNum(serialNumEditText.getText().toString().trim());
                // The answer card request takes the user id as a string, so the numeric id is
                // converted here.
                answerCardItem.setUserId(String.valueOf(mCard.getUserId()));
                answerCardItem.setSchoolId(mCard.getSchoolId());
                answerCardItems.add(answerCardItem);

                resp.setCardItems(answerCardItems);
                requestSender.bindAnswerCard(resp, new WeakRefResponseListener(this));
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        serialNumEditText = (EditText) findViewInRoot(R.id.serial_num_edit_text);
        // A TransformationMethod only changes how the text is displayed, so getText() in onClick
        // still returns the raw characters the user typed.
        serialNumEditText.setTransformationMethod(new SerialNumberTransformation());

        unbindButton = (Button) findViewInRoot(R.id.unbind_btn);
        // The unbind button is wired by hand, so its clicks reach onClick under unbind_btn.
        unbindButton.setOnClickListener(this);
        // The scanner title button is added only for scan messages; on other pages there is no way
        // to reach the camera flow.
        if (isScanMessage()){
            UIAction.setRightTitleButton(view, R.string.smart_terminal_sanner_title, this);
        }
    }
}
