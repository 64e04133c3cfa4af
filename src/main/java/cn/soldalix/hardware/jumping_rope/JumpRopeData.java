package cn.soldalix.hardware.jumping_rope;

/**
 * One record a skipping rope sends; the records are uploaded together once the last has come.
 */
public class JumpRopeData {

    /** Whether this is the last record of the sync; cleared before the upload. */
    public Boolean last;
    /** The record as it came from the rope; cleared before the upload. */
    public String localData;

    @Override
    public String toString() {
        return "JumpRopeData{last=" + last + ", localData=" + localData + "}";
    }
}
