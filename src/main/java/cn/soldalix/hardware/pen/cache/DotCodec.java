package cn.soldalix.hardware.pen.cache;

import com.midera.tqlpencomm.Dot;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the pen's dots to the bytes a page file keeps, one fixed-size record a dot, and reads
 * them back.
 */
public final class DotCodec {

    /** Eleven ints, the time (a long) and the dot type's ordinal (an int, -1 for none). */
    private static final int RECORD_SIZE = 11 * 4 + 8 + 4;

    private DotCodec() {
    }

    public static byte[] encode(Dot dot) {
        ByteBuffer buffer = ByteBuffer.allocate(RECORD_SIZE);
        buffer.putInt(dot.Counter);
        buffer.putInt(dot.SectionID);
        buffer.putInt(dot.OwnerID);
        buffer.putInt(dot.BookID);
        buffer.putInt(dot.PageID);
        buffer.putInt(dot.x);
        buffer.putInt(dot.y);
        buffer.putInt(dot.fx);
        buffer.putInt(dot.fy);
        buffer.putInt(dot.force);
        buffer.putInt(dot.angle);
        buffer.putLong(dot.timelong);
        buffer.putInt(dot.type == null ? -1 : dot.type.ordinal());
        return buffer.array();
    }

    /**
     * The dots of the bytes, in the order they were written. A record cut short at the end is left
     * out.
     */
    public static List<Dot> decode(byte[] bytes) {
        List<Dot> dots = new ArrayList<Dot>();
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (buffer.remaining() >= RECORD_SIZE) {
            Dot dot = new Dot();
            dot.Counter = buffer.getInt();
            dot.SectionID = buffer.getInt();
            dot.OwnerID = buffer.getInt();
            dot.BookID = buffer.getInt();
            dot.PageID = buffer.getInt();
            dot.x = buffer.getInt();
            dot.y = buffer.getInt();
            dot.fx = buffer.getInt();
            dot.fy = buffer.getInt();
            dot.force = buffer.getInt();
            dot.angle = buffer.getInt();
            dot.timelong = buffer.getLong();
            int type = buffer.getInt();
            dot.type = type < 0 ? null : Dot.DotType.values()[type];
            dots.add(dot);
        }
        return dots;
    }
}
