/*
 * Sends wristband, card and sport-data requests to HardwareService, each tagged with a numeric
 * request id. Direct calls to engine.enqueue pass this object as one listener and the caller's as
 * the other. The rest go through enqueue2, some with a cache key built from user and id values.
 * onResponse reacts only to 12034: a successful sport-data upload with non-empty details sends the
 * local UPLOAD_SPORT_DATA broadcast.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.logic.api.HardwareService;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.data.JumpRopeSync;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.Utility;

public class BandLogic extends BaseLogic implements Response.ResponseListener {

    private HardwareService hardwareServer;

    public BandLogic(Context context) {
        super(context);
        hardwareServer = createServer(HardwareService.class);
    }

    public void uploadSportData(BandRequest request, BLEDevice requestData, WeakRefResponseListener l) {
        Request params = new Request();
        // The BLEDevice travels as request data, but onResponse's 12034 case reads only the
        // response, not this data.
        params.setData(requestData);
        params.setRequestId(12034);
        engine.enqueue(hardwareServer.uploadsSportData(request), getContext(), params, this, l);
    }

    public void bindBand(BandRequest entity, Response.ResponseListener l) {
        Request params = new Request();
        // bindVPEN reuses 12032, and checkBandVersion and checkSchoolBadgeVersion share 12035.
        // onResponse has no case for these ids.
        params.setRequestId(12032);
        engine.enqueue(hardwareServer.bindBand(entity), getContext(), params, this, l);
    }


    public void bindVPEN(BandRequest requestEntity, WeakRefResponseListener l) {
        Request params = new Request();
        params.setRequestId(12032);
        engine.enqueue(hardwareServer.bindVPEN(requestEntity), getContext(), params, this, l);
    }

    public void uploadHistoryData(JumpRopeSync request, Response.ResponseListener l) {
        // Sent without a cache key, like getCardDetail and queryPersonalData.
        enqueue2(hardwareServer.uploadHistoryData(request), 12040, null, l);
    }

    public void getConsumeRecordsByUserId(Long userId, String cardId, int index, Response.ResponseListener l) {
        // The key adds cardId and index to 12038, so each page and card gets its own key, distinct
        // from getCards' key. String.valueOf turns a null userId into "null".
        enqueue2(hardwareServer.getConsumeRecordsByUserId(userId, index, cardId), 12038, buildCacheKey(String.valueOf(userId), String.valueOf(12038), cardId, String.valueOf(index)), l);
    }

    public void getCardDetail(Long cardId, String userId, Response.ResponseListener l) {
        enqueue2(hardwareServer.getCardDetail(cardId, userId), 12039, null, l);
    }

    public void getCards(String userId, Response.ResponseListener l) {
        // userId is not sent to the server. It only separates one user's cached card list from
        // another's under id 12038.
        enqueue2(hardwareServer.getCards(), 12038, buildCacheKey(userId, String.valueOf(12038)), l);
    }

    public void getUsersByType(String userType, String userId, Response.ResponseListener l) {
        // The key comes from userType and 12037, not from userId, so two userIds of the same type
        // share one key even though only userId reaches the server.
        enqueue2(hardwareServer.getUsersByType(userId), 12037, buildCacheKey(userType, String.valueOf(12037)), l);
    }

    public void checkSchoolBadgeVersion(String schoolId, String versionCode, WeakRefResponseListener l) {
        Request params = new Request();
        params.setRequestId(12035);
        engine.enqueue(hardwareServer.checkSchoolBadgeVersion(schoolId, versionCode), getContext(), params, this, l);
    }

    public void queryPersonalData(String userId, String startTime, String endTime, Response.ResponseListener l) {
        enqueue2(hardwareServer.queryPersonalData(userId, startTime, endTime), 12041, null, l);
    }

    public void unbindBand(BandRequest entity, WeakRefResponseListener l) {
        Request params = new Request();
        params.setRequestId(12033);
        engine.enqueue(hardwareServer.unbindBand(entity), getContext(), params, this, l);
    }

    public void checkBandVersion(String account, String deviceType, WeakRefResponseListener l) {
        Request params = new Request();
        params.setRequestId(12035);
        engine.enqueue(hardwareServer.checkBandVersion(account, deviceType), getContext(), params, this, l);
    }

    public void updateVersion(BandRequest entity, WeakRefResponseListener l) {
        Request params = new Request();
        params.setRequestId(12036);
        engine.enqueue(hardwareServer.updateVersion(entity), getContext(), params, this, l);
    }

    @Override
    public void onResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        // Only 12034 is handled, and BandRequest is cast before the checks. The broadcast goes
        // through LocalBroadcastManager, so only receivers in this process registered for
        // UPLOAD_SPORT_DATA hear it. A failed or empty upload sends nothing.
        switch (requestId) {
            case 12034: {
                BandRequest s = (BandRequest) response.getData();
                if (s != null && s.getCode() == 1 && Utility.isNotEmpty(s.details)) {
                    Intent i = new Intent("cn.soldalix.classtree.action.UPLOAD_SPORT_DATA");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
                }

            }
        }
    }
}
