package cn.soldalix.groups.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// The byte codecs that the BLE devices' frames rest on.
public class ByteUtilsTest {

    @Test
    public void hexRoundTripAndByteOrders() {
        assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, ByteUtils.hexToBytes("0aFF"));
        assertEquals("0aff", ByteUtils.bytesToHex(new byte[] {0x0a, (byte) 0xff}));
        assertNull(ByteUtils.bytesToHex(new byte[0]));
        assertEquals("0201", ByteUtils.intToHexString(258, 2));
        assertEquals(0x01028003, ByteUtils.bytesToInt(ByteUtils.intToBytes(0x01028003)));
        assertEquals(513, ByteUtils.bytesToIntWithLength(new byte[] {2, 1}, 2));
    }
}
