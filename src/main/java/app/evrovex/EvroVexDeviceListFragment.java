/*
 * Lets the user pick a camera device and returns it to the caller with a chosen protocol and
 * channel. The device can come from an IP address typed in by hand or from a UDP multicast search.
 * onCreate reads the already bound devices and a preset device from the arguments.
 * onActivityCreated requests the bound device list and the protocol accounts over HTTP, then
 * starts two io-thread loops on one shared multicast socket: one sends a search packet every five
 * seconds and one parses replies. Replies that match no bound device are kept in foundDevices and
 * shown in the list. The response handler and the receive loop lock on foundDevices whenever they
 * touch it or devices, and onDestroyView stops both loops and closes the socket.
 */
package app.evrovex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VisionService;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.ItemListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 摄像头列表
 */
@FragmentName("EvroVexDeviceListFragment")
public class EvroVexDeviceListFragment extends ItemListFragment<EvroVexResp.Device> implements OptionPicker.OnOptionSelectedListener {

    private EditText deviceIdEdit;
    /**
     * Devices already bound, first from the "datas" argument and later extended by the
     * bound-device response. A received device equal to one of these, by Device's equals, is not
     * listed.
     */
    public ArrayList<EvroVexResp.Device> devices;
    private String schoolId;
    /**
     * Device being edited, from the "data" argument. It may be null, in which case manual entry
     * creates a new one.
     */
    EvroVexResp.Device device;
    private EditText ipEdit;
    /**
     * The address and port are used both to join the group and as the search packet's destination.
     */
    public String multicastAddress = "239.255.255.251";
    public int multicastPort = 8005;
    private MulticastSocket socket;
    private io.reactivex.disposables.Disposable searchTask;
    /**
     * Set in onDestroyView and read by both io loops at the start of each round; volatile makes
     * the write visible to those threads.
     */
    private volatile boolean stopped;
    private io.reactivex.disposables.Disposable receiveTask;
    /**
     * Discovered devices that are not bound. It is also the lock for itself and for devices. Being
     * a HashSet, repeated replies for one device collapse by Device's equals and hashCode.
     */
    private HashSet<EvroVexResp.Device> foundDevices = new HashSet<>();
    private EditText channelEdit;
    private View channelItem;

    /**
     * Null until the user picks a protocol, the protocol response preselects a "VXCN" entry, or
     * onViewCreated rebuilds it from the preset device.
     */
    private EvroVexResp.ProtocolAccount protocol;
    private TextView protocolValue;
    private OptionPicker protocolPicker;
    private String groupNumber;

    public static final Intent newIntent(Context context, ArrayList<EvroVexResp.Device> data, String schoolId, EvroVexResp.Device device, String groupNumber) {
        Intent intent = TitleBarFragment.newNormalIntent(context, EvroVexDeviceListFragment.class);
        intent.putParcelableArrayListExtra("datas", data);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("data", (Parcelable) device);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }


    /**
     * Needs protocolValue and channelItem, which onViewCreated binds. The channel row is hidden
     * when the name equals "VXCN" in any letter case.
     */
    private void setProtocol(EvroVexResp.ProtocolAccount protocol) {
        this.protocol = protocol;
        protocolValue.setText(this.protocol.name);
        //专网通 不需要填写通道号
        channelItem.setVisibility("VXCN".equalsIgnoreCase(this.protocol.name)?View.GONE:View.VISIBLE);
    }

    /**
     * Fails whenever no protocol is set. Passes for a "VXCN" protocol even with an empty channel;
     * any other protocol also needs a channel. Example: protocol "ABC" with an empty channel shows
     * the toast and returns false.
     */
    public boolean isInputValid() {
        if (protocol == null || !"VXCN".equalsIgnoreCase(protocol.name)) {
            if (protocol == null || StringUtils.isEmpty(channelEdit.getText().toString())) {
                showShortToast(R.string.please_select_protocol_and_input_channel);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onOptionSelected(OptionPicker taskPreviewPopup, OptionPicker.OptionItem item) {
        setProtocol((EvroVexResp.ProtocolAccount) item.getValue());
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            // Bound-device list. It is appended to devices, then every found device whose address
            // equals a bound one is dropped, because multicast replies can arrive before this
            // response.
            case 65540:
                dismissProgress();
                EvroVexResp resp = (EvroVexResp) response.getData();
                if (Utility.isNotEmpty(resp.devices)) {
                    synchronized (foundDevices) {
                    if (devices == null) {
                        devices = new ArrayList<>(resp.devices.size());
                    }
                    devices.addAll(resp.devices);
                    if (Utility.isNotEmpty(foundDevices)) {
                        // Removal goes through the iterator, since removing from the set directly
                        // during the loop would throw ConcurrentModificationException.
                        for (Iterator<EvroVexResp.Device> iterator = foundDevices.iterator(); iterator.hasNext(); ) {
                            EvroVexResp.Device it = iterator.next();
                            for (EvroVexResp.Device o : devices) {
                                // nullToEmpty covers a bound device without an address. Found
                                // devices always have a non-empty address, so they never match
                                // such a device.
                                if (StringUtils.nullToEmpty(o.localAddress).equals(it.localAddress)) {
                                    iterator.remove();
                                    break;
                                }
                            }
                        }
                    }
                    // The adapter gets a copy, so later changes to the set made under the lock do
                    // not alter its data.
                    adapter.setNewData(new ArrayList<>(foundDevices));
                    }
                }

                break;
            // Protocol accounts. Each account is added to the picker at its index. Only the first
            // "VXCN" entry is preselected, and only if no protocol was set, so a protocol restored
            // from the preset device is kept.
            case 65554:
                dismissProgress();
                EvroVexResp rst = (EvroVexResp) response.getData();
                if (Utility.isNotEmpty(rst.visionCameraProtocolAccounts)) {
                    protocolPicker = OptionPicker.newInstance(getActivity());
                    for (int i = 0; i < rst.visionCameraProtocolAccounts.size(); i++) {
                        EvroVexResp.ProtocolAccount item = rst.visionCameraProtocolAccounts.get(i);
                        if (protocol == null && "VXCN".equalsIgnoreCase(item.name)) {
                            setProtocol(item);
                        }
                        protocolPicker.add(i, item.name, item);
                    }
                    protocolPicker.setOnOptionSelectedListener(this);
                }

                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    /**
     * Manual entry. After validation a non-empty IP is also required. The preset device is reused
     * with only its address replaced, or else a new one is made with a null id. Channel and
     * protocol are then filled in, and the device is returned as the "data" result. protocol is
     * non-null here because isInputValid passed.
     */
    @Override
    protected void onRightImageClicked(View v, int position) {
        if (isInputValid()) {
            String ip = ipEdit.getText().toString();
            if (StringUtils.isEmpty(ip)) {
                showShortToast(R.string.please_input_ip);
                return;
            }
            if (device == null) {
                device = new EvroVexResp.Device(null, ip);
            } else {
                device.localAddress = ip;
            }
            device.channel = channelEdit.getText().toString();
            device.protocolId = String.valueOf(protocol.id);
            device.protocolName = protocol.name;

            Intent intent = new Intent();
            intent.putExtra("data", (Parcelable) device);
            setResultAndFinish(intent);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingRes(R.string.loading_data);
        // Both requests answer through handleResponse. The weak listener lets the fragment be
        // collected while a request is pending.
        ensureHandler();
        VisionService visionService = new VisionService(getAppContext());
        visionService.loadAllBindVisionDevices(schoolId, new WeakRefResponseListener(this));
        visionService.loadProtocolAccount(groupNumber, new WeakRefResponseListener(this));
        // A failed lookup or join is only printed. The socket stays null only when its constructor
        // failed, and the return below then skips discovery.
        try {
            InetAddress group = InetAddress.getByName(multicastAddress);
            socket = new MulticastSocket(multicastPort);
            socket.joinGroup(group);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (socket == null) {
            return;
        }
        // sends a search packet to the multicast group every 5 seconds
        searchTask = io.reactivex.schedulers.Schedulers.io().scheduleDirect(new Runnable() {
            // Built once in the initializer. It stays null if the group cannot be resolved, and
            // the loop then only sleeps.
            DatagramPacket searchPacket;

            {
                InetAddress group = null;
                try {
                    group = InetAddress.getByName(multicastAddress);
                    searchPacket = new DatagramPacket(new byte[1024], 1024);
                    searchPacket.setPort(multicastPort);
                    searchPacket.setAddress(group);
                    // setData replaces the 1024-byte buffer, so the packet's length becomes the
                    // message's byte length.
                    searchPacket.setData("SEARCH * UPGRADE Client ID:YOUR_CLIENT_ID".getBytes());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void run() {
                // Each round sends, then sleeps 5000 ms. An interrupt, such as from dispose, is
                // only printed, so the loop ends only once it sees stopped true.
                while (!stopped) {
                    if (socket != null && searchPacket != null)
                        try {
                            socket.send(searchPacket);
                            FileLogger.debug("EvroVexDeviceListFragment","sendPacket");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        });

        // receives the devices' answers and lists the new ones
        receiveTask = io.reactivex.schedulers.Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {

                try {
                    byte[] recvByte = new byte[1024];
                    while (!stopped) {
                        DatagramPacket recvPacket = new DatagramPacket(recvByte, recvByte.length);
                        FileLogger.debug("EvroVexDeviceListFragment", "startReceive: ");
                        // Blocks until a packet arrives. Closing the socket in onDestroyView makes
                        // this throw, which leaves the loop through the catch below.
                        socket.receive(recvPacket);
                        // Only getLength bytes are decoded, so leftovers from a longer earlier
                        // packet in the reused buffer are ignored.
                        String recvStr = new String(recvPacket.getData(), 0, recvPacket.getLength(), Charset.forName("utf-8"));
                        FileLogger.debug("EvroVexDeviceListFragment", "receive: " + recvStr);

                        String[] strings = recvStr.split("\r\n");
                        if (null != strings) {
                            String ip = null;
                            String id = null;
                            for (int i = 0; i < strings.length; i++) {
                                String item = strings[i];
                                if (StringUtils.isNotEmpty(item)) {
                                    if (i == 0) {
                                        //第一行 200 OK
                                        if (item.contains("OK")) {

                                        }
                                    } else if (i > 0 && i < 3) {
                                        //第2-3行 Device ID:xxxxxxxxxx
                                        String[] id_line = item.split(":");
                                        if (id_line.length > 1 && id_line[0].equalsIgnoreCase("Device ID")) {
                                            id = id_line[1];
                                        }
                                    } else {
                                        //IP=192.168.1.254
                                        String[] ip_line = item.split("=");
                                        if (ip_line.length > 1 && ip_line[0].equalsIgnoreCase("IP")) {
                                            ip = ip_line[1];
                                        }
                                    }

                                }
                            }
                            // A reply is used only when it yields both an id and an address.
                            if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(ip)) {
                                EvroVexResp.Device newDevice = new EvroVexResp.Device(id, ip);
                                //存在，则视为已添加
                                synchronized (foundDevices) {
                                    if (devices != null && devices.contains(newDevice)) {
                                        // continue skips both the add and the list refresh for an
                                        // already bound device.
                                        continue;
                                    }
                                    foundDevices.add(newDevice);
                                }
                                // Adapter updates must run on the UI thread. The snapshot is taken
                                // under the lock so the receive loop cannot change the set while
                                // it is copied.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList<EvroVexResp.Device> copy;
                                        synchronized (foundDevices) {
                                            copy = new ArrayList<>(foundDevices);
                                        }
                                        adapter.setNewData(copy);
                                    }
                                });

                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // The keys match those written by newIntent.
        devices = arg.getParcelableArrayList("datas");
        schoolId = arg.getString("school_id");
        device = arg.getParcelable("data");
        groupNumber = arg.getString("group_number");
    }


    /**
     * Disposing interrupts the sleeping search loop, and closing the socket unblocks receive.
     * Setting stopped then lets both loops exit.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiveTask != null) {
            receiveTask.dispose();
        }
        if (searchTask != null) {
            searchTask.dispose();
        }
        if (socket != null) {
            socket.close();
        }
        stopped = true;
    }

    /**
     * Returns the tapped found device with the current channel and protocol. The object held by
     * the adapter is changed in place.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (isInputValid()) {
            EvroVexResp.Device o = (EvroVexResp.Device) adapter.getItem(position);
            o.channel = channelEdit.getText().toString();
            o.protocolId = String.valueOf(protocol.id);
            o.protocolName = protocol.name;

            Intent intent = new Intent();
            intent.putExtra("data", (Parcelable) o);
            setResultAndFinish(intent);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        //协议
        View item = addHeader(R.layout.pref_item_a);
        // The picker exists only after the protocol response, so until then a tap just shows the
        // loading toast.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (protocolPicker != null) {
                    protocolPicker.show();
                } else {
                    showShortToast(R.string.loading_data);
                }
            }
        });
        TextView key = (TextView) item.findViewById(R.id.key);
        key.setText(R.string.protocol);
        protocolValue = (TextView) item.findViewById(R.id.value);

        //通道号
        channelItem = addHeader(R.layout.pref_item_edit_text);
        TextView key_channel = (TextView) channelItem.findViewById(R.id.key);
        key_channel.setText(R.string.evrovex_channel);
        channelEdit = (EditText) channelItem.findViewById(R.id.value);
        channelEdit.setHint(R.string.hint_should);

        protocolValue.setHint(R.string.hint_should);

        //输入 手动添加
        View header = addHeader(R.layout.header_vision_input_device_info);
        ipEdit = (EditText) header.findViewById(R.id.key);
        deviceIdEdit = (EditText) header.findViewById(R.id.value);
        ipEdit.setHint(R.string.please_input_ip);
        deviceIdEdit.setHint(R.string.please_device_id);

        //通过广播搜索到的摄像头列表
        View searchLayout = addHeader(R.layout.list_section_searching_evrovex);
        TextView sectionTitle = (TextView) searchLayout.findViewById(R.id.section_title);
        sectionTitle.setText(R.string.vision_select_devices_list);

        showShortToast2(R.string.select_camera);

        // This runs before onActivityCreated sends its requests, so a restored protocol blocks the
        // later "VXCN" preselection. protocolId must parse as a long, or Long.valueOf throws
        // NumberFormatException.
        if (device != null) {
            ipEdit.setText(StringUtils.nullToEmpty(device.localAddress));
            channelEdit.setText(StringUtils.nullToEmpty(device.channel));
            if (StringUtils.isNotEmpty(device.protocolId)) {
                protocol = new EvroVexResp.ProtocolAccount();
                protocol.name = device.protocolName;
                protocol.id = Long.valueOf(device.protocolId);
                setProtocol(protocol);
            }
        }
    }
}
