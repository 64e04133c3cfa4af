/*
 * Holds one IP setup (assignment mode, address, prefix, gateway and two DNS servers) that can be
 * stored as JSON through Gson and packed into a compact byte array for Bluetooth. ipAssignment is
 * an int compared with IpAssignment ordinals, so its values follow the enum's declaration order.
 */
package cn.soldalix.groups.logic.transport.data;

import android.util.Log;

import java.io.Serializable;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * Serializable, so the whole object, strings included, can pass through Java serialization.
 */
public class IpConfigurationInfo implements Serializable {

    /**
     * Holds the position of an IpAssignment constant: STATIC 0, DHCP 1, PPPOE 2, UNASSIGNED 3.
     * Reordering the enum changes what every stored value means.
     */
    public int ipAssignment;
    public String ip;
    public String networkPrefix;
    public String gateway;
    public String dns1;
    public String dns2;

    /**
     * Leaves every string null. Set ip, gateway, dns1 and dns2 before calling getBluetoothData
     * with a non-DHCP mode, since that method calls split on each of them.
     */
    public IpConfigurationInfo() {

    }

    /**
     * Empty strings let getBluetoothData run without null checks. Each empty address splits into
     * one part, so its four bytes stay 0, and the empty prefix fails to parse, so it stays 0 too.
     */
    public IpConfigurationInfo(int ipAssignment) {
        this.ipAssignment = ipAssignment;
        ip = "";
        networkPrefix = "";
        gateway = "";
        dns1 = "";
        dns2 = "";
    }

    public IpConfigurationInfo(int ipAssignment, String ip, String networkPrefix, String gateway, String dns1, String dns2) {
        this.ipAssignment = ipAssignment;
        this.ip = ip;
        this.networkPrefix = networkPrefix;
        this.gateway = gateway;
        this.dns1 = dns1;
        this.dns2 = dns2;
    }

    /**
     * Returns null on any Gson failure instead of throwing, and nothing is logged.
     */
    public static IpConfigurationInfo fromJson(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, IpConfigurationInfo.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like fromJson, returns null rather than throwing.
     */
    public static String toJson(IpConfigurationInfo ipConfigurationInfo) {
        try {
            return GsonUtil.getGson().toJson(ipConfigurationInfo);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For DHCP only the assignment byte is sent. Otherwise 18 bytes:
     * assignment, 4 ip bytes, prefix, 4 gateway bytes, 4 dns1 bytes, 4 dns2 bytes.
     * Parts that fail to parse are left as 0.
     */
    public byte[] getBluetoothData() {
        // Compared with the DHCP ordinal, 1, so only DHCP sends a single byte; STATIC, PPPOE and
        // UNASSIGNED all take the 18-byte layout.
        if (ipAssignment == IpAssignment.DHCP.ordinal()) {
            return new byte[]{ (byte) ipAssignment };
        }

        byte[] data = new byte[18];

        // The dot is escaped because split takes a regex and a bare dot would match every
        // character.
        String[] ipArray = ip.split("\\.");
        String[] gatewayArray = gateway.split("\\.");
        String[] dns1Array = dns1.split("\\.");
        String[] dns2Array = dns2.split("\\.");
        for (int i = 0; i < data.length; i++) {
            try {
                switch (i) {
                    case 0://ipAssignment
                        data[i] = (byte) ipAssignment;
                        break;
                    case 1://ip0
                    case 2://ip1
                    case 3://ip2
                    case 4://ip3
                        // An address without exactly four parts is skipped as a whole, leaving its
                        // four bytes at 0.
                        if (ipArray.length == 4) {
                            data[i] = (byte) Integer.parseInt(ipArray[i - 1]);
                        }
                        break;
                    case 5://prefix
                        // Unlike the address bytes, this has no length check. A null or
                        // non-numeric prefix throws NumberFormatException, which is caught below,
                        // and byte 5 stays 0.
                        data[i] = (byte) Integer.parseInt(networkPrefix);
                        break;
                    case 6://gateway0
                    case 7://gateway1
                    case 8://gateway2
                    case 9://gateway3
                        if (gatewayArray.length == 4) {
                            data[i] = (byte) Integer.parseInt(gatewayArray[i - 6]);
                        }
                        break;
                    case 10://dns01
                    case 11://dns02
                    case 12://dns03
                    case 13://dns04
                        if (dns1Array.length == 4) {
                            data[i] = (byte) Integer.parseInt(dns1Array[i - 10]);
                        }
                        break;
                    case 14://dns11
                    case 15://dns12
                    case 16://dns13
                    case 17://dns14
                        if (dns2Array.length == 4) {
                            data[i] = (byte) Integer.parseInt(dns2Array[i - 14]);
                        }
                        break;
                }
            } catch (NumberFormatException e) {
                Log.d("NumberFormatException", "getBluetoothData data index: " + i);
            }
        }
        return data;
    }

    /**
     * Only ordinal() is compared with ipAssignment, so declaration order is part of the data
     * format.
     */
    public enum IpAssignment {
        STATIC, // uses a static IP address
        DHCP, // uses DHCP
        PPPOE,
        UNASSIGNED // ip configuration unassigned
    }

    @Override
    public String toString() {
        return "IpConfigurationInfo{" +
                "ipAssignment=" + ipAssignment +
                ", ip='" + ip + '\'' +
                ", networkPrefix='" + networkPrefix + '\'' +
                ", gateway='" + gateway + '\'' +
                ", dns1='" + dns1 + '\'' +
                ", dns2='" + dns2 + '\'' +
                '}';
    }
}
