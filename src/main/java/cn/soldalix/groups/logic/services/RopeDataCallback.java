/*
 * Collects skipping-rope history packets from BleManager and uploads them as one batch. Packets of
 * device type 3 are appended to the service's shared ropeDataList. The packet marked last triggers
 * the upload with the connected device's user, school and MAC address. The list is then reset and
 * the device disconnected.
 */
package cn.soldalix.groups.logic.services;

import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.transport.data.JumpRopeSync;
import cn.soldalix.groups.logic.transport.data.ResultWrapper;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.hardware.jumping_rope.JumpRopeData;

import java.util.ArrayList;

class RopeDataCallback implements BleManager.PacketCallback<ResultWrapper<JumpRopeData>> {

    final ConnectionRunnable connectionRunnable;

    RopeDataCallback(ConnectionRunnable connectionRunnable) {
        this.connectionRunnable = connectionRunnable;
    }

    @Override
    public void onPacket(ResultWrapper<JumpRopeData> wrapper) {
        // device type 3: skipping rope
        if (wrapper.deviceType == 3) {
            // The list is created on the first packet of a sync and lives on the service between
            // packets.
            if (connectionRunnable.bleServices.ropeDataList == null) {
                connectionRunnable.bleServices.ropeDataList = new ArrayList<>();
            }
            JumpRopeData data = wrapper.data;
            connectionRunnable.bleServices.ropeDataList.add(data);
            FileLogger.debug("BLEServices", "onDeviceDataUpdate: " + data.toString());
            // last is a boxed value, and only the final packet of a sync ends the batch.
            if (data.last) {
                // localData and last are cleared on every entry, the final one included, before
                // the list is put into the upload.
                for (JumpRopeData d : connectionRunnable.bleServices.ropeDataList) {
                    d.localData = null;
                    d.last = null;
                }
                JumpRopeSync jumpRopeSync = new JumpRopeSync();
                jumpRopeSync.userId = connectionRunnable.device.userId;
                jumpRopeSync.schoolId = connectionRunnable.device.schooId;
                jumpRopeSync.macAddress = connectionRunnable.device.mac;
                jumpRopeSync.ropeSkippingHistories = connectionRunnable.bleServices.ropeDataList;
                new BandLogic(connectionRunnable.bleServices.context).uploadHistoryData(jumpRopeSync,
                        new WeakRefResponseListener(connectionRunnable.bleServices));
                // The upload keeps its own reference to the list; clearing the field makes the
                // next sync start a fresh list.
                connectionRunnable.bleServices.ropeDataList = null;
                connectionRunnable.bleServices.bleManager.disconnect();
            }
        }
    }
}
