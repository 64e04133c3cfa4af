package cn.soldalix.hardware.pen.cache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.soldalix.groups.logic.transport.data.GroupConnectionData;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.PreferenceUtils.ObjectHelper;

import com.midera.tqlpencomm.Dot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One handleMessage serves uiHandler, channelHandler and keepAliveHandler, and each message id is
 * sent only to the handler whose thread should run it.
 */
public class VPenDataBridgeHelper implements Handler.Callback {
    private DotRecorderListener listener;
    private Socket dataSocket;
    /**
     * Set inside the receive loop and cleared by stopMulticast. It keeps startMulticast from
     * opening a second receiver.
     */
    private boolean receiving = false;
    private InetAddress groupAddress;
    private MulticastSocket multicastSocket;
    /**
     * Set by startConnect and cleared only by closeChannel and disconnect. Once a connection
     * starts, further announcements are ignored until one of those runs.
     */
    private boolean connecting = false;
    private Future<?> connectTask, readTask, receiveTask;
    /**
     * False until the handshake has been written on the current socket. The send-data branch sends
     * the handshake first when it finds this false.
     */
    private boolean channelReady;
    private String userId;
    private HandlerThread channelThread;
    private Handler channelHandler;
    private Handler uiHandler = new Handler(Looper.getMainLooper(), this);
    private HandlerThread keepAliveThread = new HandlerThread("VPenKeepLive");
    private Handler keepAliveHandler;
    private ExecutorService executor;

    public interface DotRecorderListener{
        void onStatusChanged(int status);
    }

    /**
     * The keep-alive thread starts at construction, so retries and timeouts can be scheduled
     * before any connection exists. release quits it.
     */
    public VPenDataBridgeHelper(){
        keepAliveThread.start();
        keepAliveHandler = new Handler(keepAliveThread.getLooper(), this);
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Posts message 681 with [ip, port] after 15 s. handleMessage then closes the channel and
     * connects again to the same address.
     */
    private void scheduleRetry(Object o){
        if(keepAliveHandler != null){
            Message msg = Message.obtain();
            msg.what=681;
            msg.obj = o;
            keepAliveHandler.sendMessageDelayed(msg,15 * 1000);
        }
    }

    /**
     * Synchronized so concurrent announcements can't both pass the connecting check. An empty ip
     * is ignored, and a previous connect task is cancelled before the new one is submitted.
     */
    private synchronized void startConnect(final String ip,final int port){
        if (StringUtils.isEmpty(ip))
            return;
        if(!connecting){
            connecting = true;
            if (connectTask != null && !connectTask.isCancelled()) {
                connectTask.cancel(true);
            }
            connectTask = executor.submit(new Runnable() {
                @Override
                public void run() {
                    channelReady=false;
                    dataSocket = new Socket();
                    try {
                        // The connect waits at most 10 * 1000 ms. The channel thread and handler
                        // are created only after the handshake succeeds, so sendDot and sendData
                        // drop messages until then.
                        dataSocket.connect(new InetSocketAddress(ip, port), 10 * 1000);
                        sendHandshake();
                        channelReady = true;
                        channelThread = new HandlerThread("VPenChannel");
                        channelThread.start();
                        channelHandler = new Handler(channelThread.getLooper(), VPenDataBridgeHelper.this);
                        resetKeepAlive();
                        startReadLoop(ip, port, dataSocket);
                    } catch (IOException | JSONException e) {
                        FileLogger.error("VPenDataBridgeHelper", "startConnectDataChannel error " + e.getMessage());
                        scheduleRetry(new Object[]{ip,port});
                    }
                }
            });
        }
    }

    /**
     * Reads up to 1024 bytes at a time, decodes them with the platform default charset, and resets
     * the keep-alive on every read. End of stream returns without a retry, leaving recovery to the
     * keep-alive timeout.
     */
    private void startReadLoop(final String ip, final int port, final Socket socket){
        if (readTask != null && !readTask.isCancelled()) {
            readTask.cancel(true);
        }
        readTask = executor.submit(new Runnable() {
            @Override
            public void run() {
                //start read loop
                InputStream is;
                try {
                    is = socket.getInputStream();
                }catch (IOException e){
                    FileLogger.error("VPenDataBridgeHelper", "startConnectDataChannel error " + e.getMessage());
                    scheduleRetry(new Object[]{ip,port});
                    return;
                }
                if (is == null)
                    return;
                Message msg;
                byte[] copy = new byte[1024];
                try {
                    for (;;) {
                        int read = is.read(copy);
                        if (read == -1) {
                            return;
                        }
                        String v = new String(copy, 0, read);
                        resetKeepAlive();
                        // Status "1" and "0" are forwarded as arg1 to the listener on the main
                        // thread, and status "2" goes to the keep-alive thread as a heartbeat.
                        if (v.contains("{VPEN}{\"status\":\"1\"}")) {
                            if (uiHandler != null) {
                                msg = Message.obtain();
                                msg.what = 675;
                                msg.arg1 = 1;
                                uiHandler.sendMessage(msg);
                            }
                        } else if (v.contains("{VPEN}{\"status\":\"0\"}")) {
                            if (uiHandler != null) {
                                msg = Message.obtain();
                                msg.what = 675;
                                msg.arg1 = 0;
                                uiHandler.sendMessage(msg);
                            }
                        } else if (v.contains("{VPEN}{\"status\":\"2\"}")) {
                            if (keepAliveHandler != null) {
                                msg = Message.obtain();
                                msg.what = 678;
                                keepAliveHandler.sendMessage(msg);
                            }
                        }
                    }
                } catch (IOException e) {
                    FileLogger.error("VPenDataBridgeHelper", "startConnectDataChannel error " + e.getMessage());
                    scheduleRetry(new Object[]{ip,port});
                }
            }
        });
    }
    /**
     * Resets both flags, closes the socket and drops pending status and write messages. It also
     * nulls channelHandler, so later sendDot and sendData calls return without queuing anything.
     */
    private void closeChannel(){
        connecting = false;
        channelReady = false;
        if (connectTask != null && ! connectTask.isCancelled()){
            connectTask.cancel(true);
        }
        if (dataSocket != null && !dataSocket.isClosed()){
            try {
                dataSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        uiHandler.removeCallbacksAndMessages(null);
        if (channelHandler != null){
            channelHandler.removeCallbacksAndMessages(null);
            channelHandler = null;
        }
        if (channelThread != null){
            channelThread.quit();
            channelThread = null;
        }
    }

    private void stopMulticast(){
        receiving = false;
        if(receiveTask !=null && !receiveTask.isCancelled()){
            receiveTask.cancel(true);
        }
        if (multicastSocket != null) {
            try {
                // A failure to leave the group is ignored so the socket is still closed, and
                // closing it ends a receive that is blocked on it.
                multicastSocket.leaveGroup(groupAddress);
            } catch (Exception e) {
            }
            if(!multicastSocket.isClosed()){
                multicastSocket.close();
            }
        }
    }

    /**
     * Posts message 680 after 15 s. handleMessage then closes any channel and runs discovery
     * again.
     */
    private void scheduleMulticastRetry(){
        if(keepAliveHandler != null){
            keepAliveHandler.sendEmptyMessageDelayed(680, 15 * 1000);
        }
    }

    /**
     * The old timeout is removed before a new one is posted, so message 679 fires only after 15 s
     * without data. Reads at 0 s and 10 s push the timeout to 25 s.
     */
    private void resetKeepAlive(){
        if(keepAliveHandler != null){
            keepAliveHandler.removeMessages(679);
            keepAliveHandler.sendEmptyMessageDelayed(679, 15 * 1000);
        }
    }
    /**
     * Does nothing when no user id is set. Otherwise it writes the marker "{VPEN}" followed by a
     * JSON object with type "1278" and the user id parsed as a number.
     */
    private void sendHandshake() throws IOException, JSONException {
        if (StringUtils.isEmpty(userId)){
            return;
        }
        OutputStream ostream = dataSocket.getOutputStream();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type","1278");
        Long id = Long.valueOf(userId);
        jsonObject.put("userId", id);
        ostream.write(("{VPEN}" + jsonObject.toString()).getBytes());
        ostream.flush();
    }

    /**
     * Stops the keep-alive thread and the executor. It returns this so it can be chained after
     * disconnect().
     */
    public VPenDataBridgeHelper release(){
        if(keepAliveHandler!=null){
            keepAliveHandler.removeCallbacksAndMessages(null);
            keepAliveHandler = null;
        }
        if(keepAliveThread!=null){
            keepAliveThread.quit();
            keepAliveThread = null;
        }
        if (executor != null){
            executor.shutdown();
        }
        return this;
    }

    public void setListener(DotRecorderListener listener) {
        this.listener = listener;
    }

    /**
     * The dot is posted as message 677 to the channel thread, which encodes it with DotCodec and
     * posts the bytes as message 676.
     */
    public void sendDot(Dot dot) {
        Handler handler = channelHandler;
        if (handler == null)
            return;
        Message msg = Message.obtain();
        msg.what = 677;
        msg.obj = dot;
        handler.sendMessage(msg);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void sendData(byte[] data) {
        Message msg = Message.obtain();
        msg.what = 676;
        msg.obj = data;
        Handler handler = channelHandler;
        if (handler != null)
            handler.sendMessage(msg);
    }

    /**
     * Returns at once while already receiving. It clears every keep-alive message, including a
     * pending timeout or retry, before joining the group.
     */
    public void startMulticast() {
        if (receiving)
            return;
        if (keepAliveHandler != null)
            keepAliveHandler.removeCallbacksAndMessages(null);
        try {
            final MulticastSocket socket = new MulticastSocket(9127);
            multicastSocket = socket;
            groupAddress = InetAddress.getByName("239.255.255.251");
            multicastSocket.joinGroup(groupAddress);
            multicastSocket.setLoopbackMode(false);
            if (receiveTask != null && !receiveTask.isCancelled()) {
                receiveTask.cancel(true);
            }
            receiveTask=executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte buf[] = new byte[8192];
                        DatagramPacket pack = new DatagramPacket(buf, buf.length);
                        for (;;) {
                            receiving = true;
                            // Each packet is read as text and parsed as GroupConnectionData, and
                            // only announcements of type "1278" are acted on.
                            socket.receive(pack);
                            String ip = new String(pack.getData(), 0, pack.getLength());
                            if (StringUtils.isNotEmpty(ip)) {
                                GroupConnectionData connectionData = GroupConnectionData.parse(ip);
                                if (connectionData != null) {
                                    String serverIp = connectionData.getIp();
                                    int serverPort = connectionData.getPort();
                                    if (ObjectHelper.safeEquals(connectionData.getType(), "1278")) {
                                        List<GroupConnectionData.RelationUser> relations = connectionData.getRelations();
                                        if (Utility.isNotEmpty(relations)) {
                                            // only connect when this user is one of the announced relations
                                            for (GroupConnectionData.RelationUser u : relations) {
                                                if (u != null && u.getUserId() != null && StringUtils.isNotEmpty(userId)) {
                                                    if (String.valueOf(u.getUserId()).equals(VPenDataBridgeHelper.this.userId)) {
                                                        startConnect(serverIp, serverPort);
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            // An announcement with no relation list is accepted
                                            // for any user.
                                            startConnect(serverIp, serverPort);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        FileLogger.error("VPenDataBridgeHelper", "start UDP Receive Msg error " + e.getMessage());
                        // If a newer startMulticast has already replaced the socket, the old task
                        // exits without touching the new one. Otherwise it cleans up and retries
                        // after 15 s.
                        if (socket != multicastSocket)
                            return;
                        stopMulticast();
                        scheduleMulticastRetry();
                    }
                }
            });

        } catch (IOException e) {
            // A failure while opening or joining the group is retried the same way as a receive
            // failure.
            FileLogger.error("VPenDataBridgeHelper", "start UDP Receive Msg error " + e.getMessage());
            stopMulticast();
            scheduleMulticastRetry();
        }
    }

    /**
     * Stops discovery and closes the channel, and clears connecting so the next announcement can
     * connect again. It returns this for chaining.
     */
    public VPenDataBridgeHelper disconnect() {
        stopMulticast();
        connecting = false;
        if (dataSocket != null && !dataSocket.isClosed()) {
            try {
                dataSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (connectTask != null && !connectTask.isCancelled()){
            connectTask.cancel(true);
        }
        if (readTask != null && !readTask.isCancelled()){
            readTask.cancel(true);
        }
        uiHandler.removeCallbacksAndMessages(null);
        if (channelHandler != null) {
            channelHandler.removeCallbacksAndMessages(null);
        }
        if (channelThread != null) {
            channelThread.quit();
        }
        return this;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 675: // status change
                if (listener != null) {
                    listener.onStatusChanged(msg.arg1);
                }
                break;
            case 678: // heartbeat
                break;
            // No data for 15 s: the whole link is torn down and discovery starts over.
            case 679: // keep-alive timeout
                disconnect();
                startMulticast();
                break;
            case 677: // send dot
                sendData(DotCodec.encode((Dot) msg.obj));
                break;
            // Runs on the channel thread. If the socket has no handshake yet, one is sent before
            // the payload. Write errors are only logged, and the keep-alive timeout handles a dead
            // link.
            case 676: // send data
                if (dataSocket != null && !dataSocket.isClosed()) {
                    try {
                        if (!channelReady) {
                            sendHandshake();
                            channelReady = true;
                        }
                        OutputStream ostream = dataSocket.getOutputStream();
                        ostream.write((byte[]) msg.obj);
                        ostream.flush();
                    } catch (IOException e) {
                        FileLogger.error("VPenDataBridgeHelper", "get channel out " + e.getMessage());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 680: // multicast retry
                closeChannel();
                startMulticast();
                break;
            // closeChannel runs first so connecting is false and startConnect does not skip the
            // reconnect.
            case 681: // reconnect data channel
                Object[] o = (Object[]) msg.obj;
                closeChannel();
                startConnect((String)o[0],(int)o[1]);
        }
        return false;
    }

}
