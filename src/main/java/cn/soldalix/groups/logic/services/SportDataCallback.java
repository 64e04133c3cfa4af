/*
 * Turns one band result from BleManager into a one-record sport upload for the connected device's
 * user. The reply goes to BLEServices.onResponse through a listener wrapping the service, and may
 * lead it to disconnect the band.
 */
package cn.soldalix.groups.logic.services;

import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.MessageData;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.BleManager;

import java.util.ArrayList;
import java.util.List;

class SportDataCallback implements BleManager.ResultCallback {

    final ConnectionRunnable connectionRunnable;

    SportDataCallback(ConnectionRunnable connectionRunnable) {
        this.connectionRunnable = connectionRunnable;
    }

    @Override
    public void onResult(MessageData message) {
        final BandRequest request = new BandRequest();
        BandRequest.SportRecord record = new BandRequest.SportRecord();
        // userId is held as a string on the device; Long.parseLong throws if it is null or not a
        // number.
        record.userId = Long.parseLong(connectionRunnable.device.userId);
        record.step = message.step;
        record.calorie = message.calorie;
        record.kilometre = message.kilometre;
        List<BandRequest.SportRecord> list = new ArrayList<>();
        list.add(record);
        request.details = list;
        // Results without a step count are not uploaded.
        if (record.step != null) {
            new BandLogic(connectionRunnable.bleServices.context).uploadSportData(request,
                    connectionRunnable.device,
                    new WeakRefResponseListener(connectionRunnable.bleServices));
        }
    }
}
