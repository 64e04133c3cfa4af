/*
 * Schedules MQTT reconnect attempts with AlarmManager and runs them when the alarm broadcast
 * arrives. scheduleNextReConnect uses mqttManager.getState2() to pick a delay, a request code and
 * an action, sets a one-shot RTC_WAKEUP alarm, and stores its PendingIntent so stopSchedule can
 * cancel it. The receiver registered in the constructor calls checkReConnect when
 * getConnectStatus() is 0.
 */
package cn.soldalix.groups.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.utils.FileLogger;

import java.util.Calendar;

/**
 * 用于接管mqtt的重连工作，通过闹钟定时触发重连
 */
public class AlarmScheduler {

    /**
     * Seconds until the alarm fires, static so every instance shares it. It starts at 30. A state
     * of 1 or 2 sets it to 6, and nothing in this class sets it back, so later alarms also wait 6
     * seconds.
     */
    public static int reconnectDelay = 30;

    private Context context;
    private PendingIntent alarmIntent = null;
    /**
     * Indexed by request code 0 to 2, so stopSchedule can still cancel each state's alarm.
     */
    private final PendingIntent[] alarmIntents = new PendingIntent[3];
    private MqttManager mqttManager;
    private ReConnectReceiver receiver;

    public AlarmScheduler(Context context, MqttManager consumer) {
        this.context = context;
        this.mqttManager = consumer;
        registerReceiver();
    }

    /**
     * State 1 gives the _VC action, state 2 gives the _LIVE action, and any other state or a null
     * manager gives the plain action; the first two also set the delay to 6.
     */
    private String getReconnectAction() {
        String action = "cn.soldalix.classtree.action.SCHEDULE_RE_CONNECT";
        if (mqttManager != null && mqttManager.getState2() == 1) {
            reconnectDelay = 6;
            action = "cn.soldalix.classtree.action.SCHEDULE_RE_CONNECT_VC";
        }
        if (mqttManager != null && mqttManager.getState2() == 2) {
            reconnectDelay = 6;
            action = "cn.soldalix.classtree.action.SCHEDULE_RE_CONNECT_LIVE";
        }
        return action;
    }

    /**
     * The filter accepts all three reconnect actions, whatever the state at construction.
     */
    private void registerReceiver() {
        receiver = new ReConnectReceiver();
        IntentFilter filter = new IntentFilter(getReconnectAction());
        filter.addAction("cn.soldalix.classtree.action.SCHEDULE_RE_CONNECT");
        filter.addAction("cn.soldalix.classtree.action.SCHEDULE_RE_CONNECT_VC");
        filter.addAction("cn.soldalix.classtree.action.SCHEDULE_RE_CONNECT_LIVE");
        context.registerReceiver(receiver, filter);
    }

    /**
     * The request code and the action come from the same state, so the array slot and the
     * broadcast agree. With FLAG_UPDATE_CURRENT, an equal code and action reuse the same
     * PendingIntent, and set then replaces that intent's earlier alarm. Example: state 2 gives
     * code 2 and an alarm that fires in 6 seconds with the _LIVE action.
     */
    public synchronized void scheduleNextReConnect() {
        int requestCode = 0;
        if (mqttManager != null && mqttManager.getState2() == 1) {
            reconnectDelay = 6;
            requestCode = 1;
        }
        if (mqttManager != null && mqttManager.getState2() == 2) {
            reconnectDelay = 6;
            requestCode = 2;
        }
        FileLogger.debug("MqttEvent", "scheduleNextReConnect time:" + reconnectDelay);

        Calendar wakeUpTime = Calendar.getInstance();
        wakeUpTime.add(Calendar.SECOND, reconnectDelay);
        alarmIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(getReconnectAction()), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmIntents[requestCode] = alarmIntent;
        AlarmManager aMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        aMgr.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), alarmIntent);
    }

    /**
     * Cancels every scheduled intent, one per request code. Before the first schedule it does nothing.
     */
    public synchronized void stopSchedule() {
        FileLogger.debug("MqttEvent", "stopSchedule");
        for (PendingIntent pending : alarmIntents) {
            if (pending != null) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            }
        }
    }

    private class ReConnectReceiver extends BroadcastReceiver {

        /**
         * onReceive runs on the main thread, so the reconnect check goes to a new thread. A status
         * other than 0 skips the attempt and schedules nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // capture which action is already triggered
            String action = intent.getAction();
            FileLogger.debug("MqttEvent", "Schedule time is over. ReConnect:" + reconnectDelay + " action:" + action);
            int connectStatus = mqttManager.getConnectStatus();
            FileLogger.debug("MqttEvent", "connectStatus:" + connectStatus);
            if (connectStatus == 0) {
                new Thread(){
                   @Override
                    public void run() {
                       mqttManager.checkReConnect();
                   }
                }.start();
            }
        }
    }
}
