/*
 * Wraps the Paho blocking MQTT client so that disconnecting is logged. It records the start time
 * and the configured wait before the call, then the elapsed milliseconds after it.
 */
package cn.soldalix.groups.logic.transport.mqtt;

import cn.soldalix.groups.utils.FileLogger;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;

public class TimedMqttClient extends MqttClient {
    /**
     * Create an MqttClient
     */
    public TimedMqttClient(String serverURI, String clientId,
                           MqttClientPersistence persistence) throws MqttException {
        super(serverURI, clientId, persistence);
    }

    @Override
    public void disconnect() throws MqttException {
        long start = System.currentTimeMillis();
        FileLogger.debug("MqttEvent", "disconnect_start_time:" + start + "; and time to wait: " + this.getTimeToWait());
        // Blocks on the async client's disconnect token for at most the same getTimeToWait() bound
        // this client uses for its other blocking calls.
        aClient.disconnect().waitForCompletion(this.getTimeToWait());
        FileLogger.debug("MqttEvent", "cost_time" + (System.currentTimeMillis() - start));
    }
}
