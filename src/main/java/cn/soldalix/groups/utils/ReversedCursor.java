/*
 * Wraps a Cursor so that column reads return the row mirrored around the middle, letting a list
 * walk rows in reverse without querying again. Each getter moves the wrapped cursor to the
 * mirrored position, reads, and moves back, so the caller's position is unchanged between calls.
 * Navigation itself is not reversed; only the value getters listed here are.
 */
package cn.soldalix.groups.utils;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * 反向游标，读取列数据时按反向位置读取(将count-1看作0，0看作count-1)
 */
public class ReversedCursor extends CursorWrapper {

    public ReversedCursor(Cursor cursor){
        super(cursor);
    }

    /**
     * Mirroring is its own inverse, so applying it a second time returns to the original position.
     */
    private void restorePosition(){
        moveToReversed();
    }

    /**
     * Maps position p to count - p - 1, so with 5 rows 0 becomes 4 and 1 becomes 3. The middle row
     * of an odd count maps to itself and causes no move.
     */
    private void moveToReversed(){
        int pos = getPosition();
        int dest = getCount()-pos-1;
        if (dest == pos) {
            return;
        }
        moveToPosition(dest);
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        moveToReversed();
        byte[] ret = super.getBlob(columnIndex);
        restorePosition();
        return ret;
    }

    @Override
    public double getDouble(int columnIndex) {
        moveToReversed();
        double ret = super.getDouble(columnIndex);
        restorePosition();
        return ret;
    }

    @Override
    public int getInt(int columnIndex) {
        moveToReversed();
        int ret = super.getInt(columnIndex);
        restorePosition();
        return ret;
    }


    @Override
    public long getLong(int columnIndex) {
        moveToReversed();
        long ret = super.getLong(columnIndex);
        restorePosition();
        return ret;
    }


    @Override
    public short getShort(int columnIndex) {
        moveToReversed();
        short ret = super.getShort(columnIndex);
        restorePosition();
        return ret;
    }

    @Override
    public String getString(int columnIndex) {
        moveToReversed();
        String ret = super.getString(columnIndex);
        restorePosition();
        return ret;
    }

    @Override
    public float getFloat(int columnIndex) {
        moveToReversed();
        float ret = super.getFloat(columnIndex);
        restorePosition();
        return ret;
    }

    @Override
    public boolean isNull(int columnIndex) {
        // isNull and getType are mirrored too, so they describe the same row the value getters
        // read.
        moveToReversed();
        boolean ret = super.isNull(columnIndex);
        restorePosition();
        return ret;
    }

    @Override
    public int getType(int columnIndex) {
        moveToReversed();
        int ret = super.getType(columnIndex);
        restorePosition();
        return ret;
    }
}
