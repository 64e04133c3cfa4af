/*
 * Lists the current user's related users who have a card of type 11 and connects to that user's
 * pen when a row is tapped. onActivityCreated requests the cards through BandLogic, and
 * onPostActivityCreated also reads cached data for request 12038. Either path goes through
 * filterVpenUsers, which fills vpenUsers and hands it to the adapter, so list positions match that
 * list. A tap connects directly when the card has a MAC address, or otherwise opens
 * ConnectVPENFragment for result 502, whose OK result closes this screen.
 */
package cn.soldalix.hardware.pen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.hardware.pen.cache.VPenHelper;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 选择已经绑定vpen的用户的列表页面
 */
@FragmentName("SelectUserBindVPenFragment")
public class SelectUserBindVPenFragment extends BaseListFragment<GroupRelationInfo> {

    /**
     * Created in onActivityCreated and used only to fetch the cards.
     */
    private BandLogic bandLogic;
    /**
     * Stays null until filterVpenUsers finds data; it is the adapter's list, so onItemClick
     * indexes it by row position.
     */
    private List<GroupRelationInfo> vpenUsers;

    public SelectUserBindVPenFragment() {
    }

    public static void start(Context context) {
        context.startActivity(TitleBarFragment.newNormalIntent(context, SelectUserBindVPenFragment.class));
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.select_ble_user;
    }

    /**
     * The row shows avatar and name, and the school and card id of the first card whose type
     * equals "11".
     */
    @Override
    public void convertItem(BaseRVHolderWrapper helper, GroupRelationInfo item) {
        ImageView imageView = helper.getView(R.id.icon);
        ImageLoader.loadAvatar(getActivity(), item.getAvatar(), imageView);

        helper.setText(R.id.title, item.getName());
        helper.setText(R.id.content, "");

        // The prompt text stays in place when the user has no cards or the matching card has no
        // cardId.
        String userMac = getString(R.string.band_touch_to_bind);
        List<BandRequest.BindResult> userCards = item.cards;
        if (Utility.isNotEmpty((Collection<?>) userCards)) {
            BandRequest.BindResult vpenCard = null;
            for (BandRequest.BindResult card : userCards) {
                // Only the first matching card is used; later ones are ignored.
                if ("11".equals(card.cardType)) {
                    vpenCard = card;
                    break;
                }
            }
            // no card of type "11": the mac text is left as it is
            if (vpenCard == null) {
                return;
            }
            if (vpenCard.cardId != null) {
                userMac = vpenCard.cardId;
            }
            // A null school name is shown as an empty line.
            helper.setText(R.id.content, StringUtils.nullToEmpty(vpenCard.schoolName));
        }
        helper.setText(R.id.mac, userMac);
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // Only response 12038 is handled here; other ids are not passed to the base class.
        if (response.getRequestInfo().getRequestId() == 12038) {
            dismissProgress();
            UserBaseInfoResp resp = (UserBaseInfoResp) response.getData();
            filterVpenUsers(resp);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        bandLogic = new BandLogic(getAppContext());
        showLoadingRes(R.string.loading_data);
        // ensureHandler runs before the request so the weak listener's response can be delivered.
        bandLogic.getCards(getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * Only an OK result for request 502 finishes this screen, with an empty result intent; every
     * other result goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 502:
                    setResultAndFinish(new Intent());
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // The row position indexes vpenUsers, which is the same list given to the adapter.
        List<BandRequest.BindResult> cards = vpenUsers.get(position).cards;
        if (Utility.isEmpty((Collection<?>) cards)) {
            return;
        }
        //尝试连接vpen
        for (BandRequest.BindResult card : cards) {
            // Only the first type-11 card is acted on; the return below stops the loop after it.
            if (CommCheck.isType11(card.cardType)) {
                // With a stored MAC address the pen is connected straight away through VPenHelper
                // for that card's user.
                if (StringUtils.isNotEmpty(card.macAddress)) {
                    BLEDevice bleDevice = new BLEDevice();
                    bleDevice.mac = card.macAddress;
                    bleDevice.userId = String.valueOf(card.userId);
                    VPenHelper.getInstance().connect(bleDevice);
                } else {
                    // Without a MAC address the user has to pair first; the result comes back to
                    // onActivityResult as request 502.
                    startActivityForResult(ConnectVPENFragment.newIntent(getActivity(), card.schoolId, String.valueOf(card.userId), false), 502);
                }
                return;
            }
        }
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // Data cached under key "12038" fills the list without waiting for the network response.
        UserBaseInfoResp data = obtainHelper(UserBaseInfoResp.class, Integer.toString(12038));
        if (data != null) {
            filterVpenUsers(data);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.vpen_item_text);
    }

    private void filterVpenUsers(UserBaseInfoResp data) {
        List<GroupRelationInfo> relationInfoList = data.users;
        // An empty user list returns early, leaving vpenUsers and the adapter's data as they were.
        if (Utility.isEmpty((Collection<?>) relationInfoList)) {
            return;
        }
        vpenUsers = new ArrayList<>();
        for (GroupRelationInfo info : relationInfoList) {
            List<BandRequest.BindResult> cards = info.cards;
            if (Utility.isNotEmpty((Collection<?>) cards)) {
                for (BandRequest.BindResult card : cards) {
                    // The break after a match adds each user at most once, however many type-11
                    // cards they hold.
                    if (CommCheck.isType11(card.cardType)) {
                        vpenUsers.add(info);
                        break;
                    }
                }
            }
        }
        // The new list replaces the adapter's data, so positions in onItemClick line up with
        // vpenUsers.
        adapter.setNewData(vpenUsers);
    }
}
