/*
 * Splits a file into numbered 64-byte chunks and frames any one chunk as a packet: header,
 * two-byte index, length byte, payload, then an additive checksum. splitIntoChunks reads the whole
 * file through readFile and stores the chunks in the instance map. buildPacket later reads that
 * map by index, so splitting must happen before any packet is built. One shared instance is
 * reached through getInstance, and each new split replaces the previous map.
 */
package cn.soldalix.hardware.band;

import android.util.Log;

import cn.soldalix.groups.utils.HexUtil;
import cn.soldalix.groups.utils.IoUtil;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 业务处理类　用于封包及分包
 */
public class BandPacketBuilder {


    /**
     * Chunk index to payload, keyed from 0 upward; it is null until splitIntoChunks runs and is
     * replaced on every call to it.
     */
    private Map<Integer, byte[]> chunks;

    /**
     * Holder idiom: INSTANCE is created when the nested class is first used, which here happens on
     * the first getInstance call.
     */
    public static class InstanceHolder {
        private  final static BandPacketBuilder INSTANCE = new BandPacketBuilder();
    }

    public static BandPacketBuilder getInstance() {
        return InstanceHolder.INSTANCE;
    }


    /**
     * Copies the arrays in list order into one buffer of bytesLength. The caller must pass the
     * exact sum of their lengths: a smaller value overflows the buffer and a larger one leaves
     * trailing zero bytes.
     */
    private static byte[] joinBytes(List<byte[]> bytes, int bytesLength) {
        ByteBuffer buffer = ByteBuffer.allocate(bytesLength);
        for (byte[] tempByte : bytes) {
            buffer.put(tempByte);
        }
        return buffer.array();
    }

    /**
     * Adds every byte of header, index, length and payload as an unsigned value and keeps the low
     * 8 bits; bytes summing to 0x1F3 give 0xF3. The checksum byte itself is not part of the sum.
     */
    private static byte[] computeChecksum(byte[] commandByte, byte[] headByte, byte[] indexByte, byte[] lengthByte) {
        Integer accumulateAdd = 0;
        ByteBuffer buffer = ByteBuffer.allocate(commandByte.length + headByte.length + indexByte.length + lengthByte.length);
        buffer.put(headByte);
        buffer.put(indexByte);
        buffer.put(lengthByte);
        buffer.put(commandByte);
        for (byte aCommandByte : buffer.array()) {
            // Masking with 0xff counts a byte of -1 as 255 rather than adding a negative value.
            int itemIntData = 0xff & aCommandByte;
            accumulateAdd += itemIntData;
        }
        byte checksumByte = (byte) (accumulateAdd & 0xff);

        byte[] calcPacker = new byte[1];
        calcPacker[0] = checksumByte;
        return calcPacker;
    }


    /**
     * Reads the whole file into one array sized from the channel size; returns null, after
     * printing the stack trace, if opening or reading throws.
     */
    public  static byte[] readFile(String filePath) {
        byte[] buffer = null;
        FileInputStream fis = null;
        FileChannel fc = null;
        try {
            fis = new FileInputStream(filePath);
            fc = fis.getChannel();
            ByteBuffer buff = ByteBuffer.allocate((int) fc.size());
            // Loops because one read may fill only part of the buffer; it ends when read returns 0
            // with the buffer full, or -1 at end of file.
            while (fc.read(buff) > 0) {
            }
            buffer = buff.array();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuietly(fc);
            IoUtil.closeQuietly(fis);
        }
        return buffer;
    }

    /**
     * Returns null when the file can't be read, since dataBytes.length then throws inside the
     * first try. A 130-byte file gives floor(130/64) = 2 full chunks at keys 0 and 1, with the
     * remaining 2 bytes at key 2. A 128-byte file puts an empty array at key 2, so the key after
     * the full chunks always exists.
     */
    public Map<Integer, byte[]> splitIntoChunks(String filePath){

        byte[] dataBytes;
        double totalLength;
        try {
            dataBytes = readFile(filePath);
            totalLength = dataBytes.length;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        double num = totalLength / 64.0;

        Double doublePack;
        double lastLength;
        double sepNums;
        try {
            sepNums = Math.floor(num);
            doublePack = sepNums;
            lastLength = totalLength - sepNums * 64.0;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Double lastNum = lastLength;
        try {
            chunks = new HashMap<>();
            for (int i = 0; i < doublePack; i++) {
                byte[] split = Arrays.copyOfRange(dataBytes, i * 64, ((i + 1) * 64));
                chunks.put(i, split);
            }
            byte[] split = new byte[lastNum.intValue()];
            System.arraycopy(dataBytes, (int) (doublePack * 64.0), split, 0, lastNum.intValue());
            chunks.put(doublePack.intValue(), split);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return chunks;
    }

    /**
     * Must follow splitIntoChunks, because chunks is only assigned there. Returns null for an
     * index with no chunk, so a caller can stop once it passes the last key.
     */
    public byte[] buildPacket(int number) {
        List<byte[]> bytes = new ArrayList<>();
        byte[] commandByte = chunks.get(number);
        if (commandByte == null) {
            return null;
        }
        byte[] headByte = HexUtil.hexToBytes("6BB6");
        byte[] indexByte = new byte[2];
        // The index is big-endian in two bytes: chunk 300 becomes 0x01, 0x2C, and indices above
        // 65535 lose their high bits.
        indexByte[0] = (byte) ((number >> 8) & 0xff);
        indexByte[1] = (byte) (number & 0xff);
        byte[] lengthByte = new byte[1];
        // The length byte is the payload size plus 6, so a full 64-byte chunk gives 70; sums over
        // 255 wrap.
        lengthByte[0] = (byte) ((commandByte.length + 6) & 0xff);
        byte[] checksumByte = computeChecksum(commandByte, headByte, indexByte, lengthByte);
        bytes.add(headByte);
        bytes.add(indexByte);
        bytes.add(lengthByte);
        bytes.add(commandByte);
        bytes.add(checksumByte);
        int bytesLen = headByte.length + indexByte.length + lengthByte.length + commandByte.length + checksumByte.length;
        byte[] calcPacker = BandPacketBuilder.joinBytes(bytes, bytesLen);
        Log.d("calcPacker:", " 发送的数据 " + HexUtil.bytesToHex(calcPacker));

        return calcPacker;
    }


}
