/*
 * Scans codes either from a live camera preview, driven by a ScanFrame and a DecodeHandler, or
 * from a picked image decoded by ZBar on a background task. Decoded text either goes back to the
 * caller as a "text" result or, when the "scan_result" argument is set, is routed by
 * handleScanResult. Routing sends URLs through handleGroupInviteScheme, treats text without "type"
 * as a group number, and parses the rest as ScanInfoData dispatched on its type. Most branches
 * start server requests whose replies reach onResponse, which switches on the request id to open a
 * screen, restart scanning or finish. The camera opens only after the first layout pass and a live
 * surface, and onPause tears down the decode handler, scanner and beep player that onResume
 * rebuilds.
 */
package cn.soldalix.architecture.scan;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import cn.soldalix.architecture.approval.ApprovalCommendFragment;
import cn.soldalix.architecture.approval.DocumentApprovalFragment;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.scancode.ScanVPosCheckOpenDoorFragment;
import cn.soldalix.architecture.scancode.ScanVPosOpenPasswordFragment;
import cn.soldalix.architecture.scancode.ScanVScreenManagerPasswordFragment;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AttendanceLogic;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.ScanManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.capture.ActivityTimer;
import cn.soldalix.groups.logic.capture.DecodeHandler;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.location.LocationData;
import cn.soldalix.groups.logic.location.LocationHelper;
import cn.soldalix.groups.logic.location.LocationInfoCallback;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.DoorPasswordResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.ScanInfoData;
import cn.soldalix.groups.logic.transport.data.ScreenLoginData;
import cn.soldalix.groups.logic.transport.data.SurfaceResp;
import cn.soldalix.groups.logic.transport.data.User;
import cn.soldalix.groups.logic.transport.data.WorkAttendanceReq;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.scanner.ResultCallback;
import cn.soldalix.groups.scanner.ScanFrame;
import cn.soldalix.groups.scanner.zxing.ZxingScanFrame;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.ViewfinderView;
import cn.soldalix.groups.utils.DomainUtils;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.rxutil.wrap.RxFragmentLifeCycle;
import cn.soldalix.groups.utils.task.BackgroundTask;
import cn.soldalix.groups.utils.task.TaskExecutor;

import cn.soldalix.groups.utils.BitmapUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.zbar.BarcodeResult;
import net.sourceforge.zbar.ZBarScanner;

import retrofit2.Call;

/**
 * Opens the camera, scans QR codes and handles the scanned content.
 */
@FragmentName("MipcaActivityCaptureFragment")
public class ScanCaptureFragment extends TitleBarFragment implements View.OnClickListener, SurfaceHolder.Callback, ResultCallback {

    /**
     * Created in onActivityCreated (a null scanner finishes the fragment), sized in the first
     * global layout callback, opened in initCamera and released in onPause.
     */
    protected ScanFrame scanner;
    protected SurfaceView previewView;
    protected SurfaceHolder surfaceHolder;
    protected ViewfinderView viewfinder;
    /**
     * Taken from the "group_number" argument; when empty, type "3" scans use handleUserScanAlt
     * instead of handleUserScan, and the value is passed to the profile screen in response 261.
     */
    protected String groupNumber;
    protected String groupName;
    /**
     * When this argument equals "1175", scanned text without "type" is rejected with a tip instead
     * of being looked up as a group number.
     */
    protected String messageType;
    /**
     * Shown while a group detail lookup runs; cancelling it cancels that Call. It is dismissed by
     * response 258 or in onDestroyView.
     */
    private ProgressDialog progressDialog7;
    /**
     * True while a preview surface exists, so onResume can open the camera directly instead of
     * waiting for surfaceCreated; cleared by surfaceDestroyed and by the layout setup.
     */
    private boolean surfaceInitialized;

    /**
     * Handed to the scanner through getHandler; null before the camera opens, after an open
     * failure and after onPause.
     */
    private DecodeHandler decodeHandler;
    /**
     * Created in the layout callback and notified on every camera decode; handleDecodeResult
     * relies on it already existing.
     */
    private ActivityTimer activityTimer;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;
    private boolean vibrate;
    private Bitmap barcodeBitmap;
    /**
     * Remembered from a type "7" scan so response 10758 can pass it to the screen authority page.
     */
    private String terminalClientId;
    /**
     * Filled by the LocationHelper started in onPermissionsDenied; resolveScanUrl needs it for
     * appType "1040" and shows an error toast while it is null.
     */
    private LocationData locationInfo;

    /**
     * Rewinds the beep after each play so the next start() replays it from the beginning.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * From the "scan_result" argument; when true, decoded text is routed by handleScanResult
     * instead of being returned raw to the caller.
     */
    private boolean scanResultMode = false;

    /**
     * From "get_terminal_info"; when true, every parsed ScanInfoData is returned through
     * handleClientScan whatever its type.
     */
    private boolean terminalInfoMode = false;
    /**
     * From "get_iot_info"; when true, handleScanResult skips all routing and returns the id cut
     * out by handleIdScan.
     */
    private boolean iotInfoMode = false;

    /**
     * Main-thread handler for three message codes: 1 rebuilds the decode handler (sent 3 s later
     * by scheduleRestart), 300 carries text decoded from a picked image, and 303 carries a failure
     * toast text. Messages that arrive after the fragment is detached are dropped.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            super.handleMessage(msg);
            // Every message closes the loading indicator shown by decodeImageFile, whatever its
            // code.
            dismissProgress();
            switch (msg.what) {
                case 1:
                    // The old handler is quit first, so only one DecodeHandler is ever bound to
                    // the scanner.
                    if (decodeHandler != null) {
                        decodeHandler.quit();
                        decodeHandler = null;
                    }
                    decodeHandler = new DecodeHandler(ScanCaptureFragment.this, scanner);
                    break;
                case 300: {
                    // The scan_result branch skips processScanText's empty-text check; the other
                    // branch goes through processScanText, which toasts scan_fail on empty text.
                    if (scanResultMode) {
                        String scanText = (String) msg.obj;
                        handleScanResult(scanText);
                    } else {
                        processScanText((String) msg.obj, barcodeBitmap);
                    }
                    break;
                }
                case 303:
                    showShortToast((String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Builds the beep player at most once and only when the ringer allows it; onResume sets
     * playBeep before calling this. On an IOException the player is dropped, so playBeepAndVibrate
     * later plays no sound but still vibrates.
     */
    private void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            // Play the beep on the music stream.
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(completionListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                // The beep plays at a tenth of full volume on both channels.
                mediaPlayer.setVolume(0.1f, 0.1f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * Sends message 1 after 3000 ms, which rebuilds the decode handler so camera scanning resumes
     * after an unusable result.
     */
    private void scheduleRestart() {
        messageHandler.sendEmptyMessageDelayed(1, 3000);
    }

    /**
     * Called from the main thread after camera decodes and from the background task in
     * decodeImageFile; vibration lasts 200 ms.
     */
    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200L);
        }
    }

    /**
     * Returns the whole parsed ScanInfoData to the caller under "data" and finishes. An empty
     * client id returns without any result.
     */
    private void handleClientScan(ScanInfoData scanInfoData) {
        String clientId = scanInfoData.getClientId();
        scanInfoData.getMac();
        if (StringUtils.isEmpty(clientId)) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("data", scanInfoData);
        setResultAndFinish(intent);
    }

    /**
     * Handles scan types "8" and "10". It needs a network connection plus a non-empty client id
     * and random value; otherwise it returns silently or shows a toast. The user's group list is
     * loaded and checked on an io thread, and the Boolean reaches the main thread. A manager of
     * any numbered group gets a server password request whose reply is handled under request id
     * 10762. Anyone else goes straight to the password page with a null password.
     */
    private void handleTypedScan(final String type, ScanInfoData scanInfoData) {
        final String userId = this.getCurrentUserId();
        final Context appContext = getActivity().getApplicationContext();
        if (!Utility.isNetworkConnected(appContext)) {
            ToastUtils.showText(appContext, appContext.getString(R.string.network_broken));
            return;
        }

        final String clientId = scanInfoData.getClientId();
        final String resultStr = scanInfoData.getRandom();
        if (!StringUtils.isEmpty(clientId) && !StringUtils.isEmpty(resultStr)) {
            Observable<List<ContentQueries.GroupInfo2>> observable = Observable.create(new ObservableOnSubscribe<List<ContentQueries.GroupInfo2>>() {
                @Override
                public void subscribe(ObservableEmitter<List<ContentQueries.GroupInfo2>> emitter) {
                    // Runs on the io scheduler because of subscribeOn below, so this local query
                    // stays off the main thread.
                    ArrayList<ContentQueries.GroupInfo2> list = ContentQueries.GroupInfo2.getFiveTypeList(getActivity(), ClassTreeContract.GUris.gUri, userId);
                    if (Utility.isNotEmpty(list)) {
                        emitter.onNext(list);
                    } else {
                        // An empty or null group list becomes an error; the error consumer then
                        // only dismisses the progress indicator, so no page opens.
                        emitter.onError(new Exception("groupList is null"));
                    }
                }
            });

            // GroupFilterMapper blocks inside flatMap; this is acceptable only because the chain
            // is subscribed on Schedulers.io(). bindUntilEvent drops the result if the view is
            // destroyed first.
            addDisposable(observable.flatMap(new GroupFilterMapper(appContext, userId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindUntilEvent(RxFragmentLifeCycle.DESTROY_VIEW))
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean hasMGManager) {
                            if (hasMGManager) {
                                showLoadingWithId(R.string.submitting_data, false);
                                // This array is kept with the request and read back in onResponse
                                // case 10762 as followParams[0] (type) and followParams[1] (client
                                // id), so the order must stay as it is.
                                Object[] data = new Object[]{type, clientId};
                                ScanManager sm = new ScanManager(getActivity().getApplicationContext());
                                sm.loadManagerPassword(data, clientId, resultStr, ScanCaptureFragment.this);
                            } else if ("10".equals(type)) {
                                ScanVPosOpenPasswordFragment.launch(ScanCaptureFragment.this, clientId, null,4);
                            } else {
                                ScanVScreenManagerPasswordFragment.launch(ScanCaptureFragment.this, clientId, null,4);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            dismissProgress();
                        }
                    }));
        }
    }

    /**
     * Handles scan type "11": it needs a network connection, a client id and a terminal type, then
     * opens the open-door check page with request code 0, which onActivityResult passes to super.
     */
    private void handleOpenDoorScan(ScanInfoData scanInfoData) {
        final Context appContext = getActivity().getApplicationContext();
        if (!Utility.isNetworkConnected(appContext)) {
            ToastUtils.showText(appContext, appContext.getString(R.string.network_broken));
            return;
        }

        String clientId = scanInfoData.getClientId();
        String type = scanInfoData.getTerminalType();
        if (StringUtils.isEmpty(clientId) || StringUtils.isEmpty(type)) {
            return;
        }

        ScanVPosCheckOpenDoorFragment.launch(this, scanInfoData, 0);
    }

    /**
     * Empty text shows scan_fail and does nothing else. Otherwise the text is either routed
     * (scan_result mode) or returned to the caller as the "text" extra before finishing.
     */
    private void processScanText(String scanText, Bitmap barcodeBitmap) {
        if (TextUtils.isEmpty(scanText)) {
            showShortToast(R.string.scan_fail);
        } else {
            if (scanResultMode) {
                handleScanResult(scanText);
            } else {
                Intent intent = new Intent();
                intent.putExtra("text", scanText);
                setResultAndFinish(intent);
            }
        }
    }

    /**
     * Handles scan type "12" by building an attendance request with one punch card. Its date and
     * time are both formatted from the single instant decoded from signTime, and the reply arrives
     * through getWeakListener.
     */
    private void handlePunchScan(ScanInfoData scanInfoData) {
        long time = Utility.decodeBase64Long(scanInfoData.signTime);
        WorkAttendanceReq workAttendance = new WorkAttendanceReq();
        workAttendance.terminalId = scanInfoData.getClientId();
        workAttendance.terminalType = "1006";
        List<WorkAttendanceReq.PunchCardItem> cards = new ArrayList<>();
        workAttendance.cards = cards;
        WorkAttendanceReq.PunchCardItem punchCard = new WorkAttendanceReq.PunchCardItem();
        cards.add(punchCard);
        punchCard.date = TimeFormatUtil.formatCompactDate(new Date(time));
        punchCard.time = TimeFormatUtil.formatCompactTime(new Date(time));
        punchCard.punchType = "4";
        //userid
        punchCard.userId = getCurrentUserId();
        // The school id comes from the current group session's parent id, not from the scanned
        // data.
        punchCard.schoolId = GroupSessionFacade.getParentId();

        showLoadingRes(R.string.please_wait);
        new AttendanceLogic(getAppContext()).addWorkAttendance(workAttendance, getWeakListener());
    }

    /**
     * Opens the scan-login page with request code 3; a RESULT_OK from it finishes this fragment
     * with an empty result. A null terminal name becomes "".
     */
    private void openClientWebPage(String content, String terminal) {
        Intent intent = NormalActivity.scanLoginIntent(getActivity());
        intent.putExtra("text", content);
        intent.putExtra("clientName", StringUtils.nullToEmpty(terminal));
        startActivityForResult(intent, 3);
    }

    /**
     * Reads key=value pairs from the segment after the first '?' or ';'. Example: "a?x=1&y=2"
     * becomes "a;x=1&y=2", segment "x=1&y=2", giving {x=1, y=2}. Pairs without '=' are skipped,
     * and for "k=v=w" only "v" is kept. Text with no '?' or ';' gives an empty map.
     */
    private static Map<String, String> parseQueryParams(String x5scan) {
        Map<String, String> result = new HashMap<>();
        x5scan = x5scan.replace("?", ";");
        if (!x5scan.contains(";")) {
            return result;
        }
        if (x5scan.split(";").length > 1) {
            // Only the first segment after a separator is used; text after a further ';' is
            // ignored.
            String queryParams = x5scan.split(";")[1];
            for (String queryParam : queryParams.split("&")) {
                if (queryParam.split("=").length > 1) {
                    result.put(queryParam.split("=")[0], queryParam.split("=")[1]);
                }
            }
        }
        return result;
    }

    /**
     * Returns false only for empty or non-URL text, so every URL is consumed here. An
     * "action=groupInvite" URL starts a group detail lookup, and an empty groupId ends handling
     * with no feedback. Other URLs are routed by loginType, then by appType, and finally open in
     * the web view.
     */
    private boolean handleGroupInviteScheme(String x5scan) {
        if (StringUtils.isEmpty(x5scan) || !StringUtils.isUrl(x5scan)) {
            return false;
        }

        Map<String, String> queryParams = parseQueryParams(x5scan);
        // With a groupId, the lookup reply comes back under request id 258 and goes through the
        // membership checks there.
        if (queryParams.containsKey("action") && "groupInvite".equals(queryParams.get("action"))) {
            String groupId = queryParams.get("groupId");
            if (StringUtils.isEmpty(groupId)) {
                return true;
            }
            // 查询群信息
            GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
            Call call = groupManager.getGroupDetail(groupId, (Response.ResponseListener) new WeakRefResponseListener(this));
            progressDialog7 = UIAction.createProgressDialog(getActivity());
            progressDialog7.setMessage(getString(R.string.add_group_entry_searching));
            progressDialog7.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    call.cancel();
                }
            });
            progressDialog7.show();
            return true;
        }

        String type = queryParams.get("appType");
        // A non-empty loginType wins over appType and sends the "qrcode" parameter, not the whole
        // URL, to the scan-login page.
        if (StringUtils.isNotEmpty(queryParams.get("loginType"))) {
            openClientWebPage(queryParams.get("qrcode"), "client");
        } else if ("1248".equals(type) || "1001".equals(type) || "1235".equals(type)) {
            // For these three appType values, only the "msgId" parameter is used; the message
            // reply is handled in onResponse.
            showLoadingRes(R.string.loading_data);
            MessageManager.getInstance(getAppContext()).getMessageById2(queryParams.get("msgId"), null, getCurrentUserId(), new WeakRefResponseListener(this));
        } else {
            // The domain test runs on the URL as scanned, before resolveScanUrl appends
            // parameters; a match adds the token flag to the web page intent.
            boolean userDomain = isUserDomainUrl(x5scan);
            x5scan = resolveScanUrl(x5scan, type);
            Intent intent = ViewWebPage.newIntent(getActivity(), "", x5scan);
            if (userDomain) {
                ViewWebPage.putTakeToken(intent);
            }
            startActivityAndFinish(intent);
        }
        return true;
    }

    /**
     * The URL host is reduced to its main domain with DomainUtils and compared against the value
     * UserInfo returns from getAvatarUrl. A missing UserInfo or an empty value gives false.
     */
    private static boolean isUserDomainUrl(String url) {
        UserInfo userInfo = UserInfo.getInstance();
        if (userInfo == null) {
            return false;
        }
        String mDomain = userInfo.getAvatarUrl();
        if (StringUtils.isEmpty(mDomain)) {
            return false;
        }
        String host = DomainUtils.getMainDomain(Uri.parse(url).getHost());
        return DomainUtils.isSameDomain(host, mDomain);
    }

    /**
     * Returns the text after the first "id/" under "id". Text without "/id" or without "id/"
     * returns a null id.
     */
    private void handleIdScan(String x5scan) {
        String mgId = null;
        if (StringUtils.isNotEmpty(x5scan) && x5scan.contains("/id") && x5scan.contains("id/")) {
            // The cut starts after the first "id/" in the text; e.g. "x/id/42" yields "42". The
            // result is returned as "id" even when null, and the fragment always finishes.
            mgId = x5scan.substring(x5scan.indexOf("id/") + 3, x5scan.length());
        }

        Intent intent = new Intent();
        intent.putExtra("id", mgId);
        setResultAndFinish(intent);
    }

    /**
     * Used when the fragment has a group number: queries the scanned user's relation within that
     * group, passing "1175". The reply is delivered to onResponse through a weak listener.
     */
    private void handleUserScan(String tokenId) {
        // 跳转到个人名片个人界面
        GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
        groupManager.queryUserRelation(tokenId, groupNumber, "1175", new WeakRefResponseListener(this));
    }

    /**
     * Used when no group number was given: queries the scanned user's relations without a group.
     */
    private void handleUserScanAlt(String tokenId) {
        // 跳转到个人名片个人界面
        GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
        groupManager.queryUserRelations(tokenId, new WeakRefResponseListener(this));
    }

    /**
     * Any IOException or RuntimeException from opening the camera returns silently without a
     * DecodeHandler, so getHandler stays null and no camera decoding runs until the camera is
     * opened again.
     */
    protected void initCamera(SurfaceHolder surfaceHolder) {
        try {
            scanner.openCamera(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }

        decodeHandler = new DecodeHandler(ScanCaptureFragment.this, scanner);
    }

    /**
     * Empty hook for subclasses, called once the layout callback has set up the scanner and
     * viewfinder.
     */
    protected void onViewfinderReady(ViewfinderView viewfinderView) {
    }

    /**
     * A valid barcode has been found, so give an indication of success and show
     * the results.
     *
     * @param scanText The contents of the barcode.
     */
    public void handleDecodeResult(String scanText, Bitmap barcodeBitmap) {
        // Entry point for camera decodes; activityTimer must already exist, which is true once the
        // layout callback has run.
        activityTimer.onActivity();
        playBeepAndVibrate();
        processScanText(scanText, barcodeBitmap);
    }

    /**
     * After the parent's handling, starts a LocationHelper whose callback replaces locationInfo
     * with each new location delivered.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        LocationHelper locationHelper = new LocationHelper(getActivity(), false, new LocationInfoCallback() {
            @Override
            public void onLocationData(int locationCode, LocationData locationData) {
                locationInfo = locationData;
            }
        });
        locationHelper.registerListener();
        locationHelper.start();
    }

    /**
     * Dispatches server replies by request id. Cases that break fall through to finishCurrent at
     * the bottom; cases that return leave the fragment open unless they finished it themselves.
     * Unknown ids go to the parent class.
     */
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            // Shows a success toast only for a reply with code 1; any other reply shows the server
            // message. Both paths then finish.
            case 8459: {
                dismissProgress();
                BaseResp resp = (BaseResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    showShortToast(R.string.attendance_succ);
                }
                break;
            }
            case 1027: {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                break;
            }
            // Group detail reply. Group types "2", "20" and "23" require the current user to
            // appear among the relations with status "1"; otherwise the join page opens. For
            // example, type "20" with the user at status "0" opens the join page. Surviving groups
            // with relations either broadcast a preferred group and finish, or open the group
            // home. Groups without relations open the group detail page. A failed reply or a null
            // group shows the server message and finishes.
            case 258: {
                if (progressDialog7 != null && progressDialog7.isShowing()) {
                    progressDialog7.dismiss();
                }
                GroupResp groupResp = (GroupResp) response.getData();
                if (groupResp != null && groupResp.getCode() == 1) {
                    GroupInfo info = groupResp.getGroup();
                    List<GroupRelationInfo> groupRelationInfos = groupResp.getRelations();
                    if (info != null) {
                        if ("2".equals(info.getType()) || "20".equals(info.getType()) || "23".equals(info.getType())) {
                            if (groupRelationInfos != null && !groupRelationInfos.isEmpty()) {
                                boolean member = false;
                                for (GroupRelationInfo groupRelationInfo : groupRelationInfos) {
                                    if (StringUtils.isEqual(getCurrentUserId(), groupRelationInfo.getUserId()) && "1".equals(groupRelationInfo.getStatus())) {
                                        member = true;
                                        break;
                                    }
                                }
                                if (!member) {
                                    startActivityAndFinish(NormalActivity.joinGroupIntent(getActivity(), info));
                                    return;
                                }
                            } else {
                                startActivityAndFinish(NormalActivity.joinGroupIntent(getActivity(), info));
                                return;
                            }
                        }

                        if (groupRelationInfos != null && !groupRelationInfos.isEmpty()) {
                            // Apps that are not the school, office or parent app set the preferred
                            // group by local broadcast instead of opening a page. The group extras
                            // are added only for relation "1" with a non-null id, but the
                            // broadcast is always sent.
                            if (!CommCheck.isSchoolApp() && !CommCheck.isOfficeApp() && !CommCheck.isParentApp()) {
                                Intent intent = new Intent("cn.soldalix.classtree.action.SET_PREFERED_GROUP_NUMBER");
                                if ("1".equals(info.getRelation()) && info.getId() != null) {
                                    String groupType = info.getType();
                                    if (groupType != null) {
                                        intent.putExtra("group_type", groupType);
                                    }
                                    intent.putExtra("group_id", String.valueOf(info.getId()));
                                    intent.putExtra("group_number", info.getNumber());
                                }
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                break;
                            }
                            startActivityAndFinish(NormalActivity.groupHomeIntent(getActivity(), String.valueOf(info.getId()), info.getNumber(), info.getName(), info.getType()));
                            return;
                        }
                        startActivityAndFinish(NormalActivity.groupDetailIntent(getActivity(), GroupManager.groupNumberOf(info), info.getCategory(), null));
                        return;
                    }
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                break;
            }
            // Relation lookup reply: the first relation becomes a User and opens the profile page
            // with this fragment's group number and name. An empty list finishes. A failed reply
            // shows the message and restarts scanning. A null first relation or user id leaves the
            // fragment open.
            case 261: {
                GroupResp groupResp = (GroupResp) response.getData();
                if (groupResp != null && groupResp.getCode() == 1) {
                    List<GroupRelationInfo> list = groupResp.getRelations();
                    if (list != null && !list.isEmpty()) {
                        GroupRelationInfo groupRelationInfo = list.get(0);
                        if (groupRelationInfo == null || groupRelationInfo.getUserId() == null) {
                            return;
                        }
                        User user = new User();
                        user.setAvatar(groupRelationInfo.getAvatar());
                        user.setUserId(groupRelationInfo.getUserId());
                        user.setName(groupRelationInfo.getName());
                        user.setExtension(groupRelationInfo.getExtension());
                        user.setId(groupRelationInfo.getId());
                        user.setType(groupRelationInfo.getType());
                        Intent intent = NormalActivity.userProfileIntent(getActivity(), "", "", groupNumber, "1005", null, null);
                        intent.putExtra("data", user);
                        intent.putExtra("extra_qrcode", true);
                        intent.putExtra("group_name", groupName);
                        startActivityAndFinish(intent);
                    } else {
                        finishCurrent();
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    scheduleRestart();
                }
                return;
            }
            // Admin lookup reply. The admin's user id also becomes the numeric id through
            // Long.valueOf, so it must be numeric text. The profile uses the admin's own group
            // number and name. A failed reply restarts scanning.
            case 345: {
                GroupResp groupResp = (GroupResp) response.getData();
                if (groupResp != null && groupResp.getCode() == 1) {
                    GroupRelationInfo admin = groupResp.getAdmin();
                    if (admin == null || admin.getUserId() == null) {
                        ToastUtils.showRes(getActivity(), R.string.action_failed);
                        return;
                    } else {
                        User user = new User();
                        user.setAvatar(admin.getAvatar());
                        user.setUserId(admin.getUserId());
                        user.setName(admin.getName());
                        user.setExtension(admin.getExtension());
                        user.setId(Long.valueOf(admin.getUserId()));
                        user.setType(admin.getType());
                        Intent intent = NormalActivity.userProfileIntent(getActivity(), "", "", admin.getGroupNumber(), "1005", null, null);
                        intent.putExtra("data", user);
                        intent.putExtra("extra_qrcode", true);
                        intent.putExtra("group_name", admin.getGroupName());
                        startActivityAndFinish(intent);
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    scheduleRestart();
                }
                return;
            }
            // Approval check. It collects the distinct user ids of praise entries with direction
            // "to" and status other than "4"; e.g. (u1,to), (u2,from), (u1,to) gives [u1]. If the
            // current user is among them and the group is stored locally, the approval page opens
            // and the fragment finishes. If the group is missing, nothing happens. A user not in
            // the list gets the no-authority toast.
            case 1034: {
                dismissProgress();
                MessageResp getMessageResp = (MessageResp) response.getData();
                if (getMessageResp == null || getMessageResp.getCode() != 1) {
                    return;
                }
                cn.soldalix.groups.logic.transport.data.Message message = getMessageResp.getMessage();
                if (message == null) {
                    return;
                }
                List<PraiseInfo> praiseInfos = message.getPraiseInfos();
                PraiseInfo userPraiseInfo = null;
                ArrayList<String> checkGroupList = new ArrayList<>();
                if (Utility.isNotEmpty(praiseInfos)) {
                    for (PraiseInfo info : praiseInfos) {
                        String type = String.valueOf(info.getUserId());
                        if ("4".equals(info.getStatus()) || !"to".equals(info.getDirection())) {
                            continue;
                        }

                        if (!checkGroupList.contains(type)) {
                            checkGroupList.add(type);
                            if (StringUtils.isEqual(type, getCurrentUserId())) {
                                userPraiseInfo = info;
                            }
                        }
                    }
                }

                if (userPraiseInfo != null) {
                    // Message type "1248" selects the document approval page class; every other
                    // type uses ApprovalCommendFragment.
                    Class approvalCommendFragment = "1248".equals(message.getMessageType()) ? DocumentApprovalFragment.class : ApprovalCommendFragment.class;
                    ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, message.getGroupNumber(), getCurrentUserId());
                    if (info != null) {
                        startActivity(ApprovalCommendFragment.newIntent(getActivity(), info.getNumber(), String.valueOf(message.getId()), message.getMessageType(), info.getGroupId(), info.getName(), checkGroupList, approvalCommendFragment));
                        break;
                    }
                } else {
                    showShortToast(R.string.not_approval_authority);
                }
                return;
            }
            // Message lookup reply; a failed reply shows the message and finishes. A reader is
            // anyone with userType other than "2" who is not the sender. A reader who has not read
            // the message (a null read status counts as DISABLED) gets the read-status page. A
            // reader who has read it gets the message detail page. For owners, category "3" opens
            // a text page and everything else the owner detail page.
            case 1063: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    finishCurrent();
                    return;
                }
                String userType = resp.getUserType();
                List<cn.soldalix.groups.logic.transport.data.Message> list = resp.getMessages();
                if (list != null && !list.isEmpty()) {
                    cn.soldalix.groups.logic.transport.data.Message message = list.get(0);
                    if (message == null) {
                        return;
                    }
                    if (message.getId() == null) {
                        return;
                    }
                    String groupId = message.getGroupId();
                    if (StringUtils.isEmpty(groupId)) {
                        return;
                    }
                    Intent intent;
                    int read = message.getReadStatus() == null ? Constants.ToggleFlag.DISABLED : message.getReadStatus();
                    String fromuserid = (message.getFromUserId() == null ? "" : String.valueOf(message.getFromUserId()));
                    // Read-status intents do not return here; they fall through to get the message
                    // content as "text" below.
                    if (!("2".equals(userType) || StringUtils.isSame(fromuserid, getCurrentUserId())) && Constants.ToggleFlag.ENABLED.intValue() != read) {
                        intent = NormalActivity.readStatusIntent(getActivity(), groupId, String.valueOf(message.getId()), StringUtils.nullToEmpty(message.getMessageType()));
                    } else {
                        if (!("2".equals(userType) || StringUtils.isSame(fromuserid, getCurrentUserId()))) {
                            intent = NormalActivity.messageDetailIntent(getActivity(), String.valueOf(message.getId()), groupId);
                            if ("1069".equals(message.getMessageType())) {
                                intent.putExtra("message_type", message.getMessageType());
                            }
                            startActivityAndFinish(intent);
                            return;
                        } else if ("3".equals(message.getCategory())) {
                            intent = NormalActivity.textPageIntent(getActivity(), message.getContent());
                            startActivityAndFinish(intent);
                            return;
                        }
                        intent = NormalActivity.ownerDetailIntent(getActivity(), String.valueOf(message.getId()), groupId);
                        // The parent link is added only for a non-zero parent id on a message the
                        // current user sent.
                        if (message.getParentId() != null && message.getParentId() != 0L && StringUtils.isSame(fromuserid, getCurrentUserId())) {
                            NormalActivity.setHasParent(intent, true);
                            NormalActivity.setParentId(intent, String.valueOf(message.getParentId()));
                        }
                        // Only owner detail intents for message type "1069" continue to the "text"
                        // extra below; all others start here.
                        if (!"1069".equals(message.getMessageType())) {
                            startActivityAndFinish(intent);
                            return;
                        }
                    }
                    intent.putExtra("text", message.getContent());
                    startActivityAndFinish(intent);
                }
                return;
            }
            // File scan reply: a null surface finishes. Otherwise the value taken from the
            // request's ScanInfoParams.getUserId() is passed as the path to the scan file page,
            // and an empty value leaves the fragment open.
            case 10753: {
                SurfaceResp resp = (SurfaceResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    if (resp.getSurface() == null) {
                        finishCurrent();
                    } else {
                        String path = ((ScanManager.ScanInfoParams) request.getData()).getUserId();
                        if (StringUtils.isEmpty(path)) {
                            return;
                        }
                        Intent intent = NormalActivity.scanFileIntent(getActivity(), path);
                        startActivityAndFinish(intent);
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    finishCurrent();
                }
                return;
            }
            // Screen login reply: on code 1 the whole reply, serialized to JSON, is handed to the
            // screen login page.
            case 10755: {
                dismissProgress();
                ScreenLoginData screenLoginResp = (ScreenLoginData) response.getData();
                if (screenLoginResp != null && screenLoginResp.getCode() == 1) {
                    String resultJson = screenLoginResp.toJsonString();
                    Intent intent = NormalActivity.screenLoginIntent(getActivity(), resultJson);
                    startActivityAndFinish(intent);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                return;
            }
            // Screen authority reply: it opens the authority page for the client id stored by the
            // type "7" scan, with request code 4. A RESULT_OK from that page finishes this
            // fragment.
            case 10758: {
                ScreenLoginData screenLoginResp = (ScreenLoginData) response.getData();
                if (screenLoginResp != null && screenLoginResp.getCode() == 1) {
                    ScreenLoginData.ScreenInfo screenInfo = screenLoginResp.getScreen();
                    if(screenInfo == null){
                        return;
                    }
                    Intent intent = NormalActivity.screenAuthorityIntent(getActivity(), terminalClientId, screenInfo.toJsonString());
                    startActivityForResult(intent, 4);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                return;
            }
            // Manager password reply for handleTypedScan. The terminal type and client id come
            // back from the Object[] sent with the request, and an empty password ends handling
            // with no feedback.
            case 10762: {
                dismissProgress();
                DoorPasswordResp doorPasswordResp = (DoorPasswordResp) response.getData();
                if (doorPasswordResp != null && doorPasswordResp.getCode() == 1) {
                    String password = doorPasswordResp.getPassword();
                    if (TextUtils.isEmpty(password)) {
                        return;
                    }
                    Object[] followParams = (Object[]) response.getRequestInfo().getData();
                    String terminalType = (String) followParams[0];
                    String clientId = (String) followParams[1];
                    if ("10".equals(terminalType)) {
                        ScanVPosOpenPasswordFragment.launch(this, clientId, password,4);
                    } else {
                        ScanVScreenManagerPasswordFragment.launch(this, clientId, password,4);
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                return;
            }
            default:
                super.onResponse(response);
                return;
        }
        // Reached only from cases that break: 8459, 1027, 258 (failure or broadcast) and 1034
        // after opening the approval page.
        finishCurrent();
    }

    /**
     * 获取解码 Handler.
     *
     * @return Handler
     */
    @Override
    public Handler getHandler() {
        // Read by the scanner to post decode work; it is null when the camera failed to open or
        // the fragment is paused.
        return decodeHandler;
    }

    /**
     * Appends user parameters only when the URL's main domain matches the user's domain value. For
     * appType "1040" it also appends location parameters. If no location is known yet, it toasts
     * an error and returns the URL with user parameters only. Any other URL is returned unchanged.
     */
    public String resolveScanUrl(String x5scan, String type) {
        UserInfo userInfo = UserInfo.getInstance();
        if (userInfo != null) {
            String mDomain = userInfo.getAvatarUrl();
            String hostName = Uri.parse(x5scan).getHost();
            String host = DomainUtils.getMainDomain(hostName);
            if (StringUtils.isNotEmpty(mDomain)) {
                if (DomainUtils.isSameDomain(host, mDomain)) {
                    x5scan = Utility.appendUserParams(x5scan, getActivity(), userInfo);
                    if ("1040".equals(type)) {
                        if (locationInfo == null) {
                            showShortToast(R.string.get_local_error);
                            return x5scan;
                        }
                        x5scan = Utility.appendLocationParams(x5scan, locationInfo);
                    }
                }
            }
        }
        return x5scan;
    }

    //处理扫码结果
    protected void handleScanResult(String x5scan) {
        // IoT mode takes priority over all other routing, including URL handling.
        if (iotInfoMode) {
            handleIdScan(x5scan);
            return;
        }
        if (handleGroupInviteScheme(x5scan)) {
            return;
        }
        // This is a plain substring test, so any text containing "type" is parsed as JSON below,
        // and everything else is treated as a group number.
        if (!x5scan.contains("type")) {
            if (!StringUtils.isEmpty(messageType) && "1175".equals(messageType)) {
                showShortToast(R.string.scan_code_review_tip);
                scheduleRestart();
            } else {
                if (StringUtils.isEmpty(x5scan)) {
                    return;
                }
                GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
                // The scanned text itself is sent as the group id; the reply is handled under
                // request id 258.
                Call call = groupManager.getGroupDetail(x5scan, (Response.ResponseListener) new WeakRefResponseListener(this));
                progressDialog7 = UIAction.createProgressDialog(getActivity());
                progressDialog7.setMessage(getString(R.string.add_group_entry_searching));
                progressDialog7.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        call.cancel();
                    }
                });
                progressDialog7.show();
            }
        } else {
            ScanInfoData scanInfoData = ScanInfoData.fromJson(x5scan);
            // Text containing "type" that does not parse finishes the fragment with no result.
            if (scanInfoData == null) {
                finishCurrent();
                return;
            }
            String type = scanInfoData.getType();
            if (StringUtils.isEmpty(type)) {
                return;
            }
            /**
             * 校验客户端信息时使用
             */
            if (terminalInfoMode || ("9".equals(type))) {
                handleClientScan(scanInfoData);
            } else if ("1".equals(type)) {
                // Type "1": asks for the group code message by id; the reply lands in onResponse.
                if (scanInfoData.getMsgId() == null) {
                    return;
                }
                String msgId = String.valueOf(scanInfoData.getMsgId());
                if (StringUtils.isEmpty(msgId)) {
                    return;
                }
                MessageManager messageManager = MessageManager.getInstance(getActivity().getApplicationContext());
                messageManager.getGroupQCodeMessageById2(msgId, getCurrentUserId(), new WeakRefResponseListener(this));

            } else if ("2".equals(type)) {
                String uuid = scanInfoData.getFileId();
                if (StringUtils.isEmpty(uuid)) {
                    return;
                }
                ScanManager scanManager = new ScanManager(getActivity().getApplicationContext());
                scanManager.loadScanInfo(uuid, getCurrentUserId(), true, new WeakRefResponseListener(this));
            } else if ("3".equals(type)) {
                // Type "3": a user card; a missing user id shows a tip and restarts scanning, and
                // groupNumber chooses which relation query runs.
                String tokenId = scanInfoData.getUserId();
                if (StringUtils.isEmpty(tokenId)) {
                    showShortToast(R.string.scan_code_review_tip);
                    scheduleRestart();
                    return;
                }

                if (StringUtils.isEmpty(groupNumber)) {
                    handleUserScanAlt(tokenId);
                } else {
                    handleUserScan(tokenId);
                }
            } else if ("5".equals(type)) {
                String url = scanInfoData.getUrl();
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                // Type "5": confirms the scanned URL for the current user, with a non-cancellable
                // loading indicator.
                showLoadingWithId(R.string.submitting_data, false);
                ScanManager sm = new ScanManager(getActivity().getApplicationContext());
                sm.confirmScan(url, getCurrentUserId(), new WeakRefResponseListener(this));
            } else if ("4".equals(type)) {
                // Type "4": needs a non-zero message id and a group id; it builds a local Message
                // with status "6" and the scan's app type, then asks MessageManager to update it.
                final Long msgId = scanInfoData.getMsgId();
                if (msgId == null || msgId == 0) {
                    return;
                }
                final String groupId = scanInfoData.getGroupId();
                if (StringUtils.isEmpty(groupId)) {
                    return;
                }
                cn.soldalix.groups.logic.transport.data.Message m = new cn.soldalix.groups.logic.transport.data.Message();
                m.setId(msgId);
                m.setGroupId(groupId);
                m.setLocalId(MessageManager.randomId());
                Utility.fillSenderInfo(m);
                m.setStatus("6");
                m.setMessageType(scanInfoData.getAppType());
                MessageManager messageManager = MessageManager.getInstance(getActivity().getApplicationContext());
                messageManager.updateGroupMessage4(m, getCurrentUserId(), 1, new WeakRefResponseListener(this), MessageManager.buildMessageUri(groupId));
            } else if ("6".equals(type)) {
                // Type "6": the mobile value is the content sent to the scan-login page, along
                // with the terminal name.
                String mobile = scanInfoData.getMobile();
                String terminal = scanInfoData.getTerminal();
                if (StringUtils.isEmpty(mobile)) {
                    return;
                }
                openClientWebPage(mobile, terminal);
            } else if ("7".equals(type)) {
                String clientId = scanInfoData.getClientId();
                if (StringUtils.isEmpty(clientId)) {
                    return;
                }
                // Type "7": the client id is stored for response 10758 before the authority
                // request is sent.
                terminalClientId = clientId;
                ScanManager scanManager = new ScanManager(getActivity().getApplicationContext());
                scanManager.requestScanAuthority(terminalClientId, new WeakRefResponseListener(this));
            } else if ("8".equals(type) || "10".equals(type)) {
                handleTypedScan(type, scanInfoData);
            } else if ("11".equals(type)) {
                handleOpenDoorScan(scanInfoData);
            } else if ("12".equals(type)) {
                handlePunchScan(scanInfoData);
            } else if ("bind_rfid".equals(type)) {
                String rfid = scanInfoData.rfid;
                Intent intent = new Intent();
                intent.putExtra("text", rfid);
                setResultAndFinish(intent);
            } else {
                // Unknown types show a tip and resume scanning after 3 s.
                showShortToast(R.string.scan_code_review_tip);
                scheduleRestart();
            }
        }
    }

    /**
     * Requests camera and location permissions, with the request set to finish the fragment on
     * cancel, then creates the ZXing scanner. A construction failure is logged, and the null
     * scanner finishes the fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MGApp.initMapSdk(getActivity());

        PermissionManager pm = PermissionManager.getInstance();
        pm.setFinishOnCancel(true);
        pm.requestPermissionsFragment(this, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        try {
            scanner = new ZxingScanFrame();
        } catch (Exception e) {
            FileLogger.errorWithThrowable("MipcaActivityCaptureFragment", "newInstance error", e);
        }
        if (scanner == null) {
            finishCurrent();
        }
    }

    /**
     * Non-OK results go to the parent class. Request 2 decodes a picked or captured image.
     * Requests 3 and 4 finish with an empty result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (Activity.RESULT_OK != resultCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 2: {
                if (data == null) {
                    return;
                }
                // A captured photo path wins over gallery selections; a missing or nonexistent
                // capture shows action_failed.
                if (data.hasExtra("capture_path")) {
                    String capturePath = data.getStringExtra("capture_path");
                    if (!StringUtils.isEmpty(capturePath) && new File(capturePath).exists()) {
                        decodeImageFile(capturePath);
                    } else {
                        showShortToast(R.string.action_failed);
                    }
                } else {
                    String[] paths = data.getStringArrayExtra("selected_paths");
                    if (paths != null && paths.length > 0) {
                        // Only the first selected path that exists is decoded; nonexistent paths
                        // are skipped silently.
                        for (String path : paths) {
                            if (new File(path).exists()) {
                                decodeImageFile(path);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 3:
            case 4: {
                Intent intent = new Intent();
                setResultAndFinish(intent);
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Shows a cancellable loading indicator, then decodes the image with ZBar on a background
     * task. Text goes to the main handler as message 300, and failure sends message 303 with the
     * scan_fail text. Either message dismisses the loading indicator.
     */
    private void decodeImageFile(final String path) {
        showLoadingWithId(R.string.scan_loading, true);
        TaskExecutor.getInstance().execute(new BackgroundTask() {
            @Override
            protected void doInBackground() {
                SystemClock.sleep(1000);
                ZBarScanner scanner = new ZBarScanner();
                BarcodeResult barcodeResult;
                // decodeFileOrFallback is given a null fallback.
                barcodeResult = scanner.getBarcodeResult(BitmapUtil.decodeFileOrFallback(path, null));
                if (barcodeResult != null) {
                    playBeepAndVibrate();
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 300;
                    msg.obj = barcodeResult.getContents();
                    messageHandler.sendMessage(msg);
                } else {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 303;
                    msg.obj = getString(R.string.scan_fail);
                    messageHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * The right title button opens the image picker with camera capture enabled and a limit of one
     * image; the result arrives as request 2.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            Intent intent = SelectImages.createIntent(getActivity());
            SelectImages.setCaptureEnabled(intent, true);
            SelectImages.setMaxCount(intent, 1);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Reads all mode flags and group data from the arguments, so the fragment must be created with
     * an arguments Bundle.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = this.getArguments();
        this.scanResultMode = arg.getBoolean("scan_result", false);
        this.terminalInfoMode = arg.getBoolean("get_terminal_info", false);
        this.iotInfoMode = arg.getBoolean("get_iot_info", false);
        this.groupNumber = arg.getString("group_number");
        this.groupName = arg.getString("group_name");
        this.messageType = arg.getString("message_type");
    }

    /**
     * Stops the activity timer before the parent tears down the view, closes the lookup dialog,
     * and drops pending decode messages. The bitmap is released as well.
     */
    @Override
    public void onDestroyView() {
        if (activityTimer != null) {
            activityTimer.shutdown();
        }

        super.onDestroyView();
        if (progressDialog7 != null) {
            if (progressDialog7.isShowing()) {
                progressDialog7.dismiss();
            }
            progressDialog7 = null;
        }
        if (decodeHandler != null) {
            decodeHandler.removeCallbacksAndMessages(null);
        }
        if (barcodeBitmap != null) {
            barcodeBitmap.recycle();
            barcodeBitmap = null;
        }
    }

    /**
     * Quits and clears the decode handler, so getHandler returns null while paused. It also
     * releases the camera and beep player, which onResume recreates.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (decodeHandler != null) {
            decodeHandler.quit();
            decodeHandler = null;
        }
        if (scanner != null) {
            scanner.release();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Does nothing without a view or scanner. Otherwise it reopens the camera or waits for the
     * surface. It then enables the beep only in normal ringer mode and builds the player after
     * playBeep is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        if (scanner == null) {
            return;
        }
        if (surfaceInitialized) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            // Push-buffer type is set on the holder before the surface is created.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        playBeep = true;
        AudioManager audioService = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;

    }

    /**
     * Scanner setup waits for the first global layout because it needs the view's measured width
     * and height. surfaceHolder is taken here, before onResume uses it.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureHandler();

        previewView = (SurfaceView) view.findViewById(R.id.preview_view);
        surfaceHolder = previewView.getHolder();

        final ViewTreeObserver obs = view.getViewTreeObserver();
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, getTitleResId());
        UIAction.setRightTitleButton(view, R.string.main_right_menu_filter_image, this);
        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isAdded() || scanner == null) {
                    return;
                }
                int w = view.getWidth();
                // The listener removes itself so setup, the viewfinder binding and the activity
                // timer are created only once per view.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                scanner.setup(getActivity(), w, view.getHeight());
                viewfinder = (ViewfinderView) view.findViewById(R.id.viewfinder_view);
                viewfinder.setZXing(scanner);
                viewfinder.setScanText(getScanText());
                viewfinder.setScanTipText(getScanTipText());
                // Reset so a later surfaceCreated is not ignored and opens the camera.
                surfaceInitialized = false;
                activityTimer = new ActivityTimer(getActivity());
                onViewfinderReady(viewfinder);

            }
        });

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * The flag prevents a second camera open if the surface is created again while already marked
     * as live.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!surfaceInitialized) {
            surfaceInitialized = true;
            initCamera(holder);
        }
    }

    /**
     * Clearing the flag makes the next onResume register for surfaceCreated instead of opening the
     * camera on a dead surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceInitialized = false;
    }

    /**
     * The fragment's layout comes from getLayoutId, which subclasses can override along with the
     * title and scan texts below.
     */
    @Override
    protected int popFragment() {
        return getLayoutId();
    }

    /**
     * 关闭扫描动画。
     */
    public void stopScanAnimation() {
        // viewfinder is assigned only in the layout callback, so this must not be called before
        // the first layout.
        viewfinder.clearPreview();
    }

    protected int getLayoutId() {
        return R.layout.scan_qr_code;
    }

    protected int getTitleResId() {
        return R.string.q_code_title;
    }

    protected String getScanText() {
        return getString(R.string.scan_text);
    }

    protected String getScanTipText() {
        return getString(R.string.scan_tip_text);
    }
}
