/*
 * Shows a user's band or school badge details and runs its card binding, firmware check, reset and
 * unbind actions. Once BLE is connected, at creation or on an "action_conn_succ" broadcast,
 * connectBand asks the device for text, shows the reply as the version and reports it with the
 * MAC. A 12035 reply sets newVersion and firmwarePath and downloads the firmware unless it is
 * already cached; a 769 reply with download code 2 then runs checkVersion, which offers
 * BandOTAFragment or reports the version as latest. Replies are dispatched in handleResponse by
 * request id, and mFromVBadge picks the badge or band variant of each request.
 */
package cn.soldalix.hardware.band;

import cn.soldalix.hardware.band.protocol.BandCommands;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.CardPayLogic;
import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.data.CardInfoResp;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.utils.BaseAlertDialog;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.task.TaskExecutor;

import com.soldalix.SimpleAutowire;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 手环信息 (与硬件相关信息)
 *
 */
@FragmentName("AboutBandFragment")
public class AboutBandFragment extends InputBaseInfoFragment implements DialogInterface.OnClickListener, BleManager.CompletionCallback {

    /**
     * Card id shown in the RFID row; while it is empty, tapping that row asks the user for one and
     * binds it.
     */
    @SimpleAutowire("card_id")
    private String mCardIdStr;

    /**
     * True for a school badge, false for a band. It selects the server request variant, the flag
     * passed with device commands, the card type ("13" or "9") and whether the user's cards are
     * listed. It is unboxed where used.
     */
    @SimpleAutowire("from_vbadge")
    private Boolean mFromVBadge;

    @SimpleAutowire("id")
    private Long mId;

    /**
     * MAC address of the device, read from the "category_name" extra. When it is empty, the
     * container view is hidden in onViewCreated.
     */
    @SimpleAutowire("category_name")
    private String mMac;

    @SimpleAutowire("school_id")
    private Long mSchoolId;

    /**
     * User id. It must be numeric, because card binding and unbinding parse it with
     * Long.parseLong.
     */
    @SimpleAutowire("userId")
    private String mUid;

    private TextView studentNumText;
    private TextView cardIdText;
    private TextView versionText;

    private BaseAlertDialog resetDialog;

    private BleManager bandManager = BleManager.getInstance();

    private BaseAlertDialog updateDialog;

    private BaseAlertDialog latestDialog;

    /**
     * Local path of the firmware image. It is set only by the 12035 reply, after the path passes
     * isInsideDir, and is passed to BandOTAFragment.
     */
    private String firmwarePath;

    /**
     * Device info captured by showStudentNumber; sendBindMac does nothing while it is null.
     */
    private BLEDevice bandInfo;

    /**
     * Latest version from the server's 12035 reply; checkVersion compares it with the version text
     * shown on screen.
     */
    private String newVersion;

    /**
     * Listener for "action_conn_succ". It is created only when BLE was not connected at activity
     * creation, and it is unregistered in onDestroyView.
     */
    private MGReceiver receiver;

    /**
     * Created in connectBand before the text callback is registered, so sendBindMac, which runs
     * from that callback, always finds it set.
     */
    private BandLogic bandLogic;

    /**
     * Set by any 12035 reply with data, even one without version info. This lets checkVersion show
     * the latest dialog when no update path is known.
     */
    private boolean firmwareFound;

    @Override
    protected int popFragment() {
        return R.layout.about_band;
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // Shows a stored UserBaseInfoResp right away, looked up by the user id and request id 16,
        // if one exists.
        UserBaseInfoResp data = obtainHelper(UserBaseInfoResp.class, new String[]{mUid, String.valueOf(16)});
        if (data != null) {
            showUserInfo(data);
        }
    }

    /**
     * Acts only when no card id is known. It opens a single-line editor limited to 30 characters.
     * On return it stores the entered "text" extra as the card id and asks the server to bind it
     * as a virtual card with this user's id, name, school and MAC.
     */
    private void inputCardId() {
        if (StringUtil.isEmpty(mCardIdStr)) {
            Intent intent = EditSingleText.newIntent(getActivity());
            EditSingleText.putTextExtras(intent, getString(R.string.input_manual), null, null, 0, getStringWithArg(R.string.hint_input_what,R.string.rfid), 1, true, 30);
            startActivityWithCallback(intent, 49152, (requestCode, resultCode, data) -> {
                mCardIdStr = data.getStringExtra("text");

                CardPayLogic logic = new CardPayLogic(getAppContext());
                CardInfoResp cardInfoResp = new CardInfoResp();
                CardInfoResp.CardDetail card = new CardInfoResp.CardDetail();
                cardInfoResp.vcard = card;
                card.cardId = mCardIdStr;
                // Throws NumberFormatException if mUid is not a number.
                card.userId = Long.parseLong(mUid);
                card.userName = nameView.getText().toString();
                card.schoolId = mSchoolId;
                card.macAddress = mMac;
                // Card type "13" for a badge and "9" for a band, the same mapping
                // getBindDeviceTitle uses for the device type.
                card.cardType = mFromVBadge ? "13" : "9";
                logic.bindVcard(cardInfoResp, getWeakListener());
            });
        }
    }

    @Override
    protected void requestUserInfo() {
        UserManager manager = new UserManager(getActivity().getApplicationContext());
        // Refreshes the user's details; the reply goes to this fragment through a weak listener.
        manager.getParentAndChilds2(mUid, new WeakRefResponseListener(this));
    }

    /**
     * Sends the "05" control command and registers the callback that receives the device's text
     * reply. bandLogic and bandInfo are set first because sendBindMac uses both. Before any view
     * is touched, the reply is moved to the UI thread with runOnUiThread. Empty text, a missing
     * activity and a fragment that is no longer added are all skipped.
     */
    private void connectBand() {
        ensureHandler();
        bandLogic = new BandLogic(getActivity().getApplicationContext());
        showStudentNumber();
        bandManager.writeAndNotify(BandCommands.Channel.CONTROL, "05", mFromVBadge);
        bandManager.setTextCallback(new BleManager.TextCallback() {
            @Override
            public void onText(final String text) {
                final Activity activity = getActivity();
                if (!StringUtil.isEmpty(text) && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            versionText.setText(text.trim());
                            // Passes the untrimmed text; sendBindMac trims it before reporting.
                            sendBindMac(text);
                        }
                    });
                }
            }
        });
    }

    private void showStudentNumber() {
        // Refreshes bandInfo from BleManager. When no device info exists, the student number view
        // is left unchanged.
        bandInfo = bandManager.getDeviceInfo();
        if (bandInfo != null) {
            String studenNumber = bandInfo.studenNumber;
            // A student number of exactly "00000000" is shown blank; any other value, including
            // empty, is shown as is.
            studentNumText.setText(!StringUtil.isEmpty(studenNumber) && "00000000".equals(studenNumber) ? "" : studenNumber);
        }
    }

    /**
     * Decides what tapping the version row shows. Three major-version pairs count as already
     * latest: new 3.x with current 2.x, new 4.x with current 3.x, and new 2.x with current 4.x.
     * For example, new "3.0.1" with current "2.5" shows the latest dialog. If the current version,
     * new version or firmware path is empty, the latest dialog appears only after a 12035 reply;
     * otherwise nothing is shown. In every other case the update dialog appears.
     */
    private void checkVersion() {
        String currentVersion = versionText.getText().toString().trim();
        if (startsWithVersion(newVersion, "3") && startsWithVersion(currentVersion,"2")) {
            showLatestDialog();
        } else if (startsWithVersion(newVersion, "4") && startsWithVersion(currentVersion, "3")) {
            showLatestDialog();
        } else if (startsWithVersion(newVersion, "2") && startsWithVersion(currentVersion,"4")) {
            showLatestDialog();
        } else if (StringUtil.isEmpty(currentVersion) || StringUtil.isEmpty(newVersion) || StringUtil.isEmpty(firmwarePath)) {
            if (firmwareFound) {
                showLatestDialog();
            }
        } else {
            // Built once and reused, so its message keeps the version from when it was first
            // built. The positive button reads newVersion and firmwarePath when it is clicked,
            // then starts the OTA screen with request code 24576, which onActivityResult handles.
            if (updateDialog == null) {
                updateDialog = UIAction.createAlertDialog(getActivity());
                updateDialog.setMessage(getString(R.string.band_new_version, newVersion));
                updateDialog.setMessageGravity(Gravity.CENTER);
                updateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.band_version_late), null);
                updateDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.band_version_update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(BandOTAFragment.newIntent(getActivity(), newVersion, firmwarePath), 24576);
                    }
                });
                updateDialog.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
            }
            updateDialog.show();
        }
    }

    @Override
    protected void onLeftButtonClicked(View v, int flags) {
        super.onLeftButtonClicked(v, flags);
    }

    @Override
    public void onComplete() {
        // Completion callback registered by isInputComplete. The toast is skipped once the
        // fragment is detached.
        if (!isAdded()) {
            return;
        }
        ToastUtil.showToast(getActivity(), R.string.text_ble_reset_success);
    }

    @Override
    protected void handleResponse(Response response) {
        // The request id picks the branch. A branch that returns skips the generic response
        // message at the end.
        int what = response.getRequestInfo().getRequestId();
        if (what == 16) {
            UserBaseInfoResp r = (UserBaseInfoResp) response.getData();
            if (r != null && r.getCode() == 1) {
                showUserInfo(r);
                return;
            }
        } else if (what == 12032 || what == 12033) {
            BandRequest r = (BandRequest) response.getData();
            if (r != null && r.getCode() == 1) {
                // On success (code 1), device info is applied at once. One second later the screen
                // disconnects BLE, sends "base_info_chang" as a local broadcast and finishes with
                // that intent as its result.
                BleManager.getInstance().applyDeviceInfo();
                TaskExecutor.getInstance().getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        showShortToast(R.string.unbind_toast);
                        BleManager.getInstance().disconnect();
                        Intent intent = new Intent("base_info_chang");
                        FragmentActivity activity = getActivity();
                        // The delayed task can run after the fragment is detached. It then stops
                        // after disconnecting and does not broadcast or finish.
                        if (activity == null) {
                            return;
                        }
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        setResultAndFinish(intent);
                    }
                }, 1000L);
                return;
            }
            // On failure, the progress indicator is hidden and control falls through to the
            // response message.
            dismissProgress();
        } else if (what == 9480) {
            dismissProgress();
            CardInfoResp cardInfoResp = (CardInfoResp) response.getData();
            // Shows the card id that inputCardId stored.
            cardIdText.setText(mCardIdStr);
            return;
        } else if (what == 16648) {
            dismissProgress();
            // Clears the card id, then sends "action_conn_succ", the same action this screen's
            // receiver listens for.
            mCardIdStr = null;
            cardIdText.setText(null);
            MGReceiver.sendStringBroadcast("action_conn_succ", "");
            return;
        } else if (what == 12035) {
            dismissProgress();

            // With data present this branch always returns; with null data it falls through to the
            // response message.
            BandRequest r = (BandRequest) response.getData();
            if (r != null) {
                BandRequest.AppVersion version = r.version;
                firmwareFound = true;
                if (version != null) {
                    String current = versionText.getText().toString().trim();
                    newVersion = version.currentVersion;
                    // These are the same three major-version pairs that checkVersion treats as
                    // latest, so no firmware is downloaded for them.
                    if (startsWithVersion(newVersion, "3") && startsWithVersion(current, "2")) {
                        return;
                    } else if (startsWithVersion(newVersion, "4") && startsWithVersion(current, "3")) {
                        return;
                    } else if (startsWithVersion(newVersion, "2") && startsWithVersion(current, "4")) {
                        return;
                    }
                    // The image name carries the server version: "3.2.0" gives
                    // "/version_3.2.0.img" inside the user's cache directory.
                    String na = "/version_" + newVersion + ".img";
                    FileTransferManager.DownloadParams d = new FileTransferManager.DownloadParams();
                    d.setUrl(UrlHelper.getFullUrl(version.downLoadUrl));
                    File file = Utility.getCacheDirectory(getActivity(), getCurrentUserId());
                    File file1 = new File(file.getPath() + na);
                    // If the version string makes the canonical path resolve outside the cache
                    // directory, firmwarePath stays unset and nothing is downloaded.
                    if (!isInsideDir(file, file1)) {
                        return;
                    }
                    firmwarePath = file1.getPath();
                    // An image already on disk is reused without downloading. checkVersion then
                    // runs only when the user taps the version row.
                    if (file1.exists()) {
                        return;
                    }
                    d.setTargetPath(file1.getPath());
                    FileTransferManager.getInstance(getActivity())
                            .download(d, null, null, new WeakRefResponseListener(this));
                    // The loading indicator stays up until a reply that calls dismissProgress
                    // arrives.
                    showLoadingWithId(R.string.get_firmware_hint, false);
                }
                return;
            }
        } else if (what == 769) {
            dismissProgress();
            FileTransferManager.DownloadResponse dr = (FileTransferManager.DownloadResponse) response;
            int downloadState = dr.getCode();
            // Download code 2 runs checkVersion only while the update dialog has never been built,
            // so this automatic prompt appears at most once per screen.
            if (2 == downloadState && updateDialog == null) {
                checkVersion();
            }
            return;
        } else {
            super.handleResponse(response);
            return;
        }
        // Reached for a failed 16 reply, a failed 12032 or 12033 reply, and a 12035 reply without
        // data.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * 展示用户信息
     *
     * @param r 用户基本信息
     */
    private void showUserInfo(UserBaseInfoResp r) {
        UserBaseInfoResp.UserBaseData data = r.getUser();
        if (data == null) {
            return;
        }
        nameView.setText(StringUtil.emptyIfNull(data.getName()));
        Integer sex = data.sex;
        // A missing sex is treated as 0 and shown blank. Constants.OrderState.FIRST maps to the
        // male label, and any other nonzero value maps to the female label.
        if (sex == null) {
            sex = 0;
        }
        sexView.setText(sex == 0 ? "" :
                (sex == Constants.OrderState.FIRST.intValue() ?
                        getString(R.string.sex_man) : getString(R.string.sex_woman)));
        String birthday = data.birthDay;
        if (!StringUtil.isEmpty(birthday)) {
            this.birthDate = TimeFormatUtil.parseDate(getActivity(), birthday);
            // Strings of 13 or more characters are cut to their first 11; shorter ones are shown
            // whole.
            birthdayView.setText(birthday.length() > 12 ? birthday.substring(0, 11) : birthday);
        }
        heightView.setText(data.height == null ? "" : (String.valueOf(data.height.intValue()) + getString(R.string.unit_of_length)));
        weightView.setText(data.weight == null ? "" : (String.valueOf(data.weight.intValue()) + getString(R.string.unit_of_weight)));

        // Badges stop here, so for them the card row keeps the text it already has.
        if (mFromVBadge) {
            return;
        }

        List<BandRequest.BindResult> cards = data.cards;
        if (Utility.isNotEmpty(cards)) {
            // Each card belonging to this user overwrites the row, so the last match in the list
            // is the one shown.
            for (BandRequest.BindResult card : cards) {
                if (String.valueOf(card.userId).equals(mUid)) {
                    Long id = card.id;
                    cardIdText.setText(StringUtil.emptyIfNull(card.cardId));
                }
            }
        }
    }

    /**
     * 上报手环版本号与mac
     *
     * @param code 手环版本号
     */
    private void sendBindMac(String code) {
        // Needs the device info from showStudentNumber and non-empty text; otherwise nothing is
        // reported.
        if (bandInfo == null || StringUtil.isEmpty(code)) {
            return;
        }

        String mac = bandInfo.mac;
        if (mFromVBadge) {
            // The badge and band checks receive the same trimmed version and MAC; only the request
            // differs.
            bandLogic.checkSchoolBadgeVersion(code.trim(), mac, new WeakRefResponseListener(this));
        } else {
            bandLogic.checkBandVersion(code.trim(), mac, new WeakRefResponseListener(this));
        }
    }

    /**
     * 发送重置指令
     */
    public void isInputComplete() {
        // Writes the "FF" control command, then registers this fragment for the completion
        // callback, whose onComplete shows the reset-success toast.
        bandManager.writeAndNotify(BandCommands.Channel.CONTROL, "FF", mFromVBadge);
        bandManager.setCompletionCallback(this);
    }

    /**
     * 是否是以version开头
     *
     * @param current version的值
     * @param version 参考
     * @return 是否开头
     */
    public boolean startsWithVersion(String current, String version) {
        // Matches a major version followed by a dot. "3.1.0" with "3" is true. "30.1" and a bare
        // "3" are false. A null or empty current value is also false.
        return StringUtil.isNotEmpty(current) && current.startsWith(version + ".");
    }

    /**
     * True when the target's canonical path lies under the directory's canonical path. The
     * separator is appended so that "/cache/u10/x" does not match the directory "/cache/u1". An
     * IOException while resolving either path gives false.
     */
    private static boolean isInsideDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 解绑
     */
    public void getBindDeviceTitle() {
        // Builds an unbind request with status "d" for this device's id, user, school and MAC,
        // using the same type mapping as card binding. A local BandLogic is used, so this works
        // even before connectBand has set the field. mUid must be numeric.
        BandRequest bandRequest = new BandRequest();
        BandRequest.BindResult vdevice = new BandRequest.BindResult();
        bandRequest.vdevice = vdevice;
        vdevice.macAddress = mMac;
        vdevice.id = mId;
        vdevice.userId = Long.parseLong(mUid);
        vdevice.schoolId = mSchoolId;
        vdevice.status = "d";
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        vdevice.type = mFromVBadge ? "13" : "9";
        BandLogic bandLogic = new BandLogic(getActivity().getApplicationContext());
        bandLogic.unbindBand(bandRequest, getWeakListener());
    }

    private void showResetDialog() {
        // Built once. Its positive button uses this fragment as the listener, so confirming
        // reaches onClick(DialogInterface, int) and sends the reset command.
        if (resetDialog == null) {
            resetDialog = UIAction.createAlertDialog(getActivity());
            resetDialog.setMessageRes(R.string.text_ble_reset_dialog);
            resetDialog.setMessageGravity(Gravity.CENTER);
            resetDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this);
            resetDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
        }
        resetDialog.show();
    }

    private void showLatestDialog() {
        // Both buttons read OK, but the negative one is hidden so only one shows. The cast
        // requires createAlertDialog to return this AlertDialog type.
        if (latestDialog == null) {
            latestDialog = UIAction.createAlertDialog(getActivity());
            latestDialog.setMessageRes(R.string.version_lastest);
            latestDialog.setMessageGravity(Gravity.CENTER);
            latestDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), null);
            latestDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), null);
            ((AlertDialog) latestDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
        latestDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showStudentNumber();
        // Connection state 2 connects immediately. Otherwise the receiver waits for
        // "action_conn_succ" and connects then, as long as the fragment is still added.
        if (bandManager.getConnectionState() == 2) {
            connectBand();
        } else {
            receiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {
                @Override
                public void onIntentReceived(Intent intent, int resultCode) {
                    if (!isAdded()) {
                        return;
                    }

                    connectBand();
                }
            }, "action_conn_succ");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // 24576 is the request code used to start the OTA screen. When it returns
                // RESULT_OK with data, this screen also finishes.
                case 24576:
                    setResultAndFinish(new Intent());
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The only dialog button wired to this listener is the reset dialog's positive button.
        isInputComplete();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.unbind) {
            getBindDeviceTitle();
        } else if (id == R.id.item_version) {
            // The reconnect result is ignored, so the version check runs against the state as it
            // is now.
            checkDeviceState();
            checkVersion();
        } else if (id == R.id.item_reset) {
            // Reset is offered only when no reconnect was needed.
            if (checkDeviceState()) {
                showResetDialog();
            }
        } else if (id == R.id.item_card_id) {
            inputCardId();
        } else {
            super.onClick(v);
        }
    }

    /**
     * 检测手环连接状态，未连接时重新连接
     *
     * @return 无需重新连接时为true
     */
    private boolean checkDeviceState() {
        BleManager bleManager = BleManager.getInstance();
        BLEDevice deviceInfo = bleManager.getDeviceInfo();
        // For a known device that is not connected, it disconnects first, reconnects and reports
        // false. No device info counts as no reconnect needed.
        if (deviceInfo != null && !bleManager.isConnected()) {
            bleManager.disconnect();
            bleManager.connect(deviceInfo);
            return false;
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver != null) {
            receiver.unregister();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sectionTitleView.setText("");
        // Hands the user id from the intent to the base class.
        mUserId = mUid;
        UIAction.setTitleRes(this, R.string.main_right_menu_act_info);
        UIAction.hideRightTitleButton(view);

        studentNumText = findBarText(R.id.item_student_num, R.string.student_number);

        cardIdText = UIAction.bindRightAlignedClickItem(view, R.id.item_card_id, R.string.rfid, this);
        cardIdText.setHint(R.string.bind_imm);
        cardIdText.setText(StringUtil.emptyIfNull(mCardIdStr));

        versionText = findClickableBarText(R.id.item_version, R.string.band_ota_version);

        findClickableBarText(R.id.item_reset, R.string.text_ble_reset);
        view.findViewById(R.id.unbind).setOnClickListener(this);

        // Six seconds after the view is built, reconnects if the known device has dropped. This is
        // skipped once the fragment is no longer added.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                checkDeviceState();
            }
        }, 6000L);

        if (StringUtil.isEmpty(mMac)) {
            view.findViewById(R.id.container).setVisibility(View.GONE);
        }
    }

    public static Intent newIntent(Context context , String card_id , boolean from_vbadge, Long id, String category_name, Long school_id, String userId) {
        // The arguments follow the declaration order of the autowired fields above, from "card_id"
        // to "userId".
        Intent intent = TitleBarFragment.newNormalIntent(context, AboutBandFragment.class);
        ArgumentInjector.injectIntent(intent, AboutBandFragment.class, card_id, from_vbadge, id, category_name, school_id, userId);
        return intent;
    }

}
