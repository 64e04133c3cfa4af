// Stand-in for TRTC's TRTCStatistics (com.tencent.trtc): the served engine is Android-native and
// cannot load here. Packet loss figures of a call.
package com.tencent.trtc;

public class TRTCStatistics {
    public int appCpu;
    public int systemCpu;
    public int rtt;
    public int upLoss;
    public int downLoss;
    public long sendBytes;
    public long receiveBytes;
}
